/*
 * Downloads one tour archive through the system DownloadManager and blocks the calling thread
 * until that download ends, then lets the caller extract it. downloadFile enqueues the request and
 * waits on this object's monitor. The completion receiver registered in the constructor checks the
 * status of downloadID, records localUri on success, stops the progress timer and calls notify.
 * While the caller waits, a Timer drives the shared DownloadMeasureTimerTask, which calls back
 * into queryStatus to copy byte counts into it. unzip belongs after a successful downloadFile,
 * since it reads the localUri and tourId that call left behind.
 */
package com.talbefen.utils.download;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.talbefen.utils.ExternalContentHelper;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class Api10FileDownloader
{

	private static final String TAG = "Api10FileDownloader";
	
	private DownloadManager downloadManager;
	/**
	 * Id of the latest enqueue; the receiver and queryStatus both filter on it, so a new
	 * downloadFile call redirects them.
	 */
	private long downloadID;
	private String localUri;
	private String tourId;
	private Uri.Builder fileUriBuilder;
	private Context ctx;
	private DownloadMeasureTimerTask timerTask; 
	private Timer timer; 
	
	/**
	 * Called for every DownloadManager download that completes, not just this one, hence the
	 * status check below. A receiver registered this way runs on the main thread by default, so
	 * downloadFile must wait on some other thread for this notify to reach it.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	DownloadManager.Query query = new DownloadManager.Query();
           	query.setFilterById(downloadID);
            Cursor c = downloadManager.query(query);
            // A missing row, as for a removed download, yields status 0, which matches neither end
            // state.
            int status = c.moveToFirst() ? c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) : 0;
            // another download's end leaves this one running, so only its own end wakes the wait
            if(status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
            	// localUri is set only on success; after a failed download it stays null, and
            	// unzip() throws.
            	if(status == DownloadManager.STATUS_SUCCESSFUL) {
            		localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            	}
            	if (timer != null)
            		timer.cancel();

            	synchronized(Api10FileDownloader.this) {
            		// continue download
            		Api10FileDownloader.this.notify();
            	}
            }
            c.close();
        }
    };	
	
	public Api10FileDownloader(Context ctx, DownloadMeasureTimerTask timerTask) {
		this.ctx = ctx;
		this.timerTask = timerTask;
		
		downloadManager = (DownloadManager)ctx.getSystemService(Context.DOWNLOAD_SERVICE);

		IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        ctx.registerReceiver(downloadReceiver, intentFilter);
        
        fileUriBuilder = new Uri.Builder();
        fileUriBuilder.scheme("file");
	}

	public synchronized void downloadFile(String url, String tourId) {
		this.tourId = tourId;
		localUri = null;

		Uri fileURI = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(fileURI);
		request.setVisibleInDownloadsUi(false);
		request.setShowRunningNotification(true);
		request.setTitle("Talbefen tour");
		
		String zipFileName =  ExternalContentHelper.getTourDirectory(tourId) + File.separator + tourId;
		Api7FileDownloader.makeDirs(zipFileName);
		
		// The builder is reused; path() replaces the previous call's path, giving a file URI for
		// <tour directory>/<tourId>.
		fileUriBuilder.path(zipFileName); 
		Uri zipFileUri = fileUriBuilder.build();
		
		request.setDestinationUri(zipFileUri); 
		downloadID = downloadManager.enqueue(request);

		if (timerTask != null) {
			timer = new Timer();
			timerTask.setApi10FileDownloader(this);
			// The shared task is wrapped rather than scheduled itself, so each call can build a
			// fresh Timer; ticks start after TimerDelay and repeat every TimerDelay.
			timer.schedule(new TimerTask() {
				public void run() {
					timerTask.run();
				}
			}, DownloadMeasureTimerTask.TimerDelay, DownloadMeasureTimerTask.TimerDelay);
		}
		
		try {
			// wait() releases the monitor so the receiver can enter; an interrupt removes the
			// queued download instead, stops the timer and is passed on to the caller.
			this.wait();
		}
		catch (InterruptedException ex) {
			// stop download process
			downloadManager.remove(downloadID);
			if (timer != null)
				timer.cancel();
			Thread.currentThread().interrupt();
		}
	}
	
	public void unzip() throws Exception 
	{
		if (localUri == null) {
			throw new Exception("File is not dowloaded");
		}

		ZipDecompresser zipDec = 
				new ZipDecompresser(Uri.parse(localUri).getPath(), ExternalContentHelper.getTourDirectory(tourId)+File.separator);		
		// The archive is deleted only after extraction returns; if zipDec.unzip() throws, the zip
		// stays on disk.
		zipDec.unzip();
		
		// delete zip file
		File f = new File(Uri.parse(localUri).getPath());		
		f.delete();
	}
	
	/**
	 * Called from the timer thread on each tick; copies the bytes so far and the total size for
	 * downloadID into the timer task, or does nothing when the download has no row.
	 */
	public void queryStatus() 
	{
		DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadID);
        Cursor cursor = downloadManager.query(query);
        if(cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            long downloaded = cursor.getLong(columnIndex);
            Log.i(TAG, "downloaded: " + downloaded);

        	columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
        	long total = cursor.getLong(columnIndex);
            Log.i(TAG, "downloaded: " + downloaded);
            
            if (timerTask != null)  {
            	timerTask.setTotalSize(total);
                timerTask.setCurrentSize(downloaded);
                // Whole percent, e.g. 5,000,000 of 20,000,000 bytes gives 25; 0 while the size is unknown.
                timerTask.setPercentage(total > 0 ? (int)((float)downloaded/(float)total * 100f) : 0);
            }
        }		
        cursor.close();
	}
}
