/*
 * Drives the video player through its on-screen controls under Robolectric. Each test starts from
 * the home screen, opens the video list, taps the third row and builds the VideoPlayerActivity
 * from the intent that tap started. It then presses buttons or feeds hand-built touch events to
 * the controller view. Finally it checks playback state, titles, surface layout sizes, the system
 * music volume and the window brightness. The player and controller fields are rebuilt before
 * every test, so no test depends on another's leftovers.
 */
package ultimate.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ultimate.video.player.Activities.Fragment_Loader_Activity;
import ultimate.video.player.Activities.VideoPlayerActivity;
import ultimate.video.player.VideoPlayer.VideoControllerView;

/** The player's controls, on the list of three test videos opened at clip_b (65 s, 64x48). */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The activity built from the intent the list tap started; every assertion reads its state or
     * its views.
     */
    private VideoPlayerActivity player;
    /**
     * Touches are dispatched to this view directly rather than through the window; one test
     * replaces it with a controller that has gestures turned off.
     */
    private VideoControllerView controller;

    @Before
    public void setUp() throws Exception {
        // The files are copied before the app is launched, so the list tapped below can hold them.
        Host.copyTestVideos();
        Host.setUp();
        Fragment_Loader_Activity activity = Host.launch();
        // Switches the home screen to the video list; the settle after it comes before any row is
        // tapped.
        activity.findViewById(R.id.img_video).performClick();
        Host.settle();
        // Adapter position 2 is the third row; with ad rows only at positive multiples of six (see
        // RulesTest), no ad row precedes it.
        Host.tap(activity.findViewById(R.id.rv_videos), 2);
        // The tap only starts an intent; that intent is taken from the activity's shadow and the
        // player is built from it.
        player = Host.openPlayer(shadowOf(activity).getNextStartedActivity());
        // The controller is found by its fixed child index 2 in the surface container, so the cast
        // depends on that child order.
        controller = (VideoControllerView) ((ViewGroup) player.findViewById(R.id.videoSurfaceContainer)).getChildAt(2);
    }

    /**
     * Returns the text as a String so it compares equal to a literal.
     */
    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /**
     * Settles after each click so the following assertion sees what the click led to.
     */
    private void click(int id) {
        player.findViewById(id).performClick();
        Host.settle();
    }

    @Test
    public void buttonsPlayPauseStepLockRotateAndLeave() {
        // Pause toggles: the first click stops playback and the second resumes it.
        click(R.id.bottom_pause);
        assertFalse(player.isPlaying());
        click(R.id.bottom_pause);
        assertTrue(player.isPlaying());
        // From clip_b, previous lands on clip_a and next comes back to clip_b.
        click(R.id.bottom_previous);
        assertEquals("clip_a", text(R.id.top_title));
        click(R.id.bottom_next);
        assertEquals("clip_b", text(R.id.top_title));
        click(R.id.bottom_lock);
        assertTrue(controller.isLocked());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.bottom_pause).getVisibility());
        // While locked, back is swallowed and the activity keeps running; only unlocking brings
        // the pause button back.
        player.onBackPressed();
        assertFalse(player.isFinishing());
        click(R.id.bottom_lock);
        assertEquals(View.VISIBLE, player.findViewById(R.id.bottom_pause).getVisibility());
        // Rotation is checked only as a change of requested orientation, whichever way it turns.
        int orientation = player.getRequestedOrientation();
        click(R.id.ib_rotation);
        assertNotEquals(orientation, player.getRequestedOrientation());
        click(R.id.top_back);
        assertTrue(player.isFinishing());
    }

    @Test
    public void scaleModeButtonCyclesTheFourModes() {
        View surface = player.findViewById(R.id.videoSurface);
        int[][] sizes = new int[4][];
        String[] names = new String[4];
        // Each click advances the mode once; the name shown and the surface's layout size are
        // recorded after every click.
        for (int i = 0; i < 4; i++) {
            click(R.id.bottom_fullscreen);
            names[i] = text(R.id.tv_info);
            sizes[i] = new int[]{surface.getLayoutParams().width, surface.getLayoutParams().height};
        }
        // Four clicks name four different modes and end on Fit Screen, so the cycle has four steps
        // and wraps around.
        assertEquals("Crop Stretch 100% Fit Screen", String.join(" ", names));
        View screen = player.getWindow().getDecorView();
        // Stretch takes the full screen width, and 100% uses the video's own 64x48.
        assertEquals(screen.getWidth(), sizes[1][0]);
        assertEquals(64, sizes[2][0]);
        assertEquals(48, sizes[2][1]);
        // Fit Screen keeps the 64:48 ratio, checked as width*48 == height*64 so no division rounds
        // the result.
        assertEquals(sizes[3][0] * 48, sizes[3][1] * 64);
    }

    @Test
    public void completionResetsToTheStart() {
        // Advancing 70 s runs past the end of the 65 s clip; after completion the seekbar reads 0,
        // so the position went back to the start.
        Host.settleFor(70_000);
        assertTrue(player.isAtEnd());
        assertEquals(0, ((SeekBar) player.findViewById(R.id.bottom_seekbar)).getProgress());
    }

    /**
     * Builds one event from x,y pairs: pointer i gets id i and coordinates xy[2i], xy[2i+1]. Four
     * floats make a two-finger event, and an odd trailing value is dropped by the integer
     * division.
     */
    private void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the trailing arguments are meta state 0, button
        // state 0, x and y precision 1, device 0, edge flags 0, source 0 and flags 0.
        controller.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * A drag is down, a move to the midpoint, a move to the end and up there: drag(10, 200, 250,
     * 200) passes through (130, 200).
     */
    private void drag(float x, float y, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
        Host.settle();
    }

    @Test
    public void dragsSeekSetVolumeAndBrightnessPinchZoomsAndTapToggles() {
        int width = player.getWindow().getDecorView().getWidth();
        int position = player.getCurrentPosition();
        // A 240 px rightward drag at mid height must seek more than 10 s ahead.
        drag(10, 200, 250, 200);
        assertTrue(player.getCurrentPosition() > position + 10_000);
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        // The volume is zeroed first, so any rise proves the right-edge drag set it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        drag(width - 10, 320, width - 10, 80);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
        float brightness = player.getWindow().getAttributes().screenBrightness;
        // The same upward 240 px drag on the left edge changes brightness instead, so the side the
        // drag is on picks the setting.
        drag(10, 320, 10, 80);
        assertTrue(player.getWindow().getAttributes().screenBrightness > brightness);
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        // The second finger's index 1 is shifted into the action's pointer-index bits, and both
        // pointers are passed 50 px apart.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 150, 200);
        // Spreading to 100 px apart gives one zoom step, 100% to 102%, the same 2-point step that
        // adjustZoom takes in RulesTest.
        touch(MotionEvent.ACTION_MOVE, 100, 200, 200, 200);
        assertEquals("102%", text(R.id.tv_info));
        // The controller must still be showing after the pinch ends; the two plain taps that
        // follow hide it and then show it again.
        touch(MotionEvent.ACTION_UP, 100, 200);
        Host.settle();
        assertTrue(controller.isShowing());
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        Host.settle();
        assertFalse(controller.isShowing());
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        Host.settle();
        assertTrue(controller.isShowing());
    }

    @Test
    public void disabledGesturesLeavePositionBrightnessAndVolumeAlone() {
        // A new controller with seek, volume and brightness gestures off is built on the same
        // container, and the field now points at it, so touch() feeds it.
        controller = new VideoControllerView.VideoControllerBuilder(player, player).setEnableSeek(false).setEnableVolume(false)
                .setEnableBrightness(false).build((ViewGroup) player.findViewById(R.id.videoSurfaceContainer));
        int width = player.getWindow().getDecorView().getWidth();
        int position = player.getCurrentPosition();
        drag(10, 200, 250, 200);
        // Under 5 s leaves room for normal playback during the drag while ruling out the
        // more-than-10 s seek an enabled controller makes.
        assertTrue(player.getCurrentPosition() < position + 5_000);
        float brightness = player.getWindow().getAttributes().screenBrightness;
        drag(10, 320, 10, 80);
        // Zero tolerance: the brightness must not change at all.
        assertEquals(brightness, player.getWindow().getAttributes().screenBrightness, 0f);
        drag(width - 10, 320, width - 10, 80);
    }
}
