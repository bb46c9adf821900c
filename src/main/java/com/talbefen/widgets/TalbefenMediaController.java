/*
 * A FrameLayout that inflates a control layout, wires pause, previous, next and stop buttons and a
 * seek bar to a MediaPlayerControl, and keeps them in step with that player. show() makes the
 * controls visible and posts a SHOW_PROGRESS message. The handler then refreshes the bar and time
 * labels and reschedules itself about once per playback second while the controls show, the player
 * plays and no drag is under way. hide() cancels that loop and hides the controls again.
 * setMediaPlayer must be called before show(), key events or seek-bar drags, since those paths
 * call the player directly; mShowing and mDragging are shared by the handler, the listeners and
 * key handling.
 */
package com.talbefen.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

import net.norlalix.R;

/**
 * A view containing controls for a media player: "Play/Pause", "Previous",
 * "Next", "Stop" and a progress slider. Takes care of synchronizing the
 * controls with the state of the player.
 */
public class TalbefenMediaController extends FrameLayout {

	private MediaPlayerControl mPlayer;
	private Context mContext;
	private ProgressBar mProgress;
	private TextView mEndTime, mCurrentTime;
	private boolean mShowing;
	private boolean mDragging;
	/**
	 * Message code of the self-rescheduling progress tick handled by mHandler.
	 */
	private static final int SHOW_PROGRESS = 2;
	StringBuilder mFormatBuilder;
	/**
	 * Writes into mFormatBuilder; stringForTime empties the builder before each use, so one pair
	 * serves every label update.
	 */
	Formatter mFormatter;
	private ImageButton mPauseButton;
	private ImageButton mNextButton;
	private ImageButton mPrevButton;
	private ImageView mStopButton;
	private View.OnClickListener mNextListener, mPrevListener;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROGRESS:
				// setProgress returns 0 without touching the views when there is no player or a
				// drag is under way.
				int pos = setProgress();
				if (!mDragging && mShowing && mPlayer.isPlaying()) {
					msg = obtainMessage(SHOW_PROGRESS);
					// Aligns the next tick to the next whole playback second: at position 12,340
					// ms the delay is 1000 - 340 = 660 ms, so the labels change near 13,000 ms.
					sendMessageDelayed(msg, 1000 - (pos % 1000));
				}
				break;
			}
		}
	};

	public TalbefenMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates straight into this layout, so the findViewById calls below search the inflated
		// children.
		inflater.inflate(R.layout.editing_poi, this, true);
		mPauseButton = (ImageButton) findViewById(com.welretia.R.id.pause);
		if (mPauseButton != null) {
			mPauseButton.setOnClickListener(mPauseListener);
		}

		mNextButton = (ImageButton) findViewById(com.welretia.R.id.next);
		mPrevButton = (ImageButton) findViewById(com.welretia.R.id.prev);
		mStopButton = (ImageView) findViewById(com.welretia.R.id.stop);
		mProgress = (ProgressBar) findViewById(com.welretia.R.id.mediacontroller_progress);
		if (mProgress != null) {
			if (mProgress instanceof SeekBar) {
				SeekBar seeker = (SeekBar) mProgress;
				seeker.setOnSeekBarChangeListener(mSeekListener);
			}
			// The bar works in thousandths of the duration, and setProgress and the seek listener
			// both scale to and from this 0..1000 range.
			mProgress.setMax(1000);
		}
		mEndTime = (TextView) findViewById(com.welretia.R.id.time);
		mCurrentTime = (TextView) findViewById(com.welretia.R.id.time_current);
		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
		installPrevNextListeners();

		// The controls start hidden and disabled until show() is called.
		disableAudioButtons();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consuming every touch keeps taps on the control area from reaching views behind it.
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		return false;
	}

	public TalbefenMediaController(Context context) {
		this(context, null);
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		mPlayer = player;
	}

	/**
	 * Show the audio controls and start updating the progress.
	 */
	public void show() {
		// Only the first show() after a hide sets up the buttons; later calls just refresh the
		// icon and the progress loop.
		if (!mShowing) {
			setProgress();
			if (mPauseButton != null) {
				mPauseButton.requestFocus();
			}
			enableAudioButtons();
			mShowing = true;
		}
		updatePausePlay();

		// cause the progress bar to be updated even if mShowing
		// was already true. This happens, for example, if we're
		// paused with the progress bar showing the user hits play.
		mHandler.sendEmptyMessage(SHOW_PROGRESS);

	}

	public boolean isShowing() {
		return mShowing;
	}

	/**
	 * Hide and disable the audio controls.
	 */
	public void hide() {
		if (mShowing) {
			try {
				// Stops the tick loop so no handler update runs while the controls are hidden.
				mHandler.removeMessages(SHOW_PROGRESS);
			} catch (IllegalArgumentException ex) {
				// already removed
			}
			disableAudioButtons();
			mShowing = false;
		}
	}

	/**
	 * Toggles playback, then calls show() so the icon changes and the tick loop, which stops once
	 * the player is no longer playing, restarts after a resume.
	 */
	private View.OnClickListener mPauseListener = new View.OnClickListener() {
		public void onClick(View v) {
			doPauseResume();
			show();
		}
	};

	private void disableAudioButtons() {
		if (mPauseButton != null) {
			mPauseButton.setVisibility(INVISIBLE);
			mPauseButton.setEnabled(false);
		}
		if (mNextButton != null) {
			mNextButton.setVisibility(INVISIBLE);
			mNextButton.setEnabled(false);
		}
		if (mPrevButton != null) {
			mPrevButton.setVisibility(INVISIBLE);
			mPrevButton.setEnabled(false);
		}
		if (mProgress != null) {
			mProgress.setVisibility(INVISIBLE);
			mProgress.setEnabled(false);
		}
		if (mEndTime != null) {
			mEndTime.setVisibility(INVISIBLE);
		}
		if (mCurrentTime != null) {
			mCurrentTime.setVisibility(INVISIBLE);
		}
		if (mStopButton != null) {
			mStopButton.setVisibility(INVISIBLE);
		}
	}

	private void enableAudioButtons() {
		// The pause button becomes visible only if a player is set and reports canPause();
		// otherwise it stays as disableAudioButtons left it.
		if (mPauseButton != null && mPlayer != null && mPlayer.canPause()) {
			mPauseButton.setEnabled(true);
			mPauseButton.setVisibility(VISIBLE);
		}
		// Next and previous appear only when a listener is registered for them.
		if (mNextButton != null) {
			if (mNextListener != null) {
				mNextButton.setEnabled(true);
				mNextButton.setVisibility(VISIBLE);
			} else {
				mNextButton.setEnabled(false);
				mNextButton.setVisibility(INVISIBLE);
			}
		}
		if (mPrevButton != null) {
			if (mPrevListener != null) {
				mPrevButton.setEnabled(true);
				mPrevButton.setVisibility(VISIBLE);
			} else {
				mPrevButton.setEnabled(false);
				mPrevButton.setVisibility(INVISIBLE);
			}
		}
		if (mProgress != null) {
			mProgress.setEnabled(true);
			mProgress.setVisibility(VISIBLE);
		}
		if (mEndTime != null) {
			mEndTime.setVisibility(VISIBLE);
		}
		if (mCurrentTime != null) {
			mCurrentTime.setVisibility(VISIBLE);
		}
		if (mStopButton != null) {
			mStopButton.setVisibility(VISIBLE);
		}
	}

	public void disableNonAudioButtons() {
	}

	/**
	 * Register callbacks for the previous and next buttons you may be
	 * providing.
	 * 
	 * Both buttons default to not being shown, so calling this with non-null
	 * params is the only way to cause them to be displayed.
	 * 
	 * @param next
	 *            A callback to be invoked when the user presses the "Next"
	 *            button. If null, the button will be disabled.
	 */
	public void setPrevNextListeners(View.OnClickListener next,
			View.OnClickListener prev) {
		// Visibility of these buttons is recomputed only in enableAudioButtons, which runs on a
		// show() made while hidden, so a change made while showing takes effect after the next
		// hide and show.
		mNextListener = next;
		mPrevListener = prev;
		installPrevNextListeners();
	}

	public void setStopListener(View.OnClickListener l) {
		if (mStopButton != null) {
			// A null listener is ignored, leaving any earlier stop listener in place.
			if (l != null) {
				mStopButton.setOnClickListener(l);
			}
		}
	}

	private void installPrevNextListeners() {
		if (mNextButton != null) {
			mNextButton.setOnClickListener(mNextListener);
		}
		if (mPrevButton != null) {
			mPrevButton.setOnClickListener(mPrevListener);
		}
	}

	/**
	 * 3,725,000 ms gives 3725 s, so 1 hour, 2 minutes and 5 seconds, which formats as "1:02:05";
	 * 65,000 ms has no hours and formats as "01:05".
	 */
	private String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		// Formatter appends to its builder, so the earlier text is cleared first.
		mFormatBuilder.setLength(0);
		return hours > 0 ? mFormatter
				.format("%d:%02d:%02d", hours, minutes, seconds).toString()
				: mFormatter.format("%02d:%02d", minutes, seconds).toString();
	}

	private int setProgress() {
		// While dragging, the timer must not move the thumb away from the user's finger.
		if (mPlayer == null || mDragging) {
			return 0;
		}
		int position = mPlayer.getCurrentPosition();
		int duration = mPlayer.getDuration();
		if (mProgress != null) {
			// With a duration of zero or less the bar is left as it is, but both labels are still
			// written.
			if (duration > 0) {
				// use long to avoid overflow
				long pos = 1000L * position / duration;
				mProgress.setProgress((int) pos);
			}
		}

		if (mEndTime != null)
			mEndTime.setText(stringForTime(duration));
		if (mCurrentTime != null)
			mCurrentTime.setText(stringForTime(position));

		return position;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Media keys count as handled even when they do nothing; only volume and other keys fall
		// through to the framework.
		boolean handled = true;
		int keyCode = event.getKeyCode();
		// Only events with a repeat count of zero toggle, so holding the key does not flip
		// playback on every repeat.
		if (event.getRepeatCount() == 0
				&& (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
						|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE)) {
			doPauseResume();
			show();
			if (mPauseButton != null) {
				mPauseButton.requestFocus();
			}
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
			// The stop key only pauses; it does not seek or hide the controls.
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
				updatePausePlay();
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// don't show the controls for volume adjustment
			handled = super.dispatchKeyEvent(event);
		} else {
			// Any other key reveals the controls before normal dispatch.
			show();
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar bar) {
			show();
			// Marks the drag and cancels pending ticks so the timer cannot fight the user for the
			// thumb.
			mDragging = true;
			mHandler.removeMessages(SHOW_PROGRESS);
		}

		public void onProgressChanged(SeekBar bar, int progress,
				boolean fromuser) {
			if (!fromuser)
				// We're not interested in programmatically generated
				// changes to
				// the progress bar's position.
				return;

			// Seeks on every user move, so playback follows the thumb live; progress 500 with a
			// 200,000 ms duration seeks to 100,000 ms.
			long duration = mPlayer.getDuration();
			long newposition = (duration * progress) / 1000L;
			mPlayer.seekTo((int) newposition);
			if (mCurrentTime != null)
				mCurrentTime.setText(stringForTime((int) newposition));
		}

		public void onStopTrackingTouch(SeekBar bar) {
			// Cleared before setProgress, which returns early while a drag is flagged.
			mDragging = false;
			setProgress();
			updatePausePlay();
			show();

			// Ensure that progress is properly updated in the future,
			// the call to show() does not guarantee this because it is a
			// no-op if we are already showing.
			mHandler.sendEmptyMessage(SHOW_PROGRESS);
		}
	};

	private void updatePausePlay() {
		// Picks one of two drawables for the pause button depending on whether the player is
		// playing.
		if (mPlayer.isPlaying())
			mPauseButton.setImageResource(R.drawable.pri_shield8);
		else
			mPauseButton.setImageResource(R.drawable.reset);
	}

	private void doPauseResume() {
		// Flips between pause and start, then updates the icon to match the new state.
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		} else {
			mPlayer.start();
		}
		updatePausePlay();
	}

	public void reset() {
		// Posts one tick; the handler keeps scheduling more only while the controls show and the
		// player plays.
		mHandler.sendEmptyMessage(SHOW_PROGRESS);
	}

	/**
	 * Player contract the controller drives; only start, pause, getDuration, getCurrentPosition,
	 * seekTo, isPlaying and canPause are called here.
	 */
	public interface MediaPlayerControl {
		void start();

		void pause();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int pos);

		boolean isPlaying();

		int getBufferPercentage();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();
	}
}
