// Stand-in for Minecraft's class net.minecraft.client.Options: the player's video, camera and sound settings, with
// the game's defaults (nothing is read from or saved to options.txt).
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

public class Options {
    public boolean hideGui;
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);
    private final Map<SoundSource, OptionInstance<Double>> soundSourceVolumes = new HashMap<>();
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /** The view distance in chunks. */
    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Boolean> enableVsync() {
        return enableVsync;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    /** The volume setting of a sound category, 0..1; each starts at full volume. */
    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) {
        return soundSourceVolumes.computeIfAbsent(source, s -> new OptionInstance<>(1.0));
    }

    public float getSoundSourceVolume(SoundSource source) {
        return getSoundSourceOptionInstance(source).get().floatValue();
    }
}
