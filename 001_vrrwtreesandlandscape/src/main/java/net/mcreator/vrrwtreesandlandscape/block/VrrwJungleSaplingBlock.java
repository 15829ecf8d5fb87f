/*
 * Declares a sapling block backed by TreeGrower.JUNGLE, so that grower decides which tree grows.
 */
package net.mcreator.vrrwtreesandlandscape.block;

import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** Grows the vanilla jungle tree feature, which TreeFeatureMixin turns into a VRRW tree. */
public class VrrwJungleSaplingBlock extends SaplingBlock {
	/**
	 * randomTicks drives SaplingBlock's natural growth stages. noCollission and instabreak let
	 * players walk through it and break it at once, and a piston push destroys it.
	 */
	public VrrwJungleSaplingBlock() {
		super(TreeGrower.JUNGLE, BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollission().randomTicks().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY));
	}
}
