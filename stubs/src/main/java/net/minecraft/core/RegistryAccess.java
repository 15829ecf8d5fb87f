// Stand-in for Minecraft's interface net.minecraft.core.RegistryAccess: a level's registries: the built-in ones and
// those the data packs fill (here the biomes, plains only).
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

public interface RegistryAccess {
    /** The registries of this host's worlds. */
    RegistryAccess BUILTIN = new RegistryAccess() {
        private final MappedRegistry<Biome> biomes = biomes();

        private MappedRegistry<Biome> biomes() {
            MappedRegistry<Biome> registry = new MappedRegistry<>(Registries.BIOME);
            // Only plains is registered, while the game's biome registry holds every biome its
            // data packs define, so any other biome id reads as null here.
            registry.register(Biomes.PLAINS.location(), new Biome(new Biome.ClimateSettings(true, 0.8F, 0.4F)));
            return registry;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> java.util.Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            if (key.equals(Registries.BIOME)) {
                return java.util.Optional.of((Registry<E>) (Registry<?>) biomes);
            }
            return java.util.Optional.ofNullable((Registry<E>) BuiltInRegistries.REGISTRY.get(key.location()));
        }
    };

    <E> java.util.Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
}
