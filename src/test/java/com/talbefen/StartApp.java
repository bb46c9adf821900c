/*
 * Starts the stub server, then launches the activity that the package manager names as the app's
 * launcher and lets the main looper run what it posted. It then draws the window's decor view into
 * a bitmap and writes that bitmap as a PNG. Native graphics mode is what makes the draw produce
 * real pixels.
 */
package com.talbefen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README), not part of the test suite: starts the stub server and the app's
 * launcher activity under Robolectric, and leaves a screenshot of its screen in
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		TestHelper.startServer();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class comes from the launch intent's component, so the manifest decides which screen
		// appears; with no launcher declared, launch is null and this line throws.
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// setup() creates, starts, resumes and shows the activity; idling then runs the work those
		// steps posted, so the screen has its content before it is drawn.
		TestHelper.idle();

		View screen = activity.getWindow().getDecorView();
		// The size comes from the layout done during setup; a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, so target must already exist;
		// PNG is lossless and ignores the quality of 100.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + launcher.getName() + "; screenshot in target/start-screen.png");
	}
}
