/*
 * Cancels ScreenEffectRenderer.renderWater, the screen-space water overlay, when the waterfall
 * snapshot enables the inside effect and WaterfallInsideController reports being inside; otherwise
 * vanilla draws the overlay as usual.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.FrameConfigCache;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.waterfall.WaterfallInsideController;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ScreenEffectRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ScreenEffectRenderer.class)
public abstract class WaterfallScreenEffectMixin {

    @Inject(method = "renderWater", at = @At("HEAD"), cancellable = true)
    private static void vrrw$suppressWaterOverlayInsideWaterfall(
            Minecraft minecraft, PoseStack poseStack, CallbackInfo ci) {
        // Both conditions are checked on each call; the snapshot setting is tested first, so
        // isInside is only consulted when the inside effect is enabled.
        if (FrameConfigCache.waterfallSnapshot().insideEnabled() && WaterfallInsideController.isInside()) {
            ci.cancel();
        }
    }
}
