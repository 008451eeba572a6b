/*
 * Overlay view for a video player activity that shows a top bar with title and back button and a
 * bottom bar with play/pause, next/previous, lock, scale-mode, rotate and a seek bar, and turns
 * touch gestures on the video into seeking, volume, brightness and pinch zoom.
 * VideoControllerBuilder collects the activity, the PlayerControl callbacks, flags and icons;
 * building it inflates the layout, attaches the view to the parent and shows the bars at once. A
 * Handler drives two messages: HIDE slides the bars away 6 seconds after the last interaction, and
 * SHOW refreshes the time labels and seek bar once per second of playback while the bars are shown
 * and the player is playing. The fields shown, seeking, locked, touchMode, wasPlaying and
 * resumeOnRelease are shared between the touch code, the click listeners, the animations and the
 * handler.
 */
package ultimate.video.player.VideoPlayer;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Formatter;
import java.util.Locale;

import ultimate.video.player.Activities.VideoPlayerActivity;
import ultimate.video.player.R;
import ultimate.video.player.Utils.AnimationEndCallback;
import ultimate.video.player.Utils.AnimationSetupCallback;
import ultimate.video.player.Utils.AnimationStartCallback;
import ultimate.video.player.Utils.DisplayUtils;
import ultimate.video.player.Utils.FileSizeFormatter;
import ultimate.video.player.Utils.ViewAnimator;

public class VideoControllerView extends FrameLayout {
    private VideoPlayerActivity activity;
    private ViewGroup parent;
    private PlayerControl playerControl;
    private View controllerView;

    private TextView topTitle;
    private View topLayout, bottomLayout;
    private View centerLayout;
    private ImageButton pauseButton, lockButton, fullscreenButton;
    private ImageButton nextButton, previousButton;
    private ImageButton rotateButton;
    private ProgressBar volumeBrightnessBar;
    private TextView volumeBrightnessText;
    private ImageView volumeBrightnessIcon;
    private SeekBar seekBar;
    private TextView totalTimeView, currentTimeView, infoView;

    private StringBuilder formatBuilder;
    private Formatter formatter;

    /**
     * Indexed by scaleMode in FitModeClickListener; the chosen string is both passed to
     * PlayerControl.setScaleMode and shown as info text.
     */
    private String[] scaleModeNames = {"Fit Screen", "Crop", "Stretch", "100%"};
    /**
     * Read with the same index as scaleModeNames to set the fullscreen button's image when the
     * scale mode changes.
     */
    private int[] scaleModeIcons = {
            R.drawable.ic_crop,
            R.drawable.ic_stretch,
            R.drawable.ic_100,
            R.drawable.ic_fit_screen
    };

    private View.OnClickListener backListener = new BackClickListener();
    private View.OnClickListener fitModeListener = new FitModeClickListener();

    /**
     * Platform touch slop in pixels; it is the step size for gesture seeking and the dead zone for
     * pinch zoom.
     */
    private int touchSlop;
    /**
     * Volume and brightness at the moment a vertical gesture is picked; each move sets an absolute
     * level relative to these, and ACTION_UP resets both to -1.
     */
    private int startVolume;
    private float startBrightness;
    /**
     * Anchor of the active gesture once its mode is chosen; dx and dy are then measured from here
     * rather than from the down point, and seeking moves the anchor after every step.
     */
    private float touchStartX = -1f;
    private float touchStartY = -1f;
    /**
     * Step and resulting position of the last gesture seek, in the units of getCurrentPosition;
     * seekTarget is set back to -1 whenever a vertical gesture runs.
     */
    private float seekDelta = -1f;
    private float seekTarget = -1f;
    /**
     * Carries the HIDE and SHOW messages; see ControllerHandler.
     */
    private Handler messageHandler = new ControllerHandler(this);
    /**
     * Separate handler so that clearing the pending info fade never cancels HIDE or SHOW messages.
     */
    private Handler hideInfoHandler = new Handler();

    /**
     * Becomes true when the show animation starts and false only when the hide animation ends.
     */
    private boolean shown;
    /**
     * True while the user drags the seek bar; updateProgress then leaves the views alone and the
     * SHOW loop stops rescheduling.
     */
    private boolean seeking;
    private AudioManager audioManager;
    private int volumeMax, brightnessMax;
    /**
     * One of the MotionState values; set on ACTION_DOWN, chosen during ACTION_MOVE, and back to
     * TOUCH_NONE on ACTION_UP.
     */
    private int touchMode;
    private ViewConfiguration viewConfiguration;
    /**
     * Point of ACTION_DOWN, used to measure travel until a gesture mode is chosen.
     */
    private float downX = -1f;
    private float downY = -1f;
    /**
     * While true, onTouchEvent ignores gestures and setControlsVisible(true) has hidden the
     * playback widgets.
     */
    private boolean locked = false;
    /**
     * Set to true when the pause button paused playback and to false when it started it; the
     * auto-resume after a gesture seek or a seek-bar drag happens only while this is false.
     */
    private boolean wasPlaying = false;
    private String title;

    private View.OnClickListener lockListener = new LockClickListener();
    private View.OnClickListener nextListener = new NextClickListener();
    private View.OnClickListener pauseListener = new PauseClickListener();
    private View.OnClickListener previousListener = new PreviousClickListener();
    private View.OnClickListener rotateListener = new RotateClickListener();

    /**
     * Index of the next scale mode to apply; starting at 1, clicks apply indices 1, 2, 3, 0, 1 and
     * so on.
     */
    private int scaleMode = 1;
    /**
     * Pointer spacing at the previous pinch event, so each move is compared with the one before
     * it.
     */
    private float lastPinchDistance;
    /**
     * Set by seekByGesture, which pauses the player; ACTION_UP clears it and restarts playback.
     */
    private boolean resumeOnRelease = false;
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBarListener();
    private boolean seekEnabled, volumeEnabled, brightnessEnabled;
    private int backIcon, unlockIcon, pauseIcon, playIcon, lockIcon, nextIcon, previousIcon;
    private SurfaceView surfaceView;

    /**
     * The builder's activity must be a VideoPlayerActivity, because it is cast here and later used
     * for playNext and playPrevious.
     */
    public VideoControllerView(VideoControllerBuilder builder) {
        super(builder.activity);
        activity = (VideoPlayerActivity) builder.activity;
        playerControl = builder.control;
        title = builder.title;
        seekEnabled = builder.enableSeek;
        volumeEnabled = builder.enableVolume;
        brightnessEnabled = builder.enableBrightness;
        backIcon = builder.backIcon;
        pauseIcon = builder.pauseIcon;
        playIcon = builder.playIcon;
        unlockIcon = builder.unlockIcon;
        lockIcon = builder.lockIcon;
        nextIcon = builder.nextIcon;
        previousIcon = builder.previousIcon;
        surfaceView = builder.surfaceView;
        // Forces manual brightness mode so that the window-level brightness set by gestures takes
        // effect; writing this system setting requires the app to be allowed to modify system
        // settings.
        Settings.System.putInt(activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // Seeds the window brightness from the system brightness, which is on a 0 to 255 scale, so
        // 128 becomes about 0.502; adjustBrightness later reads this fraction as a 0 to 100 level.
        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.screenBrightness = Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
            activity.getWindow().setAttributes(lp);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // Must run before showControls because it inflates and binds every view that showControls
        // and updateProgress touch.
        setAnchorView(builder.parent);
        showControls();
    }

    /**
     * With full true, the lock icon is shown, the bottom bar background turns transparent and the
     * playback widgets are hidden; INVISIBLE keeps their layout space, while the rotate button is
     * GONE and frees its space.
     */
    private void setControlsVisible(boolean full) {
        if (full) {
            bottomLayout.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
            lockButton.setImageResource(lockIcon);
            pauseButton.setVisibility(INVISIBLE);
            fullscreenButton.setVisibility(INVISIBLE);
            nextButton.setVisibility(INVISIBLE);
            previousButton.setVisibility(INVISIBLE);
            seekBar.setVisibility(INVISIBLE);
            currentTimeView.setVisibility(INVISIBLE);
            totalTimeView.setVisibility(INVISIBLE);
            rotateButton.setVisibility(GONE);
        } else {
            bottomLayout.setBackgroundColor(getResources().getColor(R.color.colorblue));
            lockButton.setImageResource(unlockIcon);
            pauseButton.setVisibility(VISIBLE);
            fullscreenButton.setVisibility(VISIBLE);
            nextButton.setVisibility(VISIBLE);
            previousButton.setVisibility(VISIBLE);
            seekBar.setVisibility(VISIBLE);
            currentTimeView.setVisibility(VISIBLE);
            totalTimeView.setVisibility(VISIBLE);
            rotateButton.setVisibility(VISIBLE);
        }
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Set the view that acts as the anchor for the control view.
     *
     * @param view The view to which to anchor the controller when it is visible.
     */
    private void setAnchorView(ViewGroup view) {
        // Stored so that showControls and hideControls can act; both do nothing while parent is
        // null.
        parent = view;
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // Clearing the children first means anchoring again replaces the inflated controller
        // instead of stacking a second copy.
        removeAllViews();
        View v = createControllerView();
        addView(v, frameParams);
        initVolume();
    }

    /**
     * AudioManager and volumeMax are only set when volume gestures are enabled; every path that
     * uses them first checks volumeEnabled.
     */
    private void initVolume() {
        if (volumeEnabled) {
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Create the view that holds the widgets that control playback.
     *
     * @return The controller view.
     */
    private View createControllerView() {
        // Inflated with no root, so its layout params come from the addView call in setAnchorView.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        controllerView = inflater.inflate(R.layout.media_controll, null);
        bindViews();
        return controllerView;
    }

    /**
     * Looks up every widget in the inflated layout and wires the listeners; most are null-checked,
     * but the back button and the views used directly elsewhere are expected to exist in the
     * layout.
     */
    private void bindViews() {
        topLayout = controllerView.findViewById(R.id.layout_top);
        topTitle = (TextView) controllerView.findViewById(R.id.top_title);
        rotateButton = (ImageButton) controllerView.findViewById(R.id.ib_rotation);
        centerLayout = controllerView.findViewById(R.id.layout_center);
        // Hidden until a volume or brightness gesture shows it; ACTION_UP hides it again.
        centerLayout.setVisibility(GONE);
        volumeBrightnessText = (TextView) controllerView.findViewById(R.id.tv_volume_brightness);
        volumeBrightnessBar = (ProgressBar) controllerView.findViewById(R.id.prg_volume_brightness);
        volumeBrightnessIcon = (ImageView) controllerView.findViewById(R.id.iv_volume_brightness);
        infoView = (TextView) controllerView.findViewById(R.id.tv_info);
        bottomLayout = controllerView.findViewById(R.id.layout_bottom);
        pauseButton = (ImageButton) controllerView.findViewById(R.id.bottom_pause);
        lockButton = (ImageButton) controllerView.findViewById(R.id.bottom_lock);
        nextButton = (ImageButton) controllerView.findViewById(R.id.bottom_next);
        previousButton = (ImageButton) controllerView.findViewById(R.id.bottom_previous);
        fullscreenButton = (ImageButton) controllerView.findViewById(R.id.bottom_fullscreen);
        seekBar = (SeekBar) controllerView.findViewById(R.id.bottom_seekbar);

        viewConfiguration = ViewConfiguration.get(activity);
        touchSlop = viewConfiguration.getScaledTouchSlop();

        if (rotateButton != null) {
            rotateButton.setOnClickListener(rotateListener);
        }
        ImageButton backButton = (ImageButton) controllerView.findViewById(R.id.top_back);
        backButton.setImageResource(backIcon);
        backButton.setOnClickListener(backListener);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(nextListener);
        }

        if (previousButton != null) {
            previousButton.setOnClickListener(previousListener);
        }

        if (lockButton != null) {
            lockButton.setOnClickListener(lockListener);
        }

        if (fullscreenButton != null) {
            fullscreenButton.setOnClickListener(fitModeListener);
        }

        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(seekBarListener);
            // The seek bar works in parts per thousand of the duration; updateProgress and
            // SeekBarListener both convert on this 0 to 1000 scale.
            seekBar.setMax(1000);
        }

        totalTimeView = (TextView) controllerView.findViewById(R.id.bottom_time);
        currentTimeView = (TextView) controllerView.findViewById(R.id.bottom_time_current);
        formatBuilder = new StringBuilder();
        // The formatter writes into formatBuilder, which formatTime empties before every use.
        formatter = new Formatter(formatBuilder, Locale.getDefault());
    }

    /**
     * Show the controller on screen. It will go away
     * automatically after 6 seconds of inactivity.
     */
    public void showControls() {
        // The slide-in animation only runs when the bars are hidden; repeated calls while shown
        // just refresh the progress and restart the hide timer.
        if (!shown && parent != null) {
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            // The controller attaches itself only when the parent holds exactly two children; with
            // any other count it is not added here.
            if (parent.getChildCount() == 2) {
                parent.addView(this, frameParams);
            }

            ViewAnimator.animate(topLayout)
                    .whenReady(new ShowAnimationListener());
        }
        // Runs on every call, so each button press refreshes the labels and seek bar right away.
        updateProgress();
        if (pauseButton != null) {
            pauseButton.requestFocus();
        }
        // Drops any pending HIDE and queues a new one, so each interaction pushes hiding back to 6
        // seconds after the latest one instead of stacking timers; the message is obtained first
        // but is not queued yet, so removeMessages does not touch it.
        Message msg = messageHandler.obtainMessage(Operation.HIDE);
        messageHandler.removeMessages(Operation.HIDE);
        messageHandler.sendMessageDelayed(msg, 6000);
        updatePlayPauseIcon();
        // Starts a progress refresh; the handler only keeps rescheduling it while shown is true
        // and the player is playing.
        messageHandler.sendEmptyMessage(Operation.SHOW);
    }

    /**
     * Animate the controller off the screen.
     */
    private void hideControls() {
        // Slides the top bar up by its own height and the bottom bar down by its own height over
        // 300 ms; shown stays true until HideAnimationListener runs at the end.
        if (parent != null) {
            ViewAnimator.animate(topLayout).newAnimation().translationY(-topLayout.getHeight()).duration(300L)
                    .andAnimate(bottomLayout).translationY(bottomLayout.getHeight()).duration(300L)
                    .onStop(new HideAnimationListener());
        }
    }

    /**
     * Rewinds to the start and shows the play icon; it uses the seek bar, pause button and player
     * without null checks, so it needs the views bound and a player set.
     */
    public void reset() {
        seekBar.setProgress(0);
        pauseButton.setImageResource(playIcon);
        playerControl.seekTo(0);
    }

    /**
     * @return True if the controller is currently showing.
     */
    public boolean isShowing() {
        return shown;
    }

    /**
     * Shows the text at full opacity and schedules a fade 500 ms later; cancelling earlier
     * callbacks means rapid calls, such as during a seek gesture, keep the text visible until 500
     * ms after the last one.
     */
    public void showInfo(String text) {
        infoView.setVisibility(VISIBLE);
        // Restores opacity because HideInfoRunnable fades the view to alpha 0 before hiding it.
        infoView.setAlpha(1);
        infoView.setText(text);
        hideInfoHandler.removeCallbacksAndMessages(null);
        hideInfoHandler.postDelayed(new HideInfoRunnable(), 500);
    }

    /**
     * Builds "position / duration" text by passing each number as a decimal string to
     * FileSizeFormatter.format.
     */
    private String formatPosition(int position, int duration) {
        return FileSizeFormatter.format(position + "") + " / " + FileSizeFormatter.format(duration + "");
    }

    /**
     * When shown, replaces the pending 6-second HIDE with one 100 ms away, so a tap hides the bars
     * almost at once.
     */
    public void toggleControlsVisibility() {
        if (isShowing()) {
            Message msg = messageHandler.obtainMessage(Operation.HIDE);
            messageHandler.removeMessages(Operation.HIDE);
            messageHandler.sendMessageDelayed(msg, 100);
        } else {
            showControls();
        }
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise; does nothing until the view,
     * button and player are all set.
     */
    public void updatePlayPauseIcon() {
        if (controllerView != null && pauseButton != null && playerControl != null) {
            pauseButton.setImageResource(playerControl.isPlaying() ? pauseIcon : playIcon);
        }
    }

    /**
     * Gesture state machine: ACTION_DOWN records the point, ACTION_MOVE picks seek, volume or
     * brightness once travel passes 100 px and then applies changes, a second pointer starts a
     * pinch, and ACTION_UP treats a touch that picked no mode as a tap and clears the gesture
     * state.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here leaves the touch unconsumed, so no gesture or tap toggle happens
        // while locked.
        if (locked)
            return false;
        // Masking strips the pointer index bits, so a second finger arrives as
        // ACTION_POINTER_DOWN.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch starts without a mode; the previous gesture's anchor stays until
                // a new mode is chosen.
                downX = event.getX();
                downY = event.getY();
                touchMode = MotionState.TOUCH_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                // Handle for slide
                float dx = 0f;
                float dy = 0f;
                // Before a mode is chosen, travel is measured from the down point; afterwards it
                // is measured from the moving anchor.
                if (touchMode == MotionState.TOUCH_NONE) {
                    dx = event.getX() - downX;
                    dy = event.getY() - downY;
                } else {
                    dx = event.getX() - touchStartX;
                    dy = event.getY() - touchStartY;
                }

                // Horizontal travel is checked first, so a move past 100 px on both axes becomes a
                // seek; with seeking disabled the mode is still set, so the rest of this touch
                // does nothing.
                if (touchMode == MotionState.TOUCH_NONE && Math.abs(dx) > 100) {
                    touchMode = MotionState.TOUCH_SEEK;
                    if (!seekEnabled)
                        return false;
                    touchStartX = event.getX();
                    touchStartY = event.getY();
                } else if (touchMode == MotionState.TOUCH_NONE &&
                        Math.abs(dy) > 100) {
                    touchStartX = event.getX();
                    touchStartY = event.getY();
                    if (event.getRawX() >= DisplayUtils.getScreenWidth(activity, "pixel") / 2f) {
                        touchMode = MotionState.TOUCH_VOLUME;
                        if (!volumeEnabled)
                            return false;
                        volumeBrightnessBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progress_bar_volume));
                        volumeBrightnessIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_volume));
                        startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    }
                    if (event.getRawX() < DisplayUtils.getScreenWidth(activity, "pixel") / 2f) {
                        touchMode = MotionState.TOUCH_BRIGHTNESS;
                        if (!brightnessEnabled)
                            return false;
                        volumeBrightnessBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.progress_bar_brightness));
                        volumeBrightnessIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_brightness));
                        // Brightness is handled on a 0 to 100 scale, so a window brightness of 0.5
                        // gives a starting level of 50.
                        brightnessMax = 100;
                        startBrightness = activity.getWindow().getAttributes().screenBrightness * 100;
                    }
                }

                // Seeks in steps: once dx passes touchSlop, it seeks by dx and moves the anchor to
                // half a slop behind the finger; with slop 16 the anchor sits 8 px back, so the
                // next step fires after about 9 more pixels.
                if (touchMode == MotionState.TOUCH_SEEK && seekEnabled) {
                    int delta = touchSlop;
                    if (dx > delta) {
                        // Right
                        seekByGesture(dx, Direction.FORWARD);
                        touchStartX = event.getX() - delta / 2;
                    } else if (dx < -delta) {
                        // Left
                        seekByGesture(-dx, Direction.REWIND);
                        touchStartX = event.getX() + delta / 2;
                    }
                } else if (touchMode == MotionState.TOUCH_VOLUME || touchMode == MotionState.TOUCH_BRIGHTNESS
                        || (event.getPointerCount() == 2 && touchMode == MotionState.TOUCH_PINCH)) {
                    if (touchMode == MotionState.TOUCH_PINCH) {
                        if (isLocked()) {
                            return false;
                        }
                        // Spacing that grew by more than touchSlop since the last event requests
                        // "z_in" and spacing that shrank by more requests "z_out"; smaller changes
                        // also pass "z_in".
                        float distance = pointerSpacing(event, 0, 1);
                        playerControl.setZoomMode(distance - lastPinchDistance > touchSlop ? "z_in" :
                                (distance - lastPinchDistance < -touchSlop ? "z_out" : "z_in"));
                        // Updated on every move so each decision compares consecutive events, not
                        // the start of the pinch.
                        lastPinchDistance = distance;
                    } else {
                        // Clears the seek target; vertical gestures never seek.
                        seekTarget = -1f;
                        if (touchMode == MotionState.TOUCH_VOLUME && volumeEnabled) {
                            // A downward move (dy > 0) passes direction 4, which the adjust
                            // methods negate, so dragging down lowers the level and dragging up
                            // raises it.
                            if (dy > 0) {
                                adjustVolume(dy, 4);
                            } else {
                                adjustVolume(-dy, 3);
                            }
                        } else if (touchMode == MotionState.TOUCH_BRIGHTNESS && brightnessEnabled) {
                            if (dy > 0) {
                                adjustBrightness(dy, 4);
                            } else {
                                adjustBrightness(-dy, 3);
                            }
                        }
                    }
                }
                break;
            // A touch that stayed within 100 px never chose a mode and counts as a tap.
            case MotionEvent.ACTION_UP:
                if (touchMode == MotionState.TOUCH_NONE) {
                    toggleControlsVisibility();
                    Log.d("on,Touch..", "Click...");
                }
                // Finger lift the screen
                touchMode = MotionState.TOUCH_NONE;
                // Reset status
                startVolume = -1;
                startBrightness = -1;
                centerLayout.setVisibility(GONE);
                // After a gesture seek paused the player, playback resumes on release unless the
                // user had paused with the pause button.
                if (resumeOnRelease) {
                    resumeOnRelease = false;
                    if (!wasPlaying) {
                        playerControl.start();
                    }
                }
                break;
            // A second finger starts a pinch only if no other gesture has been chosen yet, and
            // records the starting spacing.
            case MotionEvent.ACTION_POINTER_DOWN:
                // Double finger zoom
                if (touchMode == MotionState.TOUCH_NONE) {
                    touchMode = MotionState.TOUCH_PINCH;
                    lastPinchDistance = pointerSpacing(event, 0, 1);
                }
                break;
        }
        // Consuming the event keeps the following MOVE and UP events coming to this view.
        return true;
    }

    /***
     * Return the distance between two pointers of the event.
     */
    public float pointerSpacing(MotionEvent event, int index1, int index2) {
        // Returns 0 when fewer than two pointers are down; otherwise the straight-line distance,
        // such as 50 for offsets of 30 and 40.
        if (event.getPointerCount() < 2)
            return 0f;
        float x = event.getX(index1) - event.getX(index2);
        float y = event.getY(index1) - event.getY(index2);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Also enables or disables the pause button and the seek bar, which are children and would
     * otherwise not follow.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (pauseButton != null) {
            pauseButton.setEnabled(enabled);
        }
        if (seekBar != null) {
            seekBar.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    /**
     * Swaps the player and refreshes the icon to match its current playing state.
     */
    public void setMediaPlayerControlListener(PlayerControl mediaPlayerControlListener) {
        playerControl = mediaPlayerControlListener;
        updatePlayPauseIcon();
    }

    /**
     * Takes effect on the next updateProgress, which writes the title into the top bar.
     */
    public void setVideoTitle(String title) {
        this.title = title;
    }

    /**
     * All gestures start enabled, the icons start at the bundled drawables and the title is empty;
     * the activity passed here must be a VideoPlayerActivity.
     */
    public static class VideoControllerBuilder {
        private Activity activity;
        private PlayerControl control;
        private ViewGroup parent;
        private String title;
        private boolean enableBrightness = true, enableVolume = true, enableSeek = true;
        private int backIcon, pauseIcon, lockIcon, unlockIcon, playIcon;
        private int nextIcon, previousIcon;
        private SurfaceView surfaceView;

        public VideoControllerBuilder(Activity activity, PlayerControl control) {
            this.activity = activity;
            this.control = control;
            backIcon = R.drawable.ic_back;
            unlockIcon = R.drawable.ic_lock_open;
            nextIcon = R.drawable.ic_next;
            pauseIcon = R.drawable.ic_pause;
            playIcon = R.drawable.ic_play;
            previousIcon = R.drawable.ic_previous;
            lockIcon = R.drawable.ic_lock;
            title = "";
        }

        /**
         * Building also inflates the layout, attaches the view to the parent when it holds two
         * children, and starts showing the bars.
         */
        public VideoControllerView build(ViewGroup parent) {
            this.parent = parent;
            return new VideoControllerView(this);
        }

        public VideoControllerBuilder setEnableBrightness(boolean enableBrightness) {
            this.enableBrightness = enableBrightness;
            return this;
        }

        public VideoControllerBuilder setEnableVolume(boolean enableVolume) {
            this.enableVolume = enableVolume;
            return this;
        }

        public VideoControllerBuilder setEnableSeek(boolean enableSeek) {
            this.enableSeek = enableSeek;
            return this;
        }

        public VideoControllerBuilder setSurfaceView(SurfaceView surfaceView) {
            this.surfaceView = surfaceView;
            return this;
        }

        public VideoControllerBuilder setTitle(String title) {
            this.title = title;
            return this;
        }
    }

    /***
     * Callbacks through which the controller drives the player.
     */
    public interface PlayerControl {
        void start();

        void pause();

        boolean isAtEnd();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        void toggleOrientation();

        void onBack();

        /**
         * Receives one of the scaleModeNames strings from FitModeClickListener.
         */
        void setScaleMode(String scaleMode);

        /**
         * Receives "z_in" or "z_out" from the pinch gesture.
         */
        void setZoomMode(String zoomMode);

    }

    /**
     * Holds the view only through a weak reference, so delayed messages still in the queue do not
     * keep it alive; messages are dropped once it is gone or no player is set.
     */
    private static class ControllerHandler extends Handler {

        private final WeakReference<VideoControllerView> ownerRef;

        ControllerHandler(VideoControllerView owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoControllerView owner = ownerRef.get();
            if (owner == null || owner.playerControl == null) {
                return;
            }
            int pos;
            switch (msg.what) {
                case Operation.HIDE:
                    owner.hideControls();
                    break;
                case Operation.SHOW:
                    pos = owner.updateProgress();
                    if (!owner.seeking && owner.shown && owner.playerControl.isPlaying()) {
                        msg = obtainMessage(Operation.SHOW);
                        // Reschedules to the next whole second of playback: at position 12345 the
                        // delay is 1000 - 345 = 655 ms, landing at 13000; the loop stops when
                        // seeking, hidden or paused.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    }

    class BackClickListener implements OnClickListener {
        BackClickListener() {
        }

        @Override
        public void onClick(View v) {
            playerControl.onBack();
        }
    }

    /***
     * Listener of SeekBar change events
     */
    class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (playerControl == null || !fromUser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            // Converts the 0 to 1000 progress to a position in long arithmetic to avoid overflow:
            // duration 90000 and progress 250 give 22500. The player seeks live while the thumb
            // moves.
            long duration = playerControl.getDuration();
            long newposition = (duration * progress) / 1000L;
            playerControl.seekTo((int) newposition);
            if (currentTimeView != null)
                currentTimeView.setText(formatTime((int) newposition));
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // Keeps the bars up and stops the refresh loop so it does not move the thumb under the
            // finger.
            showControls();
            seeking = true;
            messageHandler.removeMessages(Operation.SHOW);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // Resumes playback unless the pause button had paused it, then restarts the refresh
            // loop.
            seeking = false;
            if (!wasPlaying)
                playerControl.start();
            showControls();
            messageHandler.sendEmptyMessage(Operation.SHOW);
        }
    }

    /**
     * Marks the bars hidden only after the slide-out finishes and stops the refresh loop.
     */
    class HideAnimationListener implements AnimationEndCallback {
        @Override
        public void onEnd() {
            messageHandler.removeMessages(Operation.SHOW);
            shown = false;
        }
    }

    /**
     * Playback switching is done by the activity; showControls then refreshes the labels and
     * restarts the hide timer.
     */
    class NextClickListener implements OnClickListener {
        NextClickListener() {
        }

        @Override
        public void onClick(View v) {
            activity.playNext();
            showControls();
        }
    }

    class PauseClickListener implements OnClickListener {
        PauseClickListener() {
        }

        @Override
        public void onClick(View v) {
            togglePlayPause();
            showControls();
        }
    }

    class PreviousClickListener implements OnClickListener {
        PreviousClickListener() {
        }

        @Override
        public void onClick(View v) {
            activity.playPrevious();
            showControls();
        }
    }

    /**
     * Slides the top bar down from above and the bottom bar up from below over 300 ms.
     */
    class ShowAnimationListener implements AnimationSetupCallback {
        @Override
        public void onReady(ViewAnimator animator) {
            animator.newAnimation().translationYFromTo(-topLayout.getHeight(), 0f).duration(300L)
                    .andAnimate(bottomLayout).translationYFromTo(bottomLayout.getHeight(), 0f).duration(300L)
                    .onStart(new ShowAnimationEndListener());
        }

        class ShowAnimationEndListener implements AnimationStartCallback {
            @Override
            public void onStart() {
                // shown becomes true as the animation starts; this SHOW starts the refresh loop,
                // which the handler only keeps going while shown is true.
                shown = true;
                messageHandler.sendEmptyMessage(Operation.SHOW);
            }
        }
    }

    class LockClickListener implements OnClickListener {
        LockClickListener() {
        }

        @Override
        public void onClick(View v) {
            toggleLock();
            showControls();
        }
    }

    class RotateClickListener implements OnClickListener {
        RotateClickListener() {
        }

        @Override
        public void onClick(View v) {
            rotateScreen();
            showControls();
        }
    }

    /**
     * Pausing records wasPlaying as true, so the auto-resume after gestures and seek-bar drags is
     * skipped while the user has paused.
     */
    private void togglePlayPause() {
        if (playerControl != null) {
            if (playerControl.isPlaying()) {
                playerControl.pause();
                wasPlaying = true;
            } else {
                playerControl.start();
                wasPlaying = false;
            }
            updatePlayPauseIcon();
        }
    }

    private void rotateScreen() {
        if (playerControl != null) {
            playerControl.toggleOrientation();
        }
    }

    /**
     * Pauses the player and flags resumeOnRelease, then seeks relative to the current position and
     * shows "target / duration" as info text.
     */
    private void seekByGesture(float distance, int direction) {
        resumeOnRelease = true;
        playerControl.pause();
        // When the duration is at most 60, the full screen width maps to the whole duration;
        // otherwise it maps to 80000, so a 54 px drag on a 1080 px screen moves 4000.
        if (playerControl.getDuration() <= 60) {
            seekDelta = (playerControl.getDuration() * distance) / DisplayUtils.getScreenWidth(activity, "pixel");
        } else {
            seekDelta = (80000 * distance) / DisplayUtils.getScreenWidth(activity, "pixel");
        }
        if (direction == Direction.REWIND) {
            seekDelta *= -1;
        }
        // The target is clamped to 0 and to the duration before seeking.
        seekTarget = playerControl.getCurrentPosition() + seekDelta;
        if (seekTarget < 0) {
            seekTarget = 0;
        } else if (seekTarget > playerControl.getDuration()) {
            seekTarget = playerControl.getDuration();
        }
        playerControl.seekTo((int) seekTarget);
        updateProgress();
        showInfo(formatPosition((int) seekTarget, playerControl.getDuration()));
    }

    /**
     * Half the screen height of travel covers the full volume range: on a 1920 px screen with
     * volumeMax 15, a 192 px upward drag gives 15 * 192 / 960 = 3 steps above startVolume.
     */
    private void adjustVolume(float distance, int direction) {
        centerLayout.setVisibility(VISIBLE);
        // Control volume & brightness: Full sliding distance is full screen half
        float delta = (volumeMax * distance) / (DisplayUtils.getScreenHeight(activity, "pixel") / 2f);
        if (direction == 4) {
            delta = -delta;
        }
        // The int cast truncates toward zero, so small drags change nothing until they reach a
        // whole step.
        int goalVolume = (int) delta + startVolume;
        if (goalVolume < 0) {
            goalVolume = 0;
        } else if (goalVolume > volumeMax) {
            goalVolume = volumeMax;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, goalVolume, 0);
        // The bar shows the volume rescaled to 0 to 15, whatever volumeMax is; flag 0 sets the
        // volume without platform UI or sound.
        volumeBrightnessBar.setProgress(goalVolume * 15 / volumeMax);
        volumeBrightnessText.setText(MessageFormat.format("{0}", goalVolume));
    }

    /**
     * @param distance Slide distance
     * @param direction Slide direction
     */
    private void adjustBrightness(float distance, int direction) {
        centerLayout.setVisibility(VISIBLE);
        // Half the screen height covers the full 0 to 100 range: from 50, a 480 px upward drag on
        // a 1920 px screen adds 50 and reaches 100.
        float delta = (brightnessMax * distance) / (DisplayUtils.getScreenHeight(activity, "pixel") / 2f);
        if (direction == 4) {
            delta = -delta;
        }
        // Clamped to 0 to 100 before being applied as a window brightness fraction.
        int goalBrightness = (int) (startBrightness + delta);
        if (goalBrightness < 0) {
            goalBrightness = 0;
        } else if (goalBrightness > brightnessMax) {
            goalBrightness = brightnessMax;
        }
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = goalBrightness / 100f;
        activity.getWindow().setAttributes(lp);
        // The bar shows the brightness fraction on a 0 to 15 scale.
        volumeBrightnessBar.setProgress((int) (lp.screenBrightness * 15));
        // The text shows the change from the starting level, not the resulting level.
        volumeBrightnessText.setText(MessageFormat.format("{0}", (int) delta));
    }

    /**
     * Returns the current position for the handler's one-second alignment, or 0 without touching
     * any view while the user drags the seek bar or no player is set.
     */
    private int updateProgress() {
        if (playerControl == null || seeking) {
            return 0;
        }

        int position = playerControl.getCurrentPosition();
        int duration = playerControl.getDuration();
        if (seekBar != null) {
            // Skipped when the duration is not positive to avoid dividing by zero; position 30000
            // of 120000 gives progress 250.
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                seekBar.setProgress((int) pos);
            }
            int percent = playerControl.getBufferPercentage();
            // Buffer percent times 10 puts it on the same 0 to 1000 scale as the main progress.
            seekBar.setSecondaryProgress(percent * 10);
        }

        if (totalTimeView != null)
            totalTimeView.setText(formatTime(duration));
        if (currentTimeView != null) {
            currentTimeView.setText(formatTime(position));
            // At the end of playback the current-time label shows the duration, so both labels
            // match.
            if (playerControl.isAtEnd()) {
                currentTimeView.setText(formatTime(duration));
            }
        }
        topTitle.setText(title);
        return position;
    }

    /**
     * Turns milliseconds into H:MM:SS when at least an hour, otherwise MM:SS: 3725000 gives
     * 1:02:05 and 65000 gives 01:05.
     */
    private String formatTime(int time) {
        int totalSeconds = time / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        formatBuilder.setLength(0);
        return hours > 0
                ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Flips the lock and shows or hides the playback widgets to match; does nothing until the
     * views and player are set.
     */
    private void toggleLock() {
        if (controllerView != null && fullscreenButton != null && playerControl != null) {
            if (locked) {
                locked = false;
                setControlsVisible(false);
            } else {
                locked = true;
                setControlsVisible(true);
            }
        }
    }

    /**
     * Applies the mode at the current index, then advances the index, wrapping from 3 back to 0.
     */
    class FitModeClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (scaleMode < 4) {
                playerControl.setScaleMode(scaleModeNames[scaleMode]);
                fullscreenButton.setImageResource(scaleModeIcons[scaleMode]);
                showInfo(scaleModeNames[scaleMode]);
            }
            // Same result as scaleMode + 1 below 3 and 0 at 3, so the index stays within 0 to 3.
            scaleMode = scaleMode == 3 ? 0 : ++scaleMode;
            showControls();
        }
    }

    /**
     * Fades the info text to alpha 0 over 200 ms and then removes it from layout; showInfo
     * restores alpha before showing the next message.
     */
    class HideInfoRunnable implements Runnable {
        @Override
        public void run() {
            ViewAnimator.animate(infoView)
                    .newAnimation().alpha(0f)
                    .duration(200L)
                    .onStop(new HideInfoAnimationListener());
        }

        class HideInfoAnimationListener implements AnimationEndCallback {
            @Override
            public void onEnd() {
                infoView.setVisibility(GONE);
            }
        }
    }

    /** Message codes for the controller handler. */
    private static final class Operation {
        static final int HIDE = 1;
        static final int SHOW = 2;
    }

    /** Gesture modes tracked while the finger is down. */
    private static final class MotionState {
        static final int TOUCH_NONE = -1;
        static final int TOUCH_SEEK = 0;
        static final int TOUCH_VOLUME = 1;
        static final int TOUCH_BRIGHTNESS = 2;
        static final int TOUCH_PINCH = 3;
    }

    /** Direction of a horizontal seek gesture. */
    private static final class Direction {
        /**
         * Used only by seekByGesture; adjustVolume and adjustBrightness take the values 3 and 4
         * instead, where 4 means decrease.
         */
        static final int FORWARD = 1;
        static final int REWIND = 2;
    }
}
