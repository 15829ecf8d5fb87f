/*
 * Replaces the translucent render-type shader with the water_waves shader while WaterWaveShader
 * reports that water is being rendered.
 */
package net.mcreator.vrrwtreesandlandscape.client.water;

import net.mcreator.vrrwtreesandlandscape.client.shader.WaterWaveShader;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * GameRenderer Mixin - 拦截getRendertypeTranslucentShader
 * 
 * 功能说明：
 * 当正在渲染流体时，返回我们自定义的 water_waves 着色器。
 * 这样 LevelRenderer 就会使用我们的自定义着色器来渲染流体。
 */
@Mixin(GameRenderer.class)
public class GameRendererMixin {

    /**
     * Runs at the head of the static getter; setting a return value cancels the call, so the
     * vanilla lookup is skipped only in that case and otherwise runs unchanged.
     */
    @Inject(method = "getRendertypeTranslucentShader", at = @At("HEAD"), cancellable = true)
    private static void vrrw$getWaterShader(CallbackInfoReturnable<ShaderInstance> cir) {
        if (WaterWaveShader.isRenderingWater()) {
            cir.setReturnValue(WaterWaveShader.getShader());
        }
    }
}
