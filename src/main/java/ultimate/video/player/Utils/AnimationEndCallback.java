package ultimate.video.player.Utils;

/**
 * Called when an animation chain ends.
 */
public interface AnimationEndCallback {
    void onEnd();
}
