// Stand-in for the Hytale server: a plugin's logger, which prints each line to the console.
package com.hypixel.hytale.server.core.plugin;

import java.util.logging.Level;

public class PluginLogger {
    public Api at(Level level) {
        return new Api();
    }

    public static class Api {
        public void log(String format, Object argument) {
            System.out.println(String.format(format, argument));
        }
    }
}
