/*
 * Declares a wooden bench piece that turns to one of four horizontal facings, set so that its
 * front faces the placing player. Its outline and collision come from ObjBlockShapes when present.
 * Otherwise it uses a half-depth box that moves with the facing.
 */
package net.mcreator.vrrwtreesandlandscape.block;

import net.mcreator.vrrwtreesandlandscape.world.shape.ObjBlockShapes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Bench1leftBlock extends Block {
	/**
	 * Reuses the vanilla horizontal facing property, so only NORTH, SOUTH, EAST and WEST can
	 * occur.
	 */
	public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

	public Bench1leftBlock() {
		super(BlockBehaviour.Properties.of().sound(SoundType.WOOD).strength(1f, 10f).noOcclusion());
		// NORTH is the state used when no placement context chose a facing.
		this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		VoxelShape obj = ObjBlockShapes.shapeOverride(state);
		if (obj != null)
			return obj;
		// The box always lies on the side opposite the facing: facing north it fills z 6..14, the
		// south half.
		return switch (state.getValue(FACING)) {
			// Only SOUTH reaches default here, giving z 2..10, toward the north side.
			default -> box(2, 0, 2, 14, 8, 10);
			case NORTH -> box(2, 0, 6, 14, 8, 14);
			case EAST -> box(2, 0, 2, 10, 8, 14);
			case WEST -> box(6, 0, 2, 14, 8, 14);
		};
	}

	@Override
	public VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		VoxelShape obj = ObjBlockShapes.collisionOverride(state, world, pos, context);
		return obj != null ? obj : super.getCollisionShape(state, world, pos, context);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		// FACING must be declared here or the default state and placement state could not set it.
		builder.add(FACING);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// Facing is the opposite of where the player looks: a player looking east places it facing
		// west, so the outline is x 6..14.
		return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
	}
}
