/*
 * Intercepts vanilla's per-quad write so that blocks whose id has instancing enabled are reported
 * once per block to InstancedRegistry, and their vanilla quads can be dropped. Config flags are
 * re-read only when the frame time changes. Per-thread caches keep the last position, state, id
 * and flags, so all quads of one block share a single decision. The first quad of a block picks an
 * LOD band, may cull the block by density, and otherwise registers it with its mesh id, sprite and
 * light. Later quads are cancelled if the block was culled, or when suppression is on and a mesh
 * for it is cached.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Optional;

import net.mcreator.vrrwtreesandlandscape.client.instancing.InstancedConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.InstancedRegistry;
import net.mcreator.vrrwtreesandlandscape.client.instancing.LodDecider;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.MeshCache;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelBlockRenderer.class)
public abstract class ModelBlockRendererMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("ModelBlockRendererMixin");
    /**
     * This is a plain static counter whose only use is to log every 10000th registry add.
     */
    private static int DEBUG_COUNTER = 0;

    // Cheap TL cache keyed by BlockPos to avoid re-querying IDs/flags for every quad
    private static final ThreadLocal<BlockPos> TL_LAST_POS       = ThreadLocal.withInitial(() -> BlockPos.ZERO);
    /**
     * These are ThreadLocals, so each thread calling putQuadData keeps its own notion of the
     * current block.
     */
    private static final ThreadLocal<ResourceLocation> TL_LAST_ID = ThreadLocal.withInitial(() -> null);
    private static final ThreadLocal<Boolean> TL_LAST_ENABLED    = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Boolean> TL_ADDED           = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<Boolean> TL_CULLED          = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<BlockState> TL_LAST_STATE   = ThreadLocal.withInitial(() -> null);
    
    // Config cache updated once per frame
    private static volatile boolean cachedInstEnabled = false;
    private static volatile boolean cachedObjEnabled = false;
    private static volatile boolean cachedVanillaSuppression = false;
    private static volatile long cachedConfigFrame = -1;
    
    /**
     * getFrameTimeNs serves as a frame key: the three flags are read again only when that value
     * differs from the last one seen.
     */
    private static void updateConfigCache() {
        long frame = Minecraft.getInstance().getFrameTimeNs();
        if (frame != cachedConfigFrame) {
            cachedConfigFrame = frame;
            cachedInstEnabled = ClientConfig.safe(ClientConfig.ENABLE_INSTANCING, false);
            cachedObjEnabled = ClientConfig.safe(ClientConfig.ENABLE_OBJ_INSTANCING, false);
            cachedVanillaSuppression = ClientConfig.safe(ClientConfig.ENABLE_VANILLA_SUPPRESSION, false);
        }
    }
    
    /**
     * Coordinates are compared by value because the caller may pass a reused mutable position. An
     * immutable copy is stored so later changes to that object cannot alter the cache. A new block
     * is recognised only when its position or its state identity differs from the last call on
     * this thread, and that resets the added and culled flags.
     */
    private static void updateBlockCache(BlockPos pos, BlockState state) {
        BlockPos last = TL_LAST_POS.get();
        if (last == null || last.getX() != pos.getX() || last.getY() != pos.getY() || last.getZ() != pos.getZ()
                || TL_LAST_STATE.get() != state) {
            TL_LAST_POS.set(pos.immutable());
            TL_LAST_STATE.set(state);
            TL_ADDED.set(Boolean.FALSE);
            TL_CULLED.set(Boolean.FALSE);
            // A block without a registry key gets a null id, which leaves it disabled.
            Optional<ResourceKey<Block>> keyOpt = state.getBlockHolder().unwrapKey();
            ResourceLocation id = keyOpt.map(k -> k.location()).orElse(null);
            TL_LAST_ID.set(id);
            TL_LAST_ENABLED.set(id != null && InstancedConfig.isInstancingEnabled(id));
        }
    }

    @Inject(method = "putQuadData", at = @At("HEAD"), cancellable = true)
    private void vrrw$captureAtHead(
            BlockAndTintGetter level,
            BlockState state,
            BlockPos pos,
            VertexConsumer vc,
            PoseStack.Pose pose,
            BakedQuad quad,
            float r, float g, float b, float a,
            int packedLight, int packedOverlay,
            int x, int y, int z,
            CallbackInfo ci) {

        // Fast gate
        updateConfigCache();
        // Both master flags are needed; otherwise the quad renders as vanilla and the block cache
        // is not touched.
        if (!cachedInstEnabled || !cachedObjEnabled) return;

        updateBlockCache(pos, state);
        if (!TL_LAST_ENABLED.get()) return;
        // Once a block is culled, every later quad of it is cancelled too.
        if (TL_CULLED.get()) {
            ci.cancel();
            return;
        }

        if (!TL_ADDED.get()) {
            TL_ADDED.set(Boolean.TRUE);
            ResourceLocation id = TL_LAST_ID.get();

            // Get LOD band for this block position
            InstancedConfig.Band band = LodDecider.bandFor(pos);

            // Density-based culling - skip some blocks in high-density areas
            if (LodDecider.shouldCullByDensity(pos, band)) {
                TL_CULLED.set(Boolean.TRUE);
                ci.cancel();
                return;
            }

            // Only this first quad supplies the sprite and light sent to the registry for the
            // whole block.
            TextureAtlasSprite spr = quad.getSprite();
            ResourceLocation meshId = InstancedConfig.getMeshForBlock(id);
            float light = lightFromQuad(quad);
            DEBUG_COUNTER++;
            if (DEBUG_COUNTER % 10000 == 1) {
                LOGGER.info("[Mixin] ADDING to registry: {} at {} meshId={}", id, pos, meshId);
            }
            InstancedRegistry.add(spr, meshId, level, pos, state, band, light);
        }

        // Vanilla suppression when config enabled and mesh exists
        if (cachedVanillaSuppression) {
            // The check runs on every quad of an enabled block. Blocks whose mesh is not in
            // MeshCache keep their vanilla geometry.
            ResourceLocation meshId = InstancedConfig.getMeshForBlock(TL_LAST_ID.get());
            if (MeshCache.get(meshId) != null) {
                ci.cancel();
            }
        }
    }

    /**
     * Takes the larger of the block and sky fields at each vertex, averages them over the four
     * vertices and scales by 240. For example, 240, 240, 120 and 120 average to 180, which gives
     * 0.75. The result is clamped to 0..1, and any error returns 1.
     */
    private static float lightFromQuad(BakedQuad q) {
        // Average both block and sky light from the four verts.
        // Quad vertex layout (8 ints):
        // [0..2] XYZ, [3] RGBA, [4..5] UV, [6] Lightmap(u16 block | u16 sky << 16), [7] normal
        try {
            int[] vertices = q.getVertices();
            int sum = 0;
            int count = 0;

            for (int i = 0; i < 4; i++) {
                int base = i * 8;
                int lightData = vertices[base + 6];

                int blockLight = lightData & 0xFFFF;
                int skyLight = (lightData >>> 16) & 0xFFFF;

                // Use max of block and sky light (0-240 each)
                int maxLight = Math.max(blockLight, skyLight);
                sum += maxLight;
                count++;
            }

            float avg = count > 0 ? (float) sum / (float) count : 240f;
            return Math.max(0f, Math.min(1f, avg / 240f));
        } catch (Throwable t) {
            // Graceful fallback
            return 1.0f;
        }
    }
}
