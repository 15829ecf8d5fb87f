// The client's copy of the launcher's world, kept as the game's connection keeps it: the client joins the server's
// level when that level loads (a client level in Minecraft.level, with the level load event); every chunk the
// server loads is sent to it (the chunk's blocks replace the client's there, then the chunk load event on the
// client); every chunk the server unloads is forgotten (the chunk unload event, then its blocks leave the client's
// level); the client leaves when the server's level unloads. Block changes in a chunk already sent are not sent.
package hostlauncher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

final class ClientWorld {
    private static ClientLevel level;

    private ClientWorld() {
    }

    static void add() {
        NeoForge.EVENT_BUS.addListener(LevelEvent.Load.class, event -> {
            if (event.getLevel() instanceof ServerLevel) join();
        });
        NeoForge.EVENT_BUS.addListener(ChunkEvent.Load.class, event -> {
            if (event.getLevel() instanceof ServerLevel && event.getChunk() instanceof LevelChunk chunk) send(chunk);
        });
        NeoForge.EVENT_BUS.addListener(ChunkEvent.Unload.class, event -> {
            if (event.getLevel() instanceof ServerLevel) forget(event.getChunk().getPos());
        });
        NeoForge.EVENT_BUS.addListener(LevelEvent.Unload.class, event -> {
            if (event.getLevel() instanceof ServerLevel) leave();
        });
    }

    private static void join() {
        leave();
        level = new ClientLevel(new DimensionSpecialEffects.OverworldEffects());
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        Minecraft.getInstance().setLevel(level);
    }

    private static void send(LevelChunk serverChunk) {
        if (level == null) return;
        ChunkPos pos = serverChunk.getPos();
        copyColumn(serverChunk, pos);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level.getChunkSource().load(pos.x, pos.z), level, false));
    }

    private static void forget(ChunkPos pos) {
        LevelChunk chunk = level == null ? null : level.getChunkSource().getChunkNow(pos.x, pos.z);
        if (chunk == null) return;
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, level));
        level.getChunkSource().unload(pos.x, pos.z);
        copyColumn(null, pos);
    }

    private static void leave() {
        if (level == null) return;
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        Minecraft.getInstance().setLevel(null);
        level = null;
    }

    /** The client's blocks of the chunk's column become the server chunk's (all air without one). */
    private static void copyColumn(LevelChunk serverChunk, ChunkPos pos) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight(); y++)
            for (int z = pos.getMinBlockZ(); z < pos.getMinBlockZ() + 16; z++)
                for (int x = pos.getMinBlockX(); x < pos.getMinBlockX() + 16; x++) {
                    at.set(x, y, z);
                    level.storeBlockState(at, serverChunk == null ? Blocks.AIR.defaultBlockState() : serverChunk.getBlockState(at));
                }
    }
}
