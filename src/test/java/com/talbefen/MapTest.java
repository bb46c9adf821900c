/*
 * Drives a MapActivity opened on the "oldtown" tour under Robolectric, using simulated GPS fixes,
 * touches, drags and media-controller clicks. It then checks what one frame of the map view draws
 * and what the shared TalbefenMediaPlayer plays. Each frame is captured by draw onto a fresh
 * RecordingCanvas, so its counts belong to that frame alone. Time passes only through later, which
 * advances the main looper's clock; the tests time clip ends against the 10000 passed to
 * registerAudio, so later(10000) runs a clip to its end. The player is one instance shared by
 * every test, which is why it is reset both before and after each one.
 */
package com.talbefen;

import static com.talbefen.TestHelper.alertMessage;
import static com.talbefen.TestHelper.idle;
import static com.talbefen.TestHelper.map;
import static com.talbefen.TestHelper.startServer;
import static com.talbefen.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.talbefen.activities.MapActivity;
import com.talbefen.activities.SettingsActivity;
import com.talbefen.activities.UserSurveyActivity;
import com.talbefen.media.TalbefenMediaPlayer;
import com.talbefen.utils.ExternalContentHelper;
import com.talbefen.views.TalbefenMapTileView;
import com.welretia.R;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * The singleton the activity plays through; holding it here lets assertions read the playing
	 * clip and state without going through the activity.
	 */
	private final TalbefenMediaPlayer player = TalbefenMediaPlayer.getInstance();

	@Before
	public void setUp() throws Exception {
		// These steps run before each test so every test opens the map on freshly prepared tour
		// data, tiles and audio.
		startServer();
		TestHelper.resetPlayer();
		TestHelper.installTour("oldtown");
		TestHelper.cacheTiles();
		TestHelper.registerAudio("oldtown", 10000);
	}

	@After
	public void tearDown() throws Exception {
		// Resetting again after the test stops a clip or fade left by one test from reaching the
		// next, since the player outlives each test instance.
		TestHelper.resetPlayer();
	}

	/**
	 * Draws the whole map view once onto a canvas the size of the view; a new canvas per call
	 * means bitmapsFrom, paths and texts count only this frame.
	 */
	private static RecordingCanvas draw(MapActivity map) {
		RecordingCanvas canvas = new RecordingCanvas(map.getMapView().getWidth(), map.getMapView().getHeight());
		map.getMapView().draw(canvas);
		return canvas;
	}

	/** A GPS fix; a bearing of null is a fix without one. */
	private static void arrive(MapActivity map, double lat, double lon, Float bearing) {
		// The fix carries current wall-clock and elapsed-realtime stamps so it reads as fresh; a
		// bearing is set only when one is given, so a null bearing leaves the fix without one.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		if (bearing != null) {
			location.setBearing(bearing);
		}
		// The fix goes through the shadow LocationManager to the activity's listeners, and idle
		// then runs the main-thread work it queued so the test sees its effects.
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	private static void later(long millis) {
		// Moves the main looper's clock forward and runs every task that falls due, so delayed
		// clip switches and clip ends happen without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	/**
	 * Pans horizontally from the view's centre: four MOVE events each advance a quarter of dx, so
	 * for dx = -100 the finger passes x-25, x-50 and x-75 and lifts at x-100, with y fixed.
	 */
	private static void drag(View view, float dx) {
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		for (int step = 1; step <= 4; step++) {
			touch(view, MotionEvent.ACTION_MOVE, x + dx * step / 4, y);
		}
		touch(view, MotionEvent.ACTION_UP, x + dx, y);
		idle();
	}

	private static View control(MapActivity map, int id) {
		// Searching inside the media controller keeps ids such as pause, stop, next and prev bound
		// to its own buttons.
		return map.findViewById(R.id.MediaController).findViewById(id);
	}

	@Test
	public void mapShowsTilesRoutePinsAndNavigationAndFollowsZoomPanAndSettings() throws Exception {
		// The false flag here is the one the preview test sets to true for a tour left on the
		// card.
		ActivityController<MapActivity> controller = map("oldtown", false, 50.0864, 14.4183);
		MapActivity map = controller.get();
		TalbefenMapTileView view = map.getMapView();
		RecordingCanvas canvas = draw(map);
		// At the opening zoom of 16, one frame holds a single tile, one route path and both the
		// start and end pins.
		assertEquals(1, canvas.bitmapsFrom("Mapnik/16/35392/22201.png.tile"));
		assertEquals(1, canvas.paths);
		assertEquals(1, canvas.bitmapsFrom("drawable/pin_tour_start"));
		assertEquals(1, canvas.bitmapsFrom("drawable/pin_tour_end"));
		// numbered pins above zoom 15
		assertEquals(Arrays.asList("1", "2", "3"), canvas.texts);

		// One ZoomIn goes from 16 to 17, and the frame then takes its tile from the zoom-17 set.
		map.findViewById(R.id.ZoomIn).performClick();
		assertEquals(17, view.getZoom());
		assertEquals(1, draw(map).bitmapsFrom("Mapnik/17/70784/44403.png.tile"));
		// Two ZoomOut clicks land at zoom 15, where the pins lose their number labels.
		map.findViewById(R.id.ZoomOut).performClick();
		map.findViewById(R.id.ZoomOut).performClick();
		canvas = draw(map);
		assertTrue(canvas.texts.isEmpty());
		// three pins, and at this zoom the end of the route shows the same icon
		assertEquals(4, canvas.bitmapsFrom("drawable/pin1_small"));

		// A leftward drag of 100 pixels moves the centre east, so its longitude grows.
		double longitude = view.getLongitude();
		drag(view, -100);
		assertTrue(view.getLongitude() > longitude);

		// away from every POI, arrows point to the two nearest
		arrive(map, 50.0853, 14.4172, null);
		// backLocation recentres the view on the last fix; the loop then zooms in three times,
		// from 15 to 18.
		map.findViewById(R.id.backLocation).performClick();
		assertEquals(50.0853, view.getLatitude(), 1e-9);
		for (int zoom = 15; zoom < 18; zoom++) {
			map.findViewById(R.id.ZoomIn).performClick();
		}
		canvas = draw(map);
		// The route plus one arrow per nearest POI gives three paths, and each arrow is labelled
		// with a name and a distance in feet.
		assertEquals(3, canvas.paths);
		assertEquals(2, canvas.texts.size());
		assertTrue(canvas.texts.get(0), canvas.texts.get(0).matches("Powder Gate\\(\\d+ ft\\)"));
		assertTrue(canvas.texts.get(1), canvas.texts.get(1).matches("Stone Bridge\\(\\d+ ft\\)"));

		// Clicking the first settings item switches the distance unit; pausing and resuming the
		// map makes it pick up the change, and the next frame's labels end in metres.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(settings.getListView()).performItemClick(0);
		controller.pause().resume();
		drag(view, 30);
		canvas = draw(map);
		assertEquals(2, canvas.texts.size());
		for (String label : canvas.texts) {
			assertTrue(label, label.matches(".+\\(\\d+ m\\)"));
		}
	}

	@Test
	public void aFixNearAPoiPlaysItWithItsWindowAndController() throws Exception {
		MapActivity map = map("oldtown", false, 50.0864, 14.4183).get();
		// A fix at the first POI starts its clip and opens its window, which draws the title, the
		// first image and the close cross taken from drawable/error.
		arrive(map, 50.08755, 14.42105, null);
		assertTrue(player.isPlaying());
		assertEquals("poi1.wav", player.getPlayingFileId());
		assertEquals(View.VISIBLE, control(map, R.id.pause).getVisibility());
		assertEquals("Old Town Square", map.getTourManager().getCurrentTourPOI().getTitle());
		RecordingCanvas canvas = draw(map);
		assertTrue(canvas.texts.contains("Old Town Square"));
		assertEquals(1, canvas.bitmapsFrom("images/square.png"));
		assertEquals(1, canvas.bitmapsFrom("drawable/error"));

		// Pause toggles: the first click pauses and the second resumes the same clip.
		control(map, R.id.pause).performClick();
		assertFalse(player.isPlaying());
		control(map, R.id.pause).performClick();
		assertTrue(player.isPlaying());
		// stop ends the one clip of this point
		control(map, R.id.stop).performClick();
		assertFalse(player.isPlaying());
		assertFalse(map.getTourManager().getShowPOIWnd());
	}

	@Test
	public void aRunOfPointsAtOneSpotPlaysInTurnWhenWalkedAlongItsHeading() throws Exception {
		MapActivity map = map("oldtown", false, 50.0864, 14.4183).get();
		// walking east past a point that faces west
		arrive(map, 50.0864, 14.4183, 90f);
		// A heading of 90 leaves the point silent; the same spot with a heading of 270 starts it.
		assertFalse(player.isPlaying());
		arrive(map, 50.0864, 14.4183, 270f);
		assertEquals("poi2.wav", player.getPlayingFileId());
		// At the first clip of the run there is a next clip but no previous one, so only next
		// shows.
		assertEquals(View.VISIBLE, control(map, R.id.next).getVisibility());
		assertEquals(View.INVISIBLE, control(map, R.id.prev).getVisibility());

		// A switch lands only after a delay, so each step idles two seconds before reading the
		// clip.
		control(map, R.id.next).performClick();
		later(2000);
		assertEquals("tp2.wav", player.getPlayingFileId());
		control(map, R.id.prev).performClick();
		later(2000);
		assertEquals("poi2.wav", player.getPlayingFileId());
		// stop skips to the next clip, and past the last one ends the run
		control(map, R.id.stop).performClick();
		// Stop on poi2 moves on to tp2 rather than ending; idling a full 10000 then ends tp2, the
		// last clip, and clears the current POI.
		later(2000);
		assertEquals("tp2.wav", player.getPlayingFileId());
		later(10000);
		assertFalse(player.isPlaying());
		assertNull(map.getTourManager().getCurrentTourPOI());
	}

	@Test
	public void anInterruptingPointInterruptsAndTheFirstClipResumes() throws Exception {
		MapActivity map = map("oldtown", false, 50.0864, 14.4183).get();
		// poi2 plays for 3000 ms, then a fix at the interrupting point starts tp1 within 500 ms.
		arrive(map, 50.0864, 14.4183, 270f);
		later(3000);
		arrive(map, 50.0870, 14.4195, null);
		later(500);
		assertEquals("tp1.wav", player.getPlayingFileId());
		assertTrue(player.isPlaying());
		// tp1's 10000 ms plus a second of slack ends it, and poi2 resumes at or past the 3000 ms
		// where it was cut off.
		later(10000 + 1000);
		assertEquals("poi2.wav", player.getPlayingFileId());
		assertTrue(player.isPlaying());
		assertTrue(player.getCurrentPosition() >= 3000);
		// once it ends, the scenario goes on to its next clip
		later(7000 + 2000);
		// poi2 has 10000 - 3000 = 7000 ms left, and two seconds more carry the scenario on to tp2.
		assertEquals("tp2.wav", player.getPlayingFileId());
	}

	@Test
	public void anInterruptDueAfterTheScenarioStoppedIsDropped() throws Exception {
		MapActivity map = map("oldtown", false, 50.0864, 14.4183).get();
		arrive(map, 50.08755, 14.42105, null);
		control(map, R.id.pause).performClick();
		// The interrupting fix arrives while poi1 is paused, and stop comes before the 500 ms the
		// interrupt needs; idling past that point must start nothing.
		arrive(map, 50.0870, 14.4195, null);
		control(map, R.id.stop).performClick();
		later(500);
		assertFalse(player.isPlaying());
	}

	@Test
	public void aSharePointThatInterruptsAsksToShareOnce() throws Exception {
		// Makes the share point also play tp2 and able to interrupt, so its share question comes
		// while poi1's scenario runs.
		TestHelper.edit(ExternalContentHelper.getDataFilePath("oldtown", "path"),
				"\"startShare\": 1", "\"startShare\": 1, \"voiceRef\": \"tp2.wav\", \"canInterrupt\": 1");
		MapActivity map = map("oldtown", false, 50.0864, 14.4183).get();
		arrive(map, 50.08755, 14.42105, null);
		arrive(map, 50.0858, 14.4168, null);
		AlertDialog share = TestHelper.latestAlert();
		assertEquals(map.getString(R.string.TourMap_Dialog_Message), alertMessage());
		// the next fix, near no point, asks nothing more
		arrive(map, 50.0853, 14.4172, null);
		// latestAlert still returning the same dialog shows that no second one was raised.
		assertSame(share, TestHelper.latestAlert());
	}

	@Test
	public void aClipPlayedWithinAPreviewsFadeDelayKeepsPlaying() throws Exception {
		// The preview starts a fade-out thread and poi2 is played before it finishes; joining
		// every FadeOut thread lets the fade finish before the player's state is read.
		player.preview("oldtown", "poi1.wav");
		player.play("oldtown", "poi2.wav", false);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof TalbefenMediaPlayer.FadeOut) {
				thread.join();
			}
		}
		assertEquals(ShadowMediaPlayer.State.PREPARED, ((ShadowMediaPlayer) Shadow.extract(player)).getState());
	}

	@Test
	public void sharePointAsksToShareAndSurveyPointOpensTheSurvey() throws Exception {
		MapActivity map = map("oldtown", false, 50.0864, 14.4183).get();
		// A fix at the share point asks to share, and accepting starts a chooser intent.
		arrive(map, 50.0858, 14.4168, null);
		assertEquals(map.getString(R.string.TourMap_Dialog_Message), alertMessage());
		TestHelper.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(map).getNextStartedActivity().getAction());

		// A fix at the survey point starts UserSurveyActivity for the same tour.
		arrive(map, 50.0846, 14.4142, null);
		Intent survey = shadowOf(map).getNextStartedActivity();
		assertEquals(UserSurveyActivity.class.getName(), survey.getComponent().getClassName());
		assertEquals("oldtown", survey.getStringExtra("TourId"));
	}

	@Test
	public void aTapOnAPinPlaysItsPoiAndTheCrossClosesTheWindow() throws Exception {
		// the Stone Bridge has no image
		TestHelper.edit(ExternalContentHelper.getDataFilePath("oldtown", "poi"), "\"bridge.png\"", "");
		MapActivity map = map("oldtown", false, 50.0864, 14.4183).get();
		TalbefenMapTileView view = map.getMapView();
		// A frame is drawn before the tap, which is aimed at the screen point that getMapXForPoint
		// and getMapYForPoint give for the first POI.
		draw(map);
		tap(view, view.getMapXForPoint(14.42105), view.getMapYForPoint(50.08755));
		assertEquals("poi1.wav", player.getPlayingFileId());
		assertTrue(map.getTourManager().getShowPOIWnd());
		draw(map);
		// Three seconds into the clip, the window moves on to the POI's second image.
		later(3000);
		assertEquals(1, draw(map).bitmapsFrom("images/clock.png"));

		// the window shows each POI that starts while it is open from that POI's first image
		map.getTourManager().onPOIClicked(map.getTourManager().getTourPOI().get(1));
		assertEquals(1, draw(map).bitmapsFrom("images/gate.png"));
		map.getTourManager().onPOIClicked(map.getTourManager().getTourPOI().get(2));
		RecordingCanvas canvas = draw(map);
		assertTrue(canvas.texts.contains("Stone Bridge"));
		assertEquals(1, canvas.bitmapsFrom("drawable/no_image"));

		// bitmapAt gives the cross's top left corner, so 36 pixels right and down lands inside it.
		float[] cross = draw(map).bitmapAt("drawable/error");
		tap(view, cross[0] + 36, cross[1] + 36);
		assertFalse(map.getTourManager().getShowPOIWnd());
	}

	@Test
	public void inPreviewATapFetchesThePoiAndItsEndOffersThePurchase() throws Exception {
		// what a preview leaves on the card
		TestHelper.putOnCard("castle", "tour", "path", "poi");
		TestHelper.registerAudio("castle", 10000);
		// The castle tour's clips are registered at 10000 ms, and the map is opened with the
		// preview flag set.
		MapActivity map = map("castle", true, 50.0905, 14.3995).get();
		TalbefenMapTileView view = map.getMapView();
		draw(map);
		tap(view, view.getMapXForPoint(14.399), view.getMapYForPoint(50.0903));
		// The tapped pin's clip is fetched before it plays, so the test polls for playback; the
		// data source then points at the audio file's path, and the POI's image file exists.
		waitFor(() -> player.isPlaying());
		assertEquals(DataSource.toDataSource(ExternalContentHelper.getAudioFilePath("castle", "castle1.wav")),
				((ShadowMediaPlayer) Shadow.extract(player)).getDataSource());
		assertTrue(new File(ExternalContentHelper.getImageFilePath("castle", "courtyard.png")).isFile());

		// When the 10000 ms clip ends in preview, the purchase offer appears.
		later(10000);
		assertEquals(map.getString(R.string.Please_Purchase), alertMessage());
	}
}
