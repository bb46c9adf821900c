/*
 * Opens the POI list of the "oldtown" tour from the map's menu and plays POIs from it under
 * Robolectric. The tests check the list rows, the photo in the player view, the media-controller
 * buttons and back handling. poiList checks the intent the menu starts and builds the activity
 * from that same intent, so the list gets the tour id the map sent. play waits until the player
 * view exists and audio runs, and later advances the main looper so the 10000 ms clips reach their
 * photo changes and their ends. The shared player is reset before and after each test.
 */
package com.talbefen;

import static com.talbefen.TestHelper.startServer;
import static com.talbefen.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbefen.activities.MapActivity;
import com.talbefen.activities.POIListActivity;
import com.talbefen.media.TalbefenMediaPlayer;
import com.welretia.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class POIListTest {
	private final TalbefenMediaPlayer player = TalbefenMediaPlayer.getInstance();

	@Before
	public void setUp() throws Exception {
		startServer();
		TestHelper.resetPlayer();
		TestHelper.installTour("oldtown");
		TestHelper.registerAudio("oldtown", 10000);
	}

	@After
	public void tearDown() throws Exception {
		TestHelper.resetPlayer();
	}

	/** The POI list as the map's menu opens it. */
	private static POIListActivity poiList() {
		// Builds the list exactly as the map's menu would open it.
		MapActivity map = TestHelper.map("oldtown", false, 50.0864, 14.4183).get();
		shadowOf(map).clickMenuItem(R.id.menu_poilist);
		Intent poiList = shadowOf(map).getNextStartedActivity();
		assertEquals(POIListActivity.class.getName(), poiList.getComponent().getClassName());
		assertEquals("oldtown", poiList.getStringExtra("TourId"));
		return Robolectric.buildActivity(POIListActivity.class, poiList).setup().get();
	}

	private void play(final POIListActivity list, int position) throws Exception {
		// The row comes straight from the adapter rather than from the laid-out list, so its play
		// button can be clicked without scrolling.
		View row = list.getListAdapter().getView(position, null, list.getListView());
		row.findViewById(R.id.POIList_POIPlay).performClick();
		// Playback starts asynchronously, so the helper polls until both the full image view
		// exists and the player is running.
		waitFor(() -> list.findViewById(R.id.POIList_FullImage) != null && player.isPlaying());
	}

	private static String photo(POIListActivity list) {
		ImageView photo = (ImageView) list.findViewById(R.id.POIList_FullImage);
		// Robolectric's bitmap description carries the bitmap's source, which the tests match by
		// file name.
		return shadowOf(((BitmapDrawable) photo.getDrawable()).getBitmap()).getDescription();
	}

	private static View control(POIListActivity list, int id) {
		return list.findViewById(R.id.POIList_MediaController).findViewById(id);
	}

	private static void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playingFromTheListShowsThePhotosAndMovesThroughThePois() throws Exception {
		POIListActivity list = poiList();
		assertEquals(3, list.getListAdapter().getCount());
		View row = list.getListAdapter().getView(0, null, list.getListView());
		assertEquals("Old Town Square", ((TextView) row.findViewById(R.id.POIList_POINameText)).getText().toString());
		assertEquals("The heart of the Old Town.", ((TextView) row.findViewById(R.id.POIList_POIDescriptionText)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.POIList_POIIcon)).getDrawable());

		play(list, 0);
		assertEquals("poi1.wav", player.getPlayingFileId());
		assertTrue(photo(list).contains("square.png"));
		// Three seconds in, the photo moves on to the POI's second image.
		later(3000);
		assertTrue(photo(list).contains("clock.png"));

		// next and prev move between neighbouring POIs of the list, and the photo follows.
		control(list, R.id.next).performClick();
		assertEquals("poi2.wav", player.getPlayingFileId());
		assertTrue(photo(list).contains("gate.png"));
		control(list, R.id.prev).performClick();
		assertEquals("poi1.wav", player.getPlayingFileId());
	}

	@Test
	public void closingWhileTheNextVoiceIsPreparedKeepsItSilent() throws Exception {
		POIListActivity list = poiList();
		play(list, 0);
		control(list, R.id.next).performClick();
		// Close is pressed right after next, while the next voice is still being prepared, and
		// that voice must stay silent once the player view is gone.
		list.findViewById(R.id.POIList_POIPlayerCloseButton).performClick();
		TestHelper.idle();
		assertFalse(player.isPlaying());
		assertNull(list.findViewById(R.id.POIList_FullImage));
	}

	@Test
	public void theEndOfTheLastPoiClosesThePlayer() throws Exception {
		POIListActivity list = poiList();
		play(list, 2);
		assertEquals("poi3.wav", player.getPlayingFileId());
		// With the last POI playing, its 10000 ms end leaves nothing to move to, so the player
		// closes.
		later(10000);
		assertFalse(player.isPlaying());
		assertNull(list.findViewById(R.id.POIList_FullImage));
	}

	@Test
	public void backStopsWhatPlaysAndOtherwiseClosesTheScreen() throws Exception {
		POIListActivity list = poiList();
		play(list, 0);
		// The first back press stops and closes the player but keeps the screen; only the second
		// one finishes the activity.
		list.onBackPressed();
		assertFalse(player.isPlaying());
		assertNull(list.findViewById(R.id.POIList_FullImage));
		assertFalse(list.isFinishing());
		list.onBackPressed();
		assertTrue(list.isFinishing());
	}
}
