/*
 * Holds an activity, a progress dialog and a base message together, so that code on other threads
 * can push progress and message changes to the dialog.
 */
package com.talbefen;

import android.app.Activity;
import android.app.ProgressDialog;

public class ProgressDialogUpdater {
	private Activity activity = null;
	private ProgressDialog progDlg = null;
	private String baseMessage = null;
	
	public ProgressDialogUpdater (Activity activity, ProgressDialog progDlg, String baseMessage) {
		this.activity = activity;
		this.progDlg = progDlg;
		this.baseMessage = baseMessage;
	}
	
	public String getBaseMessage() {
		return baseMessage;
	}
	
	public ProgressDialog getProgressDialog() {
		return progDlg;
	}
	
	/**
	 * The change is posted to the UI thread. It does nothing if the activity or dialog is null,
	 * and a null msg keeps the current text while the progress still updates.
	 */
	public void updateProgressDialog(final int percentage, final String msg) {
		if ( (activity != null) && (progDlg != null) ) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (msg != null) {
						progDlg.setMessage(msg);
					}
					progDlg.setProgress(percentage);
				}
			});
		}
	}
}
