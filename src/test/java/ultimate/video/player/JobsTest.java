/*
 * Drives the app through Robolectric as a user would: the launcher activity, its home screen, the
 * folder and video lists with their selection mode, the menus and the player. Host prepares each
 * test with the committed videos in external storage (three files in two folders), granted
 * permissions, and MediaPlayer answering from the MediaStore rows. Tests check what is on screen,
 * the started intents and dialogs, the static lists the launcher activity fills, and the files on
 * disk.
 */
package ultimate.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.app.Dialog;
import android.os.Environment;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import app.fragments.FolderFragment;
import app.fragments.HomeFragment;
import app.fragments.VideosFragment;
import app.media.MediaEntry;
import ultimate.video.player.Activities.Fragment_Loader_Activity;
import ultimate.video.player.Activities.VideoPlayerActivity;
import ultimate.video.player.Utils.FileSizeFormatter;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The videos are copied before Host.setUp, because setUp queries the MediaStore to give
     * MediaPlayer each file's duration and video size.
     */
    @Before
    public void setUp() throws Exception {
        Host.copyTestVideos();
        Host.setUp();
    }

    /**
     * The fragment in the activity's frame container, which tells the tests which screen is
     * showing.
     */
    private static Fragment shown(Fragment_Loader_Activity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /**
     * Sends a full key press, down then up, and lets the looper run so that the fragment change or
     * toast it causes has happened before the caller asserts.
     */
    private static void pressBack(Fragment_Loader_Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.settle();
    }

    @Test
    public void startLoadsTheListsAndShowsHome() throws Exception {
        Fragment_Loader_Activity activity = Host.launch();
        assertTrue(shown(activity) instanceof HomeFragment);
        // Three videos and two folders match the committed files: Movies with two and Camera with
        // one.
        assertEquals(3, Fragment_Loader_Activity.videos.size());
        assertEquals(2, Fragment_Loader_Activity.entries.size());
    }

    @Test
    public void startAsksForPermissionsAndAsksAgainAfterDenial() throws Exception {
        // With one permission denied, the activity asks at start; the request code 200 and the
        // five permissions must match the result passed back below.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Fragment_Loader_Activity activity = Robolectric.buildActivity(Fragment_Loader_Activity.class).setup().get();
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // In the results 0 means granted and -1 denied, so the third permission is refused; with
        // the rationale flag set, the activity shows a dialog explaining why.
        activity.onRequestPermissionsResult(200, shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[]{0, 0, -1, 0, 0});
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You need to allow access to all the permissions",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Kept to show that the dialog's positive button issues a new permission request rather
        // than leaving the old one.
        Object firstRequest = shadowOf(activity).getLastRequestedPermission();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertNotSame(firstRequest, shadowOf(activity).getLastRequestedPermission());
        // new int[5] is all zeros, so every permission is granted this time, and the test waits
        // until loading has finished and home is shown.
        activity.onRequestPermissionsResult(200, shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[5]);
        Host.waitFor(() -> shown(activity) instanceof HomeFragment);
        assertEquals(3, Fragment_Loader_Activity.videos.size());
    }

    @Test
    public void backPopsTheListThenExitsOnTheSecondPressAtHome() throws Exception {
        Fragment_Loader_Activity activity = Host.launch();
        activity.findViewById(R.id.img_video).performClick();
        Host.settle();
        assertTrue(shown(activity) instanceof VideosFragment);
        pressBack(activity);
        assertTrue(shown(activity) instanceof HomeFragment);
        pressBack(activity);
        // The first back press at home only warns with a toast; the activity finishes on the
        // second.
        assertEquals("Press once again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeOpensBothListsAndThePrivacyPolicy() throws Exception {
        Fragment_Loader_Activity activity = Host.launch();
        activity.findViewById(R.id.img_video).performClick();
        Host.settle();
        // The video list's title and its three rows show the whole MediaStore, not one folder.
        assertEquals("All Videos", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.rv_videos)).getAdapter().getItemCount());
        pressBack(activity);
        activity.findViewById(R.id.img_folder).performClick();
        Host.settle();
        assertTrue(shown(activity) instanceof FolderFragment);
        pressBack(activity);
        activity.findViewById(R.id.txt_privacy).performClick();
        // The privacy link is opened as a VIEW intent for another app, not inside this one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://apps.example/privacy-policy.txt", intent.getDataString());
    }

    /**
     * Opens the folder list from home and returns its RecyclerView once the fragment is laid out.
     */
    private static RecyclerView openFolders(Fragment_Loader_Activity activity) {
        activity.findViewById(R.id.img_folder).performClick();
        Host.settle();
        return activity.findViewById(R.id.rv_folders);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void folderListShowsEachFolderAndOpensItsVideos() throws Exception {
        Fragment_Loader_Activity activity = Host.launch();
        RecyclerView folders = openFolders(activity);
        assertEquals(2, folders.getAdapter().getItemCount());
        // Camera comes first in the list, so row 1 is Movies, and tapping it opens that folder's
        // two videos with its name as the title.
        View camera = folders.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Camera", text(camera, R.id.tv_folder_name));
        assertEquals("Total 1", text(camera, R.id.tv_total_videos));
        Host.tap(folders, 1);
        assertEquals("Movies", text(activity.getWindow().getDecorView(), R.id.txt_title));
        RecyclerView videos = activity.findViewById(R.id.rv_videos);
        assertEquals(2, videos.getAdapter().getItemCount());
    }

    @Test
    public void folderSelectionShowsDetailsAndDeletesTheFolders() throws Exception {
        Fragment_Loader_Activity activity = Host.launch();
        RecyclerView folders = openFolders(activity);
        FolderFragment fragment = (FolderFragment) shown(activity);
        // A long press starts selection mode with Camera, and the later tap adds Movies instead of
        // opening it.
        Host.longPress(folders, 0);
        Host.tap(folders, 1);
        // The action mode is read from the fragment's private field, because its title holds the
        // selected count.
        ActionMode mode = ReflectionHelpers.getField(fragment, "actionMode");
        assertEquals("2 selected", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.menu_details, 0);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("2", text(details.getWindow().getDecorView(), R.id.total_selected));
        // With both folders selected, the size equals the sum over all entries, formatted with
        // binary units.
        assertEquals(FileSizeFormatter.formatSize(folderBytes(), false), text(details.getWindow().getDecorView(), R.id.video_size));
        details.findViewById(R.id.btn_ok).performClick();
        // Tapping a selected row deselects it, leaving only Camera, whose details show its name
        // and video count.
        Host.tap(folders, 1);
        assertEquals("1 selected", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.menu_details, 0);
        details = ShadowDialog.getLatestDialog();
        assertEquals("Camera", text(details.getWindow().getDecorView(), R.id.folder_name));
        assertEquals("1", text(details.getWindow().getDecorView(), R.id.total_videos));
        details.findViewById(R.id.btn_ok).performClick();
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Delete folder", text(ask.getWindow().getDecorView(), R.id.title_text));
        ask.findViewById(R.id.btn_ok).performClick();
        // The adapter drops the row at once, while the static entries list only catches up after
        // background work, hence waitFor.
        assertEquals(1, folders.getAdapter().getItemCount());
        Host.waitFor(() -> Fragment_Loader_Activity.entries.size() == 1);
        assertEquals("Movies", Fragment_Loader_Activity.entries.get(0).getName());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Camera/clip_c.mp4").exists());
    }

    /**
     * Sums every entry, which equals the selection only while all folders are selected.
     */
    private static long folderBytes() {
        long bytes = 0;
        for (MediaEntry entry : Fragment_Loader_Activity.entries) {
            bytes += entry.getTotalBytes();
        }
        return bytes;
    }

    /**
     * Opens the all-videos list from home and returns its RecyclerView.
     */
    private static RecyclerView openVideos(Fragment_Loader_Activity activity) {
        activity.findViewById(R.id.img_video).performClick();
        Host.settle();
        return activity.findViewById(R.id.rv_videos);
    }

    @Test
    public void homeMenuRatesWithAWebFallbackAndShares() throws Exception {
        Fragment_Loader_Activity activity = Host.launch();
        // With activity checking on, starting an intent that no activity resolves fails; only the
        // web address is given a resolver, so the rate item must fall back to it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        String web = "http://play.google.com/store/apps/details?id=ultimate.video.player";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        activity.findViewById(R.id.img_menu).performClick();
        Host.clickPopupItem("Rate");
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
        // Checking is turned off so that the share chooser can start without any resolver.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        activity.findViewById(R.id.img_menu).performClick();
        Host.clickPopupItem("Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent, which carries plain text naming the app's
        // package id.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=ultimate.video.player"));
    }

    @Test
    public void videoListShowsTitleDurationAndResolution() throws Exception {
        Fragment_Loader_Activity activity = Host.launch();
        RecyclerView videos = openVideos(activity);
        // Row 2 is clip_b; 01:05 is the text format gives for 65 seconds, and 64x48 is its
        // MediaStore resolution.
        View row = videos.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("clip_b", text(row, R.id.tv_title));
        assertEquals("01:05", text(row, R.id.tv_duration));
        assertEquals("64x48", text(row, R.id.tv_resolution));
        ImageView thumbnail = row.findViewById(R.id.iv_video_thumb);
        // The thumbnail loads asynchronously, so the test waits for the drawable instead of
        // checking at once.
        Host.waitFor(() -> thumbnail.getDrawable() != null);
        assertNotNull(thumbnail.getDrawable());
    }

    @Test
    public void videoSelectionPlaysShowsDetailsAndDeletes() throws Exception {
        Fragment_Loader_Activity activity = Host.launch();
        RecyclerView videos = openVideos(activity);
        VideosFragment fragment = (VideosFragment) shown(activity);
        // The long press selects row 1 and the tap adds row 2; with two selected, the play item is
        // hidden.
        Host.longPress(videos, 1);
        Host.tap(videos, 2);
        ActionMode mode = ReflectionHelpers.getField(fragment, "actionMode");
        assertEquals("2 selected", mode.getTitle().toString());
        assertFalse(mode.getMenu().findItem(R.id.menu_play).isVisible());
        mode.getMenu().performIdentifierAction(R.id.menu_details, 0);
        View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("2", text(details, R.id.total_selected));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // Deselecting row 1 leaves clip_b alone, which brings back the play item and the
        // single-video details.
        Host.tap(videos, 1);
        assertTrue(mode.getMenu().findItem(R.id.menu_play).isVisible());
        mode.getMenu().performIdentifierAction(R.id.menu_details, 0);
        details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("clip_b.mp4", text(details, R.id.video_name));
        assertEquals("video/mp4", text(details, R.id.video_mime));
        assertEquals("01:05", text(details, R.id.video_duration));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        mode.getMenu().performIdentifierAction(R.id.menu_play, 0);
        // Playing passes the selected video's index in the list, 2 for clip_b, in the video_info
        // bundle.
        Bundle info = shadowOf(activity).getNextStartedActivity().getBundleExtra("video_info");
        assertEquals(2, info.getInt("video_index"));
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // After confirming, the list shows two rows at once; the static list and the file on disk
        // follow later.
        assertEquals(2, videos.getAdapter().getItemCount());
        Host.waitFor(() -> Fragment_Loader_Activity.videos.size() == 2);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Movies/clip_b.mp4").exists());
    }

    @Test
    public void tappingAVideoOpensThePlayerWhichPlaysIt() throws Exception {
        Fragment_Loader_Activity activity = Host.launch();
        RecyclerView videos = openVideos(activity);
        // A single tap outside selection mode opens the player, and the index in the bundle is the
        // tapped row's.
        Host.tap(videos, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, intent.getBundleExtra("video_info").getInt("video_index"));
        // openPlayer also fires the surface callbacks, as a real window would.
        VideoPlayerActivity player = Host.openPlayer(intent);
        assertTrue(player.isPlaying());
        View screen = player.getWindow().getDecorView();
        assertEquals("clip_a", text(screen, R.id.top_title));
        assertEquals("00:02", text(screen, R.id.bottom_time));
    }

    @Test
    public void openWithPlaysTheGivenFile() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Camera/clip_c.mp4");
        // An outside VIEW intent carries only a file Uri, without the list bundle, and the
        // launcher activity is never started here.
        VideoPlayerActivity player = Host.openPlayer(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        assertTrue(player.isPlaying());
        // 3000 is the duration Host took from this file's MediaStore row.
        assertEquals(3000, player.getDuration());
    }
}
