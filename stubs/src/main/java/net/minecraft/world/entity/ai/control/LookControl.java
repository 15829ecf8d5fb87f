// Stand-in for Minecraft's class net.minecraft.world.entity.ai.control.LookControl: turns its mob toward what
// it was told to look at, by at most the given degrees a tick.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    private final Mob mob;
    private Vec3 wanted;
    private float yMaxRotSpeed;
    private float xMaxRotAngle;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        this.wanted = entity.getEyePosition();
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
    }

    public void tick() {
        if (wanted == null) {
            return;
        }
        Vec3 delta = wanted.subtract(mob.getEyePosition());
        float yaw = (float) (Math.atan2(delta.z, delta.x) * Mth.RAD_TO_DEG) - 90.0F;
        float pitch = (float) -(Math.atan2(delta.y, Math.sqrt(delta.horizontalDistanceSqr())) * Mth.RAD_TO_DEG);
        // Turns the body yaw, whereas the game's look control turns the head yaw instead.
        mob.setYRot(mob.getYRot() + Mth.clamp(Mth.wrapDegrees(yaw - mob.getYRot()), -yMaxRotSpeed, yMaxRotSpeed));
        mob.setXRot(mob.getXRot() + Mth.clamp(Mth.wrapDegrees(pitch - mob.getXRot()), -xMaxRotAngle, xMaxRotAngle));
        wanted = null;
    }
}
