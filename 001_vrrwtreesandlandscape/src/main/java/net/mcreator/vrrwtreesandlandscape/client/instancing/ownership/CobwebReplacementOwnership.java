package net.mcreator.vrrwtreesandlandscape.client.instancing.ownership;

import net.mcreator.vrrwtreesandlandscape.client.SectionRebuildCoordinator;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.CobwebBlockRegistry;
import net.minecraft.client.renderer.ShaderInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Decides whether cobwebs are drawn by the replacement shader or left to Vanilla.
///
/// The renderer has exactly two modes:
///
/// 1. a complete replacement uniform set was found: the replacement shader owns the cobwebs;
/// 2. the uniform check failed or a replacement render failed: Vanilla owns the blocks.
///
/// Every change of mode clears the tracked cobweb positions where needed and requests a section rebuild.
public final class CobwebReplacementOwnership {
    private static final Logger LOGGER = LoggerFactory.getLogger("CobwebOwnership");

    private static final String[] REQUIRED_UNIFORMS = {
            "uWebTime",
            "uCameraRelative",
            "uSwayAmount",
            "uFadeStart",
            "uFadeEnd",
            "uDithered"
    };

    /**
     * Volatile, so a write from one thread is seen by the next read of isReplacementReady on
     * another without locking.
     */
    private static volatile boolean shaderGenerationReady;

    private CobwebReplacementOwnership() {
    }

    /// Checks that the shader exposes every required replacement uniform and applies the matching ownership mode.
    ///
    /// Returns false when the shader is missing or any required replacement uniform is absent.
    public static boolean onRegisterShader(ShaderInstance shader) {
        // Collects the names of absent uniforms; a null shader records "<shader>" so the check can
        // never pass without a shader.
        StringBuilder missing = new StringBuilder();
        if (shader != null) {
            for (String name : REQUIRED_UNIFORMS) {
                if (shader.getUniform(name) == null) {
                    if (!missing.isEmpty()) {
                        missing.append(", ");
                    }
                    missing.append(name);
                }
            }
        } else {
            missing.append("<shader>");
        }

        boolean ready = missing.isEmpty();
        shaderGenerationReady = ready;

        // Tracked positions are dropped only on failure; a successful check keeps them for the
        // replacement shader.
        if (!ready) {
            CobwebBlockRegistry.clearPositionsPreservingLoadedChunks();
        }

        // Failure takes the urgent rebuild request and success the ordinary one.
        if (ready) {
            requestOwnershipRebuild();
        } else {
            requestUrgentOwnershipRebuild();
        }

        if (ready) {
            LOGGER.info("[Web] Replacement ownership ready");
        } else {
            LOGGER.error("[Web] Missing required replacement uniforms: {}", missing);
        }

        return ready;
    }

    public static void clearForReload() {
        // Ownership stays with Vanilla until the next onRegisterShader call finds every uniform.
        shaderGenerationReady = false;
        CobwebBlockRegistry.clearPositionsPreservingLoadedChunks();
        requestOwnershipRebuild();
    }

    public static boolean isReplacementReady() {
        return shaderGenerationReady;
    }

    public static void onRenderFailure() {
        // The error is logged only on the change from ready, so repeated failures do not repeat
        // it, while clearing and the rebuild request still happen every time.
        boolean wasReady = shaderGenerationReady;
        shaderGenerationReady = false;
        CobwebBlockRegistry.clearPositionsPreservingLoadedChunks();
        requestUrgentOwnershipRebuild();
        if (wasReady) {
            LOGGER.error("[Web] Replacement render failed; returning ownership to Vanilla");
        }
    }

    public static void onRegistrationFailed() {
        shaderGenerationReady = false;
        CobwebBlockRegistry.clearPositionsPreservingLoadedChunks();
        requestUrgentOwnershipRebuild();
    }

    public static void requestOwnershipRebuild() {
        SectionRebuildCoordinator.request(4);
    }

    private static void requestUrgentOwnershipRebuild() {
        SectionRebuildCoordinator.requestUrgent(4);
    }
}
