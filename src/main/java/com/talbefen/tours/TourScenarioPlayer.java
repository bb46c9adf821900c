/*
 * Plays a tour scenario, an ordered list of actions run one step at a time. Audio steps go through
 * a shared media player and an on-screen controller bar, while survey and share steps open an
 * activity or a dialog. Each step is posted as a delayed message to a main-looper handler, and the
 * message carries the action and a resume position in milliseconds. A finished clip, the
 * controller's stop, next and previous buttons, and the share dialog all move on through
 * nextAction, which stops the scenario after the last step. An interrupt stops the running clip,
 * saves its action and position, plays another action, and then resumes the saved clip.
 * setScenario must be called before startScenario, and both are ignored while a scenario is
 * playing.
 */
package com.talbefen.tours;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;

import com.welretia.R;
import com.talbefen.StatisticsCollector;
import com.talbefen.activities.MapActivity;
import com.talbefen.activities.TourInfoActivity;
import com.talbefen.activities.UserSurveyActivity;
import com.talbefen.domain.IAction;
import com.talbefen.domain.IPoint;
import com.talbefen.domain.ShareAction;
import com.talbefen.domain.SurveyStartAction;
import com.talbefen.domain.TourPOI;
import com.talbefen.domain.TourPointScenarioAction;
import com.talbefen.media.TalbefenMediaPlayer;
import com.talbefen.osm.LatLon;
import com.talbefen.utils.LogHelper;
import com.talbefen.utils.SettingsHelper;
import com.talbefen.views.TalbefenMapTileView;
import com.talbefen.widgets.TalbefenMediaController;

import java.util.List;

public class TourScenarioPlayer {
	/**
	 * Message codes for the handler; they only need to differ from each other.
	 */
	private static final int NEXT_STEP = 5;
	private static final int INTERRUPT_STEP = 10;
	
	private final MapActivity activity;
	private String tourId;
	private TalbefenMediaPlayer audioPlayer = null;
	private TalbefenMediaController audioController = null;
	private TalbefenMediaController.MediaPlayerControl audioPlayerController = null;
	private boolean isPreviewMode;
	
	private boolean isPlayingScenario;
	/**
	 * Index into scenario of the step being played; -1 whenever no scenario is playing.
	 */
	private int currentStep;
	private boolean useFadeOut;
	private List<IAction> scenario;
	private IPoint currentBasePoint;
	private boolean isShowPOIWnd;
	/**
	 * The action most recently scheduled or performed; during an interrupt this is the
	 * interrupting action, not scenario.get(currentStep).
	 */
	private IAction currentAction;
	/**
	 * Set by interruptScenario only when a clip was playing, and consumed once by
	 * messageCurrentAction.
	 */
	private int posOfInterruptedAudio;
	private IAction interruptedAction;
	
	public boolean isPlayingScenario(){
		return isPlayingScenario;
	}
	
	public boolean isPreviewMode() {
		return isPreviewMode;
	}
	
	public void setPreviewMode(boolean isPreviewMode) {
		this.isPreviewMode = isPreviewMode;
	}

	public boolean isShowPOIWnd(){
		return isShowPOIWnd;
	}

	public void setFadeOut(boolean newValue){
		useFadeOut = newValue;
	}
	
	/**
	 * Adds a 10-pixel margin to the controller height; returns 0 until the UI-thread lookup has
	 * bound the controller.
	 */
	public int getPlayerHeight(){
	    return (audioController != null) ? (audioController.getHeight() + 10) : 0;
	}	
	
	/**
	 * The flag check means repeated calls refresh the map only once.
	 */
	public void closePOIWnd(){
		if(isShowPOIWnd){
			isShowPOIWnd = false;
			activity.getMapView().refreshMap();
		}
	}
	
	public IPoint getCurrentBasePoint() {
		return currentBasePoint;
	}
	
	public TourScenarioPlayer(MapActivity activity, String tourId) {
		this.activity = activity;
		this.tourId = tourId;
		this.isPlayingScenario = false;
		this.currentStep = -1;
		this.scenario = null;
		this.currentBasePoint = null;
		this.isShowPOIWnd = false;

		// A shared instance is used, and the listeners set below send its events to this object.
		audioPlayer = TalbefenMediaPlayer.getInstance();
    	audioPlayer.setOnCompletionListener(normalCompletionListener);
		audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Playback starts as soon as preparation completes, so callers of play need no
				// separate start.
				mp.start();
				// show the controller only for clips of at least 5 seconds
				if (!audioController.isShowing() && mp.getDuration() >= 5000) {
					audioController.reset();
					audioController.show();
				}
			}
		});
		
	    // Adapts the player for the controller bar, reporting a full buffer and allowing pause and
	    // seeking both ways.
	    audioPlayerController = new TalbefenMediaController.MediaPlayerControl(){

			@Override
			public void start() {audioPlayer.start();}

			@Override
			public void seekTo(int pos) {audioPlayer.seekTo(pos);}

			@Override
			public void pause() {audioPlayer.pause();}

			@Override
			public boolean isPlaying() {	return audioPlayer.isPlaying();	}

			@Override
			public int getDuration() {	return audioPlayer.getDuration(); }

			@Override
			public int getCurrentPosition() { return audioPlayer.getCurrentPosition(); }

			@Override
			public int getBufferPercentage() { return 100; }

			@Override
			public boolean canSeekForward() { return true; }

			@Override
			public boolean canSeekBackward() { return true; }

			@Override
			public boolean canPause() {	return true; }};
			
		// The controller view is bound on the UI thread, so audioController can still be null just
		// after construction; its stop button skips to the next step rather than ending the tour.
		activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				audioController = (TalbefenMediaController) activity.findViewById(R.id.MediaController);
				audioController.setMediaPlayer(audioPlayerController);
				audioController.setStopListener(new View.OnClickListener() { 
					@Override
					public void onClick(View v) { 
						nextAction();
					}
				});
            }
        });

		// Built on the main looper, so every step runs on the UI thread whichever thread scheduled
		// it.
		handler = new Handler(Looper.getMainLooper()){
	        public void handleMessage(Message msg) {
	            switch (msg.what){
	                case NEXT_STEP: 
	                	// NEXT_STEP and INTERRUPT_STEP are delivered after a delay, so one that
	                	// arrives after stopScenario is dropped here.
	                	if(isPlayingScenario && (msg.obj instanceof IAction))
	                		doNextStep((IAction)msg.obj, msg.arg1);
	                    break;
	                case INTERRUPT_STEP: 
	                	if(isPlayingScenario && (msg.obj instanceof IAction))
	                		doInterruptStep((IAction)msg.obj);
	                    break;
	            }
	        }
		};		
		useFadeOut = false;
	}
	
	/**
	 * In preview mode the window and controller are closed on the UI thread and the purchase
	 * dialog is shown. In both modes the scenario then advances.
	 */
	private MediaPlayer.OnCompletionListener normalCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			if(isPreviewMode){
				activity.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
						closePOIWnd();
						if (audioController != null && audioController.isShowing())
							audioController.hide();
						showBuyDialog();
		            }
		        });
			}
			else{
				if (audioController.isShowing()) {
					closePOIWnd();
					if (audioController != null && audioController.isShowing())
						audioController.hide();
				}
			}
			
			nextAction();
		}
	};	
		
	private View.OnClickListener nextListener = null;
	private View.OnClickListener prevListener = null;
	/**
	 * Clearing the saved interrupt keeps a clip from an earlier scenario from being resumed in the
	 * new one.
	 */
	public void setScenario(List<IAction> scenario, boolean stopAfterFinish){
		if(isPlayingScenario)
			return;
		
		this.scenario = scenario;
		this.interruptedAction = null;
		this.posOfInterruptedAudio = 0;		
	}
		
	/**
	 * The first step runs at once, with no delay and position 0; later steps are scheduled through
	 * messageCurrentAction.
	 */
	public void startScenario() {
		if(isPlayingScenario || scenario == null || scenario.size() == 0)
			return;
		audioPlayer.reset();
		currentStep = 0;
		isPlayingScenario = true;		
		IAction action = null;
		if(scenario != null)
			action = scenario.get(currentStep);
		
		doNextStep(action, 0);
	}
	
	/**
	 * Only playback pauses; isPlayingScenario and currentStep stay as they are, so the controller
	 * can resume the same clip.
	 */
	public void pauseScenario() {
		if(!isPlayingScenario)
			return;
		
		if (audioPlayer.isPlaying())
			audioPlayer.pause();

		if (audioController.isShowing())
			audioController.show();
	}	
	
	/**
	 * Example: a clip at 42000 ms is stopped, its action and position are saved, and
	 * INTERRUPT_STEP runs the new action 500 ms later. If nothing was playing, nothing is saved
	 * and the scenario later restarts the step at currentStep from 0.
	 */
	public void interruptScenario(IAction action) {
		if(!isPlayingScenario)
			return;
		
		if (audioPlayer.isPlaying()){
			audioPlayer.stop();
			interruptedAction = currentAction;
			posOfInterruptedAudio = audioPlayer.getCurrentPosition();
		}
        Message msg = new Message();
        msg.what = INTERRUPT_STEP;
        msg.obj = action;
        handler.sendMessageDelayed(msg, 500);
	}	
	
	public void stopScenario(){
		if(!isPlayingScenario)
			return;
		
		// This must run before isPlayingScenario is cleared, because completeCurrentStep returns
		// early when nothing is playing.
		completeCurrentStep();
		
		// Every remaining base point, the current one included, is marked visited, so skipped
		// stops count as seen.
		for(int i = currentStep; i < scenario.size(); i++){
			if (scenario.get(i).getBasePoint() != null)
				scenario.get(i).getBasePoint().setVisited(true);
		}

		currentStep = -1;
		isPlayingScenario = false;		
		
		SharedPreferences prefs = activity.getSharedPreferences(SettingsHelper.SETTINGS_NAME, Context.MODE_PRIVATE);
		
		// skip if user statistics are already collected or collecting is off
		if (prefs.getBoolean("UserStatCollected", false) ||
				!prefs.getBoolean("UserStatCollectMode", false))
			return;
		
		// Statistics are collected only when both gates pass: not yet collected with collect mode
		// on, and not donated with donation mode on.
		if (prefs.getBoolean("Donated", false) ||
				!prefs.getBoolean("DonationMode", false))
			return;
		
		try {
			StatisticsCollector.collectUserStatistics(activity, tourId);
		} catch (Exception ex) {
			LogHelper.e(activity.getString(R.string.error_collect_user_stat), ex);
		}
	}

	/**
	 * Example with three steps: at step 2 the scenario stops, and at step 1 the clip is stopped,
	 * currentStep becomes 2 and that step runs 2000 ms later.
	 */
	public void nextAction() {
		if(currentStep >= scenario.size() - 1)
			stopScenario();
		else { 
			completeCurrentStep();
			currentStep++;
			messageCurrentAction(2000);
		}
	}
	
	public void prevAction() {
		// At step 0 the current clip is still stopped and reset, but no step is scheduled, so
		// playback halts until another call.
		completeCurrentStep();
		if(currentStep > 0) {
			currentStep--;
			messageCurrentAction(2000);
		}
	}

	private Handler handler;
	/**
	 * currentAction is set at once, before the delayed message fires, so getCurrentAction already
	 * reports the pending step.
	 */
	private void messageCurrentAction(long delay){
        IAction action;
        int position = 0;
        
		// An interrupted clip takes precedence over the scenario list. It is replayed once,
		// resumed at its saved position instead of the step at currentStep.
		if(interruptedAction != null){
			action = interruptedAction;
			position = posOfInterruptedAudio;
			interruptedAction = null;
			posOfInterruptedAudio = 0;
		}
		else
			action = scenario.get(currentStep);
		
		currentAction = action;
        Message msg = new Message();
        msg.what = NEXT_STEP;
        msg.obj = action;
        msg.arg1 = position;
        handler.sendMessageDelayed(msg, delay);
	}	
	
	/**
	 * The dialog cannot be dismissed by back or outside taps. Purchase opens the tour info screen
	 * with the TourId and BuyTour extras.
	 */
	private void showBuyDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.Please_Purchase)
				.setIcon(net.norlalix.R.drawable.pedestrian_icon_on_svg)
				.setCancelable(false)
				.setPositiveButton(R.string.TourList_PurchaseTour, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(activity, TourInfoActivity.class);
						intent.putExtra("TourId", tourId);
						intent.putExtra("BuyTour", true);
						activity.startActivity(intent);
					}
				})
				.setNegativeButton(R.string.TourMap_Dialog_Cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog buyDlg = builder.create();

		buyDlg.show();
	}	
	
	/**
	 * Does nothing when no scenario is playing. Otherwise it hides the controller, stops the clip
	 * with a fade if enabled, resets the player, and clears the POI window before redrawing the
	 * map.
	 */
	private void completeCurrentStep(){
		if(!isPlayingScenario)
			return;
		
		if (audioController.isShowing())
			audioController.hide();

		if (audioPlayer.isPlaying())
			if (useFadeOut)
				audioPlayer.stopFadeOut();
			else
				audioPlayer.stop();
		audioPlayer.reset();
		
		currentBasePoint = null;
		isShowPOIWnd = false;
		activity.getMapView().refreshMap();
	}

	/**
	 * Only audio steps use the resume position: the player seeks there after play is started and
	 * the controller is reset to show the new position.
	 */
	private void doNextStep(IAction action, int position) {
		currentAction = action;
		if(action instanceof TourPointScenarioAction){
			performTourPointScenarioAction((TourPointScenarioAction)action);
			if(position > 0){
				audioPlayer.seekTo(position);
				audioController.reset();
			}
		}
		else if(action instanceof SurveyStartAction)
			performSurveyStartAction((SurveyStartAction)action);
		else if(action instanceof ShareAction)
			performShareAction((ShareAction)action);
	}
	
	/**
	 * Fade-out is turned off, and a one-shot completion listener puts back the normal one. When
	 * the interrupting clip ends, the step at currentStep or the saved clip is rescheduled after
	 * 1000 ms without advancing.
	 */
	private void doInterruptStep(IAction action) {
		currentAction = action;
		if(action instanceof TourPointScenarioAction){
			useFadeOut = false;
			// after the interrupting clip ends, restore the normal listener and resume the scenario
			audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
			    	audioPlayer.setOnCompletionListener(normalCompletionListener);
					messageCurrentAction(1000);
				}
			});
			performTourPointScenarioAction((TourPointScenarioAction)action);
		}
		else if(action instanceof SurveyStartAction)
			performSurveyStartAction((SurveyStartAction)action);
		else if(action instanceof ShareAction)
			performShareAction((ShareAction)action);
	}
	
	public IAction getCurrentAction() {
		return currentAction;
	}
	
	/**
	 * error starts true and is cleared only when the clip starts without throwing. A step with no
	 * audio file, or a failed play, therefore still marks its point visited and then moves on
	 * through nextAction.
	 */
	private void performTourPointScenarioAction(TourPointScenarioAction tourPointScenarioAction) {
		if (tourPointScenarioAction == null)
			return;

		boolean error = true;
		if (tourPointScenarioAction.getAudioFile() != null && !tourPointScenarioAction.getAudioFile().isEmpty())
			try {
				if(isPreviewMode)
					audioPlayer.preview(tourId, tourPointScenarioAction.getAudioFile());
				else
					audioPlayer.play(tourId, tourPointScenarioAction.getAudioFile(), useFadeOut);
				
				// The previous button is offered only after step 0 and the next button only before
				// the last step; a null listener is passed where none applies.
				if (currentStep > 0)
					prevListener = new View.OnClickListener() { 
						@Override
						public void onClick(View v) { 
							useFadeOut = false;
							prevAction();
						}
					};
				else
					prevListener = null;
				
				if (currentStep < scenario.size() - 1)
					nextListener = new View.OnClickListener() { 
						@Override
						public void onClick(View v) { 
							useFadeOut = false;
							nextAction();
						}
					};
				else
					nextListener = null;
				
				audioController.setPrevNextListeners(nextListener, prevListener);
				
				error = false;
			} catch (Exception ex) {
				LogHelper.e(activity.getString(R.string.error_prepare_action), ex);
			}

		if (tourPointScenarioAction.getTitle() != null && !tourPointScenarioAction.getTitle().isEmpty())
			try {
				currentBasePoint = tourPointScenarioAction.getBasePoint();
				isShowPOIWnd = true;
				
				TalbefenMapTileView view = activity.getMapView();
				int pointX = view.getMapXForPoint(currentBasePoint.getLon());
				int pointY = view.getMapYForPoint(currentBasePoint.getLat());
				// delta is 5% of the view height, for example 40 for an 800-pixel view, and the
				// new map centre is taken from the point's map position shifted by half the view
				// size less delta.
				int delta = (int)(view.getHeight() * 0.05F);
				LatLon l = view.getLatLonFromScreenPoint(pointX + view.getWidth()/2 - delta, pointY + view.getHeight()/2 - delta);				
				
				activity.getMapView().setLatLon(l.getLatitude(), l.getLongitude());
				activity.getMapView().refreshMap();
			} catch (Exception ex) {
				LogHelper.e(activity.getString(R.string.error_prepare_action), ex);
			}

		// The counter checks the visited flag before setBaseObjectVisited sets it, so each TourPOI
		// is counted only once.
		if (tourPointScenarioAction.getBasePoint() instanceof TourPOI && !tourPointScenarioAction.getBasePoint().isVisited())
			activity.getTourManager().incrementVisitedPOI();
		tourPointScenarioAction.setBaseObjectVisited();

		if (error)
			nextAction();
	}
	
	/**
	 * The survey opens with request code 0; this step does not advance the scenario itself.
	 */
	private void performSurveyStartAction(SurveyStartAction surveyStartAction){
		surveyStartAction.setBaseObjectVisited();		
		Intent intent = new Intent(activity, UserSurveyActivity.class);
		intent.putExtra("TourId", tourId);
		activity.startActivityForResult(intent, 0);
	}
	
	/**
	 * Both dialog buttons advance the scenario, so the tour continues whether or not the user
	 * shares.
	 */
	private void performShareAction(ShareAction shareAction){
		shareAction.setBaseObjectVisited();		
		if(activity instanceof MapActivity){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity)
						.setTitle(activity.getString(R.string.TourMap_Dialog_Title))
						.setMessage(activity.getString(R.string.TourMap_Dialog_Message))
						.setCancelable(true)
						.setPositiveButton(activity.getString(R.string.TourMap_Dialog_Share),
								new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog, int which) {
								PowerManager powerManager = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
								PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "com.talbefen.Init");										
						  	    TourListLauncher tourListLauncher = new TourListLauncher(activity, wakeLock);
								tourListLauncher.launchShareIntent();
								nextAction();
							}
						})
						.setNegativeButton(activity.getString(R.string.TourMap_Dialog_Cancel),
								new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									nextAction();
							  }
						});
	
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();		
		}
	}
			

	/**
	 * Stops and resets the current clip if the object is collected while a scenario is still
	 * playing.
	 */
	@Override
	protected void finalize() throws Throwable {
		if(isPlayingScenario)
			completeCurrentStep();
		super.finalize();
	}
}
