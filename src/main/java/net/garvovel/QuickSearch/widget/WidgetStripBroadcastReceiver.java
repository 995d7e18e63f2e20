package net.garvovel.QuickSearch.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.annotation.Keep;
import androidx.preference.PreferenceManager;

import com.cedarsoftware.util.io.JsonReader;
import com.cedarsoftware.util.io.JsonWriter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import net.garvovel.QuickSearch.R;
import net.garvovel.QuickSearch.app.QSApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Provider for the search strip widget; it keeps the background image size of each widget in
 * stripStates and persists it through saveStrips.
 */
public class WidgetStripBroadcastReceiver extends AppWidgetProvider {

    /**
     * True when the brand, fingerprint or manufacturer contains samsung, in any case.
     */
    public static final boolean isSamsung;

    public static long lastUpdateTime;
    public static boolean sizeChangedPending;
    /**
     * Keyed by the widget id widened to long. Entries for deleted widgets are kept with a null
     * value.
     */
    public static HashMap<Long, WidgetStripProperties> stripStates;

    /**
     * Saved size state of one search strip widget.
     */
    public static class WidgetStripProperties {
        /**
         * Width of the background image when the widget was first drawn.
         */
        @Keep
        float initialBackgroundImageViewWidthPx;

        /**
         * Height of the background image when the widget was first drawn.
         */
        @Keep
        float initialBackgroundImageViewHeightPx;

        /**
         * Current width of the background image.
         */
        @Keep
        float backgroundImageViewWidthPx;

        /**
         * Current height of the background image.
         */
        @Keep
        float backgroundImageViewHeightPx;

        /**
         * Ratio between the image width and the reported widget width, used on Samsung devices.
         */
        @Keep
        float widgetScalingWidth;

        /**
         * Ratio between the image height and the reported widget height, used on Samsung devices.
         */
        @Keep
        float widgetScalingHeight;

        /**
         * The number of resize events handled on Samsung devices.
         */
        @Keep
        int resizeEventsOnSamsung;

        /**
         * Whether the sizes were last computed for portrait orientation.
         */
        public boolean isPortrait = true;
    }

    static {
        // Check several build properties for the Samsung name
        String buildBrand = Build.BRAND.toLowerCase();
        String buildFingerprint = Build.FINGERPRINT.toLowerCase();
        String buildManufacturer = Build.MANUFACTURER.toLowerCase();
        isSamsung = buildBrand.contains("samsung") || buildFingerprint.contains("samsung") || buildManufacturer.contains("samsung");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A fresh process has no states yet: load the saved ones before any callback reads them
        if (stripStates == null) {
            loadStrips(context);
        }
        super.onReceive(context, intent);
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // A resize shortly after an update on Samsung devices is handled separately
        boolean isSoonAfterUpdate = System.currentTimeMillis() - lastUpdateTime < 800;
        if (isSoonAfterUpdate && isSamsung) {
            sizeChangedPending = true;
        }

        int newMinWidthDp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int newMaxWidthDp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int newMinHeightDp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int newMaxHeightDp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // Remember the initial properties of this widget.
        long appWidgetIdL = appWidgetId;
        // Assumes stripStates is already loaded; a null map throws here.
        WidgetStripProperties props = stripStates.get(appWidgetIdL);
        // If a widget previously existed but still has null states
        if (props == null) {
            FirebaseCrashlytics.getInstance().recordException(new Throwable("Existing widget strip found with no saved state"));
            props = new WidgetStripProperties();
            stripStates.put(appWidgetIdL, props);
        }

        // If the screen orientation has changed
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        float density = context.getResources().getDisplayMetrics().density;

        // A square display counts as landscape.
        boolean nowIsPortrait = width < height;
        boolean orientationChanged = nowIsPortrait != props.isPortrait;
        // The widget reports a fixed size (min equals max)
        boolean gridLayoutCheckPassed = newMinWidthDp == newMaxWidthDp && newMinHeightDp == newMaxHeightDp &&
                newMinWidthDp > 0 && newMinHeightDp > 0;

        // Rescale the width when the orientation changed
        if (orientationChanged) {
            // The landscape width is 1.56 times the portrait width at 1.5x density and above, and
            // 1.4 times below; going back to portrait divides by the same factor.
            float widgetChangeFactorMultiplier = density >= 1.5f ? 1.56f : 1.4f;
            if (nowIsPortrait) {
                props.backgroundImageViewWidthPx /= widgetChangeFactorMultiplier;
                props.isPortrait = true;
            } else {
                props.backgroundImageViewWidthPx *= widgetChangeFactorMultiplier;
                props.isPortrait = false;
            }
        }
        // Samsung resize shortly after an update
        else if (sizeChangedPending) {
            // sizeChangedPending is not cleared here, so later resizes also take this branch until
            // onDeleted runs.
            float initialHeight, currentHeight;

            if (nowIsPortrait) {
                if (gridLayoutCheckPassed && newMinWidthDp == 412 && newMinHeightDp == 94) {
                    if (density >= 2.0f) {
                        // New image width in px relative to the image height in px
                        props.backgroundImageViewWidthPx = props.backgroundImageViewHeightPx * 8.47f * 1.2547052F;
                    }
                }

                initialHeight = props.initialBackgroundImageViewHeightPx;
                currentHeight = props.backgroundImageViewHeightPx;

                // Compute the scaling factors only for the first resize events
                if (props.resizeEventsOnSamsung < (gridLayoutCheckPassed ? 2 : 1)) {
                    props.widgetScalingWidth = props.backgroundImageViewWidthPx / newMinWidthDp;
                    props.widgetScalingHeight = currentHeight / newMinHeightDp;
                }

                // If no calibration ran, the ratio is 0 and the width becomes 0.
                props.backgroundImageViewWidthPx = newMinWidthDp * (props.widgetScalingWidth);

                if (gridLayoutCheckPassed) {
                    // Shrink both width and height
                    props.backgroundImageViewWidthPx *= .796f;
                    props.backgroundImageViewHeightPx = initialHeight * 0.796f;
                }
                else {
                    props.backgroundImageViewHeightPx = initialHeight;
                }
            }
            // If still landscape, leave everything as is
            props.resizeEventsOnSamsung++;
        }
        // Otherwise size the strip to the reported widget width
        else {
            int widthDp = nowIsPortrait ? newMinWidthDp : newMaxWidthDp;
            // Together with the next line this subtracts 16dp, so a 320dp width gives 304dp
            // converted to px.
            widthDp -= 8;
            props.backgroundImageViewWidthPx = QSApplication.dpToPx(widthDp - 8);
        }

        updateStrip(context, appWidgetManager, appWidgetIdL);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        QSApplication.logMessage("WidgetStripBroadcastReceiver.onUpdate()");
        lastUpdateTime = System.currentTimeMillis();

        // There may be multiple widgets active, so update all of them
        for (int appWidgetId: appWidgetIds) {
            long appWidgetIdL = appWidgetId;
            // Create this instance's state
            WidgetStripProperties props;
            // An id whose entry was cleared on deletion also reads as null and gets a fresh state.
            if (stripStates.get(appWidgetIdL) == null) {
                props = new WidgetStripProperties();
                stripStates.put(appWidgetIdL, props);
            }
            else {
                props = stripStates.get(appWidgetIdL);
            }

            // Useful variables
            int width = context.getResources().getDisplayMetrics().widthPixels;
            int height = context.getResources().getDisplayMetrics().heightPixels;
            float density = context.getResources().getDisplayMetrics().density;
            boolean nowIsPortrait = width < height;
            boolean orientationChanged = nowIsPortrait != props.isPortrait;

            // First update
            if (props.backgroundImageViewHeightPx == 0.0f) {
                float height4Rows = QSApplication.dpToPx(49);

                props.initialBackgroundImageViewHeightPx = height4Rows;
                props.backgroundImageViewHeightPx = props.initialBackgroundImageViewHeightPx;
                if (nowIsPortrait) {
                    if (density >= 2.0f) {
                        // At density 2 the height is 98 px, so the width is about 653.7 px.
                        props.backgroundImageViewWidthPx = props.backgroundImageViewHeightPx * 6.67f;
                    }
                    else if (QSApplication.isTablet) {
                        props.backgroundImageViewWidthPx = props.backgroundImageViewHeightPx * 8.0f;
                    }
                    else {
                        props.backgroundImageViewWidthPx = props.backgroundImageViewHeightPx * 5.84f;
                    }
                    props.isPortrait = true;
                } else {
                    if (density >= 2.0f) {
                        props.backgroundImageViewWidthPx = props.backgroundImageViewHeightPx * 8.45f;
                    }
                    else if (QSApplication.isTablet) {
                        props.backgroundImageViewWidthPx = props.backgroundImageViewHeightPx * 10.2f;
                    }
                    else {
                        props.backgroundImageViewWidthPx = props.backgroundImageViewHeightPx * 9f;
                    }
                    props.isPortrait = false;
                }
                // Remember the width of the first drawing
                props.initialBackgroundImageViewWidthPx = props.backgroundImageViewWidthPx;
            }
            // Rescale the width when the orientation changed
            else if (orientationChanged) {
                float widgetChangeFactorMultiplier = density >= 1.5f ? 1.56f : 1.4f;
                if (nowIsPortrait) {
                    props.backgroundImageViewWidthPx /= widgetChangeFactorMultiplier;
                    props.isPortrait = true;
                } else {
                    props.backgroundImageViewWidthPx *= widgetChangeFactorMultiplier;
                    props.isPortrait = false;
                }
            }

            // Redraw the widget with the current sizes
            updateStrip(context, appWidgetManager, appWidgetIdL);
        }
    }

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Clear the saved state of the deleted widgets
        QSApplication.logMessage("WidgetStripBroadcastReceiver.onDeleted() for appWidgetIds: " + Arrays.toString(appWidgetIds));
        // A pending Samsung resize must not carry over to widgets added later.
        sizeChangedPending = false;

        for (int appWidgetId: appWidgetIds) {
            long appWidgetIdL = appWidgetId;
            // Clear the widget state
            stripStates.remove(appWidgetIdL);
            // The removed id is put back with a null value, so the key is still written by
            // saveStrips and the map size stays above zero.
            stripStates.put(appWidgetIdL, null);
        }
        saveStrips(context);
    }

    @Override
    public final void onDisabled(Context context) {
        super.onDisabled(context);
        QSApplication.logMessage("WidgetStripBroadcastReceiver.onDisabled() - All widgets removed");
        stripStates = new HashMap<>();
        saveStrips(context);
    }



    /**
     * Draws the size text, pushes the views and saves all states; an id with no state throws here.
     */
    public static void updateStrip(Context context, AppWidgetManager appWidgetMgr, long appWidgetId) {
        // The current properties of the widget
        WidgetStripProperties props = stripStates.get(appWidgetId);

        RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_search_strip);
        widget.setTextViewText(R.id.text,

        String.format(Locale.US, "USA, %.1f x %.1f px", props.backgroundImageViewWidthPx, props.backgroundImageViewHeightPx));
        appWidgetMgr.updateAppWidget((int) appWidgetId, widget);

        saveStrips(context);
    }

    /**
     * Reads the states saved by saveStrips; with nothing saved, or unreadable text, the map starts
     * empty.
     */
    @SuppressWarnings("unchecked")
    public static void loadStrips(Context context) {
        String saved = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("WidgetStrip", null);
        stripStates = null;
        if (saved != null) {
            try {
                stripStates = (HashMap<Long, WidgetStripProperties>) JsonReader.jsonToJava(saved);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        if (stripStates == null) {
            stripStates = new HashMap<>();
        }
    }

    /**
     * With an empty map the stored key is removed instead of writing an empty serialization.
     */
    public static void saveStrips(Context context) {
        if (stripStates.size() > 0) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString("WidgetStrip", JsonWriter.objectToJson(stripStates))
                    .apply();
        }
        else {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .remove("WidgetStrip")
                    .apply();
        }
    }
}
