package utils;

import android.content.Context;
import android.content.res.Configuration;

import net.garvovel.QuickSearch.app.QSApplication;

/**
 * Gives a context whose resources resolve in the custom locale chosen in the app
 * (QSApplication.customLocale).
 */
public final class LocaleContextWrapper {
    public static Context wrap(Context context) {
        if (QSApplication.customLocale == null) return context;
        // A copy, so the configuration of the context passed in is not changed.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        // The default locale follows too, so code reading Locale.getDefault() (the engines' URLs)
        // uses the chosen one.
        java.util.Locale.setDefault(QSApplication.customLocale);
        config.setLocale(QSApplication.customLocale);
        // Right-to-left locales also flip the layout direction of the wrapped context.
        config.setLayoutDirection(QSApplication.customLocale);
        return context.createConfigurationContext(config);
    }
}
