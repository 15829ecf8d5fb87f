package net.mcreator.vrrwtreesandlandscape.client.compat.embeddium;

import net.mcreator.vrrwtreesandlandscape.client.instancing.InstancedConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.InstancedRegistry;
import net.mcreator.vrrwtreesandlandscape.client.instancing.LodDecider;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.embeddedt.embeddium.api.render.chunk.BlockRenderContext;
import org.embeddedt.embeddium.impl.render.chunk.compile.ChunkBuildBuffers;
import org.embeddedt.embeddium.impl.render.chunk.compile.pipeline.BlockRenderer;
import org.embeddedt.embeddium.impl.render.chunk.terrain.material.Material;
import org.embeddedt.embeddium.impl.render.chunk.vertex.builder.ChunkMeshBufferBuilder;
import org.embeddedt.embeddium.impl.render.chunk.vertex.format.ChunkVertexEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin for Embeddium BlockRenderer to:
 * 1. PBR/Metallic effects (two-layer color+glitter system via vertex color encoding)
 * 2. Water/lava marking via vertex color encoding
 * 3. Instanced mesh registration
 * 4. Skipping default rendering of fire and cobwebs (volumetric fire, cluster webs)
 *
 * Uses vertex color bits [24-31] with sentinel 0xE0 to encode PBR effects.
 *
 * Encoding format:
 *   Byte 0: Red    = (effectColor & 3) << 6 | (glitterColor & 7) << 3
 *   Byte 1: Green  = effectIntensity << 3 | 7
 *   Byte 2: Blue   = glitterIntensity << 3 | 7
 *   Byte 3: Alpha  = 0xE0 (sentinel) | (effectMode * 4 + glitterMode) << 1 | (effectColor >> 2)
 *
 * IMPORTANT: Mixin callbacks are NOT synchronized!
 * Embeddium uses multi-threaded chunk building, so we use ThreadLocal to store
 * per-thread state instead of instance fields.
 */
@Mixin(value = BlockRenderer.class, remap = false)
public class EmbeddiumBlockRendererMixin {

    @Unique
    private static final Logger VRRW$LOGGER = LoggerFactory.getLogger("EmbeddiumBlockRendererMixin");

    /**
     * Only paces the log: with the % 10000 == 1 test, it logs the 1st, 10001st, 20001st
     * registration, and so on.
     */
    @Unique
    private static int VRRW$DEBUG_COUNTER = 0;

    // ThreadLocal to store current block's PBR settings per-thread (not shared between chunk build threads)
    @Unique
    private static final ThreadLocal<PbrMetallicManager.BlockPbrSettings> vrrw$metallicSettings =
            ThreadLocal.withInitial(() -> null);

    // ThreadLocal to track if block was added to instancing registry
    @Unique
    private static final ThreadLocal<Boolean> vrrw$instancingAdded =
            ThreadLocal.withInitial(() -> false);

    // Block type for water/lava animation (mutually exclusive with PBR)
    // 0 = normal/PBR, 1 = water, 2 = lava
    @Unique
    private static final int VRRW$BLOCK_TYPE_NORMAL = 0;
    @Unique
    private static final int VRRW$BLOCK_TYPE_WATER = 1;
    @Unique
    private static final int VRRW$BLOCK_TYPE_LAVA = 2;

    // Alpha byte values for water/lava
    @Unique
    private static final int VRRW$ENCODED_WATER = 0xF8;  // 248
    @Unique
    private static final int VRRW$ENCODED_LAVA = 0xF9;   // 249

    // Current block type (water/lava/normal) - set in renderModel, used in writeGeometry
    @Unique
    private static final ThreadLocal<Integer> vrrw$blockType = ThreadLocal.withInitial(() -> VRRW$BLOCK_TYPE_NORMAL);

    // Config cache - updated once per frame
    @Unique
    private static volatile boolean vrrw$cachedInstEnabled = false;
    @Unique
    private static volatile boolean vrrw$cachedObjEnabled = false;
    /**
     * Starts at -1 so the first call always reads the config.
     */
    @Unique
    private static volatile long vrrw$cachedConfigFrame = -1;

    @Unique
    private static void vrrw$updateConfigCache() {
        // The client frame time is the cache key; the two instancing flags are re-read only when
        // it changes.
        long frame = net.minecraft.client.Minecraft.getInstance().getFrameTimeNs();
        if (frame != vrrw$cachedConfigFrame) {
            vrrw$cachedConfigFrame = frame;
            vrrw$cachedInstEnabled = ClientConfig.safe(ClientConfig.ENABLE_INSTANCING, false);
            vrrw$cachedObjEnabled = ClientConfig.safe(ClientConfig.ENABLE_OBJ_INSTANCING, false);
        }
    }

    @Shadow
    private ChunkVertexEncoder.Vertex[] vertices;

    /**
     * Runs before Embeddium emits any quad for the block, so the thread-local state set here is
     * what vrrw$redirectPush reads for this block on the same thread.
     */
    @Inject(method = "renderModel", at = @At("HEAD"), cancellable = true)
    private void vrrw$onRenderModelStart(BlockRenderContext ctx, ChunkBuildBuffers buffers, CallbackInfo ci) {
        try {
            BlockState state = ctx.state();
            BlockPos pos = ctx.pos();

            // === VOLUMETRIC EFFECTS ===
            // Cancel default rendering for blocks we'll render volumetrically
            if (ClientConfig.safe(ClientConfig.ENABLE_VOLUMETRIC_FIRE, true)
                    && (state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE))) {
                // Cancelling emits no geometry, so the volumetric fire renderer is the only thing
                // drawing it. With the flag off, vanilla fire renders normally.
                ci.cancel();
                return;
            }

            if (ClientConfig.safe(ClientConfig.ENABLE_CLUSTER_WEBS, true)
                    && state.is(Blocks.COBWEB)) {
                // Same for cobwebs when cluster webs are enabled.
                ci.cancel();
                return;
            }

            // === WATER/LAVA ANIMATION ===
            // Water/Lava and PBR are mutually exclusive in two-layer system
            // Water/Lava use special alpha values (0xF8/0xF9)
            if (state.is(Blocks.WATER)) {
                vrrw$blockType.set(VRRW$BLOCK_TYPE_WATER);
            } else if (state.is(Blocks.LAVA)) {
                vrrw$blockType.set(VRRW$BLOCK_TYPE_LAVA);
            } else {
                // Must be reset for every other block, or a water or lava mark from an earlier
                // block on this thread would re-tint its vertices.
                vrrw$blockType.set(VRRW$BLOCK_TYPE_NORMAL);
            }

            // === INSTANCING ===
            // Check enable flags (cached per frame for performance)
            vrrw$updateConfigCache();
            // Cleared before the checks so a previous block's registration does not carry over.
            vrrw$instancingAdded.set(false);

            // Both the instancing and the OBJ-instancing flags must be on.
            if (vrrw$cachedInstEnabled && vrrw$cachedObjEnabled) {
                ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                if (InstancedConfig.isInstancingEnabled(blockId)) {
                    InstancedConfig.Band band = LodDecider.bandFor(pos);

                    // Registering does not cancel the normal chunk geometry; positions culled by
                    // density are simply left out of the registry.
                    if (!LodDecider.shouldCullByDensity(pos, band)) {
                        ResourceLocation meshId = InstancedConfig.getMeshForBlock(blockId);

                        // Debug logging
                        VRRW$DEBUG_COUNTER++;
                        if (VRRW$DEBUG_COUNTER % 10000 == 1) {
                            VRRW$LOGGER.info("[EmbeddiumMixin] ADDING to registry: {} at {} meshId={}", blockId, pos, meshId);
                        }

                        InstancedRegistry.add(null, meshId, ctx.world(), pos, state, band, 1f);
                        vrrw$instancingAdded.set(true);
                    }
                }
            }

            // === PBR/METALLIC ===
            if (!ClientConfig.safe(ClientConfig.ENABLE_PBR_METALLIC, false)) {
                // Null makes the push redirect write vertices unchanged. Water and lava marks are
                // already set above, so they still apply with PBR off.
                vrrw$metallicSettings.set(null);
                return;
            }

            ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            // Settings are looked up by the full registry id string, for example
            // "minecraft:iron_block".
            PbrMetallicManager.BlockPbrSettings settings = PbrMetallicManager.getSettings(blockId.toString());

            // Always set (even if null) to reset ThreadLocal values
            vrrw$metallicSettings.set(settings);

        } catch (Exception e) {
            // Any failure falls back to a plain render: no PBR, no water or lava mark, and not
            // recorded as instanced.
            vrrw$metallicSettings.set(null);
            vrrw$blockType.set(VRRW$BLOCK_TYPE_NORMAL);
            vrrw$instancingAdded.set(false);
        }
    }

    /**
     * Clear thread-local state after block rendering completes.
     */
    @Inject(method = "renderModel", at = @At("RETURN"))
    private void vrrw$onRenderModelEnd(BlockRenderContext ctx, ChunkBuildBuffers buffers, CallbackInfo ci) {
        // Chunk-build threads are reused, so state is cleared here to keep it from reaching the
        // next block's geometry.
        vrrw$metallicSettings.set(null);
        vrrw$blockType.set(VRRW$BLOCK_TYPE_NORMAL);
        vrrw$instancingAdded.set(false);
    }

    @Unique private static long vrrw$lastLogTime = 0;

    /**
     * Redirect the push() call to inject vertex color encoding for water, lava and PBR/metallic blocks.
     */
    @Redirect(
            method = "writeGeometry",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/embeddedt/embeddium/impl/render/chunk/vertex/builder/ChunkMeshBufferBuilder;push([Lorg/embeddedt/embeddium/impl/render/chunk/vertex/format/ChunkVertexEncoder$Vertex;Lorg/embeddedt/embeddium/impl/render/chunk/terrain/material/Material;)V"
            )
    )
    private void vrrw$redirectPush(ChunkMeshBufferBuilder buffer, ChunkVertexEncoder.Vertex[] verts, Material material) {
        // Water and lava take precedence, so their vertices never receive PBR encoding.
        int blockType = vrrw$blockType.get();

        // Handle water animation (sentinel alpha 0xF8, preserve RGB)
        if (blockType == VRRW$BLOCK_TYPE_WATER) {
            for (ChunkVertexEncoder.Vertex v : verts) {
                // Only the alpha byte changes; for example, 0xFF3F76E4 becomes 0xF83F76E4.
                v.color = (v.color & 0x00FFFFFF) | 0xF8000000; // sentinel + keep biome RGB
            }
            // Returning here skips the PBR branch entirely.
            buffer.push(verts, material);
            return;
        }

        // Handle lava animation (sentinel alpha 0xF9, preserve RGB)
        if (blockType == VRRW$BLOCK_TYPE_LAVA) {
            for (ChunkVertexEncoder.Vertex v : verts) {
                v.color = (v.color & 0x00FFFFFF) | 0xF9000000; // sentinel + keep biome RGB
            }
            buffer.push(verts, material);
            return;
        }

        // Handle PBR/METALLIC effects
        PbrMetallicManager.BlockPbrSettings settings = vrrw$metallicSettings.get();

        // With both modes 0, the settings have no effect and the vertices are pushed untouched.
        // Example: effectMode 2 and glitterMode 1 give combinedMode 9. With color 5, alpha is 0xE0
        // | 9<<1 | 5>>2 = 0xE0 | 0x12 | 0x1 = 0xF3. The three fields occupy separate bits, so
        // alpha stays within 0xE0–0xFF.
        if (settings != null && (settings.effectMode != 0 || settings.glitterMode != 0)) {
            // Encode PBR effect as vertex color
            // Alpha: SENTINEL | (effectMode << 3) | (glitterMode << 1) | (effectColor >> 2)

            // Combined mode (4-bit): effectMode (2) | glitterMode (2)
            int combinedMode = (settings.effectMode & 0x3) * 4 + (settings.glitterMode & 0x3);

            // Base color (3-bit): primarily from effectColor
            int baseColor = (settings.color & 0x07);

            // Glitter color (3-bit): for glitter overlay
            int glitterColor = (settings.glitterColor & 0x07);

            // Encode alpha = SENTINEL | (combinedMode << 1) | (baseColor >> 2)
            int encodedAlpha = 0xE0
                    | (combinedMode << 1)
                    | (baseColor >> 2);

            // Encode effect intensity (5-bit resolution)
            float clampedIntensity = Math.min(settings.intensity, 2.0f);
            // Intensity 0–2 maps onto 0–31, and anything above 2 saturates at 31. For example, 1.0
            // gives round(15.5) = 16, stored in green as 16<<3 | 7 = 0x87.
            int effectIntensity5bit = Math.round((clampedIntensity / 2.0f) * 31.0f) & 0x1F;

            // Encode glitter intensity (5-bit resolution)
            float clampedGlitterIntensity = Math.min(settings.glitterIntensity, 2.0f);
            // Same scaling for glitter intensity, which is stored in blue.
            int glitterIntensity5bit = Math.round((clampedGlitterIntensity / 2.0f) * 31.0f) & 0x1F;

            // Color is packed as ABGR, so red lands in the low byte. Red holds glitterColor in
            // bits 5–3 and the low two bits of color in bits 7–6; bit 2 of color went into alpha.
            // Every vertex in verts gets identical values.
            for (ChunkVertexEncoder.Vertex v : verts) {
                // Byte 0: Red = glitterColor (3-bit at bits 5-3)
                //         + low 2 bits of baseColor (at bits 7-6)
                int r = ((glitterColor & 0x7) << 3) | ((baseColor & 0x3) << 6);
                // Byte 1: Green = effectIntensity << 3 | 7
                int g = (effectIntensity5bit << 3) | 0x7;
                // Byte 2: Blue = glitterIntensity << 3 | 7
                int b = (glitterIntensity5bit << 3) | 0x7;
                // Byte 3: Alpha = encoded metallic value (0xE0 - 0xFF)
                int a = encodedAlpha;

                // ABGR format (little-endian)
                v.color = (a << 24) | (b << 16) | (g << 8) | r;
            }
        }

        // Push to buffer (with or without PBR encoding)
        buffer.push(verts, material);
    }
}
