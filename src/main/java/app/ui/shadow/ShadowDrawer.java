/*
 * Holds shadow colours and paints. The base colour is split into ambient, spot and key variants
 * with alphas 68, 20 and 0, and a dithered fill paint is prepared along with a copy. The static
 * colour and stop arrays are shared by every instance.
 */
package app.ui.shadow;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.ColorUtils;

public final class ShadowDrawer {
    public static final int[] ambientColors = new int[3];
    public static final float[] ambientStops = {0.0f, 0.5f, 1.0f};
    public static final int[] spotColors = new int[4];
    public static final float[] spotStops = {0.0f, 0.0f, 0.5f, 1.0f};
    public int ambientColor;
    public final Paint colorPaint;
    public final Paint fillPaint;
    public final Paint fillCopyPaint;
    public int keyColor;
    public final Path path = new Path();
    public int spotColor;

    public ShadowDrawer() {
        // This must run before the paints are built because colorPaint takes ambientColor from it;
        // with black, ambientColor is black at alpha 68.
        setBaseColor(Color.BLACK);
        this.fillPaint = new Paint(Paint.DITHER_FLAG);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.colorPaint = new Paint();
        this.colorPaint.setColor(this.ambientColor);
        // A separate copy, so later changes to one fill paint leave the other untouched.
        this.fillCopyPaint = new Paint(this.fillPaint);
    }

    public final void setBaseColor(int color) {
        this.ambientColor = ColorUtils.setAlphaComponent(color, 68);
        this.spotColor = ColorUtils.setAlphaComponent(color, 20);
        this.keyColor = ColorUtils.setAlphaComponent(color, 0);
    }
}
