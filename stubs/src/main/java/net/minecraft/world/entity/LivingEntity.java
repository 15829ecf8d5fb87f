// Stand-in for Minecraft's class net.minecraft.world.entity.LivingEntity: an entity with health and attributes;
// where this side moves it, it falls and slides as the game's physics have it; hurt, it is briefly invulnerable
// to smaller hits; dead, it is removed after its death animation.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);
    private static final double GRAVITY = 0.08;
    private final AttributeSupplier attributes;
    public int invulnerableTime;
    public int deathTime;
    public boolean swinging;
    protected float lastHurt;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = DefaultAttributes.getSupplier(type);
        setHealth(getMaxHealth());
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.STEP_HEIGHT);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HEALTH_ID, 1.0F);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        setHealth(tag.getFloat("Health"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", getHealth());
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        // The base value alone, unlike Minecraft, which applies the attribute's modifiers as well.
        return attributes.getBaseValue(attribute);
    }

    public float getHealth() {
        return entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Math.max(0.0F, Math.min(health, getMaxHealth())));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    /** Takes the damage; within the invulnerability after a hit only the part above that hit counts. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Armor, resistance, shield blocking, knockback and death handling are left out here,
        // unlike Minecraft's hurt.
        if (isDeadOrDying() || level().isClientSide) {
            return false;
        }
        float dealt = amount;
        if (invulnerableTime > 10 && !source.bypassesInvulnerability()) {
            if (amount <= lastHurt) {
                return false;
            }
            dealt = amount - lastHurt;
        } else {
            invulnerableTime = 20;
        }
        lastHurt = amount;
        setHealth(getHealth() - dealt);
        return true;
    }

    public ItemStack getMainHandItem() {
        // Always empty here, unlike Minecraft, which gives the item actually held.
        return ItemStack.EMPTY;
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
        // Only a flag is set here, unlike Minecraft, which also starts the swing animation for the
        // hand and tells clients.
        swinging = true;
    }

    @Override
    public void tick() {
        super.tick();
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        aiStep();
        if (isDeadOrDying() && ++deathTime >= 20) {
            discard();
        }
    }

    public void aiStep() {
        if (!isDeadOrDying() && !level().isClientSide) {
            serverAiStep();
        }
        if (isControlledByLocalInstance()) {
            travel();
        }
    }

    protected void serverAiStep() {
    }

    /** Moves by the motion, then gravity, air drag and (on the ground) friction act on it. */
    protected void travel() {
        move(getDeltaMovement());
        Vec3 motion = getDeltaMovement();
        // Fixed ground friction here, unlike Minecraft, which takes the friction of the block
        // underneath, so ice is slipperier there.
        double friction = onGround() ? 0.6 * 0.91 : 0.91;
        double y = isNoGravity() ? motion.y * 0.98 : (motion.y - GRAVITY) * 0.98;
        setDeltaMovement(motion.x * friction, y, motion.z * friction);
    }

    /** The status effects on it; this host gives none. */
    private final java.util.Set<Holder<net.minecraft.world.effect.MobEffect>> activeEffects = new java.util.HashSet<>();

    public boolean hasEffect(Holder<net.minecraft.world.effect.MobEffect> effect) {
        return activeEffects.contains(effect);
    }
}
