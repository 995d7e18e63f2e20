/*
 * Gives a ShapeDrawable a white radial glow centered in its bounds that fades to fully transparent
 * at the rim, rebuilt for each size.
 */
package app.internal;

import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;

/**
 * Shader factory to create the radial background.
 */
public final class RadialShaderFactory extends ShapeDrawable.ShaderFactory {

    @Override
    public final Shader resize(int width, int height) {
        // The colors are white, with alpha falling from 0xA0 at the center to 0 at the edge, at
        // the matching positions below.
        int[] colors = {0xA0FFFFFF, 0x50FFFFFF, 0x28FFFFFF, 0x08FFFFFF,
                0x00FFFFFF};
        float[] positions = {0.0f, 0.3f, 0.56f, 0.82f, 1.0f};
        // The radius is half the width. For 200×100 the center is (100,50) and the radius 100, and
        // CLAMP keeps everything beyond the rim transparent.
        return new RadialGradient(
                width / 2, height / 2, width / 2.0f, colors, positions,
                Shader.TileMode.CLAMP);
    }
}
