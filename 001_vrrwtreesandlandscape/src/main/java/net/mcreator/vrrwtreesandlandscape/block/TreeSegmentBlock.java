/*
 * Defines an invisible tree segment block, bound to one wood type, whose collision_id state picks
 * its shape from TreeCollisionLayout.segmentShape. Collision is dropped while the objanim proxy
 * takes over the tree that owns this segment, found through TreeCollisionLayout.findController. A
 * cheap per-level check runs first, so the controller lookup happens only when at least one tree
 * is suppressed. The block is never rendered and lets skylight pass.
 */
package net.mcreator.vrrwtreesandlandscape.block;

import net.mcreator.vrrwtreesandlandscape.compat.ObjanimTreeCollisionBridge;
import net.mcreator.vrrwtreesandlandscape.world.tree.TreeCollisionLayout;
import net.mcreator.vrrwtreesandlandscape.world.tree.TreeWoodType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class TreeSegmentBlock extends Block {
	/**
	 * The range is inclusive, giving 257 ids from 0 to 256, and new blocks start at id 0.
	 */
	public static final IntegerProperty COLLISION_ID =
			IntegerProperty.create("collision_id", 0, 256);
	private final TreeWoodType woodType;

	public TreeSegmentBlock(BlockBehaviour.Properties properties, TreeWoodType woodType) {
		super(properties);
		// Null becomes OAK, so getShapeForState never passes a null wood type to the layout.
		this.woodType = woodType == null ? TreeWoodType.OAK : woodType;
		registerDefaultState(this.stateDefinition.any().setValue(COLLISION_ID, 0));
	}

	/** 未指定树种时按橡木处理。 */
	public TreeSegmentBlock(BlockBehaviour.Properties properties) {
		this(properties, TreeWoodType.OAK);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(COLLISION_ID);
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
			CollisionContext context) {
		return getShapeForState(state);
	}

	@Override
	public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
			CollisionContext context) {
		// 所属树的控制器被 objanim 代理接管时，树段不再提供碰撞。
		if (level instanceof Level concreteLevel
				&& ObjanimTreeCollisionBridge.hasSuppressedTrees(concreteLevel, context)) {
			// A null result, meaning no controller was found, falls through to the normal segment
			// shape.
			BlockPos root = TreeCollisionLayout.findController(level, pos);
			if (root != null
					&& ObjanimTreeCollisionBridge.isProxySuppressed(concreteLevel, root, context)) {
				return Shapes.empty();
			}
		}
		return getShapeForState(state);
	}

	private VoxelShape getShapeForState(BlockState state) {
		// Each wood type has its own shape table, so the same collision_id can give different
		// shapes for different wood types.
		return TreeCollisionLayout.segmentShape(woodType, state.getValue(COLLISION_ID));
	}

	public TreeWoodType woodType() {
		return woodType;
	}

	@Override
	public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
		return true;
	}

	@Override
	public float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
		return 1.0f;
	}

	@Override
	public RenderShape getRenderShape(BlockState state) {
		// The segment is never drawn as a block model; only its shapes affect the world.
		return RenderShape.INVISIBLE;
	}
}
