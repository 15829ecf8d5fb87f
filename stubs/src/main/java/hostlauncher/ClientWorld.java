// The host's client in the launcher's world, as the game's client joins the server's: when the server's level
// starts, the client gets its own level (Minecraft.level) with the game's level load event; each chunk the server
// loads is sent to it (the client's chunk holds a copy of the server's blocks there, and the client's chunk load
// event follows), an unloaded one is dropped, each block change reaches it (ServerLevel.sendBlockUpdated), and after
// each server tick the server's time of day does (the game sends it once a second).
package hostlauncher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

final class ClientWorld {
    private ServerLevel server;
    private ClientLevel level;

    private ClientWorld() {
    }

    /** Before the server's level starts: the client joins each level the server starts. */
    static void start() {
        NeoForge.EVENT_BUS.register(new ClientWorld());
    }

    @SubscribeEvent
    public void onLevelLoad(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel started) {
            server = started;
            level = new ClientLevel(new DimensionSpecialEffects.OverworldEffects());
            level.setDayTime(server.getDayTime());
            Minecraft.getInstance().setLevel(level);
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
            server.setClient(level);
        }
    }

    @SubscribeEvent
    public void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() == server && level != null) {
            server.setClient(null);
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            Minecraft.getInstance().setLevel(null);
            server = null;
            level = null;
        }
    }

    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel() != server || level == null) {
            return;
        }
        ChunkPos pos = event.getChunk().getPos();
        copyColumn(pos, true);
        LevelChunk chunk = level.getChunkSource().load(pos.x, pos.z);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level, false));
    }

    @SubscribeEvent
    public void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() != server || level == null) {
            return;
        }
        ChunkPos pos = event.getChunk().getPos();
        LevelChunk chunk = level.getChunkSource().unload(pos.x, pos.z);
        if (chunk != null) {
            NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, level));
            copyColumn(pos, false);
        }
    }

    /** The client's blocks of the chunk's column: the server's (sent), or none (dropped). */
    private void copyColumn(ChunkPos pos, boolean sent) {
        for (int x = pos.getMinBlockX(); x < pos.getMinBlockX() + 16; x++) {
            for (int z = pos.getMinBlockZ(); z < pos.getMinBlockZ() + 16; z++) {
                for (int y = server.getMinBuildHeight(); y < server.getMaxBuildHeight(); y++) {
                    BlockPos at = new BlockPos(x, y, z);
                    level.storeBlockState(at, sent ? server.getBlockState(at) : Blocks.AIR.defaultBlockState());
                }
            }
        }
    }

    @SubscribeEvent
    public void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() == server && level != null) {
            level.setDayTime(server.getDayTime());
        }
    }
}
