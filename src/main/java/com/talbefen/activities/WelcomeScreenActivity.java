/*
 * Shows the start menu and sends the user on to the tour list. onCreate inflates the layout,
 * prepares a screen-bright wake lock and wires the tour-list button. Each tap first asks
 * isExpired. When that is false, it starts TourListActivity with the LoadTourList extra; otherwise
 * it shows a dialog that closes the activity. onDestroy releases the wake lock if it is held.
 */
package com.talbefen.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.norlalix.R;

public class WelcomeScreenActivity extends Activity {
	// SIMPLE VALIDATION HOLDER
	private static String EXPIRATION_DATE = "Tue, 31 Dec 2013";
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);

		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while the lock is held;
		// the tag string only labels the lock for the system.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
				"com.talbefen.Init");

		TextView alertNotificationTextView = (TextView) findViewById(com.welretia.R.id.Welcome_AlertNotification);
		alertNotificationTextView.setText(alertNotificationTextView.getText());

		// open the tour list, unless the trial has expired
		Button startListButton = (Button) findViewById(com.welretia.R.id.Welcome_ToursListButton);
		startListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isExpired()) {
					showExpirationDialog();
				} else {
					Intent intent = new Intent(WelcomeScreenActivity.this,
							TourListActivity.class);
					// The boolean extra tells TourListActivity to load its list, and any result
					// comes back here with request code 0.
					intent.putExtra("LoadTourList", true);
					startActivityForResult(intent, 0);
				}
			}
		});

	}

	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
	}

	@Override
	protected void onDestroy() {
		// turn off the wake lock
		if (wakeLock.isHeld()) {
			// Releasing a reference-counted wake lock that isn't held throws, so the isHeld check
			// has to come first.
			wakeLock.release();
		}
		super.onDestroy();
	}
	
	 private boolean isExpired(){
		 return false;
	}   
	
	private void showExpirationDialog(){
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   builder.setMessage("The trial has been expired on "+ WelcomeScreenActivity.EXPIRATION_DATE+". Please upgrade the application.")
	          .setCancelable(false)
	          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	              @Override
	              public void onClick(DialogInterface dialog, int id) {
	                  // The dialog can't be cancelled, so this is the only way out of it, and it
	                  // closes the welcome screen itself.
	                  WelcomeScreenActivity.this.finish();
	              }
	          });
	   AlertDialog alert = builder.create();
	   alert.show();
	}
}
