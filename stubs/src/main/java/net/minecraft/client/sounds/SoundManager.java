// Stand-in for Minecraft's class net.minecraft.client.sounds.SoundManager: the sound events the resource packs define
// (from their sounds.json) and the sounds playing. This host ships no sounds.json, so no event is defined and a sound
// asked to play does not start, as in the game for an undefined event.
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;

public class SoundManager {
    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final Set<SoundInstance> playing = new LinkedHashSet<>();

    public WeighedSoundEvents getSoundEvent(ResourceLocation location) {
        return registry.get(location);
    }

    public void play(SoundInstance sound) {
        // Nothing ticks or drops a sound here, so it stays active until stop; the game's engine
        // removes stopped sounds.
        if (getSoundEvent(sound.getLocation()) != null) playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }
}
