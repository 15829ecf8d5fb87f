// Stand-in for Minecraft's class net.minecraft.world.level.block.state.properties.BlockStateProperties: the
// shared block state properties.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");
}
