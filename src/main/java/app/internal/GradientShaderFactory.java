/*
 * Gives a ShapeDrawable a vertical linear gradient through the supplied colors, spaced evenly from
 * top to bottom and rebuilt for every new size.
 */
package app.internal;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;

/**
 * Shader factory to create the vertical gradient background.
 */
public final class GradientShaderFactory extends ShapeDrawable.ShaderFactory {

    public final int[] colors;

    public GradientShaderFactory(int[] colors) {
        this.colors = colors;
    }

    @Override
    public final Shader resize(int width, int height) {
        // The gradient runs from y=0 to the full height at a constant x, so color changes only
        // vertically; the null positions array spaces the colors evenly.
        return new LinearGradient(
                0, 0, 0, height, colors, null, Shader.TileMode.CLAMP);
    }
}
