/*
 * Holds the options of one AppBrain banner as public final fields, filled once from a mutable
 * BannerSettingsBuilder passed to the constructor. Also reads integer XML attributes with range
 * checking, and forwards destroy and activity changes to the banner ad if one is set.
 */
package com.appbrain.ads;

import android.util.AttributeSet;
import android.util.Log;

import com.appbrain.AppBrainBanner;

import app.ads.AdId;
import app.ads.BannerAd;

import app.compat.ErrorReporter;
import app.compat.RandomSource;

/**
 * Various settings for an AppBrain banner.
 */
public final class BannerSettings {
  public final BannerAd bannerAd;
  public final int position;
  public final int sizeCode;
  public final int gravity;
  public final int animation;
  public final int colorScheme;
  public final AdId adId;
  public final boolean autoRefresh;
  public final AppBrainBanner.BannerSize widthMode;
  public final AppBrainBanner.BannerSize heightMode;
  public final String adTag;

  /**
   * Creates the settings from the given builder.
   */
  public BannerSettings(BannerSettingsBuilder builder) {
    bannerAd = builder.bannerAd;
    position = builder.position;
    sizeCode = builder.sizeCode;
    gravity = builder.gravity;
    animation = builder.animation;
    colorScheme = builder.colorScheme;
    adId = builder.adId;

    widthMode = builder.widthMode;
    heightMode = builder.heightMode;
    autoRefresh = builder.autoRefresh;
    adTag = builder.adTag;
  }

  /**
   * Builder that builds a {@link com.appbrain.ads.BannerSettings} object.
   */
  public static final class BannerSettingsBuilder {
    /**
     * Written through the builder and read by the settings constructor, which can run on another
     * thread; volatile makes each read see the latest write.
     */
    volatile BannerAd bannerAd;
    int position;
    int sizeCode;
    int gravity;
    int animation;
    int colorScheme;
    AdId adId;
    boolean autoRefresh;
    /**
     * Both dimensions start as RESPONSIVE unless the caller sets them.
     */
    AppBrainBanner.BannerSize widthMode = AppBrainBanner.BannerSize.RESPONSIVE;
    AppBrainBanner.BannerSize heightMode = AppBrainBanner.BannerSize.RESPONSIVE;
    String adTag;

    public void setAdId(AdId adId) {
      // A null id passes through unchanged; a non-null id whose banner flag is false is reported
      // and then replaced with null, so adId is only ever null or a banner id.
      if (adId != null && !adId.banner) {
        String s = "Ad id '" + adId + "' is not a banner id. Using no ad id instead.";
        ErrorReporter.reportIllegalState(s);
        Log.e("AppBrain", s);
        adId = null;
      }
      this.adId = adId;
    }
  }

  public static int readIntAttribute(AttributeSet as, boolean hasColors,
                                        String attribute, int max) {
    // -1 means the attribute is absent, so a real value of -1 is treated as not set.
    int index = as.getAttributeIntValue("http://schemas.android.com/apk/lib/com.appbrain",
        attribute, -1);
    if (index == -1) {
      // Not set: use 0 if hasColors, and pick a random value otherwise.
      return hasColors ? 0 : RandomSource.RANDOM.nextInt(max);
    }
    // Any value outside 0..max-1 falls back to 0; with max 4, a value of 7 becomes 0 and 3 stays
    // 3.
    if (index < 0 || index >= max) {
      index = 0;
    }
    return index;
  }

  public void destroy() {
    // Reads the field once into a local so the null check and the call use the same object; any
    // Throwable from the ad is printed rather than passed to the caller.
    BannerAd a = bannerAd;
    if (a != null) {
      try {
        a.destroy();
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  public void setActive(boolean active) {
    BannerAd a = bannerAd;
    if (a != null) {
      try {
        a.setActive(active);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }
}
