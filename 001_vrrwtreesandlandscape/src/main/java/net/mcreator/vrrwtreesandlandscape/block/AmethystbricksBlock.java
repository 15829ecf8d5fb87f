/*
 * Defines a gravity-affected brick block with gravel sounds that fully blocks light.
 */
package net.mcreator.vrrwtreesandlandscape.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class AmethystbricksBlock extends FallingBlock {
	/**
	 * The codec ignores the properties it is given and always builds a block with the fixed
	 * properties from the constructor.
	 */
	public static final MapCodec<AmethystbricksBlock> CODEC = BlockBehaviour.simpleCodec(p -> new AmethystbricksBlock());

	@Override
	public MapCodec<AmethystbricksBlock> codec() {
		return CODEC;
	}

	public AmethystbricksBlock() {
		// Hardness 5 and blast resistance 10.
		super(BlockBehaviour.Properties.of().sound(SoundType.GRAVEL).strength(5f, 10f));
	}

	@Override
	public int getLightBlock(BlockState state, BlockGetter worldIn, BlockPos pos) {
		// 15 is the maximum, so the block absorbs all light in every state.
		return 15;
	}
}
