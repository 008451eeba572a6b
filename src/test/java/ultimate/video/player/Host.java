package ultimate.video.player;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import mediastore.MediaStoreProvider;
import ultimate.video.player.Activities.Fragment_Loader_Activity;
import ultimate.video.player.Activities.VideoPlayerActivity;

/**
 * Does the host's part for the start and the tests: the user's videos in external storage, the
 * MediaStore, the user's "Allow" and a decoder's answers to MediaPlayer.
 */
public final class Host {
    private static ShadowMediaPlayer lastPlayer;

    /** Copies a folder's files, with its sub-folders, into external storage. */
    public static void copyVideos(Path from) throws IOException {
        Path to = Environment.getExternalStorageDirectory().toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
    }

    /** Copies the committed test videos: two folders, Movies (two files) and Camera (one). */
    public static void copyTestVideos() throws IOException {
        copyVideos(new File("src/test/resources/videos").toPath());
    }

    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.WRITE_SETTINGS);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // A decoder knows each file's duration and video size, read here as the media scanner read it.
        Map<DataSource, int[]> media = new HashMap<>();
        String[] columns = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.RESOLUTION};
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)) {
            while (cursor.moveToNext()) {
                String[] size = cursor.getString(2).split("x");
                media.put(DataSource.toDataSource(app, Uri.fromFile(new File(cursor.getString(0)))),
                        new int[]{cursor.getInt(1), Integer.parseInt(size[0]), Integer.parseInt(size[1])});
            }
        }
        // A new player knows no media yet: its duration is 0 until a data source is set.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            lastPlayer = shadow;
            ReflectionHelpers.setField(shadow, "mediaInfo", new ShadowMediaPlayer.MediaInfo(0, 0));
        });
        // The device's brightness setting, which the player's brightness gesture starts from.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            int[] info = media.get(source);
            if (info == null) {
                return null;
            }
            ReflectionHelpers.setField(lastPlayer, "videoWidth", info[1]);
            ReflectionHelpers.setField(lastPlayer, "videoHeight", info[2]);
            return new ShadowMediaPlayer.MediaInfo(info[0], 0);
        });
    }

    /** The user's answer on the "Modify system settings" screen. */
    public static void writeSettings(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** Runs the main looper until the condition holds, while background tasks finish. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for a few frames, so that posted work, layout and animations finish. */
    public static void settle() {
        settleFor(500);
    }

    public static void settleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the launcher activity and waits until the home screen is up. */
    public static Fragment_Loader_Activity launch() throws InterruptedException {
        Fragment_Loader_Activity activity = Robolectric.buildActivity(Fragment_Loader_Activity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.img_video) != null);
        return activity;
    }

    /** A finger's tap on a list row: down, up, and the wait that confirms a single tap. */
    public static void tap(RecyclerView list, int position) {
        touch(list, position, 0);
    }

    /** A finger held on a list row until the long press fires. */
    public static void longPress(RecyclerView list, int position) {
        touch(list, position, ViewConfiguration.getLongPressTimeout() + 100);
    }

    private static void touch(RecyclerView list, int position, long holdMillis) {
        list.scrollToPosition(position);
        settle();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    /** Clicks the item with that title in the popup menu on screen. */
    public static void clickPopupItem(String title) {
        ListView list = findListView(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        settle();
    }

    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findListView(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Opens the player as Android would for the intent, and creates its surface. */
    public static VideoPlayerActivity openPlayer(Intent intent) {
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        SurfaceView surface = player.findViewById(R.id.videoSurface);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        settle();
        return player;
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
