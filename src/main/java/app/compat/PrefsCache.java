package app.compat;

import android.content.SharedPreferences;

import codec.CodedInput;
import codec.CodedOutput;
import codec.MalformedDataException;
import util.IoUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * In-memory key/value store that is persisted to a file.
 */
public final class PrefsCache {
	/**
	 * Shared registry of caches keyed by name; nothing shown here adds to it or guards it with a
	 * lock.
	 */
	public static final HashMap<String, PrefsCache> instances = new HashMap<String, PrefsCache>();
	public final File file;
	public final HashMap<String, String> strings = new HashMap<String, String>();
	public final HashMap<String, Long> longs = new HashMap<String, Long>();
	/**
	 * Set while a commit task is pending, so a burst of edits posts only one task.
	 */
	public final AtomicBoolean flushScheduled = new AtomicBoolean();
	/**
	 * Bumped on every change; a write runs only when it is ahead of savedVersion.
	 */
	public final AtomicInteger version = new AtomicInteger(0);
	/**
	 * Starts at -1 so the first write always runs, even when version is still 0.
	 */
	public final AtomicInteger savedVersion = new AtomicInteger(-1);
	public final FlushTask flushTask = new FlushTask(this);
	
	/**
	 * Turns a read-only target writable before it is overwritten, and reports that this happened.
	 */
	public static void makeWritable(File f) {
		if (f.exists() && !f.canWrite()) {
			ErrorReporter.reportIllegalState("making file " + f + " writable.");
			f.setWritable(true);
		}
	}

	public PrefsCache(File file) {
		this.file = file;
	}
	
	
	/**
	 * Writes strings, a "~~%%!!" marker, longs, then another marker, through a temp file and a
	 * rename so a partial write doesn't replace the old file. Returns at once when nothing changed
	 * since the last save.
	 */
	public static void writeToFile(PrefsCache cache, File dest) throws IOException {
        // Locking savedVersion serialises writers without holding the cache lock during file IO.
        synchronized (cache.savedVersion) {
            // Prevent multiple writes from running at once for the same file.
            final int version = cache.version.get();
            if (version <= cache.savedVersion.get()) {
                return;
            }
            final ByteArrayOutputStream bos = new ByteArrayOutputStream(1 << 15);
            final CodedOutput.StreamWriter out = new CodedOutput.StreamWriter(bos, 128);
            final HashMap<String,String> strings;
            final HashMap<String,Long> longs;
            // Copies the maps under the cache lock so editors can go on while encoding and IO run.
            synchronized (cache) {
            	strings = new HashMap<String,String>(cache.strings);
            	longs = new HashMap<String,Long>(cache.longs);
            }
            for (Map.Entry<String,String> entry : strings.entrySet()) {
                out.writeString(entry.getKey());
                out.writeString(entry.getValue());
            }
            // The marker ends each section; load() reads until it meets it, so no key may equal
            // it.
            out.writeString("~~%%!!");
            for (Map.Entry<String,Long> entry : longs.entrySet()) {
                out.writeString(entry.getKey());
                // Reserves room for the encoded long before writing it straight into the buffer.
                out.ensureSpace(10);
                out.bufferLong(entry.getValue());
            }
            out.writeString("~~%%!!");
            if (out.position > 0) {
                out.flushBuffer();
            }
            bos.close();

            final byte[] data = bos.toByteArray();
            final File destTmp = new File(dest.getPath() + ".tmp");
            makeWritable(destTmp);
            { FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(destTmp);
                fos.write(data);
            } finally {
                IoUtils.closeQuietly(fos);
            }}
            boolean ok = false;
            makeWritable(dest);
            // If the rename fails, the target is deleted and the rename tried again; if that fails
            // too, the bytes are written directly to the target.
            if (destTmp.renameTo(dest)) {
                ok = true;
            } else {
                ErrorReporter.reportIllegalState("rename " + destTmp +
                        " to " + dest + " failed.");
                if (!dest.delete()) {
                    ErrorReporter.reportIllegalState("unable to delete file " + dest);
                }
                if (!destTmp.exists()) {
                    ErrorReporter.reportIllegalState(
                            "temp file is gone after failed rename " + destTmp);
                } else if (destTmp.renameTo(dest)) {
                    ok = true;
                    ErrorReporter.reportIllegalState(
                            "rename succeeded after deleting target file");
                }
            }
            if (!ok) {
                ErrorReporter.reportIllegalState("writing file directly");
                makeWritable(dest);
                { FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(dest);
                    fos.write(data);
                } finally {
                    IoUtils.closeQuietly(fos);
                }}
            }
            // Recorded even after a direct write, so the same version is not written again.
            cache.savedVersion.set(version);
        }
    }
	
	/**
	 * Synchronously retrieves the current value of a string preference.
	 * @param key  The preference to retrieve the value for.
	 * @param defValue  the default value to return, if the preference does not exist yet.
	 * @return  The value if it exists, otherwise "defValue".
	 */
	public synchronized String getString(final String key, final String defValue) {
		final String result = strings.get(key);
		return result != null ? result : defValue;
	}
	
	/**
	 * Synchronously retrieves the current value of a long preference.
	 * @param key  The preference to retrieve the value for.
	 * @param defValue  the default value to return, if the preference does not exist yet.
	 * @return  The value if it exists, otherwise "defValue".
	 */
	public synchronized long getLong(final String key, final long defValue) {
		final Long result = longs.get(key);
		return result == null ? defValue : result;
	}
	
	/**
	 * Synchronously retrieves the current value of a long preference and casts it to an
	 * int.
	 * @param key  The preference to retrieve the value for.
	 * @param defValue  the default value to return, if the preference does not exist yet.
	 * @return  The value if it exists, otherwise "defValue".
	 */
	public synchronized int getInt(final String key, final int defValue) {
		final Long result = longs.get(key);
		return result == null ? defValue : result.intValue();
	}
	
	/**
	 * Imports the values from a regular old SharedPreferences.
	 * @param prefs  The preferences to copy the values from.
	 */
	public synchronized void importPrefs(final SharedPreferences prefs) {
		// Integers and booleans are stored as longs (true is 1, false is 0); floats and sets are
		// reported as unhandled and skipped.
		final Map<String,?> data = prefs.getAll();
		for (final Map.Entry<String, ?> entry : data.entrySet()) {
			final Object value = entry.getValue();
			if (value instanceof String) {
				strings.put(entry.getKey(), (String)value);
			} else if (value instanceof Integer) {
				longs.put(entry.getKey(), Long.valueOf(((Integer)value).longValue()));
			} else if (value instanceof Long) {
				longs.put(entry.getKey(), (Long)value);
			} else if (value instanceof Boolean) {
				longs.put(entry.getKey(), Long.valueOf(((Boolean)value).booleanValue() ? 1 : 0));
			} else {
				ErrorReporter.reportIllegalState("Unhandled value type:  " + entry.getKey() + " " + value + " " + value.getClass());
			}
		}
		// Bumps version and schedules a commit in the same way as PrefsEditor.apply().
		version.incrementAndGet();
        if (flushScheduled.compareAndSet(false, true)) {
            // Schedule a task to commit these prefs.
        	MainThread.postToMainDelayed(new PrefsCommitTask(this), 100);
        }
	}
	
	/**
	 * Fills the maps from the file. Any error is logged; malformed data also deletes the file so
	 * later loads start empty. Entries read before the error stay in the maps.
	 */
	public void load() {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(this.file), 1<<15);
			final CodedInput reader = new CodedInput(in);
			synchronized (this) {
                String key;
				// Loops until the section marker; a truncated file fails in readString and ends up
				// in the catch.
				while (!"~~%%!!".equals(key = reader.readString())) {
					strings.put(key, reader.readString());
				}
				while (!"~~%%!!".equals(key = reader.readString())) {
					longs.put(key, Long.valueOf(reader.readLong()));                
				}
			}
			in.close();
		} catch (Exception e) {
			ErrorReporter.reportWarning("Error reading from " + file, e);
			if (e instanceof MalformedDataException) {
				try {
					file.delete();
				} catch (Exception ex2) {
					// do nothing
				}
			}
		} finally {
			IoUtils.closeQuietly(in);
		}
	}
}
