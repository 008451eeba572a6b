/*
 * Holds one video's MediaStore row as immutable values that the constructor sets once and the
 * getters read back. Only the size stays a number, and it becomes text when asked for.
 */
package app.media;

import java.io.Serializable;

import ultimate.video.player.Utils.FileSizeFormatter;

/**
 * One video of the MediaStore. Lists of it travel in a Bundle to the player, hence Serializable.
 * Date, resolution and duration are kept as the text that is shown.
 */
public class VideoItem implements Serializable {
    /**
     * MediaStore row id, which FileDeleter.deleteVideos matches and appends to the content Uri to
     * delete the row.
     */
    private final long id;
    private final String title;
    private final String name;
    private final String path;
    private final String dateAdded;
    private final String mimeType;
    private final String resolution;
    private final String duration;
    /**
     * Raw bytes, summed per folder by FileDeleter.getMediaEntries and formatted only when read.
     */
    private final long size;

    public VideoItem(long id, String title, String name, String path, String dateAdded, String mimeType,
                     String resolution, String duration, long size) {
        this.id = id;
        this.title = title;
        this.name = name;
        this.path = path;
        this.dateAdded = dateAdded;
        this.mimeType = mimeType;
        this.resolution = resolution;
        this.duration = duration;
        this.size = size;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getResolution() {
        return resolution;
    }

    public String getDuration() {
        return duration;
    }

    public long getSize() {
        return size;
    }

    /**
     * Uses binary units, so 1536 bytes read as 1.5 KiB, while 1000 bytes stay 1000 B because
     * values below 1024 keep the byte unit.
     */
    public String getFormattedSize() {
        return FileSizeFormatter.formatSize(size, false);
    }
}
