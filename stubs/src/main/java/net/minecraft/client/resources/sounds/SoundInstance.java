// Stand-in for Minecraft's interface net.minecraft.client.resources.sounds.SoundInstance: one sound being played, named
// by its sound event's location.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    ResourceLocation getLocation();

    /** Whether the sound may start while its volume is still zero. */
    default boolean canStartSilent() {
        return false;
    }

    static RandomSource createUnseededRandom() {
        return RandomSource.create(System.nanoTime());
    }

    enum Attenuation {
        NONE,
        LINEAR
    }
}
