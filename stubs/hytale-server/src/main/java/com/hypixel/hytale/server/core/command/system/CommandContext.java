// Stand-in for the Hytale server: one run of a command, replying to its sender.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

public class CommandContext {
    private final CommandSender sender;

    CommandContext(CommandSender sender) {
        this.sender = sender;
    }

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }
}
