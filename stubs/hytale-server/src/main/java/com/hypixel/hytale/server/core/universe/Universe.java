// Stand-in for the Hytale server: the players online.
package com.hypixel.hytale.server.core.universe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Universe {
    private static final Universe INSTANCE = new Universe();
    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();

    public static Universe get() {
        return INSTANCE;
    }

    public List<PlayerRef> getPlayers() {
        return List.copyOf(players);
    }

    public void addPlayer(PlayerRef player) {
        players.add(player);
    }
}
