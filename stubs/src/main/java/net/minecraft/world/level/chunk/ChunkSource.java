// Stand-in for Minecraft's class net.minecraft.world.level.chunk.ChunkSource: a level's loaded chunks.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class ChunkSource {
    private final Level level;
    private final Map<Long, LevelChunk> loaded = new LinkedHashMap<>();

    public ChunkSource(Level level) {
        this.level = level;
    }

    /** The chunk if it is loaded, else null; never loads one. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return loaded.get(ChunkPos.asLong(chunkX, chunkZ));
    }

    /** Loads the chunk (a new chunk object each time, as a chunk read back from disk is). */
    public LevelChunk load(int chunkX, int chunkZ) {
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(chunkX, chunkZ));
        loaded.put(chunk.getPos().toLong(), chunk);
        return chunk;
    }

    /** Unloads the chunk; null if it was not loaded. */
    public LevelChunk unload(int chunkX, int chunkZ) {
        return loaded.remove(ChunkPos.asLong(chunkX, chunkZ));
    }

    public int getLoadedChunksCount() {
        return loaded.size();
    }

    /** The chunk at the status, loading it when {@code load} is set; this host's loaded chunks are all full. */
    public ChunkAccess getChunk(int chunkX, int chunkZ, net.minecraft.world.level.chunk.status.ChunkStatus status, boolean load) {
        // The status is ignored here, so any loaded chunk is returned; Minecraft returns only a
        // chunk that has reached the status.
        LevelChunk chunk = getChunkNow(chunkX, chunkZ);
        return chunk == null && load ? load(chunkX, chunkZ) : chunk;
    }
}
