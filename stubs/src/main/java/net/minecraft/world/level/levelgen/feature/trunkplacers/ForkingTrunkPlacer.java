// Stand-in for Minecraft's class net.minecraft.world.level.levelgen.feature.trunkplacers.ForkingTrunkPlacer: a trunk that forks (acacia).
package net.minecraft.world.level.levelgen.feature.trunkplacers;

public class ForkingTrunkPlacer extends TrunkPlacer {
    public ForkingTrunkPlacer(int baseHeight, int heightRandA, int heightRandB) {
        super(baseHeight, heightRandA, heightRandB);
    }
}
