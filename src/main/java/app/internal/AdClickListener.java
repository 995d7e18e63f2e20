/*
 * Routes a click on any view this listener is attached to into the static
 * InterstitialScreen.onAdClick, passing the screen captured at construction.
 */
package app.internal;

import android.view.View;

import com.appbrain.ads.InterstitialScreen;

/**
 * View.OnClickListener that calls InterstitialScreen.onAdClick.
 */
public final class AdClickListener implements View.OnClickListener {
    public final InterstitialScreen screen;

    public AdClickListener(InterstitialScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void onClick(View view) {
        InterstitialScreen.onAdClick(screen);
    }
}
