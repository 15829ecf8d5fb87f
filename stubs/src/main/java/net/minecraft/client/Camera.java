// Stand-in for Minecraft's class net.minecraft.client.Camera: the viewer's position and rotation, set up at the eyes
// of the camera entity (moved four blocks back, not clipped against blocks, when detached).
package net.minecraft.client;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

/**
 * setup ignores partialTick and takes the entity's current position, eye height and rotation,
 * where Minecraft's Camera interpolates them from the previous tick.
 */
public class Camera {
    private static final float DEGREES_TO_RADIANS = (float) (Math.PI / 180.0);

    private BlockGetter level;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.level = level;
        this.entity = entity;
        setRotation(entity.getYRot(), entity.getXRot());
        setPosition(new Vec3(entity.getX(), entity.getY() + entity.getEyeHeight(), entity.getZ()));
        if (detached) {
            if (thirdPersonReverse) {
                setRotation(yRot + 180.0F, -xRot);
            }
            setPosition(position.add(-forwards.x() * 4.0, -forwards.y() * 4.0, -forwards.z() * 4.0));
        }
    }

    /** Yaw 0 looks south (+Z), pitch 90 looks down. */
    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - yRot * DEGREES_TO_RADIANS, -xRot * DEGREES_TO_RADIANS, 0.0F);
        forwards.set(0.0F, 0.0F, -1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(-1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLeftVector() {
        return left;
    }

    public Entity getEntity() {
        return entity;
    }

    /** The fluid the camera is in: none, water, or else lava. */
    public FogType getFluidInCamera() {
        if (level == null) {
            return FogType.NONE;
        }
        // Only the camera's block counts and every non-water fluid gives LAVA, while Minecraft's
        // Camera also checks the camera against the fluid's surface height and reports powder
        // snow.
        FluidState fluid = level.getBlockState(BlockPos.containing(position)).getFluidState();
        if (fluid.isEmpty()) {
            return FogType.NONE;
        }
        return fluid.getType() == Fluids.WATER ? FogType.WATER : FogType.LAVA;
    }
}
