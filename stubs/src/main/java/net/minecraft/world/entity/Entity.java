// Stand-in for Minecraft's class net.minecraft.world.entity.Entity: something in a level with a position, a
// motion and a box of its type's size; when it moves, the blocks' collision shapes stop it.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    private final Level level;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private boolean removed;
    private boolean noGravity;
    private boolean sprinting;
    private Pose pose = Pose.STANDING;
    public boolean noPhysics;
    public boolean hasImpulse;
    public boolean hurtMarked;
    public float fallDistance;
    public int tickCount;
    /** Where it was and how it looked at the start of this tick, for drawing between ticks. */
    public double xo;
    public double yo;
    public double zo;
    public float yRotO;
    public float xRotO;
    /** Whether it keeps blocks from being placed into it. */
    public boolean blocksBuilding;
    private boolean invisible;
    private float yHeadRot;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public RandomSource getRandom() {
        return random;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    /** One game tick of the entity. */
    public void tick() {
        baseTick();
    }

    public void baseTick() {
        xo = getX();
        yo = getY();
        zo = getZ();
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
        // Only the fall out of the world is checked here; Minecraft's baseTick also handles fire,
        // fluids and portals.
        if (getY() < level.getMinBuildHeight() - 64) {
            discard();
        }
    }

    // --- position and motion ---

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public AABB getBoundingBox() {
        // The box ignores the pose, unlike Minecraft, which shrinks it for crouching, swimming and
        // sleeping.
        double half = getBbWidth() / 2.0;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + getBbHeight(), getZ() + half);
    }

    public float getEyeHeight() {
        // Always 85% of the type's height here, while Minecraft takes it from the entity's
        // dimensions: a standing player's eyes are at 1.62, not 1.53.
        return getBbHeight() * 0.85F;
    }

    public Vec3 getEyePosition() {
        return position.add(0, getEyeHeight(), 0);
    }

    public Vec3 getEyePosition(float partialTick) {
        // The partial tick is ignored here, unlike Minecraft, which places the eyes between last
        // tick's and this tick's position.
        return getEyePosition();
    }

    /** The unit vector the entity looks along: yaw 0 faces south (+z), yaw 90 west; pitch up is negative. */
    public Vec3 getLookAngle() {
        float pitch = xRot * Mth.DEG_TO_RAD;
        float yaw = -yRot * Mth.DEG_TO_RAD;
        float cosPitch = Mth.cos(pitch);
        return new Vec3(Mth.sin(yaw) * cosPitch, -Mth.sin(pitch), Mth.cos(yaw) * cosPitch);
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(new Vec3(x, y, z));
    }

    public double distanceToSqr(Entity other) {
        return position.distanceToSqr(other.position);
    }

    public float distanceTo(Entity other) {
        return (float) position.distanceTo(other.position);
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void resetFallDistance() {
        fallDistance = 0;
    }

    /** Moves by {@code motion}, stopped by the collision shapes of the blocks in the way (y first, then x, then z). */
    public void move(Vec3 motion) {
        // Unlike Minecraft's move, this does not step up ledges by the step height, collide with
        // other entities or the world border, or handle fluids and block effects.
        if (noPhysics) {
            setPos(position.add(motion));
            return;
        }
        AABB box = getBoundingBox();
        List<AABB> obstacles = blockCollisions(box.expandTowards(motion));
        double dy = clip(obstacles, box, motion.y, 1);
        box = box.move(0, dy, 0);
        // Always x before z here, while Minecraft clips the larger horizontal component first.
        double dx = clip(obstacles, box, motion.x, 0);
        box = box.move(dx, 0, 0);
        double dz = clip(obstacles, box, motion.z, 2);
        setPos(getX() + dx, getY() + dy, getZ() + dz);
        onGround = motion.y < 0 && dy != motion.y;
        if (onGround || motion.y > 0 && dy != motion.y) {
            fallDistance = 0;
        } else if (dy < 0) {
            fallDistance -= (float) dy;
        }
        setDeltaMovement(dx != motion.x ? 0 : deltaMovement.x, dy != motion.y ? 0 : deltaMovement.y,
                dz != motion.z ? 0 : deltaMovement.z);
    }

    private List<AABB> blockCollisions(AABB area) {
        List<AABB> boxes = new ArrayList<>();
        CollisionContext context = CollisionContext.of(this);
        for (int x = Mth.floor(area.minX); x <= Mth.floor(area.maxX); x++) {
            for (int y = Mth.floor(area.minY) - 1; y <= Mth.floor(area.maxY); y++) {
                for (int z = Mth.floor(area.minZ); z <= Mth.floor(area.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    for (AABB box : level.getBlockState(pos).getCollisionShape(level, pos, context).toAabbs()) {
                        boxes.add(box.move(x, y, z));
                    }
                }
            }
        }
        return boxes;
    }

    /** How far {@code box} may move by {@code distance} along {@code axis} (0 x, 1 y, 2 z) before it touches an obstacle. */
    private static double clip(List<AABB> obstacles, AABB box, double distance, int axis) {
        for (AABB obstacle : obstacles) {
            boolean overlapX = axis == 0 || box.maxX > obstacle.minX && box.minX < obstacle.maxX;
            boolean overlapY = axis == 1 || box.maxY > obstacle.minY && box.minY < obstacle.maxY;
            boolean overlapZ = axis == 2 || box.maxZ > obstacle.minZ && box.minZ < obstacle.maxZ;
            if (!overlapX || !overlapY || !overlapZ) {
                continue;
            }
            double min = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
            double max = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
            double obstacleMin = axis == 0 ? obstacle.minX : axis == 1 ? obstacle.minY : obstacle.minZ;
            double obstacleMax = axis == 0 ? obstacle.maxX : axis == 1 ? obstacle.maxY : obstacle.maxZ;
            if (distance > 0 && max <= obstacleMin + 1.0E-7) {
                distance = Math.min(distance, obstacleMin - max);
            } else if (distance < 0 && min >= obstacleMax - 1.0E-7) {
                distance = Math.max(distance, obstacleMax - min);
            }
        }
        return distance;
    }

    // --- state ---

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPassenger() {
        // Nothing rides here, unlike Minecraft, where this checks for a vehicle.
        return false;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }

    /** As /kill: the generic kill, which passes any invulnerability; an entity that cannot be hurt is removed. */
    public void kill() {
        if (!hurt(damageSources().genericKill(), Float.MAX_VALUE)) {
            discard();
        }
    }

    /** Whether an attack or a projectile can hit it. */
    public boolean isPickable() {
        return false;
    }

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    /** Whether this side moves the entity itself: the server moves all but players; a client only its own. */
    public boolean isControlledByLocalInstance() {
        return !level.isClientSide;
    }

    @Override
    public String toString() {
        return type + "#" + id;
    }

    /** The direction it looks in, between last tick's and this tick's rotation. */
    public Vec3 getViewVector(float partialTick) {
        float pitch = (xRotO + (xRot - xRotO) * partialTick) * Mth.DEG_TO_RAD;
        float yaw = -(yRotO + (yRot - yRotO) * partialTick) * Mth.DEG_TO_RAD;
        float cosPitch = Mth.cos(pitch);
        return new Vec3(Mth.sin(yaw) * cosPitch, -Mth.sin(pitch), Mth.cos(yaw) * cosPitch);
    }

    public net.minecraft.world.level.ChunkPos chunkPosition() {
        return new net.minecraft.world.level.ChunkPos(blockPosition());
    }

    /** Its eyes are in water. */
    public boolean isUnderWater() {
        // Checks only whether the block at the eyes holds water, unlike Minecraft, which compares
        // the fluid's surface height with the eye height.
        net.minecraft.world.level.material.FluidState fluid = level.getFluidState(BlockPos.containing(getEyePosition()));
        return fluid.is(net.minecraft.world.level.material.Fluids.WATER)
                || fluid.is(net.minecraft.world.level.material.Fluids.FLOWING_WATER);
    }

    public boolean isInvisible() {
        // Nothing in this stub sets the field, so it stays false, unlike Minecraft, where the
        // invisibility effect sets a synced flag.
        return invisible;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    /** The horizontal direction it faces. */
    public net.minecraft.core.Direction getDirection() {
        return switch (Mth.floor(yRot / 90.0 + 0.5) & 3) {
            case 0 -> net.minecraft.core.Direction.SOUTH;
            case 1 -> net.minecraft.core.Direction.WEST;
            case 2 -> net.minecraft.core.Direction.NORTH;
            default -> net.minecraft.core.Direction.EAST;
        };
    }
}
