/*
 * Screen that collects a name, optional email and message, and sends them with phone statistics
 * for the current tour. Sending runs on a worker thread behind a progress dialog. It tries the
 * service first and falls back to an offer to send by mail.
 */
package com.talbefen.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.welretia.R;
import com.talbefen.StatisticsCollector;
import com.talbefen.domain.FeedbackReport;
import com.talbefen.utils.DataSendHelper;
import com.talbefen.utils.DialogsHelper;
import com.talbefen.utils.LogHelper;

public class FeedbackActivity extends Activity {

	/**
	 * Read from the "TourId" extra in onCreate and passed to the statistics collector, so answers
	 * are tagged with the tour.
	 */
	private String tourId = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.talbefen);
		
		setContentView(net.norlalix.R.layout.download_index);

		tourId = getIntent().getStringExtra("TourId");

		Button sendButton = (Button) findViewById(R.id.feedbackSendButton);

		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendFeedback();
			}
		});
	}

	@Override
	public void onBackPressed() {
			// Back always closes the screen, even while a send is running.
			finish();
	}

	/**
	 * Name and message must be non-blank after trimming; email is not checked. On failure, only an
	 * info dialog is shown.
	 */
	private void sendFeedback() {
	
		final EditText name = (EditText)findViewById(R.id.feedback_name);
		final EditText email = (EditText)findViewById(R.id.feedback_email);
		final EditText message = (EditText)findViewById(R.id.feedback_message);
		
		//check if all required fields filled and they have some data
		if (	(name.getText().toString().trim().length() == 0 ) || 
				(message.getText().toString().trim().length() == 0) ) {
			    DialogsHelper.showOneBtnDlg(getString(R.string.talbefen), 
						getString(R.string.fill_all_req_fields_msg), 
						getString(R.string.ok), 
						null, 
						this);
		} else {
			// This dialog stays up until the service succeeds or a button in the mail dialogs is
			// pressed.
			final ProgressDialog progDlg = ProgressDialog.show(this, "", getString(R.string.sending_data));
	        Thread thread = new Thread(new Runnable (){
				@Override
				public void run() {				
					//prepare report data
					FeedbackReport report = new FeedbackReport();
					report.setName(name.getText().toString().trim());
					report.setEmail(email.getText().toString().trim());
					report.setMessage(message.getText().toString().trim());
					StatisticsCollector statCollector = new StatisticsCollector(FeedbackActivity.this);
					statCollector.collectPhoneStatistics(tourId);
					report.setPhoneStatistics(statCollector.getStatistics());
					Gson gson = new Gson();
			        final String feedValue = gson.toJson(report);
			        
			        //sending data using talbefen service
			        try {
			        	boolean sendSuccessfull = DataSendHelper.sendFeedbackByService(feedValue, FeedbackActivity.this);
			        	// Only on service success does the screen close without any further
			        	// dialog.
			        	if (sendSuccessfull) {
			        		if (progDlg != null) {
			        			progDlg.dismiss();
			        		}
			        		FeedbackActivity.this.finish();
			        		return;
			        	}
			        } catch (Exception ex) {
			        	// The exception is logged and then handled like a false result: the mail
			        	// offer follows.
			        	LogHelper.e(getString(R.string.error_send_by_service), ex);
			        }

			    	//sending by mail as second way of sending feedback
		            DialogInterface.OnClickListener btnOKListener = new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	try {
		                		DataSendHelper.sendFeedbackByMail(feedValue, FeedbackActivity.this);
		                		
		                		if (progDlg != null) {
		                			progDlg.dismiss();
		                		}
		                		FeedbackActivity.this.finish();
		                	} catch (Exception e) { //something strange happen - let's notify user
		                		DialogsHelper.showOneBtnDlg(getString(R.string.error), 
		                									getString(R.string.error_generate_mail), 
		                									getString(R.string.ok), 
		                									new DialogInterface.OnClickListener() {
		                										public void onClick(DialogInterface dialog, int which) {
		                											if (progDlg != null) {
		                												progDlg.dismiss();
		                											}
		                											FeedbackActivity.this.finish();
		                										}
		                									}, 
		                									FeedbackActivity.this);
		                	}
		                }
		            };
		            
		            // Declining mail drops the feedback, so every button path ends by dismissing
		            // the progress dialog and closing the screen.
		            DialogInterface.OnClickListener btnCancelListener = new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int which) {
		            		if (progDlg != null) {
		            			progDlg.dismiss();
		            		}
		            		FeedbackActivity.this.finish();
		            	}
		            };
					DialogsHelper.showOKCancelDlg(getString(R.string.talbefen), 
													getString(R.string.send_feedback_mail_msg), 
													btnOKListener, 
													btnCancelListener, 
													FeedbackActivity.this);
				}
	        }, "Sending survey data");
	        thread.start();
		}
	}
}
