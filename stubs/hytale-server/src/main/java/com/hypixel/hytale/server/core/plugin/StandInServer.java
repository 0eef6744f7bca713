// Stand-in for the Hytale server: loads one plugin jar as the server would and feeds it console lines.
// Usage: java -jar hytale-server-stub.jar <plugin.jar> <data folder> [online player ...]
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.Gson;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class StandInServer {
    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: java -jar hytale-server-stub.jar <plugin.jar> <data folder> [online player ...]");
            System.exit(2);
        }
        for (int index = 2; index < args.length; index++) {
            Universe.get().addPlayer(new PlayerRef(args[index]));
        }
        URL jar = Path.of(args[0]).toUri().toURL();
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar}, StandInServer.class.getClassLoader())) {
            PluginManifest manifest;
            try (Reader reader = new InputStreamReader(
                    loader.findResource("manifest.json").openStream(), StandardCharsets.UTF_8)) {
                manifest = new Gson().fromJson(reader, PluginManifest.class);
            }
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(manifest.getMain())
                    .getConstructor(JavaPluginInit.class)
                    .newInstance(new JavaPluginInit(manifest, Path.of(args[1])));
            plugin.setup();
            plugin.start();
            BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = console.readLine(); line != null && !line.trim().equals("stop"); line = console.readLine()) {
                if (!line.isBlank()) {
                    CommandManager.get().handleCommand(ConsoleSender.INSTANCE, line);
                }
            }
            plugin.shutdown();
        }
    }
}
