/*
 * Queries the MediaStore's external video table into VideoItem objects and builds every other
 * answer from a fresh query. Folders are grouped by the parent directory of each file path.
 * Deletions look up the paths of the chosen ids in the current rows. Deleting folders first
 * gathers the ids of each folder's videos and then runs one delete pass over them.
 */
package ultimate.video.player.Utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.media.MediaEntry;
import app.media.VideoItem;

/**
 * Reads the videos of the platform's MediaStore and deletes them, file and row together.
 */
public class FileDeleter {
    private final ContentResolver resolver;

    public FileDeleter(Context context) {
        resolver = context.getContentResolver();
    }

    public ArrayList<VideoItem> getVideoItems() {
        ArrayList<VideoItem> videos = new ArrayList<>();
        // The column order here fixes the cursor indexes read below, from 0 for the id to 8 for
        // the size, so reordering one means changing both.
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.RESOLUTION, MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE};
        // No selection or sort order is given, so every external video is read, in whatever order
        // the provider returns.
        try (Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, null)) {
            // A null cursor ends the loop at once and yields an empty list, and try-with-resources
            // still closes a cursor that is not null.
            while (cursor != null && cursor.moveToNext()) {
                // DATE_ADDED is in seconds, so it is scaled to milliseconds for Date; the duration
                // in milliseconds becomes text, 65000 giving 01:05.
                videos.add(new VideoItem(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3),
                        DateFormat.getDateTimeInstance().format(new Date(cursor.getLong(4) * 1000)),
                        cursor.getString(5), cursor.getString(6),
                        FileSizeFormatter.format(String.valueOf(cursor.getLong(7))), cursor.getLong(8)));
            }
        }
        return videos;
    }

    /**
     * One entry per folder that holds videos: name is the folder's name, path its full path.
     */
    public ArrayList<MediaEntry> getMediaEntries() {
        // Keyed by folder path and insertion-ordered, so folders keep the order of their first
        // video in the query, and each later video in a folder only raises that entry's count and
        // byte total.
        Map<String, MediaEntry> folders = new LinkedHashMap<>();
        for (VideoItem video : getVideoItems()) {
            File folder = new File(video.getPath()).getParentFile();
            MediaEntry entry = folders.get(folder.getPath());
            if (entry == null) {
                entry = new MediaEntry();
                entry.setName(folder.getName());
                entry.setPath(folder.getPath());
                folders.put(folder.getPath(), entry);
            }
            entry.incrementHitCount();
            entry.addBytes(video.getSize());
        }
        return new ArrayList<>(folders.values());
    }

    /**
     * The videos whose files lie directly in the folder.
     */
    public ArrayList<VideoItem> getVideosInFolder(String folderPath) {
        ArrayList<VideoItem> videos = new ArrayList<>();
        for (VideoItem video : getVideoItems()) {
            // Compares the parent File objects exactly, so videos in sub-folders are left out.
            if (new File(video.getPath()).getParentFile().equals(new File(folderPath))) {
                videos.add(video);
            }
        }
        return videos;
    }

    public void deleteVideos(List<Long> ids) {
        // Matches the ids against a fresh query, so ids with no current row are skipped and
        // duplicate ids act only once; each match loses its file and then its MediaStore row.
        for (VideoItem video : getVideoItems()) {
            if (ids.contains(video.getId())) {
                new File(video.getPath()).delete();
                resolver.delete(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        video.getId()), null, null);
            }
        }
    }

    /**
     * Deletes the videos in each of the folders.
     */
    public void deleteFiles(List<String> folderPaths) {
        List<Long> ids = new ArrayList<>();
        for (String folderPath : folderPaths) {
            for (VideoItem video : getVideosInFolder(folderPath)) {
                ids.add(video.getId());
            }
        }
        deleteVideos(ids);
    }
}
