// Stand-in for Minecraft's interface net.minecraft.world.level.block.SimpleWaterloggedBlock: marks a block that
// can hold water in its own space.
package net.minecraft.world.level.block;

/**
 * No liquid methods, unlike Minecraft's.
 */
public interface SimpleWaterloggedBlock {
}
