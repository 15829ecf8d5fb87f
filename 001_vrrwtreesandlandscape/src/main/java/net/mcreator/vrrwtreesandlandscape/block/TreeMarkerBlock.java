/*
 * Defines an invisible tree root marker whose block state holds a variant from 0 to 7, a wood
 * type, a procedural flag and a collision schema flag. Its outline and collision shapes come from
 * TreeCollisionLayout.rootShape, and collision is dropped while the objanim proxy takes over this
 * position. On the server, placement registers schema-state markers with
 * ObjanimTreeCollisionBridge and unregisters other states. Removal unregisters the tree and
 * deletes its owned segments unless an objanim chop controller replaces it. The block is never
 * rendered and lets light through.
 */
package net.mcreator.vrrwtreesandlandscape.block;

import net.mcreator.vrrwtreesandlandscape.compat.ObjanimTreeCollisionBridge;
import net.mcreator.vrrwtreesandlandscape.world.tree.TreeCollisionLayout;
import net.mcreator.vrrwtreesandlandscape.world.tree.TreeControllerPlacement;
import net.mcreator.vrrwtreesandlandscape.world.tree.TreeWoodType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class TreeMarkerBlock extends Block {
	/**
	 * Inclusive range, so eight variants from 0 to 7.
	 */
	public static final IntegerProperty VARIANT = IntegerProperty.create("variant", 0, 7);
	public static final EnumProperty<TreeWoodType> WOOD_TYPE =
			EnumProperty.create("wood_type", TreeWoodType.class);
	public static final BooleanProperty PROCEDURAL =
			BooleanProperty.create("procedural");
	public static final BooleanProperty COLLISION_SCHEMA =
			BooleanProperty.create("collision_schema");
	private static final VoxelShape EMPTY_SHAPE = Shapes.empty();
	/**
	 * Block.box works in sixteenths of a block, so this is a one-pixel cube at the centre of the
	 * bottom face.
	 */
	private static final VoxelShape SELECTION_SHAPE = Block.box(7.5, 0, 7.5, 8.5, 1, 8.5);

	public TreeMarkerBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// A new marker starts as an oak variant 0, not procedural and not in schema state.
		registerDefaultState(this.stateDefinition.any()
				.setValue(VARIANT, 0)
				.setValue(WOOD_TYPE, TreeWoodType.OAK)
				.setValue(PROCEDURAL, false)
				.setValue(COLLISION_SCHEMA, false));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(VARIANT, WOOD_TYPE, PROCEDURAL, COLLISION_SCHEMA);
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return targetShape(state);
	}

	@Override
	public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// objanim 代理接管碰撞时，本方块不再提供碰撞。
		if (level instanceof Level concreteLevel
				&& ObjanimTreeCollisionBridge.isProxySuppressed(concreteLevel, pos, context)) {
			return Shapes.empty();
		}
		// Otherwise collision is the root shape, which can be empty so entities pass through while
		// targetShape still gives a pick box.
		return TreeCollisionLayout.rootShape(state);
	}

	// 根部形状为空时回落到中心的小选择框，保证仍可瞄准。
	private static VoxelShape targetShape(BlockState state) {
		VoxelShape root = TreeCollisionLayout.rootShape(state);
		return root.isEmpty() ? SELECTION_SHAPE : root;
	}

	@Override
	public VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// An empty visual shape gives the marker no visual footprint, even though it can still be
		// targeted.
		return EMPTY_SHAPE;
	}

	@Override
	protected VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) {
		return targetShape(state);
	}

	@Override
	public RenderShape getRenderShape(BlockState state) {
		// INVISIBLE skips the block model, so the marker is never drawn by the block renderer.
		return RenderShape.INVISIBLE;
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
	public boolean skipRendering(BlockState state, BlockState adjacentState, Direction direction) {
		return true;
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
		super.onPlace(state, level, pos, oldState, movedByPiston);
		// Bridge registration happens only on the server.
		if (!level.isClientSide) {
			// A non-schema state is unregistered on every placement, including state changes
			// within this block.
			if (!TreeCollisionLayout.isSchemaState(state)) {
				ObjanimTreeCollisionBridge.removeTree(level, pos);
			} else if (!oldState.is(state.getBlock())) {
				ObjanimTreeCollisionBridge.registerTree(level, pos, state);
			}
		}
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
		// Pure state changes of the same block keep the bridge entry; only a switch to another
		// block unregisters it.
		if (!state.is(newState.getBlock())) {
			ObjanimTreeCollisionBridge.removeTree(level, pos);
		}
		// 被 objanim 的砍树控制器替换时保留树段，否则一并清除。
		if (!state.is(newState.getBlock()) && !isObjanimChopController(newState)) {
			// The segments are found from the old state, because the new state no longer describes
			// the tree.
			TreeControllerPlacement.removeOwnedSegments(level, pos, state);
		}
		// The parent removal runs after the cleanup, while the old state is still at hand.
		super.onRemove(state, level, pos, newState, movedByPiston);
	}

	private static boolean isObjanimChopController(BlockState state) {
		// The controller is recognised by its registry id, with namespace objanim and path
		// axe_chopped_block, not by its class.
		ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		return "objanim".equals(id.getNamespace()) && "axe_chopped_block".equals(id.getPath());
	}

	@Override
	public boolean isOcclusionShapeFullBlock(BlockState state, BlockGetter level, BlockPos pos) {
		return false;
	}

	@Override
	public int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
		// 0 lets light pass through unchanged, matching the skylight and shading overrides.
		return 0;
	}
}
