/*
 * A decorative flower that breaks instantly, has no collision and is destroyed when pushed.
 * ObjBlockShapes may supply its outline shape for a given state.
 */
package net.mcreator.vrrwtreesandlandscape.block;

import net.mcreator.vrrwtreesandlandscape.world.shape.ObjBlockShapes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Oxeyedaisy1Block extends FlowerBlock {
	public Oxeyedaisy1Block() {
		// FlowerBlock is given the speed effect with a duration value of 100. The properties set a
		// plant map color, grass sounds, zero break time and no collision.
		super(MobEffects.MOVEMENT_SPEED, 100, BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).instabreak().noCollission().pushReaction(PushReaction.DESTROY));
	}

	/**
	 * Uses the ObjBlockShapes shape when one is returned; on null it falls back to FlowerBlock's
	 * own outline.
	 */
	@Override
	public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		VoxelShape obj = ObjBlockShapes.shapeOverride(state);
		return obj != null ? obj : super.getShape(state, world, pos, context);
	}
}
