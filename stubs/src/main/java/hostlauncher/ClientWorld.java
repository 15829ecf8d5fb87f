// The client's side of the player joining a world, as the game's client does when its player logs in: it makes its
// copy of the server's level and its local player there, posts NeoForge's logging-in event, then gets the server's
// loaded chunks around the player with their blocks (each chunk's load event posted) and from then on each block
// update of the server's level. A new player of the same level (a respawn) gets a new local player; a move moves it.
package hostlauncher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

final class ClientWorld {
    /** How far around the player, in chunks, the server sends its loaded chunks. */
    private static final int VIEW_DISTANCE = 10;
    /** The flags the client sets a block from the server with: neighbours and clients told, shapes known. */
    private static final int FROM_SERVER = Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE;
    private static ServerLevel joined;
    private static ServerPlayer followed;

    private ClientWorld() {
    }

    /** The client follows the server's player: it joins the player's world, or makes a new local player, or moves it. */
    static void follow(ServerPlayer player) {
        Minecraft minecraft = Minecraft.getInstance();
        ServerLevel server = (ServerLevel) player.level();
        boolean logsIn = server != joined;
        if (logsIn) {
            if (joined != null) {
                joined.setClient(null);
                NeoForge.EVENT_BUS.post(new LevelEvent.Unload(minecraft.level));
            }
            ClientLevel level = new ClientLevel(new DimensionSpecialEffects.OverworldEffects());
            NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
            minecraft.setLevel(level);
            joined = server;
        }
        if (logsIn || player != followed) {
            minecraft.player = new LocalPlayer(minecraft, minecraft.level, player.getScoreboardName());
            followed = player;
        }
        minecraft.player.setPos(player.position());
        if (logsIn) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
            receiveChunks(server, minecraft.level, player.blockPosition());
            ClientLevel level = minecraft.level;
            server.setClient((pos, state) -> level.setBlock(pos, state, FROM_SERVER));
        }
    }

    /** The server's loaded chunks around the player reach the client with their blocks. */
    private static void receiveChunks(ServerLevel server, ClientLevel level, BlockPos center) {
        for (int cx = (center.getX() >> 4) - VIEW_DISTANCE; cx <= (center.getX() >> 4) + VIEW_DISTANCE; cx++) {
            for (int cz = (center.getZ() >> 4) - VIEW_DISTANCE; cz <= (center.getZ() >> 4) + VIEW_DISTANCE; cz++) {
                if (server.getChunkSource().getChunkNow(cx, cz) == null) {
                    continue;
                }
                LevelChunk chunk = level.getChunkSource().load(cx, cz);
                for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(cx << 4, server.getMinBuildHeight(), cz << 4),
                        new BlockPos((cx << 4) + 15, server.getMaxBuildHeight() - 1, (cz << 4) + 15))) {
                    BlockState state = server.getBlockState(pos);
                    if (!state.isAir()) {
                        level.storeBlockState(pos, state);
                    }
                }
                NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level, false));
            }
        }
    }
}
