/*
 * Keeps WidgetStateManager's widget-id to engine-id map in step with the home screen. Updates
 * redraw the given widgets through SearchWidgetUpdater. Deletions drop their entries. Removing the
 * last widget resets the map. Each change is written back by the delayed
 * WidgetStateManager.scheduleSave.
 */
package net.garvovel.QuickSearch.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import java.util.HashMap;

import net.garvovel.QuickSearch.app.QSApplication;

public class WidgetBroadcastReceiver extends AppWidgetProvider {

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        QSApplication.logMessage("WidgetBroadcastReceiver.onUpdate()");
        SearchWidgetUpdater.updateWidgets(context, true, appWidgetManager, appWidgetIds);
    }

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Delete the engine stored for the deleted widget id
        QSApplication.logMessage("WidgetBroadcastReceiver.onDeleted()");
        for (int appWidgetId: appWidgetIds) {
            // The shared map can be null; removal is then skipped, but a save is still scheduled.
            if (WidgetStateManager.widgetEngineIds != null) {
                WidgetStateManager.widgetEngineIds.remove(appWidgetId);
            }
        }
        WidgetStateManager.scheduleSave(context);
    }

    @Override
    public final void onDisabled(Context context) {
        super.onDisabled(context);
        // Clear all stored engines because all widgets were removed
        QSApplication.logMessage("WidgetBroadcastReceiver.onDisabled() - All widgets removed");
        WidgetStateManager.widgetEngineIds = new HashMap<>();
        // The file is deleted first, and scheduleSave writes the new empty map about three seconds
        // later. The file therefore ends up holding an empty map rather than staying absent.
        context.deleteFile(WidgetStateManager.SERIALIZED_FILENAME);
        WidgetStateManager.scheduleSave(context);
    }
}
