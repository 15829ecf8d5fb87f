// Stand-in for Minecraft's class net.minecraft.world.damagesource.DamageSource: what dealt a damage: its type
// and the entities behind it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(String type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public Entity getEntity() {
        return causingEntity;
    }

    /** Whether the damage passes any invulnerability (the generic kill does). */
    public boolean bypassesInvulnerability() {
        // Minecraft also lets out-of-world damage pass.
        return type.equals("genericKill");
    }

    @Override
    public String toString() {
        return type + (causingEntity == null ? "" : " by " + causingEntity);
    }
}
