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
    private final java.util.Queue<Runnable> pendingTasks = new java.util.concurrent.ConcurrentLinkedQueue<>();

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

    /** A dedicated or this host's server never pauses. */
    public boolean isPaused() {
        // Always false here, while Minecraft's integrated server reports true when its single
        // player pauses the game.
        return false;
    }

    /** Ticks the server has run: its overworld's clock. */
    public int getTickCount() {
        return (int) overworld.getGameTime();
    }

    public ServerLevel getLevel(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        return dimension.equals(overworld.dimension()) ? overworld : null;
    }

    /** Runs the task on the server thread: now when called there, else with the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    /** Runs the tasks handed over from other threads, as the server does before each tick. */
    public void runAllTasks() {
        for (Runnable task; (task = pendingTasks.poll()) != null; ) {
            task.run();
        }
    }
}
