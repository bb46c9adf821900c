/*
 * Downloads files over plain URL streams on the calling thread, one after another.
 * downloadTourFiles sums the declared sizes of all tour files and schedules the timer task for
 * periodic remaining-time updates. It then fetches each file to its tour path and pushes a
 * percentage into both the timer task and the progress dialog after every file. A file that fails
 * is logged and skipped, so the loop reaches the end of the list. makeDirs is also used by
 * Api10FileDownloader.
 */
package com.talbefen.utils.download;

import android.content.Context;

import com.welretia.R;
import com.talbefen.ProgressDialogUpdater;
import com.talbefen.domain.TourFile;
import com.talbefen.utils.ExternalContentHelper;
import com.talbefen.utils.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Timer;

public class Api7FileDownloader implements FileDownloader
{
	private Context ctx;
	private DownloadMeasureTimerTask timerTask;
	
	public Api7FileDownloader(Context ctx, DownloadMeasureTimerTask timerTask) {
		this.ctx = ctx;
		this.timerTask = timerTask;
	}
	
	public static InputStream getURLFileInputStream(String surl) throws Exception {
		URL url = new URL(surl);
		final int MAX_TRY = 3;
		InputStream is = null;
		int i = 0;
		// try download 3 times
		while (is == null && i < MAX_TRY) {
			is = (InputStream)url.getContent();
			i++;
		}
		return is;
	}
	
	public void downloadFile(String url, String fileName) throws Exception {
		fileDownload(url, fileName);
	}
	
	public static void fileDownload(String url, String fileName)  throws Exception {
		try (InputStream is = getURLFileInputStream(url)) {
			// Parent directories are created only after the stream has opened, so a failed
			// connection leaves no new folders.
			makeDirs(fileName);
			try (FileOutputStream fout = new FileOutputStream(fileName)) {
				byte[] buffer = new byte[1024]; 
				int len = 0;
				while((len=is.read(buffer))>0)
					fout.write(buffer, 0, len);
			}
		}
	}
	
	public void downloadTourFiles(String tourId, List<TourFile> filesList, ProgressDialogUpdater progDlgUpdater) {
        long totalSize = 0; 
    	for (TourFile tourFile : filesList) {
        	totalSize += tourFile.getSize();
        }
    	
    	Timer timerFileSize = null;
    	if (timerTask != null) {
    		timerTask.setTotalSize(totalSize);
    		timerFileSize = new Timer();
    		timerFileSize.schedule(timerTask, DownloadMeasureTimerTask.TimerDelay, DownloadMeasureTimerTask.TimerDelay);
    	}
    	
        int currentSize = 0;
        for (TourFile tourFile : filesList) {
        	
            LogHelper.d("Downloading file " + tourFile.getName() + "(" + tourFile.getType() + ")");
            try {
            	String fileName = ExternalContentHelper.getTourFileName(tourId, tourFile);
            	downloadFile(tourFile.getUrl(), fileName);
            } catch (Exception ex)  {            	
            	LogHelper.e(ctx.getString(R.string.TourList_ErrorDownloadTourFile), ex);
            }
            
            currentSize += tourFile.getSize(); 
            // Files fill the 50–100 range of the bar, weighted by declared size: with totalSize
            // 400, after a first file of size 100 this gives 50 + (int)12.5 = 62.
            int newPercentage = 50 + (int) ((float)currentSize/(float)totalSize * 50);
            if (timerTask != null) {
            	 timerTask.setPercentage(newPercentage);
            	 timerTask.setCurrentSize(currentSize);
            }
            if (progDlgUpdater != null) {
            	progDlgUpdater.updateProgressDialog(newPercentage, null);
            }
        }
        
        if (timerFileSize != null)
			timerFileSize.cancel();
	}
	
	/**
	 * Creates the parent directory of fileName when the file does not yet exist; an existing file
	 * or parent is left alone.
	 */
	public static void makeDirs(String fileName) {
		File f = new File (fileName);
		if (!f.exists()) {
			File f1 = new File (f.getParent());
			if (!f1.exists())
				f1.mkdirs();
		}		
	}

	public DownloadMeasureTimerTask getTimerTask() {
		return timerTask;
	}

	public void setTimerTask(DownloadMeasureTimerTask timerTask) {
		this.timerTask = timerTask;
	}
}
