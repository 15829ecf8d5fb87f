// Stand-in for Minecraft's class net.minecraft.world.entity.ai.attributes.Attributes: the game's attributes.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = create("generic.max_health", 20.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = create("generic.movement_speed", 0.7);
    public static final Holder<Attribute> ATTACK_DAMAGE = create("generic.attack_damage", 2.0);
    public static final Holder<Attribute> ATTACK_KNOCKBACK = create("generic.attack_knockback", 0.0);
    public static final Holder<Attribute> FOLLOW_RANGE = create("generic.follow_range", 32.0);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = create("generic.knockback_resistance", 0.0);
    public static final Holder<Attribute> STEP_HEIGHT = create("generic.step_height", 0.6);

    /**
     * Makes an unregistered direct holder without bounds, whereas the game registers each one as a
     * ranged attribute with limits.
     */
    private static Holder<Attribute> create(String name, double defaultValue) {
        return Holder.direct(new Attribute(name, defaultValue));
    }
}
