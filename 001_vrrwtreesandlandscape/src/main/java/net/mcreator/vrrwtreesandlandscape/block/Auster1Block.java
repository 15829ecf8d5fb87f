/*
 * Declares a stone prop built with noCollission. It still has an outline from ObjBlockShapes or a
 * fixed box, and gets solid collision only if ObjBlockShapes supplies one.
 */
package net.mcreator.vrrwtreesandlandscape.block;

import net.mcreator.vrrwtreesandlandscape.world.shape.ObjBlockShapes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Auster1Block extends Block {
	public Auster1Block() {
		// noCollission makes the inherited collision empty; the outline below stays for selection
		// and targeting.
		super(BlockBehaviour.Properties.of().sound(SoundType.STONE).strength(1f, 10f).noCollission().noOcclusion());
	}

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		VoxelShape obj = ObjBlockShapes.shapeOverride(state);
		if (obj != null)
			return obj;
		// Fallback outline in sixteenths: x 2..14, y 0..8, z 6..14, a half-height box on the south
		// side.
		return box(2, 0, 6, 14, 8, 14);
	}

	@Override
	public VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
		// With no OBJ collision, Block returns an empty shape here because noCollission was set,
		// so entities pass through.
		VoxelShape obj = ObjBlockShapes.collisionOverride(state, world, pos, context);
		return obj != null ? obj : super.getCollisionShape(state, world, pos, context);
	}
}
