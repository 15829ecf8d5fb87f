// Stand-in for Minecraft's class net.minecraft.server.level.ServerLevel: the server's level, which its server
// ticks: the clock advances and every entity in it ticks; its block updates reach the client that sees it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final net.minecraft.world.level.storage.PrimaryLevelData levelData = new net.minecraft.world.level.storage.PrimaryLevelData();
    private net.minecraft.client.multiplayer.ClientLevel client;

    /** A level of a new server of its own, whose overworld it is. */
    public ServerLevel() {
        super(false);
        this.server = new MinecraftServer(this);
    }

    /** The host's own client (with --client), which this level's chunks are sent to; null on the dedicated server. */
    public void setClient(net.minecraft.client.multiplayer.ClientLevel client) {
        this.client = client;
    }

    /** The block update (the state now there) reaches the client when it has the chunk, as the game's block update packet does. */
    @Override
    public void sendBlockUpdated(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
            net.minecraft.world.level.block.state.BlockState newState, int flags) {
        if (client != null && client.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null) {
            client.setServerVerifiedBlockState(pos, getBlockState(pos), net.minecraft.world.level.block.Block.UPDATE_ALL
                    | net.minecraft.world.level.block.Block.UPDATE_KNOWN_SHAPE);
        }
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public long getSeed() {
        return server.getWorldSeed();
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        return players().stream().filter(filter).map(ServerPlayer.class::cast).toList();
    }

    /** Sends particles to the players near them; this host draws none. Returns how many were sent. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        // Sends nothing and returns count, while Minecraft sends to the nearby players and returns
        // how many received it.
        return count;
    }

    /** One server tick of this level: the clock advances and each entity ticks. */
    public void tick() {
        server.runAllTasks();
        advanceGameTime();
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
    }

    public net.minecraft.world.level.storage.ServerLevelData getLevelData() {
        return levelData;
    }

    @Override
    public long getDayTime() {
        return levelData.getDayTime();
    }

    @Override
    public void setDayTime(long dayTime) {
        levelData.setDayTime(dayTime);
        super.setDayTime(dayTime);
    }

    /** Sets the weather as the weather command does: clear for a time, or rain (and thunder) for a time. */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        levelData.setClearWeatherTime(clearTime);
        levelData.setRainTime(weatherTime);
        levelData.setThunderTime(weatherTime);
        levelData.setRaining(raining);
        levelData.setThundering(thundering);
        // The rain and thunder levels jump at once here; in Minecraft they fade over the following
        // ticks.
        setRainLevel(raining ? 1.0F : 0.0F);
        setThunderLevel(thundering ? 1.0F : 0.0F);
    }
}
