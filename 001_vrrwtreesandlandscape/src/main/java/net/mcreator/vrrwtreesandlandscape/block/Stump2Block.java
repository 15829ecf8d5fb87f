/*
 * A walk-through wooden plant block that can hold water. A WATERLOGGED state is set on placement
 * from the fluid at the target cell. While it is true, the block reports still water as its fluid
 * and schedules water ticks on every neighbour update. Placement also needs a procedure check on
 * the cell above the ground, and ObjBlockShapes may override the outline.
 */
package net.mcreator.vrrwtreesandlandscape.block;

import net.mcreator.vrrwtreesandlandscape.procedures.Stump2AdditionalPlacinggrowthConditionProcedure;
import net.mcreator.vrrwtreesandlandscape.world.shape.ObjBlockShapes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Stump2Block extends FlowerBlock implements SimpleWaterloggedBlock {
	/**
	 * The vanilla waterlogged flag, added to the state definition below; SimpleWaterloggedBlock's
	 * bucket handling works through this property.
	 */
	public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

	public Stump2Block() {
		// Speed effect with duration value 100; wood map color and sounds, instabreak, no
		// collision, destroyed when pushed.
		super(MobEffects.MOVEMENT_SPEED, 100, BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD).instabreak().noCollission().pushReaction(PushReaction.DESTROY));
		// Safe to set here because the Block constructor already built stateDefinition through
		// createBlockStateDefinition, which includes WATERLOGGED.
		this.registerDefaultState(this.stateDefinition.any().setValue(WATERLOGGED, false));
	}

	@Override
	public boolean mayPlaceOn(BlockState groundState, BlockGetter worldIn, BlockPos pos) {
		boolean additionalCondition = true;
		if (worldIn instanceof LevelAccessor world) {
			int x = pos.getX();
			// pos is the ground, so the procedure is asked about the block's own cell one above
			// it.
			int y = pos.getY() + 1;
			int z = pos.getZ();
			additionalCondition = Stump2AdditionalPlacinggrowthConditionProcedure.execute(world, x, y, z);
		}
		return super.mayPlaceOn(groundState, worldIn, pos) && additionalCondition;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(WATERLOGGED);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// True only for water source fluid; Fluids.WATER differs from flowing water, so placing
		// into a flowing stream gives false.
		boolean flag = context.getLevel().getFluidState(context.getClickedPos()).getType() == Fluids.WATER;
		return super.getStateForPlacement(context).setValue(WATERLOGGED, flag);
	}

	@Override
	public FluidState getFluidState(BlockState state) {
		// A waterlogged stump reports a still, non-falling water source; otherwise it reports the
		// inherited fluid state.
		return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
	}

	@Override
	public BlockState updateShape(BlockState state, Direction facing, BlockState facingState, LevelAccessor world, BlockPos currentPos, BlockPos facingPos) {
		if (state.getValue(WATERLOGGED)) {
			// Schedules a water tick after the water's tick delay so the held water can spread
			// into neighbours that changed.
			world.scheduleTick(currentPos, Fluids.WATER, Fluids.WATER.getTickDelay(world));
		}
		return super.updateShape(state, facing, facingState, world, currentPos, facingPos);
	}

	/**
	 * Returns the ObjBlockShapes outline when present, else FlowerBlock's.
	 */
	@Override
	public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		VoxelShape obj = ObjBlockShapes.shapeOverride(state);
		return obj != null ? obj : super.getShape(state, world, pos, context);
	}
}
