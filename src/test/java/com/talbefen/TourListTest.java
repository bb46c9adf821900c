/*
 * Checks where the tour list screen gets its list: it is fetched from the stub server and saved to
 * the card with its icons, read back from the card when the server is down, and replaced by an
 * error dialog when neither source is there. It also checks what the rows show for the free and
 * the paid tour. A last check covers a paid row's view being rebound for the free tour.
 */
package com.talbefen;

import static com.talbefen.TestHelper.alertMessage;
import static com.talbefen.TestHelper.startServer;
import static com.talbefen.TestHelper.tourList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talbefen.activities.TourListActivity;
import com.talbefen.utils.ExternalContentHelper;
import com.welretia.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TourListTest {

	@Before
	public void setUp() throws Exception {
		// Sends Robolectric's log to standard output, so the app's logging shows next to the test
		// output.
		org.robolectric.shadows.ShadowLog.stream = System.out;
		startServer();
	}

	@After
	public void tearDown() throws Exception {
		// stopServer drops the shared static server, so starting it again after each test leaves
		// it up for whatever runs next.
		startServer();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listIsFetchedSavedAndShown() throws Exception {
		TourListActivity activity = tourList();
		assertTrue(new File(ExternalContentHelper.getTourListFileName()).isFile());
		assertTrue(new File(ExternalContentHelper.getIconFilePath("oldtown.png")).isFile());

		ListAdapter adapter = activity.getListAdapter();
		// Two tours: row 0 is the free "oldtown", row 1 the paid one.
		assertEquals(2, adapter.getCount());
		View free = adapter.getView(0, null, activity.getListView());
		assertEquals("Old Town (v. 2)", text(free, R.id.TourList_TourNameText));
		assertEquals("A short walk through the Old Town", text(free, R.id.TourList_TourDescriptionText));
		assertEquals("Free", text(free, R.id.TourList_TourPriceText));
		assertNotNull(((ImageView) free.findViewById(R.id.TourList_TourIcon)).getDrawable());
		assertEquals(View.VISIBLE, free.findViewById(R.id.TourList_TourIntro).getVisibility());
		assertEquals("Install", text(free, R.id.TourList_BuyInstallStart));

		View paid = adapter.getView(1, null, activity.getListView());
		assertEquals("$1.99", text(paid, R.id.TourList_TourPriceText));
		// The paid tour's row hides the intro button, while the free one shows it.
		assertEquals(View.GONE, paid.findViewById(R.id.TourList_TourIntro).getVisibility());
		Button purchase = (Button) paid.findViewById(R.id.TourList_BuyInstallStart);
		assertEquals("Purchase", purchase.getText().toString());
		// the billing stand-in answers unpaid: purchases are off
		assertFalse(purchase.isEnabled());
		// that row, recycled for the free tour, can install it
		assertTrue(adapter.getView(0, paid, activity.getListView()).findViewById(R.id.TourList_BuyInstallStart).isEnabled());
	}

	@Test
	public void offlineTheSavedListIsShown() throws Exception {
		// The first call fetches and saves the list; with the server stopped, the second call can
		// only show the saved file, which still holds two tours.
		tourList();
		TestHelper.stopServer();
		ListAdapter adapter = tourList().getListAdapter();
		assertNotNull(adapter);
		assertEquals(2, adapter.getCount());
	}

	@Test
	public void withNeitherServerNorSavedListTheErrorDialogShows() throws Exception {
		// Stopped before any fetch, with no list saved, so the screen can only show the error;
		// tourList() returns once an alert is up, so the message is there to check.
		TestHelper.stopServer();
		TourListActivity activity = tourList();
		assertTrue(alertMessage().startsWith(activity.getString(R.string.TourList_ErrorDownloadTourList)));
	}
}
