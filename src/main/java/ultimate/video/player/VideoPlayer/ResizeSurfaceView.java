package ultimate.video.player.VideoPlayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * The video surface, sized for a scale mode ("Fit Screen", "Crop", "Stretch", "100%") and zoomed
 * from that size in steps.
 */
public class ResizeSurfaceView extends SurfaceView {
    private static final int ZOOM_STEP = 2;
    private static final int MIN_ZOOM = 10;
    private int zoomPercentage = 100;

    public ResizeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Size of the surface for a mode at 100%, or null while the video size is not known (0).
     */
    static int[] modeSize(int screenWidth, int screenHeight, int videoWidth, int videoHeight, String mode) {
        if (videoWidth <= 0 || videoHeight <= 0) {
            return null;
        }
        float widthRatio = (float) screenWidth / videoWidth;
        float heightRatio = (float) screenHeight / videoHeight;
        switch (mode) {
            case "Crop": {
                float scale = Math.max(widthRatio, heightRatio);
                return new int[]{Math.round(videoWidth * scale), Math.round(videoHeight * scale)};
            }
            case "Stretch":
                return new int[]{screenWidth, screenHeight};
            case "100%":
                return new int[]{videoWidth, videoHeight};
            default: {
                float scale = Math.min(widthRatio, heightRatio);
                return new int[]{Math.round(videoWidth * scale), Math.round(videoHeight * scale)};
            }
        }
    }

    public void adjustSize(int screenWidth, int screenHeight, int videoWidth, int videoHeight, String mode) {
        zoomPercentage = 100;
        applySize(modeSize(screenWidth, screenHeight, videoWidth, videoHeight, mode));
    }

    /**
     * "z_in" grows and "z_out" shrinks the surface by one step from the mode's size.
     */
    public void adjustZoom(int screenWidth, int screenHeight, int videoWidth, int videoHeight, String mode, String zoom) {
        zoomPercentage = Math.max(MIN_ZOOM, zoomPercentage + ("z_in".equals(zoom) ? ZOOM_STEP : -ZOOM_STEP));
        applySize(modeSize(screenWidth, screenHeight, videoWidth, videoHeight, mode));
    }

    public int getZoomPercentage() {
        return zoomPercentage;
    }

    private void applySize(int[] size) {
        if (size == null) {
            return;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = size[0] * zoomPercentage / 100;
        params.height = size[1] * zoomPercentage / 100;
        setLayoutParams(params);
    }
}
