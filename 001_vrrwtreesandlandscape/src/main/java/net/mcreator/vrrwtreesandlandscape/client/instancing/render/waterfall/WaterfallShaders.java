/*
 * Looks up and caches the uniform handles for three waterfall shader programs, and supplies the
 * vertex layouts their geometry is drawn with. The core and accent panel programs share one
 * instanced layout, in which a corner position is followed by four four-float per-instance
 * attributes; the inside overlay uses the plain position layout. Each registration callback
 * resolves every uniform by name. It publishes a bindings record only when every required handle
 * is non-null; otherwise it stores null and logs an error. clearForReload nulls all three, so the
 * getters return null from that point until registration runs again, and callers must check for
 * null before drawing.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.waterfall;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import net.minecraft.client.renderer.ShaderInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uniform bindings for the waterfall core, accent and inside shaders. The core and
 * accent panels share one vertex format; the inside overlay uses position-only corners.
 */
public final class WaterfallShaders {
    private static final Logger LOGGER = LoggerFactory.getLogger("WaterfallShaders");

    // Per-instance attributes, four floats each: origin, span, fall and packed normal data.
    private static final VertexFormatElement INSTANCE_ORIGIN = VertexFormatElement.register(
            VertexFormatElement.findNextId(), 0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4);
    private static final VertexFormatElement INSTANCE_SPAN = VertexFormatElement.register(
            VertexFormatElement.findNextId(), 0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4);
    private static final VertexFormatElement INSTANCE_FALL = VertexFormatElement.register(
            VertexFormatElement.findNextId(), 0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4);
    private static final VertexFormatElement INSTANCE_NORMAL_DATA = VertexFormatElement.register(
            VertexFormatElement.findNextId(), 0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4);

    /** Panel layout: static corner position + per-instance attributes. */
    private static final VertexFormat PANEL_FORMAT = VertexFormat.builder()
            .add("Position", VertexFormatElement.POSITION)
            .add("InstanceOrigin", INSTANCE_ORIGIN)
            .add("InstanceSpan", INSTANCE_SPAN)
            .add("InstanceFall", INSTANCE_FALL)
            .add("InstanceNormalData", INSTANCE_NORMAL_DATA)
            .build();

    /**
     * Shader plus its uniform handles. panelBindings requires useA2C only for the core pass and
     * mistStrength only for the accent pass, so the other one of the two may be null in a
     * published record.
     */
    public record PanelBindings(ShaderInstance shader, Uniform camera, Uniform worldOrigin, Uniform time,
                                Uniform maxDistance, Uniform flowSpeed, Uniform foamStrength,
                                Uniform quality, Uniform waterColorMode, Uniform waterClarity,
                                Uniform sunDirection, Uniform useA2C, Uniform mistStrength) {
    }

    /**
     * Once published by onRegisterInside, every handle in this record is non-null.
     */
    public record InsideBindings(ShaderInstance shader, Uniform time, Uniform strength,
                                 Uniform flowSpeed, Uniform flowDirection, Uniform facing,
                                 Uniform seed, Uniform aspect,
                                 Uniform waterColorMode, Uniform waterClarity) {
    }

    /**
     * Volatile so that bindings written by a registration callback on one thread are seen by later
     * reads on another thread.
     */
    private static volatile PanelBindings core;
    private static volatile PanelBindings accent;
    private static volatile InsideBindings inside;

    private WaterfallShaders() {
    }

    /**
     * The one layout used by both core and accent panels, so both programs must declare the same
     * five inputs in this order.
     */
    public static VertexFormat panelVertexFormat() {
        return PANEL_FORMAT;
    }

    /** Inside overlay geometry uses plain position-only corners. */
    public static VertexFormat insideVertexFormat() {
        return DefaultVertexFormat.POSITION;
    }

    /**
     * Clears cached bindings before shaders are reloaded. The bindings stay
     * unavailable until the matching registration callback runs again.
     */
    public static void clearForReload() {
        core = null;
        accent = null;
        inside = null;
    }

    /**
     * A null shader or a missing required uniform leaves core null, which disables the core pass.
     */
    public static void onRegisterCore(ShaderInstance shader) {
        core = panelBindings(shader, true, "core");
    }

    public static void onRegisterAccent(ShaderInstance shader) {
        // Passing false makes mistStrength required instead of useA2C.
        accent = panelBindings(shader, false, "accent");
    }

    public static void onRegisterInside(ShaderInstance shader) {
        // A null shader clears any earlier bindings rather than keeping stale ones.
        if (shader == null) {
            inside = null;
            return;
        }
        InsideBindings candidate = new InsideBindings(
                shader,
                shader.getUniform("uTime"),
                shader.getUniform("uStrength"),
                shader.getUniform("uFlowSpeed"),
                shader.getUniform("uFlowDirection"),
                shader.getUniform("uFacing"),
                shader.getUniform("uSeed"),
                shader.getUniform("uAspect"),
                shader.getUniform("uWaterColorMode"),
                shader.getUniform("uWaterClarity"));
        // Every inside uniform is required. Missing any single one disables the whole overlay
        // instead of drawing it with unset values.
        if (candidate.time == null || candidate.strength == null || candidate.flowSpeed == null
                || candidate.flowDirection == null || candidate.facing == null || candidate.seed == null
                || candidate.aspect == null || candidate.waterColorMode == null
                || candidate.waterClarity == null) {
            inside = null;
            LOGGER.error("[Waterfall] inside shader is missing required uniforms; inside overlay disabled");
            return;
        }
        inside = candidate;
    }

    /**
     * Shared resolver for both panel passes. It returns null for a null shader or a missing
     * required uniform, and the label only names the pass in the log.
     */
    private static PanelBindings panelBindings(ShaderInstance shader, boolean corePass, String label) {
        if (shader == null) {
            return null;
        }
        PanelBindings candidate = new PanelBindings(
                shader,
                shader.getUniform("uCameraPos"),
                shader.getUniform("uWorldOrigin"),
                shader.getUniform("uTime"),
                shader.getUniform("uMaxDistance"),
                shader.getUniform("uFlowSpeed"),
                shader.getUniform("uFoamStrength"),
                shader.getUniform("uQuality"),
                shader.getUniform("uWaterColorMode"),
                shader.getUniform("uWaterClarity"),
                shader.getUniform("uSunDirection"),
                shader.getUniform("uUseA2C"),
                shader.getUniform("uMistStrength"));
        // Ten uniforms are required by both passes. With corePass true, the last clause is true
        // whatever mistStrength is, so only useA2C is added; with corePass false, the A2C clause
        // is true, so only mistStrength is added.
        boolean ready = candidate.camera != null && candidate.worldOrigin != null
                && candidate.time != null && candidate.maxDistance != null
                && candidate.flowSpeed != null && candidate.foamStrength != null
                && candidate.quality != null && candidate.waterColorMode != null
                && candidate.waterClarity != null && candidate.sunDirection != null
                && (!corePass || candidate.useA2C != null)
                && (corePass || candidate.mistStrength != null);
        if (!ready) {
            LOGGER.error("[Waterfall] {} shader is missing required uniforms; pass disabled", label);
            return null;
        }
        return candidate;
    }

    /**
     * Null before the first registration, after clearForReload, or after a failed lookup.
     */
    public static PanelBindings core() {
        return core;
    }

    public static PanelBindings accent() {
        return accent;
    }

    public static InsideBindings inside() {
        return inside;
    }
}
