// Stand-in for Minecraft's class net.minecraft.world.level.levelgen.Heightmap: the height of a chunk's surface in
// each column, read from its blocks when asked.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
    }

    /** The lowest y above the column's top block of this kind (the chunk's bottom when there is none). */
    public int getFirstAvailable(int localX, int localZ) {
        int x = chunk.getPos().getMinBlockX() + localX;
        int z = chunk.getPos().getMinBlockZ() + localZ;
        for (int y = chunk.getMaxBuildHeight() - 1; y >= chunk.getMinBuildHeight(); y--) {
            if (type.isOpaque().test(chunk.getBlockState(new BlockPos(x, y, z)))) {
                return y + 1;
            }
        }
        return chunk.getMinBuildHeight();
    }

    /** What a heightmap counts: any block, or what blocks motion (a block with collision, or a fluid). */
    public enum Types {
        WORLD_SURFACE(state -> !state.isAir()),
        MOTION_BLOCKING(state -> !state.isAir() && (state.blocksMotion() || !state.getFluidState().isEmpty()));

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
