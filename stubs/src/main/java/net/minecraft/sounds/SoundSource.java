// Stand-in for Minecraft's enum net.minecraft.sounds.SoundSource: the volume categories of sounds.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, HOSTILE, BLOCKS, PLAYERS, AMBIENT
}
