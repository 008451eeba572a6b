/*
 * Builds one AnimatorSet from property animations queued on a view, and optionally on other views,
 * then plays them together with a shared duration and start and end callbacks. newAnimation posts
 * start to the main looper, so calls chained after it in the same turn still add their animators
 * and settings before the set is built. andAnimate switches which view later property calls
 * target. whenReady defers setup until the view has a layout, so setup code that reads the view's
 * size runs after layout.
 */
package ultimate.video.player.Utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Fluent view animations. Like ViewPropertyAnimator, a chain needs no start call: it starts on the
 * next pass of the main looper, with all its views animating together.
 */
public class ViewAnimator {
    private final View view;
    /**
     * The view that the next property call animates; it starts as the main view and newAnimation
     * resets it to that view.
     */
    private View target;
    /**
     * Collected across the whole chain and read by start when the posted call runs.
     */
    private final List<Animator> animators = new ArrayList<>();
    private long duration = 300L;
    private AnimationStartCallback startCallback;
    private AnimationEndCallback endCallback;

    private ViewAnimator(View view) {
        this.view = view;
        this.target = view;
    }

    public static ViewAnimator animate(View view) {
        return new ViewAnimator(view);
    }

    /**
     * Calls back at once when the view has been laid out, otherwise after its first layout.
     */
    public ViewAnimator whenReady(final AnimationSetupCallback callback) {
        if (view.isLaidOut()) {
            callback.onReady(this);
        } else {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed before calling back, so the setup runs once and not on every later
                    // layout.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    callback.onReady(ViewAnimator.this);
                }
            });
        }
        return this;
    }

    public ViewAnimator newAnimation() {
        target = view;
        // Posting instead of starting at once lets the rest of the chain run first; without this
        // call nothing plays.
        new Handler(Looper.getMainLooper()).post(this::start);
        return this;
    }

    public ViewAnimator andAnimate(View other) {
        target = other;
        return this;
    }

    public ViewAnimator translationY(float y) {
        animators.add(ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, y));
        return this;
    }

    public ViewAnimator translationYFromTo(float from, float to) {
        animators.add(ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, from, to));
        return this;
    }

    public ViewAnimator alpha(float alpha) {
        animators.add(ObjectAnimator.ofFloat(target, View.ALPHA, alpha));
        return this;
    }

    public ViewAnimator duration(long duration) {
        this.duration = duration;
        return this;
    }

    public ViewAnimator onStart(AnimationStartCallback callback) {
        startCallback = callback;
        return this;
    }

    public ViewAnimator onStop(AnimationEndCallback callback) {
        endCallback = callback;
        return this;
    }

    private void start() {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(duration);
        // The callbacks are read when the set starts and ends, so onStart and onStop take effect
        // wherever they sit in the chain.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (startCallback != null) {
                    startCallback.onStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (endCallback != null) {
                    endCallback.onEnd();
                }
            }
        });
        set.start();
    }
}
