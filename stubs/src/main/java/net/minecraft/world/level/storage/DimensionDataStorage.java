// Stand-in for Minecraft's class net.minecraft.world.level.storage.DimensionDataStorage: a level's saved data by
// name, kept with the level while the server runs (saved as NBT tags, which a later load reads back).
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() { };
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> saved = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag tag = saved.get(name);
            data = tag != null ? factory.deserializer().apply(tag, REGISTRIES) : factory.constructor().get();
            cache.put(name, data);
        }
        return (T) data;
    }

    /** The data saved so far, as tags by name. */
    public Map<String, CompoundTag> savedData() {
        return Map.copyOf(saved);
    }

    /** Saves the dirty data as tags. */
    public void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                // Dirty is never cleared here, so each save rewrites the data; Minecraft clears it
                // after saving.
                saved.put(name, data.save(new CompoundTag(), REGISTRIES));
            }
        });
    }
}
