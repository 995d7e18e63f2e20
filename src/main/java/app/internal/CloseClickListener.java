package app.internal;

import android.view.View;

import com.appbrain.ads.InterstitialScreen;

/**
 * Listener for the close button of the ad.
 */
public final class CloseClickListener implements View.OnClickListener {
    public final InterstitialScreen owner;

    public CloseClickListener(InterstitialScreen owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // Any click closes the owning screen.
        owner.close();
    }
}
