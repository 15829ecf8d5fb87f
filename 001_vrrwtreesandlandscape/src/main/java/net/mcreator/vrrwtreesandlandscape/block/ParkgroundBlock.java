/*
 * A plain full-cube block with grass sounds, break time 1 and explosion resistance 10, and no
 * custom shape.
 */
package net.mcreator.vrrwtreesandlandscape.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class ParkgroundBlock extends Block {
	public ParkgroundBlock() {
		super(BlockBehaviour.Properties.of().sound(SoundType.GRASS).strength(1f, 10f));
	}
}
