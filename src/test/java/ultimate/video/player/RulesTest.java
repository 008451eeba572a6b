/*
 * Checks single rules of the app's parts. These are ad-row placement in the video and folder
 * lists, how taps and deletes map past an ad row, media tallies per folder, size and time
 * formatting, surface scaling and zoom, back-press timing, the write-settings gate, an
 * interstitial that fails to show, and a player given a video without a path. Some tests call the
 * adapter, formatter or surface directly. The others launch the home activity through Host and
 * read or set fragment fields by reflection. Test videos are copied before every test.
 */
package ultimate.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Environment;
import android.provider.Settings;
import android.view.ActionMode;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import app.adapters.VideoAdapter;
import app.fragments.FolderFragment;
import app.media.MediaEntry;
import app.media.VideoItem;
import ultimate.video.player.Activities.Fragment_Loader_Activity;
import ultimate.video.player.Activities.VideoPlayerActivity;
import ultimate.video.player.Utils.FileDeleter;
import ultimate.video.player.Utils.FileSizeFormatter;
import ultimate.video.player.VideoPlayer.ResizeSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * External storage root, used to build the folder and file paths that tests copy into and
     * query.
     */
    private File storage;

    @Before
    public void setUp() throws Exception {
        Host.copyTestVideos();
        storage = Environment.getExternalStorageDirectory();
    }

    /**
     * Makes count items with ids 0..count-1, titles v0, v1… and paths /v0, /v1…, with the
     * remaining fields null or 0; this is enough for the adapter to count rows.
     */
    private static List<VideoItem> videos(int count) {
        List<VideoItem> videos = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            videos.add(new VideoItem(i, "v" + i, null, "/v" + i, null, null, null, null, 0));
        }
        return videos;
    }

    /**
     * An ad row sits at every positive multiple of six with a video after it. For 17 videos the
     * rows are 0–5 videos, 6 ad, 7–11, 12 ad, 13–17, 18 ad, 19, giving 20. Six videos give 6
     * because an ad would trail; 11 give 12 and 13 give 15.
     */
    @Test
    public void videoAdRowsSitAtEverySixthPositionAndNeverTrail() {
        VideoAdapter adapter = new VideoAdapter(RuntimeEnvironment.getApplication(), videos(17));
        assertEquals(20, adapter.getItemCount());
        for (int position = 0; position < 20; position++) {
            boolean ad = position == 6 || position == 12 || position == 18;
            assertEquals(ad ? adapter.VIEW_TYPE_AD : adapter.VIEW_TYPE_VIDEO, adapter.getItemViewType(position));
        }
        assertEquals(6, new VideoAdapter(RuntimeEnvironment.getApplication(), videos(6)).getItemCount());
        assertEquals(12, new VideoAdapter(RuntimeEnvironment.getApplication(), videos(11)).getItemCount());
        assertEquals(15, new VideoAdapter(RuntimeEnvironment.getApplication(), videos(13)).getItemCount());
        // adInterval is a public field; 0 turns ad rows off, so the count equals the 17 videos and
        // position 6 is a video.
        adapter.adInterval = 0;
        assertEquals(17, adapter.getItemCount());
        assertEquals(adapter.VIEW_TYPE_VIDEO, adapter.getItemViewType(6));
    }

    /**
     * Eight copies join the test videos; the 12 rows asserted below are 11 videos plus the ad row
     * at 6.
     */
    @Test
    public void tapsPastAnAdRowOpenAndDeleteTheRightVideo() throws Exception {
        File many = new File(storage, "Many");
        many.mkdirs();
        for (int i = 0; i < 8; i++) {
            Files.copy(new File(storage, "Movies/clip_a.mp4").toPath(), new File(many, "m" + i + ".mp4").toPath());
        }
        Host.setUp();
        Fragment_Loader_Activity activity = Host.launch();
        activity.findViewById(R.id.img_video).performClick();
        Host.settle();
        RecyclerView list = activity.findViewById(R.id.rv_videos);
        assertEquals(12, list.getAdapter().getItemCount());
        // Row 7 comes just after the ad row, so it must open video index 6, one less than its
        // position.
        Host.tap(list, 7);
        assertEquals(6, shadowOf(activity).getNextStartedActivity().getBundleExtra("video_info").getInt("video_index"));
        // Row 8 holds video 7, so that is the path that must leave both the list and the disk.
        String deleted = Fragment_Loader_Activity.videos.get(7).getPath();
        Host.longPress(list, 8);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        // actionMode and videos are private fragment fields read by reflection; delete is fired
        // from the action mode's menu and confirmed with the dialog's OK button.
        ActionMode mode = ReflectionHelpers.getField(fragment, "actionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        List<VideoItem> shown = ReflectionHelpers.getField(fragment, "videos");
        // The shown list drops from 11 to 10 and must not contain the deleted path.
        assertEquals(10, shown.size());
        for (VideoItem video : shown) {
            assertNotEquals(deleted, video.getPath());
        }
        // The list is checked first; the file's removal is waited for before asserting on disk.
        Host.waitFor(() -> !new File(deleted).exists());
        assertFalse(new File(deleted).exists());
    }

    /**
     * Nine folders with ad rows (view type 1) at 4 and 9 make 11 rows: 0–3 folders, 4 ad, 5–8
     * folders, 9 ad, 10 folder (type 0).
     */
    @Test
    public void foldersGetAnAdRowBeforeEveryFourth() throws Exception {
        Host.setUp();
        Fragment_Loader_Activity activity = Host.launch();
        List<MediaEntry> folders = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            MediaEntry entry = new MediaEntry();
            entry.setName("f" + i);
            folders.add(entry);
        }
        // The static entries list is replaced before the folder tab opens, so the folder list gets
        // exactly these nine.
        Fragment_Loader_Activity.entries = folders;
        activity.findViewById(R.id.img_folder).performClick();
        Host.settle();
        RecyclerView list = activity.findViewById(R.id.rv_folders);
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals(1, list.getAdapter().getItemViewType(4));
        assertEquals(1, list.getAdapter().getItemViewType(9));
        assertEquals(0, list.getAdapter().getItemViewType(10));
    }

    /**
     * A copy under Camera/Movies adds one video in a new folder next to the test videos, and three
     * folder entries are expected.
     */
    @Test
    public void mediaStoreIsTalliedByFolder() throws Exception {
        new File(storage, "Camera/Movies").mkdirs();
        Files.copy(new File(storage, "Movies/clip_a.mp4").toPath(), new File(storage, "Camera/Movies/copy.mp4").toPath());
        Host.setUp();
        FileDeleter media = new FileDeleter(RuntimeEnvironment.getApplication());
        List<MediaEntry> entries = media.getMediaEntries();
        assertEquals(3, entries.size());
        File movies = new File(storage, "Movies");
        for (MediaEntry entry : entries) {
            if (entry.getPath().equals(movies.getPath())) {
                assertEquals("Movies", entry.getName());
                // Movies has two hits, and its byte total is the two files' lengths added.
                assertEquals(2, entry.getHitCount());
                assertEquals(new File(movies, "clip_a.mp4").length() + new File(movies, "clip_b.mp4").length(), entry.getTotalBytes());
            }
        }
        // Querying Camera counts the video under Camera/Movies, so files below the folder match
        // too; Movies gives 2, not 3, so the Camera copy is not matched by its folder name.
        assertEquals(1, media.getVideosInFolder(new File(storage, "Camera").getPath()).size());
        assertEquals(2, media.getVideosInFolder(movies.getPath()).size());
    }

    @Test
    public void sizesAndTimesAreFormatted() {
        // Binary units unless the flag is true: 1023 stays in bytes, 1536/1024 is 1.5 KiB, 2<<30
        // is 2.0 GiB, and 1500 with the flag gives 1.5 kB.
        assertEquals("1023 B", FileSizeFormatter.formatSize(1023, false));
        assertEquals("1.5 KiB", FileSizeFormatter.formatSize(1536, false));
        assertEquals("2.0 GiB", FileSizeFormatter.formatSize(2L << 30, false));
        assertEquals("1.5 kB", FileSizeFormatter.formatSize(1500, true));
        // format takes milliseconds as a string: 999 rounds down to 00:00, 3599000 is 59:59, and
        // 3725000 adds an unpadded hour, 1:02:05.
        assertEquals("00:00", FileSizeFormatter.format("999"));
        assertEquals("59:59", FileSizeFormatter.format("3599000"));
        assertEquals("1:02:05", FileSizeFormatter.format("3725000"));
    }

    @Test
    public void scaleModesSizeTheSurfaceAndZoomStepsFromThem() {
        ResizeSurfaceView surface = new ResizeSurfaceView(RuntimeEnvironment.getApplication(), null);
        surface.setLayoutParams(new android.view.ViewGroup.LayoutParams(1, 1));
        // Screen 1000x600 and video 200x100 (2:1). Fit is bounded by width (1000x500), Crop by
        // height (1200x600), Stretch takes the screen and 100% takes the video's own size.
        int[][] expected = {{1000, 500}, {1200, 600}, {1000, 600}, {200, 100}};
        String[] modes = {"Fit Screen", "Crop", "Stretch", "100%"};
        for (int i = 0; i < 4; i++) {
            surface.adjustSize(1000, 600, 200, 100, modes[i]);
            assertEquals(expected[i][0], surface.getLayoutParams().width);
            assertEquals(expected[i][1], surface.getLayoutParams().height);
        }
        // A 0x0 video leaves the layout as the previous 100% pass set it, 200 wide.
        surface.adjustSize(1000, 600, 0, 0, "Crop");
        assertEquals(200, surface.getLayoutParams().width);
        // Zoom in from 100% moves 2 points to 102%, and the width becomes 200*1.02 = 204.
        surface.adjustZoom(1000, 600, 200, 100, "100%", "z_in");
        assertEquals(102, surface.getZoomPercentage());
        assertEquals(204, surface.getLayoutParams().width);
        // A hundred zoom-outs stop at 10%, 20 px, instead of going down to zero.
        for (int i = 0; i < 100; i++) {
            surface.adjustZoom(1000, 600, 200, 100, "100%", "z_out");
        }
        assertEquals(10, surface.getZoomPercentage());
        assertEquals(20, surface.getLayoutParams().width);
    }

    @Test
    public void backPressesMoreThanTwoSecondsApartDoNotExit() throws Exception {
        Host.setUp();
        Fragment_Loader_Activity activity = Host.launch();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A real 2.1 s sleep puts the second press just past two seconds after the first, so it
        // must not finish the activity.
        Thread.sleep(2100);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tapWithoutTheWriteSettingsGrantOpensItsSettingsScreen() throws Exception {
        Host.setUp();
        // Write-settings access is denied before launch, so the tap on the first row must start
        // the write-settings screen instead of the player.
        Host.writeSettings(AppOpsManager.MODE_ERRORED);
        Fragment_Loader_Activity activity = Host.launch();
        activity.findViewById(R.id.img_video).performClick();
        Host.settle();
        Host.tap(activity.findViewById(R.id.rv_videos), 0);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** An interstitial that reports, as the ad service does after show(), that it could not show. */
    private static InterstitialAd failingInterstitial() {
        // An interstitial whose show() only reports failure.
        return new InterstitialAd() {
            // Set through setFullScreenContentCallback, which must come before show() has its
            // posted failure run.
            private FullScreenContentCallback callback;

            @Override
            public void show(Activity activity) {
                // Posted to the main looper rather than called inline, so the failure arrives on a
                // later turn of the loop, after show() has returned.
                new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToShowFullScreenContent(new AdError("not shown")));
            }

            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback callback) {
                this.callback = callback;
            }
        };
    }

    /**
     * The failing ad is put on each fragment in the frame before it acts: the home screen before
     * opening folders, the home screen again after popping back, and the video list before its
     * first row is tapped. Every path must still go on, to the folder list, the video list and the
     * player.
     */
    @Test
    public void anInterstitialThatFailsToShowStillOpensTheListsAndTheVideo() throws Exception {
        Host.setUp();
        Fragment_Loader_Activity activity = Host.launch();
        FragmentManager fragments = activity.getSupportFragmentManager();
        ReflectionHelpers.setField(fragments.findFragmentById(R.id.frame), "interstitialAd", failingInterstitial());
        activity.findViewById(R.id.img_folder).performClick();
        Host.settle();
        assertTrue(fragments.findFragmentById(R.id.frame) instanceof FolderFragment);
        // After popping, the fragment now in the frame gets its own failing ad.
        fragments.popBackStackImmediate();
        ReflectionHelpers.setField(fragments.findFragmentById(R.id.frame), "interstitialAd", failingInterstitial());
        activity.findViewById(R.id.img_video).performClick();
        Host.settle();
        ReflectionHelpers.setField(fragments.findFragmentById(R.id.frame), "interstitialAd", failingInterstitial());
        Host.tap(activity.findViewById(R.id.rv_videos), 0);
        Host.settle();
        assertEquals(VideoPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * One video whose path is null; the player must be finishing once its setup has run.
     */
    @Test
    public void playerClosesOnAVideoWithoutAPath() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("video_list", new ArrayList<>(Arrays.asList(new VideoItem(0, "v0", null, null, null, null, null, null, 0))));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).putExtra("video_info", bundle);
        assertTrue(Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get().isFinishing());
    }
}
