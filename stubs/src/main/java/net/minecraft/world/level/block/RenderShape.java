// Stand-in for Minecraft's enum net.minecraft.world.level.block.RenderShape: how a block is drawn: not at all, as
// its block model, or by a block-entity renderer.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    ENTITYBLOCK_ANIMATED,
    MODEL
}
