// Stand-in for Minecraft's class net.minecraft.world.item.CreativeModeTabs: the vanilla creative tabs the mod
// names, registered under their ids (their vanilla items are not part of this host).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> SPAWN_EGGS = register("spawn_eggs", "itemGroup.spawnEggs");

    private static ResourceKey<CreativeModeTab> register(String id, String title) {
        ResourceLocation location = ResourceLocation.withDefaultNamespace(id);
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, location, CreativeModeTab.builder()
                .title(Component.translatable(title)).icon(() -> ItemStack.EMPTY).displayItems((parameters, output) -> { }).build());
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, location);
    }
}
