/*
 * Shared activity setup. Contexts are attached through a locale wrapper when a custom locale is
 * set, and override configurations are aligned with the base resources except for uiMode. In
 * onCreate, user-chosen styles are layered onto the theme. The static colorStyleMap maps a stored
 * color int to a style resource and is filled once per process, guarded by colorsInitialized. All
 * three color preferences are looked up in that one map, so a style is applied only when the
 * stored int equals one of the listed color values exactly. The navigation bar color is read back
 * from the theme after those styles are applied, so it reflects them.
 */
package net.garvovel.QuickSearch.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.util.HashMap;

import net.garvovel.QuickSearch.R;

import utils.LocaleContextWrapper;

/**
 * Base activity to be subclassed by all other activities of this app. Applies the theme colors
 * chosen by the user and skips override configurations on SDK 21 and 22.
 */
public abstract class BaseAppCompatActivity extends AppCompatActivity {
    /**
     * Static and never reset here, so the first activity created in the process builds the map and
     * later activities reuse it.
     */
    public static boolean colorsInitialized = false;
    /**
     * Keys are resolved color ints and values are style resource ids; primary, accent and
     * background colors share one map, so two resources with the same color value would overwrite
     * each other's entry.
     */
    public static final HashMap<Integer, Integer> colorStyleMap = new HashMap<Integer, Integer>();

    @Override
    public final void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // On SDK 21 and 22 the override is dropped entirely and super is not called at all.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (overrideConfiguration != null) {
                // Saved before setTo overwrites every field, so night mode is the only setting
                // carried over from the override.
                final int uiMode = overrideConfiguration.uiMode;
                overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
                overrideConfiguration.uiMode = uiMode;
            }
            // Reached for a null override too, which is passed to super unchanged.
            super.applyOverrideConfiguration(overrideConfiguration);
        }
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        // On Android N and later, wrap the context when a custom locale is set
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && QSApplication.customLocale != null) {
            // customLocale is the static field QSApplication sets in applyCustomLocaleIfNecessary;
            // while it is null the context passes through unwrapped.
            super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getColor resolves each resource to its ARGB int, so preference values must be stored in
        // that same form to find a match.
        if (!colorsInitialized) {
            Resources res = getResources();

            colorStyleMap.put(res.getColor(R.color.primary_dark_gray), R.style.PrimaryColorDarkGray);
            colorStyleMap.put(res.getColor(R.color.primary_dark_orange), R.style.PrimaryColorOrange);
            colorStyleMap.put(res.getColor(R.color.primary_dark_blue), R.style.PrimaryColorBlue);
            colorStyleMap.put(res.getColor(R.color.primary_dark_green), R.style.PrimaryColorGreen);

            colorStyleMap.put(res.getColor(R.color.accent_vivid_blue), R.style.AccentColorBlue);
            colorStyleMap.put(res.getColor(R.color.accent_vivid_red), R.style.AccentColorRed);
            colorStyleMap.put(res.getColor(R.color.accent_vivid_green), R.style.AccentColorGreen);
            colorStyleMap.put(res.getColor(R.color.accent_vivid_purple), R.style.AccentColorPurple);

            colorStyleMap.put(res.getColor(R.color.background_image_gray), R.style.MainSearchBackgroundGray);
            colorStyleMap.put(res.getColor(R.color.background_image_green), R.style.MainSearchBackgroundGreen);
            colorStyleMap.put(res.getColor(R.color.background_image_orange), R.style.MainSearchBackgroundOrange);
            colorStyleMap.put(res.getColor(R.color.background_image_purple), R.style.MainSearchBackgroundPurple);

            colorsInitialized = true;
        }

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Override theme color; a stored value of zero means no choice was made
        final int primaryColor = sharedPreferences.getInt("choosePrimaryColorPref", 0);

        if (primaryColor != 0) {
            // For example, a stored value equal to the resolved primary_dark_blue color yields
            // PrimaryColorBlue, applied with force true so its attributes replace the current
            // theme's.
            Integer themeResourceId = colorStyleMap.get(primaryColor);

            // A nonzero color that is not in the map leaves the theme unchanged.
            if (themeResourceId != null) {
                getTheme().applyStyle(themeResourceId, true);
            }
        }

        // Applied after the primary style, so where both set an attribute the background style
        // wins; the accent style, applied last, wins over both.
        final int backgroundColor = sharedPreferences.getInt("chooseBackgroundColorPref", 0);

        if (backgroundColor != 0) {
            Integer themeResourceId = colorStyleMap.get(backgroundColor);

            if (themeResourceId != null) {
                getTheme().applyStyle(themeResourceId, true);
            }
        }

        final int accentColor = sharedPreferences.getInt("chooseAccentColorPref", 0);

        if (accentColor != 0) {
            Integer themeResourceId = colorStyleMap.get(accentColor);

            if (themeResourceId != null) {
                getTheme().applyStyle(themeResourceId, true);
            }
        }

        // Color the navigation bar to match the theme
        boolean colorNavigationBar = sharedPreferences.getBoolean("colorTheNavigationBar", true);

        // setNavigationBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && colorNavigationBar) {
            TypedValue typedValue = new TypedValue();
            // typedValue is newly created, so data is 0. obtainStyledAttributes(0, ...) then
            // resolves against the current theme, including the styles applied above.
            // Read the theme's 'colorPrimaryDark' attribute
            TypedArray a = obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorPrimaryDark});
            // Falls back to 0, which is fully transparent, when the attribute holds no color;
            // recycle returns the array, so it must not be read afterwards.
            int navColor = a.getColor(0, 0);
            a.recycle();
            getWindow().setNavigationBarColor(navColor);
        }
    }
}
