// Stand-in for Minecraft's class net.minecraft.world.entity.ai.navigation.PathNavigation: walks its mob toward
// a target entity or point, straight over open ground, at the mob's movement speed times the given factor; it
// is done when the mob stands within a block of it.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Entity targetEntity;
    private Vec3 targetPoint;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(Entity entity, double speed) {
        targetEntity = entity;
        targetPoint = null;
        speedModifier = speed;
        // This always returns true; Minecraft returns false when it finds no path.
        return true;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        targetEntity = null;
        targetPoint = new Vec3(x, y, z);
        speedModifier = speed;
        return true;
    }

    public void stop() {
        targetEntity = null;
        targetPoint = null;
    }

    public boolean isDone() {
        return targetEntity == null && targetPoint == null;
    }

    public void tick() {
        if (targetEntity != null && targetEntity.isRemoved()) {
            stop();
        }
        Vec3 goal = targetEntity != null ? targetEntity.position() : targetPoint;
        if (goal == null || !mob.onGround()) {
            return;
        }
        Vec3 flat = new Vec3(goal.x - mob.getX(), 0, goal.z - mob.getZ());
        if (flat.lengthSqr() < 1.0) {
            stop();
            return;
        }
        Vec3 step = flat.normalize().scale(mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier);
        mob.setDeltaMovement(step.x, mob.getDeltaMovement().y, step.z);
        mob.setYRot((float) (Math.atan2(flat.z, flat.x) * 180.0 / Math.PI) - 90.0F);
    }
}
