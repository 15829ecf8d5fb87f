// Stand-in for Minecraft's interface net.minecraft.world.level.LevelHeightAccessor: the heights blocks may stand
// at, those of the overworld (from y -64 up to, not including, 320).
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    default int getMinBuildHeight() {
        return -64;
    }

    default int getMaxBuildHeight() {
        return 320;
    }
}
