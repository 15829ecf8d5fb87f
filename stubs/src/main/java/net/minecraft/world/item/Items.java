// Stand-in for Minecraft's class net.minecraft.world.item.Items: the vanilla items the mod names, registered
// under their ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Items {
    public static final Item POPPY = register("poppy");
    public static final Item PAINTING = register("painting");
    public static final Item NETHERITE_SHOVEL = register("netherite_shovel");
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe");
    public static final Item DIRT = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace("dirt"),
            new BlockItem(net.minecraft.world.level.block.Blocks.DIRT, new Item.Properties()));

    /**
     * Plain items only; Minecraft's poppy is a block item, its netherite tools tool items.
     */
    private static Item register(String id) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), new Item(new Item.Properties()));
    }
}
