/*
 * Plays local video full screen with a MediaPlayer drawn on a ResizeSurfaceView, driven by a
 * VideoControllerView through the PlayerControl callbacks this class implements. onCreate only
 * resolves the first URI, from a serialized playlist plus index or from the intent data, and
 * registers for surface events; the player is built in surfaceCreated once a surface exists.
 * preparePlayer, shared with playlist navigation, releases any old player, creates the controller
 * on first use and prepares the new source, and onPrepared records the video size, picks an
 * orientation and starts playback. videoWidth, videoHeight and scaleMode feed every later resize.
 */
package ultimate.video.player.Activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.media.VideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ultimate.video.player.R;
import ultimate.video.player.Utils.MediaUtils;
import ultimate.video.player.Utils.DisplayUtils;
import ultimate.video.player.VideoPlayer.ResizeSurfaceView;
import ultimate.video.player.VideoPlayer.VideoControllerView;

public class VideoPlayerActivity
        extends Activity
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, VideoControllerView.PlayerControl {
    private ResizeSurfaceView surfaceView;
    private MediaPlayer mediaPlayer;
    private VideoControllerView controller;
    private RelativeLayout container;
    private ProgressBar loadingBar;

    /**
     * initialUri is kept from onCreate; currentUri is what preparePlayer plays, and it changes on
     * each playlist move.
     */
    private Uri initialUri;
    private Uri currentUri;

    /**
     * Set by onCompletion and cleared when playback starts again; the controller reads it through
     * isAtEnd.
     */
    private boolean completed;
    /**
     * Both stay 0 until onPrepared, and the resize callbacks skip work while either is 0.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Passed to adjustSize and adjustZoom; the controller changes it through setScaleMode.
     */
    private String scaleMode = "Fit Screen";
    /**
     * Stays empty when the activity was opened with a plain URI, so playNext and playPrevious then
     * do nothing.
     */
    private List<VideoItem> playlist = new ArrayList<>();
    private String currentPath;
    private String currentTitle;
    private int currentIndex;

    private void findViews() {
        surfaceView = (ResizeSurfaceView) findViewById(R.id.videoSurface);
        container = (RelativeLayout) findViewById(R.id.video_container);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
    }

    /**
     * Needs currentIndex within playlist; the controller keeps its view and only its title changes
     * before the new source is prepared.
     */
    private void loadCurrentVideo() {
        currentPath = playlist.get(currentIndex).getPath();
        currentTitle = playlist.get(currentIndex).getTitle();
        currentUri = MediaUtils.getFileUri(this, new File(currentPath));
        controller.setVideoTitle(currentTitle);
        preparePlayer();
    }

    /**
     * reset returns the player to idle before release; nulling the field is what the null checks
     * in the control methods rely on.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Listeners and the display are attached after prepare(), which runs synchronously on the
     * calling thread. If setDataSource or prepare throws, the error is printed and the listeners
     * are still attached.
     */
    private void preparePlayer() {
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnVideoSizeChangedListener(this);
        if (controller == null) {
            // Built once with brightness, volume and seek gestures enabled; later videos call
            // reset on it instead.
            controller = new VideoControllerView.VideoControllerBuilder(this, this).setTitle(currentTitle).setSurfaceView(surfaceView).setEnableBrightness(true).setEnableVolume(true).setEnableSeek(true).build((FrameLayout) findViewById(R.id.videoSurfaceContainer));

        } else {
            controller.reset();
        }
        loadingBar.setVisibility(View.VISIBLE);
        try {
            mediaPlayer.setDataSource(this, currentUri);
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setDisplay(surfaceView.getHolder());
    }

    @Override
    public void onBack() {
        // Releases before finishing so playback does not continue while the activity closes.
        releasePlayer();
        finish();
    }

    @Override
    public void setZoomMode(String zoom) {
        if (mediaPlayer != null) {
            // Uses the player's current video size and the full screen in pixels, then shows the
            // zoom the view settled on as a percentage.
            surfaceView.adjustZoom(DisplayUtils.getScreenWidth(this, "pixel"), DisplayUtils.getScreenHeight(this, "pixel"), mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), scaleMode, zoom);
            controller.showInfo(surfaceView.getZoomPercentage() + "%");
        }
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    @Override
    public boolean isAtEnd() {
        return completed;
    }

    @Override
    public void seekTo(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getDuration() {
        if (mediaPlayer != null) return mediaPlayer.getDuration();
        return 0;
    }

    @Override
    public void toggleOrientation() {
        // Flips based on the requested orientation, not the device's actual one; any request other
        // than landscape counts as portrait, so it then asks for landscape.
        setRequestedOrientation(isLandscape() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public void setScaleMode(String scaleMode) {
        this.scaleMode = scaleMode;
        // Uses the width and height saved in onPrepared; before that both are 0.
        surfaceView.adjustSize(DisplayUtils.getScreenWidth(this, "pixel"), DisplayUtils.getScreenHeight(this, "pixel"),videoWidth, videoHeight, this.scaleMode);

    }

    @Override
    public int getCurrentPosition()
    {
        if(mediaPlayer != null) return mediaPlayer.getCurrentPosition();
        return 0;
    }

    public boolean isLandscape()
    {
        return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    public void playNext()
    {
        // Moves only within bounds. Example: with 3 items at index 2, next does nothing; at index
        // 0, previous does nothing.
        if(currentIndex + 1 < playlist.size())
        {
            currentIndex ++;
            loadCurrentVideo();
        }
    }

    public void playPrevious()
    {
        if(currentIndex - 1 >= 0)
        {
            currentIndex --;
            loadCurrentVideo();
        }
    }

    @Override
    public void onBackPressed() {
         // While the controller is locked, or before it exists, back presses are ignored.
         // Otherwise playback stops, and clearing controller makes surfaceDestroyed take its
         // release path.
         if(controller != null && !controller.isLocked())
         {
             mediaPlayer.stop();
             mediaPlayer.release();
             mediaPlayer = null;
             controller = null;
             super.onBackPressed();
         }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Lets isAtEnd report the end until start or the next onPrepared clears the flag.
        completed = true;
        controller.reset();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Skips resizing until onPrepared has recorded a nonzero size, then fits to the new screen
        // size with the current scale mode.
        if (videoWidth > 0 && videoHeight > 0) {
            surfaceView.adjustSize(DisplayUtils.getScreenWidth(this, "pixel"), DisplayUtils.getScreenHeight(this, "pixel"), videoWidth, videoHeight, scaleMode);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);
        findViews();
        // With a bundle, the playlist and index come from it and the index must be valid. An empty
        // path closes the player at once.
        Bundle bundleExtra = getIntent().getBundleExtra("video_info");
        if (bundleExtra != null) {
            // The list comes from the bundle's serialized value; a missing index defaults to 0
            // through getInt.
            playlist = (List) bundleExtra.getSerializable("video_list");
            currentIndex = bundleExtra.getInt("video_index");
            currentPath = playlist.get(currentIndex).getPath();
            currentTitle = playlist.get(currentIndex).getTitle();
            if (currentPath == null || currentPath.equals("")) {
                finish();
                return;
            }
            initialUri = MediaUtils.getFileUri(this, new File(currentPath));
        } else {
            // Without a bundle the intent's data URI is played directly and playlist stays empty.
            initialUri = getIntent().getData();
        }
        currentUri = initialUri;
        // Playback waits for surfaceCreated, which calls preparePlayer.
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onDestroy() {
        // Frees the player whether or not surfaceDestroyed already did.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        loadingBar.setVisibility(View.GONE);
        surfaceView.setVisibility(View.VISIBLE);
        completed = false;
        videoHeight = mediaPlayer.getVideoHeight();
        videoWidth = mediaPlayer.getVideoWidth();
        // A wider-than-tall video requests landscape. Square or portrait video requests portrait.
        if(videoWidth > videoHeight) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Playback starts on its own once prepared, and then the controls are shown.
        this.mediaPlayer.start();
        controller.showControls();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Returns false so touches reaching the activity are not consumed here.
        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // Runs only after onPrepared saved nonzero dimensions, and fits the video into the
        // container's current size using Fit Screen rather than scaleMode.
        if (videoHeight > 0 && videoWidth > 0) surfaceView.adjustSize(container.getWidth(), container.getHeight(), this.mediaPlayer.getVideoWidth(), this.mediaPlayer.getVideoHeight(), "Fit Screen");
    }

    @Override
    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            completed = false;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The first surface builds the player; a surface recreated after surfaceDestroyed paused
        // playback reattaches the display and resumes.
        if (mediaPlayer == null) {
            preparePlayer();
        } else {
            mediaPlayer.setDisplay(surfaceView.getHolder());
            mediaPlayer.start();
        }
    }

    /**
     * controller is null only before the first preparePlayer or after onBackPressed cleared it;
     * then the player is released. Otherwise it is only paused so that surfaceCreated can resume
     * it, and onDestroy releases it.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (controller == null) {
            releasePlayer();
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        }
    }
}
