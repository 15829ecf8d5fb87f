// Stand-in for Minecraft's class net.minecraft.server.packs.PathPackResources: a resource pack read from a folder
// (or a jar's root) that holds assets/<namespace>/...
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final String packId;
    private final Path root;

    public PathPackResources(String packId, Path root) {
        this.packId = packId;
        this.root = root;
    }

    @Override
    public String packId() {
        return packId;
    }

    private Path assetPath(String namespace, String path) {
        return root.resolve("assets").resolve(namespace).resolve(path);
    }

    @Override
    public IoSupplier<InputStream> getResource(ResourceLocation location) {
        Path file = assetPath(location.getNamespace(), location.getPath());
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override
    public void listResources(String namespace, String folder, BiConsumer<ResourceLocation, IoSupplier<InputStream>> output) {
        Path base = assetPath(namespace, "");
        Path start = assetPath(namespace, folder);
        if (!Files.isDirectory(start)) {
            return;
        }
        try (Stream<Path> files = Files.walk(start)) {
            // A file name that a location forbids throws here; the game logs such a file and skips
            // it.
            files.filter(Files::isRegularFile).sorted().forEach(file -> output.accept(
                    ResourceLocation.fromNamespaceAndPath(namespace, base.relativize(file).toString().replace('\\', '/')),
                    () -> Files.newInputStream(file)));
        } catch (IOException e) {
            // The game logs this failure instead of throwing.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public java.util.Set<String> getNamespaces() {
        java.util.Set<String> namespaces = new java.util.TreeSet<>();
        Path assets = root.resolve("assets");
        if (Files.isDirectory(assets)) {
            try (Stream<Path> entries = Files.list(assets)) {
                // Adds any folder; the game skips names that are not valid namespaces.
                entries.filter(Files::isDirectory).forEach(dir -> namespaces.add(dir.getFileName().toString().replace("/", "")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return namespaces;
    }
}
