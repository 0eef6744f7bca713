// Stand-in for the Hytale server: the registered commands, and a console line run through them.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class CommandManager {
    private static final CommandManager INSTANCE = new CommandManager();
    private final Map<String, AbstractCommand> commands = new ConcurrentHashMap<>();

    public static CommandManager get() {
        return INSTANCE;
    }

    public void register(AbstractCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
    }

    public CompletableFuture<Void> handleCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        AbstractCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: " + words[0]));
            return CompletableFuture.failedFuture(new IllegalArgumentException("Unknown command " + words[0]));
        }
        return command.run(sender, words, 1);
    }
}
