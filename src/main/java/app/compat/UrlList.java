/*
 * Turns a configured URL string into a list. resolve takes the string from an override preference,
 * or else from the built-in url or a config preference, with a fallback from fallbackUrl or a
 * preference. splitUrls cuts it at commas, checks for https when required and combines each part
 * with the fallback. Builder carries the settings, and toBuilder copies them back.
 */
package app.compat;

import java.util.ArrayList;

/**
 * Contains a testable URL, possibly a comma-separated list of URLs, whose value can be
 * overridden from preferences.
 */
public final class UrlList {
	public final String url;
	public final String fallbackUrl;
    public final int priority;
    public final boolean enabled;
    public final String configKey;
    public final String fallbackKey;
    public final String overrideKey;
    public final boolean requireHttps;

	public UrlList(Builder builder) {
		this.url = builder.url;
		this.fallbackUrl = builder.fallbackUrl;
        this.priority = builder.priority;
        this.enabled = builder.enabled;
		this.configKey = builder.configKey;
        this.fallbackKey = builder.fallbackKey;
        this.overrideKey = builder.overrideKey;
        this.requireHttps = builder.requireHttps;
	}

	public ArrayList splitUrls(String masterUrl, String fallbackUrl) {
        String[] urls = masterUrl.split(",");
        ArrayList result = new ArrayList(urls.length);
        for (final String unprocessedUrl : urls) {
            if (requireHttps && !unprocessedUrl.startsWith("https")) {
                    throw new IllegalStateException("TestableUrl does not use https: " + unprocessedUrl);
            }
            result.add(fallbackUrl != null
                    ? androidx.fragment.app.c_2.c(unprocessedUrl, fallbackUrl)
                    : unprocessedUrl);
        }
        return result;
    }

    public Builder toBuilder() {
        UrlList.Builder builder = new UrlList.Builder(url);
        builder.fallbackUrl = fallbackUrl;
        builder.priority = priority;
        builder.enabled = enabled;
        builder.configKey = configKey;
        builder.fallbackKey = fallbackKey;
        builder.overrideKey = overrideKey;
        builder.requireHttps = requireHttps;
        return builder;
    }

    public ArrayList resolve() {
        String masterUrl = null;
        String fallbackUrl = null;
        // An override replaces everything, and its fallback stays null, so its parts go through
        // unchanged.
        if (overrideKey != null) {
            masterUrl = Prefs.instance.getIntPrefs().getString(overrideKey, masterUrl);
        }
        if (masterUrl == null) {
            masterUrl = this.url;
            if (configKey != null) {
                masterUrl = Prefs.instance.getIntPrefs().getString(configKey, masterUrl);
            }
            fallbackUrl = this.fallbackUrl;
            if (fallbackKey != null) {
                fallbackUrl = Prefs.instance.getIntPrefs().getString(fallbackKey, fallbackUrl);
            }
        }
        return splitUrls(masterUrl, fallbackUrl);
    }

	@Override
	public String toString() {
        // Reads preferences again on every call and returns the first part.
        return (String) resolve().get(0);
	}

    /**
     * Fields that are never set stay null, false or 0.
     */
    public static final class Builder {
        public final String url;

        public String configKey;
        public String fallbackUrl;
        public String fallbackKey;
        public String overrideKey;
        public boolean requireHttps;
        public int priority;
        public boolean enabled;

        public Builder(String url) {
            this.url = url;
        }
    }
}
