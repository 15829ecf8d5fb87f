// Stand-in for Minecraft's class net.minecraft.client.sounds.WeighedSoundEvents: the sound files one sound event may
// play, as a sounds.json lists them; no sounds.json is loaded in this host, so none is ever made.
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}
