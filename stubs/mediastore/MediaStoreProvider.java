/*
 * Stand-in for the platform's MediaStore provider (the host's, which Robolectric lacks). It
 * indexes the video files under external storage like a media scanner, reading duration and
 * resolution from the files, and serves them as the video table of the "media" authority.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.mp4.Mp4Directory;
import com.drew.metadata.mp4.media.Mp4VideoDirectory;

import java.io.File;
import java.net.URLConnection;
import java.util.Map;
import java.util.TreeMap;

public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.RESOLUTION};
    /** Row id of each file seen so far; an id stays with its file. */
    private final Map<String, Long> ids = new TreeMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection, selectionArgs and sortOrder are ignored here, unlike the platform provider,
        // which applies them; every video is returned, ordered by path.
        scan(Environment.getExternalStorageDirectory());
        ids.keySet().removeIf(path -> !new File(path).isFile());
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        for (Map.Entry<String, Long> row : ids.entrySet()) {
            if (isRow(uri) && ContentUris.parseId(uri) != row.getValue()) {
                continue;
            }
            Map<String, Object> values = describe(new File(row.getKey()), row.getValue());
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : cursor.getColumnNames()) {
                builder.add(values.get(column));
            }
        }
        return cursor;
    }

    /** Deleting a row deletes its file. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // A URI without a row id deletes nothing and the selection is ignored, unlike the platform
        // provider, which deletes the rows the selection matches.
        for (Map.Entry<String, Long> row : ids.entrySet()) {
            if (isRow(uri) && ContentUris.parseId(uri) == row.getValue()) {
                new File(row.getKey()).delete();
                ids.remove(row.getKey());
                return 1;
            }
        }
        return 0;
    }

    private static boolean isRow(Uri uri) {
        return uri.getLastPathSegment().matches("\\d+");
    }

    private void scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file);
            } else if (mimeType(file).startsWith("video/") && !ids.containsKey(file.getPath())) {
                ids.put(file.getPath(), nextId++);
            }
        }
    }

    private static String mimeType(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "";
    }

    private static Map<String, Object> describe(File file, long id) {
        Map<String, Object> values = new TreeMap<>();
        String name = file.getName();
        values.put(MediaStore.Video.Media._ID, id);
        values.put(MediaStore.Video.Media.DATA, file.getPath());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put(MediaStore.Video.Media.DATE_ADDED, file.lastModified() / 1000);
        values.put(MediaStore.Video.Media.MIME_TYPE, mimeType(file));
        values.put(MediaStore.Video.Media.SIZE, file.length());
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(file);
            for (Directory directory : metadata.getDirectories()) {
                if (directory instanceof Mp4VideoDirectory) {
                    values.put(MediaStore.Video.Media.RESOLUTION, directory.getInt(Mp4VideoDirectory.TAG_WIDTH)
                            + "x" + directory.getInt(Mp4VideoDirectory.TAG_HEIGHT));
                } else if (directory instanceof Mp4Directory && directory.containsTag(Mp4Directory.TAG_DURATION)) {
                    values.put(MediaStore.Video.Media.DURATION, directory.getLong(Mp4Directory.TAG_DURATION) * 1000
                            / directory.getLong(Mp4Directory.TAG_TIME_SCALE));
                }
            }
        } catch (Exception e) {
            // A file the reader can't parse is listed without duration and resolution, as a
            // scanner lists a file its extractor can't read.
        }
        return values;
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, unlike the platform provider, which gives a MIME type for its
        // URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting throws in this stub, where the platform provider creates a row.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updating throws in this stub, where the platform provider changes the matching rows.
        throw new UnsupportedOperationException();
    }
}
