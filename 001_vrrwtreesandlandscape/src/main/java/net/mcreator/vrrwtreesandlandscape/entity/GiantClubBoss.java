/*
 * Runs a server-side attack state machine for a large melee monster. The synced ATTACK_ID and
 * ATTACK_TICK hold the current attack. BossSpecialAttackGoal picks an attack only while
 * canStartNewAttack holds, and a start method sets the attack code and resets the tick to 0.
 * tick() then advances the tick and calls runAttackServerTick, which fires the hit at fixed ticks
 * and ends the attack through stopAttack, which also sets a random cooldown. Throwing clears
 * HAS_CLUB, and ClubProjectile sets it back when the boss reaches the landed club. Only HAS_CLUB
 * is saved.
 */
package net.mcreator.vrrwtreesandlandscape.entity;

import java.util.EnumSet;

import net.mcreator.vrrwtreesandlandscape.combat.BossStunManager;
import net.mcreator.vrrwtreesandlandscape.combat.ImpactDebris;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Giant Club Boss - server-authoritative attack state machine.
 *
 * The server spawns ImpactDebris for every ground-slam event.
 */
public class GiantClubBoss extends Monster {
    /**
     * ATTACK_ID holds one of the ATK_* codes and ATTACK_TICK counts ticks since that attack began.
     * Both are reset together by every start method and by stopAttack.
     */
    public static final EntityDataAccessor<Integer> ATTACK_ID = SynchedEntityData.defineId(GiantClubBoss.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> ATTACK_TICK = SynchedEntityData.defineId(GiantClubBoss.class, EntityDataSerializers.INT);
    /**
     * Holds 1 to 3 because startSwingAttack clamps it. It scales swing damage and knockback in
     * doPreciseClubHit.
     */
    public static final EntityDataAccessor<Integer> SWING_REACH = SynchedEntityData.defineId(GiantClubBoss.class, EntityDataSerializers.INT);
    /**
     * False from the moment a club is thrown until ClubProjectile sees the boss within 2 blocks of
     * it (squared distance below 4). While false, startThrowAttack does nothing.
     */
    public static final EntityDataAccessor<Boolean> HAS_CLUB = SynchedEntityData.defineId(GiantClubBoss.class, EntityDataSerializers.BOOLEAN);
    /**
     * Captured on the first slam tick and read again at launch and at impact, so the slam lands
     * where the target stood when the attack began.
     */
    public static final EntityDataAccessor<BlockPos> SLAM_TARGET = SynchedEntityData.defineId(GiantClubBoss.class, EntityDataSerializers.BLOCK_POS);

    public static final int ATK_NONE = 0;
    public static final int ATK_SWING = 1;
    public static final int ATK_SLAM = 2;
    public static final int ATK_THROW = 3;
    public static final int ATK_FINISHER = 4;

    /**
     * Durations are in ticks. The swing hit lands on tick 18*2/3 = 12 and the finisher hit on tick
     * 16*2/3 = 10, using integer division.
     */
    private static final int SWING_TOTAL_TICKS = 18;
    private static final int SLAM_KNEEL_TICKS = 14;
    private static final int SLAM_AIR_TICKS = 18;
    private static final int THROW_TOTAL_TICKS = 12;
    private static final int FINISHER_TOTAL_TICKS = 16;

    /**
     * This is neither synced nor saved. It counts down once per server tick and blocks new attacks
     * while it is above zero.
     */
    private int localAttackCooldown = 0;

    public GiantClubBoss(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 50;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 260.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.ATTACK_DAMAGE, 16.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.8)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ATTACK_ID, ATK_NONE);
        builder.define(ATTACK_TICK, 0);
        builder.define(SWING_REACH, 1);
        builder.define(HAS_CLUB, true);
        // The default is the spawn-time block position, so the field never holds null before the
        // first slam.
        builder.define(SLAM_TARGET, blockPosition());
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        this.goalSelector.addGoal(2, new BossSpecialAttackGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // ---------------------------------------------------------------------
    // Server-authoritative attack state machine.
    // ---------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // Clients stop here after super.tick, so the attack state only changes on the server and
        // reaches clients through the synced data.
        if (level().isClientSide) return;

        if (localAttackCooldown > 0) localAttackCooldown--;

        int atk = this.entityData.get(ATTACK_ID);
        int t = this.entityData.get(ATTACK_TICK);
        if (atk != ATK_NONE) {
            // The tick is raised before dispatch, so the first tick an attack sees is 1 and "tick
            // == 1" checks fire exactly once.
            this.entityData.set(ATTACK_TICK, t + 1);
            runAttackServerTick(atk, t + 1);
        }
    }

    private void runAttackServerTick(int atk, int tick) {
        LivingEntity target = getTarget();
        // Losing a live target cancels every attack except the finisher, whose hit scans an area
        // in front of the boss rather than using the target.
        if (target == null || !target.isAlive()) {
            if (atk != ATK_FINISHER) {
                stopAttack();
                return;
            }
        }

        switch (atk) {
            case ATK_SWING: {
                int hitTick = SWING_TOTAL_TICKS * 2 / 3;
                if (tick == hitTick) doPreciseClubHit(target, this.entityData.get(SWING_REACH));
                if (tick >= SWING_TOTAL_TICKS) stopAttack();
                break;
            }
            case ATK_SLAM: {
                if (tick == 1 && target != null) {
                    // Store target block so the slam lands on it
                    this.entityData.set(SLAM_TARGET, target.blockPosition());
                }
                if (tick == SLAM_KNEEL_TICKS) {
                    launchTowardSlamTarget();
                }
                // After the launch on tick 14, the first tick that finds the boss on the ground
                // triggers the slam and ends the attack.
                if (tick > SLAM_KNEEL_TICKS && onGround()) {
                    doGroundSlam(this.entityData.get(SLAM_TARGET));
                    stopAttack();
                }
                // Safety timeout: if the boss never lands, the slam ends after tick 14 + 18 + 40 =
                // 72.
                if (tick > SLAM_KNEEL_TICKS + SLAM_AIR_TICKS + 40) {
                    stopAttack();
                }
                break;
            }
            case ATK_THROW: {
                // The club leaves on tick 3 only if the boss still holds it, and the attack ends
                // on tick 12 either way.
                if (tick == 3 && this.entityData.get(HAS_CLUB)) {
                    throwClubAt(target);
                }
                if (tick >= THROW_TOTAL_TICKS) stopAttack();
                break;
            }
            case ATK_FINISHER: {
                int hitTick = FINISHER_TOTAL_TICKS * 2 / 3;
                if (tick == hitTick) doFinisherHit();
                if (tick >= FINISHER_TOTAL_TICKS) stopAttack();
                break;
            }
        }
    }

    private void stopAttack() {
        this.entityData.set(ATTACK_ID, ATK_NONE);
        this.entityData.set(ATTACK_TICK, 0);
        // Gives a cooldown of 20 to 39 ticks, during which canStartNewAttack returns false.
        this.localAttackCooldown = 20 + this.random.nextInt(20);
    }

    public boolean canStartNewAttack() {
        return this.entityData.get(ATTACK_ID) == ATK_NONE && localAttackCooldown <= 0;
    }

    public void startSwingAttack(int reach) {
        this.entityData.set(ATTACK_ID, ATK_SWING);
        this.entityData.set(ATTACK_TICK, 0);
        // A goal's reach of 0 or 5 becomes 1 or 3.
        this.entityData.set(SWING_REACH, Mth.clamp(reach, 1, 3));
        getNavigation().stop();
    }

    public void startSlamAttack() {
        this.entityData.set(ATTACK_ID, ATK_SLAM);
        this.entityData.set(ATTACK_TICK, 0);
        getNavigation().stop();
    }

    public void startThrowAttack() {
        if (!this.entityData.get(HAS_CLUB)) return;
        this.entityData.set(ATTACK_ID, ATK_THROW);
        this.entityData.set(ATTACK_TICK, 0);
        getNavigation().stop();
    }

    public void startFinisherAttack() {
        this.entityData.set(ATTACK_ID, ATK_FINISHER);
        this.entityData.set(ATTACK_TICK, 0);
        getNavigation().stop();
    }

    // ---------------------------------------------------------------------
    // Hit detection for club swing.
    // ---------------------------------------------------------------------

    private void doPreciseClubHit(LivingEntity target, int reachBlocks) {
        if (target == null) return;
        Vec3 toTarget = target.position().subtract(this.position());
        double dist = toTarget.length();
        // Example: reach 2 allows hits out to 5 blocks, measured from feet to feet.
        double reach = reachBlocks + 3.0;
        if (dist > reach) return;

        // Facing check: target must be roughly in front of the boss
        Vec3 look = this.getLookAngle().normalize();
        Vec3 dir = new Vec3(toTarget.x, 0, toTarget.z).normalize();
        double dot = new Vec3(look.x, 0, look.z).normalize().dot(dir);
        // A horizontal dot product below 0.15 means the target is about 81 degrees or more off the
        // boss's facing, so the swing misses.
        if (dot < 0.15) return;

        DamageSource src = this.damageSources().mobAttack(this);
        float dmg = (float) this.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Example: with the 16 attack damage attribute and reach 3, the bonus is 1.4 and the hit
        // deals 22.4. Knockback distance is 8.5 with upFactor 0.7.
        float reachBonus = 1.0F + (reachBlocks - 1) * 0.2F;
        target.hurt(src, dmg * reachBonus);
        double knockDist = 4.0 + reachBlocks * 1.5;
        launchElliptical(target, this.position(), knockDist, 0.4 + reachBlocks * 0.1);
    }

    // ---------------------------------------------------------------------
    // Slam: boss jumps toward the target block, then on ground fires debris.
    // ---------------------------------------------------------------------

    private void launchTowardSlamTarget() {
        BlockPos bp = this.entityData.get(SLAM_TARGET);
        Vec3 target = Vec3.atCenterOf(bp);
        Vec3 here = this.position();
        Vec3 flat = new Vec3(target.x - here.x, 0.0, target.z - here.z);
        // The floor of 0.001 avoids dividing by zero when the target block is straight below the
        // boss.
        double flatLen = Math.max(0.001, flat.length());
        Vec3 flatDir = flat.scale(1.0 / flatLen);
        // Example: a target 7 blocks away gives 0.5 per tick, while 20 blocks would give 1.43 and
        // is clamped to 1.05.
        double horizontalSpeed = Mth.clamp(flatLen / 14.0, 0.35, 1.05);
        double yVel = 1.25;
        setDeltaMovement(flatDir.x * horizontalSpeed, yVel, flatDir.z * horizontalSpeed);
        // hasImpulse marks the new velocity so it is sent out, and clearing onGround keeps the
        // landing check from firing before the boss has left the ground.
        this.hasImpulse = true;
        setOnGround(false);
    }

    private void doGroundSlam(BlockPos slamPos) {
        if (!(level() instanceof ServerLevel server)) return;
        Vec3 impactCenter = Vec3.atCenterOf(slamPos);

        // Server-side debris burst.
        ImpactDebris.launchHoleDebris(server, slamPos.below(), impactCenter);

        // Direct hit on the closest player in the slam zone: damage and stun.
        ServerPlayer targetPlayer = null;
        // The cutoff starts at 3.5 blocks and shrinks to each match's distance, so the loop ends
        // with the nearest non-spectator player. The distance is measured to the bottom-center of
        // the slam block.
        double closestDist = 3.5;
        for (ServerPlayer p : server.getPlayers(sp -> !sp.isSpectator())) {
            double d = p.distanceToSqr(slamPos.getX() + 0.5, slamPos.getY(), slamPos.getZ() + 0.5);
            if (d < closestDist * closestDist) { closestDist = Math.sqrt(d); targetPlayer = p; }
        }
        if (targetPlayer != null) {
            targetPlayer.hurt(damageSources().mobAttack(this), 8.0F);
            targetPlayer.setDeltaMovement(Vec3.ZERO);
            targetPlayer.hurtMarked = true;
            // The directly hit player is frozen in place and stunned, which is what later allows
            // the finisher to kill them.
            BossStunManager.start(targetPlayer, this.getId());
        }

        // AOE damage within 5 blocks of the slam - EXCLUDE the player if they were hit.
        double radius = 5.0;
        // The box is a coarse 10-by-5-by-10 pre-filter, and the distance check below trims it to a
        // 5-block sphere.
        AABB box = new AABB(impactCenter.x - radius, impactCenter.y - 2.0, impactCenter.z - radius,
                impactCenter.x + radius, impactCenter.y + 3.0, impactCenter.z + radius);
        // Copied into a final local so the lambda can capture it. The stunned player is left out
        // so they are not hit twice.
        final ServerPlayer finalTargetPlayer = targetPlayer;
        for (LivingEntity e : server.getEntitiesOfClass(LivingEntity.class, box,
                ent -> ent != this && ent != finalTargetPlayer)) {
            double d = e.position().distanceTo(impactCenter);
            if (d <= radius) {
                // Example: at 2 blocks, scale is 0.6, damage is 10 + 8.4 = 18.4, and the knockback
                // distance is 3.6.
                float scale = (float) (1.0 - d / radius);
                float dmg = 10.0F + 14.0F * scale;
                e.hurt(damageSources().mobAttack(this), dmg);
                launchElliptical(e, impactCenter, 6.0 * scale, 0.6);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Knockback launcher: pushes the target away from a point in an arc.
    // ---------------------------------------------------------------------

    private void launchElliptical(LivingEntity target, Vec3 from, double dist, double upFactor) {
        Vec3 dir = target.position().subtract(from);
        // Within 0.1 blocks of the source, a random Gaussian direction replaces the near-zero
        // vector so normalizing gives a usable heading.
        if (dir.lengthSqr() < 0.01) dir = new Vec3(random.nextGaussian(), 0, random.nextGaussian());
        dir = new Vec3(dir.x, 0, dir.z).normalize();
        // Lift is always at least 0.6. Horizontal speed is 0.12 per knockback block, so 8.5 blocks
        // gives about 1.02.
        double yVel = 0.6 + upFactor * 0.5;
        double hVel = dist * 0.12;
        target.setDeltaMovement(dir.x * hVel, yVel, dir.z * hVel);
        target.hurtMarked = true;
        // Clearing fall distance stops the launch from adding fall damage built up earlier.
        target.resetFallDistance();
    }

    // ---------------------------------------------------------------------
    // Throw club.
    // ---------------------------------------------------------------------

    private void throwClubAt(LivingEntity target) {
        if (!(level() instanceof ServerLevel server)) return;
        if (target == null) return;

        // The club is marked gone before spawning, so an unfinished throw cannot start another.
        this.entityData.set(HAS_CLUB, false);
        ClubProjectile proj = new ClubProjectile(ModEntities.CLUB_PROJECTILE.get(), server, this);
        proj.setPos(this.getX(), this.getY() + 2.2, this.getZ());
        // Aims from the spawn point 2.2 blocks above the boss's feet at the target's eyes, at a
        // speed of 1.2 blocks per tick.
        Vec3 aim = target.getEyePosition().subtract(proj.position());
        Vec3 dir = aim.normalize();
        double speed = 1.2;
        proj.setDeltaMovement(dir.scale(speed));
        proj.setYRot(this.getYRot());
        proj.setXRot(this.getXRot());
        server.addFreshEntity(proj);
        // The boss starts walking after its own club, and ClubProjectile keeps steering it there
        // once the club lands.
        getNavigation().moveTo(proj, 1.25);
    }

    // ---------------------------------------------------------------------
    // Finisher.
    // ---------------------------------------------------------------------

    private void doFinisherHit() {
        if (!(level() instanceof ServerLevel server)) return;
        Vec3 look = this.getLookAngle().normalize();
        // The club tip is 4 blocks ahead on the horizontal look direction. The box around it spans
        // 4 by 3 by 4 blocks.
        Vec3 clubTip = this.position().add(look.x * 4.0, 0.0, look.z * 4.0);
        AABB box = new AABB(clubTip.x - 2.0, clubTip.y - 1.0, clubTip.z - 2.0,
                clubTip.x + 2.0, clubTip.y + 2.0, clubTip.z + 2.0);
        for (ServerPlayer p : server.getEntitiesOfClass(ServerPlayer.class, box)) {
            // Only players that BossStunManager reports as stunned are killed. The health is set
            // to 0 after the maximum-damage hit in case that hit was reduced.
            if (BossStunManager.isStunned(p)) {
                p.hurt(this.damageSources().mobAttack(this), Float.MAX_VALUE);
                p.setHealth(0.0F);
            }
        }
    }

    /**
     * Starts the finisher animation and timing. The kill itself happens in doFinisherHit on tick
     * 10.
     */
    public void doFinisherInstantKill(ServerPlayer player) {
        startFinisherAttack();
    }

    // ---------------------------------------------------------------------
    // Goal selector — weighted attack picker.
    // ---------------------------------------------------------------------

    private static class BossSpecialAttackGoal extends Goal {
        private final GiantClubBoss boss;

        BossSpecialAttackGoal(GiantClubBoss boss) {
            this.boss = boss;
            // Taking MOVE and LOOK keeps other goals that use these flags from steering the boss
            // while an attack runs.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = boss.getTarget();
            return t != null && t.isAlive() && boss.canStartNewAttack();
        }

        @Override
        public void start() {
            LivingEntity t = boss.getTarget();
            if (t == null) return;
            double dist = boss.distanceTo(t);

            // The choices are tried in order: a 25% throw chance when holding the club between 6
            // and 24 blocks, then a 30% slam chance between 4 and 18 blocks, and a swing
            // otherwise.
            if (boss.entityData.get(HAS_CLUB) && dist > 6.0 && dist < 24.0 && boss.random.nextFloat() < 0.25F) {
                boss.startThrowAttack();
                return;
            }
            if (dist > 4.0 && dist < 18.0 && boss.random.nextFloat() < 0.3F) {
                boss.startSlamAttack();
                return;
            }
            // Example: at 2.4 blocks the swing reach rounds to 2, and at 9 blocks a swing still
            // gets reach 3.
            int reach = Mth.clamp((int) Math.round(dist), 1, 3);
            boss.startSwingAttack(reach);
        }

        @Override
        public boolean canContinueToUse() {
            // The goal stays active until stopAttack clears ATTACK_ID, so canUse cannot restart it
            // in the middle of an attack.
            return boss.entityData.get(ATTACK_ID) != ATK_NONE;
        }

        @Override
        public void tick() {
            LivingEntity t = boss.getTarget();
            if (t != null) boss.getLookControl().setLookAt(t, 30.0F, 30.0F);
        }
    }

    // ---------------------------------------------------------------------
    // NBT
    // ---------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Attack state is not saved, so a reloaded boss starts idle with its club status kept.
        tag.putBoolean("HasClub", this.entityData.get(HAS_CLUB));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Without the key, HAS_CLUB keeps its default of true.
        if (tag.contains("HasClub")) this.entityData.set(HAS_CLUB, tag.getBoolean("HasClub"));
    }
}
