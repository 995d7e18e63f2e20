package anim;

import android.animation.Animator;
import android.view.View;
import android.view.ViewAnimationUtils;

/**
 * Circular reveal animators for the history search bar: open grows a circle from (cx, cy) to the
 * radius, close shrinks it back to nothing.
 */
public final class CircularReveal {
  /**
   * Only static factory methods; never instantiated.
   */
  private CircularReveal() {
  }

  public static Animator open(View view, int cx, int cy, int radius) {
    // A start radius of 0 means the view begins fully hidden and grows to the given radius.
    return ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, radius);
  }

  public static Animator close(View view, int cx, int cy, int radius) {
    return ViewAnimationUtils.createCircularReveal(view, cx, cy, radius, 0);
  }
}
