package app.internal;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.appbrain.ads.InterstitialScreen;

import app.compat.AppContext;

/**
 * Layout listener that centers layer 1 of the screen's layered drawable on the text view.
 */
public final class InsetLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final InterstitialScreen owner;
    public final TextView anchorView;

    public InsetLayoutListener(InterstitialScreen owner, TextView anchorView) {
        this.owner = owner;
        this.anchorView = anchorView;
    }

    @Override
    public final void onGlobalLayout() {
        Rect r = new Rect();
        Point p = new Point();
        if (anchorView.getGlobalVisibleRect(r, p)) {
            // The text view is visible. Let's position the image there.
            int x = r.centerX();
            int y = r.centerY();
            // Layer 1 is made fully opaque only once the anchor is visible.
            owner.layers.getDrawable(1).setAlpha(255);
            Rect layout = new Rect();
            Point layoutPoint = new Point();
            if (owner.contentView.getGlobalVisibleRect(layout, layoutPoint)) {
                // Anchor centre relative to the content view's origin.
                int l = x - layoutPoint.x;
                int t = y - layoutPoint.y;
                // Image is 300 dp square, so insets centre it: left = l − 150 dp, right = width −
                // (l + 150 dp).
                int halfSize = AppContext.dp(300.0f) / 2; // half of the image size.
                int b = layout.height() - (t + halfSize);
                int r2 = layout.width() - (l + halfSize);
                owner.layers.setLayerInset(1, l - halfSize, t - halfSize, r2, b);
            }
        }
    }
}
