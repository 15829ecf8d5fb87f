// Stand-in for Minecraft's interface net.minecraft.world.level.block.EntityBlock: a block whose states hold a
// block entity.
package net.minecraft.world.level.block;

/**
 * Empty here; Minecraft's interface asks for newBlockEntity.
 */
public interface EntityBlock {
}
