// Stand-in for Minecraft's class net.minecraft.core.QuartPos: quarter-chunk (4-block) coordinates, the grid biomes
// are stored on.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {
    }

    public static int fromBlock(int block) {
        return block >> 2;
    }
}
