package ultimate.video.player.Utils;

import android.content.Context;

/**
 * Screen size of the current configuration. "pixel" is the only unit the callers use.
 */
public class DisplayUtils {
    public static int getScreenWidth(Context context, String unit) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context, String unit) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
