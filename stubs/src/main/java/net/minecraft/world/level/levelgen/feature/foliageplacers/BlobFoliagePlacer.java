// Stand-in for Minecraft's class net.minecraft.world.level.levelgen.feature.foliageplacers.BlobFoliagePlacer: a
// round blob of leaves.
package net.minecraft.world.level.levelgen.feature.foliageplacers;

public class BlobFoliagePlacer extends FoliagePlacer {
    public BlobFoliagePlacer(int radius) {
        super(radius);
    }
}
