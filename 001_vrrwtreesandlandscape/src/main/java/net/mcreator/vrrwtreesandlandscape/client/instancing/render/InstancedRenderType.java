package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * Caches the {@link ShaderInstance} handles of this mod's instanced shaders
 * so the render passes can look them up.
 *
 * Two shaders live in this class:
 * <ul>
 *   <li>{@linkplain #getShader()} — the {@code instanced} shader.</li>
 *   <li>{@linkplain #getMaterialShader()} — the {@code instanced_material} shader.</li>
 * </ul>
 */
public final class InstancedRenderType {

    private static ShaderInstance SHADER;
    private static ShaderInstance MATERIAL_SHADER;

    private InstancedRenderType() {
    }

    /**
     * Stores a loaded shader if it belongs to this mod's namespace and is one
     * of the two known instanced shaders; anything else is ignored.
     */
    public static void onRegisterShader(
            ShaderInstance shader,
            ResourceLocation id
    ) {
        if (shader == null || id == null) {
            return;
        }

        // The namespace check keeps shaders from other namespaces with the same path out of the
        // cache.
        if (!"vrrw_trees_and_landscape".equals(id.getNamespace())) {
            return;
        }

        // Other paths in this namespace are ignored and leave any cached handle untouched.
        if ("instanced".equals(id.getPath())) {
            SHADER = shader;
        } else if ("instanced_material".equals(id.getPath())) {
            MATERIAL_SHADER = shader;
        }
    }

    /**
     * Drops cached shader handles from the previous resource reload until
     * they are registered again.
     */
    public static void clearShadersForReload() {
        // Until the next registration both getters return null, so callers must handle null.
        SHADER = null;
        MATERIAL_SHADER = null;
    }

    /**
     * Active body-shader handle. May be {@code null} before the shader has
     * been registered or after a reload cleared it.
     */
    public static ShaderInstance getShader() {
        return SHADER;
    }

    /**
     * Active material-shader handle. Same nullability rules as
     * {@link #getShader()}.
     */
    public static ShaderInstance getMaterialShader() {
        return MATERIAL_SHADER;
    }
}
