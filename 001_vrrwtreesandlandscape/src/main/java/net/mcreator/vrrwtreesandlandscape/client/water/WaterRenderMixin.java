/*
 * Mixin on LevelRenderer.renderSectionLayer that turns the WaterWaveShader rendering flag on for
 * the translucent layer and off again when that layer returns. The translucent shader lookup can
 * therefore swap in the water shader only during that pass.
 */
package net.mcreator.vrrwtreesandlandscape.client.water;

import net.mcreator.vrrwtreesandlandscape.client.compat.RendererCompat;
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
 * Mixin to intercept water block rendering and apply custom wave shader
 */
@Mixin(LevelRenderer.class)
public class WaterRenderMixin {
    
    /**
     * Runs for every layer, so non-translucent layers write false. The flag is set only when the
     * layer is translucent, the vanilla terrain pipeline is usable, the shader has all its
     * uniforms and ENABLE_WATER_WAVES is on (default true).
     */
    @Inject(method = "renderSectionLayer", at = @At("HEAD"))
    private void vrrw$beforeRenderLayer(RenderType renderType, double camX, double camY, double camZ, 
                                        Matrix4f frustumMatrix, Matrix4f projectionMatrix, CallbackInfo ci) {
        // Only handle translucent layer (where water is)
        boolean ownsTranslucentTerrain = renderType == RenderType.translucent()
            && RendererCompat.canUseVanillaTerrainPipeline()
            && WaterWaveShader.isAvailable()
            && ClientConfig.safe(ClientConfig.ENABLE_WATER_WAVES, true);
        WaterWaveShader.setRenderingWater(ownsTranslucentTerrain);
    }
    
    @Inject(method = "renderSectionLayer", at = @At("RETURN"))
    private void vrrw$afterRenderLayer(RenderType renderType, double camX, double camY, double camZ,
                                       Matrix4f frustumMatrix, Matrix4f projectionMatrix, CallbackInfo ci) {
        // Only the translucent layer clears the flag here, because the other layers already wrote
        // false at HEAD.
        if (renderType == RenderType.translucent()) {
            WaterWaveShader.setRenderingWater(false);
        }
    }
}
