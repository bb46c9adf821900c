package com.talbefen;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's part of MediaPlayer: as on a device, a synchronous prepare() reports "prepared"
 * through the player's looper, not on the caller's thread. Registered for all tests in
 * robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {

	@Implementation
	@Override
	protected void prepare() {
		setState(State.PREPARED);
		postEvent(new MediaEvent() {
			@Override
			public void run(MediaPlayer mp, ShadowMediaPlayer smp) {
				smp.invokePreparedListener();
			}
		});
	}
}
