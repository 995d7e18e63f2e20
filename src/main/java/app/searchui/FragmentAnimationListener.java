/*
 * Dismisses the fragment's snackbar once the animation it listens to ends. The start and repeat
 * callbacks do nothing, so the snackbar stays visible through the whole animation.
 */
package app.searchui;

import android.view.animation.Animation;

public final class FragmentAnimationListener implements Animation.AnimationListener {
    public final QuickSearchFragment fragment;

    public FragmentAnimationListener(QuickSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        this.fragment.snackbar.dismiss();
    }
}
