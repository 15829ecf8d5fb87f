// Stand-in for Minecraft's class net.minecraft.server.packs.resources.MultiPackResourceManager: the resource manager
// over a list of packs, the last one on top.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;

public class MultiPackResourceManager implements ResourceManager, AutoCloseable {
    private final List<PackResources> packs;

    public MultiPackResourceManager(List<PackResources> packs) {
        this.packs = List.copyOf(packs);
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        // Ignores pack filters; in the game a higher pack's filter can hide lower packs' copies.
        for (int i = packs.size() - 1; i >= 0; i--) {
            IoSupplier<java.io.InputStream> stream = packs.get(i).getResource(location);
            if (stream != null) {
                return Optional.of(new Resource(packs.get(i), stream));
            }
        }
        return Optional.empty();
    }

    @Override
    public List<Resource> getResourceStack(ResourceLocation location) {
        List<Resource> stack = new ArrayList<>();
        for (PackResources pack : packs) {
            IoSupplier<java.io.InputStream> stream = pack.getResource(location);
            if (stream != null) {
                stack.add(new Resource(pack, stream));
            }
        }
        return stack;
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
        // Orders by the full "namespace:path" text; the game's tree map uses the location's own
        // order, path first.
        Map<ResourceLocation, Resource> found = new TreeMap<>(java.util.Comparator.comparing(ResourceLocation::toString));
        for (PackResources pack : packs) {
            for (String namespace : pack.getNamespaces()) {
                pack.listResources(namespace, folder, (id, stream) -> {
                    if (filter.test(id)) found.put(id, new Resource(pack, stream));
                });
            }
        }
        return found;
    }

    @Override
    public Stream<PackResources> listPacks() {
        return packs.stream();
    }

    @Override
    public void close() {
        packs.forEach(PackResources::close);
    }
}
