/*
 * Builds the two non-compact ad card layouts and reports itself as not compact, so the binder
 * always loads the icon. The main layout puts a fixed 112dp square image with the button under it
 * beside a text column headed by the header and brand view. The alternate layout stacks everything
 * in one centered column. Both give the image a fixed pixel size, which the binder reads back to
 * size its image request, and each view of the set is added exactly once per build.
 */
package com.appbrain.ads;

import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import compat.DensityUtil;

public final class LargeLayoutFactory implements AdCardView.LayoutFactory {

  /**
   * Builds a card layout with the image column beside the text column.
   */
  @Override
  public final LinearLayout buildLayout(ContextThemeWrapper context, AdCardView.CardViews cv) {
    LinearLayout layoutAll = new LinearLayout(context);
    layoutAll.setOrientation(LinearLayout.VERTICAL);
    layoutAll.setPadding(
        DensityUtil.dpToPx(8f), DensityUtil.dpToPx(8f), DensityUtil.dpToPx(8f),
        DensityUtil.dpToPx(8f));

    LayoutParams lpAll = new LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT);

    LinearLayout l = new LinearLayout(context);
    l.setOrientation(LinearLayout.HORIZONTAL);
    // Wrap-content width makes the column as wide as the wider of the 112dp image and the button.
    LayoutParams lpImageColumn = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    LayoutParams lp;
    // Image and button
    {
      LinearLayout ll = new LinearLayout(context);
      ll.setOrientation(LinearLayout.VERTICAL);
      // Positive width and height let the binder request max(width, height), here the 112dp pixel
      // value, instead of a screen-derived size.
      lp = new LayoutParams(DensityUtil.dpToPx(112f), DensityUtil.dpToPx(112f));
      lp.bottomMargin = DensityUtil.dpToPx(8f);
      ll.addView(cv.imageView, lp);
      lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
          LayoutParams.WRAP_CONTENT);
      lp.gravity = Gravity.CENTER_HORIZONTAL;
      ll.addView(cv.button, lp);
      l.addView(ll, lpImageColumn);
    }

    // Texts
    LayoutParams lpTextColumn = new LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT);
    // FILL_PARENT after the image column takes the remaining row width, less the 16dp left margin.
    lpTextColumn.leftMargin = DensityUtil.dpToPx(16f);
    {
      LinearLayout ll = new LinearLayout(context);
      ll.setOrientation(LinearLayout.VERTICAL);
      lp = new LayoutParams(LayoutParams.FILL_PARENT,
          LayoutParams.WRAP_CONTENT);
      // Header and brand
      {
        LinearLayout l2 = new LinearLayout(context);
        l2.setOrientation(LinearLayout.HORIZONTAL);
        // Header
        LayoutParams lpTitle = new LayoutParams(0,
            LayoutParams.WRAP_CONTENT);
        // Weight 1 on a zero width gives the header all width the brand view leaves, keeping the
        // brand at the right end.
        lpTitle.weight = 1;
        l2.addView(cv.headerText, lpTitle);
        // INVISIBLE still reserves the header's space so the brand keeps its place; the binder
        // later sets it VISIBLE.
        cv.headerText.setVisibility(View.INVISIBLE);
        LayoutParams lpBrand =
            new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        l2.addView(cv.brandView, lpBrand);
        ll.addView(l2, lp);
      }
      lp = new LayoutParams(LayoutParams.FILL_PARENT,
          LayoutParams.WRAP_CONTENT);
      lp.bottomMargin = DensityUtil.dpToPx(16f);
      ll.addView(cv.subheaderText, lp);
      lp = new LayoutParams(LayoutParams.FILL_PARENT,
          LayoutParams.WRAP_CONTENT);
      ll.addView(cv.titleText, lp);
      lp = new LayoutParams(LayoutParams.FILL_PARENT,
          LayoutParams.WRAP_CONTENT);
      lp.bottomMargin = DensityUtil.dpToPx(16f);
      ll.addView(cv.descriptionText, lp);
      lp =
          new LayoutParams(LayoutParams.WRAP_CONTENT,
              LayoutParams.WRAP_CONTENT);
      ll.addView(cv.actionRow, lp);
      l.addView(ll, lpTextColumn);
    }
    layoutAll.addView(l, lpAll);

    lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    // Centered under the image and text row; once the binder sets it GONE, its 26dp margin no
    // longer counts.
    lp.bottomMargin = DensityUtil.dpToPx(26f);
    lp.gravity = Gravity.CENTER_HORIZONTAL;
    layoutAll.addView(cv.altButton, lp);

    lp = new LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT);
    lp.topMargin = DensityUtil.dpToPx(8f);
    layoutAll.addView(cv.footerText, lp);
    return layoutAll;
  }

  /**
   * Builds a single-column, horizontally centered card layout.
   */
  @Override
  public final LinearLayout buildAltLayout(ContextThemeWrapper context, AdCardView.CardViews cv) {
    LinearLayout layoutAll = new LinearLayout(context);
    layoutAll.setOrientation(LinearLayout.VERTICAL);
    layoutAll.setGravity(Gravity.CENTER_HORIZONTAL);
    layoutAll.setPadding(
        DensityUtil.dpToPx(8f), DensityUtil.dpToPx(8f), DensityUtil.dpToPx(8f),
        DensityUtil.dpToPx(8f));

    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    // RIGHT puts the brand alone at the right edge, overriding the parent's center gravity for
    // this child only.
    lp.gravity = Gravity.RIGHT;
    layoutAll.addView(cv.brandView, lp);
    lp =
        new LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
    lp.bottomMargin = DensityUtil.dpToPx(26f);
    layoutAll.addView(cv.altButton, lp);

    lp = new LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT);
    lp.setMargins(DensityUtil.dpToPx(16f), 0, DensityUtil.dpToPx(16f), 0);
    layoutAll.addView(cv.headerText, lp);
    cv.headerText.setGravity(Gravity.CENTER_HORIZONTAL);
    lp = new LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT);
    lp.setMargins(DensityUtil.dpToPx(16f), 0, DensityUtil.dpToPx(16f),
        DensityUtil.dpToPx(16f));
    layoutAll.addView(cv.subheaderText, lp);
    cv.subheaderText.setGravity(Gravity.CENTER_HORIZONTAL);

    // Same fixed 112dp square as buildLayout, so the binder requests the same image size in both
    // layouts.
    lp = new LayoutParams(DensityUtil.dpToPx(112f), DensityUtil.dpToPx(112f));
    lp.bottomMargin = DensityUtil.dpToPx(16f);
    layoutAll.addView(cv.imageView, lp);

    lp = new LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT);
    lp.setMargins(DensityUtil.dpToPx(16f), 0, DensityUtil.dpToPx(16f), 0);
    layoutAll.addView(cv.titleText, lp);
    cv.titleText.setGravity(Gravity.CENTER_HORIZONTAL);
    lp = new LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT);
    lp.setMargins(DensityUtil.dpToPx(16f), 0, DensityUtil.dpToPx(16f),
        DensityUtil.dpToPx(8f));
    layoutAll.addView(cv.descriptionText, lp);
    cv.descriptionText.setGravity(Gravity.CENTER_HORIZONTAL);
    lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    lp.bottomMargin = DensityUtil.dpToPx(16f);
    // Unlike buildLayout, the main button sits below the description, centered by parent gravity,
    // with 16dp above the action row.
    layoutAll.addView(cv.button, lp);
    lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    layoutAll.addView(cv.actionRow, lp);

    lp = new LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT);
    lp.topMargin = DensityUtil.dpToPx(16f);
    layoutAll.addView(cv.footerText, lp);
    cv.footerText.setGravity(Gravity.CENTER_HORIZONTAL);
    return layoutAll;
  }

  @Override
  public final boolean isCompact() {
    // False makes the binder always load the icon URL with center-crop scaling.
    return false;
  }
}
