package net.garvovel.QuickSearch.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.annotation.DrawableRes;
import androidx.preference.PreferenceManager;

import java.util.Arrays;

import net.garvovel.QuickSearch.R;
import net.garvovel.QuickSearch.app.QSApplication;
import net.garvovel.QuickSearch.prefs.BitmapIoUtils;
import net.garvovel.QuickSearch.ui.QuickSearchActivity;

import search.SearchEngineHints;
import search.SearchEngineManager;

/**
 * Draws the search widgets: each one shows the hint and logo of the engine chosen for it in
 * WidgetStateManager, and its search box, mic and logo start the search screen or the engine
 * picker for that widget.
 */
public final class SearchWidgetUpdater {

    /** Key of the extra that makes the search screen start voice input at once. */
    public static final String EXTRA_VOICE_SEARCH = "voiceSearchButtonPressed";

    /**
     * Redraws every search widget on the home screen, e.g. after the engines or the locale changed.
     */
    public static void updateWidgets(Context context) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Devices without home-screen widget support have no manager
        if (appWidgetManager == null) return;
        // Only the widgets of this app's WidgetBroadcastReceiver provider.
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetBroadcastReceiver.class));
        updateWidgets(context, false, appWidgetManager, appWidgetIds);
    }

    /**
     * Redraws the given widgets. fromProvider is true when the widget provider asks (APPWIDGET_UPDATE);
     * then the ids and the stored engines are also logged.
     */
    public static void updateWidgets(Context context, boolean fromProvider, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (fromProvider) {
            QSApplication.logMessage("SearchWidgetUpdater.updateWidgets() for appWidgetIds: " + Arrays.toString(appWidgetIds));
            WidgetStateManager.logWidgetIds();
        }

        for (int appWidgetId : appWidgetIds) {
            final RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            // findEngineIndex gives a position in engineOrder, not an engine id; the id at that
            // position is what drawEngine takes.
            final int engineId = SearchEngineManager.engineOrder.get(WidgetStateManager.findEngineIndex(appWidgetId)).intValue();
            drawEngine(context, widget, engineId);
            applyWidgetStyle(context, widget, appWidgetId);
            // The new RemoteViews replaces the widget's whole view. That is why text, image and
            // all three taps are set again on every update.
            appWidgetManager.updateAppWidget(appWidgetId, widget);
        }
    }

    /**
     * Puts the engine's hint in the search box and its logo in the header; the custom engine shows
     * the user's logo when one was set.
     */
    public static void drawEngine(Context context, RemoteViews widget, int engineId) {
        // Get the engine hint, with the shorter Spanish name of the United States
        String hint = SearchEngineHints.getSearchLabel(context, engineId);
        // Shortens the Spanish country name so the hint fits the widget text view.
        hint = hint.replace("Estados Unidos", "EE.UU.");
        widget.setTextViewText(R.id.widget_text_view, hint);

        @DrawableRes final int iconResId = SearchEngineManager.engines.get(engineId).logoRes;
        // Custom website engine: use the user's logo if one was set
        if (iconResId == R.drawable.custom_website_logo
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("customWebsiteLogoUsed", false)) {
            // The file name is appended without a separator, so getFilesDirPath's result must
            // already end in one.
            String customLogoFilePath = BitmapIoUtils.getFilesDirPath(context) + "WebsiteLogoImage.png";
            // The decoded logo is sent inside the RemoteViews, so a large image makes
            // the widget update large.
            widget.setImageViewBitmap(R.id.widget_silver_header, BitmapIoUtils.decodeFile(customLogoFilePath));
        } else {
            final Uri iconUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + iconResId);
            widget.setImageViewUri(R.id.widget_silver_header, iconUri);
        }
    }

    /**
     * Sets the taps of the widget appWidgetId: the search box opens the search screen for this
     * widget, the mic opens it with voice input, and the logo opens the engine picker.
     */
    public static void applyWidgetStyle(Context context, RemoteViews widget, int appWidgetId) {
        // FLAG_IMMUTABLE exists only from API 23. FLAG_UPDATE_CURRENT makes an existing pending
        // intent with the same request code take the new extras.
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;

        // Single top so that a search screen already on top gets onNewIntent with this widget id
        final Intent searchIntent = new Intent(context, QuickSearchActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // A copy of searchIntent with the same flags and widget id, plus the voice extra.
        final Intent voiceIntent = new Intent(searchIntent).putExtra(EXTRA_VOICE_SEARCH, true);
        // Kept out of recents, so the engine picker does not stay listed as a task of its own.
        final Intent pickerIntent = new Intent(context, WidgetDialogActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // Extras do not tell pending intents apart, so each widget and button gets its own request code
        widget.setOnClickPendingIntent(R.id.widget_text_view,
                PendingIntent.getActivity(context, appWidgetId * 3, searchIntent, flags));
        // Widget n uses request codes 3n, 3n+1 and 3n+2; widget 5 gets 15, 16 and 17. No two
        // widgets or buttons share a code while 3n+2 fits in an int.
        widget.setOnClickPendingIntent(R.id.widget_voice_button,
                PendingIntent.getActivity(context, appWidgetId * 3 + 1, voiceIntent, flags));
        widget.setOnClickPendingIntent(R.id.widget_silver_header,
                PendingIntent.getActivity(context, appWidgetId * 3 + 2, pickerIntent, flags));
    }
}
