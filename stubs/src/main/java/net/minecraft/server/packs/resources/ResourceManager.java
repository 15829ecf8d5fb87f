// Stand-in for Minecraft's interface net.minecraft.server.packs.resources.ResourceManager: the resources of the
// enabled packs, the later packs over the earlier ones.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;

public interface ResourceManager extends ResourceProvider {
    /** Every pack's copy of the resource, from the lowest pack to the top one. */
    List<Resource> getResourceStack(ResourceLocation location);

    /** The resources under the folder (in any namespace) whose id passes the filter, each the top pack's copy. */
    Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter);

    Stream<PackResources> listPacks();
}
