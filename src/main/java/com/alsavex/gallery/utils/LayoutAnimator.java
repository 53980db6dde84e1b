/*
 * Builds a layout animation for a ViewGroup: each child fades from transparent to opaque while
 * sliding from the parent's right edge to its own place. The fade and the slide take separate
 * durations. Children start in normal order, each delayed by 0.3 of the animation's duration after
 * the previous one.
 */
package com.alsavex.gallery.utils;

import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

/**
 * Applies a layout animation that fades children in while sliding them in
 * from the right side of the parent.
 *
 */
public class LayoutAnimator {

  private static final Interpolator interpolator = new FastOutSlowInInterpolator();

  public static void applyLayoutAnimation(ViewGroup view, int fadeDuration, int slideDuration) {
    final AnimationSet set = new AnimationSet(true);
    final LayoutAnimationController controller = new LayoutAnimationController(set, 0.3f);
    controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
    Animation animation = new AlphaAnimation(0.0f, 1.0f);
    animation.setDuration(fadeDuration);
    set.addAnimation(animation);
    // X starts one full parent width to the right and ends at the child's own position; Y does not
    // move.
    animation = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
    );
    animation.setDuration(slideDuration);
    set.addAnimation(animation);
    view.setLayoutAnimation(controller);
  }
}
