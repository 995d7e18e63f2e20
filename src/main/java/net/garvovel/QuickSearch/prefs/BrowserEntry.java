/*
 * Pairs a display label with an icon; updateBrowserPref builds one to set the browser preference's
 * summary and icon.
 */
package net.garvovel.QuickSearch.prefs;

import android.graphics.drawable.Drawable;

public final class BrowserEntry {
    public final String label;
    public final Drawable icon;

    public BrowserEntry(String label, Drawable icon) {
        this.label = label;
        this.icon = icon;
    }
}
