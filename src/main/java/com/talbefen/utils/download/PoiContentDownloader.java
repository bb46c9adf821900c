/*
 * Downloads the content files of a POI on a background thread while a horizontal progress dialog
 * is shown, then reports the POI back to a registered handler. downloadContentAndStartPOI records
 * the tour id, builds the TourDownloader and the dialog, and starts DownloadFilesTask. The task
 * loads the tour info for tourId and downloads each given POI's files. It then dismisses the
 * dialog and hands its result to the handler on the UI thread.
 */
package com.talbefen.utils.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.welretia.R;
import com.talbefen.ProgressDialogUpdater;
import com.talbefen.domain.TourInfo;
import com.talbefen.domain.TourPOI;
import com.talbefen.tours.TourDownloader;
import com.talbefen.utils.DialogsHelper;

public class PoiContentDownloader 
{
	private Activity activity;
	private TourDownloader tourDownloader;
	private PoiContentDownloadHandler poiContentDownloadHandler;
	private ProgressDialog progDlg;
	private String tourId;		
	
	private class DownloadFilesTask extends AsyncTask<TourPOI, Integer, TourPOI> {
	
		@Override
		protected void onPostExecute(TourPOI result) {
            // Runs on the UI thread; with no handler set, the result is dropped.
            if (poiContentDownloadHandler != null) {
            	poiContentDownloadHandler.onDownloadCompleted(result);
            }
			
        }
		
		@Override
	    protected TourPOI doInBackground(TourPOI... tourPois) {
	    	
	    	TourPOI result = null;
	    	
	    	try {
	    		int count = tourPois.length;
	            TourInfo ti = TourDownloader.loadTourInfoFromFile(tourId);
	            for (int i = 0; i < count; i++) {
	            	// A new updater for each POI, all bound to the same dialog and base message.
	            	ProgressDialogUpdater progDlgUpdater = new ProgressDialogUpdater(activity, progDlg, activity.getString(R.string.TourList_DownloadPOIContent));
	            	tourDownloader.downloadPOIFiles(tourPois[i], ti, progDlgUpdater);		            	
	            }
	            if (progDlg != null) {
	            	progDlg.dismiss();
	            }
	            // The first POI is returned; the handler receives null when loading or downloading
	            // threw, after the error dialog.
	            result = tourPois[0];
	    		
	    	} catch (Exception e) {
	    		if (progDlg != null) {
	        		progDlg.dismiss();
	        	}
	    		DialogsHelper.showFatalErrorDlg(activity.getString(R.string.TourList_ErrorDownloadPOIContent), e, activity, tourId, false);
	    	}
	    	return result;
	    }
	}
	
	public interface PoiContentDownloadHandler {
		void onDownloadCompleted(TourPOI poi);
	}		
	
	public PoiContentDownloader(Activity activity) {
		this.activity = activity;		
	}

	public PoiContentDownloadHandler getPoiContentDownloadHandler() {
		return poiContentDownloadHandler;
	}

	public void setPoiContentDownloadHandler(PoiContentDownloadHandler poiContentDownloadHandler) {
		this.poiContentDownloadHandler = poiContentDownloadHandler;
	}

	public void downloadContentAndStartPOI(TourPOI poi, String tourId) {
		this.tourId = tourId;
		
	    tourDownloader = new TourDownloader(activity);
	        
	    progDlg = new ProgressDialog(activity);
    	progDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	progDlg.setTitle(activity.getString(R.string.Talbefen_Init));
    	progDlg.setMessage(activity.getString(R.string.TourList_DownloadPOIContent));
    	progDlg.setIcon(net.norlalix.R.drawable.pedestrian_icon_on_svg);
    	// Not cancelable, so only the task's dismiss calls close it, on both success and failure.
    	progDlg.setCancelable(false);
    	progDlg.show();
    	
        new DownloadFilesTask().execute(poi);	            	            
	}
}
