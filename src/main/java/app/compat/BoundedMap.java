/*
 * LRU map holding at most 100 entries: access order plus removeEldestEntry evicts the least
 * recently used entry once a put makes it 101.
 */
package app.compat;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("serial")
public final class BoundedMap extends LinkedHashMap {
    private static final int MAX_ENTRIES = 100;

    public BoundedMap(int initialCapacity) {
        super(initialCapacity, 0.75f, true);
    }

    @Override
    public boolean removeEldestEntry(Map.Entry eldest) {
        return size() > MAX_ENTRIES;
    }
}
