// Stand-in for the Hytale server: whoever runs a command and reads its replies.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

public interface CommandSender {
    void sendMessage(Message message);

    boolean hasPermission(String permission);
}
