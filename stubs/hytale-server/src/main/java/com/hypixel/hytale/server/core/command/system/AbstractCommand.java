// Stand-in for the Hytale server: a named command with a permission and subcommands.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractCommand {
    private final String name;
    private final Map<String, AbstractCommand> subCommands = new ConcurrentHashMap<>();
    private String permission;

    protected AbstractCommand(String name, String description) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    protected void requirePermission(String permission) {
        this.permission = permission;
    }

    public void addSubCommand(AbstractCommand command) {
        subCommands.put(command.getName().toLowerCase(Locale.ROOT), command);
    }

    protected abstract CompletableFuture<Void> execute(CommandContext context);

    /** Runs the deepest subcommand that the words name, once the sender holds its permission. */
    CompletableFuture<Void> run(CommandSender sender, String[] words, int next) {
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage(Message.raw("You lack permission " + permission));
            return CompletableFuture.failedFuture(new SecurityException(permission));
        }
        AbstractCommand sub = next < words.length ? subCommands.get(words[next].toLowerCase(Locale.ROOT)) : null;
        return sub != null ? sub.run(sender, words, next + 1) : execute(new CommandContext(sender));
    }
}
