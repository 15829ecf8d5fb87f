// Stand-in for NeoForge's class net.neoforged.neoforge.client.ChunkRenderTypeSet: the chunk layers a block model is
// drawn in.
package net.neoforged.neoforge.client;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;

/**
 * Iterates layers in the order they were given, unlike NeoForge, whose set follows the game's
 * chunk layer order.
 */
public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Collection<RenderType> types) {
        this.types = new LinkedHashSet<>(types);
    }

    public static ChunkRenderTypeSet of(RenderType... types) {
        return new ChunkRenderTypeSet(List.of(types));
    }

    public static ChunkRenderTypeSet of(Collection<RenderType> types) {
        return new ChunkRenderTypeSet(types);
    }

    public boolean contains(RenderType type) {
        return types.contains(type);
    }

    public boolean isEmpty() {
        return types.isEmpty();
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }
}
