package ultimate.video.player.Utils;

/**
 * Called once the animated view has been laid out.
 */
public interface AnimationSetupCallback {
    void onReady(ViewAnimator animator);
}
