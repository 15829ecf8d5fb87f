// Stand-in for Minecraft's interface net.minecraft.server.packs.resources.ResourceProvider: finds a resource by its id.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
    Optional<Resource> getResource(ResourceLocation location);
}
