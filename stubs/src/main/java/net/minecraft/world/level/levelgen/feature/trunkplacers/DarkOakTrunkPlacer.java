// Stand-in for Minecraft's class net.minecraft.world.level.levelgen.feature.trunkplacers.DarkOakTrunkPlacer: a two-by-two trunk (dark oak).
package net.minecraft.world.level.levelgen.feature.trunkplacers;

public class DarkOakTrunkPlacer extends TrunkPlacer {
    public DarkOakTrunkPlacer(int baseHeight, int heightRandA, int heightRandB) {
        super(baseHeight, heightRandA, heightRandB);
    }
}
