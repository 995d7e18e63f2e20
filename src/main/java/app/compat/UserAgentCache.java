/*
 * TimedValue for a user-agent string stored under one key, with its timestamp under that key plus
 * _timestamp. It is refetched after 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
 */
package app.compat;

public abstract class UserAgentCache extends TimedValue {
    public final String defaultAgent;
    public final String prefKey;

    public UserAgentCache(String defaultAgent) {
        super("cached_user_agent", 24 * 60 * 60 * 1000);
        this.defaultAgent = defaultAgent;
        prefKey = "cached_user_agent";
    }

    @Override
    public final Object read(final PrefsCache prefs) {
        return prefs.getString(prefKey, defaultAgent);
    }

    @Override
    public final void write(final PrefsEditor ed, final Object obj) {
        // The cast requires every fetched value to be a String.
        ed.putString(prefKey, (String) obj);
    }
}
