package com.talbefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;

import com.talbefen.stubs.StubServer;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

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
