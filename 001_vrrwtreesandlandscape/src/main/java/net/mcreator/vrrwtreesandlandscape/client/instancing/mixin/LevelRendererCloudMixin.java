/*
 * Suppresses vanilla cloud drawing at the head of LevelRenderer.renderClouds while the mod's own
 * cloud renderer is ready to take its place. Vanilla clouds are kept when DISABLE_CLOUDS is set,
 * when an Iris shader pack is active, or while CloudRenderer is not yet ready.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.vrrwtreesandlandscape.client.compat.RendererCompat;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.CloudRenderer;
import net.minecraft.client.renderer.LevelRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LevelRenderer.class, priority = 500)
public class LevelRendererCloudMixin {
    @Inject(
            method = "renderClouds",
            at = @At("HEAD"),
            cancellable = true
    )
    private void vrrw$cancelVanillaClouds(
            PoseStack poseStack,
            Matrix4f modelViewMatrix,
            Matrix4f projectionMatrix,
            float partialTicks,
            double camX,
            double camY,
            double camZ,
            CallbackInfo ci) {
        // Only cancel if our renderer is managing the clouds
        if (!RuntimeToggles.DISABLE_CLOUDS) {
            // With an active Iris/Oculus shader pack the vanilla cloud pass is left alone.
            if (RendererCompat.isIrisShaderPackInUse())
                return;
            // Until the custom renderer reports ready, vanilla clouds keep drawing, so clouds do
            // not vanish while it starts up.
            if (CloudRenderer.isReady()) {
                // Count every suppressed vanilla cloud submission.
                ProfilerCounters.inc("mixin.cloudSuppress");
                // Cancelling at HEAD skips the entire vanilla method body.
                ci.cancel();
            }
        }
    }
}
