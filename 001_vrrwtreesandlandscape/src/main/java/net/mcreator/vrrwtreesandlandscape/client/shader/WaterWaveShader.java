/*
 * Tracks the mod's water_waves shader instance, whether it exposes every name in
 * REQUIRED_UNIFORMS, and a flag set around translucent terrain drawing. Registration stores the
 * instance even when uniforms are missing and logs the comma-separated missing names, so getShader
 * can be non-null while isAvailable is false. Both registration and reload request a marker
 * section rebuild from PbrSolidShader. isRenderingWater is true only while the flag is set, the
 * shader is fully available and RendererCompat allows the vanilla terrain pipeline.
 */
package net.mcreator.vrrwtreesandlandscape.client.shader;

import net.mcreator.vrrwtreesandlandscape.client.compat.RendererCompat;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the registered water wave shader.
 */
public final class WaterWaveShader {
    private static final Logger LOGGER = LoggerFactory.getLogger("WaterWaves");
    private static final String[] REQUIRED_UNIFORMS = {
        "uVrrwAnimTicks", "uSunDir", "uCameraPos",
        "uWaterWaveSpeed", "uWaterWaveHeight", "uWaterReflectionStrength",
        "uWaterColorMode", "uWaterClarity",
        "uWaterfallActive", "uWaterfallFlowSpeed", "uWaterfallMaxDistance",
        "uFoamIntensity", "uFoamScale", "uFoamSpeed", "uFoamDensity",
        "uFoamFrequency", "uFoamLayers", "uFoamType", "uFoamEdgeSharpness",
        "uFoamLayer1Intensity", "uFoamLayer2Intensity",
        "uFoamLayer3Intensity", "uFoamLayer4Intensity",
        "uFoamLayer1Async", "uFoamLayer2Async",
        "uFoamLayer3Async", "uFoamLayer4Async"
    };
    
    /**
     * Volatile fields give visibility of writes across threads without locking.
     */
    private static volatile ShaderInstance SHADER;
    private static volatile boolean uniformsReady;
    private static volatile boolean renderingWater = false;
    
    /**
     * Called when shader is registered
     */
    public static void onRegisterShader(ShaderInstance shader, ResourceLocation id) {
        if (shader == null || id == null) return;
        
        if (!"vrrw_trees_and_landscape".equals(id.getNamespace())) return;
        if (!"water_waves".equals(id.getPath())) return;
        
        StringBuilder missing = new StringBuilder();
        for (String name : REQUIRED_UNIFORMS) {
            if (shader.getUniform(name) == null) {
                // The separator goes before every name except the first, giving for example
                // "uSunDir, uFoamType".
                if (!missing.isEmpty()) {
                    missing.append(", ");
                }
                missing.append(name);
            }
        }

        final boolean ready = missing.isEmpty();
        uniformsReady = ready;
        // Stored whatever the readiness, so callers that need working uniforms must check
        // isAvailable.
        SHADER = shader;
        PbrSolidShader.requestMarkerSectionRebuild();
        if (ready) {
            LOGGER.info("[WaterWaves] Shader registered successfully");
        } else {
            LOGGER.error("[WaterWaves] Shader {} is missing required uniforms: {}", id, missing);
        }
    }

    public static void clearForReload() {
        SHADER = null;
        uniformsReady = false;
        // Clearing the flag keeps isRenderingWater false until the next translucent pass sets it
        // again.
        renderingWater = false;
        PbrSolidShader.requestMarkerSectionRebuild();
    }
    
    public static ShaderInstance getShader() {
        return SHADER;
    }
    
    public static boolean isAvailable() {
        return SHADER != null && uniformsReady;
    }
    
    public static void setRenderingWater(boolean value) {
        renderingWater = value;
    }
    
    public static boolean isRenderingWater() {
        // All three conditions are rechecked on each call, so clearing the shader or losing
        // pipeline support turns this false even while the flag is still set.
        return renderingWater
            && isAvailable()
            && RendererCompat.canUseVanillaTerrainPipeline();
    }
}
