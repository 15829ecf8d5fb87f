// Stand-in for Minecraft's class net.minecraft.sounds.SoundEvents: the game's sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent VINE_STEP = create("block.vine.step");
    public static final SoundEvent WOOD_BREAK = create("block.wood.break");
    public static final SoundEvent AMBIENT_UNDERWATER_LOOP = create("ambient.underwater.loop");

    private static SoundEvent create(String name) {
        return new SoundEvent(ResourceLocation.withDefaultNamespace(name));
    }
}
