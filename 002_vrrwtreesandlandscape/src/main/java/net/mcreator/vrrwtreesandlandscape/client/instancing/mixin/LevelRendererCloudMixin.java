package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.renderer.LevelRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to cancel vanilla cloud rendering when custom clouds are enabled.
 * Uses priority 500.
 */
@Mixin(value = LevelRenderer.class, priority = 500)
public class LevelRendererCloudMixin {
    
    /**
     * Cancel vanilla cloud rendering when custom clouds are enabled.
     */
    @Inject(method = "renderClouds", at = @At("HEAD"), cancellable = true)
    private void vrrw$cancelVanillaClouds(
            PoseStack poseStack,
            Matrix4f modelViewMatrix,
            Matrix4f projectionMatrix,
            float partialTicks,
            double camX, double camY, double camZ,
            CallbackInfo ci) {
        
        // Cancel vanilla clouds if our custom clouds are enabled
        if (ClientConfig.safe(ClientConfig.ENABLE_CLOUDS, true)) {
            // Cancelling at HEAD skips the whole vanilla renderClouds body. With the fallback of
            // true, vanilla clouds stay hidden when the config value cannot be read.
            ci.cancel();
        }
    }
}
