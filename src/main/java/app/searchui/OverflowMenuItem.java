package app.searchui;

/**
 * One row of an overflow dropdown menu: the menu item id handed to the click handler, the
 * string resource of its title and the drawable resource of its icon.
 */
public final class OverflowMenuItem {
    /**
     * Immutable. title and iconRes are resource ids, and id is the value passed to the menu click
     * handling.
     */
    public final int id;
    public final int title;
    public final int iconRes;

    public OverflowMenuItem(int id, int title, int iconRes) {
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;
    }
}
