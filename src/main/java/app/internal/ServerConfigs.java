/*
 * Builds the fixed server endpoint lists once, in the static initialiser, and exposes them as
 * constants. Each UrlList comes from a Builder holding comma-separated base URLs plus a config
 * key, path, path key, priority and flags. adServerPb is derived from adServer through toBuilder,
 * and the offer wall and no-Play lists share one host and one config key.
 */
package app.internal;

import app.compat.UrlList;

/**
 * Holds configurations for server urls and paths to access.
 */
public final class ServerConfigs {

    public static final UrlList mainServer;
    public static final UrlList adServer;
    public static final UrlList adServerPb;
    public static final UrlList offerWallServer;
    public static final UrlList noGooglePlayServer;
    public static final UrlList mediationServer;

    static {
        // The constructor takes several base URLs as one comma-separated string.
        UrlList.Builder mainBuilder = new UrlList.Builder("https://sdk.adsdk.example," +
                "https://sdk-b.adnet.example");
        mainBuilder.configKey = "pserver";
        // mainServer and adServerPb use the same path and path key.
        mainBuilder.fallbackUrl = "/api/pb?action=";
        mainBuilder.fallbackKey = "ppath";
        mainBuilder.priority = 8086;
        mainBuilder.enabled = true;
        mainServer = new UrlList(mainBuilder);

        UrlList.Builder adBuilder = new UrlList.Builder("https://ads-a.adnet.example," +
                "https://ads-b.adnet.example");
        adBuilder.configKey = "adserver";
        adBuilder.enabled = true;
        adBuilder.priority = 8092;
        adServer = new UrlList(adBuilder);

        // Starts from adServer's builder through toBuilder and sets only the path and path key on
        // it.
        UrlList.Builder adPbBuilder = adServer.toBuilder();
        adPbBuilder.fallbackUrl = "/api/pb?action=";
        adPbBuilder.fallbackKey = "ppath";
        adServerPb = new UrlList(adPbBuilder);


        UrlList.Builder offerWallBuilder = new UrlList.Builder("https://ads-a.adnet.example");
        // fallbackUrl and fallbackKey are set to null here and reassigned below, so only the later
        // values take effect.
        offerWallBuilder.fallbackUrl = null;
        offerWallBuilder.priority = 8092;
        offerWallBuilder.enabled = true;
        offerWallBuilder.configKey = "owserver";
        offerWallBuilder.fallbackKey = null;
        offerWallBuilder.extraKey = null;
        offerWallBuilder.optional = false;
        offerWallBuilder.fallbackUrl = "/offerwall/";
        offerWallBuilder.fallbackKey = "offer_url";
        offerWallServer = new UrlList(offerWallBuilder);

        // Same host and config key as the offer wall list; only the path and path key differ.
        UrlList.Builder noPlayBuilder = new UrlList.Builder("https://ads-a.adnet.example");
        noPlayBuilder.fallbackUrl = null;
        noPlayBuilder.priority = 8092;
        noPlayBuilder.enabled = true;
        noPlayBuilder.configKey = "owserver";
        noPlayBuilder.fallbackKey = null;
        noPlayBuilder.extraKey = null;
        noPlayBuilder.optional = false;
        noPlayBuilder.fallbackUrl = "/no-google-play";
        noPlayBuilder.fallbackKey = "noplaypath";
        noGooglePlayServer = new UrlList(noPlayBuilder);

        // A single host, and no fallbackKey is assigned for this list.
        UrlList.Builder mediationBuilder = new UrlList.Builder("https://mediation1.adnet.example");
        mediationBuilder.configKey = "medserver";
        mediationBuilder.fallbackUrl = "/api/mediation?action=";
        mediationBuilder.enabled = true;
        mediationBuilder.priority = 8113;
        mediationServer = new UrlList(mediationBuilder);
    }
}
