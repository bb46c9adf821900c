/*
 * Shows modal alert dialogs from any thread by posting their construction to the activity's UI
 * thread. The one- and two-button forms are generic, and the yes/no and OK/cancel forms fill in
 * localized labels. showFatalErrorDlg logs the error and, when an exception is given, offers to
 * send a report. It tries the HTTP service on a worker thread and, if that fails, falls back to an
 * OK/cancel prompt that opens a mail. Every dialog here is non-cancelable, so it closes only
 * through its buttons.
 */
package com.talbefen.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;

import com.welretia.R;

public class DialogsHelper {

	/**
	 * May be called from any thread because the builder runs on the UI thread. The single button
	 * is the negative one, and a null listener only dismisses the dialog.
	 */
	public static void showOneBtnDlg(final String caption, final String text,
			final String btnText, final DialogInterface.OnClickListener btnListener, final Activity activity) {
		activity.runOnUiThread(new Runnable () {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(text);
				builder.setTitle(caption);
				builder.setCancelable(false);
				builder.setNegativeButton(btnText, btnListener);
				builder.show();
			}
		});
	}
	
	/**
	 * btn1 becomes the positive button and btn2 the negative one; the platform decides their order
	 * on screen.
	 */
	public static void showTwoBtnDlg(final String caption, final String text, final String btn1Text, 
			final DialogInterface.OnClickListener btn1Listener, final String btn2Text, 
			final DialogInterface.OnClickListener btn2Listener, final Activity activity) {
		activity.runOnUiThread(new Runnable () {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(text);
				builder.setTitle(caption);
				builder.setCancelable(false);
				builder.setPositiveButton(btn1Text, btn1Listener);
				builder.setNegativeButton(btn2Text, btn2Listener);
				builder.show();
			}
		});
	}
		
	/**
	 * "Don't send" and a successful send each finish the activity only when closeActivity is true.
	 * With no exception there is no send button and the message is error alone. With one, the text
	 * is error, a newline, the localized reason label, ": " and exception.getMessage(). tourId is
	 * passed on as the tour name for the report's phone statistics.
	 */
	public static void showFatalErrorDlg(String error, final Throwable exception,
			final Activity activity, final String tourId, final boolean closeActivity) {	
		LogHelper.e(error, exception);
		String errorTxt = error;
		DialogInterface.OnClickListener btnSendListener = null;
		DialogInterface.OnClickListener btnDontSendListener = 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (closeActivity) {
						activity.finish();
					}
				} 			
			}; 
		if (exception != null) {
			errorTxt = error + "\n" + activity.getString(R.string.reason) + ": " + 
					exception.getMessage();
			btnSendListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// the report is posted off the UI thread, where the platform forbids network calls
					new Thread(new Runnable() {
						public void run() {
							try {
								// True only for HTTP 200. A false result and a thrown exception
								// both lead to the mail prompt below.
								boolean result = 
									DataSendHelper.sendErrorByService(exception, activity, tourId);						
								if (result) {
									if (closeActivity) {
										activity.finish();
									}
									// Returning here skips the mail prompt; if closeActivity is
									// false, nothing more is shown after a successful send.
									return;
								}
							} catch (Exception e) {
								LogHelper.e(activity.getString(R.string.error_send_by_service), e);
							}
							// sending by service failed, offer to send the report by mail instead
							DialogInterface.OnClickListener btnOKListener = 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										try {									
											DataSendHelper.sendErrorByMail(exception, activity,  tourId);
											// Ends the whole process right after the mail app is
											// started, whatever closeActivity says.
											Process.killProcess(Process.myPid());
										} catch (Exception e) {
											// Reached when no app can take the mail intent or the
											// report cannot be built; this error dialog honours
											// closeActivity.
											showOneBtnDlg(activity.getString(R.string.error), 
												activity.getString(R.string.error_generate_mail), 
												activity.getString(R.string.ok), 
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														if (closeActivity) {
															activity.finish();
														}
													} 			
												},
												activity);
										}								
									} 			
								};
							DialogInterface.OnClickListener btnCancelListener =
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										if (closeActivity) {
											activity.finish();
										}
									} 			
								};
							// Called from the worker thread; showTwoBtnDlg moves building the
							// dialog onto the UI thread.
							showOKCancelDlg(activity.getString(R.string.talbefen), 
								activity.getString(R.string.send_error_mail_msg), 
								btnOKListener, btnCancelListener, activity);					
						}
					}, "Sending error report").start();
				}
			};
		}
		// Final copies let the anonymous Runnable capture locals that were not declared final.
		final String errorTxtFinal = errorTxt; 
		final DialogInterface.OnClickListener btnSendListenerFinal = btnSendListener;
		final DialogInterface.OnClickListener btnDontSendListenerFinal = btnDontSendListener;
		activity.runOnUiThread(new Runnable () {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(errorTxtFinal);
				builder.setTitle(activity.getString(R.string.error));
				builder.setCancelable(false);
				// The send button appears only when an exception was given.
				if (btnSendListenerFinal != null) {
					builder.setPositiveButton(activity.getString(R.string.send_report), 
						btnSendListenerFinal);
				}
				builder.setNegativeButton(activity.getString(R.string.dont_send), 
					btnDontSendListenerFinal);
				builder.show();
			}
		});		
	}
	
	public static void showYesNoDlg(String caption, String text, 
			DialogInterface.OnClickListener btnYesListener, 
			DialogInterface.OnClickListener btnNoListener, Activity activity) {
		showTwoBtnDlg(caption, text, activity.getString(R.string.yes), 
				btnYesListener,activity.getString(R.string.no), btnNoListener, activity);
	}
	
	public static void showOKCancelDlg(String caption, String text, 
			DialogInterface.OnClickListener btnOKListener, 
			DialogInterface.OnClickListener btnCancelListener, Activity activity) {
		showTwoBtnDlg(caption, text, activity.getString(R.string.ok), 
				btnOKListener,activity.getString(R.string.cancel), btnCancelListener, activity);
	}
}
