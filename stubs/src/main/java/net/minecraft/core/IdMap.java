// Stand-in for Minecraft's interface net.minecraft.core.IdMap: values numbered by raw id.
package net.minecraft.core;

public interface IdMap<T> extends Iterable<T> {
    /** The value's id, or -1 when it has none. */
    int getId(T value);

    T byId(int id);

    int size();
}
