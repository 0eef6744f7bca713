package gg.dalvovik.hytale.libs.gson.internal;

/// Build-time configuration.
public final class GsonBuildConfig {
    /// Version of Gson.
    public static final String VERSION = "2.13.2";

    /**
     * Holds constants only, so it is never instantiated.
     */
    private GsonBuildConfig() {}
}
