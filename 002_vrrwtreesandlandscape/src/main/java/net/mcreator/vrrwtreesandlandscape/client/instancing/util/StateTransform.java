/*
 * Builds a per-block model matrix: a translation to the block's integer position, then at most one
 * rotation taken from the block state's horizontal facing or, failing that, its axis property.
 * Each rotation pivots around the block's center, so the rotated model stays inside its own cell.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.util;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.joml.Matrix4f;

/**
 * Compute per-instance model matrices from BlockState properties.
 * Handles common MCreator/vanilla block states for axis/facing/slab.
 */
public final class StateTransform {
    private StateTransform() {}

    /**
     * Transforms compose right to left on vertices: a local vertex is shifted by -0.5, rotated,
     * shifted back by +0.5, then moved to (x, y, z).
     */
    public static Matrix4f modelFor(BlockState state, int x, int y, int z) {
        Matrix4f m = new Matrix4f().translation(x, y, z);

        // Horizontal facing → Y axis rotation
        float rotY = 0.0f;
        if (state.hasProperty((Property) BlockStateProperties.HORIZONTAL_FACING)) {
            Direction f = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            // Example: a block facing WEST gets rotY 90, so it turns 90 degrees about the vertical
            // line through (x+0.5, z+0.5).
            switch (f) {
                case NORTH -> rotY = 180.0f;
                case SOUTH -> rotY = 0.0f;
                case WEST  -> rotY = 90.0f;
                case EAST  -> rotY = -90.0f;
                default -> rotY = 0.0f;
            }
        } else if (state.hasProperty((Property) BlockStateProperties.AXIS)) {
            // Axis X → rotate around Z by +90; Z → around X by +90
            Direction.Axis a = state.getValue(BlockStateProperties.AXIS);
            // Only the X and Z axes rotate; Y-axis blocks keep the plain translation, and rotY
            // stays 0 in this branch.
            if (a == Direction.Axis.X) m.translate(0.5f, 0.5f, 0.5f).rotateZ((float)Math.toRadians(90.0)).translate(-0.5f, -0.5f, -0.5f);
            else if (a == Direction.Axis.Z) m.translate(0.5f, 0.5f, 0.5f).rotateX((float)Math.toRadians(90.0)).translate(-0.5f, -0.5f, -0.5f);
        }

        if (rotY != 0.0f) {
            m.translate(0.5f, 0f, 0.5f).rotateY((float)Math.toRadians(rotY)).translate(-0.5f, 0f, -0.5f);
        }

        // Slabs: bottom slabs get a zero offset
        if (state.hasProperty((Property) BlockStateProperties.SLAB_TYPE)) {
            SlabType t = state.getValue(BlockStateProperties.SLAB_TYPE);
            if (t.name().equalsIgnoreCase("bottom")) {
                m.translate(0.0f, 0.0f, 0.0f);
            }
        }

        return m;
    }
}
