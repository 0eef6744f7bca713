/*
 * Hytale plugin entry point. setup makes sure config.properties exists in the data directory,
 * builds the controller and registers /dalvovik; start then starts the controller and shutdown
 * closes it. setup must run before start and shutdown, since both use the controller it assigns.
 */
package gg.dalvovik.hytale.platform;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.logging.Level;

public final class DalvovikHytalePlugin extends JavaPlugin {
    private static final String CONFIG_FILE = "config.properties";
    private ConnectorController controller;

    public DalvovikHytalePlugin(JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        var configPath = getDataDirectory().resolve(CONFIG_FILE);
        // The packaged template is copied only when no file exists yet, so edits already made to
        // the file are kept.
        createConfigIfMissing(configPath);
        controller = new ConnectorController(configPath, getManifest().getVersion().toString(),
                getManifest().getServerVersion().toString(), this::log);
        getCommandRegistry().registerCommand(new DalvovikCommand(controller::statusText, controller::reload));
    }

    @Override
    protected void start() {
        controller.start();
    }

    @Override
    protected void shutdown() {
        controller.close();
    }

    private void createConfigIfMissing(Path destination) {
        try {
            // Parent directories are created first so the copy has somewhere to write.
            Files.createDirectories(destination.getParent());
            if (Files.exists(destination)) {
                return;
            }
            // A missing template resource surfaces as a NullPointerException with this message and
            // is not wrapped by the catch below.
            try (var template = Objects.requireNonNull(getClass().getResourceAsStream("/" + CONFIG_FILE),
                    "Missing packaged config.properties")) {
                Files.copy(template, destination);
            }
        } catch (IOException failure) {
            // Any IO failure aborts setup, so the controller and command are never registered.
            throw new IllegalStateException("Unable to create Dalvovik configuration", failure);
        }
    }

    private void log(String line) {
        // The line is passed as an argument to a fixed "%s" format, so any percent sign in it is
        // printed rather than read as a format specifier; console() colours the prefix first.
        getLogger().at(Level.INFO).log("%s", ChatFormat.console(line));
    }
}
