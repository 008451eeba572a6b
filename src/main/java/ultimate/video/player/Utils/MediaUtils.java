package ultimate.video.player.Utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Turns video files into the Uris that MediaPlayer and Glide take, and back.
 */
public class MediaUtils {
    public static Uri getFileUri(Context context, File file) {
        return Uri.fromFile(file);
    }

    public static String getPath(Context context, Uri uri) {
        return uri.getPath();
    }
}
