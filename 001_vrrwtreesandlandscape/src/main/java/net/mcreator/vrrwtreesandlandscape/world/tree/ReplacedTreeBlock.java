/*
 * Pairs a block position with the block state recorded there.
 */
package net.mcreator.vrrwtreesandlandscape.world.tree;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public record ReplacedTreeBlock(BlockPos pos, BlockState state) {
}
