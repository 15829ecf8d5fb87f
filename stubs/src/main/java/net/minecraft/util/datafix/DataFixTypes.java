// Stand-in for Minecraft's enum net.minecraft.util.datafix.DataFixTypes: the kinds of saved data the game
// upgrades between versions.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL, SAVED_DATA_COMMAND_STORAGE
}
