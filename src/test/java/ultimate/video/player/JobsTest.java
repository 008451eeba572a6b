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
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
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

import app.fragments.FolderFragment;
import app.fragments.HomeFragment;
import app.fragments.VideosFragment;
import ultimate.video.player.Activities.Fragment_Loader_Activity;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    @Before
    public void setUp() throws Exception {
        Host.copyTestVideos();
        Host.setUp();
    }

    private static Fragment shown(Fragment_Loader_Activity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private static void pressBack(Fragment_Loader_Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startLoadsTheListsAndShowsHome() throws Exception {
        Fragment_Loader_Activity activity = Host.launch();
        assertTrue(shown(activity) instanceof HomeFragment);
        assertEquals(3, Fragment_Loader_Activity.videos.size());
        assertEquals(2, Fragment_Loader_Activity.entries.size());
    }

    @Test
    public void startAsksForPermissionsAndAsksAgainAfterDenial() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Fragment_Loader_Activity activity = Robolectric.buildActivity(Fragment_Loader_Activity.class).setup().get();
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(200, shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[]{0, 0, -1, 0, 0});
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You need to allow access to all the permissions",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        Object firstRequest = shadowOf(activity).getLastRequestedPermission();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(firstRequest, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void backPopsTheListThenExitsOnTheSecondPressAtHome() throws Exception {
        Fragment_Loader_Activity activity = Host.launch();
        activity.findViewById(R.id.img_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof VideosFragment);
        pressBack(activity);
        assertTrue(shown(activity) instanceof HomeFragment);
        pressBack(activity);
        assertEquals("Press once again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeOpensBothListsAndThePrivacyPolicy() throws Exception {
        Fragment_Loader_Activity activity = Host.launch();
        activity.findViewById(R.id.img_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("All Videos", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.rv_videos)).getAdapter().getItemCount());
        pressBack(activity);
        activity.findViewById(R.id.img_folder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof FolderFragment);
        pressBack(activity);
        activity.findViewById(R.id.txt_privacy).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://apps.example/privacy-policy.txt", intent.getDataString());
    }
}
