// Stand-in for Minecraft's class net.minecraft.world.entity.item.FallingBlockEntity: a block that falls: it
// flies with its motion under gravity and, on landing, is placed where it lands if that place is free (else it
// is lost: this host spawns no items).
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.STONE.defaultBlockState();
    public int time;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    /** Takes the block at {@code pos} out of the level and sets it falling from there. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(EntityType.FALLING_BLOCK, level);
        entity.blockState = state;
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.setBlock(pos, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
        level.addFreshEntity(entity);
        return entity;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        time = tag.getInt("Time");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Only Time is saved here, unlike Minecraft, which also saves the block state, so a
        // reloaded entity falls as stone.
        tag.putInt("Time", time);
    }

    @Override
    public void tick() {
        time++;
        super.tick();
        if (!isNoGravity()) {
            setDeltaMovement(getDeltaMovement().add(0, -0.04, 0));
        }
        move(getDeltaMovement());
        Vec3 motion = getDeltaMovement().scale(0.98);
        setDeltaMovement(motion);
        if (level().isClientSide || isRemoved()) {
            return;
        }
        if (onGround()) {
            setDeltaMovement(motion.multiply(0.7, -0.5, 0.7));
            BlockPos pos = blockPosition();
            if (level().getBlockState(pos).canBeReplaced()) {
                level().setBlock(pos, blockState, Block.UPDATE_ALL);
            }
            discard();
        } else if (time > 600) {
            discard();
        }
    }
}
