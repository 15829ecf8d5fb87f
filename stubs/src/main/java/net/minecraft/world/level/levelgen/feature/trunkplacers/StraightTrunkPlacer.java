// Stand-in for Minecraft's class net.minecraft.world.level.levelgen.feature.trunkplacers.StraightTrunkPlacer: a straight trunk (oak, birch, spruce, jungle).
package net.minecraft.world.level.levelgen.feature.trunkplacers;

public class StraightTrunkPlacer extends TrunkPlacer {
    public StraightTrunkPlacer(int baseHeight, int heightRandA, int heightRandB) {
        super(baseHeight, heightRandA, heightRandB);
    }
}
