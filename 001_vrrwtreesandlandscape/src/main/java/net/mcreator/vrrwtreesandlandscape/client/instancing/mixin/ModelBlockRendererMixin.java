/*
 * Hooks block tessellation to route quads away from vanilla chunk output. At the head of each
 * tesselateBlock it refreshes a once-per-frame config snapshot and a per-thread record of the
 * current block, and opens the exact-OBJ capture context that the return hook closes. Each
 * putQuadData call offers the quad to exact-OBJ capture first; otherwise, for instancing-enabled
 * blocks, the first quad either marks the block culled by density LOD or registers it with
 * InstancedRegistry, and later quads are cancelled when culled or when vanilla suppression finds a
 * cached mesh.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.vrrwtreesandlandscape.client.instancing.HighPolyCutoutObjCatalog;
import net.mcreator.vrrwtreesandlandscape.client.instancing.InstancedConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.InstancedRegistry;
import net.mcreator.vrrwtreesandlandscape.client.instancing.LodDecider;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ExactCutoutObjRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.MeshCache;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin into ModelBlockRenderer to capture quads for instanced blocks.
 * Strategy:
 * - Cache per-BlockPos the block id and whether it's enabled ONCE (ThreadLocal)
 * - In putQuadData @HEAD, decide fast and cancel vanilla for captured quads
 */
@Mixin(ModelBlockRenderer.class)
public abstract class ModelBlockRendererMixin {

    // ---- Thread-local caches (no mutable static capture) ----
    @Unique private static final ThreadLocal<BlockPos> TL_LAST_POS = ThreadLocal.withInitial(() -> BlockPos.ZERO);
    /**
     * Id of the block last seen by updateBlockCache; null when the state's block holder has no
     * registry key.
     */
    @Unique private static final ThreadLocal<ResourceLocation> TL_LAST_ID = new ThreadLocal<>();
    /**
     * Whether quads of the current block take the instancing path: instancing is enabled for its
     * id and the block is allowed in the legacy batch.
     */
    @Unique private static final ThreadLocal<Boolean> TL_LAST_ENABLED = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * Set once the first quad of the current block has been handled, so the block is added to
     * InstancedRegistry or culled only once.
     */
    @Unique private static final ThreadLocal<Boolean> TL_ADDED = ThreadLocal.withInitial(() -> Boolean.FALSE);
    @Unique private static final ThreadLocal<BlockState> TL_LAST_STATE = new ThreadLocal<>();
    /**
     * Set when density LOD dropped the current block; its later quads are cancelled without asking
     * LodDecider again.
     */
    @Unique private static final ThreadLocal<Boolean> TL_CULLED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    // ---- Config snapshot cached once per frame ----
    @Unique private static volatile boolean cachedInstEnabled;
    @Unique private static volatile boolean cachedObjEnabled;
    @Unique private static volatile boolean cachedVanillaSuppression;
    /**
     * Frame time of the last snapshot; -1 forces a read on the first call. Until then the three
     * flags above are false.
     */
    @Unique private static volatile long cachedConfigFrame = -1;

    @Unique
    private static void updateConfigCache() {
        // Minecraft.getFrameTimeNs() serves as the frame key: the ClientConfig values are reread
        // only when it changes, so blocks tessellated within one frame share one snapshot.
        long frame = Minecraft.getInstance().getFrameTimeNs();
        if (frame == cachedConfigFrame) return;
        cachedConfigFrame = frame;
        cachedInstEnabled = ClientConfig.safe(ClientConfig.ENABLE_INSTANCING, true);
        cachedObjEnabled = ClientConfig.safe(ClientConfig.ENABLE_OBJ_INSTANCING, true);
        cachedVanillaSuppression = ClientConfig.safe(ClientConfig.ENABLE_VANILLA_SUPPRESSION, true);
    }

    @Unique
    private static void updateBlockCache(BlockPos pos, BlockState state) {
        BlockPos last = TL_LAST_POS.get();
        // A hit needs equal coordinates and the very same BlockState instance; consecutive calls
        // for one position and state on a thread keep TL_ADDED and TL_CULLED, so the block is not
        // registered twice.
        if (last != null && last.getX() == pos.getX() && last.getY() == pos.getY() && last.getZ() == pos.getZ()
                && TL_LAST_STATE.get() == state) {
            return;
        }
        // immutable() stores a position that a caller reusing a mutable BlockPos cannot change
        // afterwards.
        TL_LAST_POS.set(pos.immutable());
        TL_LAST_STATE.set(state);
        // A new block starts with no registration and no cull.
        TL_ADDED.set(Boolean.FALSE);
        TL_CULLED.set(Boolean.FALSE);

        ResourceLocation id = state.getBlockHolder().unwrapKey().map(k -> k.location()).orElse(null);
        TL_LAST_ID.set(id);

        boolean enabled = id != null && InstancedConfig.isInstancingEnabled(id);
        // Some high-poly OBJ blocks are kept out of the legacy instanced batch path.
        TL_LAST_ENABLED.set(enabled && HighPolyCutoutObjCatalog.mayUseLegacyInstancedBatch(id));
    }

    /** Refresh the per-thread block cache and open the exact-OBJ capture context for this block. */
    @Inject(
        method = "tesselateBlock(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/client/resources/model/BakedModel;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;ZLnet/minecraft/util/RandomSource;JILnet/neoforged/neoforge/client/model/data/ModelData;Lnet/minecraft/client/renderer/RenderType;)V",
        at = @At("HEAD")
    )
    private void vrrw$beginBlock(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos,
                                 PoseStack poseStack, VertexConsumer consumer, boolean useCache,
                                 RandomSource random, long seed, int packedLight,
                                 ModelData modelData, RenderType renderType, CallbackInfo ci) {
        // Config is refreshed here because the putQuadData hook reads cachedInstEnabled and the
        // other flags without refreshing them.
        updateConfigCache();
        updateBlockCache(pos, state);
        ExactCutoutObjRenderer.beginBlock(level, model, state, pos, modelData, renderType);
    }

    @Inject(
        method = "tesselateBlock(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/client/resources/model/BakedModel;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;ZLnet/minecraft/util/RandomSource;JILnet/neoforged/neoforge/client/model/data/ModelData;Lnet/minecraft/client/renderer/RenderType;)V",
        at = @At("RETURN")
    )
    private void vrrw$endBlock(BlockAndTintGetter level, BakedModel model, BlockState state, BlockPos pos,
                               PoseStack poseStack, VertexConsumer consumer, boolean useCache,
                               RandomSource random, long seed, int packedLight,
                               ModelData modelData, RenderType renderType, CallbackInfo ci) {
        ExactCutoutObjRenderer.endBlock();
    }

    /** Exact OBJ cutout capture runs first; otherwise the block may be registered for instancing and vanilla output suppressed. */
    @Inject(
        method = "putQuadData",
        at = @At("HEAD"),
        cancellable = true
    )
    private void vrrw$captureAtHead(BlockAndTintGetter level, BlockState state, BlockPos pos, VertexConsumer consumer,
                                    PoseStack.Pose pose, BakedQuad bakedQuad,
                                    float b0, float b1, float b2, float b3,
                                    int l0, int l1, int l2, int l3,
                                    int packedOverlay, CallbackInfo ci) {
        // A quad taken by exact-OBJ capture is not emitted by vanilla and skips the instancing
        // path entirely.
        if (ExactCutoutObjRenderer.tryCaptureQuad(bakedQuad, b0, b1, b2, b3, l0, l1, l2, l3, level, state, pos)) {
            ci.cancel();
            return;
        }
        
        // Blocks outside instancing fall through to vanilla untouched.
        if (!cachedInstEnabled || !cachedObjEnabled || !TL_LAST_ENABLED.get()) return;
        if (TL_CULLED.get()) {
            ci.cancel();
            return;
        }
        
        // Only the first quad of a block registers it, so its sprite and light stand for the whole
        // block.
        if (!TL_ADDED.get()) {
            TL_ADDED.set(Boolean.TRUE);

            ResourceLocation id = TL_LAST_ID.get();

            // The LOD band chosen from the position feeds both the density cull and the registry
            // entry.
            InstancedConfig.Band band = LodDecider.bandFor(pos);

            // Density LOD: drop some instanced blocks at far distance
            if (LodDecider.shouldCullByDensity(pos, band)) {
                TL_CULLED.set(Boolean.TRUE);
                ci.cancel();
                return;
            }

            TextureAtlasSprite sprite = bakedQuad.getSprite();

            ResourceLocation meshId = InstancedConfig.getMeshForBlock(id);

            // Light comes from this first quad's four packed vertex values.
            float light = lightFromPackedVertices(l0, l1, l2, l3);
            InstancedRegistry.add(sprite, meshId, level, pos, state, band, light);
        }

        // Vanilla suppression: skip vanilla when the instanced mesh is available
        if (cachedVanillaSuppression) {
            ResourceLocation meshId = InstancedConfig.getMeshForBlock(TL_LAST_ID.get());
            if (MeshCache.get(meshId) != null) {
                ci.cancel();
            }
        }
    }

    /**
     * Turns four packed lightmap values into a 0..1 brightness: each vertex contributes the larger
     * of its two 16-bit halves, the four are summed and divided by 960. Example: halves 0x50 and
     * 0xF0 give 240 for a vertex; four such vertices sum to 960, giving 1.0. If every vertex peaks
     * at 120, the result is 480/960 = 0.5. The clamp caps larger inputs at 1.
     */
    @Unique
    private static float lightFromPackedVertices(int l0, int l1, int l2, int l3) {
        // Unpack the two 16-bit lightmap coords from each vertex and take max
        int b0 = Math.max((l0 & 0xFFFF), ((l0 >>> 16) & 0xFFFF));
        int b1 = Math.max((l1 & 0xFFFF), ((l1 >>> 16) & 0xFFFF));
        int b2 = Math.max((l2 & 0xFFFF), ((l2 >>> 16) & 0xFFFF));
        int b3 = Math.max((l3 & 0xFFFF), ((l3 >>> 16) & 0xFFFF));

        float avg = (b0 + b1 + b2 + b3) * (1f / 960f); // average, normalize
        // clamp
        return Math.max(0f, Math.min(1f, avg));
    }
}
