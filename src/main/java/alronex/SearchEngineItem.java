/*
 * Immutable row data for the examples list: engine id, display name and icon resource.
 */
package alronex;

public final class SearchEngineItem {
    public final int engineId;
    public final String name;
    public final int iconRes;

    public SearchEngineItem(int engineId, String name, int iconRes) {
        this.engineId = engineId;
        this.name = name;
        this.iconRes = iconRes;
    }
}
