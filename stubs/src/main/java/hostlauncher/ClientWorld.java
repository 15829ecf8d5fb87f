// The host's client in the launcher's world, as the game's client joins the server's: when the server's level
// starts, the client gets its own level (Minecraft.level) with the game's level load event; each chunk the server
// loads is sent to it (the client's chunk holds a copy of the server's blocks there, and the client's chunk load
// event follows), an unloaded one is dropped, each block change reaches it (ServerLevel.sendBlockUpdated), and after
// each server tick the server's time of day does (the game sends it once a second). When the server's level stops,
// the client drops its chunks and leaves its level, with the game's unload event for the client's level. The client's
// player logs in as the server's player joins (its local player in the client's level, NeoForge's logging-in event);
// a new player of the level (a respawn) gets a new local player; a move moves it.
package hostlauncher;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

final class ClientWorld {
    private static ServerPlayer followed;
    private ServerLevel server;
    private ClientLevel level;
    private final Set<ChunkPos> sent = new LinkedHashSet<>();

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
            // setClient is this host's own link. In the game a server level knows no client level,
            // and block changes reach the client only as packets.
            server.setClient(level);
        }
    }

    /** The client follows the server's player: it logs in with its local player, or makes a new one, or moves it. */
    static void follow(ServerPlayer player) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        boolean logsIn = minecraft.player == null;
        if (logsIn || player != followed) {
            minecraft.player = new LocalPlayer(minecraft, minecraft.level, player.getScoreboardName());
            followed = player;
        }
        minecraft.player.setPos(player.position());
        if (logsIn) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        }
    }

    @SubscribeEvent
    public void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() == server && level != null) {
            server.setClient(null);
            for (ChunkPos pos : List.copyOf(sent)) {
                drop(pos);
            }
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            Minecraft.getInstance().player = null;
            followed = null;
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
        // Every chunk the server loads is copied, whether or not a player is near. The game sends
        // a player only the chunks within its view distance.
        copyColumn(pos, true);
        LevelChunk chunk = level.getChunkSource().load(pos.x, pos.z);
        sent.add(pos);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level, false));
    }

    @SubscribeEvent
    public void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() == server && level != null) {
            drop(event.getChunk().getPos());
        }
    }

    private void drop(ChunkPos pos) {
        sent.remove(pos);
        LevelChunk chunk = level.getChunkSource().unload(pos.x, pos.z);
        if (chunk != null) {
            NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, level));
            copyColumn(pos, false);
        }
    }

    /** The client's blocks of the chunk's column: the server's (sent), or none (dropped). */
    private void copyColumn(ChunkPos pos, boolean fromServer) {
        for (int x = pos.getMinBlockX(); x < pos.getMinBlockX() + 16; x++) {
            for (int z = pos.getMinBlockZ(); z < pos.getMinBlockZ() + 16; z++) {
                for (int y = server.getMinBuildHeight(); y < server.getMaxBuildHeight(); y++) {
                    BlockPos at = new BlockPos(x, y, z);
                    level.storeBlockState(at, fromServer ? server.getBlockState(at) : Blocks.AIR.defaultBlockState());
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
