// Stand-in for Minecraft's class net.minecraft.sounds.SoundEvent: a sound by its id.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public record SoundEvent(ResourceLocation location) {
    public ResourceLocation getLocation() {
        return location;
    }
}
