// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.server.players;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The players on a server. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Adds a player who joined. */
    public void placeNewPlayer(ServerPlayer player) {
        // Only adds the player to the list, at most once; Minecraft's placeNewPlayer also takes
        // the connection and sends the join data.
        if (!players.contains(player)) players.add(player);
    }

    public void m_11289_(ServerPlayer player) {
        players.remove(player);
    }

    public List<ServerPlayer> m_11314_() {
        return Collections.unmodifiableList(players);
    }

    public void remove(ServerPlayer player) {
        m_11289_(player);
    }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    public ServerPlayer getPlayer(UUID id) {
        return m_11259_(id);
    }
}
