/*
 * Covers what the app sends back. Feedback from the map's menu is posted to the stub server or
 * offered by mail. A survey pages through twenty questions and posts its answers, and it is opened
 * when a scenario stops in stat-collect mode. An error report is raised when the tour list cannot
 * load. setUp keeps the StubServer that startServer returns, so tests can read what was posted
 * under a key, and tearDown starts a server again so a test that stopped it leaves one running.
 * Dialogs are read through latestAlert and alertMessage, and waitFor polls for work done off the
 * UI thread.
 */
package com.talbefen;

import static com.talbefen.TestHelper.alertMessage;
import static com.talbefen.TestHelper.idle;
import static com.talbefen.TestHelper.latestAlert;
import static com.talbefen.TestHelper.startServer;
import static com.talbefen.TestHelper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talbefen.activities.FeedbackActivity;
import com.talbefen.activities.MapActivity;
import com.talbefen.activities.TourListActivity;
import com.talbefen.activities.UserSurveyActivity;
import com.talbefen.domain.FeedbackReport;
import com.talbefen.media.TalbefenMediaPlayer;
import com.talbefen.stubs.StubServer;
import com.talbefen.utils.SettingsHelper;
import com.welretia.R;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
	/**
	 * Reassigned when a test restarts the server, so posted() reads the instance that actually
	 * received the post.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = startServer();
		TestHelper.resetPlayer();
	}

	@After
	public void tearDown() throws Exception {
		startServer();
		TestHelper.resetPlayer();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Clicks a button of the newest dialog, then runs the main-thread work the click queued.
	 */
	private static void clickAlertButton(int which) {
		latestAlert().getButton(which).performClick();
		idle();
	}

	/**
	 * Opens feedback the way the map's menu does, so the activity gets the intent the map built,
	 * including the tour.
	 */
	private static FeedbackActivity feedbackFromTheMap() throws Exception {
		TestHelper.installTour("oldtown");
		MapActivity map = TestHelper.map("oldtown", false, 50.0864, 14.4183).get();
		shadowOf(map).clickMenuItem(R.id.menu_feedback);
		return Robolectric.buildActivity(FeedbackActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
	}

	@Test
	public void feedbackNeedsNameAndMessageAndIsPostedWithTheTour() throws Exception {
		final FeedbackActivity feedback = feedbackFromTheMap();
		// A name made only of spaces counts as missing, so the first send is refused with the
		// required-fields message.
		type(feedback, R.id.feedback_name, "  ");
		type(feedback, R.id.feedback_message, "Lovely walk");
		feedback.findViewById(R.id.feedbackSendButton).performClick();
		idle();
		assertEquals(feedback.getString(R.string.fill_all_req_fields_msg), alertMessage());

		// The second attempt adds a name and an email and sends; the activity finishes once the
		// post completes.
		type(feedback, R.id.feedback_name, "Ann");
		type(feedback, R.id.feedback_email, "ann@example.com");
		feedback.findViewById(R.id.feedbackSendButton).performClick();
		waitFor(() -> feedback.isFinishing());
		List<String> posted = server.posted("feedbackJsonList");
		assertEquals(1, posted.size());
		assertTrue(posted.get(0), posted.get(0).contains("\"name\":\"Ann\"") && posted.get(0).contains("\"message\":\"Lovely walk\"")
				&& posted.get(0).contains("\"email\":\"ann@example.com\"") && posted.get(0).contains("\"tourId\":\"oldtown\""));
	}

	@Test
	public void aReportWithPhoneStatisticsSerializes() throws Exception {
		// Serializing the report throws if any object reachable from the collected statistics is
		// not serializable, and that throw is the whole check.
		StatisticsCollector collector = new StatisticsCollector(RuntimeEnvironment.getApplication());
		collector.collectPhoneStatistics("oldtown");
		FeedbackReport report = new FeedbackReport();
		report.setPhoneStatistics(collector.getStatistics());
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(report);
	}

	@Test
	public void feedbackThatCannotBeSentIsOfferedByMail() throws Exception {
		final FeedbackActivity feedback = feedbackFromTheMap();
		// With no active network, the send is offered by mail instead; accepting builds an
		// ACTION_SEND intent with the feedback address and the message, and nothing reaches the
		// server.
		shadowOf((ConnectivityManager) feedback.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		type(feedback, R.id.feedback_name, "Ann");
		type(feedback, R.id.feedback_message, "Lovely walk");
		feedback.findViewById(R.id.feedbackSendButton).performClick();
		waitFor(() -> feedback.getString(R.string.send_feedback_mail_msg).equals(alertMessage()));
		clickAlertButton(DialogInterface.BUTTON_POSITIVE);
		Intent mail = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"feedback@reports.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Lovely walk"));
		assertTrue(feedback.isFinishing());
		assertTrue(server.posted("feedbackJsonList").isEmpty());
	}

	@Test
	public void surveyPagesRequireTheFirstQuestionsThenPostTheAnswers() throws Exception {
		final UserSurveyActivity survey = Robolectric.buildActivity(UserSurveyActivity.class,
				new Intent().putExtra("TourId", "oldtown")).setup().get();
		idle();
		assertEquals(survey.getString(R.string.survey_start_msg), alertMessage());
		TextView page = (TextView) survey.findViewById(R.id.survey_page);
		// The first page hides Prev; nineteen Next clicks reach page 20, where Next hides and Send
		// shows.
		assertEquals("1 of 20", page.getText().toString());
		assertEquals(View.INVISIBLE, survey.findViewById(R.id.surveyPrev).getVisibility());
		for (int i = 1; i < 20; i++) {
			survey.findViewById(R.id.surveyNext).performClick();
		}
		assertEquals("20 of 20", page.getText().toString());
		assertEquals(View.INVISIBLE, survey.findViewById(R.id.surveyNext).getVisibility());
		assertEquals(View.VISIBLE, survey.findViewById(R.id.surveySendButton).getVisibility());
		// One step back and one forward check that paging works both ways before the answers are
		// filled in.
		survey.findViewById(R.id.surveyPrev).performClick();
		assertEquals("19 of 20", page.getText().toString());
		survey.findViewById(R.id.surveyNext).performClick();

		((RadioButton) survey.findViewById(R.id.question7_a2)).setChecked(true);
		// Questions 7 to 9 are answered, and the send is refused until question 10 is answered
		// too.
		type(survey, R.id.question8_at, "At the bridge");
		((RadioButton) survey.findViewById(R.id.question9_a1)).setChecked(true);
		survey.findViewById(R.id.surveySendButton).performClick();
		idle();
		// question 10 is required too
		assertEquals(survey.getString(R.string.fill_all_req_questions_msg), alertMessage());

		((RadioButton) survey.findViewById(R.id.question10_a3)).setChecked(true);
		survey.findViewById(R.id.surveySendButton).performClick();
		waitFor(() -> survey.getString(R.string.survey_finish_msg).equals(alertMessage()));
		// The posted statistics carry each answer's question id, question text, answer id, answer
		// text, type and tour, and the UserStatCollected flag is set.
		List<String> posted = server.posted("statisticsJsonList");
		assertEquals(1, posted.size());
		assertTrue(posted.get(0), posted.get(0).contains(
				"\"questionId\":\"question7\",\"question\":\"" + survey.getString(R.string.question7)
				+ "\",\"answerId\":\"2\",\"answer\":\"On the internet\",\"type\":\"EXPERIENCE\",\"tourId\":\"oldtown\""));
		assertTrue(posted.get(0).contains("\"questionId\":\"question8\"") && posted.get(0).contains("\"answer\":\"At the bridge\""));
		assertTrue(survey.getSharedPreferences(SettingsHelper.SETTINGS_NAME, 0).getBoolean("UserStatCollected", false));
		// The negative button of the finish dialog closes the survey.
		clickAlertButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(survey.isFinishing());
	}

	@Test
	public void aStoppedScenarioInStatCollectModeOpensTheSurvey() throws Exception {
		TestHelper.installTour("oldtown");
		TestHelper.registerAudio("oldtown", 10000);
		MapActivity map = TestHelper.map("oldtown", false, 50.0864, 14.4183).get();
		Location poi = new Location(LocationManager.GPS_PROVIDER);
		poi.setLatitude(50.08755);
		poi.setLongitude(14.42105);
		// onLocationChanged is called directly with a fix at the first POI, without going through
		// the LocationManager.
		map.onLocationChanged(poi);
		idle();
		assertTrue(TalbefenMediaPlayer.getInstance().isPlaying());
		// one POI of three visited: past half of them, stat-collect mode is on
		assertTrue(map.getSharedPreferences(SettingsHelper.SETTINGS_NAME, 0).getBoolean("UserStatCollectMode", false));
		// Stopping the scenario while stat-collect mode is on starts the survey for this tour.
		map.findViewById(R.id.MediaController).findViewById(R.id.stop).performClick();
		Intent survey = shadowOf(map).getNextStartedActivity();
		assertEquals(UserSurveyActivity.class.getName(), survey.getComponent().getClassName());
		assertEquals("oldtown", survey.getStringExtra("TourId"));
	}

	@Test
	public void anErrorReportIsPostedOrNotAsTheUserChooses() throws Exception {
		// With the server down, the tour list fails to load and raises an error dialog; the server
		// is restarted before accepting, so the report's post can succeed.
		TestHelper.stopServer();
		final TourListActivity list = TestHelper.tourList();
		final AlertDialog first = latestAlert();
		server = startServer();
		clickAlertButton(DialogInterface.BUTTON_POSITIVE);
		// posted off the UI thread
		waitFor(() -> list.isFinishing());
		List<String> posted = server.posted("errorJsonList");
		assertEquals(1, posted.size());
		// The report names the exception class and uses "tour list" as its tour id.
		assertTrue(posted.get(0), posted.get(0).contains("\"exceptionClass\":\"java.io.FileNotFoundException\""));
		assertTrue(posted.get(0).contains("\"tourId\":\"tour list\""));
		assertTrue(list.isFinishing());

		// The second run waits for a dialog other than the first, then declines it, which also
		// finishes the list.
		TestHelper.stopServer();
		final TourListActivity again = Robolectric.buildActivity(TourListActivity.class,
				new Intent().putExtra("LoadTourList", true)).setup().get();
		waitFor(() -> latestAlert() != first);
		clickAlertButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(again.isFinishing());
	}
}
