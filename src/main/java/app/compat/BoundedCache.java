package app.compat;

/**
 * Holds an access-ordered map limited to 100 entries.
 */
public final class BoundedCache {
    // Initial capacity that holds 100 entries at the default load factor without resizing.
    private static final int INITIAL_CAPACITY = (int) Math.ceil(100 / 0.75f) + 1;

    public final BoundedMap entries = new BoundedMap(INITIAL_CAPACITY);
}
