// Stand-in for the Hytale server: an online player.
package com.hypixel.hytale.server.core.universe;

public class PlayerRef {
    private final String username;

    public PlayerRef(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
