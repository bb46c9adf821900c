/*
 * Lists the available tours and opens a tour's details on click, with in-app purchase support.
 * onCreate sets up billing and a screen wake lock shared with TourListLauncher, restores past
 * transactions when billing is supported, and starts loadTourList in either case. loadTourList
 * fetches the list on a worker thread behind a non-cancelable progress dialog, then builds the
 * adapter on the UI thread. toursList, written by that thread, is what the purchase callback
 * searches to launch the bought tour.
 */
package com.talbefen.activities;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.ListView;

import com.welretia.R;
import com.talbefen.ProgressDialogUpdater;
import com.talbefen.billing.BillingService;
import com.talbefen.billing.ResponseHandler;
import com.talbefen.billing.util.BillingHelper;
import com.talbefen.domain.TourShortInfo;
import com.talbefen.media.TalbefenMediaPlayer;
import com.talbefen.tours.TourListLauncher;
import com.talbefen.tours.TourListManager;
import com.talbefen.utils.DialogsHelper;
import com.talbefen.widgets.TourListAdapter;

import java.util.List;

public class TourListActivity extends ListActivity
{
	/**
	 * Stays null until the loading thread fills it, which the purchase handler checks.
	 */
	private List<TourShortInfo> toursList = null;
	private TourListAdapter tourListAdapter;
	private PowerManager.WakeLock wakeLock;
	
	private TourListManager tourListManager;
	private TourListLauncher tourListLauncher;
	
	//Billing
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private BillingService mBillingService;
	private BillingHelper billingHelper;
	private BillingHelper.TalbefenPurchaseObserver talbefenPurchaseObserver;
	/**
	 * Set in onCreate from checkBillingSupported and exposed through getPurchaseEnabled.
	 */
	private boolean isPurchaseEnabled = true;
	
    
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        billingHelper = new BillingHelper(this);
		// Launches the first listed tour whose id equals the product id. Nothing happens if the
		// list has not loaded or no tour matches.
		billingHelper.setBillingHandler(new BillingHelper.BillingHandler()
		{
			public void onPurchaseCompleted(String productId)
			{
				if(toursList != null)
				{
					for(TourShortInfo tsi : toursList)
		    		{
						if(tsi.getId().equals(productId))
						{
		            		tourListLauncher.launchTour(tsi);
		            		break;
		            	}
		    		}
				}
			}
		});
		talbefenPurchaseObserver = billingHelper.getTalbefenPurchaseObserver();
		mBillingService = new BillingService();
		mBillingService.setContext(this);
		ResponseHandler.register(talbefenPurchaseObserver);
		
        tourListManager = new TourListManager(this);
        PowerManager pm =(PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "com.talbefen.Init");
        
        tourListLauncher = new TourListLauncher(this, wakeLock);
        
        // Both branches load the list; only when billing is supported are earlier transactions
        // restored first.
        if (!mBillingService.checkBillingSupported()) 
        {
        	isPurchaseEnabled = false;
        	loadTourList();
    	} 
        else 
        {
    		isPurchaseEnabled = true;
    		mBillingService.restoreTransactions();
    		loadTourList();
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }
    
    public boolean getPurchaseEnabled()
    {
    	return isPurchaseEnabled;
    }
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		ResponseHandler.register(talbefenPurchaseObserver);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onResume() 
	{
		// The adapter exists only once the list has loaded, so this step is skipped before then.
		if(tourListAdapter != null)
			tourListAdapter.defaultIntroButtons();
		super.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		if (wakeLock != null && wakeLock.isHeld()) 
		{
			wakeLock.release();
		}
		TalbefenMediaPlayer.getInstance().stop();
		TalbefenMediaPlayer.getInstance().reset();
	    super.onPause();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		mBillingService.unbind();
	}
	
	/**
	 * Requests the tour's in-app product with its id as the second argument. No tour is stored
	 * here, since the callback searches toursList. A false result shows the billing-not-supported
	 * dialog.
	 */
	public void buyRequest(TourShortInfo tourShortInfo)
	{
		if (!mBillingService.requestPurchase(tourShortInfo.getInAppProductId(), tourShortInfo.getId())) 
        {
            showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
        }
	}
    
    private void loadTourList()
    {
    	final ProgressDialog progDlg = new ProgressDialog(this);
    	progDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progDlg.setTitle(this.getString(R.string.Talbefen_Init));
		progDlg.setMessage(this.getString(R.string.TourList_DownloadTourList));
		progDlg.setIcon(net.norlalix.R.drawable.pedestrian_icon_on_svg);
		progDlg.setCancelable(false);
		progDlg.show();
		
		// The wake lock keeps the screen on during the download and is released on both the
		// success and the failure path.
		if (wakeLock != null && !wakeLock.isHeld()) 
		{
			wakeLock.acquire();
		}
    	
    	Thread t = new Thread(new Runnable() 
    	{
             public void run() 
             {
            	 try
            	 {
            		 // The LoadTourList extra, false by default, is passed to getTourList together
            		 // with an updater bound to this dialog.
            		 boolean updateTourList = getIntent().getBooleanExtra("LoadTourList" , false);
            		 toursList = tourListManager.getTourList(updateTourList, new ProgressDialogUpdater(TourListActivity.this, progDlg, TourListActivity.this.getString(R.string.TourList_DownloadTourList)));
            		 // A null list is turned into an exception so it takes the same error path as
            		 // a failed download.
            		 if(toursList == null)
        			 {
            			 throw new Exception(TourListActivity.this.getString(R.string.TourList_ErrorTourListNull));
        			 }
            		 
                	 // Views may only be changed on the UI thread, so the adapter is created and
                	 // set there.
                	 TourListActivity.this.runOnUiThread(new Runnable() 
                	 {
          	    	    public void run() 
          	    	    {
          	    	    	tourListAdapter = new TourListAdapter(TourListActivity.this, net.norlalix.R.layout.main, toursList);
        		    		setListAdapter(tourListAdapter);
          	    	    }
          	    	 });
                	 
                	 if(progDlg != null)
                	 {
                		 progDlg.dismiss();
                	 }
                	 
                	 if (wakeLock != null && wakeLock.isHeld()) 
                	 {
                		 wakeLock.release();
                	 }
            	 }
            	 catch(Exception ex)
            	 {
            		 if(progDlg != null)
                	 {
                		 progDlg.dismiss();
                	 }
            		 
            		 if (wakeLock != null && wakeLock.isHeld()) 
                	 {
                		 wakeLock.release();
                	 }
            		 
            		 // Any failure, including a null list, ends here after the dialog is closed
            		 // and the lock released.
            		 DialogsHelper.showFatalErrorDlg(TourListActivity.this.getString(R.string.TourList_ErrorDownloadTourList), ex, TourListActivity.this, "tour list", true);
            	 }
             }
        }, "Loading tour list");
        t.start();
    }
    
    @Override
    protected void onListItemClick(ListView l, final View v, int position, long id) 
    {
    	// Opens the clicked tour's details by id and URL; null items are ignored.
    	final TourShortInfo tourShortInfo = (TourShortInfo)this.getListAdapter().getItem(position);
    	if(tourShortInfo != null)
    	{
    		tourListLauncher.showTourInfo(tourShortInfo.getId(), tourShortInfo.getUrl());
    	}
    }
    
    /**
     * Maps the two billing dialog ids to dialogs; unknown ids give null.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
	{
        Dialog dialog;
        switch (id) 
        {
            case DIALOG_CANNOT_CONNECT_ID:
                dialog = billingHelper.createDialog(R.string.cannot_connect_title, R.string.cannot_connect_message);
                break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = billingHelper.createDialog(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }
}
