/*
 * Common operations of a downloader: fetch one URL to a file, fetch a tour's file list with
 * progress, and swap the timer task.
 */
package com.talbefen.utils.download;

import com.talbefen.ProgressDialogUpdater;
import com.talbefen.domain.TourFile;

import java.util.List;

public interface FileDownloader 
{
	void downloadFile(String url, String fileName) throws Exception;
	void downloadTourFiles(String tourId, List<TourFile> filesList, ProgressDialogUpdater progDlgUpdater); 
	void setTimerTask(DownloadMeasureTimerTask timerTask);
}
