/*
 * Starts the app: it initializes the mobile ads SDK, checks five runtime permissions and, once all
 * are granted, runs LoadTask in the background to fill the static video and folder lists before
 * swapping HomeFragment into the frame. The progress bar is shown in onPreExecute and hidden in
 * onPostExecute, both on the main thread. fragmentManager stays null until the first load that
 * does not skip the fragment, and onKeyDown uses that to tell whether any fragment was shown. Back
 * presses go through the fragment back stack and then a press-twice-to-exit check.
 */
package ultimate.video.player.Activities;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import app.fragments.HomeFragment;
import app.media.MediaEntry;
import app.media.VideoItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ultimate.video.player.R;
import ultimate.video.player.Utils.FileDeleter;

public class Fragment_Loader_Activity extends AppCompatActivity
{
    public FragmentManager fragmentManager;
    public ProgressBar loadingBar;
    public boolean paused;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; it is 0 until then,
     * so the first press never exits.
     */
    private long lastBackPressTime;
    /**
     * True only if all five permissions that askForPermissions requests are granted; a single
     * missing one sends onCreate to the permission request instead of loading.
     */
    private boolean hasPermissions()
    {
        return ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.MODIFY_AUDIO_SETTINGS") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.INTERNET") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * OK runs the given listener, while Cancel only closes the dialog.
     */
    private void showMessageDialog(String str, DialogInterface.OnClickListener onClickListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(str)
                .setPositiveButton("OK", onClickListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Held on the class rather than an instance; each LoadTask replaces both lists with new ones
     * from FileDeleter instead of changing them in place.
     */
    public static List<MediaEntry> entries = new ArrayList<>();
    public static List<VideoItem> videos = new ArrayList<>();

    @Override
    public void onBackPressed()
    {
        // Exits only when this press comes within 2000 ms of the stored one. Example: a toast
        // press at 10000 stores 10000; a press at 11500 exits since 12000 > 11500, while one at
        // 12500 shows the toast again and stores 12500.
        if(lastBackPressTime + 2000 > System.currentTimeMillis())
            super.onBackPressed();
        else
        {
            Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        }
    }
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_fragment_loader);
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            // The completion callback does nothing, so loading below does not wait for the ads
            // SDK.
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });


        loadingBar = findViewById(R.id.loading);
        // Stays hidden until LoadTask.onPreExecute shows it.
        loadingBar.setVisibility(View.INVISIBLE);

        // With permissions already granted the videos load at once; otherwise loading waits for
        // onRequestPermissionsResult.
        if(hasPermissions()) loadVideos(false);
        else askForPermissions();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        // Only the back key is handled here; every path returns false, reporting the key as not
        // consumed.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // No fragments loaded yet (e.g. permissions denied)
            if(fragmentManager == null)
            {
                onBackPressed();
                return false;
            }
            final Fragment mainFragment = fragmentManager.findFragmentByTag("Main_Activity");
            final Fragment listFragment = fragmentManager.findFragmentByTag("Home_Activity");
            try
            {
                // A list (tag "Home_Activity") takes priority when both tags are present.
                if(listFragment != null)
                {
                    // Visible or not, the list branch pops the back stack the same way, then
                    // commits an empty transaction.
                    if(listFragment.isVisible())
                    {
                        fragmentManager.popBackStack();
                        fragmentManager.beginTransaction()
                                .commit();
                    }
                    else
                    {
                        fragmentManager.popBackStack();
                        fragmentManager.beginTransaction()
                                .commit();
                    }
                }
                else if(mainFragment != null)
                {
                    // A hidden main fragment leaves the back stack untouched.
                    if(!mainFragment.isVisible()) return false;
                    fragmentManager.popBackStack();
                    fragmentManager.beginTransaction()
                            .commit();
                }
                else onBackPressed();
            } catch(Exception e)
            {
                // A failure while popping is printed and the key reported as not handled.
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 200 is the request code askForPermissions uses; results for any other request are
        // ignored.
        if(requestCode != 200) return;
        // Loading starts only when all five results are granted. Otherwise, on API 23 and up and
        // only if the system would show a rationale for storage writes, a dialog offers to ask
        // again; if not, nothing is loaded.
        if(grantResults.length > 0) if(grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED && grantResults[3] == PackageManager.PERMISSION_GRANTED && grantResults[4] == PackageManager.PERMISSION_GRANTED) loadVideos(false);
        else
            if(Build.VERSION.SDK_INT >= 23)
                if(shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE"))
                    showMessageDialog("You need to allow access to all the permissions", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // OK repeats the whole request, whose answer comes back to
                            // onRequestPermissionsResult.
                            askForPermissions();
                        }
                    });
    }

    @Override
    protected void onResume() {
        paused = false;
        super.onResume();
    }

    // Loads the media lists in the background, then shows the home fragment
    public class LoadTask extends AsyncTask<Boolean, Void, Void> {
        /**
         * Copied from the execute argument so onPostExecute, which has no parameter for it, knows
         * whether to swap in the fragment.
         */
        private boolean skipFragment;

        /**
         * Runs off the main thread. Entries are sorted by name in case-sensitive String order, so
         * every entry needs a non-null name.
         */
        @Override
        protected Void doInBackground(Boolean... params) {
            // Only the first argument is read; loadVideos passes exactly one.
            skipFragment = params[0];
            FileDeleter fileDeleter = new FileDeleter(Fragment_Loader_Activity.this);
            videos = fileDeleter.getVideoItems();
            entries = fileDeleter.getMediaEntries();
            // compareTo orders by UTF-16 code unit, so uppercase comes before lowercase, e.g.
            // "Zoo" sorts before "apple".
            Collections.sort(entries, new Comparator<MediaEntry>()
            {
                @Override
                public int compare(MediaEntry mediaEntry, MediaEntry mediaEntry2)
                {
                    return mediaEntry.getName().compareTo(mediaEntry2.getName());
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loadingBar.setVisibility(View.INVISIBLE);
            try {
                // With skipFragment true only the lists are refreshed, and fragmentManager keeps
                // its earlier value.
                if (!skipFragment) {
                    fragmentManager = getSupportFragmentManager();
                    // commitAllowingStateLoss lets the swap go through even if the activity has
                    // already saved its state by the time the task ends.
                    fragmentManager.beginTransaction()
                            .replace(R.id.frame, new HomeFragment())
                            .commitAllowingStateLoss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            loadingBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }
    public void loadVideos(boolean skipFragment)
    {
        // Each call starts a new task; AsyncTask.execute runs tasks one after another on its
        // default serial executor.
        new LoadTask().execute(skipFragment);

    }

    public void askForPermissions()
    {
        // Request code 200 routes the answer to onRequestPermissionsResult, whose results follow
        // this array's order.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.MODIFY_AUDIO_SETTINGS"}, 200);
    }
}
