// Stand-in for Minecraft's class net.minecraft.world.level.levelgen.feature.foliageplacers.FoliagePlacer: how a
// tree feature shapes its leaves, by their radius.
package net.minecraft.world.level.levelgen.feature.foliageplacers;

public abstract class FoliagePlacer {
    protected final int radius;

    protected FoliagePlacer(int radius) {
        this.radius = radius;
    }
}
