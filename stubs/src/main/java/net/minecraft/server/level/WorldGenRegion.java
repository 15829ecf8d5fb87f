// Stand-in for Minecraft's class net.minecraft.server.level.WorldGenRegion: the chunks being generated around
// one chunk, which features write into; here it reads and writes its server level's blocks directly.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;

    public WorldGenRegion(ServerLevel level) {
        this.level = level;
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public long getSeed() {
        return level.getSeed();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public int getBrightness(net.minecraft.world.level.LightLayer layer, BlockPos pos) {
        return level.getBrightness(layer, pos);
    }

    public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // Writes straight to the level, while Minecraft's region refuses writes outside its chunks
        // and returns false.
        return level.setBlock(pos, state, flags, recursionLeft);
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return level.destroyBlock(pos, dropBlock);
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        level.scheduleTick(pos, fluid, delay);
    }

    @Override
    public boolean isClientSide() {
        return false;
    }
}
