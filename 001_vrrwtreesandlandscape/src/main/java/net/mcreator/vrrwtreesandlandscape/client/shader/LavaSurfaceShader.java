/*
 * Keeps, for each registered pbr_solid or pbr_solid_material shader instance in the mod's
 * namespace, the eight lava uniforms it exposes. It pushes the current FrameConfigCache lava
 * values into them just before that shader draws. Registration stores a Binding only when every
 * uniform name resolves, and clearForReload empties the map, so shaders must register again after
 * a reload. Uploads happen only when the cache's solid snapshot serial differs from the one last
 * written to that binding.
 */
package net.mcreator.vrrwtreesandlandscape.client.shader;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.IdentityHashMap;
import java.util.Map;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.FrameConfigCache;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lava surface shader module.
 *
 * <p>Records which {@code pbr_solid} / {@code pbr_solid_material} shader instances
 * carry the lava uniforms and uploads them when that shader becomes active,
 * reading exclusively from {@link FrameConfigCache}.</p>
 */
public final class LavaSurfaceShader {

    private static final Logger LOGGER = LoggerFactory.getLogger("LavaSurfaceShader");
    private static final String[] NAMES = {
        "uLavaFlowSpeed", "uLavaGlowIntensity", "uLavaCrustAmount", "uLavaCrackWidth",
        "uLavaEmbersEnabled", "uLavaEmbersIntensity", "uLavaSparksEnabled", "uLavaSparksIntensity"
    };

    /**
     * Keyed by object identity rather than equals, so each ShaderInstance object has its own
     * uniform handles and upload serial.
     */
    private static final Map<ShaderInstance, Binding> BINDINGS = new IdentityHashMap<>();

    private LavaSurfaceShader() {}

    public static void onRegisterShader(ShaderInstance registered, ResourceLocation id) {
        RenderSystem.assertOnRenderThread();
        if (registered == null || id == null) return;
        if (!"vrrw_trees_and_landscape".equals(id.getNamespace())) return;
        String path = id.getPath();
        if (!("pbr_solid".equals(path) || "pbr_solid_material".equals(path))) return;

        // Uniform slots follow NAMES order, and prepareForApply indexes them by that order; for
        // example, index 4 is uLavaEmbersEnabled.
        Uniform[] uniforms = new Uniform[NAMES.length];
        boolean ready = true;
        for (int i = 0; i < NAMES.length; i++) {
            uniforms[i] = registered.getUniform(NAMES[i]);
            if (uniforms[i] == null) ready = false;
        }
        if (ready) {
            BINDINGS.put(registered, new Binding(uniforms));
            LOGGER.info("[Lava] Solid-layer module registered: {}", id);
        } else {
            // Drops any earlier binding for the same instance, so prepareForApply skips a shader
            // that lacks even one lava uniform.
            BINDINGS.remove(registered);
            LOGGER.error("[Lava] Missing required uniforms in {}", id);
        }
    }

    public static void clearForReload() {
        BINDINGS.clear();
    }

    public static boolean isAvailable() {
        return !BINDINGS.isEmpty() && PbrSolidShader.isAvailable();
    }

    /** Upload the lava module uniforms for the shader about to draw (render thread). */
    public static void prepareForApply(ShaderInstance candidate) {
        // A null shader or one without a binding returns before the render-thread assert, so every
        // non-lava shader exits here at the cost of one map lookup.
        final Binding binding = candidate == null ? null : BINDINGS.get(candidate);
        if (binding == null) return;

        RenderSystem.assertOnRenderThread();
        FrameConfigCache.refreshSolid();
        final long serial = FrameConfigCache.solidSnapshotSerial();
        // The cache is refreshed first so the serial reflects the current config, and the upload
        // is skipped when this binding already holds that serial.
        if (serial == binding.uploadedConfigSerial) return;

        final Uniform[] u = binding.uniforms;
        u[0].set(FrameConfigCache.lavaFlowSpeed);
        u[1].set(FrameConfigCache.lavaGlowIntensity);
        u[2].set(FrameConfigCache.lavaCrustAmount);
        u[3].set(FrameConfigCache.lavaCrackWidth);
        // Boolean settings go to float uniforms as 1.0 or 0.0.
        u[4].set(FrameConfigCache.lavaEmbersEnabled ? 1.0f : 0.0f);
        u[5].set(FrameConfigCache.lavaEmbersIntensity);
        u[6].set(FrameConfigCache.lavaSparksEnabled ? 1.0f : 0.0f);
        u[7].set(FrameConfigCache.lavaSparksIntensity);
        binding.uploadedConfigSerial = serial;
    }

    private static final class Binding {
        final Uniform[] uniforms;
        /**
         * Starting at Long.MIN_VALUE makes the first prepareForApply upload, unless the cache
         * serial equals that value.
         */
        long uploadedConfigSerial = Long.MIN_VALUE;

        Binding(Uniform[] uniforms) {
            this.uniforms = uniforms;
        }
    }
}
