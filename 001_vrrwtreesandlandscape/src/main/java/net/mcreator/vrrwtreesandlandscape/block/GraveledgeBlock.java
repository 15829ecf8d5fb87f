/*
 * A plain block with gravel sounds, destroy time 1 and explosion resistance 10, and no behaviour
 * beyond the base Block.
 */
package net.mcreator.vrrwtreesandlandscape.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class GraveledgeBlock extends Block {
	public GraveledgeBlock() {
		super(BlockBehaviour.Properties.of().sound(SoundType.GRAVEL).strength(1f, 10f));
	}
}
