// Stand-in for Minecraft's class net.minecraft.core.registries.BuiltInRegistries: the game's registries,
// in the order the loader fills them.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BuiltInRegistries {
    public static final MappedRegistry<MappedRegistry<?>> REGISTRY = new MappedRegistry<>(ResourceKey.createRegistryKey(
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("root")));
    /**
     * Plain and empty here; the game's block, item and entity type registries are defaulted,
     * answering an unknown id with air or pig, not null.
     */
    public static final Registry<Block> BLOCK = create(Registries.BLOCK);
    public static final Registry<Item> ITEM = create(Registries.ITEM);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.CREATIVE_MODE_TAB);
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE);

    private static <T> MappedRegistry<T> create(ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        REGISTRY.register(key.location(), registry);
        return registry;
    }
}
