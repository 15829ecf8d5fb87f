// Stand-in for Minecraft's class net.minecraft.world.level.chunk.ChunkAccess: a chunk, loaded or in generation.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public abstract int getMinBuildHeight();

    public abstract int getMaxBuildHeight();

    /** Whether {@code pos} lies in this chunk's column. */
    protected boolean contains(BlockPos pos) {
        return pos.getX() >> 4 == chunkPos.x && pos.getZ() >> 4 == chunkPos.z;
    }
}
