/*
 * Caches one cutout RenderType per texture, built on first request through the lifecycle map, and
 * prunes the cache when a new atlas is published. cutout returns null while the texture or static
 * shader is missing, so callers must skip drawing. onAtlasPublished marks the new texture active
 * at once on the calling thread; removal then runs on the render thread, where clearRetired keeps
 * only the active entry.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Lazy per-texture RenderType cache for static tree cutouts. */
public final class TreeStaticRenderType {
    private static final TreeStaticRenderTypeLifecycle<ResourceLocation, RenderType> TYPES =
            new TreeStaticRenderTypeLifecycle<>();

    private TreeStaticRenderType() {}

    public static RenderType cutout(ResourceLocation texture) {
        if (texture == null || TreeCutoutShaders.getStatic() == null) return null;
        return TYPES.getOrCreate(texture, TreeStaticRenderType::create);
    }

    static void onAtlasPublished(ResourceLocation current, ResourceLocation previous) {
        // Published before the deferred removal, so clearRetired spares the current atlas.
        // retire(previous) removes nothing if previous equals current.
        TYPES.publishActive(current);
        runOnRenderThread(() -> {
            // Drop the previous atlas and every other entry except the active one.
            TYPES.retire(previous);
            TYPES.clearRetired();
        });
    }

    public static void retire(ResourceLocation texture) {
        if (texture == null) return;
        runOnRenderThread(() -> TYPES.retire(texture));
    }

    public static void clear() {
        runOnRenderThread(TYPES::clearRetired);
    }

    private static void runOnRenderThread(Runnable action) {
        // Off the render thread, the action is queued with recordRenderCall and runs later, so the
        // removals complete after this returns.
        if (RenderSystem.isOnRenderThread()) action.run();
        else RenderSystem.recordRenderCall(action::run);
    }

    /**
     * Position, texture UV0 and lightmap UV2 only, with no colour or normal; the UV2 element feeds
     * the LIGHTMAP state below.
     */
    static final VertexFormat FORMAT = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION)
            .add("UV0", VertexFormatElement.UV0)
            .add("UV2", VertexFormatElement.UV2)
            .build();

    private static RenderType create(ResourceLocation texture) {
        // The buffer size is 786432 bytes, with crumbling and upload sorting off. Every texture
        // shares this name and differs only in its texture state, and the shader supplier is read
        // when the type is applied.
        return RenderType.create("vrrw_tree_static_cutout",
                FORMAT, VertexFormat.Mode.QUADS, 786432, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(new RenderStateShard.ShaderStateShard(TreeCutoutShaders::getStatic))
                        .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                        .setCullState(RenderStateShard.NO_CULL)
                        .setLightmapState(RenderStateShard.LIGHTMAP)
                        .setTransparencyState(RenderStateShard.NO_TRANSPARENCY)
                        .createCompositeState(false));
    }
}
