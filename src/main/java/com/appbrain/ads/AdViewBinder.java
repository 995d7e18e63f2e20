/*
 * Fills an ad card's views when a cached banner arrives as a callback result, or asks the owner to
 * show its no-ad state when there is no banner or no entry can be chosen. The chosen entry index,
 * a once-only analytics flag and the light-style flag live on the owner, so they carry over
 * between binds. The layout factory decides through isCompact which image URL is loaded, and the
 * requested image size is read back from the layout params that factory gave the image view.
 */
package com.appbrain.ads;

import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import app.compat.Callback;
import compat.ImageLoader;
import compat.ImageRequest;
import app.compat.PlatformHelper;
import internal.AdInfo;
import model.AdAsset;

/**
 * Binds an ad to a AdCardView by implementing Callback.
 */
public final class AdViewBinder implements Callback {
  public final AdCardView owner;
  public final AdCardView.CardViews views;
  public final AdCardView.LayoutFactory lf;

  public AdViewBinder(AdCardView owner, AdCardView.CardViews views, AdCardView.LayoutFactory lf) {
    this.owner = owner;
    this.views = views;
    this.lf = lf;
  }

  @Override
  public final void onResult(Object result) {
    // A result that is not a CachedBanner throws ClassCastException, while null passes the cast
    // and ends in showNoAd below.
    BannerLoader.CachedBanner banner = (BannerLoader.CachedBanner) result;
    boolean isCompact = lf.isCompact();
    if (banner != null) {
      AdAsset ad = banner.response;

      // An index kept from an earlier bind is reused while it still fits the entry list, so
      // rebinding shows the same entry; otherwise pickPackage chooses one, and a negative pick
      // falls through to showNoAd.
      if (owner.adIndex < 0 || owner.adIndex >= ad.entries.size()) {
        owner.adIndex = banner.pickPackage();
      }
      if (owner.adIndex >= 0) {
        AdInfo info = new AdInfo(ad, owner.adIndex);
        String sampleId = ad.analyticsId + owner.analyticsSuffix;
        if (!owner.sampleLogged) {
          owner.sampleLogged = true;
          RateLimitedLog.Analytics.record(sampleId, "icsample");
        }

        // One handler serves the button, image, title, description and the first child of the
        // action row.
        AdCardView.ClickHandler l = new AdCardView.ClickHandler(owner, info, sampleId);

        // Button
        views.button.setVisibility(View.VISIBLE);
        views.button.setOnClickListener(l);
        views.altButton.setVisibility(View.GONE);

        // Header
        views.headerText.setVisibility(View.VISIBLE);

        // Subheader
        views.subheaderText.setVisibility(View.VISIBLE);

        String url;
        // Compact cards prefer the entry's image URL; a null or empty one switches to the icon,
        // fitted whole over translucent black (lower alpha in light style) with inset 20.
        if (isCompact) {
          url = info.imageUrl;
          if (!TextUtils.isEmpty(url)) {
            views.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Clears what an earlier bind to the icon fallback set.
            views.imageView.setBackgroundColor(Color.TRANSPARENT);
            views.imageView.inset = 0;
          } else {
            views.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            views.imageView.setBackgroundColor(owner.lightStyle ? 0x22000000 : 0x88000000);
            views.imageView.inset = 20;
            url = info.iconUrl;
          }
        } else {
          views.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
          url = info.iconUrl;
        }
        views.imageView.setVisibility(View.VISIBLE);
        views.imageView.setOnClickListener(l);
        // Use the fixed view size if set, else two thirds of the smaller screen side.
        View image = views.imageView;
        int width = image.getLayoutParams().width;
        int height = image.getLayoutParams().height;
        int imageSize;
        // Example: the large factories fix the view at 112dp square, so that pixel size is used;
        // compact layouts give 0 or FILL_PARENT/WRAP_CONTENT (negative), so a 1080x1920 screen
        // yields 1080*2/3 = 720.
        if (width > 0 && height > 0) {
          imageSize = Math.max(width, height);
        } else {
          Point screen = PlatformHelper.getInstance().getScreenSize(image.getContext());
          imageSize = Math.min(screen.x, screen.y) * 2 / 3;
        }
        ImageLoader.getInstance().loadImage(views.imageView,
            ImageRequest.create(url, imageSize, 1));
        views.titleText.setText(info.title);
        views.titleText.setVisibility(View.VISIBLE);
        views.titleText.setOnClickListener(l);

        // Description
        views.descriptionText.setText(info.description);
        views.descriptionText.setVisibility(View.VISIBLE);
        views.descriptionText.setOnClickListener(l);

        // Action row
        views.actionRow.setVisibility(View.VISIBLE);
        // Expects the action row to have at least one child by bind time.
        views.actionRow.getChildAt(0).setOnClickListener(l);

        // Footer
        views.footerText.setVisibility(View.VISIBLE);
        return;
      }
    }
    // No ad to show.
    owner.showNoAd();
  }
}
