// Stand-in for the Hytale server: what the server hands a plugin it creates.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public record JavaPluginInit(PluginManifest manifest, Path dataDirectory) {}
