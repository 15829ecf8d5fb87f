// Stand-in for Minecraft's class net.minecraft.world.entity.vehicle.VehicleEntity: a boat or minecart.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class VehicleEntity extends Entity {
    protected VehicleEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
