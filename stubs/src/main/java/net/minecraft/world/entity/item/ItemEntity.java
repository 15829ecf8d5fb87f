// Stand-in for Minecraft's class net.minecraft.world.entity.item.ItemEntity: an item lying in the world. This host
// spawns none.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * Nothing is saved here; Minecraft saves the item stack.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
