/*
 * Removes the mini activity's rating snackbar once the animation this listens to finishes. Start
 * and repeat events are ignored, so the snackbar stays up until the animation's final frame has
 * played.
 */
package app.searchui;

import android.view.animation.Animation;

import net.garvovel.QuickSearch.ui.QuickSearchMiniActivity;

public final class AnimationEndListener implements Animation.AnimationListener {
    public final QuickSearchMiniActivity activity;

    public AnimationEndListener(QuickSearchMiniActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        this.activity.ratingSnackbar.dismiss();
    }
}
