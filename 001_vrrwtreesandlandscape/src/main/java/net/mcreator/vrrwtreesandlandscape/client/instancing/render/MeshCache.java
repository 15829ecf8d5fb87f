/*
 * Caches meshes by resource location and loads them only on the render thread. A call from another
 * thread gets null and queues at most one load per key through PENDING, so a later call finds the
 * mesh in CACHE. Loading prefers a baked standalone model derived from the OBJ path and falls back
 * to parsing the OBJ file.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;

/**
 * Caches ObjMesh by model ResourceLocation.
 */
public final class MeshCache {
    /**
     * Only the render-thread path in get enforces this bound; the deferred load inserts without
     * checking size.
     */
    private static final int MAX_CACHE_SIZE = 256;
    private static final Map<ResourceLocation, ObjMesh> CACHE = new ConcurrentHashMap<>();
    private static final Set<ResourceLocation> PENDING = ConcurrentHashMap.newKeySet();

    public static ObjMesh get(ResourceLocation loc) {
        ObjMesh m = CACHE.get(loc);
        if (m != null) return m;

        if (!RenderSystem.isOnRenderThread()) {
            // add returns false while a load for this key is already queued, so repeated misses
            // queue nothing more.
            if (PENDING.add(loc)) {
                RenderSystem.recordRenderCall(() -> loadOnRenderThread(loc));
            }
            // Null means not loaded yet, so callers must handle it.
            return null;
        }

        m = load(loc);
        if (m == null) return null;
        if (CACHE.size() >= MAX_CACHE_SIZE) {
            // Remove one arbitrary entry (simple bounded cache)
            java.util.Iterator<ResourceLocation> iter = CACHE.keySet().iterator();
            if (iter.hasNext()) {
                iter.next();
                iter.remove();
            }
        }
        CACHE.put(loc, m);
        return m;
    }

    private static void loadOnRenderThread(ResourceLocation loc) {
        // A render-thread get may have loaded this key meanwhile, but PENDING must still be
        // cleared.
        if (CACHE.containsKey(loc)) {
            PENDING.remove(loc);
            return;
        }
        ObjMesh m = load(loc);
        if (m != null) {
            CACHE.put(loc, m);
        }
        // Cleared even when loading fails, so the next off-thread miss queues a retry.
        PENDING.remove(loc);
    }

    public static void clear() {
        CACHE.clear();
        PENDING.clear();
    }

    private static ObjMesh load(ResourceLocation loc) {
        String path = loc.getPath();
        if (path.contains("models/instancing/")) {
            return ObjMesh.load(loc);
        }

        String prefix = null;
        String kind = null;
        if (path.contains("models/block/")) {
            prefix = "models/block/";
            kind = "block/";
        } else if (path.contains("models/blocks/")) {
            prefix = "models/blocks/";
            kind = "block/";
        } else if (path.contains("models/item/")) {
            prefix = "models/item/";
            kind = "item/";
        }

        // Prefer the baked standalone model; fall back to parsing the OBJ file
        if (path.endsWith(".obj") && prefix != null) {
            int idx = path.indexOf(prefix);
            // For "models/block/oak.obj" the name is "oak" and the base is "block/oak" in the same
            // namespace.
            String name = path.substring(idx + prefix.length(), path.length() - ".obj".length());
            ResourceLocation base = ResourceLocation.fromNamespaceAndPath(loc.getNamespace(), kind + name);
            try {
                ModelResourceLocation mrl = ModelResourceLocation.standalone(base);
                BakedModel model = Minecraft.getInstance().getModelManager().getModel(mrl);
                // The missing model means nothing is registered under that name, so the OBJ parse
                // below is used.
                if (model != null && model != Minecraft.getInstance().getModelManager().getMissingModel()) {
                    ObjMesh m = BakedModelMesh.build(model);
                    if (m != null) return m;
                }
            } catch (Throwable ignored) {
            }
        }

        // Also reached for paths outside the known model folders and for paths not ending in
        // ".obj".
        return ObjMesh.load(loc);
    }
}
