// Stand-in for Minecraft's interface net.minecraft.core.Registry: entries by id, in registration order.
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    T get(ResourceLocation id);

    ResourceLocation getKey(T value);

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> keySet();

    int getId(T value);

    int size();

    java.util.stream.Stream<Holder.Reference<T>> holders();

    IdMap<Holder<T>> asHolderIdMap();

    Holder<T> wrapAsHolder(T value);

    /**
     * Casts to MappedRegistry, where the game casts to WritableRegistry; other implementations
     * throw ClassCastException here.
     */
    static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        ((MappedRegistry<? super T>) registry).register(id, value);
        return value;
    }
}
