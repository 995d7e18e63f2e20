/*
 * Builds the two compact ad card layouts from a shared set of views and reports itself as compact,
 * which makes the binder load the entry's image with an icon fallback. Both layout methods start
 * from the same button row, then stack the alternate button, header, subheader, image, texts,
 * action row and footer in a vertical LinearLayout. They differ in whether image and texts sit
 * side by side or in one centered column. Each view of the set is added exactly once per build,
 * and an Android view can have only one parent, so the views must be detached before another
 * layout is built from the same set.
 */
package com.appbrain.ads;

import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import compat.DensityUtil;

public final class CompactLayoutFactory implements AdCardView.LayoutFactory {
  /**
   * Lays the main button at the left and the brand view at the right end; both layouts use this
   * row, so it is where cv.button and cv.brandView get their parent.
   */
  public static LinearLayout buildButtonRow(ContextThemeWrapper context,
      AdCardView.CardViews cv) {
    LinearLayout buttonRow = new LinearLayout(context);
    buttonRow.setOrientation(LinearLayout.HORIZONTAL);

    // Button
    LayoutParams lp;
    lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    buttonRow.addView(cv.button, lp);

    // Empty spacer/padding.
    lp = new LayoutParams(0, 0);
    // Width 0 with weight 1 lets the spacer take all leftover width, pushing the brand to the
    // right; height 0 keeps it from adding height.
    lp.weight = 1;
    buttonRow.addView(new View(context), lp);

    // Brand
    lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    buttonRow.addView(cv.brandView, lp);
    return buttonRow;
  }

  /**
   * Builds a card layout with the image beside the title and description.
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

    // Add button row to top.
    LinearLayout buttonRow = buildButtonRow(context, cv);
    layoutAll.addView(buttonRow, lpAll);

    // Alternate button
    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    // The alternate button sits centered below the button row with 26dp under it; the binder sets
    // it GONE when an ad is shown, which drops its space and margin too.
    lp.bottomMargin = DensityUtil.dpToPx(26f);
    lp.gravity = Gravity.CENTER_HORIZONTAL;
    layoutAll.addView(cv.altButton, lp);

    // Header
    lp = new LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT);
    lp.setMargins(DensityUtil.dpToPx(16f), 0, DensityUtil.dpToPx(16f), 0);
    layoutAll.addView(cv.headerText, lp);
    cv.headerText.setGravity(Gravity.CENTER_HORIZONTAL);
    // Subheader
    lp = new LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT);
    lp.setMargins(DensityUtil.dpToPx(16f), 0, DensityUtil.dpToPx(16f),
        DensityUtil.dpToPx(16f));
    layoutAll.addView(cv.subheaderText, lp);
    cv.subheaderText.setGravity(Gravity.CENTER_HORIZONTAL);

    // Image
    LayoutParams lpRow = new LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT);
    {
      LinearLayout l = new LinearLayout(context);
      l.setOrientation(LinearLayout.HORIZONTAL);
      lp = new LayoutParams(0, 0);
      lp.weight = 1;
      // Image and text column each have width 0 and weight 1, so they split the row equally after
      // the text column's 8dp left margin; the 0x0 params also make the binder size the image from
      // the screen, not the view.
      l.addView(cv.imageView, lp);

      LayoutParams lpTexts = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
      lpTexts.leftMargin = DensityUtil.dpToPx(8f);
      lpTexts.weight = 1;
      // Title, description and actions
      {
        LinearLayout l2 = new LinearLayout(context);
        l2.setOrientation(LinearLayout.VERTICAL);
        // Title
        lp = new LayoutParams(LayoutParams.FILL_PARENT,
            LayoutParams.WRAP_CONTENT);
        l2.addView(cv.titleText, lp);
        // Description
        lp = new LayoutParams(LayoutParams.FILL_PARENT,
            LayoutParams.WRAP_CONTENT);
        l2.addView(cv.descriptionText, lp);

        lp =
            new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // 16dp separates the action row from the description; as wrap-content it stays at the left
        // of the text column.
        lp.topMargin = DensityUtil.dpToPx(16f);
        l2.addView(cv.actionRow, lp);
        l.addView(l2, lpTexts);
      }
      layoutAll.addView(l, lpRow);
    }

    // Footer
    lp = new LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT);
    lp.topMargin = DensityUtil.dpToPx(8f);
    layoutAll.addView(cv.footerText, lp);
    cv.footerText.setGravity(Gravity.CENTER_HORIZONTAL);

    return layoutAll;
  }

  /**
   * Builds a single-column, horizontally centered card layout.
   */
  @Override
  public final LinearLayout buildAltLayout(ContextThemeWrapper context, AdCardView.CardViews cv) {
    LinearLayout layoutAll = new LinearLayout(context);
    layoutAll.setOrientation(LinearLayout.VERTICAL);
    // Parent gravity centers the wrap-content children such as the alternate button and action
    // row; FILL_PARENT children span the width and center their text through setGravity instead.
    layoutAll.setGravity(Gravity.CENTER_HORIZONTAL);
    // No horizontal padding here, so each child supplies its own side margins: 8dp for the button
    // row and footer, 16dp for the texts.
    layoutAll.setPadding(0, DensityUtil.dpToPx(8f), 0,
        DensityUtil.dpToPx(8f));

    // Add button row to top.
    LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT);
    lp.setMargins(DensityUtil.dpToPx(8f), 0, DensityUtil.dpToPx(8f),
        DensityUtil.dpToPx(16f));
    LinearLayout buttonRow = buildButtonRow(context, cv);
    layoutAll.addView(buttonRow, lp);

    lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    lp.bottomMargin = DensityUtil.dpToPx(42f);
    layoutAll.addView(cv.altButton, lp);

    // Header
    lp = new LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT);
    lp.setMargins(DensityUtil.dpToPx(16f), 0, DensityUtil.dpToPx(16f), 0);
    layoutAll.addView(cv.headerText, lp);
    cv.headerText.setGravity(Gravity.CENTER_HORIZONTAL);
    // Subheader
    lp = new LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT);
    lp.setMargins(DensityUtil.dpToPx(16f), 0, DensityUtil.dpToPx(16f),
        DensityUtil.dpToPx(16f));
    layoutAll.addView(cv.subheaderText, lp);
    cv.subheaderText.setGravity(Gravity.CENTER_HORIZONTAL);

    lp = new LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT);
    lp.bottomMargin = DensityUtil.dpToPx(16f);
    // Full width with wrap-content height: neither value is positive, so the binder requests two
    // thirds of the smaller screen side.
    layoutAll.addView(cv.imageView, lp);

    lp = new LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT);
    lp.setMargins(DensityUtil.dpToPx(16f), 0, DensityUtil.dpToPx(16f), 0);
    layoutAll.addView(cv.titleText, lp);
    cv.titleText.setGravity(Gravity.CENTER_HORIZONTAL);
    lp = new LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT);
    lp.setMargins(DensityUtil.dpToPx(16f), 0, DensityUtil.dpToPx(16f),
        DensityUtil.dpToPx(16f));
    layoutAll.addView(cv.descriptionText, lp);
    cv.descriptionText.setGravity(Gravity.CENTER_HORIZONTAL);
    lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    layoutAll.addView(cv.actionRow, lp);

    lp = new LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT);
    lp.setMargins(DensityUtil.dpToPx(8f), DensityUtil.dpToPx(16f),
        DensityUtil.dpToPx(8f), 0);
    layoutAll.addView(cv.footerText, lp);
    cv.footerText.setGravity(Gravity.CENTER_HORIZONTAL);

    return layoutAll;
  }

  @Override
  public final boolean isCompact() {
    // True makes the binder try the entry's image URL before the icon, instead of always the icon.
    return true;
  }
}
