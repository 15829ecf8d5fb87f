/*
 * Brackets each translucent section-layer draw in LevelRenderer: the head hook sets the water flag
 * that GameRendererMixin reads, and the return hook clears it, so the shader swap lasts only for
 * that one call.
 */
package net.mcreator.vrrwtreesandlandscape.client.water;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.shader.WaterWaveShader;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 流体着色器渲染 Mixin
 * 
 * 功能说明：
 * 拦截 LevelRenderer 的 renderSectionLayer 方法来设置渲染流体的标志。
 */
@Mixin(LevelRenderer.class)
public class WaterRenderMixin {

    @Inject(method = "renderSectionLayer", at = @At("HEAD"))
    private void vrrw$beforeRenderLayer(RenderType renderType, double camX, double camY, double camZ, 
                                         Matrix4f frustumMatrix, Matrix4f projectionMatrix, CallbackInfo ci) {
        // The flag is set only for the translucent layer, when the shader has been registered and
        // water waves are enabled in config, which defaults to enabled.
        if (renderType == RenderType.translucent() && 
            WaterWaveShader.isAvailable() && 
            ClientConfig.safe(ClientConfig.ENABLE_WATER_WAVES, true)) {
            // 标记当前正在渲染流体
            WaterWaveShader.setRenderingWater(true);
        }
    }

    @Inject(method = "renderSectionLayer", at = @At("RETURN"))
    private void vrrw$afterRenderLayer(RenderType renderType, double camX, double camY, double camZ, 
                                        Matrix4f frustumMatrix, Matrix4f projectionMatrix, CallbackInfo ci) {
        // Clears without rechecking availability or config, so the flag does not stay set after
        // the call returns even if those values changed during it.
        if (renderType == RenderType.translucent()) {
            // 清除渲染标志
            WaterWaveShader.setRenderingWater(false);
        }
    }
}
