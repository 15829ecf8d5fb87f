// Stand-in for Minecraft's class net.minecraft.world.effect.MobEffect: a status effect.
package net.minecraft.world.effect;

public class MobEffect {
    private final String name;

    protected MobEffect(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
