/*
 * Keeps the shader registered under namespace vrrw_trees_and_landscape with path instanced, so
 * render code can fetch it later.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/** Holds the instanced shader. */
public final class InstancedRenderType {
    private static ShaderInstance SHADER;

    /** Captures our shader instance when it is registered. */
    public static void onRegisterShader(ShaderInstance shader, ResourceLocation id) {
        if ("vrrw_trees_and_landscape".equals(id.getNamespace()) && "instanced".equals(id.getPath())) {
            SHADER = shader;
        }
    }

    /**
     * Returns null until onRegisterShader has seen a matching id.
     */
    public static ShaderInstance getShader() {
        return SHADER;
    }
}
