// Stand-in for Minecraft's enum net.minecraft.world.level.LightLayer: the two kinds of light, from the sky and
// from blocks.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
