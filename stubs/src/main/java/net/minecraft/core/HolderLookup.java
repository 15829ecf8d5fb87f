// Stand-in for Minecraft's interface net.minecraft.core.HolderLookup: lookups of registry entries; Provider is
// handed to saving and loading.
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {
    }
}
