// Stand-in for Minecraft's interface net.minecraft.server.packs.resources.IoSupplier: opens something that may fail
// with an I/O error.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
