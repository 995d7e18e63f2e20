package views;

import android.view.View;

import java.util.WeakHashMap;

/**
 * Process-wide map from a view to the name given to it; weak keys, so a view that is gone drops
 * out of the map by itself.
 */
public final class ViewNameMap {
    public static final WeakHashMap<View, String> names = new WeakHashMap<>();

    private ViewNameMap() {
    }
}
