/*
 * Replaces renderPanorama on every Screen: at its head, VrrwCosmos.draw fills the screen's width
 * and height and the call is cancelled, so the vanilla panorama is not drawn; require = 0 keeps a
 * missing target from stopping loading.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import net.mcreator.vrrwtreesandlandscape.client.gui.VrrwCosmos;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public abstract class TitlePanoramaMixin {

    @Inject(method = "renderPanorama", at = @At("HEAD"), cancellable = true, require = 0)
    private void vrrw$cosmosInsteadOfPanorama(GuiGraphics graphics, float partialTick, CallbackInfo ci) {
        Screen self = (Screen) (Object) this;
        VrrwCosmos.draw(graphics, self.width, self.height);
        ci.cancel();
    }

}
