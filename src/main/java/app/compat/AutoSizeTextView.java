/*
 * Shrinks the text of a single-line, end-ellipsized TextView so it fits the space it is measured
 * into. onMeasure first runs a normal measure. It then binary-searches a size between the pixel
 * value of 8dp and the configured size, testing each candidate with overflows, and measures again
 * if the size changed. The result is cached against the width, the height spec and the text. The
 * size and max-lines setters reset that cache by setting lastWidth to -1.
 */
package app.compat;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

public final class AutoSizeTextView extends TextView {
    /**
     * -1 never matches a real measured width, so the first measure always runs the search.
     */
    public int lastWidth = -1;
    public int lastHeightSpec;
    /**
     * Configured size in pixels and the upper bound of the search; the shrunk size is applied
     * through super and is never written here.
     */
    public float textSize;
    public float lastTextSize = -1;
    public int maxLines;
    public String lastText = "";

    // Returns true when the text at the given size exceeds the line count or height.
    public static boolean overflows(float size, final TextPaint paint, final String theText
            , final int textWidth, final int textHeight, final int tviewMaxLines) {
        // Changes the text size of the paint it is given, which is why onMeasure passes a copy.
        // Lays out with spacing multiplier 1, extra spacing 0 and no font padding.
        paint.setTextSize(size);
        final StaticLayout staticLayout =
               new StaticLayout(theText, paint, textWidth,
               Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        final int height = staticLayout.getHeight();
        final int lines = staticLayout.getLineCount();
        return lines > tviewMaxLines || height > textHeight;
    }

    public AutoSizeTextView(Context context) {
        super(context);
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
        textSize = getTextSize();
    }

    @Override
    public void onMeasure(int w, int h) {
        super.onMeasure(w, h);
        // Stays at the configured size when the measured width is zero.
        float newSize = textSize;
        final int textWidth = MeasureSpec.getSize(w);
        if (textWidth > 0) {
            final String theText = getText().toString();
            // Same width, height and text as last time: reuses the size already computed and
            // skips the search. Setting the text size or max lines clears lastWidth.
            if (textWidth == lastWidth && h == lastHeightSpec && theText.equals(lastText)) {
                newSize = lastTextSize;
            } else {
                lastWidth = textWidth;
                lastHeightSpec = h;
                lastText = theText;
                final int hMode = MeasureSpec.getMode(h);
                final int textHeight;
                // An UNSPECIFIED height becomes Integer.MAX_VALUE, so then only the line count can
                // cause overflow.
                if (hMode == MeasureSpec.AT_MOST || hMode == MeasureSpec.EXACTLY) {
                    textHeight = MeasureSpec.getSize(h);
                } else {
                    textHeight = Integer.MAX_VALUE;
                }
                // Also takes off one extra pixel. If the width is not positive, newSize stays at
                // the configured size and is cached as such.
                final int widthWithoutPadding = textWidth
                        - getCompoundPaddingLeft() - getCompoundPaddingRight() - 1;
                final int heightWithoutPadding = textHeight
                        - getCompoundPaddingTop() - getCompoundPaddingBottom() - 1;
                if (widthWithoutPadding > 0) {
                    float size = textSize;
                    final Typeface typeFace = getTypeface();
                    final float allowedSize = AppContext.dpToPixels(8.0f);
                    final float maxSize;
                    {
                        // Works on a copy because overflows sets the text size on the paint it
                        // gets, so the view's own paint is left unchanged.
                        final Paint copy = new Paint();
                        copy.set(getPaint());
                        final TextPaint paint = new TextPaint(copy);
                        paint.setTypeface(typeFace);
                        // If the text fits at the configured size there is no search. Otherwise
                        // minSize is the largest size seen to fit, and the loop stops once the
                        // range is 0.5 or less. For example, with a size of 40 and a floor of 16
                        // it tests 28, then 34, then 31, and so on. If every candidate overflows,
                        // maxSize2 falls to the floor, which is then used without being tested.
                        if (overflows(size, paint, theText, widthWithoutPadding,
                                heightWithoutPadding, maxLines)) {
                            float minSize = allowedSize;
                            float maxSize2 = size;
                            while (maxSize2 - minSize > 0.5f) {
                                size = (minSize + maxSize2) / 2f;
                                if (overflows(size, paint, theText, widthWithoutPadding,
                                        heightWithoutPadding, maxLines)) {
                                    maxSize2 = size;
                                } else {
                                    minSize = size;
                                }
                            }
                            maxSize = minSize;
                        } else {
                            maxSize = size;
                        }
                    }
                    // Sizes of 10px or more are floored to whole pixels, so 31.75 becomes 31;
                    // smaller sizes keep their fraction.
                    newSize = maxSize < 10 ? maxSize : (float) Math.floor(maxSize);
                }
                lastTextSize = newSize;
            }
        }
        // Changes of 0.1px or less are ignored. Calling super.setTextSize keeps the override from
        // replacing textSize with the shrunk value or clearing the cache. The second
        // super.onMeasure makes the measured dimensions match the new size.
        if (Math.abs(getTextSize() - newSize) > 0.1f) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
            super.onMeasure(w, h);
        }
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        // Kept here because the search compares layout line counts against it.
        this.maxLines = maxLines;
        lastWidth = -1;
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        this.textSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Reads back the size in pixels, so textSize is in pixels whatever unit the caller used.
        this.textSize = getTextSize();
        lastWidth = -1;
    }
}
