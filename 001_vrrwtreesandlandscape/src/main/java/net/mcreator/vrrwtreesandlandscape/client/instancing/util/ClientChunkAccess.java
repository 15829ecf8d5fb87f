package net.mcreator.vrrwtreesandlandscape.client.instancing.util;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.Nullable;

/** Read-only client chunk access that never force-loads chunk data. */
public final class ClientChunkAccess {
    private ClientChunkAccess() {}

    /** Returns only a chunk that is already fully available in the client's local chunk store. */
    @Nullable
    public static LevelChunk getLoadedFullChunk(Level level, int chunkX, int chunkZ) {
        // A null level yields null instead of throwing.
        if (level == null) return null;

        // load = false: never triggers loading of a missing chunk
        ChunkAccess chunk = level.getChunkSource().getChunk(
                chunkX, chunkZ, ChunkStatus.FULL, false);
        // Any result that is not a LevelChunk, including null, gives null, so callers must handle
        // an absent chunk.
        return chunk instanceof LevelChunk loaded ? loaded : null;
    }
}
