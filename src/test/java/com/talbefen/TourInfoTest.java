/*
 * Drives the tour info screen and the list rows that lead to it, against the stub server. The
 * tests cover opening a tour's info from a row tap, info and intro fetches that fail, intro
 * playback, the purchase path when billing reports no support, and sharing. Before each test,
 * setUp clears what the server recorded as posted, mounts the card and resets the shared media
 * player. Tours are named by id: "oldtown" shows as free and "castle" at $1.99.
 */
package com.talbefen;

import static com.talbefen.TestHelper.alertMessage;
import static com.talbefen.TestHelper.latestAlert;
import static com.talbefen.TestHelper.startServer;
import static com.talbefen.TestHelper.tourList;
import static com.talbefen.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talbefen.activities.MapActivity;
import com.talbefen.activities.TourInfoActivity;
import com.talbefen.activities.TourListActivity;
import com.talbefen.billing.Consts;
import com.talbefen.billing.ResponseHandler;
import com.talbefen.domain.TourShortInfo;
import com.talbefen.media.TalbefenMediaPlayer;
import com.talbefen.tours.TourDownloader;
import com.talbefen.tours.TourListLauncher;
import com.talbefen.utils.ExternalContentHelper;
import com.talbefen.utils.SettingsHelper;
import com.welretia.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class TourInfoTest {

	@Before
	public void setUp() throws Exception {
		startServer();
		// The player lives across tests, so a clip or fade-out left by an earlier test would
		// otherwise change isPlaying and getPlayingFileId here.
		TestHelper.resetPlayer();
	}

	/**
	 * Builds the info screen straight from a tour id, skipping the list; callers first put the
	 * tour's info file on the card, by putOnCard or by letting showTourInfo fetch it.
	 */
	private static TourInfoActivity tourInfo(String tourId) {
		return Robolectric.buildActivity(TourInfoActivity.class, new Intent().putExtra("TourId", tourId)).setup().get();
	}

	/**
	 * The cast is unchecked, so the id must name a TextView.
	 */
	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void rowTapFetchesTheInfoAndShowsIt() throws Exception {
		final TourListActivity list = tourList();
		ListView listView = list.getListView();
		// populateItems lays out the rows so that performItemClick finds a child at position 0,
		// the "oldtown" row.
		shadowOf(listView).populateItems();
		shadowOf(listView).performItemClick(0);
		// The tap fetches the info file, an image and the intro before starting the info screen,
		// so the test waits for the started intent and then checks that those files are on the
		// card.
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(TourInfoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("oldtown", intent.getStringExtra("TourId"));
		assertTrue(new File(ExternalContentHelper.getTourInfoFileName("oldtown")).isFile());
		assertTrue(new File(ExternalContentHelper.getImageFilePath("oldtown", "gate.png")).isFile());
		assertTrue(new File(ExternalContentHelper.getAudioFilePath("oldtown", "intro.wav")).isFile());

		// Built from the very intent the list started, so its extras are the ones the app passes.
		TourInfoActivity info = Robolectric.buildActivity(TourInfoActivity.class, intent).setup().get();
		assertEquals("Old Town", text(info, R.id.TourInfo_Name));
		assertEquals("A short walk through the Old Town", text(info, R.id.TourInfo_ShortDesc));
		assertEquals("Free", text(info, R.id.TourInfo_Price));
		assertEquals("Duration: 1 hour", text(info, R.id.TourInfo_Duration));
		assertEquals("Length: 1.2 km", text(info, R.id.TourInfo_Length));
		assertEquals("Travel by: On foot", text(info, R.id.TourInfo_TravelType));
		assertEquals("Best time: Day", text(info, R.id.TourInfo_TimeOfDay));
		// free and not downloaded yet: install, and no preview
		assertEquals("Install", text(info, R.id.TourList_BuyInstallStart));
		assertEquals(View.GONE, info.findViewById(R.id.TourList_Preview).getVisibility());

		ViewGroup thumbnails = (ViewGroup) info.findViewById(R.id.TourInfo_ImagesList);
		// Each thumbnail sits two groups deep; tapping its image shows the full-size frame, and a
		// tap on the frame hides it again.
		assertEquals(2, thumbnails.getChildCount());
		View frame = info.findViewById(R.id.TourInfo_FullImageFrame);
		ViewGroup firstFrame = (ViewGroup) ((ViewGroup) thumbnails.getChildAt(0)).getChildAt(0);
		firstFrame.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, frame.getVisibility());
		assertNotNull(((ImageView) info.findViewById(R.id.TourInfo_FullImage)).getDrawable());
		frame.performClick();
		assertEquals(View.GONE, frame.getVisibility());
	}

	@Test
	public void infoThatCannotBeFetchedShowsTheErrorDialog() throws Exception {
		TourListActivity list = tourList();
		// The test relies on the server having nothing for "gone", so the fetch fails; startsWith
		// allows text after the fixed error string.
		new TourListLauncher(list, null).showTourInfo("gone", "https://tours.example/tours/gone/tour");
		waitFor(() -> alertMessage() != null);
		assertTrue(alertMessage().startsWith(list.getString(R.string.TourList_ErrorDownloadTourInfo)));
	}

	@Test
	public void introIsFetchedWhenItsMd5DiffersAndPlaysUntilTappedAgain() throws Exception {
		TourListActivity list = tourList();
		// Writes an intro whose content cannot match the MD5 the list gives, so pressing Intro
		// must fetch it again before playing.
		File intro = new File(ExternalContentHelper.getAudioFilePath("oldtown", "intro.wav"));
		intro.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(intro)) {
			out.write("not the intro".getBytes());
		}
		// Registers each audio file of the tour as a 10000 ms clip, so the shadow player can
		// prepare and play these paths.
		TestHelper.registerAudio("oldtown", 10000);

		View row = list.getListAdapter().getView(0, null, list.getListView());
		final Button introButton = (Button) row.findViewById(R.id.TourList_TourIntro);
		introButton.performClick();
		// Waiting on the "Stop" label covers both the fetch and the start of playback.
		waitFor(() -> "Stop".equals(introButton.getText().toString()));
		assertTrue(TalbefenMediaPlayer.getInstance().isPlaying());
		assertEquals("intro.wav", TalbefenMediaPlayer.getInstance().getPlayingFileId());
		// fetched again: the file now has the MD5 the tour gives
		TourShortInfo tour = (TourShortInfo) list.getListAdapter().getItem(0);
		assertEquals(tour.getIntroFile().getMd5(), TourDownloader.calcFileMd5(intro));

		// A second tap stops at once: label and isPlaying are checked without waiting.
		introButton.performClick();
		assertEquals("Intro", introButton.getText().toString());
		assertFalse(TalbefenMediaPlayer.getInstance().isPlaying());
	}

	@Test
	public void anIntroThatCannotBeFetchedShowsTheErrorAndLetsTheScreenSleep() throws Exception {
		TourListActivity list = tourList();
		((TourShortInfo) list.getListAdapter().getItem(0)).setIntroFile(null);
		list.getListAdapter().getView(0, null, list.getListView()).findViewById(R.id.TourList_TourIntro).performClick();
		waitFor(() -> alertMessage() != null);
		assertTrue(alertMessage().startsWith(list.getString(R.string.error_download_tour_intro)));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void purchaseIsNotSupportedUntilATestCompletesIt() throws Exception {
		// Only the info file is put on the card, which is enough for the paid tour to show its
		// price and the preview button.
		TestHelper.putOnCard("castle", "tour");
		TourInfoActivity info = tourInfo("castle");
		assertEquals("$1.99", text(info, R.id.TourInfo_Price));
		assertEquals(View.VISIBLE, info.findViewById(R.id.TourList_Preview).getVisibility());
		Button purchase = (Button) info.findViewById(R.id.TourList_BuyInstallStart);
		assertEquals("Purchase", purchase.getText().toString());

		// the billing stand-in answers unpaid
		purchase.performClick();
		// No waiting: the not-supported alert is expected right after the click.
		AlertDialog notSupported = latestAlert();
		assertEquals(info.getString(R.string.billing_not_supported_message), alertMessage());
		// The negative button opens the help page for the device's language and region, here en
		// and us.
		notSupported.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestHelper.idle();
		Intent learnMore = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, learnMore.getAction());
		assertEquals("https://tours.example/help?lang=en&region=us", learnMore.getDataString());

		// a purchase that the test itself reports is stored and starts the tour
		ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "castle", 0, "castle");
		// Idling runs the posted purchase state change, which stores a true flag under the tour id
		// in the settings preferences.
		TestHelper.idle();
		assertTrue(info.getSharedPreferences(SettingsHelper.SETTINGS_NAME, 0).getBoolean("castle", false));
		// The download is reported failed, yet the test still expects the map to start for
		// "castle".
		TestHelper.finishDownload(info, false);
		waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
		Intent map = shadowOf(info).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("castle", map.getStringExtra("TourId"));
	}

	@Test
	public void shareOpensTheChooser() throws Exception {
		TourListActivity list = tourList();
		// Fetches oldtown's info onto the card first, and waits for that, because tourInfo only
		// reads what is already there.
		new TourListLauncher(list, null).showTourInfo("oldtown", "https://tours.example/tours/oldtown/tour");
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		TourInfoActivity info = tourInfo("oldtown");
		// Share sends a chooser wrapping an ACTION_SEND intent whose subject and text are the
		// app's fixed share strings.
		info.findViewById(R.id.TourList_Share).performClick();
		Intent chooser = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(info.getString(R.string.TourMap_ShareTitle), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(info.getString(R.string.TourMap_ShareText), share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
