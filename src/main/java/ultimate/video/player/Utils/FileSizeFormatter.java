package ultimate.video.player.Utils;

import java.util.Locale;

/**
 * Text for sizes and play times.
 */
public class FileSizeFormatter {
    /**
     * 1536 bytes give "1.5 KiB" with binary units (si false) and "1.5 kB" with SI units.
     */
    public static String formatSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    /**
     * Milliseconds as text: "65000" gives 01:05 and "3725000" gives 1:02:05.
     */
    public static String format(String millis) {
        long totalSeconds = Long.parseLong(millis) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
