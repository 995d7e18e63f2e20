/*
 * Collects unrelated static helpers together with one stateless object that serves as several
 * callback interfaces at once. The Parcel writers emit tagged fields: a header int carrying the
 * field number in its low 16 bits and a payload size in its high 16 bits, followed by the payload.
 * Variable-length fields use the extended form, which needs beginObjectHeader and
 * finishObjectHeader to be called as a pair. The rest covers repeating-key XOR decoding of byte
 * arrays, a farthest-corner distance, small index and key lookups, a string-resource lookup, and
 * arrays of attribute ids laid out for styled-attribute reads.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.internal.measurement.o9;

import java.util.List;

import b2.Checks;
import e2.TimeSource;
import n2.DefaultValueProvider;
import n2.FlagRegistry;
import n2.PackageNames;
import n2.SettingsSupplier;

import p2.PendingTask;
import p2.PendingTasks;
import p2.ResultContinuation;

/**
 * Has no instance fields, so every instance behaves the same and the interface methods depend only
 * on their arguments and on static calls.
 */
public class SharedUtils implements TimeSource, DefaultValueProvider, SettingsSupplier, ResultContinuation {
    /**
     * Shared instance for callers that need one of the four interface types; creating more
     * instances would add nothing, since there is no state.
     */
    public static final SharedUtils INSTANCE = new SharedUtils();

    @Override
    public Object getSettings() {
        // Reading this static field makes the JVM initialize FlagRegistry, if it is not
        // initialized yet, before the chained call on the next line runs.
        List map = FlagRegistry.flags;
        // The result is whatever the chain starting at o9.k.a() returns; this method adds no
        // caching or checks of its own.
        return o9.k.a().J();
    }

    @Override
    public PendingTask completedTrueTask(Object ignored) {
        // The argument is ignored, but the cast still runs: null passes, and any non-null object
        // throws ClassCastException, since no Void instance can exist.
        Void unused = (Void) ignored;
        // Every call gives the same outcome, a task built by PendingTasks.completed from
        // Boolean.TRUE, whatever the earlier step produced.
        return PendingTasks.completed(Boolean.TRUE);
    }

    public long getCurrentTimeMillis() {
        // Wall-clock time, not a monotonic clock, so successive readings can go backwards if the
        // device clock is changed.
        return System.currentTimeMillis();
    }
    /**
     * Two more distinct instances of the same stateless class; they behave exactly like INSTANCE,
     * and only reference comparisons can tell the three apart.
     */
    public static final SharedUtils ALT_INSTANCE = new SharedUtils();
    public static final SharedUtils ALT_INSTANCE_2 = new SharedUtils();

    @Override
    public String getDefaultValue(String str, String str2) {
        // Returns null for every key and default pair, so callers always see "no value" from this
        // provider.
        return null;
    }

    /**
     * Because decodeString emits one character per input byte, decoding this array yields exactly
     * two characters.
     */
    public static final byte[] ENCODED_KEY_SHORT = new byte[]{
            0x02, 0x3d
    };

    // XORs each byte with the repeating key "AppBrain".
    public static String decodeString(byte[] array) {
        // The output has the same length as the input, so the builder is sized to avoid regrowth;
        // an empty array gives an empty string.
        StringBuilder sb = new StringBuilder(array.length);
        String key = "AppBrain";
        int index = 0;
        for (byte b : array) {
            // The byte is sign-extended to int before the XOR, so input bytes of 0x80 or above
            // produce chars in the 0xFF80 to 0xFFFF range rather than 0x80 to 0xFF.
            char c = (char) (b ^ key.charAt(index));
            index++;
            // The index wraps at 8, the length of the key string, so the ninth byte is XORed with
            // the key's first character again; a different key length would need this modulus to
            // change with it.
            index %= 8;
            sb.append(c);
        }
        return sb.toString();
    }


    // Distance from (x, y) to the farthest corner of the rectangle (0, 0)-(width, height).
    public static float computeMaxRadius(float x, float y, float width, float height) {
        // Any corner can be farthest, depending on where the point sits, so all four distances are
        // computed; Math.hypot avoids overflow in the intermediate squares and returns a double,
        // which is narrowed to float.
        float topLeft = (float) Math.hypot(0 - x, 0 - y);
        float topRight = (float) Math.hypot(width - x, 0 - y);
        float bottomRight = (float) Math.hypot(width - x, height - y);
        float bottomLeft = (float) Math.hypot(0 - x, height - y);
        float farthest;
        // Strict comparisons send ties to later branches. For x=0, y=0, width=4, height=3 the
        // distances are 0, 4, 5 and 3, so bottomRight, 5, is returned. With the point at the
        // center, all four tie and bottomLeft is picked, which has the same value.
        if (topLeft > topRight && topLeft > bottomRight && topLeft > bottomLeft) {
            farthest = topLeft;
        } else if (topRight > bottomRight && topRight > bottomLeft) {
            farthest = topRight;
        } else if (bottomRight > bottomLeft) {
            farthest = bottomRight;
        } else {
            farthest = bottomLeft;
        }
        return farthest;
    }

    public static void writeBooleanField(Parcel out, int n, boolean b) {
        // 0x40000 places 4 in the high 16 bits to mark a four-byte payload; n must fit in the low
        // 16 bits, or its upper bits would corrupt the size.
        out.writeInt(n | 0x40000);
        // A boolean travels as a full int, 1 or 0, which matches the four-byte size in the header.
        out.writeInt(b ? 1 : 0);
    }

    public static void writeBundleField(Parcel out, int n, Bundle bundle) {
        // A null bundle writes nothing at all, not even a header, so the field is simply absent
        // from the parcel rather than encoded as null.
        if (bundle == null) return;
        // A Bundle's encoded size is not known in advance, so the length is backpatched after
        // writing instead of being packed into the header.
        int start = beginObjectHeader(out, n);
        out.writeBundle(bundle);
        finishObjectHeader(out, start);
    }

    public static void writeBinderField(Parcel out, int n, IBinder binder) {
        // A null binder is skipped entirely, leaving no header for the field.
        if (binder == null) return;
        int start = beginObjectHeader(out, n);
        // writeStrongBinder stores a binder object reference in the parcel; the header records the
        // bytes the parcel cursor advanced over.
        out.writeStrongBinder(binder);
        finishObjectHeader(out, start);
    }

    public static void writeIntField(Parcel out, int n, int value) {
        // Same fixed four-byte layout as writeBooleanField, with no null case, because an int
        // always has a value.
        out.writeInt(n | 0x40000);
        out.writeInt(value);
    }

    public static void writeLongField(Parcel out, int n, long value) {
        // 0x80000 puts 8 in the high 16 bits, matching the eight bytes of the following writeLong.
        out.writeInt(n | 0x80000);
        out.writeLong(value);
    }

    public static void writeParcelableField(Parcel out, int n, Parcelable parcelable, int flags) {
        // Null leaves the field out, like the other object writers here.
        if (parcelable == null) {
            return;
        }

        int start = beginObjectHeader(out, n);
        // The parcelable writes its own contents in place, and finishObjectHeader then measures
        // how many bytes it produced.
        parcelable.writeToParcel(out, flags);
        finishObjectHeader(out, start);
    }

    public static void writeStringField(Parcel out, int n, String str) {
        // Null is skipped, while an empty string is written normally, so absence and emptiness
        // stay distinguishable.
        if (str == null) return;
        int start = beginObjectHeader(out, n);
        out.writeString(str);
        finishObjectHeader(out, start);
    }

    public static void writeParcelableArrayField(Parcel out, int n, Parcelable[] parcelableArray, int flags) {
        // A null array writes no field, whereas an empty array writes a header followed by a zero
        // count.
        if (parcelableArray == null) {
            return;
        }

        int start = beginObjectHeader(out, n);
        int len = parcelableArray.length;
        // The element count comes first, so a reader knows how many marker ints to expect before
        // any element data.
        out.writeInt(len);
        for (int i = 0; i < len; ++i) {
            Parcelable p = parcelableArray[i];
            if (p == null) {
                // A null element is recorded as a single 0 int with no payload.
                out.writeInt(0);
            } else {
                // Saves where the marker int goes, so it can later be overwritten with the
                // element's size.
                int markerPosition = out.dataPosition();
                // Temporary value, replaced below by the element's byte length.
                out.writeInt(1);
                int elementStart = out.dataPosition();
                p.writeToParcel(out, flags);
                int elementEnd = out.dataPosition();
                out.setDataPosition(markerPosition);
                // Backpatches the marker with the element's size. For example, if an element
                // writes 12 bytes from position 40 to 52, the marker at 36 becomes 12, and the
                // cursor then returns to 52 so the next element is appended after this one.
                out.writeInt(elementEnd - elementStart);
                out.setDataPosition(elementEnd);
            }
        }
        finishObjectHeader(out, start);
    }

    // Writes the field header with a placeholder length; returns the position where the payload starts.
    public static int beginObjectHeader(Parcel out, int n) {
        // 0xffff in the high half marks the extended form, whose length follows in the next int
        // instead of living in the header; n still occupies the low 16 bits.
        out.writeInt(n | 0xffff0000);
        // Placeholder length; finishObjectHeader later finds it exactly 4 bytes before the
        // returned position.
        out.writeInt(0);
        // The returned start must be passed unchanged to finishObjectHeader after the payload is
        // written, and nothing may be written between this call and the payload.
        return out.dataPosition();
    }

    // Maps a zero-based index to its value among 1..3, falling back to 1.
    public static int indexToValueOfThree(int index) {
        int[] values = {1, 2, 3};
        for (int i1 = 0; i1 < 3; i1++) {
            // Since values holds 1 to 3 in order, value - 1 equals the loop position, so the
            // search returns index + 1 when index is 0, 1 or 2.
            int value = values[i1];
            int valueIndex = value - 1;
            if (value == 0) {
                throw null;
            }
            if (valueIndex == index) {
                return value;
            }
        }
        // Any other index, such as -1 or 3, falls through to 1, so the result is always in 1..3.
        return 1;
    }

    // Maps a zero-based index to its value among 1..6, falling back to 1.
    public static int indexToValueOfSix(int index) {
        int[] values = {1, 2, 3, 4, 5, 6};
        for (int i1 = 0; i1 < 6; i1++) {
            // Same scheme as indexToValueOfThree over 1..6: index 4 yields 5, and index 6 or any
            // negative index yields the fallback 1.
            int value = values[i1];
            int valueIndex = value - 1;
            if (value == 0) {
                throw null;
            }
            if (valueIndex == index) {
                return value;
            }
        }
        return 1;
    }

    // Returns the value paired with the first matching key, or null if none matches.
    public static String lookupMapped(String key, String[] keys, String[] values) {
        // Only pairs present in both arrays are searched: with keys {"a","b"} and values {"x"},
        // looking up "b" returns null. A null keys or values array throws NullPointerException
        // here.
        int min = Math.min(keys.length, values.length);
        for (int i = 0; i < min; i++) {
            String candidate = keys[i];
            // A null key matches a null entry, and a non-null key compares with equals; with
            // duplicate keys, the earliest one wins.
            if (key == null && candidate == null || key != null && key.equals(candidate)) {
                return values[i];
            }
        }
        return null;
    }

    // Goes back to the placeholder written by beginObjectHeader and fills in the payload length.
    public static void finishObjectHeader(Parcel out, int start) {
        // Remembers where the payload ended, so the cursor can return there after the backpatch.
        int dataPosition = out.dataPosition();
        // start - 4 is the placeholder int written by beginObjectHeader.
        out.setDataPosition(start - 4);
        // Payload byte count: if start was 108 and the payload ended at 128, the value 20 is
        // written at 104, and the cursor goes back to 128 for the next field.
        out.writeInt(dataPosition - start);
        out.setDataPosition(dataPosition);
    }

    public static String getGoogleAppId(Context context, String packageName) {
        Checks.checkNotNull(context);
        Resources resources = context.getResources();
        // TextUtils.isEmpty treats both null and an empty string as missing, in which case the
        // package comes from PackageNames.of(context). getIdentifier returns 0 when no string
        // resource named google_app_id exists in that package.
        int identifier = resources.getIdentifier("google_app_id", "string", TextUtils.isEmpty(packageName) ? PackageNames.of(context) : packageName);
        // Identifier 0 means the resource was not found, so the method returns null without
        // touching getString.
        if (identifier != 0) {
            try {
                // A NotFoundException is swallowed, so a found identifier that cannot be resolved
                // also yields null; callers must handle null in every failure case.
                return resources.getString(identifier);
            } catch (Resources.NotFoundException e) {}
        }
        return null;
    }


    /**
     * Attribute-id arrays like this one are the layout passed to obtainStyledAttributes: the
     * position of an id in the array is the index used on the returned TypedArray. Here index 0 is
     * minWidth and index 2 is cardBackgroundColor, so reordering entries would shift every index
     * that callers read.
     */
    public static final int[] CARD_VIEW = new int[]{
        android.R.attr.minWidth,
        android.R.attr.minHeight,
        net.garvovel.QuickSearch.R.attr.cardBackgroundColor,
        net.garvovel.QuickSearch.R.attr.cardCornerRadius,
        net.garvovel.QuickSearch.R.attr.cardElevation,
        net.garvovel.QuickSearch.R.attr.cardMaxElevation,
        net.garvovel.QuickSearch.R.attr.cardPreventCornerOverlap,
        net.garvovel.QuickSearch.R.attr.cardUseCompatPadding,
        net.garvovel.QuickSearch.R.attr.contentPadding,
        net.garvovel.QuickSearch.R.attr.contentPaddingBottom,
        net.garvovel.QuickSearch.R.attr.contentPaddingLeft,
        net.garvovel.QuickSearch.R.attr.contentPaddingRight,
        net.garvovel.QuickSearch.R.attr.contentPaddingTop
    };
    /**
     * Holds both the platform alpha and the app's own alpha attribute, at different indexes (1 and
     * 2), so each can be read separately.
     */
    public static final int[] COLOR_ALPHA_ATTRS = new int[]{
        android.R.attr.color,
        android.R.attr.alpha,
        net.garvovel.QuickSearch.R.attr.alpha
    };
    /**
     * Contains only the app's own attributes, so every index refers to an app-defined id.
     */
    public static final int[] FONT_PROVIDER = new int[]{
        net.garvovel.QuickSearch.R.attr.fontProviderAuthority,
        net.garvovel.QuickSearch.R.attr.fontProviderCerts,
        net.garvovel.QuickSearch.R.attr.fontProviderFetchStrategy,
        net.garvovel.QuickSearch.R.attr.fontProviderFetchTimeout,
        net.garvovel.QuickSearch.R.attr.fontProviderPackage,
        net.garvovel.QuickSearch.R.attr.fontProviderQuery
    };
    /**
     * Each font attribute appears twice, first from the platform and then from the app's
     * namespace: index 0 and index 5 both name font, but are read separately.
     */
    public static final int[] FONT_FAMILY = new int[]{
        android.R.attr.font,
        android.R.attr.fontWeight,
        android.R.attr.fontStyle,
        android.R.attr.ttcIndex,
        android.R.attr.fontVariationSettings,
        net.garvovel.QuickSearch.R.attr.font,
        net.garvovel.QuickSearch.R.attr.fontStyle,
        net.garvovel.QuickSearch.R.attr.fontVariationSettings,
        net.garvovel.QuickSearch.R.attr.fontWeight,
        net.garvovel.QuickSearch.R.attr.ttcIndex
    };
    /**
     * Uses platform attribute ids only, so no app-defined attribute can be read through this
     * array.
     */
    public static final int[] GRADIENT_COLOR = new int[]{
        android.R.attr.startColor,
        android.R.attr.endColor,
        android.R.attr.type,
        android.R.attr.centerX,
        android.R.attr.centerY,
        android.R.attr.gradientRadius,
        android.R.attr.tileMode,
        android.R.attr.centerColor,
        android.R.attr.startX,
        android.R.attr.startY,
        android.R.attr.endX,
        android.R.attr.endY
    };
    /**
     * Two entries: index 0 reads the color and index 1 reads the offset.
     */
    public static final int[] GRADIENT_COLOR_ITEM = new int[]{
        android.R.attr.color,
        android.R.attr.offset
    };
    /**
     * The platform ids come before the app's own ids, as in the other mixed arrays here; platform
     * attribute ids are numerically lower than app ids, which keeps each array in ascending order
     * as styled-attribute reads expect.
     */
    public static final int[] APP_BAR_LAYOUT = new int[]{
        android.R.attr.background,
        android.R.attr.touchscreenBlocksFocus,
        android.R.attr.keyboardNavigationCluster,
        net.garvovel.QuickSearch.R.attr.elevation,
        net.garvovel.QuickSearch.R.attr.expanded,
        net.garvovel.QuickSearch.R.attr.liftOnScroll,
        net.garvovel.QuickSearch.R.attr.liftOnScrollTargetViewId,
        net.garvovel.QuickSearch.R.attr.statusBarForeground
    };
    public static final int[] APP_BAR_LAYOUT_LAYOUT = new int[]{
        net.garvovel.QuickSearch.R.attr.layout_scrollFlags,
        net.garvovel.QuickSearch.R.attr.layout_scrollInterpolator
    };
    public static final int[] BADGE = new int[]{
        net.garvovel.QuickSearch.R.attr.backgroundColor,
        net.garvovel.QuickSearch.R.attr.badgeGravity,
        net.garvovel.QuickSearch.R.attr.badgeTextColor,
        net.garvovel.QuickSearch.R.attr.maxCharacterCount,
        net.garvovel.QuickSearch.R.attr.number
    };
    public static final int[] BOTTOM_APP_BAR = new int[]{
        net.garvovel.QuickSearch.R.attr.backgroundTint,
        net.garvovel.QuickSearch.R.attr.elevation,
        net.garvovel.QuickSearch.R.attr.fabAlignmentMode,
        net.garvovel.QuickSearch.R.attr.fabAnimationMode,
        net.garvovel.QuickSearch.R.attr.fabCradleMargin,
        net.garvovel.QuickSearch.R.attr.fabCradleRoundedCornerRadius,
        net.garvovel.QuickSearch.R.attr.fabCradleVerticalOffset,
        net.garvovel.QuickSearch.R.attr.hideOnScroll
    };
    public static final int[] BOTTOM_NAVIGATION = new int[]{
        net.garvovel.QuickSearch.R.attr.backgroundTint,
        net.garvovel.QuickSearch.R.attr.elevation,
        net.garvovel.QuickSearch.R.attr.itemBackground,
        net.garvovel.QuickSearch.R.attr.itemHorizontalTranslationEnabled,
        net.garvovel.QuickSearch.R.attr.itemIconSize,
        net.garvovel.QuickSearch.R.attr.itemIconTint,
        net.garvovel.QuickSearch.R.attr.itemRippleColor,
        net.garvovel.QuickSearch.R.attr.itemTextAppearanceActive,
        net.garvovel.QuickSearch.R.attr.itemTextAppearanceInactive,
        net.garvovel.QuickSearch.R.attr.itemTextColor,
        net.garvovel.QuickSearch.R.attr.labelVisibilityMode,
        net.garvovel.QuickSearch.R.attr.menu
    };
    /**
     * Platform elevation sits at index 0, ahead of the app-defined attributes.
     */
    public static final int[] BOTTOM_SHEET_BEHAVIOR = new int[]{
        android.R.attr.elevation,
        net.garvovel.QuickSearch.R.attr.backgroundTint,
        net.garvovel.QuickSearch.R.attr.behavior_expandedOffset,
        net.garvovel.QuickSearch.R.attr.behavior_fitToContents,
        net.garvovel.QuickSearch.R.attr.behavior_halfExpandedRatio,
        net.garvovel.QuickSearch.R.attr.behavior_hideable,
        net.garvovel.QuickSearch.R.attr.behavior_peekHeight,
        net.garvovel.QuickSearch.R.attr.behavior_saveFlags,
        net.garvovel.QuickSearch.R.attr.behavior_skipCollapsed,
        net.garvovel.QuickSearch.R.attr.shapeAppearance,
        net.garvovel.QuickSearch.R.attr.shapeAppearanceOverlay
    };
    /**
     * Holds the same ids in the same order as CARD_VIEW, so a given index reads the same attribute
     * through either array.
     */
    public static final int[] CARD_VIEW_ALT = new int[]{
        android.R.attr.minWidth,
        android.R.attr.minHeight,
        net.garvovel.QuickSearch.R.attr.cardBackgroundColor,
        net.garvovel.QuickSearch.R.attr.cardCornerRadius,
        net.garvovel.QuickSearch.R.attr.cardElevation,
        net.garvovel.QuickSearch.R.attr.cardMaxElevation,
        net.garvovel.QuickSearch.R.attr.cardPreventCornerOverlap,
        net.garvovel.QuickSearch.R.attr.cardUseCompatPadding,
        net.garvovel.QuickSearch.R.attr.contentPadding,
        net.garvovel.QuickSearch.R.attr.contentPaddingBottom,
        net.garvovel.QuickSearch.R.attr.contentPaddingLeft,
        net.garvovel.QuickSearch.R.attr.contentPaddingRight,
        net.garvovel.QuickSearch.R.attr.contentPaddingTop
    };
    /**
     * The six platform ids lead, from textAppearance to checkable; the app-defined chip attributes
     * follow from index 6.
     */
    public static final int[] CHIP = new int[]{
        android.R.attr.textAppearance,
        android.R.attr.textColor,
        android.R.attr.ellipsize,
        android.R.attr.maxWidth,
        android.R.attr.text,
        android.R.attr.checkable,
        net.garvovel.QuickSearch.R.attr.checkedIcon,
        net.garvovel.QuickSearch.R.attr.checkedIconEnabled,
        net.garvovel.QuickSearch.R.attr.checkedIconVisible,
        net.garvovel.QuickSearch.R.attr.chipBackgroundColor,
        net.garvovel.QuickSearch.R.attr.chipCornerRadius,
        net.garvovel.QuickSearch.R.attr.chipEndPadding,
        net.garvovel.QuickSearch.R.attr.chipIcon,
        net.garvovel.QuickSearch.R.attr.chipIconEnabled,
        net.garvovel.QuickSearch.R.attr.chipIconSize,
        net.garvovel.QuickSearch.R.attr.chipIconTint,
        net.garvovel.QuickSearch.R.attr.chipIconVisible,
        net.garvovel.QuickSearch.R.attr.chipMinHeight,
        net.garvovel.QuickSearch.R.attr.chipMinTouchTargetSize,
        net.garvovel.QuickSearch.R.attr.chipStartPadding,
        net.garvovel.QuickSearch.R.attr.chipStrokeColor,
        net.garvovel.QuickSearch.R.attr.chipStrokeWidth,
        net.garvovel.QuickSearch.R.attr.chipSurfaceColor,
        net.garvovel.QuickSearch.R.attr.closeIcon,
        net.garvovel.QuickSearch.R.attr.closeIconEnabled,
        net.garvovel.QuickSearch.R.attr.closeIconEndPadding,
        net.garvovel.QuickSearch.R.attr.closeIconSize,
        net.garvovel.QuickSearch.R.attr.closeIconStartPadding,
        net.garvovel.QuickSearch.R.attr.closeIconTint,
        net.garvovel.QuickSearch.R.attr.closeIconVisible,
        net.garvovel.QuickSearch.R.attr.ensureMinTouchTargetSize,
        net.garvovel.QuickSearch.R.attr.hideMotionSpec,
        net.garvovel.QuickSearch.R.attr.iconEndPadding,
        net.garvovel.QuickSearch.R.attr.iconStartPadding,
        net.garvovel.QuickSearch.R.attr.rippleColor,
        net.garvovel.QuickSearch.R.attr.shapeAppearance,
        net.garvovel.QuickSearch.R.attr.shapeAppearanceOverlay,
        net.garvovel.QuickSearch.R.attr.showMotionSpec,
        net.garvovel.QuickSearch.R.attr.textEndPadding,
        net.garvovel.QuickSearch.R.attr.textStartPadding
    };
    public static final int[] CHIP_GROUP = new int[]{
        net.garvovel.QuickSearch.R.attr.checkedChip,
        net.garvovel.QuickSearch.R.attr.chipSpacing,
        net.garvovel.QuickSearch.R.attr.chipSpacingHorizontal,
        net.garvovel.QuickSearch.R.attr.chipSpacingVertical,
        net.garvovel.QuickSearch.R.attr.singleLine,
        net.garvovel.QuickSearch.R.attr.singleSelection
    };
    public static final int[] COLLAPSING_TOOLBAR = new int[]{
        net.garvovel.QuickSearch.R.attr.collapsedTitleGravity,
        net.garvovel.QuickSearch.R.attr.collapsedTitleTextAppearance,
        net.garvovel.QuickSearch.R.attr.contentScrim,
        net.garvovel.QuickSearch.R.attr.expandedTitleGravity,
        net.garvovel.QuickSearch.R.attr.expandedTitleMargin,
        net.garvovel.QuickSearch.R.attr.expandedTitleMarginBottom,
        net.garvovel.QuickSearch.R.attr.expandedTitleMarginEnd,
        net.garvovel.QuickSearch.R.attr.expandedTitleMarginStart,
        net.garvovel.QuickSearch.R.attr.expandedTitleMarginTop,
        net.garvovel.QuickSearch.R.attr.expandedTitleTextAppearance,
        net.garvovel.QuickSearch.R.attr.scrimAnimationDuration,
        net.garvovel.QuickSearch.R.attr.scrimVisibleHeightTrigger,
        net.garvovel.QuickSearch.R.attr.statusBarScrim,
        net.garvovel.QuickSearch.R.attr.title,
        net.garvovel.QuickSearch.R.attr.titleEnabled,
        net.garvovel.QuickSearch.R.attr.toolbarId
    };
    public static final int[] COLLAPSING_TOOLBAR_LAYOUT = new int[]{
        net.garvovel.QuickSearch.R.attr.layout_collapseMode,
        net.garvovel.QuickSearch.R.attr.layout_collapseParallaxMultiplier
    };
    public static final int[] EXTENDED_FAB = new int[]{
        net.garvovel.QuickSearch.R.attr.elevation,
        net.garvovel.QuickSearch.R.attr.extendMotionSpec,
        net.garvovel.QuickSearch.R.attr.hideMotionSpec,
        net.garvovel.QuickSearch.R.attr.showMotionSpec,
        net.garvovel.QuickSearch.R.attr.shrinkMotionSpec
    };
    public static final int[] EXTENDED_FAB_BEHAVIOR = new int[]{
        net.garvovel.QuickSearch.R.attr.behavior_autoHide,
        net.garvovel.QuickSearch.R.attr.behavior_autoShrink
    };
    public static final int[] FLOATING_ACTION_BUTTON = new int[]{
        net.garvovel.QuickSearch.R.attr.backgroundTint,
        net.garvovel.QuickSearch.R.attr.backgroundTintMode,
        net.garvovel.QuickSearch.R.attr.borderWidth,
        net.garvovel.QuickSearch.R.attr.elevation,
        net.garvovel.QuickSearch.R.attr.ensureMinTouchTargetSize,
        net.garvovel.QuickSearch.R.attr.fabCustomSize,
        net.garvovel.QuickSearch.R.attr.fabSize,
        net.garvovel.QuickSearch.R.attr.hideMotionSpec,
        net.garvovel.QuickSearch.R.attr.hoveredFocusedTranslationZ,
        net.garvovel.QuickSearch.R.attr.maxImageSize,
        net.garvovel.QuickSearch.R.attr.pressedTranslationZ,
        net.garvovel.QuickSearch.R.attr.rippleColor,
        net.garvovel.QuickSearch.R.attr.shapeAppearance,
        net.garvovel.QuickSearch.R.attr.shapeAppearanceOverlay,
        net.garvovel.QuickSearch.R.attr.showMotionSpec,
        net.garvovel.QuickSearch.R.attr.useCompatPadding
    };
    /**
     * A single-entry array: the attribute is always read at index 0.
     */
    public static final int[] HIDE_BEHAVIOR = new int[]{
        net.garvovel.QuickSearch.R.attr.behavior_autoHide
    };
    public static final int[] FLOW_LAYOUT = new int[]{
        net.garvovel.QuickSearch.R.attr.itemSpacing,
        net.garvovel.QuickSearch.R.attr.lineSpacing
    };
    public static final int[] FOREGROUND = new int[]{
        android.R.attr.foreground,
        android.R.attr.foregroundGravity,
        net.garvovel.QuickSearch.R.attr.foregroundInsidePadding
    };
    public static final int[] MATERIAL_BUTTON = new int[]{
        android.R.attr.insetLeft,
        android.R.attr.insetRight,
        android.R.attr.insetTop,
        android.R.attr.insetBottom,
        android.R.attr.checkable,
        net.garvovel.QuickSearch.R.attr.backgroundTint,
        net.garvovel.QuickSearch.R.attr.backgroundTintMode,
        net.garvovel.QuickSearch.R.attr.cornerRadius,
        net.garvovel.QuickSearch.R.attr.elevation,
        net.garvovel.QuickSearch.R.attr.icon,
        net.garvovel.QuickSearch.R.attr.iconGravity,
        net.garvovel.QuickSearch.R.attr.iconPadding,
        net.garvovel.QuickSearch.R.attr.iconSize,
        net.garvovel.QuickSearch.R.attr.iconTint,
        net.garvovel.QuickSearch.R.attr.iconTintMode,
        net.garvovel.QuickSearch.R.attr.rippleColor,
        net.garvovel.QuickSearch.R.attr.shapeAppearance,
        net.garvovel.QuickSearch.R.attr.shapeAppearanceOverlay,
        net.garvovel.QuickSearch.R.attr.strokeColor,
        net.garvovel.QuickSearch.R.attr.strokeWidth
    };
    public static final int[] MATERIAL_BUTTON_TOGGLE_GROUP = new int[]{
        net.garvovel.QuickSearch.R.attr.checkedButton,
        net.garvovel.QuickSearch.R.attr.singleSelection
    };
    public static final int[] MATERIAL_CALENDAR = new int[]{
        android.R.attr.windowFullscreen,
        net.garvovel.QuickSearch.R.attr.dayInvalidStyle,
        net.garvovel.QuickSearch.R.attr.daySelectedStyle,
        net.garvovel.QuickSearch.R.attr.dayStyle,
        net.garvovel.QuickSearch.R.attr.dayTodayStyle,
        net.garvovel.QuickSearch.R.attr.rangeFillColor,
        net.garvovel.QuickSearch.R.attr.yearSelectedStyle,
        net.garvovel.QuickSearch.R.attr.yearStyle,
        net.garvovel.QuickSearch.R.attr.yearTodayStyle
    };
    public static final int[] MATERIAL_SHAPEABLE_ITEM = new int[]{
        android.R.attr.insetLeft,
        android.R.attr.insetRight,
        android.R.attr.insetTop,
        android.R.attr.insetBottom,
        net.garvovel.QuickSearch.R.attr.itemFillColor,
        net.garvovel.QuickSearch.R.attr.itemShapeAppearance,
        net.garvovel.QuickSearch.R.attr.itemShapeAppearanceOverlay,
        net.garvovel.QuickSearch.R.attr.itemStrokeColor,
        net.garvovel.QuickSearch.R.attr.itemStrokeWidth,
        net.garvovel.QuickSearch.R.attr.itemTextColor
    };
    public static final int[] MATERIAL_CARD = new int[]{
        android.R.attr.checkable,
        net.garvovel.QuickSearch.R.attr.cardForegroundColor,
        net.garvovel.QuickSearch.R.attr.checkedIcon,
        net.garvovel.QuickSearch.R.attr.checkedIconTint,
        net.garvovel.QuickSearch.R.attr.rippleColor,
        net.garvovel.QuickSearch.R.attr.shapeAppearance,
        net.garvovel.QuickSearch.R.attr.shapeAppearanceOverlay,
        net.garvovel.QuickSearch.R.attr.state_dragged,
        net.garvovel.QuickSearch.R.attr.strokeColor,
        net.garvovel.QuickSearch.R.attr.strokeWidth
    };
    public static final int[] COMPOUND_BUTTON = new int[]{
        net.garvovel.QuickSearch.R.attr.buttonTint,
        net.garvovel.QuickSearch.R.attr.useMaterialThemeColors
    };
    /**
     * Holds the same single id as THEME_COLORS_FLAG.
     */
    public static final int[] MATERIAL_THEME_OVERLAY = new int[]{
        net.garvovel.QuickSearch.R.attr.useMaterialThemeColors
    };
    public static final int[] SHAPE_APPEARANCE = new int[]{
        net.garvovel.QuickSearch.R.attr.shapeAppearance,
        net.garvovel.QuickSearch.R.attr.shapeAppearanceOverlay
    };
    /**
     * Index 0 reads the platform lineHeight and index 1 reads the app's own lineHeight.
     */
    public static final int[] LINE_HEIGHT = new int[] {
        android.R.attr.lineHeight,
        net.garvovel.QuickSearch.R.attr.lineHeight
    };
    public static final int[] LINE_HEIGHT_TEXT = new int[] {
        android.R.attr.textAppearance,
        android.R.attr.lineHeight,
        net.garvovel.QuickSearch.R.attr.lineHeight
    };
    public static final int[] NAVIGATION_VIEW = new int[]{
        android.R.attr.background,
        android.R.attr.fitsSystemWindows,
        android.R.attr.maxWidth,
        net.garvovel.QuickSearch.R.attr.elevation,
        net.garvovel.QuickSearch.R.attr.headerLayout,
        net.garvovel.QuickSearch.R.attr.itemBackground,
        net.garvovel.QuickSearch.R.attr.itemHorizontalPadding,
        net.garvovel.QuickSearch.R.attr.itemIconPadding,
        net.garvovel.QuickSearch.R.attr.itemIconSize,
        net.garvovel.QuickSearch.R.attr.itemIconTint,
        net.garvovel.QuickSearch.R.attr.itemMaxLines,
        net.garvovel.QuickSearch.R.attr.itemShapeAppearance,
        net.garvovel.QuickSearch.R.attr.itemShapeAppearanceOverlay,
        net.garvovel.QuickSearch.R.attr.itemShapeFillColor,
        net.garvovel.QuickSearch.R.attr.itemShapeInsetBottom,
        net.garvovel.QuickSearch.R.attr.itemShapeInsetEnd,
        net.garvovel.QuickSearch.R.attr.itemShapeInsetStart,
        net.garvovel.QuickSearch.R.attr.itemShapeInsetTop,
        net.garvovel.QuickSearch.R.attr.itemTextAppearance,
        net.garvovel.QuickSearch.R.attr.itemTextColor,
        net.garvovel.QuickSearch.R.attr.menu
    };
    public static final int[] SCRIM_INSETS = new int[]{
            net.garvovel.QuickSearch.R.attr.insetForeground
    };
    public static final int[] HEADER_BEHAVIOR = new int[]{
        net.garvovel.QuickSearch.R.attr.behavior_overlapTop
    };
    public static final int[] SHAPEABLE = new int[]{
        net.garvovel.QuickSearch.R.attr.cornerFamily,
        net.garvovel.QuickSearch.R.attr.cornerFamilyBottomLeft,
        net.garvovel.QuickSearch.R.attr.cornerFamilyBottomRight,
        net.garvovel.QuickSearch.R.attr.cornerFamilyTopLeft,
        net.garvovel.QuickSearch.R.attr.cornerFamilyTopRight,
        net.garvovel.QuickSearch.R.attr.cornerSize,
        net.garvovel.QuickSearch.R.attr.cornerSizeBottomLeft,
        net.garvovel.QuickSearch.R.attr.cornerSizeBottomRight,
        net.garvovel.QuickSearch.R.attr.cornerSizeTopLeft,
        net.garvovel.QuickSearch.R.attr.cornerSizeTopRight
    };
    public static final int[] SNACKBAR = new int[]{
        android.R.attr.maxWidth,
        net.garvovel.QuickSearch.R.attr.actionTextColorAlpha,
        net.garvovel.QuickSearch.R.attr.animationMode,
        net.garvovel.QuickSearch.R.attr.backgroundOverlayColorAlpha,
        net.garvovel.QuickSearch.R.attr.elevation,
        net.garvovel.QuickSearch.R.attr.maxActionInlineWidth
    };
    /**
     * Holds the same single id as MATERIAL_THEME_OVERLAY, so either array reads the flag at index
     * 0.
     */
    public static final int[] THEME_COLORS_FLAG = {
        net.garvovel.QuickSearch.R.attr.useMaterialThemeColors
    };
    public static final int[] TAB_ITEM = new int[]{
        android.R.attr.icon,
        android.R.attr.layout,
        android.R.attr.text
    };
    public static final int[] TAB_LAYOUT = new int[]{
        net.garvovel.QuickSearch.R.attr.tabBackground,
        net.garvovel.QuickSearch.R.attr.tabContentStart,
        net.garvovel.QuickSearch.R.attr.tabGravity,
        net.garvovel.QuickSearch.R.attr.tabIconTint,
        net.garvovel.QuickSearch.R.attr.tabIconTintMode,
        net.garvovel.QuickSearch.R.attr.tabIndicator,
        net.garvovel.QuickSearch.R.attr.tabIndicatorAnimationDuration,
        net.garvovel.QuickSearch.R.attr.tabIndicatorColor,
        net.garvovel.QuickSearch.R.attr.tabIndicatorFullWidth,
        net.garvovel.QuickSearch.R.attr.tabIndicatorGravity,
        net.garvovel.QuickSearch.R.attr.tabIndicatorHeight,
        net.garvovel.QuickSearch.R.attr.tabInlineLabel,
        net.garvovel.QuickSearch.R.attr.tabMaxWidth,
        net.garvovel.QuickSearch.R.attr.tabMinWidth,
        net.garvovel.QuickSearch.R.attr.tabMode,
        net.garvovel.QuickSearch.R.attr.tabPadding,
        net.garvovel.QuickSearch.R.attr.tabPaddingBottom,
        net.garvovel.QuickSearch.R.attr.tabPaddingEnd,
        net.garvovel.QuickSearch.R.attr.tabPaddingStart,
        net.garvovel.QuickSearch.R.attr.tabPaddingTop,
        net.garvovel.QuickSearch.R.attr.tabRippleColor,
        net.garvovel.QuickSearch.R.attr.tabSelectedTextColor,
        net.garvovel.QuickSearch.R.attr.tabTextAppearance,
        net.garvovel.QuickSearch.R.attr.tabTextColor,
        net.garvovel.QuickSearch.R.attr.tabUnboundedRipple
    };
    public static final int[] TEXT_APPEARANCE = new int[]{
        android.R.attr.textSize,
        android.R.attr.typeface,
        android.R.attr.textStyle,
        android.R.attr.textColor,
        android.R.attr.textColorHint,
        android.R.attr.textColorLink,
        android.R.attr.shadowColor,
        android.R.attr.shadowDx,
        android.R.attr.shadowDy,
        android.R.attr.shadowRadius,
        android.R.attr.fontFamily,
        android.R.attr.textFontWeight,
        net.garvovel.QuickSearch.R.attr.fontFamily,
        net.garvovel.QuickSearch.R.attr.fontVariationSettings,
        net.garvovel.QuickSearch.R.attr.textAllCaps,
        net.garvovel.QuickSearch.R.attr.textLocale
    };
    public static final int[] TEXT_INPUT_LAYOUT = new int[]{
        android.R.attr.textColorHint,
        android.R.attr.hint,
        net.garvovel.QuickSearch.R.attr.boxBackgroundColor,
        net.garvovel.QuickSearch.R.attr.boxBackgroundMode,
        net.garvovel.QuickSearch.R.attr.boxCollapsedPaddingTop,
        net.garvovel.QuickSearch.R.attr.boxCornerRadiusBottomEnd,
        net.garvovel.QuickSearch.R.attr.boxCornerRadiusBottomStart,
        net.garvovel.QuickSearch.R.attr.boxCornerRadiusTopEnd,
        net.garvovel.QuickSearch.R.attr.boxCornerRadiusTopStart,
        net.garvovel.QuickSearch.R.attr.boxStrokeColor,
        net.garvovel.QuickSearch.R.attr.boxStrokeWidth,
        net.garvovel.QuickSearch.R.attr.boxStrokeWidthFocused,
        net.garvovel.QuickSearch.R.attr.counterEnabled,
        net.garvovel.QuickSearch.R.attr.counterMaxLength,
        net.garvovel.QuickSearch.R.attr.counterOverflowTextAppearance,
        net.garvovel.QuickSearch.R.attr.counterOverflowTextColor,
        net.garvovel.QuickSearch.R.attr.counterTextAppearance,
        net.garvovel.QuickSearch.R.attr.counterTextColor,
        net.garvovel.QuickSearch.R.attr.endIconCheckable,
        net.garvovel.QuickSearch.R.attr.endIconContentDescription,
        net.garvovel.QuickSearch.R.attr.endIconDrawable,
        net.garvovel.QuickSearch.R.attr.endIconMode,
        net.garvovel.QuickSearch.R.attr.endIconTint,
        net.garvovel.QuickSearch.R.attr.endIconTintMode,
        net.garvovel.QuickSearch.R.attr.errorEnabled,
        net.garvovel.QuickSearch.R.attr.errorIconDrawable,
        net.garvovel.QuickSearch.R.attr.errorIconTint,
        net.garvovel.QuickSearch.R.attr.errorIconTintMode,
        net.garvovel.QuickSearch.R.attr.errorTextAppearance,
        net.garvovel.QuickSearch.R.attr.errorTextColor,
        net.garvovel.QuickSearch.R.attr.helperText,
        net.garvovel.QuickSearch.R.attr.helperTextEnabled,
        net.garvovel.QuickSearch.R.attr.helperTextTextAppearance,
        net.garvovel.QuickSearch.R.attr.helperTextTextColor,
        net.garvovel.QuickSearch.R.attr.hintAnimationEnabled,
        net.garvovel.QuickSearch.R.attr.hintEnabled,
        net.garvovel.QuickSearch.R.attr.hintTextAppearance,
        net.garvovel.QuickSearch.R.attr.hintTextColor,
        net.garvovel.QuickSearch.R.attr.passwordToggleContentDescription,
        net.garvovel.QuickSearch.R.attr.passwordToggleDrawable,
        net.garvovel.QuickSearch.R.attr.passwordToggleEnabled,
        net.garvovel.QuickSearch.R.attr.passwordToggleTint,
        net.garvovel.QuickSearch.R.attr.passwordToggleTintMode,
        net.garvovel.QuickSearch.R.attr.shapeAppearance,
        net.garvovel.QuickSearch.R.attr.shapeAppearanceOverlay,
        net.garvovel.QuickSearch.R.attr.startIconCheckable,
        net.garvovel.QuickSearch.R.attr.startIconContentDescription,
        net.garvovel.QuickSearch.R.attr.startIconDrawable,
        net.garvovel.QuickSearch.R.attr.startIconTint,
        net.garvovel.QuickSearch.R.attr.startIconTintMode
    };
    /**
     * The platform textAppearance comes first at index 0, followed by the two app-defined
     * enforcement flags.
     */
    public static final int[] THEME_ENFORCEMENT = new int[]{
        android.R.attr.textAppearance,
        net.garvovel.QuickSearch.R.attr.enforceMaterialTheme,
        net.garvovel.QuickSearch.R.attr.enforceTextAppearance
    };

    /**
     * Both arrays here start with the same four bytes, and decodeString restarts its key at
     * position 0 for each call, so their decoded strings share their first four characters.
     */
    public static final byte[] ENCODED_DATA_A = new byte[]{
        0x22, 0x1f, 0x1d, 0x6c, 0x00, 0x17, 0x07, 0x1e, 0x6f, 0x12, 0x1f, 0x2d, 0x01, 0x15, 0x0c,
        0x1c, 0x6f, 0x39, 0x1e, 0x36, 0x17, 0x0f, 0x1d, 0x26, 0x20, 0x1e, 0x14, 0x2e, 0x17, 0x13
    };
    /**
     * Forty bytes long, so decodeString yields forty characters, with the key repeating five times
     * across them.
     */
    public static final byte[] ENCODED_DATA_B = new byte[]{
        0x22, 0x1f, 0x1d, 0x6c, 0x1f, 0x04, 0x0d, 0x07, 0x20, 0x04, 0x19, 0x2d, 0x1c, 0x4f, 0x1a,
        0x0a, 0x2a, 0x5e, 0x34, 0x27, 0x04, 0x04, 0x05, 0x01, 0x31, 0x15, 0x02, 0x31, 0x5c, 0x33, 0x0c,
        0x18, 0x24, 0x1e, 0x31, 0x32, 0x02, 0x32, 0x2d, 0x25
    };
}
