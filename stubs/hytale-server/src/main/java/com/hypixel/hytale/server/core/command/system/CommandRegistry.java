// Stand-in for the Hytale server: where a plugin registers its commands.
package com.hypixel.hytale.server.core.command.system;

public class CommandRegistry {
    public void registerCommand(AbstractCommand command) {
        CommandManager.get().register(command);
    }
}
