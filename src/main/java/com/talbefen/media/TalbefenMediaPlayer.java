/*
 * Wraps one shared MediaPlayer that loads tour audio from a path given by ExternalContentHelper
 * and can fade its volume down on a FadeOut thread. getInstance clears all six listeners before
 * returning, so each caller starts with none registered. play and preview both cancel any pending
 * delayed fade, reset, restore full volume, set the source and prepare synchronously, unless play
 * finds that file already playing; only play records the file id, and preview then schedules a
 * delayed fade.
 */
package com.talbefen.media;

import android.media.MediaPlayer;

import com.talbefen.utils.ExternalContentHelper;

import java.io.IOException;

public class TalbefenMediaPlayer extends MediaPlayer
{
	private static float MAX_VOLUME = 1.0f;
	/**
	 * Created eagerly; the private constructor keeps this the only instance.
	 */
	private static TalbefenMediaPlayer _instance = new TalbefenMediaPlayer();
	private String playingFileId;
	private FadeOut previewFadeOut;
	private TalbefenMediaPlayer()
	{
		
	}
	public static TalbefenMediaPlayer getInstance()
	{
		_instance.setOnBufferingUpdateListener(null);
		_instance.setOnCompletionListener(null);
		_instance.setOnErrorListener(null);
		_instance.setOnInfoListener(null);
		_instance.setOnPreparedListener(null);
		_instance.setOnSeekCompleteListener(null);
		return _instance;
	}
	public void stopFadeOut()
	{		
		FadeOut t = new FadeOut();
		// run() executes on the calling thread, so this blocks for the whole fade, about 12 × 250
		// ms = 3 s, before stopping; no handler is set.
		t.run();
		stop();
	}
	/**
	 * Fades on a separate thread after the delay, then stops and resets the player, so it must be
	 * prepared again before reuse. The next play or preview cancels a fade still pending.
	 */
	public void stopFadeOut(long sleepBeforeFor)
	{		
		FadeOut t = new FadeOut();
		previewFadeOut = t;
		t.setSleepBeforeFor(sleepBeforeFor);
		t.start();
		t.setFadeOutHandler(new FadeOutHandler() {
			
			public void onCompleted()
			{
				stop();
				reset();
			}
		});
		
	}
	public interface FadeOutHandler
	{
		public void onCompleted();
	}
	public class FadeOut extends Thread
	{
		private long sleepBeforeFor = 0;
		private FadeOutHandler fadeOutHandler;
		public void setFadeOutHandler(FadeOutHandler fadeOutHandler)
		{
			this.fadeOutHandler = fadeOutHandler;
		}
		public void run()
		{
			try{
				if(this.sleepBeforeFor>0)
				{
					sleep(this.sleepBeforeFor);
				}
				float vol = MAX_VOLUME;
				// every 250ms, 12 times, lowers the volume for a decay effect
				for (int i = 0, ii = 12; i < ii; i++)
				{					
					// The volume drops before each sleep: 0.8 after the first step, 0.8^12 ≈ 0.069
					// after the last.
					vol = 0.8f * vol;
					try{
						sleep(250);
					}
					catch(InterruptedException ex)
					{
						// Catching the interrupt clears it, so the remaining steps still sleep but
						// stay at volume 0.
						vol = 0;
					}
					finally
					{
						_instance.setVolume(vol,vol);
					}
				}
				if(this.fadeOutHandler!=null)
					this.fadeOutHandler.onCompleted();
			}
			catch(InterruptedException ex)
			{
				// An interrupt during the initial delay skips the fade entirely.
				if(this.fadeOutHandler!=null)
					this.fadeOutHandler.onCompleted();
			}
		}
		public void setSleepBeforeFor(long sleepBeforeFor) {
			this.sleepBeforeFor = sleepBeforeFor;
		}
	}
	/**
	 * Waits for the pending fade's thread to end; without its handler it neither stops nor resets
	 * the player.
	 */
	private void cancelPreviewFadeOut()
	{
		if(previewFadeOut == null)
			return;
		// Cleared first so the interrupted thread cannot stop and reset the player that the caller
		// is about to load.
		previewFadeOut.setFadeOutHandler(null);
		previewFadeOut.interrupt();
		try{
			previewFadeOut.join();
		}
		catch(InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		}
		previewFadeOut = null;
	}
	public void play(String tourId,String audioFileId,boolean useFadeOut) throws IllegalArgumentException, IllegalStateException, IOException
	{		
		cancelPreviewFadeOut();
		if(_instance.isPlaying())
		{
			// The same file is already playing, so it keeps playing at its current volume.
			if(audioFileId.equals(this.playingFileId))
				return;
			
			if(useFadeOut)
				stopFadeOut();
			else
				stop();
		}

		reset();
		
		// A finished or cancelled fade can leave the volume near or at 0.
		_instance.setVolume(MAX_VOLUME, MAX_VOLUME);
		
		String audioSource = ExternalContentHelper.getAudioFilePath(tourId,audioFileId);
		setDataSource(audioSource);
		prepare();
		
		this.playingFileId = audioFileId;
	}
	public void preview(String tourId,String audioFileId) throws IllegalArgumentException, IllegalStateException, IOException
	{		
		cancelPreviewFadeOut();
		if(_instance.isPlaying())
		{
			stop();
		}

		reset();
		
		_instance.setVolume(MAX_VOLUME, MAX_VOLUME);
		
		String audioSource = ExternalContentHelper.getAudioFilePath(tourId,audioFileId);
		setDataSource(audioSource);
		prepare();
		// The fade begins 15000 ms after preparing and lasts about 3 s more.
		stopFadeOut(15000);
	}
	public String getPlayingFileId() {
		return playingFileId;
	}
}
