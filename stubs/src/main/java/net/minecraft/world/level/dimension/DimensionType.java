// Stand-in for Minecraft's record net.minecraft.world.level.dimension.DimensionType: a dimension's kind: whether the
// sky lights it and whether it has a ceiling.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling) {
    public static final DimensionType OVERWORLD = new DimensionType(true, false);
}
