/*
 * A plain full-cube block with stone sounds, break time 1 and explosion resistance 10, and no
 * custom shape.
 */
package net.mcreator.vrrwtreesandlandscape.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class StonepathBlock extends Block {
	public StonepathBlock() {
		super(BlockBehaviour.Properties.of().sound(SoundType.STONE).strength(1f, 10f));
	}
}
