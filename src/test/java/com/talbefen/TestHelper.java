package com.talbefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.talbefen.activities.MapActivity;
import com.talbefen.activities.TourListActivity;
import com.talbefen.media.TalbefenMediaPlayer;
import com.talbefen.stubs.StubServer;
import com.talbefen.utils.ExternalContentHelper;
import com.talbefen.utils.download.ZipDecompresser;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the tests share: the stub server on loopback, a mounted card, and waiting for the app's
 * background work while the main looper runs what it posts.
 */
public final class TestHelper {
	public static final File DATA = new File("stubs/data");
	private static StubServer server;

	/** Starts the stub server if it is down, with nothing posted yet, and mounts the card. */
	public static synchronized StubServer startServer() throws Exception {
		if (server == null) {
			server = new StubServer(DATA);
			server.start(80, 443, System.getProperty("stub.keystore"), "stubpass");
		}
		server.clearPosted();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return server;
	}

	public static synchronized void stopServer() {
		server.stop();
		server = null;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The latest alert shown, leaving progress dialogs aside; null when there is none. */
	public static AlertDialog latestAlert() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	/** The message of latestAlert(), or null. */
	public static String alertMessage() {
		AlertDialog alert = latestAlert();
		return alert == null ? null : String.valueOf(shadowOf(alert).getMessage());
	}

	/** The tour list as the welcome screen opens it, once it shows its tours or an error. */
	public static TourListActivity tourList() throws Exception {
		final TourListActivity activity = Robolectric.buildActivity(TourListActivity.class,
				new Intent().putExtra("LoadTourList", true)).setup().get();
		waitFor(() -> activity.getListAdapter() != null || alertMessage() != null);
		return activity;
	}

	/** A tour's map as TourListLauncher starts it, centred on the given point at zoom 16. */
	public static ActivityController<MapActivity> map(String tourId, boolean preview, double lat, double lon) {
		Intent intent = new Intent().putExtra("Lat", lat).putExtra("Lon", lon).putExtra("Zoom", 16)
				.putExtra("TourId", tourId).putExtra("Preview", preview).putExtra("ShowPath", true);
		return Robolectric.buildActivity(MapActivity.class, intent).setup();
	}

	/** Copies served files of a tour to where the app keeps them: "tour" is its info file, the rest data files. */
	public static void putOnCard(String tourId, String... dataFiles) throws Exception {
		for (String name : dataFiles) {
			File file = new File(ExternalContentHelper.getDataFilePath(tourId, name));
			file.getParentFile().mkdirs();
			String served = "tours/" + tourId + (name.equals("tour") ? "/tour" : "/data/" + name);
			Files.copy(new File(DATA, served).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Replaces text in a file on the card, as another version of the tour would have it. */
	public static void edit(String path, String target, String replacement) throws Exception {
		File file = new File(path);
		Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath())).replace(target, replacement).getBytes());
	}

	/** Puts a tour on the card as an install leaves it: its archive unpacked into its folder. */
	public static void installTour(String tourId) throws Exception {
		new ZipDecompresser(new File(DATA, "tours/" + tourId + "/tour.talbefen").getPath(),
				ExternalContentHelper.getTourDirectory(tourId) + File.separator).unzip();
	}

	/** Puts the served map tiles in the card's tile cache, as a tour start leaves them. */
	public static void cacheTiles() throws Exception {
		for (File zoom : DATA.listFiles((dir, name) -> name.matches("\\d+"))) {
			for (File x : zoom.listFiles()) {
				for (File y : x.listFiles()) {
					File tile = new File(ExternalContentHelper.getTileFilePath(null,
							"Mapnik/" + zoom.getName() + "/" + x.getName() + "/" + y.getName() + ".tile"));
					tile.getParentFile().mkdirs();
					Files.copy(y.toPath(), tile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** A player left as a user leaves it; the shared player outlives each test. */
	public static void resetPlayer() throws Exception {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof TalbefenMediaPlayer.FadeOut) {
				thread.interrupt();
				thread.join();
			}
		}
		TalbefenMediaPlayer.getInstance().reset();
	}

	/** The device knows every audio file of the tour as a clip of the given length. */
	public static void registerAudio(String tourId, int durationMs) {
		for (File audio : new File(DATA, "tours/" + tourId + "/audio").listFiles()) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ExternalContentHelper.getAudioFilePath(tourId, audio.getName())),
					new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		}
	}

	/**
	 * Does the host's part of DownloadManager for the newest queued download: fetches it into its
	 * destination (or fails it), then broadcasts its completion.
	 */
	public static void finishDownload(Context context, boolean succeed) throws Exception {
		final ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
		// the newest request, once it is queued
		waitFor(() -> downloads.getRequestCount() > 0 && !finished(downloads.getRequest(downloads.getRequestCount() - 1)));
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(downloads.getRequestCount() - 1));
		if (succeed) {
			try (InputStream in = new URL(request.getUri().toString()).openStream()) {
				Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		request.setStatus(succeed ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
		context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		idle();
	}

	private static boolean finished(DownloadManager.Request request) {
		int status = shadowOf(request).getStatus();
		return status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED;
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
