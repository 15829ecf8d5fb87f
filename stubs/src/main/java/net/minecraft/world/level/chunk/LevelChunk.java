// Stand-in for Minecraft's class net.minecraft.world.level.chunk.LevelChunk: a loaded chunk of a level; its
// blocks are the level's blocks in its 16x16 column.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return contains(pos) ? level.getBlockState(pos) : Blocks.AIR.defaultBlockState();
    }

    @Override
    public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(BlockPos pos) {
        return contains(pos) ? level.getBlockEntity(pos) : null;
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    @Override
    public int getMaxBuildHeight() {
        return level.getMaxBuildHeight();
    }

    /** The chunk's sections from the bottom up. */
    public LevelChunkSection[] getSections() {
        // A new array on each call, unlike Minecraft, which returns the chunk's own sections.
        LevelChunkSection[] sections = new LevelChunkSection[(getMaxBuildHeight() - getMinBuildHeight()) >> 4];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(this, getMinBuildHeight() + (i << 4));
        }
        return sections;
    }

    public int getSectionYFromSectionIndex(int index) {
        return (getMinBuildHeight() >> 4) + index;
    }

    public net.minecraft.world.level.levelgen.Heightmap getOrCreateHeightmapUnprimed(
            net.minecraft.world.level.levelgen.Heightmap.Types type) {
        return new net.minecraft.world.level.levelgen.Heightmap(this, type);
    }

    /** The y of the column's top block of the kind (one under the chunk's bottom when there is none). */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int localX, int localZ) {
        return getOrCreateHeightmapUnprimed(type).getFirstAvailable(localX & 15, localZ & 15) - 1;
    }

    /** The biome at the quarter-block position: the level's. */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return level.getBiome(new BlockPos(quartX << 2, quartY << 2, quartZ << 2));
    }

    /** Puts the state at the position, in this chunk; returns the state it replaced, or null when it was the same. */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        BlockState old = level.getBlockState(pos);
        if (old == state) {
            return null;
        }
        level.storeBlockState(pos, state);
        return old;
    }
}
