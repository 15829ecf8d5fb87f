/*
 * Walk-through bush whose ground check is tightened by
 * Bush4bigAdditionalPlacinggrowthConditionProcedure, evaluated at the cell above the ground; both
 * tests must pass, and the outline comes from ObjBlockShapes when it has one.
 */
package net.mcreator.vrrwtreesandlandscape.block;

import net.mcreator.vrrwtreesandlandscape.procedures.Bush4bigAdditionalPlacinggrowthConditionProcedure;
import net.mcreator.vrrwtreesandlandscape.world.shape.ObjBlockShapes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Bush4bigBlock extends FlowerBlock {
	public Bush4bigBlock() {
		super(MobEffects.MOVEMENT_SPEED, 100, BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).sound(SoundType.GRASS).instabreak().noCollission().pushReaction(PushReaction.DESTROY));
	}

	@Override
	public boolean mayPlaceOn(BlockState groundState, BlockGetter worldIn, BlockPos pos) {
		boolean additionalCondition = true;
		// Only a LevelAccessor can be passed to the procedure; any other getter leaves the extra
		// condition at true.
		if (worldIn instanceof LevelAccessor world) {
			int x = pos.getX();
			// The incoming position is the ground, so y + 1 addresses the bush's own cell; ground
			// at y 100 gives y 101.
			int y = pos.getY() + 1;
			int z = pos.getZ();
			additionalCondition = Bush4bigAdditionalPlacinggrowthConditionProcedure.execute(world, x, y, z);
		}
		// Because the procedure ran first, it executes even when the inherited ground check
		// returns false.
		return super.mayPlaceOn(groundState, worldIn, pos) && additionalCondition;
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		VoxelShape obj = ObjBlockShapes.shapeOverride(state);
		return obj != null ? obj : super.getShape(state, world, pos, context);
	}
}
