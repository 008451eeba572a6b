package ultimate.video.player.Utils;

/**
 * Called when an animation chain starts.
 */
public interface AnimationStartCallback {
    void onStart();
}
