// Stand-in for the Hytale server: the base of a plugin, with its data folder, manifest and logger.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.CommandRegistry;

import java.nio.file.Path;

public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final PluginLogger logger = new PluginLogger();

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    public Path getDataDirectory() {
        return init.dataDirectory();
    }

    public PluginManifest getManifest() {
        return init.manifest();
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public PluginLogger getLogger() {
        return logger;
    }
}
