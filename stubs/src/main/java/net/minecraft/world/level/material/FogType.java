// Stand-in for Minecraft's enum net.minecraft.world.level.material.FogType: what the camera is in, for fog.
package net.minecraft.world.level.material;

public enum FogType {
    LAVA,
    WATER,
    POWDER_SNOW,
    NONE
}
