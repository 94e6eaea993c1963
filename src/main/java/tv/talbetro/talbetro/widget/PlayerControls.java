/*
 * Binds the player layout's views to a VideoView and, when one is attached, a cast controller, and
 * drives local playback, seeking, retries on errors and the slide and fade animations of both
 * control sets. The constructor looks up the views, registers this object for video, button and
 * seek bar events, and creates the Handler that carries the progress ticker, the auto hide timer
 * and the delayed checks. Several methods empty that Handler wholesale with
 * removeCallbacksAndMessages(null). The source (videoUrl or videoId, drm flag, license and key) is
 * stored by the set and load methods and reused by startPlayback, reload and onCompletion, with a
 * non-null videoUrl chosen over videoId. Seek positions use a 0..1000 scale that is converted with
 * the duration once it is known.
 */
package tv.talbetro.talbetro.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.player.Player;
import tv.talbetro.talbetro.util.CastMediaController;

public class PlayerControls implements 
	VideoView.PreparedCallback, VideoView.ErrorCallback, VideoView.CompletionCallback, 
	CompoundButton.OnCheckedChangeListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
	MediaPlayButton.OnPlayStateChangedListener {
	
	/**
	 * Positions are thousandths of the duration, so 500 is the midpoint; the casting branch of
	 * onStopTrackingTouch divides by a literal 1000 that must match this value.
	 */
	private static final int MAX_SEEK = 1000;

	/**
	 * Raised while code changes play state itself; onCheckedChanged and the casting branch of
	 * onClick do nothing while it is true.
	 */
	boolean ignoreChanges;
	
	/**
	 * Created last in the constructor; hideControls, pause, showControls, onStartTrackingTouch and
	 * prepareConfigurationChange clear every task queued on it at once.
	 */
	Handler handler;
	View controlsLayout;
	View infoBar;
	private TextView subTitle1Text, subTitle2Text, videoNameText;
	SeekBar seekBar;
	private View progressBar;
	VideoView videoView;
	private MediaPlayButton playToggleButton;
	MediaPlayButton largePlayButton;
	private MediaFullscreenButton fullscreenButton;
	TextView currentTimeText, endTimeText;
	
	private TextView castingVideoNameText;
	View castingControlsLayout;
	View castingInfoBar;
	private TextView castingSubTitle1Text, castingSubTitle2Text;
	SeekBar seekBarCasting;
	TextView castingCurrentTimeText, castingEndTimeText;
	MediaPlayButton castingPlayButton; 

	private String timeFormat, timeWithHoursFormat;
	
	GestureDetector gestureDetector;
	/**
	 * When videoUrl is non-null it is loaded in preference to videoId.
	 */
	private String videoUrl, drmLicenseUrl, drmKeyUrl;
	/**
	 * Stays -1 until setVideoId stores an id.
	 */
	private long videoId = -1;
	/**
	 * Counts retries in onError, which stops retrying once this reaches 3.
	 */
	private int retryCount;
	private boolean showInfoBar;
	CastMediaController castPlayer;
	/**
	 * Set to uptime by pausePlayback and cleared by stop; a non-zero value makes startPlayback
	 * reload a live stream instead of resuming it.
	 */
	private long lastStartTime;
	
	/**
	 * completed is set by onPrepared as well as by setCompleted, and startPlayback reads true as a
	 * prepared source that only needs start().
	 */
	boolean seeking, drm, completed, casting;
	volatile boolean live;
	/**
	 * Milliseconds, stored by onPrepared only once the reported value is 2 or more; reset() sets
	 * it back to 0.
	 */
	long duration;
	ControlsListener listener;
	
	/**
	 * Progress display update
	 * 
	 */
	Runnable progressUpdater;

	/**
	 * Callbacks for playback state updates
	 * 
	 */
	private CastMediaController.ProgressCallback castStateListener;
	private CastMediaController.StatusListener castEventListener;
	
	/**
	 * Callback for control interaction events
	 * 
	 */
	public interface ControlsListener {
		
		void onVideoPrepared();
		
		void onPlayRequested();
		
		void onRetryRequested();

		void onPlaybackFailed();
		
		void onPlayStarted();
		
		void onVideoCompleted();
		
		void onFullscreenRequested();
	}

	/**
	 * Player controls
	 * 
	 * @param rootView the root view for the player
	 * @param showInfoBar true to show the info bar at the top of the video
	 * @param live is this live video
	 * @param listener the listener for player events
	 */
	public PlayerControls(
			View rootView,
			boolean showInfoBar, 
			boolean live,
			ControlsListener listener) {
		
		// The helper objects take this instance so they can reach its fields; gestureListener must
		// be assigned here because the GestureDetector is built from it further down.
		this.progressUpdater = new ProgressTicker(this);

		this.castStateListener = new CastProgressListener(this);
		this.castEventListener = new CastStatusListener(this);
		this.gestureListener = new GestureHandler(this);

		this.showInfoBar = showInfoBar;
		this.live = live;
		this.listener = listener;
		
		// controls
		controlsLayout = rootView.findViewById(R.id.layoutPlayerControls);
		videoNameText = (TextView) rootView.findViewById(R.id.textViewVideoName);
		
		// video view
		videoView = (VideoView) rootView.findViewById(R.id.videoView);
		progressBar = rootView.findViewById(R.id.progressBar);
		overlay = rootView.findViewById(R.id.viewVideoOverlay);
		
		// info bar
		infoBar = rootView.findViewById(R.id.layoutInfoBar);
		subTitle1Text = (TextView) rootView.findViewById(R.id.textViewSubTitle1);
		subTitle2Text = (TextView) rootView.findViewById(R.id.textViewSubTitle2);
		seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);

		playToggleButton = (MediaPlayButton) rootView.findViewById(R.id.toggleButtonPlay);
		largePlayButton = (MediaPlayButton) rootView.findViewById(R.id.buttonPlayPauseLarge);
		currentTimeText = (TextView) rootView.findViewById(R.id.textViewCurrentTime);
		endTimeText = (TextView) rootView.findViewById(R.id.textViewEndTime);
		fullscreenButton = (MediaFullscreenButton) rootView.findViewById(R.id.buttonToggleFullScreen);
		
		// casting controls
		castingVideoNameText = (TextView) rootView.findViewById(R.id.textViewVideoNameCasting);
		castingPlayButton = (MediaPlayButton) rootView.findViewById(R.id.toggleButtonPlayCasting);
		seekBarCasting = (SeekBar) rootView.findViewById(R.id.seekBarCasting);
		castingControlsLayout = rootView.findViewById(R.id.layoutPlayerControlsCasting);
		castingInfoBar = rootView.findViewById(R.id.layoutInfoBarCasting);
		castingSubTitle1Text = (TextView) rootView.findViewById(R.id.textViewSubTitle1Casting);
		castingSubTitle2Text = (TextView) rootView.findViewById(R.id.textViewSubTitle2Casting);
		castingCurrentTimeText = (TextView) rootView.findViewById(R.id.textViewCurrentTimeCasting);
		castingEndTimeText = (TextView) rootView.findViewById(R.id.textViewEndTimeCasting);

		// format strings
		timeFormat = rootView.getContext().getString(R.string.player_time_format);
		timeWithHoursFormat = rootView.getContext().getString(R.string.player_time_with_hours_format);
		
		// set the seekbars maximums for progress display
		seekBar.setMax(MAX_SEEK);
		seekBarCasting.setMax(MAX_SEEK);
		
		// hide the info bar unless requested
		if (!showInfoBar) {
			infoBar.setVisibility(View.GONE);
		}

		// setup views
		currentTimeText.setText(formatTime(0));
		castingCurrentTimeText.setText(formatTime(0));
		
		// live hides extra bits
		if (live) {
			// Live streams get no seeking or times: the seek bars stay INVISIBLE and the time
			// texts are GONE on both control sets.
			seekBar.setVisibility(View.INVISIBLE);
			seekBarCasting.setVisibility(View.INVISIBLE);
			endTimeText.setVisibility(View.GONE);
			currentTimeText.setVisibility(View.GONE);
			castingEndTimeText.setVisibility(View.GONE);
			castingCurrentTimeText.setVisibility(View.GONE);
		} else {
			endTimeText.setText(formatTime(0));
			castingEndTimeText.setText(formatTime(0));
		}
		
		// setup listeners
		videoView.setOnPreparedListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnInfoListener(new VideoInfoListener(this));
		playToggleButton.setOnClickListener(this);
		largePlayButton.setOnClickListener(this);
		castingPlayButton.setOnClickListener(this);
		fullscreenButton.setOnClickListener(this);
		
		if (this.seekBar != null) {
			this.seekBar.setOnSeekBarChangeListener(this);
		}
		if (this.seekBarCasting != null) {
			this.seekBarCasting.setOnSeekBarChangeListener(this);
		}
		
		// The gesture detector built next uses gestureListener both for gestures and for double
		// taps.
		rootView.setOnTouchListener(new TouchListener(this));
		
		gestureDetector = new GestureDetector(rootView.getContext(), gestureListener);
		gestureDetector.setOnDoubleTapListener(gestureListener);
		
		// Handler() binds to the looper of the constructing thread, so the posted runnables run on
		// that thread.
		handler = new Handler();
	}
	
	final void scheduleProgressUpdate() {
		// The check runs once, one second later, unless a method clears the handler before then.
		handler.postDelayed(new BufferCheckRunnable(this), 1000);
	}

	
	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		
		switch (compoundButton.getId()) {
			// On the casting toggle, checked pauses the cast player and unchecked plays it; any
			// exception is printed and not passed on.
			case R.id.toggleButtonPlayCasting:
				try {
					if (!ignoreChanges) {
						if (isChecked) {
							castPlayer.pause();
						} else {
							castPlayer.play();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case R.id.toggleButtonPlay:
				// On the local toggle, checked starts playback with controls shown and the
				// listener told, and unchecked pauses with the listener told.
				if (!ignoreChanges) {
					if (isChecked) {
						startPlayback(true, true);
					} else {
						pausePlayback(true);
					}
				}
				break;
		}
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.toggleButtonPlayCasting:
				try {
					if (!ignoreChanges) {
						// The button still shows the cast player's state, so a playing one is
						// paused.
						if (!castingPlayButton.isPlaying()) {
							castPlayer.play();
						} else {
							castPlayer.pause();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case R.id.buttonToggleFullScreen:
				// Fullscreen requests are dropped while casting.
				if (!casting) {
					listener.onFullscreenRequested();
				}
				break;

			case R.id.toggleButtonPlay:
				// When the large button reports playing, play() resets both buttons and pauses;
				// otherwise showPausedState marks both as playing and starts playback.
				if (largePlayButton.isPlaying()) {
					play();
				} else {
					showPausedState(true);
				}
				break;

			case R.id.buttonPlayPauseLarge:
				// The large button clicks whichever toggle matches the current mode, so both
				// routes share that toggle's handling.
				if (casting) {
					castingPlayButton.performClick();
				} else {
					playToggleButton.performClick();
				}
				break;
		}
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
		
		// show seek position
		if (seekBar.getId() == R.id.seekBar) {
			// Only user drags on the local bar update the time text; e.g. duration 120000 ms and
			// position 250 give 30000 ms.
			if (fromUser) {
				currentTimeText.setText(formatTime((long) (duration * ((double) position / seekBar.getMax()))));
			}
		}
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
		switch (seekBar.getId()) {
			case R.id.seekBar:
				// seeking marks the drag, and clearing the handler removes the progress ticker and
				// the auto hide while the thumb is moved.
				seeking = true;
		
				videoView.pause();
				handler.removeCallbacksAndMessages(null);
				break;
		}
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
		switch (seekBar.getId()) {
			case R.id.seekBar:
		
				// seek to the selected position and resume playback if was playing
				videoView.seekTo((int) (duration * ((double) seekBar.getProgress() / seekBar.getMax())));
				
				// Playback resumes only if the large button still reports playing; controls are
				// shown but the listener is not told.
				if (largePlayButton.isPlaying()) {
					startPlayback(false, true);
				}
				
				seeking = false;
				break;

			case R.id.seekBarCasting:
				// Converts progress to stream time as progress * duration / 1000, e.g. 250 on a
				// 200000 ms stream seeks to 50000; nothing is sent until the controller reports a
				// media status.
				try {
					if (castPlayer.getMediaStatus() != null) {
						castPlayer.seek(seekBar.getProgress() * castPlayer.getStreamDuration() / 1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}
	
	
	/**
	 * Show casting controls
	 * 
	 */
	private void showCastingControls() {
		
		// The layout slides back to zero translation only when it is not already visible; the
		// casting info bar follows only when showInfoBar is set.
		if (castingControlsLayout.getVisibility() != View.VISIBLE) {
			castingControlsLayout.setVisibility(View.VISIBLE);
			
			Animator animatorStuff = ObjectAnimator.ofFloat(
					castingControlsLayout, 
		            View.TRANSLATION_Y.getName(), 
		            castingControlsLayout.getTranslationY(), 0);
			animatorStuff.setDuration(300);
			animatorStuff.start();

			
			if (showInfoBar) {
				castingInfoBar.setVisibility(View.VISIBLE);
				Animator animator = ObjectAnimator.ofFloat(
						castingInfoBar, 
			            View.TRANSLATION_Y.getName(), 
			            castingInfoBar.getTranslationY(), 0);
				animator.setDuration(300);
				animator.start();
			}
		}
		
		// The large button fades in here only while casting; showControls handles it when local.
		if (largePlayButton.getVisibility() != View.VISIBLE && casting) {
			largePlayButton.setVisibility(View.VISIBLE);
			Animator animator = ObjectAnimator.ofFloat(
					largePlayButton, 
		            View.ALPHA, 
		            0f, 1f);
			animator.setDuration(300);
			animator.start();
		}
	}


	/**
	 * Pause local playback
	 * @param listenerUpdate true to notify the listener
	 * 
	 */
	private void pausePlayback(boolean listenerUpdate) {
		this.ignoreChanges = true;
		// Live streams are stopped instead of paused, and the uptime recorded next makes a later
		// startPlayback reload them.
		if (live) {
			this.videoView.stop();
		} else {
			this.videoView.pause();
		}
		lastStartTime = SystemClock.uptimeMillis();
		showControls();
		this.ignoreChanges = false;
		
		if (listenerUpdate) {
			listener.onPlayStarted();
		}
	}


	/**
	 * Check if we can seek
	 * 
	 */
	final void scheduleSeekRetry() {
		// onPrepared uses this when the reported duration is still under 2 ms, so the duration is
		// checked again 100 ms later.
		handler.postDelayed(new DurationChecker(this), 100);
	}


	/**
	 * Hide casting controls only
	 * 
	 */
	private void hideCastingControls() {
		
		if (castingControlsLayout.getVisibility() != View.INVISIBLE) {
			// Slides down by the measured height; the attached listener runs when the animation
			// ends.
			Animator animator = ObjectAnimator.ofFloat(
					castingControlsLayout, 
		            View.TRANSLATION_Y.getName(), 
		            castingControlsLayout.getTranslationY(), castingControlsLayout.getMeasuredHeight());
			animator.setDuration(300);
			animator.addListener(new HideTopViewListener(this));
			animator.start();
		}
		
		// The large button fades out here only while casting; hideControls covers the local case.
		if (largePlayButton.getVisibility() != View.INVISIBLE && casting) {
			Animator animator = ObjectAnimator.ofFloat(
					largePlayButton, 
		            View.ALPHA, 
		            1f, 0);
			animator.setDuration(300);
			animator.addListener(new HideFieldViewListener(this));
			animator.start();
		}
		
		if (castingInfoBar.getVisibility() == View.VISIBLE) {
			// The casting info bar slides up by its own height, the opposite way to the controls.
			Animator animator = ObjectAnimator.ofFloat(
					castingInfoBar, 
		            View.TRANSLATION_Y.getName(), 
		            castingInfoBar.getTranslationY(), -castingInfoBar.getMeasuredHeight());
			animator.setDuration(300);
			animator.addListener(new HideBottomViewListener(this));
			animator.start();
		}
	}


	public void setVideoName(String videoName) {
		// The casting name is updated only when the local name view exists.
		if (videoNameText != null) {
			videoNameText.setText(videoName);
			castingVideoNameText.setText(videoName);
		}
	}


	public int getPlaybackProgress() {
		// Converts the current position to the 0..1000 scale, e.g. 30000 ms of 120000 gives 250.
		return (int) (videoView.getCurrentPosition() / (double) duration * MAX_SEEK);
	}
	
	
	public int getDisplayProgress() {
		
		int position = (int) (videoView.getCurrentPosition() / (double) duration * MAX_SEEK);
		// Until the computed position is above 0, the pending seek stored by setProgress is shown
		// instead.
		if (position > 0) {
			return position;
		}
		return pendingSeekPosition;
	}
	

	/**
	 * Hide local playback controls only
	 * 
	 */
	public void hideControls() {
		
		// Each part animates out only if it isn't already hidden; the large button is faded only
		// when not casting.
		if (controlsLayout.getVisibility() != View.INVISIBLE) {
			Animator animator = ObjectAnimator.ofFloat(
					controlsLayout, 
		            View.TRANSLATION_Y.getName(), 
		            controlsLayout.getTranslationY(), controlsLayout.getMeasuredHeight());
			animator.setDuration(300);
			animator.addListener(new HideControlsListener(this));
			animator.start();
		}
		
		if (largePlayButton.getVisibility() != View.INVISIBLE && !casting) {
			Animator animator = ObjectAnimator.ofFloat(
					largePlayButton, 
		            View.ALPHA, 
		            1f, 0);
			animator.setDuration(300);
			animator.addListener(new HideFieldViewListener(this));
			animator.start();
		}
		
		if (infoBar.getVisibility() == View.VISIBLE) {
			Animator animator = ObjectAnimator.ofFloat(
					infoBar, 
		            View.TRANSLATION_Y.getName(), 
		            infoBar.getTranslationY(), -infoBar.getMeasuredHeight());
			animator.setDuration(300);
			animator.addListener(new HideInfoBarListener(this));
			animator.start();
		}
		
		// Clearing the handler stops the progress ticker, the auto hide and any pending duration
		// or buffer check.
		handler.removeCallbacksAndMessages(null);
	}


	/**
	 * Drops the pending ticker and auto hide before the views are inflated again.
	 */
	public void prepareConfigurationChange() {
		handler.removeCallbacksAndMessages(null);
	}


	public void hideFullscreenButton() {
		// The button is looked up inside controlsLayout, not the whole root view.
		View button = controlsLayout.findViewById(R.id.buttonToggleFullScreen);
		button.setVisibility(View.GONE);
	}


	public void hideProgressBar() {
		progressBar.setVisibility(View.GONE);
	}


	/**
	 * Is casting currently playing?
	 * 
	 * @return true if casting is playing
	 */
	public boolean isCastingPlaying() {
		// Reads the casting button's state, not the cast controller's.
		return castingPlayButton.isPlaying();
	}


	/**
	 * Are we currently casting?
	 * 
	 * @return true if casting 
	 */
	public boolean isCasting() {
		return casting;
	}


	/**
	 * Is this configured for live video?
	 * 
	 * @return true if live
	 */
	public boolean isLive() {
		return live;
	}


	/**
	 * Is video playing currently?
	 * 
	 * @return true if playing
	 */
	public boolean isPlaying() {
		// Reads the local toggle's state, not the VideoView's.
		return playToggleButton.isPlaying();
	}


	/**
	 * Is this playback completed?
	 * 
	 * @return true if completed
	 */
	public boolean isCompleted() {
		return completed;
	}


	/**
	 * Pause playback
	 * 
	 */
	public void pause() {
		this.ignoreChanges = true;
		// For live streams completed is cleared as well, so the next startPlayback loads the
		// source again.
		if (live) {
			this.videoView.stop();
			this.completed = false;
		} else {
			this.videoView.pause();
		}
		showControls();
		// Runs after showControls, so the ticker and auto hide that showControls just queued are
		// removed again.
		handler.removeCallbacksAndMessages(null);
		this.ignoreChanges = false;
	}


	/**
	 * Reset the play buttons and pause local playback
	 * 
	 */
	public void play() {
		// Both buttons are set to not playing before pausing, and the listener is not told.
		playToggleButton.setPlaying(false, true);
		largePlayButton.setPlaying(false, true);
		
		pausePlayback(false);
	}


	/**
	 * Reset playback
	 * 
	 */
	public void reset() {
		// Clearing duration sends later setProgress calls to pendingSeekPosition until onPrepared
		// stores a new duration.
		completed = false;
		duration = 0;
		videoView.reset();
	}


	/**
	 * Reload video
	 * 
	 */
	public void reload() {
		
		// restart
		int position = videoView.getCurrentPosition();
		// The position is read before the reset so it can be restored after reloading; live
		// streams are not seeked.
		videoView.reset();
		
		if (videoUrl != null) {
			videoView.loadProtected(videoUrl, drm, drmLicenseUrl, drmKeyUrl);
			completed = false;
		} else {
			videoView.loadDownload(videoId, drm);
			completed = false;
		}
		
		// seek
		if (!live) {
			videoView.seekTo(position);
		}
	}
	
	
	public void setCompleted() {
		this.completed = true;
	}


	/**
	 * Show the playback controls
	 * 
	 */
	public void showControls() {
		
		// When the controls are already visible only the handler work at the end runs.
		if (controlsLayout.getVisibility() != View.VISIBLE) {
			controlsLayout.setVisibility(View.VISIBLE);
			
			Animator animatorStuff = ObjectAnimator.ofFloat(
					controlsLayout, 
		            View.TRANSLATION_Y.getName(), 
		            controlsLayout.getTranslationY(), 0);
			animatorStuff.setDuration(300);
			animatorStuff.start();

			if (showInfoBar) {
    			infoBar.setVisibility(View.VISIBLE);
    			Animator animator = ObjectAnimator.ofFloat(
    					infoBar, 
    		            View.TRANSLATION_Y.getName(), 
    		            infoBar.getTranslationY(), 0);
    			animator.setDuration(300);
    			animator.start();
			}
		}
		
		if (largePlayButton.getVisibility() != View.VISIBLE && !casting) {
			largePlayButton.setVisibility(View.VISIBLE);
			Animator animator = ObjectAnimator.ofFloat(
					largePlayButton, 
		            View.ALPHA, 
		            0f, 1f);
			animator.setDuration(300);
			animator.start();
		}
		
		// Clearing first leaves at most one ticker and one auto hide queued after repeated calls.
		handler.removeCallbacksAndMessages(null);
		if (seekBar != null) {
			handler.post(progressUpdater);
		}
		// The five-second auto hide is armed only while the local toggle reports playing.
		if (isPlaying()) {
			handler.postDelayed(autoHideRunnable, 5000);
		}
	}


	public void showProgress() {
		// The spinner is shown only for URL sources, never for a videoId source.
		if (videoUrl != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Switch to casting controls
	 * 
	 */
	public void switchToCasting() {
		// casting is set before hideControls so that method leaves the large button for the
		// casting UI.
		casting = true;
		completed = false;
		pause();
		hideControls();
	}


	/**
	 * Switch back to local controls
	 * 
	 */
	public void switchToLocal() {
		casting = false;
		// Buttons are reset under ignoreChanges; casting controls slide out and local controls
		// come back.
		this.ignoreChanges = true;
		playToggleButton.setPlaying(false, true);
		largePlayButton.setPlaying(false, true);
		this.ignoreChanges = false;
		hideCastingControls();
		showControls();
		
		// After the listeners are removed and the controller is dropped, getCastPosition and
		// getCastDuration return 0.
		if (castPlayer != null) {
			castPlayer.removeProgressListener(castStateListener);
			castPlayer.removeStatusListener(castEventListener);
			castPlayer = null;
		}
	}


	/**
	 * Tell the player to stop the video
	 */
	public void pauseVideo() {
		videoView.stop();
	}
	

	/**
	 * Initialize video when fully prepared
	 * 
	 */
	@Override
	public void onPrepared(Player player) {
		
		// get prepared duration
		completed = true;
		// completed has just been set, so a later startPlayback starts this prepared source
		// instead of loading it again.
		long duration = videoView.getDuration();
		
		// Live streams never store a duration, so their seek and time displays stay unused.
		if (!live) {
			
			// not streaming local
			if (videoUrl == null) {
				hideProgressBar();
			}
			
			// did I maybe get the duration too early? 
			if (duration < 2) {
				// A value below 2 ms is not stored; the recheck runs 100 ms later.
				scheduleSeekRetry();
			} else {
				this.duration = duration;
				
				// check if we have a play position to seek to
				if (pendingSeekPosition != 0) {
					// Applies a seek queued before the duration was known and clears it so it runs
					// once; e.g. 500 with duration 600000 ms seeks to 300000, shown as 5 minutes 0
					// seconds.
					videoView.seekTo((int) (this.duration * ((double) pendingSeekPosition / seekBar.getMax())));
					currentTimeText.setText(formatTime((long) (this.duration * ((double) pendingSeekPosition / seekBar.getMax()))));
					pendingSeekPosition = 0;
				}
				
				endTimeText.setText(formatTime(this.duration));
			}
		}
		
		// local play/show controls
		if (!casting) {
			
			// Ticker and auto hide start only if the controls are already on screen.
			if (controlsLayout.getVisibility() == View.VISIBLE) {
				handler.post(progressUpdater);
				handler.postDelayed(autoHideRunnable, 5000);
			}
			
			listener.onVideoPrepared();

			// The local toggle decides whether the prepared video starts or stays paused.
			if (playToggleButton.isPlaying()) {
				videoView.start();
			} else {
				videoView.pause();
			}
		}
		
		// else switch to casting UI
		else {
			switchToCasting();
		}
	}


	public void setFullscreenState(boolean fullscreen) {
		fullscreenButton.setPlaying(fullscreen, true);
	}


	public void setInfoBarVisible(boolean showInfoBar) {
		this.showInfoBar = showInfoBar;
		// Applied at once without animation only while the controls are visible; otherwise the
		// flag takes effect on the next showControls.
		if (controlsLayout.getVisibility() == View.VISIBLE) {
			if (showInfoBar) {
				this.infoBar.setTranslationY(0);
				this.infoBar.setVisibility(View.VISIBLE);
			} else {
				this.infoBar.setTranslationY(-this.infoBar.getMeasuredHeight());
				this.infoBar.setVisibility(View.INVISIBLE);
			}
		}
	}


	/**
	 * Retry playback a few times before reporting the failure
	 * 
	 */
	@Override
	public boolean onError(Player player, int what, int extra) {
		
		// Non-DRM errors that come with a player are retried up to 3 times by resetting it and
		// reloading at the last position.
		completed = false;
		
		// retry non-drm player errors by reloading
		if (player != null && retryCount < 3 && !drm) {
			retryCount++;
			player.reset();
			
			reload();
			return true;
		}

		// A DRM error with a license URL and the values what 8, extra 0 goes to the listener to
		// retry, again up to 3 times.
		if (drm && drmLicenseUrl != null) {

			// let the listener retry this DRM error
			if (what == 8 && extra == 0 && retryCount < 3) {
				retryCount++;
				listener.onRetryRequested();
				return true;
			}
		}
		
		// Pinning the count at 3 keeps both retry branches from running on later errors; every
		// path returns true.
		retryCount = 3;
		listener.onPlaybackFailed();
		return true;
	}


	/**
	 * Set the play state for casting
	 * 
	 * @param playing is it playing?
	 */
	public void setCastingPlayState(boolean playing) {
		// ignoreChanges is held so setting the two buttons doesn't drive the cast player back.
		this.ignoreChanges = true;
		castingPlayButton.setPlaying(playing, true);
		largePlayButton.setPlaying(playing, true);
		this.ignoreChanges = false;
	}


	public long getCastPosition() {
		if (this.castPlayer != null) {
			return this.castPlayer.getApproximateStreamPosition();
		}
		return 0;
	}
	
	
	public VideoView getVideoView() {
		return videoView;
	}


	@Override
	public void onCompletion(Player player) {
		
		// Without DRM the buttons are reset, playback pauses and rewinds, and a download source
		// with no URL is prepared again with completed cleared.
		if (!drm) {
			play();
			videoView.seekTo(0);
			
			if (videoUrl == null) {
				completed = false;
				videoView.prepare(true);
			}
		} else {
			// With DRM the video is rewound, prepared and then loaded again from the stored URL or
			// download id.
			play();
			videoView.seekTo(0);
			videoView.prepare(true);

			if (videoUrl != null) {
				videoView.loadProtected(videoUrl, drm, drmLicenseUrl, drmKeyUrl);
			} else {
				videoView.loadDownload(videoId, drm);
			}
		}

		listener.onVideoCompleted();
	}


	public void showPausedState(boolean listenerUpdate) {
		// Both buttons are marked as playing, then playback starts without showing the controls.
		playToggleButton.setPlaying(true, true);
		largePlayButton.setPlaying(true, true);
		
		startPlayback(false, listenerUpdate);
	}


	/**
	 * Formats a time in milliseconds to a string
	 * 
	 * @param time time in milliseconds
	 * @return human readable time
	 */
	public String formatTime(long time) {
		
		// Splits the time into whole seconds, e.g. 3725000 ms gives 1 h 2 min 5 s with the hours
		// format, and 125000 ms gives 2 min 5 s with the plain one.
		int seconds = (int) (time / 1000);
		
		// format seconds
		int secs = seconds % 60;
		int mins = seconds / 60 % 60;
		int hrs = seconds / 3600;
		
		// include hours
		if (hrs > 0) {
			return String.format(
					timeWithHoursFormat, 
					hrs, mins, secs);
		} else {
			return String.format(
					timeFormat, 
					mins, secs);
		}
	}


	public long getCastDuration() {
		if (this.castPlayer != null) {
			return this.castPlayer.getStreamDuration();
		}
		return 0;
	}


	/**
	 * Start local playback
	 * @param listenerUpdate true to notify the listener
	 * @param show true to show the controls
	 * 
	 */
	private void startPlayback(boolean listenerUpdate, boolean show) {
		this.ignoreChanges = true;
		
		// restarting
		if (live && lastStartTime != 0) {
			// A live stream paused since its last start is reloaded instead of resumed.
			completed = false;
		}
		
		// start, load stream
		if (completed) {
			// completed, as set by onPrepared, means the source is ready, so start() is enough;
			// otherwise the URL or the download id is loaded.
			videoView.start();
		} else if (videoUrl != null) {
			videoView.loadProtected(videoUrl, drm, drmLicenseUrl, drmKeyUrl);
		} else {
			videoView.loadDownload(videoId, drm);
		}
		
		if (show) {
			showControls();
		}
		this.ignoreChanges = false;
		
		if (listenerUpdate) {
			listener.onPlayRequested();
		}
	}


	public void stop() {
		// Clearing lastStartTime means a later startPlayback of a live stream doesn't force a
		// reload for this stop.
		this.ignoreChanges = true;
		videoView.pause();
		lastStartTime = 0;
		
		showControls();
		playToggleButton.setPlaying(false, true);
		largePlayButton.setPlaying(false, true);
		
		this.ignoreChanges = false;
	}
	
	
	/**
	 * Update the progress
	 * 
	 * @param position the new position
	 */
	public void setProgress(int position) {
		seekBar.setProgress(position);
		// Once the duration is known the seek happens now; before that the position is kept and
		// onPrepared applies it, e.g. 250 with 120000 ms seeks to 30000.
		if (duration > 2) {
			videoView.seekTo((int) (this.duration * ((double) position / seekBar.getMax())));
			currentTimeText.setText(formatTime((long) (duration * ((double) position / seekBar.getMax()))));
		} else {
			pendingSeekPosition = position;
		}
	}


	public void setVideoUrl(String videoUrl, boolean prepare) {
		loadVideoUrl(videoUrl, prepare, false);
	}


	public void setVideoId(long videoId, boolean prepare, boolean drm) {
		this.drm = drm;
		
		// Non-DRM ids clear the stored license and key, so no later load passes them on.
		if (!drm) {
			this.drmLicenseUrl = null;
			this.drmKeyUrl = null;
		}
		
		// The id is stored even without preparing, so reload and startPlayback use the latest
		// id.
		this.videoId  = videoId;
		if (prepare) {
			this.completed = false;
			videoView.loadDownload(videoId, drm);
		}
	}


	/**
	 * Set the URL for the media and load if required
	 * 
	 * @param videoUrl url to load for playback
	 * @param prepare true to prepare resources
	 * @param drm does the URL point to DRM? 
	 */
	public void loadVideoUrl(String videoUrl, boolean prepare, boolean drm) {
		this.videoUrl = videoUrl;
		this.drm = drm;
		
		// Non-DRM URLs clear the stored license and key; loadProtectedVideo sets both before
		// calling this with drm true.
		if (!drm) {
			this.drmLicenseUrl = null;
			this.drmKeyUrl = null;
		}
		
		if (prepare) {
			this.completed = false;
			videoView.loadProtected(this.videoUrl, drm, drmLicenseUrl, drmKeyUrl);
		}
	}


	/**
	 * Set the URL for protected media and load if required
	 * 
	 * @param videoUrl url to load for playback
	 * @param prepare true to prepare resources
	 * @param licenseProxy the DRM license URL
	 * @param token the DRM key
	 */
	public void loadProtectedVideo(String videoUrl, boolean prepare, String licenseProxy, String token) {
		// The license and key are stored first because loadVideoUrl reads them when it prepares.
		this.drmLicenseUrl = licenseProxy;
		this.drmKeyUrl = token;
		loadVideoUrl(videoUrl, prepare, true);
	}


	public void setOverlayVisible(boolean visible) {
		// Hiding uses GONE, so the overlay takes no layout space.
		if (visible) {
			overlay.setVisibility(View.VISIBLE);
		} else {
			overlay.setVisibility(View.GONE);
		}
	}


	public void setSubTitle2(String text) {
		// Each subtitle is written to both the local and the casting info bar.
		subTitle2Text.setText(text);
		castingSubTitle2Text.setText(text);
	}


	public void setSubTitle1(String text) {
		// Each subtitle is written to both the local and the casting info bar.
		subTitle1Text.setText(text);
		castingSubTitle1Text.setText(text);
	}


	/**
	 * Attach a player for controlling casting
	 * 
	 * @param castPlayer the cast player
	 */
	public void attachCastPlayer(CastMediaController castPlayer) {
		
		// toggle UI
		hideControls();
		showCastingControls();
		
		// The previous controller's listeners are removed before the new one gets progress updates
		// every 1000 ms and status events.
		if (this.castPlayer != null) {
			this.castPlayer.removeProgressListener(castStateListener);
			this.castPlayer.removeStatusListener(castEventListener);
		}

		castPlayer.setProgressListener(castStateListener, 1000);
		castPlayer.setStatusListener(castEventListener);
		this.castPlayer = castPlayer;
	}
	
	/**
	 * Assigned in the constructor and toggled by setOverlayVisible.
	 */
	private View overlay;

	// check if there's a pending seek to the initial position
	int pendingSeekPosition;

	/**
	 * Timer for auto hiding controls
	 * 
	 */
	private Runnable autoHideRunnable = new ActionRunnable(this);

	/**
	 * Declared here but assigned in the constructor before the GestureDetector is built from it.
	 */
	private GestureDetector.SimpleOnGestureListener gestureListener;
}
