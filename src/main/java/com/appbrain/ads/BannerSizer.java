package com.appbrain.ads;

import android.view.View;

import app.compat.DensityUtil;

/**
 * Base class for creating different-sized views based on given constraints.
 */
public abstract class BannerSizer {
  private static final int SIZE_HEIGHTMIN = 50;
  static final int SIZE_WIDE = 1;
  static final int SIZE_CLASSIC = 2;
  static final int SIZE_HIDDEN = 3;

  /**
   * Subclasses override this to create the correct view for the given size dimensions.
   */
  public abstract BannerHolder createHolder(int width, int height);

  /**
   * Returns what size type the given dimensions correspond to.
   */
  public static int classifySize(int width, int height) {
    // A zero width or height is always hidden.
    if (width != 0 && height != 0) {
      // If it's sufficiently wide, don't take the height into account.
      if (width >= DensityUtil.toPixels(200)) {
        return SIZE_WIDE;
      } else if (width >= DensityUtil.toPixels(SIZE_HEIGHTMIN)
          && height >= DensityUtil.toPixels(SIZE_HEIGHTMIN)) {
        return SIZE_CLASSIC;
      }
    }
    return SIZE_HIDDEN;
  }

  public static class BannerHolder {
    public final View view;
    public final String name;

    public BannerHolder(View view, String name) {
      this.view = view;
      this.name = name;
    }

    public void onDetach() {}
    public void onAttach() {}
  }
}
