// Stand-in for Minecraft's interface net.minecraft.client.resources.sounds.TickableSoundInstance: a sound updated every
// tick until it stops.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
