// Stand-in for Minecraft's enum net.minecraft.world.level.GameType: the game modes.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;
}
