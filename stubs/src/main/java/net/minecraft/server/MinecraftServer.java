// Stand-in for Minecraft's class net.minecraft.server.MinecraftServer: the server, with its overworld and its
// players, run on one thread (the host's).
package net.minecraft.server;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final Thread serverThread = Thread.currentThread();
    private final long worldSeed;

    public MinecraftServer(ServerLevel overworld) {
        this.overworld = overworld;
        this.worldSeed = 0L;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public long getWorldSeed() {
        return worldSeed;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }
}
