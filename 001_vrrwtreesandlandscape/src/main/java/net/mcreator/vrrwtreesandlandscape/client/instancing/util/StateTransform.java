package net.mcreator.vrrwtreesandlandscape.client.instancing.util;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.joml.Matrix4f;

/**
 * Small state → placement helper.
 *
 * What it does:
 * - Translates by the given coords
 * - Rotates Y by HORIZONTAL_FACING when present
 * - Rotates Z/X by AXIS when present
 * - Leaves slab placement unchanged
 *
 */
public final class StateTransform {
	private StateTransform() {
	}

	/**
	 * Build a model matrix for the state, translated by x/y/z.
	 */
	public static Matrix4f modelFor(BlockState state, int x, int y, int z) {
		// translation() resets the matrix, so each call starts fresh at the block's corner.
		Matrix4f m = new Matrix4f().translation(x, y, z);

		float rotY = 0f;
		// HORIZONTAL_FACING takes precedence, so a state with both properties never gets the AXIS
		// rotation.
		if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
			Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
			// Facing to Y rotation in degrees
			rotY = switch (facing) {
				case NORTH -> 180f;
				case SOUTH -> 0f;
				case WEST -> 90f;
				case EAST -> -90f;
				default -> 0f;
			};
		} else if (state.hasProperty(BlockStateProperties.AXIS)) {
			Direction.Axis axis = state.getValue(BlockStateProperties.AXIS);
			if (axis == Direction.Axis.X) {
				// Rotation pivots on the block centre so the model stays in its cell. The X axis
				// turns about Z and the Z axis turns about X, while the Y axis stays upright.
				m.translate(0.5f, 0.5f, 0.5f).rotateZ((float) Math.toRadians(90)).translate(-0.5f, -0.5f, -0.5f);
			} else if (axis == Direction.Axis.Z) {
				m.translate(0.5f, 0.5f, 0.5f).rotateX((float) Math.toRadians(90)).translate(-0.5f, -0.5f, -0.5f);
			}
		}
		// Yaw pivots on the centre in X/Z only. SOUTH and the default branch add no rotation.
		if (rotY != 0f)
			m.translate(0.5f, 0f, 0.5f).rotateY((float) Math.toRadians(rotY)).translate(-0.5f, 0f, -0.5f);

		// Slab type tweak
		if (state.hasProperty(BlockStateProperties.SLAB_TYPE)) {
			SlabType type = state.getValue(BlockStateProperties.SLAB_TYPE);
			// bottom slabs keep the default position
			if (type.name().equalsIgnoreCase("bottom")) {
				m.translate(0f, 0f, 0f);
			}
		}

		return m;
	}
}
