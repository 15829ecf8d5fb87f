// Stand-in for Minecraft's class net.minecraft.world.damagesource.DamageSources: makes a level's damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Sources carry a plain type name here, not a registered damage type as in Minecraft.
 */
public class DamageSources {
    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource("mob", mob, mob);
    }

    public DamageSource mobProjectile(Entity projectile, LivingEntity thrower) {
        return new DamageSource("mob_projectile", projectile, thrower);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource("player", player, player);
    }

    public DamageSource genericKill() {
        return new DamageSource("genericKill", null, null);
    }

    public DamageSource fall() {
        return new DamageSource("fall", null, null);
    }
}
