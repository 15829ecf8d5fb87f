// Stand-in for Minecraft's interface net.minecraft.core.Holder: holds a registry value.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }
}
