package suggest;

import java.util.ArrayList;

/**
 * The places the weather engine's location search returned for the last typed text: each entry
 * pairs the name shown as a suggestion with the location id that the weather results URL takes.
 */
public final class LocationList {
    /**
     * In the server's order; SuggestFetcher.buildUrl falls back to the first entry.
     */
    public final ArrayList<Entry> entries = new ArrayList<>();
    /** The text these places were fetched for. */
    public String text;

    public static final class Entry {
        public final String name;
        public final String id;

        public Entry(String name, String id) {
            this.name = name;
            this.id = id;
        }
    }

    public void add(String name, String id) {
        entries.add(new Entry(name, id));
    }

    /** The entry whose name is the given text (ignoring case), or null. */
    public Entry find(String name) {
        for (Entry e : entries) {
            // Only the looked-up text is trimmed, so "paris " matches an entry named "Paris" but
            // not one named "Paris ".
            if (e.name.equalsIgnoreCase(name.trim())) return e;
        }
        return null;
    }
}
