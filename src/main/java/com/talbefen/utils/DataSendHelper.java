/*
 * Delivers reports in two ways: as one form field POSTed over HTTP, or as a prepared email handed
 * to whichever app answers a send intent. Each public wrapper picks a service address, form key,
 * mail recipient and subject from the constants and delegates to sendByService or sendByMail. The
 * Throwable overloads first turn the exception into JSON through Throwable2String, which adds
 * phone statistics for the given tour. The service path needs an active network and a non-UI
 * thread, while the mail path only starts an activity.
 */
package com.talbefen.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.welretia.R;
import com.talbefen.StatisticsCollector;
import com.talbefen.domain.ExceptionReport;
import com.talbefen.domain.ReportType;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DataSendHelper {
	
	/**
	 * Endpoints for each report kind; sendStatisticsByService chooses among the stat, cancel and
	 * preview ones by ReportType.
	 */
	private static final String FEEDBACK_SERVICE= "http://reports.example/services";
	private static final String ERROR_SERVICE= "http://reports.example/services";
	private static final String STAT_SERVICE= "http://reports.example/services";
	private static final String CANCEL_SERVICE= "http://reports.example/services";
	private static final String PREVIEW_SERVICE= "http://reports.example/services";
	
	/**
	 * Recipients for sendByMail, each placed as the only entry of EXTRA_EMAIL.
	 */
	private static final String ERROR_MAIL= "exception@reports.example";
	private static final String STAT_MAIL= "survey@reports.example";
	private static final String FEEDBACK_MAIL= "feedback@reports.example";
	private static final String CANCEL_MAIL= "survey@reports.example";
	private static final String PREVIEW_MAIL= "survey@reports.example";
	
	private static final String ERROR_MAIL_SUBJECT= "Exception report[auto]";
	private static final String STAT_MAIL_SUBJECT= "Statistics[auto]";
	private static final String FEEDBACK_MAIL_SUBJECT= "Feedback report[auto]";
	private static final String CANCEL_MAIL_SUBJECT= "Statistics[auto]";
	private static final String PREVIEW_MAIL_SUBJECT= "Statistics[auto]";
	
	/**
	 * Form field names: each request carries exactly one pair, this key mapped to the report text.
	 */
	private static final String ERROR_KEY = "errorJsonList";
	private static final String STAT_KEY = "statisticsJsonList";
	private static final String FEEDBACK_KEY = "feedbackJsonList";
	private static final String CANCEL_KEY = "cancelJsonList";
	private static final String PREVIEW_KEY = "previewJsonList";
	
	/**
	 * Returns true only for an HTTP 200 answer, so any other status, other 2xx codes included,
	 * gives false. Throws with a localized message when no network is active or connecting, and
	 * passes on URI syntax, encoding and I/O errors from the request. The body is form-encoded
	 * UTF-8, so a value "a b" travels as key=a+b.
	 */
	public static boolean sendByService(String serviceUrl, String key, String value,
			 Context context) throws Exception {
		
		ConnectivityManager connectivityManager = 
		(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
	    // getActiveNetworkInfo returns null when there is no network, so the null test must come
	    // before isConnectedOrConnecting.
	    if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
	    	throw new Exception(context.getString(R.string.error_network_unavaliable));
	    }
	    
		// A new client is made for each call, and the finally block shuts its connection manager
		// down, so no connection is reused between sends.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();		
		URI uri = new URI(serviceUrl);
		nvps.add(new BasicNameValuePair(key, value));
		HttpPost method = new HttpPost(uri);		
		UrlEncodedFormEntity ent  = new UrlEncodedFormEntity(nvps,"UTF-8");
		method.setEntity(ent);
		try {
			HttpResponse response = httpClient.execute(method);			
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return true;				
			} else {
				return false;
			}		
		} finally {
			// closes the connection and whatever the answer left unread
			httpClient.getConnectionManager().shutdown();
		}
	} 
	
	public static boolean sendErrorByService(String val, Context context) throws Exception {
		return sendByService(ERROR_SERVICE, ERROR_KEY, val, context); 
	} 
	
	public static boolean sendErrorByService(Throwable ex, Context context, String tourName) throws Exception {
		return sendByService(ERROR_SERVICE, ERROR_KEY, Throwable2String(ex, context, tourName), context); 
	}
	
	/**
	 * CANCEL and PREVIEW have their own endpoint and key. Every other type, and a null type, falls
	 * through to the general statistics endpoint because CANCEL.equals(null) is false.
	 */
	public static boolean sendStatisticsByService(String val, Context context, ReportType type) throws Exception {
		if (ReportType.CANCEL.equals(type)) {
			return sendByService(CANCEL_SERVICE, CANCEL_KEY, val, context);
		} else if (ReportType.PREVIEW.equals(type)) {
			return sendByService(PREVIEW_SERVICE, PREVIEW_KEY, val, context);
		} else {
			return sendByService(STAT_SERVICE, STAT_KEY, val, context);
		}		
	}
	
	public static boolean sendFeedbackByService(String val, Context context) throws Exception {
		return sendByService(FEEDBACK_SERVICE, FEEDBACK_KEY, val, context); 
	}
	
	/**
	 * Hands the message to the user's mail app and returns once the activity is started; the mail
	 * goes out only when the user sends it there. startActivity throws ActivityNotFoundException
	 * when no app takes the intent, which DialogsHelper catches.
	 */
	public static void sendByMail(String mail, String mailSubject, String mailText, Context context) throws Exception {		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("plain/text");
	    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
	    sendIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
	    sendIntent.putExtra(Intent.EXTRA_TEXT, mailText);
	    context.startActivity(sendIntent);
	}
	
	public static void sendErrorByMail(String val, Context context) throws Exception {
		sendByMail(ERROR_MAIL, ERROR_MAIL_SUBJECT, val, context); 
	} 
	
	public static void sendErrorByMail(Throwable ex, Context context, String tourName) throws Exception {
		sendByMail(ERROR_MAIL, ERROR_MAIL_SUBJECT, Throwable2String(ex, context, tourName), context); 
	}	
	
	/**
	 * No ReportType is taken here, so every statistics mail goes to the stat recipient under the
	 * same subject.
	 */
	public static void sendStatisticsByMail(String val, Context context) throws Exception {
		sendByMail(STAT_MAIL, STAT_MAIL_SUBJECT, val, context);
	}
	
	public static void sendFeedbackByMail(String val, Context context) throws Exception {
		sendByMail(FEEDBACK_MAIL, FEEDBACK_MAIL_SUBJECT, val, context);
	}
	
	/**
	 * Creates a new StatisticsCollector, has it gather phone statistics for tourName, attaches
	 * them to an ExceptionReport built from ex, and serializes that report with Gson as an
	 * ExceptionReport.
	 */
	private static String Throwable2String(Throwable ex, Context context, String tourName) {
		StatisticsCollector collector = new StatisticsCollector(context);
		collector.collectPhoneStatistics(tourName);
		Gson gson = new Gson();
		ExceptionReport report = new ExceptionReport(ex);
		report.setPhoneStatistics(collector.getStatistics());
		return gson.toJson(report, ExceptionReport.class);
	}
}
