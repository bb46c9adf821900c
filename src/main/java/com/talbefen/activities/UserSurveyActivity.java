/*
 * Runs a multi-page survey in a ViewAnimator with previous, next and send buttons and a "page N of
 * M" counter, then sends the answers. The send button first checks the required questions, then a
 * background thread sets two preference flags and builds a StatisticsReport from the phone
 * statistics plus one StatisticsEntry per question. It serializes the report with Gson and sends
 * it through the service, offering mail as a fallback. The tourId from the intent and the
 * uniqueDeviceId set on that thread are shared fields. Every entry reads both, so the device id
 * must be assigned before the answers are collected.
 */
package com.talbefen.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.gson.Gson;
import com.welretia.R;
import com.talbefen.StatisticsCollector;
import com.talbefen.domain.ReportType;
import com.talbefen.domain.StatisticsEntry;
import com.talbefen.domain.StatisticsReport;
import com.talbefen.utils.DataSendHelper;
import com.talbefen.utils.DialogsHelper;
import com.talbefen.utils.LogHelper;
import com.talbefen.utils.SettingsHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps the current page across recreation by saving the ViewAnimator's displayed child index, and
 * ignores the Back key so the survey can only be left through the final dialog.
 */
public class UserSurveyActivity extends Activity
{
	/**
	 * Holds one child view per survey page; its displayed child index is the current page and
	 * drives the counter text and which buttons are visible.
	 */
	private ViewAnimator viewAnim = null;
	
	// Visitor id
	private String uniqueDeviceId = null;
	// Tour id
	private String tourId = null;
	
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		// The title is set from a string resource, and the tour or place id comes from the
		// "TourId" intent extra, which may be null if the caller did not supply it.
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.talbefen);
		
        // Every findViewById call below, including those in prepareQuestions, resolves against
        // this layout, so it must be set before any of them run.
        setContentView(net.norlalix.R.layout.favourites_list_item);
        
        // Get current tour/place ID
        tourId = getIntent().getStringExtra("TourId");
		
        // Must run after setContentView because it looks up the question 14 and 23 fields by id.
        prepareQuestions();

		viewAnim = (ViewAnimator) findViewById(R.id.surveyVA);
		Button sendButton = (Button) findViewById(R.id.surveySendButton);
		Button prevButton = (Button) findViewById(R.id.surveyPrev);
		Button nextButton = (Button) findViewById(R.id.surveyNext);
		
		final TextView surveyPageTextView = (TextView)findViewById(R.id.survey_page); 
		
		// Restore current page
		if (savedInstanceState != null)
		{		
			// Restores the page index written by onSaveInstanceState under "CurrentPage",
			// defaulting to the first page if the key is absent.
			viewAnim.setDisplayedChild(savedInstanceState.getInt("CurrentPage", 0));
		}
		
		// The counter is 1-based: with the first of five pages shown, getDisplayedChild() is 0 and
		// the text reads "1", the R.string.of text, then "5".
		surveyPageTextView.setText(
				new Integer(viewAnim.getDisplayedChild() + 1).toString() +
				" " + getString(R.string.of) + " " + new Integer(viewAnim.getChildCount()).toString());
		
		// Sending is only reachable from the last page, because the send button is made visible
		// only when the final child is displayed.
		sendButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendSurvey();
			}
		});
		
		prevButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The previous button is hidden on page 0, and the next button is hidden on the
				// last page. Because of this, showPrevious and showNext are never asked to step
				// past either end of the animator.
				viewAnim.showPrevious();
				surveyPageTextView.setText(
						new Integer(viewAnim.getDisplayedChild() + 1).toString() +
						" " + getString(R.string.of) + " " + new Integer(viewAnim.getChildCount()).toString());
				// After the move, the previous button is hidden on the first page and shown
				// elsewhere.
				if (viewAnim.getDisplayedChild() == 0)
				{
					prevButton.setVisibility(View.INVISIBLE);
				}
				else
				{
					prevButton.setVisibility(View.VISIBLE);
				}
				
				// On the last page, next is swapped for send; on any other page, send stays hidden
				// so the survey cannot be submitted early.
				if (viewAnim.getDisplayedChild() == viewAnim.getChildCount() - 1)
				{
					nextButton.setVisibility(View.INVISIBLE);
					sendButton.setVisibility(View.VISIBLE);
				}
				else
				{
					nextButton.setVisibility(View.VISIBLE);
					sendButton.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		// Applies the same visibility rules once at start-up, so a page restored after recreation
		// shows the right buttons before any click.
		if (viewAnim.getDisplayedChild() == 0)
		{
			prevButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			prevButton.setVisibility(View.VISIBLE);
		}
		
		nextButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewAnim.showNext();
				surveyPageTextView.setText(
						new Integer(viewAnim.getDisplayedChild() + 1).toString() +
						" " + getString(R.string.of) + " " + new Integer(viewAnim.getChildCount()).toString());
				if (viewAnim.getDisplayedChild() == viewAnim.getChildCount() - 1)
				{
					nextButton.setVisibility(View.INVISIBLE);
					sendButton.setVisibility(View.VISIBLE);
				}
				else
				{
					nextButton.setVisibility(View.VISIBLE);
					sendButton.setVisibility(View.INVISIBLE);
				}
				
				if (viewAnim.getDisplayedChild() == 0)
				{
					prevButton.setVisibility(View.INVISIBLE);
				}
				else
				{
					prevButton.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// With a single-page animator, index 0 is also the last page, so next is hidden and send
		// shown straight away.
		if (viewAnim.getDisplayedChild() == viewAnim.getChildCount() - 1)
		{
			nextButton.setVisibility(View.INVISIBLE);
			sendButton.setVisibility(View.VISIBLE);
		}
		else
		{
			nextButton.setVisibility(View.VISIBLE);
			sendButton.setVisibility(View.INVISIBLE);
		}
		
		// The introductory message appears only on a fresh start, not when the activity is
		// recreated with a saved state.
		if (savedInstanceState == null)
		{
			DialogsHelper.showOneBtnDlg(getString(R.string.talbefen), getString(R.string.survey_start_msg),
					getString(R.string.ok), null, this);
		}
	}
	
	// Disable "Back" button 
	@Override
	public void onBackPressed()
	{
	
	}
	
	/**
	 * Stores the displayed page so onCreate can restore it under the same "CurrentPage" key.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("CurrentPage", viewAnim.getDisplayedChild());
	}
	
	/**
	 * Restricts the free-text fields of questions 14 and 23 to numeric input; the values are still
	 * sent as trimmed strings.
	 */
	private void prepareQuestions()
	{
		EditText et = (EditText) findViewById(R.id.question14_at);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		et = (EditText) findViewById(R.id.question23_at);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
	}
	
	/**
	 * Does nothing further if a required question is unanswered, because checkRequiredQuestions
	 * has already shown its own dialog. Otherwise it shows a progress dialog and does the building
	 * and sending on a thread named "Sending survey data".
	 */
	private void sendSurvey()
	{
		if (checkRequiredQuestions())
		{
			final ProgressDialog progDlg = ProgressDialog.show(this, "", getString(R.string.sending_data));
			new Thread(new Runnable()
			{
				public void run()
				{
					// The flags that end collection mode and mark statistics as collected are
					// committed before sending. They therefore stay set even if both the service
					// and the mail fallback fail.
					final SharedPreferences prefs = getSharedPreferences(SettingsHelper.SETTINGS_NAME, MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("UserStatCollectMode", false);
					edit.putBoolean("UserStatCollected", true);
					edit.commit();
					
					// Must be assigned before collectStatistics runs, because
					// CreateStatisticsEntry copies this field into every entry it builds.
					uniqueDeviceId = StatisticsCollector.getUniqueDeviceId(UserSurveyActivity.this);

					// Phone info
					StatisticsCollector statCollector = new StatisticsCollector(UserSurveyActivity.this);
					statCollector.collectPhoneStatistics(tourId);
					// The phone statistics come first in the list and the survey answers are
					// appended after them, in question order.
					List<StatisticsEntry> statList = statCollector.getStatistics();
					statList.addAll(collectStatistics());
					
					final StatisticsReport statReport = new StatisticsReport();
					// The report time is the current time in milliseconds since the epoch.
					statReport.setReportDate(new Date().getTime());
					statReport.setUid(uniqueDeviceId);
					statReport.setPhoneStatistics(statList);
					final Gson gson = new Gson();
					final String statValue = gson.toJson(statReport);
					try
					{
						// A true result takes the success path and returns. A false result or an
						// exception falls through to the mail prompt below.
						if ( DataSendHelper.sendStatisticsByService(statValue, UserSurveyActivity.this, ReportType.SURVEY) )
						{
							// Success path: it dismisses the progress dialog, then shows the
							// finish message, and the activity closes when its OK button is
							// pressed.
							if (progDlg != null)
							{
								progDlg.dismiss();
							}
						
							DialogsHelper.showOneBtnDlg(getString(R.string.talbefen), getString(R.string.survey_finish_msg),
								getString(R.string.ok),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									UserSurveyActivity.this.finish();
								}
							}, UserSurveyActivity.this);
							return;
						}	
					} catch ( Exception ex )
					{
						// The error is only logged; the code then continues to the same mail
						// prompt used for a false result.
						LogHelper.e(getString(R.string.error_send_by_service), ex);
					}
						
					// on error show dialog asking to send by mail
					DialogInterface.OnClickListener btnOKListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							try
							{
								// The same JSON string built for the service is handed to the mail
								// helper, so both channels carry an identical report.
								DataSendHelper.sendStatisticsByMail(statValue, UserSurveyActivity.this);
								
								if (progDlg != null)
								{
									progDlg.dismiss();
								}
								
								DialogsHelper.showOneBtnDlg(getString(R.string.talbefen), getString(R.string.survey_finish_msg),
									getString(R.string.ok),
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											UserSurveyActivity.this.finish();
										}
									}, UserSurveyActivity.this);
							}
							catch (Exception err)
							{
								// If building the mail fails, an error dialog is shown first. Its
								// OK button dismisses the progress dialog and leads to the usual
								// finish message, so this path also ends by closing the activity.
								DialogsHelper.showOneBtnDlg(getString(R.string.error), getString(R.string.error_generate_mail),
									getString(R.string.ok),
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											if (progDlg != null)
											{
												progDlg.dismiss();
											}

											DialogsHelper.showOneBtnDlg(getString(R.string.talbefen), getString(R.string.survey_finish_msg),
													getString(R.string.ok),
													new DialogInterface.OnClickListener()
													{
														@Override
														public void onClick(DialogInterface dialog, int which)
														{
															UserSurveyActivity.this.finish();
														}
													}, UserSurveyActivity.this);
										}
									}, UserSurveyActivity.this);
							}
						}
					};

					// Declining the mail fallback discards the report, but the preference flags
					// written above remain set; the user still sees the finish message before the
					// activity closes.
					DialogInterface.OnClickListener btnCancelListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (progDlg != null)
							{
								progDlg.dismiss();
							}
							
							DialogsHelper.showOneBtnDlg(getString(R.string.talbefen), getString(R.string.survey_finish_msg),
	 						getString(R.string.ok),
	 						new DialogInterface.OnClickListener()
	 						{
	 							@Override
	 							public void onClick(DialogInterface dialog, int which)
	 							{
	 								UserSurveyActivity.this.finish();
	 							}
	 						}, UserSurveyActivity.this);
						}
					};
					
					// Every branch of this OK or Cancel dialog dismisses the progress dialog and
					// ends with the finish message, whose OK button calls finish().
					DialogsHelper.showOKCancelDlg(getString(R.string.talbefen), getString(R.string.send_stat_mail_msg),
									btnOKListener, btnCancelListener, UserSurveyActivity.this);
				}
			}, "Sending survey data").start();
		}
	}
	
	/**
	 * Stops at the first unanswered required question and shows one generic dialog. Questions 7
	 * and 8 count as answered if either a radio button is checked or the free-text field is
	 * non-blank. Questions 9 and 10 need a checked radio button.
	 */
	private boolean checkRequiredQuestions()
	{
		/*** Question 7, required ***/
		RadioGroup rg = (RadioGroup) findViewById(R.id.question7_answers);
		EditText et = (EditText) findViewById(R.id.question7_at);
		
		// getCheckedRadioButtonId returns -1 when no button in the group is checked, and
		// whitespace-only text counts as empty because of the trim.
		if (rg.getCheckedRadioButtonId() == -1 && et.getText().toString().trim().length() == 0)
		{
			DialogsHelper.showOneBtnDlg(getString(R.string.talbefen), getString(R.string.fill_all_req_questions_msg),
					getString(R.string.ok), null, this);
			return false;
		}
		
		/*** Question 8, required ***/
		rg = (RadioGroup) findViewById(R.id.question8_answers);
		et = (EditText) findViewById(R.id.question8_at);
		
		if (rg.getCheckedRadioButtonId() == -1 && et.getText().toString().trim().length() == 0)
		{
			DialogsHelper.showOneBtnDlg(getString(R.string.talbefen), getString(R.string.fill_all_req_questions_msg),
					getString(R.string.ok), null, this);
			return false;
		}
		
		/*** Question 9, required ***/
		rg = (RadioGroup) findViewById(R.id.question9_answers);
		
		if (rg.getCheckedRadioButtonId() == -1)
		{
			DialogsHelper.showOneBtnDlg(getString(R.string.talbefen), getString(R.string.fill_all_req_questions_msg),
					getString(R.string.ok), null, this);
			return false;
		}
		
		/*** Question 10, required ***/
		rg = (RadioGroup) findViewById(R.id.question10_answers);
	
		if (rg.getCheckedRadioButtonId() == -1)
		{
			DialogsHelper.showOneBtnDlg(getString(R.string.talbefen), getString(R.string.fill_all_req_questions_msg),
					getString(R.string.ok), null, this);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Builds one entry per question from 7 to 26, in that order, and returns them as a list. Each
	 * entry's answer id is the 1-based radio position, or "-1" for none or for text-only
	 * questions. Its answer text prefers trimmed free text over the checked button's label.
	 */
	private List<StatisticsEntry> collectStatistics()
	{
		List<StatisticsEntry> result = new ArrayList<StatisticsEntry>();
		
		// Starts empty so question 7 sends an empty answer when neither the text field nor a radio
		// button has a value, since that block has no else branch of its own.
		String answer = "";
		
		/*** Question 7 ***/
		RadioGroup rg = (RadioGroup) findViewById(R.id.question7_answers);
		EditText et = (EditText) findViewById(R.id.question7_at);

		// For example, if the third button is checked and "other" is typed, the entry gets answer
		// id "3" and answer "other", because typed text takes precedence over the button label.
		int radioGroupResult = getRadioGroupResult(rg);
	
		if (et.getText().toString().trim().length() > 0)
		{
			answer = et.getText().toString().trim();
		}
		else if (rg.getCheckedRadioButtonId() > 0)
		{
			answer = ((RadioButton) findViewById(rg.getCheckedRadioButtonId())).getText().toString();
		}
		
		// The question's string resource selects the entry's key, text and category; see
		// CreateStatisticsEntry.
		result.add(CreateStatisticsEntry(R.string.question7, String.valueOf(radioGroupResult),
				answer));
		
		/*** Question 8 ***/
		rg = (RadioGroup) findViewById(R.id.question8_answers);
		et = (EditText) findViewById(R.id.question8_at);
		radioGroupResult = getRadioGroupResult(rg);

		if (et.getText().toString().trim().length() > 0)
		{
			answer = et.getText().toString().trim();
		}
		else if (rg.getCheckedRadioButtonId() > 0)
		{
			answer = ((RadioButton) findViewById(rg.getCheckedRadioButtonId())).getText().toString();
		}
		else
		{
			// Explicitly cleared so the previous question's answer is not carried over when this
			// one is left blank.
			answer = "";
		}
		result.add(CreateStatisticsEntry(R.string.question8, String.valueOf(radioGroupResult),
				answer));
		
		/*** Question 9 ***/
		rg = (RadioGroup) findViewById(R.id.question9_answers);
		radioGroupResult = getRadioGroupResult(rg);
		
		// Radio-only questions send the checked button's label, or an empty string with answer id
		// "-1" when nothing is checked.
		if (rg.getCheckedRadioButtonId() == -1)
		{
			answer = "";
		}
		else
		{
			answer = ((RadioButton) findViewById(rg.getCheckedRadioButtonId())).getText().toString();
		}
		
		result.add(CreateStatisticsEntry(R.string.question9, String.valueOf(radioGroupResult),
				answer));
		
		/*** Question 10 ***/
		rg = (RadioGroup) findViewById(R.id.question10_answers);
		radioGroupResult = getRadioGroupResult(rg);
		if (rg.getCheckedRadioButtonId() == -1)
		{
			answer = "";
		}
		else
		{
			answer = ((RadioButton) findViewById(rg.getCheckedRadioButtonId())).getText().toString();
		}
		result.add(CreateStatisticsEntry(R.string.question10, String.valueOf(radioGroupResult),
				answer));
		
		/*** Question 11 ***/
		rg = (RadioGroup) findViewById(R.id.question11_answers);
		radioGroupResult = getRadioGroupResult(rg);
		if (rg.getCheckedRadioButtonId() == -1)
		{
			answer = "";
		}
		else
		{
			answer = ((RadioButton) findViewById(rg.getCheckedRadioButtonId())).getText().toString();
		}
		result.add(CreateStatisticsEntry(R.string.question11, String.valueOf(radioGroupResult),
				answer));
		
		/*** Question 12 ***/
		result.add(CreateStatisticsEntry(R.string.question12,
				"-1", ((EditText) findViewById(R.id.question12_at)).getText().toString().trim()));
		
		/*** Question 13 ***/
		result.add(CreateStatisticsEntry(R.string.question13,
				"-1", ((EditText) findViewById(R.id.question13_at)).getText().toString().trim()));
		
		/*** Question 14 ***/
		result.add(CreateStatisticsEntry(R.string.question14,
				"-1", ((EditText) findViewById(R.id.question14_at)).getText().toString().trim()));
		
		/*** Question 15 ***/
		rg = (RadioGroup) findViewById(R.id.question15_answers);
		radioGroupResult = getRadioGroupResult(rg);
		if (rg.getCheckedRadioButtonId() == -1)
		{
			answer = "";
		}
		else
		{
			answer = ((RadioButton) findViewById(rg.getCheckedRadioButtonId())).getText().toString();
		}
		result.add(CreateStatisticsEntry(R.string.question15, String.valueOf(radioGroupResult),
				answer));
		
		/*** Question 16 ***/
		rg = (RadioGroup) findViewById(R.id.question16_answers);
		radioGroupResult = getRadioGroupResult(rg);
		if (rg.getCheckedRadioButtonId() == -1)
		{
			answer = "";
		}
		else
		{
			answer = ((RadioButton) findViewById(rg.getCheckedRadioButtonId())).getText().toString();
		}
		result.add(CreateStatisticsEntry(R.string.question16, String.valueOf(radioGroupResult),
				answer));
		
		/*** Question 17 ***/
		rg = (RadioGroup) findViewById(R.id.question17_answers);
		radioGroupResult = getRadioGroupResult(rg);
		if (rg.getCheckedRadioButtonId() == -1)
		{
			answer = "";
		}
		else
		{
			answer = ((RadioButton) findViewById(rg.getCheckedRadioButtonId())).getText().toString();
		}
		result.add(CreateStatisticsEntry(R.string.question17, String.valueOf(radioGroupResult),
				answer));
		
		/*** Question 18 ***/
		rg = (RadioGroup) findViewById(R.id.question18_answers);
		et = (EditText) findViewById(R.id.question18_at);
		radioGroupResult = getRadioGroupResult(rg);
		
		if (et.getText().toString().trim().length() > 0)
		{
			answer = et.getText().toString().trim();
		}
		else if (rg.getCheckedRadioButtonId() > 0)
		{
			answer = ((RadioButton) findViewById(rg.getCheckedRadioButtonId())).getText().toString();
		}
		else
		{
			answer = "";
		}
		result.add(CreateStatisticsEntry(R.string.question18, String.valueOf(radioGroupResult),
				answer));
		
		/*** Question 19 ***/
		rg = (RadioGroup) findViewById(R.id.question19_answers);
		et = (EditText) findViewById(R.id.question19_at);
		radioGroupResult = getRadioGroupResult(rg);
		
		if (et.getText().toString().trim().length() > 0)
		{
			answer = et.getText().toString().trim();
		}
		else if (rg.getCheckedRadioButtonId() > 0)
		{
			answer = ((RadioButton) findViewById(rg.getCheckedRadioButtonId())).getText().toString();
		}
		else
		{
			answer = "";
		}
		result.add(CreateStatisticsEntry(R.string.question19, String.valueOf(radioGroupResult),
				answer));
		
		/*** Question 20 ***/
		rg = (RadioGroup) findViewById(R.id.question20_answers);
		et = (EditText) findViewById(R.id.question20_at);
		radioGroupResult = getRadioGroupResult(rg);
		
		if (et.getText().toString().trim().length() > 0)
		{
			answer = et.getText().toString().trim();
		}
		else if (rg.getCheckedRadioButtonId() > 0)
		{
			answer = ((RadioButton) findViewById(rg.getCheckedRadioButtonId())).getText().toString();
		}
		else
		{
			answer = "";
		}
		result.add(CreateStatisticsEntry(R.string.question20, String.valueOf(radioGroupResult),
				answer));
		
		/*** Question 21 ***/
		result.add(CreateStatisticsEntry(R.string.question21, "-1",
				((EditText) findViewById(R.id.question21_at)).getText().toString().trim()));
		
		/*** Question 22 ***/
		rg = (RadioGroup) findViewById(R.id.question22_answers);
		et = (EditText) findViewById(R.id.question22_at);
		radioGroupResult = getRadioGroupResult(rg);
		
		if (et.getText().toString().trim().length() > 0)
		{
			answer = et.getText().toString().trim();
		}
		else if (rg.getCheckedRadioButtonId() > 0)
		{
			answer = ((RadioButton) findViewById(rg.getCheckedRadioButtonId())).getText().toString();
		}
		else
		{
			answer = "";
		}
		result.add(CreateStatisticsEntry(R.string.question22, String.valueOf(radioGroupResult),
				answer));
		
		/*** Question 23 ***/
		result.add(CreateStatisticsEntry(R.string.question23, "-1",
				((EditText) findViewById(R.id.question23_at)).getText().toString().trim()));
		
		/*** Question 24 ***/
		rg = (RadioGroup) findViewById(R.id.question24_answers);
		radioGroupResult = getRadioGroupResult(rg);
		if (rg.getCheckedRadioButtonId() == -1)
		{
			answer = "";
		}
		else
		{
			answer = ((RadioButton) findViewById(rg.getCheckedRadioButtonId())).getText().toString();
		}
		result.add(CreateStatisticsEntry(R.string.question24, String.valueOf(radioGroupResult),
				answer));
		
		/*** Question 25 ***/
		result.add(CreateStatisticsEntry(R.string.question25, "-1",
				((EditText) findViewById(R.id.question25_at)).getText().toString().trim()));
		
		/*** Question 26 ***/
		result.add(CreateStatisticsEntry(R.string.question26, "-1",
				((EditText) findViewById(R.id.question26_at)).getText().toString().trim()));

		return result;
	}
	
	// 1-based position of the checked button, -1 if none is checked
	private int getRadioGroupResult(RadioGroup rg)
	{
		// The checked button's view id is mapped to its position among the group's direct
		// children. For example, if the id matches the child at index 2, the method returns 3.
		int res = rg.getCheckedRadioButtonId();
		
		if (res != -1)
		{
			for (int i = 0; i < rg.getChildCount(); i++)
			{
				if (rg.getChildAt(i).getId() == res)
				{
					 return i + 1;
				}
			}
			// A checked id that matches none of the direct children, such as a button nested
			// inside another layout, also yields -1.
			return -1;
		}
		else
		{
			return res;
		}
	}
	
	/**
	 * The entry's key is the resource entry name of the question string, its text is the localized
	 * string, and its category comes from getTypeForQuestionId. It also carries the current
	 * uniqueDeviceId and tourId fields, so it must only be called after the device id has been
	 * set.
	 */
	private StatisticsEntry CreateStatisticsEntry(int questionId, String answerId, String answer)
	{
		return new StatisticsEntry(
				uniqueDeviceId,
				getResources().getResourceEntryName(questionId),
				getString(questionId),
				answerId, 
				answer,
				getTypeForQuestionId(questionId),
				tourId);
	}
	
	/**
	 * Maps each question string resource to its reporting category. Questions 7 to 26 are each
	 * listed in exactly one group; any other id is logged as an error and falls back to
	 * APPLICATION.
	 */
	private StatisticsEntry.QuestionType getTypeForQuestionId(int questionId)
	{
		StatisticsEntry.QuestionType type;
		
		switch (questionId)
		{
			case R.string.question7:
			case R.string.question8:
			case R.string.question9:
			case R.string.question10:
			case R.string.question21:
			case R.string.question22:
			
			type = StatisticsEntry.QuestionType.EXPERIENCE;
			break;
			
			case R.string.question11:
			case R.string.question12:
			case R.string.question13:
			
			type = StatisticsEntry.QuestionType.APPLICATION;
			break;
			
			case R.string.question20:
			
			type = StatisticsEntry.QuestionType.TOUR;
			break;
			
			case R.string.question14:
			case R.string.question15:
			case R.string.question16:
			case R.string.question17:
			case R.string.question18:
			case R.string.question19:
			
			type = StatisticsEntry.QuestionType.PSYCHOGRAPHIC;
			break;
			
			case R.string.question23:
			case R.string.question24:
			case R.string.question25:
			case R.string.question26:
			
			type = StatisticsEntry.QuestionType.DEMOGRAPHIC;
			break;
			
			default:
			
			// Unknown ids do not stop the report; the entry is still sent, under the APPLICATION
			// category.
			LogHelper.e(getString(R.string.error_unknown_question_type));
			type = StatisticsEntry.QuestionType.APPLICATION;
			break;
		}
		
		return type;
	}
}
