/*
 * Checks that the welcome screen shows its alert notice, and that its Tours button starts the tour
 * list with LoadTourList set to true, the same extra TestHelper.tourList passes.
 */
package com.talbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.talbefen.activities.TourListActivity;
import com.talbefen.activities.WelcomeScreenActivity;
import com.welretia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenTest {

	@Test
	public void toursButtonOpensTheTourList() {
		WelcomeScreenActivity activity = Robolectric.buildActivity(WelcomeScreenActivity.class).setup().get();
		TextView alert = (TextView) activity.findViewById(R.id.Welcome_AlertNotification);
		assertEquals(activity.getString(R.string.Welcome_AlertNotification), alert.getText().toString());

		Button tours = (Button) activity.findViewById(R.id.Welcome_ToursListButton);
		assertEquals("Tours", tours.getText().toString());
		tours.performClick();

		// getNextStartedActivity takes the intent off the shadow's queue; if the click started
		// nothing it returns null and the next line fails.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(TourListActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("LoadTourList", false));
	}
}
