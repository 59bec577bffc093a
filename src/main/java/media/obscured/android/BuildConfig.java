package media.obscured.android;

/**
 * Build-time flags and identity. Every value here is fixed when the APK is
 * compiled.
 */
public final class BuildConfig {

    /** Build flavor that produced this APK. */
    public static final String FLAVOR            = "mobile";
    public static final String BUILD_TYPE          = "release";
    public static final String APPLICATION_ID      = "media.obscured.android";
    public static final String VERSION_NAME        = "0.38.1-poc42a";
    public static final int    VERSION_CODE        = 380100;

    public static final String PLATFORM_CLIENT_TYPE = "desktop";

    public static final String ZEROTIER_NETWORK_ID = "";

    public static final String BUILD_COMMIT        = "73206d4cec1f0db3e9012338de3407599b6a818a";
    public static final String CLIENT_VERSION      = "0.38.1-poc42a";

    /** Comma-separated list of casting transports. */
    public static final String CASTING_PROVIDERS   = "native,cast,upnp,dial";

    /** Whether the Spatial experience surface ships in this install. */
    public static final boolean SPATIAL_EXPERIENCE = false;
}
