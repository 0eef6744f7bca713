// Stand-in for the Hytale server: what manifest.json in a plugin jar says.
package com.hypixel.hytale.server.core.plugin;

public class PluginManifest {
    private String main;
    private String version;
    private String serverVersion;

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public String getServerVersion() {
        return serverVersion;
    }
}
