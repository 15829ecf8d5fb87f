// Stand-in for Minecraft's class net.minecraft.core.MappedRegistry: a registry backed by ordered maps.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new java.util.HashMap<>();
    private final java.util.List<T> byRawId = new java.util.ArrayList<>();
    private final Map<T, Holder.Reference<T>> holders = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * Accepted at any time here, while the game's registry throws once it has been frozen.
     */
    public void register(ResourceLocation id, T value) {
        // Only a repeated id is rejected; the game's registry also rejects a value registered
        // twice, which here silently points that value's id and holder at the newer entry.
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        }
        byId.put(id, value);
        ids.put(value, id);
        byRawId.add(value);
        holders.put(value, new Holder.Reference<>(this, ResourceKey.create(key, id), value));
    }

    /** Adds entries to a tag, as the data packs' tag files do. */
    @SafeVarargs
    public final void bindTag(TagKey<T> tag, T... values) {
        Set<T> members = tags.computeIfAbsent(tag, key -> java.util.Collections.newSetFromMap(new IdentityHashMap<>()));
        members.addAll(java.util.Arrays.asList(values));
    }

    public boolean isInTag(TagKey<T> tag, T value) {
        Set<T> members = tags.get(tag);
        return members != null && members.contains(value);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public T get(ResourceLocation id) {
        return byId.get(id);
    }

    @Override
    public ResourceLocation getKey(T value) {
        return ids.get(value);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableCollection(byId.values()).iterator();
    }

    /** The entry's raw id: its place in registration order, or -1. */
    @Override
    public int getId(T value) {
        Holder.Reference<T> holder = holders.get(value);
        return holder == null ? -1 : byRawId.indexOf(value);
    }

    @Override
    public int size() {
        return byRawId.size();
    }

    @Override
    public java.util.stream.Stream<Holder.Reference<T>> holders() {
        return byRawId.stream().map(holders::get);
    }

    /** The entries' holders by raw id. */
    @Override
    public IdMap<Holder<T>> asHolderIdMap() {
        return new IdMap<>() {
            @Override
            public int getId(Holder<T> holder) {
                return MappedRegistry.this.getId(holder.value());
            }

            @Override
            public Holder<T> byId(int id) {
                return id >= 0 && id < byRawId.size() ? holders.get(byRawId.get(id)) : null;
            }

            @Override
            public int size() {
                return byRawId.size();
            }

            @Override
            public Iterator<Holder<T>> iterator() {
                return byRawId.stream().<Holder<T>>map(holders::get).iterator();
            }
        };
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = holders.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    java.util.stream.Stream<TagKey<T>> tagsOf(T value) {
        return tags.entrySet().stream().filter(entry -> entry.getValue().contains(value)).map(Map.Entry::getKey);
    }
}
