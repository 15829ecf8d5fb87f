package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GPU Grass Renderer - thin facade over ProceduralGrassRenderer.
 *
 * API:
 * - init() - Marks the renderer initialized and logs once
 * - render(PoseStack, Matrix4f, float) - Render procedural grass
 */
public final class GPUGrassRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger("GPUGrassRenderer");

    /**
     * A plain static flag. Only init and cleanup touch it, and render does not check it.
     */
    private static boolean initialized = false;

    private GPUGrassRenderer() {}

    /**
     * Initialize the renderer. Only the first call has an effect.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        LOGGER.info("[GPUGrass] Initialized (using ProceduralGrassRenderer backend)");
    }

    /**
     * Render grass if procedural grass is enabled.
     * Delegates to ProceduralGrassRenderer.
     *
     * @param poseStack Current pose stack with model transforms
     * @param projectionMatrix Projection matrix
     * @param partialTick Partial tick for interpolation
     */
    public static void render(PoseStack poseStack, Matrix4f projectionMatrix, float partialTick) {
        // The top pose of the stack is passed on. With grass disabled nothing is drawn and no
        // cache is cleared.
        if (!ClientConfig.safe(ClientConfig.ENABLE_PROCEDURAL_GRASS, true)) return;

        ProceduralGrassRenderer.render(
            poseStack.last().pose(),
            projectionMatrix,
            partialTick,
            null
        );
    }

    /**
     * Clear cached grass data.
     */
    public static void clearCache() {
        ProceduralGrassRenderer.clearCache();
    }

    /**
     * Cleanup resources.
     */
    public static void cleanup() {
        // Also resets initialized, so a later init logs again.
        clearCache();
        initialized = false;
    }
}
