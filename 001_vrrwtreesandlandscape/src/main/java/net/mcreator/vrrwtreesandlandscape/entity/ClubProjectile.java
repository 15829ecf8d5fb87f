package net.mcreator.vrrwtreesandlandscape.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Giant Club Boss: thrown club. Spins in a parabola, and when it lands
 * it becomes a land-mine the boss can run to for pickup.
 */
public class ClubProjectile extends Projectile {
    /**
     * Ticks since spawn, saved as "Life". The club is removed once this passes 300, whether or not
     * it was picked up.
     */
    private int life;
    private GiantClubBoss ownerBoss;
    private boolean grounded = false;

    public ClubProjectile(EntityType<? extends ClubProjectile> type, Level level) {
        super(type, level);
    }

    public ClubProjectile(EntityType<? extends ClubProjectile> type, ServerLevel level, GiantClubBoss boss) {
        super(type, level);
        this.ownerBoss = boss;
        this.setOwner(boss);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // no data
    }

    @Override
    public void tick() {
        super.tick();
        life++;

        // Spin visualization
        setYRot(getYRot() + 35);
        setXRot(getXRot() + 22);

        Vec3 motion = getDeltaMovement();
        // The club moves itself from its own velocity. Drag and gravity below apply only while
        // airborne.
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        // Air drag + gravity until impact
        if (!grounded) {
            // Each tick removes 1% of horizontal speed and adds 0.04 blocks/tick of downward
            // speed.
            setDeltaMovement(motion.x * 0.99, motion.y - 0.04, motion.z * 0.99);

            HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            if (hit.getType() != HitResult.Type.MISS) {
                onHit(hit);
            }
            // Uses the velocity from before this tick's drag. Below 0.02 squared (about 0.14
            // blocks/tick) the club counts as landed and stays still from then on.
            if (onGround() || motion.lengthSqr() < 0.02) {
                grounded = true;
                setDeltaMovement(Vec3.ZERO);
            }
        }

        // After landing: become a land-mine the boss can run to.
        if (!level().isClientSide && ownerBoss != null && ownerBoss.isAlive() && grounded) {
            // Boss navigates toward the club
            ownerBoss.getNavigation().moveTo(this, 1.4);
            ownerBoss.getLookControl().setLookAt(this, 30.0F, 30.0F);

            // Knock back entities around the boss that lie in its path
            knockbackEntitiesInPath();

            // If the boss is close enough, it picks up the club (rejoins it)
            double d = ownerBoss.distanceToSqr(this);
            // This is a squared distance, so pickup happens within 2 blocks of the boss.
            if (d < 4.0) {
                ownerBoss.getEntityData().set(GiantClubBoss.HAS_CLUB, true);
                discard();
            }
        }

        // 300 ticks is 15 seconds at 20 ticks per second.
        if (life > 300) discard();
    }

    /** Knockback any living entity within 2 blocks of the boss that lies ahead of it toward the club. */
    private void knockbackEntitiesInPath() {
        if (!(level() instanceof ServerLevel server) || ownerBoss == null) return;
        Vec3 bossPos = ownerBoss.position();
        Vec3 clubPos = position();
        // If the boss stands on the club, normalize() yields zero, every dot is 0 and nobody is
        // pushed.
        Vec3 dir = clubPos.subtract(bossPos).normalize();
        AABB pathBox = ownerBoss.getBoundingBox().inflate(2.0, 1.0, 2.0);
        for (LivingEntity e : server.getEntitiesOfClass(LivingEntity.class, pathBox,
                e1 -> e1 != ownerBoss && e1.isAlive())) {
            // Check if entity is roughly in the direction the boss is heading
            Vec3 toEntity = e.position().subtract(bossPos);
            double dot = toEntity.normalize().dot(dir);
            // dot > 0.3 keeps entities within about 72 degrees of the boss's heading.
            if (dot > 0.3) {
                // Launch them to the side
                Vec3 sideDir = new Vec3(-dir.z, 0, dir.x);
                double side = toEntity.dot(sideDir) > 0 ? 1.0 : -1.0;
                double hVel = 1.4;
                double yVel = 0.7;
                e.setDeltaMovement(sideDir.x * side * hVel, yVel, sideDir.z * side * hVel);
                e.hurt(ownerBoss.damageSources().mobAttack(ownerBoss), 8.0F);
                e.hurtMarked = true;
            }
        }
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        if (!level().isClientSide && hit instanceof EntityHitResult ehr && ehr.getEntity() instanceof LivingEntity le
                && getOwner() instanceof GiantClubBoss boss) {
            le.hurt(boss.damageSources().mobProjectile(this, boss), 16.0F);
            // dir is a 3D unit vector, so a steep throw gives less than 1.2 of horizontal push.
            Vec3 dir = getDeltaMovement().normalize();
            double hVel = 1.2;
            double yVel = 0.8;
            le.setDeltaMovement(dir.x * hVel, yVel, dir.z * hVel);
            le.hurtMarked = true;
        }
        // Any hit, block or entity, cuts speed to 15% so the club drops near the impact.
        setDeltaMovement(getDeltaMovement().scale(0.15));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.life = tag.getInt("Life");
        this.grounded = tag.getBoolean("Grounded");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Life", this.life);
        tag.putBoolean("Grounded", this.grounded);
    }
}
