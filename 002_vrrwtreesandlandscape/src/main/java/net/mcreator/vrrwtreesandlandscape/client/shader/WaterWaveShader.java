/*
 * Keeps the registered water_waves shader and a flag that is true while water is being drawn; the
 * flag only counts once the shader exists.
 */
package net.mcreator.vrrwtreesandlandscape.client.shader;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流体波纹着色器管理器
 * 
 * 功能说明：
 * 管理自定义的 water_waves 着色器，用于渲染带有波纹效果的流体（水）。
 * 这个类是游戏内代码和 GLSL 着色器之间的桥梁，负责：
 * 1. 存储注册的 ShaderInstance
 * 2. 标记当前是否正在渲染流体
 * 3. 供 WaterRenderMixin 和 GameRendererMixin 调用
 */
public final class WaterWaveShader {
    private static final Logger LOGGER = LoggerFactory.getLogger("WaterWaves");
    private static ShaderInstance SHADER;
    private static boolean renderingWater = false;

    public static void onRegisterShader(ShaderInstance shader, ResourceLocation id) {
        // Only the shader with namespace vrrw_trees_and_landscape and path water_waves is kept;
        // every other registration is ignored, and a later match replaces the stored one.
        if ("vrrw_trees_and_landscape".equals(id.getNamespace()) && "water_waves".equals(id.getPath())) {
            SHADER = shader;
            LOGGER.info("[WaterWaves] Shader registered successfully");
        }
    }

    public static ShaderInstance getShader() {
        return SHADER;
    }

    public static boolean isAvailable() {
        return SHADER != null;
    }

    /**
     * 标记是否正在渲染流体
     * 由WaterRenderMixin在渲染流体时调用
     */
    public static void setRenderingWater(boolean value) {
        renderingWater = value;
    }

    /**
     * 检查当前是否正在渲染流体
     */
    public static boolean isRenderingWater() {
        // Requiring the shader here means a leftover true flag cannot make callers swap in a null
        // shader.
        return renderingWater && SHADER != null;
    }
}
