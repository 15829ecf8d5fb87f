// Stand-in for Minecraft's interface net.minecraft.server.packs.PackResources: one resource pack: its id and its
// client resources (assets/<namespace>/<path>).
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    String packId();

    /** Opens the asset, or null when this pack lacks it. */
    IoSupplier<InputStream> getResource(ResourceLocation location);

    /** The namespaces this pack has assets for. */
    java.util.Set<String> getNamespaces();

    /** Hands every asset under {@code assets/<namespace>/<folder>/} to the output. */
    void listResources(String namespace, String folder, BiConsumer<ResourceLocation, IoSupplier<InputStream>> output);

    @Override
    default void close() {
    }
}
