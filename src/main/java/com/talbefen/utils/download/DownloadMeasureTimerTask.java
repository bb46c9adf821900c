/*
 * Timer task that estimates the remaining download time from the byte counts the downloaders feed
 * it. It shows that estimate, with the last known percentage, in the progress dialog. When linked
 * to an Api10FileDownloader, it first pulls fresh counts by calling queryStatus.
 */
package com.talbefen.utils.download;

import android.content.Context;

import com.welretia.R;
import com.talbefen.ProgressDialogUpdater;

import java.util.TimerTask;

public class DownloadMeasureTimerTask extends TimerTask 
{
	public static final long TimerDelay = 30000; // timer tick in msec
	
	private Context ctx;
	private Api10FileDownloader api10FileDownloader;
	private ProgressDialogUpdater progDlgUpdater = null;
	private long totalSize = 0;
	private int percentage = 0;
	private long currentSize = 1;
	private long previousSize = 0;
		
	public DownloadMeasureTimerTask(ProgressDialogUpdater progDlgUpdater, Context ctx) {
		this.progDlgUpdater = progDlgUpdater;
		this.ctx = ctx;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}

	public void setCurrentSize(long currentSize) {
		this.currentSize = currentSize;
	}

	public Api10FileDownloader getApi10FileDownloader() {
		return api10FileDownloader;
	}

	public void setApi10FileDownloader(Api10FileDownloader api10FileDownloader) {
		this.api10FileDownloader = api10FileDownloader;
	}

	@Override
	public void run() {
		if (api10FileDownloader != null) {
			api10FileDownloader.queryStatus();
		}
		// bytes per minute (two ticks), +1 keeps the divisor non-zero
		long speed = (currentSize - previousSize)*2 + 1;
		// E.g. total 10,000,000, current 3,000,000, previous 2,000,000: speed is 2,000,001 per
		// minute, giving 3 minutes after integer division, shown as 4 by the +1 below; the cap
		// keeps the shown value at most 91.
		int minutes = (int)((totalSize - currentSize)/speed);
		if (minutes > 90)
			minutes = 90;
		previousSize = currentSize;
		
		if (progDlgUpdater != null) {
        	progDlgUpdater.updateProgressDialog(percentage, 
        			progDlgUpdater.getBaseMessage() 
        				+ String.format(ctx.getString(R.string.Talbefen_UtilRemainingTime),minutes+1));
        }
	}
}
