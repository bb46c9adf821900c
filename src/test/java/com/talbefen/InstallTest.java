/*
 * Drives the tour install, update, preview and delete flows end to end under Robolectric, against
 * a stub server started before each test. Tests click the tour list's buttons or call
 * TourDownloader and Api10FileDownloader directly. They then end the pending DownloadManager
 * request with TestHelper.finishDownload, where false leads to the file-by-file fetch. After that
 * they wait for the started activity or a visible state, and check which files landed on storage
 * and what JSON the server received. The helpers here build a list row, wait for the next started
 * activity, and test whether a tour file or stored tile exists on disk.
 */
package com.talbefen;

import static com.talbefen.TestHelper.installTour;
import static com.talbefen.TestHelper.startServer;
import static com.talbefen.TestHelper.tourList;
import static com.talbefen.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;

import com.talbefen.activities.MapActivity;
import com.talbefen.activities.TourInfoActivity;
import com.talbefen.activities.TourListActivity;
import com.talbefen.domain.TourInfo;
import com.talbefen.domain.TourShortInfo;
import com.talbefen.stubs.StubServer;
import com.talbefen.tours.TourDownloader;
import com.talbefen.utils.ExternalContentHelper;
import com.talbefen.utils.SettingsHelper;
import com.talbefen.utils.download.Api10FileDownloader;
import com.talbefen.utils.download.DownloadMeasureTimerTask;
import com.welretia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = startServer();
	}

	private static View row(TourListActivity list, int position) {
		// Asks the list adapter for the row view at this position, with no view to reuse.
		return list.getListAdapter().getView(position, null, list.getListView());
	}

	private static Intent startedActivity(final Activity activity) throws Exception {
		// Polls with waitFor until a started intent is recorded, then removes it from the shadow's
		// queue so a later call sees the next one.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static boolean onCard(String tourId, String path) {
		return new File(ExternalContentHelper.getTourDirectory(tourId), path).isFile();
	}

	private static boolean tileOnCard(int zoom, int x, int y) {
		// Builds the same path that ResourceManager.calculateTileId gives for the Mapnik source
		// with a .png format: Mapnik/zoom/x/y.png.tile.
		return new File(ExternalContentHelper.getTileFilePath(null, "Mapnik/" + zoom + "/" + x + "/" + y + ".png.tile")).isFile();
	}

	@Test
	public void installDownloadsTheArchiveSendsStatisticsOnceAndOpensTheMap() throws Exception {
		TourListActivity list = tourList();
		Button install = (Button) row(list, 0).findViewById(R.id.TourList_BuyInstallStart);
		assertEquals("Install", install.getText().toString());
		install.performClick();
		// another download on the device ends first: this one goes on
		waitFor(() -> shadowOf((DownloadManager) list.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount() > 0);
		list.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		TestHelper.idle();
		TestHelper.finishDownload(list, true);
		// The extras show that the installed tour opens in normal mode, with the path shown, at
		// the tour's start point and zoom 16.
		Intent map = startedActivity(list);

		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("oldtown", map.getStringExtra("TourId"));
		assertEquals(50.0864, map.getDoubleExtra("Lat", 0), 1e-9);
		assertEquals(14.4183, map.getDoubleExtra("Lon", 0), 1e-9);
		assertEquals(16, map.getIntExtra("Zoom", 0));
		assertFalse(map.getBooleanExtra("Preview", true));
		assertTrue(map.getBooleanExtra("ShowPath", false));

		assertTrue(onCard("oldtown", "data/poi"));
		assertTrue(onCard("oldtown", "audio/poi1.wav"));
		assertTrue(onCard("oldtown", "images/gate.png"));
		// The archive itself, saved under the tour folder with the tour id as its name, is gone
		// after unpacking.
		assertFalse(onCard("oldtown", "oldtown"));
		List<String> statistics = server.posted("statisticsJsonList");
		assertEquals(1, statistics.size());
		assertTrue(statistics.get(0).contains("\"question27\""));
		// The per-tour flag key is the tour id joined to PhoneStatCollected.
		assertTrue(list.getSharedPreferences(SettingsHelper.SETTINGS_NAME, 0).getBoolean("oldtownPhoneStatCollected", false));

		// the phone statistics go out once per tour
		new TourDownloader(list).sendStatistics(TourDownloader.loadTourInfoFromFile("oldtown"), null);
		// Still one post: the second sendStatistics call adds nothing.
		assertEquals(1, server.posted("statisticsJsonList").size());
	}

	@Test
	public void anArchiveThatCannotBeUnpackedIsFetchedFileByFile() throws Exception {
		TourListActivity list = tourList();
		row(list, 0).findViewById(R.id.TourList_BuyInstallStart).performClick();
		// false ends the download without a usable archive; the data files, audio, images and map
		// tiles are then fetched one by one.
		TestHelper.finishDownload(list, false);
		Intent map = startedActivity(list);
		assertEquals("oldtown", map.getStringExtra("TourId"));
		assertTrue(onCard("oldtown", "data/tour"));
		assertTrue(onCard("oldtown", "data/path"));
		assertTrue(onCard("oldtown", "audio/tp2.wav"));
		assertTrue(onCard("oldtown", "images/bridge.png"));
		assertTrue(tileOnCard(17, 70784, 44403));
	}

	@Test
	public void oneDownloaderFetchesOneArchiveAfterAnother() throws Exception {
		TourListActivity list = tourList();
		// Built once so both loop passes share the same receiver and monitor. downloadFile blocks,
		// so it runs on a worker thread while the test thread completes the download.
		final Api10FileDownloader downloader = new Api10FileDownloader(list, new DownloadMeasureTimerTask(null, list));
		ExecutorService worker = Executors.newSingleThreadExecutor();
		for (int i = 0; i < 2; i++) {
			// downloadFile resets localUri at its start, so each pass needs its own successful
			// finish before unzip.
			Future<?> download = worker.submit(() -> downloader.downloadFile("https://tours.example/tours/oldtown/tour.talbefen", "oldtown"));
			TestHelper.finishDownload(list, true);
			// The 20-second bound makes the test fail, rather than hang, if the receiver never
			// wakes downloadFile.
			download.get(20, TimeUnit.SECONDS);
			// unzip deletes the archive, so the second pass unpacks a newly downloaded one.
			downloader.unzip();
			assertTrue(onCard("oldtown", "data/poi"));
		}
		worker.shutdown();
	}

	@Test
	public void aTourIsFetchedAndCheckedWithoutAProgressDialog() throws Exception {
		TourListActivity list = tourList();
		final TourDownloader downloader = new TourDownloader(list);
		ExecutorService worker = Executors.newSingleThreadExecutor();
		// Runs on a worker with a null last argument, so no progress dialog is involved, because
		// the call waits on the download.
		Future<TourInfo> install = worker.submit(() -> downloader.downloadTourApi10("oldtown", "https://tours.example/tours/oldtown/tour", null));
		// an archive that is not there: fetched file by file
		TestHelper.finishDownload(list, false);
		assertEquals("oldtown", install.get(20, TimeUnit.SECONDS).getId());
		assertTrue(onCard("oldtown", "audio/poi1.wav"));
		// One image is removed so that checkTour has something to fetch; the check after it shows
		// the image back on the card.
		new File(ExternalContentHelper.getImageFilePath("oldtown", "bridge.png")).delete();
		downloader.checkTour("oldtown", "https://tours.example/tours/oldtown/tour", null);
		assertTrue(onCard("oldtown", "images/bridge.png"));
		worker.shutdown();
	}

	@Test
	public void cancellingTheDownloadSendsACancelReport() throws Exception {
		TourListActivity list = tourList();
		// Fetched before the click. The assertion after the click shows that the click's work
		// holds this lock, and the end of the test waits for its release.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		row(list, 0).findViewById(R.id.TourList_BuyInstallStart).performClick();
		assertTrue(wakeLock.isHeld());
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> shadowOf((android.app.DownloadManager) list.getSystemService(android.content.Context.DOWNLOAD_SERVICE)).getRequestCount() > 0);
		// The dialog is cancelled only once the request exists, so there is a running download to
		// cancel and report.
		progress.cancel();
		TestHelper.idle();
		List<String> cancel = server.posted("cancelJsonList");
		assertEquals(1, cancel.size());
		assertTrue(cancel.get(0).contains("\"question28\""));
		// the task runs to its end before the next test
		waitFor(() -> server.posted("statisticsJsonList").size() == 1);
		waitFor(() -> !wakeLock.isHeld());
	}

	@Test
	public void startingAnInstalledTourFetchesWhatIsMissingAndTheTiles() throws Exception {
		// installTour puts a finished install on the card. One image is then removed to show that
		// Start fetches missing files before it opens the map.
		installTour("oldtown");
		new File(ExternalContentHelper.getImageFilePath("oldtown", "bridge.png")).delete();
		TourListActivity list = tourList();
		Button start = (Button) row(list, 0).findViewById(R.id.TourList_BuyInstallStart);
		assertEquals("Start", start.getText().toString());
		start.performClick();
		Intent map = startedActivity(list);
		assertEquals("oldtown", map.getStringExtra("TourId"));
		assertTrue(onCard("oldtown", "images/bridge.png"));
		// Starting the tour fetches tiles at zoom 16 and 17 as well, not only the tour files.
		assertTrue(tileOnCard(16, 35392, 22201));
		assertTrue(tileOnCard(17, 70786, 44402));
	}

	@Test
	public void previewFetchesTheDataFilesReportsAndOpensThePreviewMap() throws Exception {
		// Only the castle tour file is on the card beforehand.
		TestHelper.putOnCard("castle", "tour");
		TourInfoActivity info = Robolectric.buildActivity(TourInfoActivity.class, new Intent().putExtra("TourId", "castle")).setup().get();
		info.findViewById(R.id.TourList_Preview).performClick();
		Intent map = startedActivity(info);
		assertEquals("castle", map.getStringExtra("TourId"));
		assertTrue(map.getBooleanExtra("Preview", false));
		assertTrue(onCard("castle", "data/path"));
		assertTrue(onCard("castle", "data/poi"));
		// Preview fetches the data files but leaves the audio out.
		assertFalse(onCard("castle", "audio/castle1.wav"));
		// Exactly one preview report is sent for the click.
		assertEquals(1, server.posted("previewJsonList").size());
	}

	@Test
	public void updateFetchesTheNewerTourWithMd5ChecksAndHidesTheButton() throws Exception {
		installTour("oldtown");
		// a list saved before, and a tour older than the one served now
		tourList();
		// The saved version is set below the served version 2. One voice file is then overwritten
		// so that its MD5 no longer matches.
		TestHelper.edit(ExternalContentHelper.getTourInfoFileName("oldtown"), "\"version\": 2", "\"version\": 1");
		File voice = new File(ExternalContentHelper.getAudioFilePath("oldtown", "poi1.wav"));
		try (FileOutputStream out = new FileOutputStream(voice)) {
			out.write("damaged".getBytes());
		}
		TourListActivity list = tourList();
		final Button update = (Button) row(list, 0).findViewById(R.id.TourList_TourUpdateButton);
		assertEquals(View.VISIBLE, update.getVisibility());
		update.performClick();
		// The button hides once the update is done; the version and the repaired voice file are
		// checked after that.
		waitFor(() -> update.getVisibility() == View.GONE);
		assertEquals(2, TourDownloader.loadTourInfoFromFile("oldtown").getVersion());
		String md5 = TourDownloader.calcFileMd5(new File(TestHelper.DATA, "tours/oldtown/audio/poi1.wav"));
		// The damaged voice file was replaced, since its MD5 now equals that of the served copy.
		assertEquals(md5, TourDownloader.calcFileMd5(voice));
	}

	@Test
	public void deleteRemovesTheTourFolder() throws Exception {
		installTour("oldtown");
		TourListActivity list = tourList();
		final TourShortInfo tour = (TourShortInfo) list.getListAdapter().getItem(0);
		assertTrue(tour.isDownloaded());
		final View delete = row(list, 0).findViewById(R.id.TourList_TourDeleteButton);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// tour is the adapter's own item, so its downloaded flag and the button's visibility are
		// both polled until the deletion completes.
		waitFor(() -> !tour.isDownloaded() && delete.getVisibility() == View.GONE);
		assertFalse(new File(ExternalContentHelper.getTourDirectory("oldtown")).exists());
	}
}
