// Stand-in for Minecraft's class net.minecraft.world.inventory.InventoryMenu: the player's inventory screen; here only
// the id of the block texture atlas it names.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;

public class InventoryMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
}
