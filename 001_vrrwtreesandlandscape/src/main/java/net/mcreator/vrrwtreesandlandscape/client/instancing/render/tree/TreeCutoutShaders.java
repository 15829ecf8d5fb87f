/*
 * Compiles tree shader programs on demand, each paired with the vertex layout its inputs expect,
 * and caches them in static fields. Every getter follows the same steps: if its cached instance is
 * null and its failure latch is clear, it builds a ShaderInstance from the client resource
 * manager. An exception instead sets the latch, so later calls return null at once without
 * retrying or logging again. The cleanup methods close whatever was loaded and clear both the
 * cache and the latch, so the next getter call loads afresh. Callers get null whenever a program
 * failed or is not loaded yet.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and owns the tree shader programs:
 * <ul>
 *   <li>{@code vrrw_trees_and_landscape:tree_instanced_cutout} — instanced geometry.</li>
 *   <li>{@code vrrw_trees_and_landscape:tree_impostor_cutout} — impostor batches.</li>
 *   <li>{@code vrrw_trees_and_landscape:tree_silhouette_shadow} — silhouette shadow impostors.</li>
 *   <li>{@code vrrw_trees_and_landscape:tree_static_cutout} — static geometry.</li>
 *   <li>{@code vrrw_trees_and_landscape:tree_instanced_seasonal_cutout} and
 *       {@code vrrw_trees_and_landscape:tree_bezier_seasonal_cutout} — seasonal variants.</li>
 * </ul>
 *
 * <p>Each {@link ShaderInstance} is loaded lazily with its own vertex format, so
 * the bound VBO's layout must match the shader's declared inputs. A shader that
 * failed to load is not retried until the matching cleanup resets its latch.
 */
final class TreeCutoutShaders {

    private static final Logger LOGGER = LoggerFactory.getLogger("TreeCutoutShaders");

    /**
     * Resource ids handed to the ShaderInstance constructor. Each names a program definition in
     * the vrrw_trees_and_landscape namespace that must match the format it is loaded with below.
     */
    private static final ResourceLocation INSTANCED_ID =
            ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "tree_instanced_cutout");
    private static final ResourceLocation IMPOSTOR_ID =
            ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "tree_impostor_cutout");
    private static final ResourceLocation SILHOUETTE_SHADOW_ID =
            ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "tree_silhouette_shadow");
    private static final ResourceLocation STATIC_ID =
            ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "tree_static_cutout");
    private static final ResourceLocation SEASONAL_INSTANCED_ID =
            ResourceLocation.fromNamespaceAndPath(
                    "vrrw_trees_and_landscape", "tree_instanced_seasonal_cutout");
    private static final ResourceLocation SEASONAL_BEZIER_ID =
            ResourceLocation.fromNamespaceAndPath(
                    "vrrw_trees_and_landscape", "tree_bezier_seasonal_cutout");

    // Instanced layout: [Position][UV0][InstanceData in the COLOR slot].
    private static final com.mojang.blaze3d.vertex.VertexFormat INSTANCED_FORMAT =
            com.mojang.blaze3d.vertex.VertexFormat.builder()
                    .add("Position", com.mojang.blaze3d.vertex.VertexFormatElement.POSITION)
                    .add("UV0", com.mojang.blaze3d.vertex.VertexFormatElement.UV0)
                    .add("InstanceData", com.mojang.blaze3d.vertex.VertexFormatElement.COLOR)
                    .build();

    // Impostor layout: per-instance data rides in the COLOR, UV1, UV2 and NORMAL slots.
    private static final com.mojang.blaze3d.vertex.VertexFormat IMPOSTOR_FORMAT =
            com.mojang.blaze3d.vertex.VertexFormat.builder()
                    .add("Position", com.mojang.blaze3d.vertex.VertexFormatElement.POSITION)
                    .add("UV0", com.mojang.blaze3d.vertex.VertexFormatElement.UV0)
                    .add("InstanceBase", com.mojang.blaze3d.vertex.VertexFormatElement.COLOR)
                    .add("InstanceView0", com.mojang.blaze3d.vertex.VertexFormatElement.UV1)
                    .add("InstanceView2", com.mojang.blaze3d.vertex.VertexFormatElement.UV2)
                    .add("InstanceShape", com.mojang.blaze3d.vertex.VertexFormatElement.NORMAL)
                    .build();

    // Two extra generic float4 elements for the silhouette shadow format, beyond
    // the vanilla element slots.
    private static final com.mojang.blaze3d.vertex.VertexFormatElement SILHOUETTE_HEIGHTS_2 =
            com.mojang.blaze3d.vertex.VertexFormatElement.register(
                    com.mojang.blaze3d.vertex.VertexFormatElement.findNextId(),
                    0,
                    com.mojang.blaze3d.vertex.VertexFormatElement.Type.FLOAT,
                    com.mojang.blaze3d.vertex.VertexFormatElement.Usage.GENERIC,
                    4);
    /**
     * Both extra elements take their id from findNextId while the class initializes. Fields
     * initialize in declaration order, so this registration runs after the one above has claimed
     * its id.
     */
    private static final com.mojang.blaze3d.vertex.VertexFormatElement SILHOUETTE_HEIGHTS_3 =
            com.mojang.blaze3d.vertex.VertexFormatElement.register(
                    com.mojang.blaze3d.vertex.VertexFormatElement.findNextId(),
                    0,
                    com.mojang.blaze3d.vertex.VertexFormatElement.Type.FLOAT,
                    com.mojang.blaze3d.vertex.VertexFormatElement.Usage.GENERIC,
                    4);

    /**
     * Eight inputs per vertex: the position, then instance data packed into the UV0, UV1, UV2 and
     * NORMAL slots and the two generic elements. The attribute names must match the shader's
     * inputs, and the order fixes each vertex's byte layout, so any buffer drawn with this program
     * has to write its data in exactly this order.
     */
    private static final com.mojang.blaze3d.vertex.VertexFormat SILHOUETTE_SHADOW_FORMAT =
            com.mojang.blaze3d.vertex.VertexFormat.builder()
                    .add("Position", com.mojang.blaze3d.vertex.VertexFormatElement.POSITION)
                    .add("InstanceBase", com.mojang.blaze3d.vertex.VertexFormatElement.COLOR)
                    .add("InstanceUv", com.mojang.blaze3d.vertex.VertexFormatElement.UV0)
                    .add("InstanceShape", com.mojang.blaze3d.vertex.VertexFormatElement.UV1)
                    .add("InstanceHeights0", com.mojang.blaze3d.vertex.VertexFormatElement.UV2)
                    .add("InstanceHeights1", com.mojang.blaze3d.vertex.VertexFormatElement.NORMAL)
                    .add("InstanceHeights2", SILHOUETTE_HEIGHTS_2)
                    .add("InstanceHeights3", SILHOUETTE_HEIGHTS_3)
                    .build();

    /**
     * Cached programs. Null means not loaded yet, failed, or released by a cleanup method.
     */
    private static ShaderInstance instanced;
    private static ShaderInstance impostor;
    private static ShaderInstance silhouetteShadow;
    private static ShaderInstance staticCutout;
    private static ShaderInstance seasonalInstanced;
    private static ShaderInstance seasonalBezier;
    /**
     * Failure latches: once true, the matching getter returns null without retrying. Only cleanup
     * clears all six; cleanupSilhouetteShadow and cleanupSeasonal clear only their own.
     */
    private static boolean instancedFailed;
    private static boolean impostorFailed;
    private static boolean silhouetteShadowFailed;
    private static boolean staticCutoutFailed;
    private static boolean seasonalInstancedFailed;
    private static boolean seasonalBezierFailed;

    /**
     * Static holder only; never instantiated.
     */
    private TreeCutoutShaders() {}

    /**
     * Unlike the other getters, this takes its vertex format from TreeStaticRenderType instead of
     * declaring one here, so that render type and this program share one layout.
     */
    static ShaderInstance getStatic() {
        // A failed load leaves the field null, and the latch keeps the null check from starting
        // another load on each call.
        if (staticCutout == null && !staticCutoutFailed) {
            try {
                staticCutout = new ShaderInstance(
                        Minecraft.getInstance().getResourceManager(),
                        STATIC_ID,
                        TreeStaticRenderType.FORMAT);
                LOGGER.info("[TreeShaders] Loaded {}", STATIC_ID);
            } catch (IOException | RuntimeException ex) {
                staticCutoutFailed = true;
                LOGGER.error("[TreeShaders] Failed to load {}", STATIC_ID, ex);
            }
        }
        return staticCutout;
    }

    /**
     * Loaded with INSTANCED_FORMAT: position, UV0, and the instance data carried in the COLOR
     * slot.
     */
    static ShaderInstance getInstanced() {
        if (instanced == null && !instancedFailed) {
            try {
                instanced = new ShaderInstance(
                        Minecraft.getInstance().getResourceManager(),
                        INSTANCED_ID,
                        INSTANCED_FORMAT);
                LOGGER.info("[TreeShaders] Loaded {}", INSTANCED_ID);
            } catch (IOException | RuntimeException ex) {
                instancedFailed = true;
                LOGGER.error("[TreeShaders] Failed to load {}", INSTANCED_ID, ex);
            }
        }
        return instanced;
    }

    /**
     * Seasonal variant of {@link #getInstanced()}, using the same vertex format.
     */
    static ShaderInstance getSeasonalInstanced() {
        // Because it shares INSTANCED_FORMAT, buffers built for the plain instanced program match
        // this one's inputs as well.
        if (seasonalInstanced == null && !seasonalInstancedFailed) {
            try {
                seasonalInstanced = new ShaderInstance(
                        Minecraft.getInstance().getResourceManager(),
                        SEASONAL_INSTANCED_ID,
                        INSTANCED_FORMAT);
                LOGGER.info("[TreeShaders] Loaded {}", SEASONAL_INSTANCED_ID);
            } catch (IOException | RuntimeException ex) {
                seasonalInstancedFailed = true;
                LOGGER.error("[TreeShaders] Failed to load {}", SEASONAL_INSTANCED_ID, ex);
            }
        }
        return seasonalInstanced;
    }

    /**
     * Seasonal leaf shader for the ghost-chunk leaf pass, loaded with the vanilla
     * BLOCK vertex format.
     */
    static ShaderInstance getSeasonalBezier() {
        // Uses the vanilla BLOCK format, the layout the default cutout shader expects in the leaf
        // pass, so leaf buffers need no change whichever program draws them.
        if (seasonalBezier == null && !seasonalBezierFailed) {
            try {
                seasonalBezier = new ShaderInstance(
                        Minecraft.getInstance().getResourceManager(),
                        SEASONAL_BEZIER_ID,
                        com.mojang.blaze3d.vertex.DefaultVertexFormat.BLOCK);
                LOGGER.info("[TreeShaders] Loaded {}", SEASONAL_BEZIER_ID);
            } catch (IOException | RuntimeException ex) {
                seasonalBezierFailed = true;
                LOGGER.error("[TreeShaders] Failed to load {}", SEASONAL_BEZIER_ID, ex);
            }
        }
        return seasonalBezier;
    }

    /**
     * Loaded with IMPOSTOR_FORMAT, whose UV1, UV2 and NORMAL slots carry per-instance data rather
     * than their usual meaning.
     */
    static ShaderInstance getImpostor() {
        if (impostor == null && !impostorFailed) {
            try {
                impostor = new ShaderInstance(
                        Minecraft.getInstance().getResourceManager(),
                        IMPOSTOR_ID,
                        IMPOSTOR_FORMAT);
                LOGGER.info("[TreeShaders] Loaded {}", IMPOSTOR_ID);
            } catch (IOException | RuntimeException ex) {
                impostorFailed = true;
                LOGGER.error("[TreeShaders] Failed to load {}", IMPOSTOR_ID, ex);
            }
        }
        return impostor;
    }

    /**
     * The silhouette shadow shader. Released and re-armed for loading by
     * {@link #cleanupSilhouetteShadow()}.
     */
    static ShaderInstance getSilhouetteShadow() {
        // After cleanupSilhouetteShadow resets this program, the next call here loads it again.
        if (silhouetteShadow == null && !silhouetteShadowFailed) {
            try {
                silhouetteShadow = new ShaderInstance(
                        Minecraft.getInstance().getResourceManager(),
                        SILHOUETTE_SHADOW_ID,
                        SILHOUETTE_SHADOW_FORMAT);
                LOGGER.info("[TreeShaders] Loaded {}", SILHOUETTE_SHADOW_ID);
            } catch (IOException | RuntimeException ex) {
                silhouetteShadowFailed = true;
                LOGGER.error("[TreeShaders] Failed to load {}", SILHOUETTE_SHADOW_ID, ex);
            }
        }
        return silhouetteShadow;
    }

    /**
     * Touches only the silhouette program and its latch; the other five stay loaded.
     */
    static void cleanupSilhouetteShadow() {
        if (silhouetteShadow != null) {
            // Skipped when nothing was loaded or the last load failed; the fields are reset either
            // way.
            silhouetteShadow.close();
        }
        // Nulling after close keeps the getter from handing out a closed program: the next call
        // builds a new one.
        silhouetteShadow = null;
        silhouetteShadowFailed = false;
    }

    /**
     * Releases the seasonal shaders and their retry latches, then notifies
     * {@link TreeSeasonRuntime#onShaderResourcesInvalidated()}.
     */
    static void cleanupSeasonal() {
        // Closes only the two seasonal programs, leaving the plain instanced, impostor, silhouette
        // and static programs in place.
        if (seasonalInstanced != null) {
            seasonalInstanced.close();
        }
        if (seasonalBezier != null) {
            seasonalBezier.close();
        }
        seasonalInstanced = null;
        seasonalBezier = null;
        seasonalInstancedFailed = false;
        seasonalBezierFailed = false;
        // Called after both fields and latches are reset, so anything it triggers sees no seasonal
        // shader until a getter loads one again.
        TreeSeasonRuntime.onShaderResourcesInvalidated();
    }

    /**
     * Closes and resets all six programs. Any getter called afterwards loads its program afresh,
     * including one whose earlier load had failed.
     */
    static void cleanup() {
        if (instanced != null) {
            instanced.close();
        }
        if (impostor != null) {
            impostor.close();
        }
        if (silhouetteShadow != null) {
            silhouetteShadow.close();
        }
        if (staticCutout != null) {
            staticCutout.close();
        }
        if (seasonalInstanced != null) {
            seasonalInstanced.close();
        }
        if (seasonalBezier != null) {
            seasonalBezier.close();
        }
        // Fields are cleared only after every close has run; a closed instance left here would be
        // returned by its getter instead of being rebuilt.
        instanced = null;
        impostor = null;
        silhouetteShadow = null;
        staticCutout = null;
        seasonalInstanced = null;
        seasonalBezier = null;
        // Clearing the latches gives programs that failed before a new attempt, for example after
        // their resources have changed.
        instancedFailed = false;
        impostorFailed = false;
        silhouetteShadowFailed = false;
        staticCutoutFailed = false;
        seasonalInstancedFailed = false;
        seasonalBezierFailed = false;
        // Seasonal runtime state depends on these shaders, so invalidate it too.
        TreeSeasonRuntime.onShaderResourcesInvalidated();
    }
}
