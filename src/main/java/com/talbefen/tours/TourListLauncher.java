/*
 * Starts tour work from a list screen: fetching a tour's info, updating, deleting, downloading and
 * launching, previewing, and playing a tour's intro audio. Most operations follow one pattern.
 * They show a horizontal progress dialog and acquire the shared wake lock if it is not held. The
 * downloader or list manager then runs on a background thread, with a ProgressDialogUpdater
 * driving the dialog. On success and on failure alike, the dialog is dismissed and the lock
 * released before the next screen opens or a fatal error dialog appears. launchTour instead runs a
 * cancelable AsyncTask whose result opens the map through startMapActivity, as previewTour's
 * thread does.
 */
package com.talbefen.tours;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;

import com.welretia.R;
import com.talbefen.ProgressDialogUpdater;
import com.talbefen.StatisticsCollector;
import com.talbefen.activities.MapActivity;
import com.talbefen.activities.TourInfoActivity;
import com.talbefen.domain.ReportType;
import com.talbefen.domain.TourFile;
import com.talbefen.domain.TourInfo;
import com.talbefen.domain.TourShortInfo;
import com.talbefen.media.TalbefenMediaPlayer;
import com.talbefen.utils.DialogsHelper;
import com.talbefen.utils.LogHelper;

import java.io.IOException;
import java.util.Date;

public class TourListLauncher {
	/**
	 * May be null; every use checks that first. Acquire is skipped when the lock is already held
	 * and release happens only when it is held. So two overlapping operations hold it once, and
	 * whichever finishes first releases it for both.
	 */
	private PowerManager.WakeLock wakeLock;
	private Activity activity;
	
	public TourListLauncher(Activity activity, PowerManager.WakeLock wakeLock){
		this.activity = activity;
		this.wakeLock = wakeLock;
	}
	
    /**
     * Downloads the tour's info and then opens TourInfoActivity with the id under the "TourId"
     * extra. The dialog is dismissed and the lock released before the new screen starts, so
     * neither outlives the download.
     */
    public void showTourInfo(final String tourId, final String tourUrl){
		final TourDownloader tourDownloader = new TourDownloader(activity);
		final ProgressDialog progDlg = new ProgressDialog(activity);
		progDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progDlg.setTitle(activity.getString(R.string.Talbefen_Init));
		progDlg.setMessage(activity.getString(R.string.TourList_DownloadTourInfo));
		progDlg.setIcon(net.norlalix.R.drawable.pedestrian_icon_on_svg);
		progDlg.setCancelable(false);
		progDlg.show();
		
		if (wakeLock != null && !wakeLock.isHeld()){
	    	wakeLock.acquire();
	    }
		
		// The download runs off the UI thread so the dialog can keep redrawing; the dialog cannot
		// be cancelled, so the user waits for this thread to finish or fail.
		Thread thread = new Thread(new Runnable(){
			public void run(){
				try{
					tourDownloader.downloadTourInfo(tourId, tourUrl, 
							new ProgressDialogUpdater(activity, progDlg, activity.getString(R.string.TourList_DownloadTourInfo)));
					
					if (progDlg != null){
						progDlg.dismiss();
					}
					
					if (wakeLock != null && wakeLock.isHeld()){
						wakeLock.release();
					}
					
			        Intent tourInfoIntent = new Intent(activity, TourInfoActivity.class);
			        tourInfoIntent.putExtra("TourId", tourId);
			        activity.startActivity(tourInfoIntent);
			        
				}catch(Exception ex){
					if (progDlg != null){
						progDlg.dismiss();
					}
					
					if (wakeLock != null && wakeLock.isHeld()){
						wakeLock.release();
					}
					
					// Reports the failure with the tour id; no screen is opened on this path.
					DialogsHelper.showFatalErrorDlg(activity.getString(R.string.TourList_ErrorDownloadTourInfo), 
							ex, activity, tourId, false);
				}
			}
		}, "Downloading tour information");
		thread.start();
    }
    
    /**
     * Re-downloads a tour, passing true as the third argument, whereas DownloadFilesTask passes
     * false on older platforms. On success it hides the given update button; a null button or
     * activity skips only that step.
     */
    public void updateTour(final String tourId, final String tourUrl, final Button tourUpdateButton){
		final TourDownloader tourDownloader = new TourDownloader(activity);
		final ProgressDialog progDlg = new ProgressDialog(activity);
		progDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progDlg.setTitle(activity.getString(R.string.Talbefen_Init));
		progDlg.setMessage(activity.getString(R.string.TourList_DownloadTour));
		progDlg.setIcon(net.norlalix.R.drawable.pedestrian_icon_on_svg);
		progDlg.setCancelable(false);
		progDlg.show();
		
		if (wakeLock != null && !wakeLock.isHeld()){
	    	wakeLock.acquire();
	    }
		
		Thread thread = new Thread(new Runnable(){
			public void run(){
				try{
					tourDownloader.downloadTour(tourId, tourUrl, true,
							new ProgressDialogUpdater(activity, progDlg, activity.getString(R.string.TourList_DownloadTour)));
					
					if (progDlg != null){
						progDlg.dismiss();
					}
					
					if (wakeLock != null && wakeLock.isHeld()){
						wakeLock.release();
					}
					
					if (tourUpdateButton != null && activity != null){
						// View changes must happen on the UI thread, so the hide is posted there
						// from the worker thread.
						activity.runOnUiThread(new Runnable(){
							public void run() {
								tourUpdateButton.setVisibility(View.GONE);
							}
						});
					}
			        
				}catch(Exception ex){
					if (progDlg != null){
						progDlg.dismiss();
					}
					
					if (wakeLock != null && wakeLock.isHeld()){
						wakeLock.release();
					}
					
					DialogsHelper.showFatalErrorDlg(activity.getString(R.string.TourList_ErrorDownloadTour), 
							ex, activity, tourId, false);
				}
			}
		}, "Updating tour");
		thread.start();
    }

	/**
	 * Removes a tour's files through TourListManager and then marks the list entry as not
	 * downloaded, so the list reflects the deletion. Unlike the other operations, it posts the
	 * button hide before dismissing the dialog and releasing the lock.
	 */
	public void deleteTour(final TourShortInfo tourShortInfo, final Button tourDeleteButton){
		final TourListManager tourListManager = new TourListManager(activity);
		final ProgressDialog progDlg = new ProgressDialog(activity);
		progDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progDlg.setTitle(activity.getString(R.string.Talbefen_Init));
		progDlg.setMessage(activity.getString(R.string.TourList_DeleteTour));
		progDlg.setIcon(net.norlalix.R.drawable.pedestrian_icon_on_svg);
		progDlg.setCancelable(false);
		progDlg.show();
		
		if (wakeLock != null && !wakeLock.isHeld()){
	    	wakeLock.acquire();
	    }
		
		Thread thread = new Thread(new Runnable(){
			public void run(){
				try{
					tourListManager.deleteTour(tourShortInfo.getId(), 
							new ProgressDialogUpdater(activity, progDlg, activity.getString(R.string.TourList_DeleteTour)));
					
					if (tourShortInfo != null){
						tourShortInfo.setDownloaded(false);
					}
					
					if (tourDeleteButton != null && activity != null){
						activity.runOnUiThread(new Runnable(){
							public void run() {
								tourDeleteButton.setVisibility(View.GONE);
							}
						});
					}
					
					if (progDlg != null){
						progDlg.dismiss();
					}
					
					if (wakeLock != null && wakeLock.isHeld()){
						wakeLock.release();
					}
			        
				}catch(Exception ex){
					if (progDlg != null){
						progDlg.dismiss();
					}
					
					if (wakeLock != null && wakeLock.isHeld()){
						wakeLock.release();
					}
					
					DialogsHelper.showFatalErrorDlg(activity.getString(R.string.TourList_ErrorDeleteTour), 
							ex, activity, tourShortInfo.getId(), false);
				}
			}
		}, "Deleting tour");
		thread.start();
	}
	
	/**
	 * The lock is acquired before the dialog appears. The dialog is cancelable, and cancelling it
	 * goes to the listener installed in doInBackground. The lock is later released by
	 * onPostExecute, by onCancelled, or by the task's catch block.
	 */
	public void launchTour(final TourShortInfo tourShortInfo){
        if (wakeLock != null && !wakeLock.isHeld()){
        	wakeLock.acquire();
        }
        
        final ProgressDialog progDlg = new ProgressDialog(activity);
        progDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progDlg.setTitle(activity.getString(R.string.Talbefen_Init));
        progDlg.setMessage(activity.getString(R.string.TourList_DownloadTour));
        progDlg.setIcon(net.norlalix.R.drawable.pedestrian_icon_on_svg);
        progDlg.setCancelable(true);
        progDlg.show();
        
        DownloadFilesTask downloadTask = new DownloadFilesTask(progDlg);
        downloadTask.execute(tourShortInfo);
	}
	
	/**
	 * Works from a TourInfo that is already loaded and downloads only its data files. It then
	 * sends timing statistics as a PREVIEW report and opens the map in preview mode.
	 */
	public void previewTour(final TourInfo tourInfo){
		final TourDownloader tourDownloader = new TourDownloader(activity);
        final ProgressDialog progDlg = new ProgressDialog(activity);
        progDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progDlg.setTitle(activity.getString(R.string.Talbefen_Init));
        progDlg.setMessage(activity.getString(R.string.TourList_DownloadTour));
        progDlg.setIcon(net.norlalix.R.drawable.pedestrian_icon_on_svg);
        progDlg.setCancelable(false);
        progDlg.show();
        
        if (wakeLock != null && !wakeLock.isHeld()){
        	wakeLock.acquire();
        }
        
        final Date startTime = new Date();
        Thread thread = new Thread(new Runnable(){
			public void run(){
		        try {    
		        	tourDownloader.downloadDataFiles(tourInfo, 
		        			new ProgressDialogUpdater(activity, progDlg, activity.getString(R.string.TourList_DownloadTour)));
		        	
		            Date finishTime = new Date();
		            // Holds a duration as an offset from the epoch: a start at t ms and a finish
		            // at t+4500 ms give Date(4500), which is 4.5 seconds.
		            Date initTime = new Date(finishTime.getTime() - startTime.getTime());
		            
		            StatisticsCollector statCollector = new StatisticsCollector(activity);
		            statCollector.collectPhoneStatistics(tourInfo.getId());
		            statCollector.addInitTime(initTime, tourInfo.getId());
		            // Statistics are sent before the dialog is dismissed. If collecting or sending
		            // them throws, control goes to the catch block, which shows the error dialog
		            // instead of opening the map.
		            statCollector.sendStatistics(activity, tourInfo.getId(), ReportType.PREVIEW);
		        	
		        	if (progDlg != null){
		        		progDlg.dismiss();
					}
		            
		        	if (wakeLock != null && wakeLock.isHeld()){
		        		wakeLock.release();
		            }
		            
		        	startMapActivity(tourInfo, true);
		            
				} catch (Exception ex) {
		        	if (progDlg != null){
		        		progDlg.dismiss();
					}
		            
		        	if (wakeLock != null && wakeLock.isHeld()){
		        		wakeLock.release();
		            }
		            
		            DialogsHelper.showFatalErrorDlg(activity.getString(R.string.TourList_ErrorDownloadTour), 
		            		ex, activity, tourInfo.getId(), false);
				}
			}
        }, "Downloading tour");
        
        thread.start();
	}
	
	/**
	 * Takes tour list entries, ensures each one's files are present, and yields a TourInfo for the
	 * map. Progress reaches the dialog through ProgressDialogUpdater, not through the task's
	 * Integer progress type.
	 */
	private class DownloadFilesTask extends AsyncTask<TourShortInfo, Integer, TourInfo>{
		private ProgressDialog progDlg;
    	
		public DownloadFilesTask(ProgressDialog progDlg){
    		this.progDlg = progDlg;
    	}
    	
		/**
		 * The result is overwritten on each pass, so with several entries the last successful one
		 * wins. launchTour passes a single entry, so a failure leaves the result null and
		 * onPostExecute opens nothing.
		 */
		protected TourInfo doInBackground(final TourShortInfo... tourShortInfos) {
            TourInfo tourInfo = null;
            final int count = tourShortInfos.length;
            
            for (int i = 0; i < count; i++) {
            	final Date startTime = new Date();
                final TourShortInfo tourShortInfo = tourShortInfos[i];
                
                if (progDlg != null){
                	// The listener is replaced on each pass so that it captures the current
                	// entry's id and start time. A cancel therefore reports against the tour being
                	// downloaded at that moment.
                	progDlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
		        		public void onCancel(DialogInterface dialog) {
		        			if (DownloadFilesTask.this != null){
		        		        // cancel(true) may interrupt the worker thread; the task then ends
		        		        // through onCancelled instead of onPostExecute.
		        		        DownloadFilesTask.this.cancel(true);
		        			}
		        			
		        			try{
			                    Date finishTime = new Date();
			                    Date initTime = new Date(finishTime.getTime() - startTime.getTime());
			                    
			                    StatisticsCollector statCollector = new StatisticsCollector(activity);
			                    statCollector.collectPhoneStatistics(tourShortInfo.getId());
			                    statCollector.addInitTime(initTime, tourShortInfo.getId());
			                    // Records how far the dialog had progressed at cancel time, read
			                    // from its current progress value.
			                    statCollector.addCancelEvent(progDlg.getProgress(), tourShortInfo.getId());
			                    statCollector.sendStatistics(activity, tourShortInfo.getId(), ReportType.CANCEL);
		        			}
		        			catch (Exception ex){
		        			    LogHelper.e(activity.getString(R.string.TourList_ErrorCollectPhoneStatistics), ex);
		        			}
		        		}
                	});
                }

                try {
					TourDownloader tourDownloader = new TourDownloader(activity);
					// An entry not yet downloaded gets a full download. On platform API level 9
					// (GINGERBREAD) or newer this uses downloadTourApi10, and below that
					// downloadTour without the update flag. An entry already on the device only
					// goes through checkTour.
					if (!tourShortInfo.isDownloaded()){
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
	                        tourInfo = tourDownloader.downloadTourApi10(tourShortInfo.getId(), tourShortInfo.getUrl(),
	                        		new ProgressDialogUpdater(activity, progDlg, activity.getString(R.string.TourList_DownloadTour)));
						}
						else {
	                        tourInfo = tourDownloader.downloadTour(tourShortInfo.getId(), tourShortInfo.getUrl(), false, 
	                        		new ProgressDialogUpdater(activity, progDlg, activity.getString(R.string.TourList_DownloadTour)));
						}
					}
					else {
						tourInfo = tourDownloader.checkTour(tourShortInfo.getId(), tourShortInfo.getUrl(),
			    				new ProgressDialogUpdater(activity, progDlg, activity.getString(R.string.TourList_DownloadTour)));
					}
					
                    if (progDlg != null){
                    	progDlg.dismiss();
					}
				} catch (Exception ex) {
					if (progDlg != null){
						progDlg.dismiss();
					}
					
		        	// The lock is released here on failure. onPostExecute checks isHeld as well,
		        	// so it will not release the lock a second time.
		        	if (wakeLock != null && wakeLock.isHeld()){
		        		wakeLock.release();
		            }
					
		            DialogsHelper.showFatalErrorDlg(activity.getString(R.string.TourList_ErrorDownloadTour), 
		            		ex, activity, tourShortInfo.getId(), false);
				}
            }
            
            return tourInfo;
        }
    	
    	/**
    	 * Runs on the UI thread after doInBackground returns, so it can start the map screen
    	 * directly; that screen opens in normal (non-preview) mode.
    	 */
    	protected void onPostExecute(final TourInfo tourInfo) {   
        	if (wakeLock != null && wakeLock.isHeld()){
        		wakeLock.release();
            }
            
    		if (tourInfo != null){
    			startMapActivity(tourInfo, false);
    		}
        }
    	
    	// A cancelled task skips onPostExecute, so the lock is released here instead.
    	protected void onCancelled() {
        	if (wakeLock != null && wakeLock.isHeld()){
        		wakeLock.release();
            }
    	}
	}
	
	/**
	 * Does nothing for a null TourInfo. ShowPath becomes true only when the tour's flag equals 1;
	 * any other value gives false. Request code 0 sends the map's result back to the hosting
	 * activity's onActivityResult.
	 */
	private void startMapActivity(final TourInfo tourInfo, boolean isPreviewMode){
		if (tourInfo != null){
			Intent mapIntent = new Intent(activity, MapActivity.class);
			mapIntent.putExtra("Lat", tourInfo.getLat());
			mapIntent.putExtra("Lon", tourInfo.getLon());
			mapIntent.putExtra("Zoom", tourInfo.getZoom());
			mapIntent.putExtra("TourId", tourInfo.getId());
			mapIntent.putExtra("Preview", isPreviewMode);
			mapIntent.putExtra("ShowPath", tourInfo.isShowPath() == 1);
			activity.startActivityForResult(mapIntent, 0);
		}        	
	}	
	
	/**
	 * Toggles intro playback on the shared player instance. The listeners are reset on every call,
	 * so the button they update is always the one passed most recently.
	 */
	public void playIntro(final TourShortInfo tour, final Button introPlayBtn){
		final TalbefenMediaPlayer introPlayer = TalbefenMediaPlayer.getInstance();
		
		MediaPlayer.OnPreparedListener onPrepared = new MediaPlayer.OnPreparedListener(){
			public void onPrepared(MediaPlayer mp){
				// Playback starts only once the player is prepared, and only then does the button
				// switch to the stop label.
				mp.start();
				
				introPlayBtn.setText(R.string.TourList_TourIntroStopButtonText); 
			}
		};
		introPlayer.setOnPreparedListener(onPrepared);
		
		MediaPlayer.OnCompletionListener onCompletion = new MediaPlayer.OnCompletionListener(){
			public void onCompletion(MediaPlayer mp){
				// Resetting after completion puts the player back into its idle state, so the next
				// play can set a new source and prepare again.
				mp.reset();
				
				introPlayBtn.setText(R.string.TourList_TourIntroButtonText);
			}
		};
		introPlayer.setOnCompletionListener(onCompletion);		
		
		if (introPlayer != null){
			// A second tap while this same intro is playing stops it. Otherwise the intro is
			// downloaded and played, and this includes the case where a different tour's intro is
			// playing.
			if (introPlayer.isPlaying() && tour.getIntroAudio().equals(introPlayer.getPlayingFileId())){
				introPlayer.stop();
				introPlayer.reset();
				
				introPlayBtn.setText(R.string.TourList_TourIntroButtonText);
			}
			else {
				final ProgressDialog progDlg = new ProgressDialog(activity);
				progDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progDlg.setTitle(activity.getString(R.string.Talbefen_Init));
				progDlg.setMessage(activity.getString(R.string.TourList_DownloadIntro));
				progDlg.setIcon(net.norlalix.R.drawable.pedestrian_icon_on_svg);
				progDlg.setCancelable(false);
				progDlg.show();
				
				TourDownloader tourDownloader = new TourDownloader(activity);
				tourDownloader.setIntroDownloadedHandler(new TourDownloader.IntroDownloadedHandler(){
					// The dialog is dismissed before playback begins, so it never stays up while
					// audio is being prepared.
					public void onIntroDownloaded(TourFile intro){
						if (progDlg != null){
							progDlg.dismiss();
						}
						
						try{
							// Playback errors are logged only. The button keeps its start label
							// because only the prepared listener changes it.
							introPlayer.play(tour.getId(), tour.getIntroAudio(), true);
						}
						catch (IllegalArgumentException iaex){
					        LogHelper.e("", iaex);
						}
						catch (IllegalStateException isex){
					        LogHelper.e("", isex);
						}
						catch (IOException ioex){
					        LogHelper.e("", ioex);
						}
					}
				});
				
				tourDownloader.downloadTourIntro(tour, 
						new ProgressDialogUpdater(activity, progDlg, activity.getString(R.string.TourList_DownloadIntro)));
			}
		}
	}
	
	/**
	 * Offers the share subject and text from resources as plain text through the system chooser.
	 */
	public void launchShareIntent(){
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.TourMap_ShareTitle));
		shareIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.TourMap_ShareText));
		activity.startActivity(Intent.createChooser(shareIntent, activity.getString(net.norlalix.R.color.menu_background))); 
	}
}
