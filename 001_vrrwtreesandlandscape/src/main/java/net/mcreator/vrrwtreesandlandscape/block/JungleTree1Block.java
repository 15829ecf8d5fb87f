/*
 * Defines a wooden placeholder block that, on the server, hands its position to
 * TreeControllerPlacement together with the "jungle" key, variant 0 and itself. noOcclusion keeps
 * neighbouring faces from being culled behind it.
 */
package net.mcreator.vrrwtreesandlandscape.block;

import net.mcreator.vrrwtreesandlandscape.world.tree.TreeControllerPlacement;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/** A placed jungletree tree: where it is set, it becomes the jungle tree controller of variant 0 (the jungletree model). */
public class JungleTree1Block extends Block {
	public JungleTree1Block() {
		super(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).strength(2f).noOcclusion());
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
		// The base placement logic runs first, before any tree handling.
		super.onPlace(state, level, pos, oldState, movedByPiston);
		// Client worlds do nothing here. The hand-off is also skipped when the old state is this
		// same block, or when the block replaces a TreeMarkerBlock.
		if (!level.isClientSide && !oldState.is(this) && !(oldState.getBlock() instanceof TreeMarkerBlock))
			TreeControllerPlacement.placeReplacing(level, pos, "jungle", 0, this);
	}
}
