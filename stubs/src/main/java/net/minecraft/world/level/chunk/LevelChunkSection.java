// Stand-in for Minecraft's class net.minecraft.world.level.chunk.LevelChunkSection: one 16x16x16 section of a chunk;
// here a view of the level's blocks there.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final LevelChunk chunk;
    private final int minY;

    LevelChunkSection(LevelChunk chunk, int minY) {
        this.chunk = chunk;
        this.minY = minY;
    }

    public BlockState getBlockState(int localX, int localY, int localZ) {
        return chunk.getBlockState(new BlockPos(chunk.getPos().getMinBlockX() + localX, minY + localY,
                chunk.getPos().getMinBlockZ() + localZ));
    }

    public boolean hasOnlyAir() {
        return !maybeHas(state -> !state.isAir());
    }

    /** Whether a state of the section passes the test. */
    public boolean maybeHas(Predicate<BlockState> test) {
        for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++)
                    if (test.test(getBlockState(x, y, z))) return true;
        return false;
    }
}
