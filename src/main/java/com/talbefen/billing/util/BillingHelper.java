/*
 * Links in-app purchase results to the app's stored settings and to one optional callback. The
 * constructor keeps the activity, makes a Handler on the calling thread and builds the inner
 * observer, which reads the outer activity, so the activity must be set first. When a purchase
 * state arrives, the observer saves true for purchased or false for canceled under the item id in
 * the settings preferences. For purchases, it also passes the developer payload to the
 * BillingHandler if one was set. createDialog builds a warning dialog whose second button opens a
 * locale-specific help page.
 */
package com.talbefen.billing.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import com.welretia.R;
import com.talbefen.billing.BillingService;
import com.talbefen.billing.Consts;
import com.talbefen.billing.PurchaseObserver;
import com.talbefen.utils.SettingsHelper;

import java.util.Locale;

public class BillingHelper
{
	/**
	 * Inner, non-static class: it uses the enclosing helper's activity and billingHandler fields
	 * directly.
	 */
	public class TalbefenPurchaseObserver extends PurchaseObserver
	{
		private SharedPreferences prefs;

		public TalbefenPurchaseObserver(Handler handler)
		{
			super(activity, handler);
			// Mode 0 is private mode, so only this app reads these purchase flags.
			prefs = activity.getSharedPreferences(SettingsHelper.SETTINGS_NAME,
					0);
		}

		@Override
		public void onBillingSupported(boolean supported)
		{
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
				String itemId, int quantity/* not used */, long purchaseTime,
				String developerPayload)
		{
			if (purchaseState == Consts.PurchaseState.PURCHASED)
			{
				// Overwrite previous preference
				if (prefs != null)
				{
					SharedPreferences.Editor edit = prefs.edit();
					// The item id is the key, so a later state for the same item replaces this
					// value; commit writes to storage before returning, on the calling thread.
					edit.putBoolean(itemId, true);
					edit.commit();
				}
				// billingHandler stays null until setBillingHandler is called, so purchases that
				// arrive before that are stored but not reported.
				if (billingHandler != null)
				{
					billingHandler.onPurchaseCompleted(developerPayload);
				}
			} else if (purchaseState == Consts.PurchaseState.CANCELED)
			{
				if (prefs != null)
				{
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean(itemId, false);
					edit.commit();
				}
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode)
		{
			if (responseCode == Consts.ResponseCode.RESULT_OK)
			{
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
			{
			} else
			{
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode)
		{
			if (responseCode == Consts.ResponseCode.RESULT_OK)
			{
			} else
			{
			}
		}
	}

	private Handler mHandler;
	private Activity activity;
	private BillingHandler billingHandler;

	private TalbefenPurchaseObserver talbefenPurchaseObserver;

	public BillingHelper(Activity activity)
	{
		this.activity = activity;
		// new Handler() binds to the current thread's Looper, so the helper must be built on a
		// thread that has one, such as the UI thread.
		this.mHandler = new Handler();
		// This must follow the activity assignment, because the observer's constructor reads
		// activity for its super call and for its preferences.
		this.talbefenPurchaseObserver = new TalbefenPurchaseObserver(mHandler);
	}

	public TalbefenPurchaseObserver getTalbefenPurchaseObserver()
	{
		return talbefenPurchaseObserver;
	}

	public BillingHandler getBillingHandler()
	{
		return billingHandler;
	}

	public void setBillingHandler(BillingHandler billingHandler)
	{
		this.billingHandler = billingHandler;
	}

	private static final String TAG = "BillingHelper";

	public interface BillingHandler
	{
		void onPurchaseCompleted(String developerPayload);
	}

	public Dialog createDialog(int titleId, int messageId)
	{
		// Example: with an English-US default locale, a help URL containing %lang%-%region% comes
		// out with en-us in its place.
		String helpUrl = replaceLanguageAndRegion(activity
				.getString(R.string.help_url));
		final Uri helpUri = Uri.parse(helpUrl);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The dialog isn't cancelable, so the back key won't dismiss it; OK has no listener and
		// just closes the dialog.
		builder.setTitle(titleId)
				.setIcon(android.R.drawable.stat_sys_warning)
				.setMessage(messageId)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(R.string.learn_more,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								Intent intent = new Intent(
										Intent.ACTION_VIEW, helpUri);
								activity.startActivity(intent);
							}
						});
		return builder.create();
	}

	/*
	 * Replaces language and region parameters in a URL. "%lang%" will be
	 * replaced by lower-case language code. "%region%" will be replaced
	 * by lower-case region code.
	 * 
	 * @param url URL to modify
	 * 
	 * @return modified URL
	 */
	private String replaceLanguageAndRegion(String url)
	{
		// Substitute locale parameters
		if (url.contains("%lang%") || url.contains("%region%"))
		{
			Locale locale = Locale.getDefault();
			url = url.replace("%lang%", locale.getLanguage().toLowerCase());
			// A locale with no country gives an empty region, so the %region% marker is simply
			// removed.
			url = url.replace("%region%", locale.getCountry().toLowerCase());
		}
		return url;
	}

}
