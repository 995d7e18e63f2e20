/*
 * Backs a Map and a List of protobuf messages with single preference strings. Each collection is
 * read on the first call of any method through load and kept in memory. Every mutating method
 * rewrites the whole string through save. Entries are Base64 without line wrapping, one per line,
 * and map lines start with the package name and a space. decodeProto turns each line back into a
 * message, blank or unreadable lines are dropped, and the list never keeps more than 32 items,
 * dropping the oldest and reporting an error.
 */
package app.internal;

import android.util.Base64;

import app.compat.ErrorReporter;
import app.compat.Prefs;
import app.compat.PrefsCache;
import app.compat.PrefsEditor;

import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper to store lists of protos in preferences.
 */
public final class ProtoStorage {
    /**
     * Keyed by package name; the instance itself does no locking. The sets and collections that
     * entrySet, keySet and values return are live views, so changes through them reach preferences
     * only at the next put, putAll, remove or clear.
     */
    public static final class InstallTrackingMap<T extends MessageLite> implements Map<String, T> {
        public final Parser parser;
        /**
         * Null until the first load; after that, this object never reads preferences again.
         */
        public HashMap<String, T> entries;

        public InstallTrackingMap(Parser parser) {
            this.parser = parser;
        }

        public void load() {
            if (entries == null) {
                entries = new HashMap<String, T>();
                PrefsCache prefs = Prefs.instance.getSdkPrefs();
                // An empty stored string splits into one empty line with no space, so that line is
                // skipped and the map starts empty.
                String string = prefs.readString("InstallTrackingMap", "");
                String[] pkgAndProtoArray = string.split("\n");
                for (String pkgAndProto : pkgAndProtoArray) {
                    // A limit of 2 splits at the first space only; package names and Base64 text
                    // contain no spaces.
                    String[] splitPkgProto = pkgAndProto.split(" ", 2);
                    if (splitPkgProto.length != 2) {
                        continue;
                    }
                    String packageName = splitPkgProto[0];
                    T protoInstall = (T) ProtoStorage.decodeProto(parser, splitPkgProto[1]);
                    // Lines with an empty package name or an unreadable proto are dropped, and
                    // they disappear from storage at the next save.
                    if (packageName.length() > 0 && protoInstall != null) {
                        entries.put(splitPkgProto[0], protoInstall);
                    }
                }
            }

        }

        /**
         * Called after every change, so each put costs a full re-encode. Line order follows
         * HashMap iteration and carries no meaning.
         */
        public void save() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, T> entry : entries.entrySet()) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(entry.getKey());
                sb.append(" ");
                String base64 = Base64.encodeToString(
                        entry.getValue().toByteArray(), Base64.NO_WRAP);
                sb.append(base64);
            }
            String base64Protos = sb.toString();
            PrefsCache prefs = Prefs.instance.getSdkPrefs();
            PrefsEditor editor = new PrefsEditor(prefs);
            editor.putString("InstallTrackingMap", base64Protos);
            Prefs.save(editor);
        }

        @Override
        public void clear() {
            // clear loads first so that entries is not null, then stores an empty string.
            load();
            entries.clear();
            save();
        }

        @Override
        public boolean containsKey(Object key) {
            load();
            return entries.containsKey(key);
        }

        @Override
        public boolean containsValue(Object value) {
            load();
            return entries.containsValue(value);
        }

        @Override
        public Set<Map.Entry<String, T>> entrySet() {
            load();
            return entries.entrySet();
        }

        @Override
        public T get(Object key) {
            load();
            return entries.get(key);
        }

        @Override
        public boolean isEmpty() {
            load();
            return entries.isEmpty();
        }

        @Override
        public Set<String> keySet() {
            load();
            return entries.keySet();
        }

        /**
         * put and remove save even when nothing changed; removing an absent key rewrites the same
         * data.
         */
        @Override
        public T put(String key, T value) {
            load();
            T put = entries.put(key, value);
            save();
            return put;
        }

        @Override
        public void putAll(Map<? extends String, ? extends T> map) {
            load();
            entries.putAll(map);
            save();
        }

        @Override
        public T remove(Object key) {
            load();
            T remove = entries.remove(key);
            save();
            return remove;
        }

        @Override
        public int size() {
            load();
            return entries.size();
        }

        @Override
        public Collection<T> values() {
            load();
            return entries.values();
        }

    }

    /**
     * A list in insertion order with the same lazy load and full rewrite. add and addAll trim to
     * 32 before saving, so an oversized list is never stored.
     */
    public static final class SendAppEventList<T extends MessageLite> implements List<T> {
        public final Parser parser;
        public ArrayList<T> events;

        public SendAppEventList(Parser parser) {
            this.parser = parser;
        }

        @Override
        public void add(int index, T object) {
            load();
            events.add(index, object);
            trimToLimit("add_index");
            save();
        }

        /**
         * Above 32 entries an error is reported and the oldest items are removed until 32 are left.
         */
        public void trimToLimit(String message) {
            if (events.size() > 32) {
                ErrorReporter.reportErrorMessage("Collection size was " + events.size() + ", > 32 @" + message);
                // Removing index 0 drops the earliest stored items: with 35 entries, the first
                // three go.
                while (events.size() > 32) {
                    events.remove(0);
                }
            }
        }

        @Override
        public boolean addAll(int index, Collection<? extends T> collection) {
            load();
            // An empty collection makes addAll return false and skips both trim and save.
            if (events.addAll(index, collection)) {
                trimToLimit("addAll");
                save();
                return true;
            }
            return false;
        }

        @Override
        public void clear() {
            load();
            events.clear();
            save();

        }

        @Override
        public boolean contains(Object object) {
            load();
            return events.contains(object);
        }

        @Override
        public boolean containsAll(Collection<?> collection) {
            load();
            return events.containsAll(collection);
        }

        @Override
        public T get(int location) {
            load();
            return events.get(location);
        }

        @Override
        public int indexOf(Object object) {
            load();
            return events.indexOf(object);
        }

        @Override
        public boolean isEmpty() {
            load();
            return events.isEmpty();
        }

        /**
         * Iterators, list iterators and subList are live ArrayList views; removals through them
         * are not saved until a later mutating call.
         */
        @Override
        public Iterator<T> iterator() {
            load();
            return events.iterator();
        }

        @Override
        public int lastIndexOf(Object object) {
            load();
            return events.lastIndexOf(object);
        }

        @Override
        public ListIterator<T> listIterator() {
            load();
            return events.listIterator();
        }

        @Override
        public T remove(int location) {
            load();
            T remove = events.remove(location);
            save();
            return remove;
        }

        @Override
        public boolean remove(Object object) {
            load();
            // Saves only when an element was actually removed; removeAll and retainAll follow the
            // same pattern.
            if (events.remove(object)) {
                save();
                return true;
            }
            return false;
        }

        @Override
        public boolean removeAll(Collection<?> collection) {
            load();
            if (events.removeAll(collection)) {
                save();
                return true;
            }
            return false;
        }

        @Override
        public boolean retainAll(Collection<?> collection) {
            load();
            if (events.retainAll(collection)) {
                save();
                return true;
            }
            return false;
        }

        @Override
        public T set(int location, T object) {
            load();
            T set = events.set(location, object);
            save();
            return set;
        }

        @Override
        public int size() {
            load();
            return events.size();
        }

        @Override
        public List<T> subList(int start, int end) {
            load();
            return events.subList(start, end);
        }

        @Override
        public Object[] toArray() {
            load();
            return events.toArray();
        }

        @Override
        public <A> A[] toArray(A[] array) {
            load();
            return events.toArray(array);
        }

        public void load() {
            if (events == null) {
                events = new ArrayList<T>();
                PrefsCache prefs = Prefs.instance.getSdkPrefs();
                String string = prefs.readString("SendAppEvents", "");
                // Blank lines, including the single line from an empty stored string, decode to
                // null and are skipped.
                String[] protoStringArray = string.split("\n");
                for (String protoString : protoStringArray) {
                    T protoEvent = (T) ProtoStorage.decodeProto(parser, protoString);
                    if (protoEvent != null) {
                        events.add(protoEvent);
                    }
                }
                // Trims an overlong stored list in memory only; storage shrinks at the next save.
                trimToLimit("init");
            }
        }

        public void save() {
            StringBuilder sb = new StringBuilder();
            for (T event : events) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                String base64 = Base64.encodeToString(event.toByteArray(),
                        Base64.NO_WRAP);
                sb.append(base64);
            }
            String base64Protos = sb.toString();
            PrefsCache prefs = Prefs.instance.getSdkPrefs();
            PrefsEditor editor = new PrefsEditor(prefs);
            editor.putString("SendAppEvents", base64Protos);
            Prefs.save(editor);
        }

        @Override
        public boolean add(T object) {
            load();
            boolean add = events.add(object);
            trimToLimit("add");
            save();
            return add;
        }

        @Override
        public boolean addAll(Collection<? extends T> collection) {
            load();
            if (events.addAll(collection)) {
                trimToLimit("addAll");
                save();
                return true;
            }
            return false;
        }

        @Override
        public ListIterator<T> listIterator(int location) {
            load();
            return events.listIterator(location);
        }
    }

    /**
     * Blank input returns null without a report. Base64 or parse failures are reported through
     * ErrorReporter and also return null, so callers need only a null check.
     */
    public static Object decodeProto(Parser parser, String proto) {
        if (proto.trim().isEmpty()) {
            return null;
        }
        try {
            byte[] decode = Base64.decode(proto, Base64.NO_WRAP);
            return parser.parseFrom(decode);
        } catch (Exception ex) {
            ErrorReporter.reportErrorMessage("Couldn't decode proto in preflist " + ex.getMessage());
        }
        return null;
    }
}
