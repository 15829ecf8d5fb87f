package net.mcreator.vrrwtreesandlandscape.client.water;

import net.mcreator.vrrwtreesandlandscape.client.shader.WaterWaveShader;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to intercept translucent shader selection and return our water shader
 * during water rendering phase
 */
@Mixin(GameRenderer.class)
public class GameRendererMixin {
    
    /**
     * A cancellable HEAD injection: setting a return value skips the vanilla body, and leaving it
     * unset returns the vanilla shader.
     */
    @Inject(method = "getRendertypeTranslucentShader", at = @At("HEAD"), cancellable = true)
    private static void vrrw$getWaterShader(CallbackInfoReturnable<ShaderInstance> cir) {
        // If we're rendering water, return our water shader instead of vanilla's
        if (WaterWaveShader.isRenderingWater()) {
            ShaderInstance waterShader = WaterWaveShader.getShader();
            // SHADER is read again here and may have been cleared since isRenderingWater checked
            // it.
            if (waterShader != null) {
                cir.setReturnValue(waterShader);
            }
        }
    }
}
