/*
 * Replaces AbstractSliderButton.renderWidget on allow-listed menu screens. It reads the shadowed
 * slider value to size the inset fill and place the knob, draws the label itself, then cancels
 * vanilla. This allow-list holds vanilla, realms and NeoForge packages only.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import net.mcreator.vrrwtreesandlandscape.client.gui.VrrwUiKit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Restyles vanilla menu sliders to the shared pill look (track, inset fill, knob).
/// Cancels vanilla's textured path on menu screens only; container screens are left vanilla.
@Mixin(AbstractSliderButton.class)
public abstract class MenuSliderStyleMixin {

    /**
     * Used as a fraction of the track width, so the fill and knob math below assumes it lies in
     * 0..1.
     */
    @Shadow protected double value;

    @Inject(method = "renderWidget", at = @At("HEAD"), cancellable = true)
    private void vrrw$styleVanillaMenuSlider(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null || screen instanceof AbstractContainerScreen
                || !vrrw$isMenu(screen.getClass().getName())) return;

        AbstractSliderButton self = (AbstractSliderButton) (Object) this;
        int x = self.getX(), y = self.getY(), w = self.getWidth(), h = self.getHeight();
        boolean hot = self.active && self.isHovered();

        int body = hot ? 0xDA18253A : 0xB4111A28;
        int accent = 0xFF6FE7FF;
        VrrwUiKit.drawPill(graphics, x, y, w, h, body, VrrwUiKit.lerpColor(body, 0xFF000000, 0.5F), false, accent);
        // The fill starts 2 pixels in on each side. Example: w = 150 and value = 0.5 give
        // round(146 * 0.5) = 73 pixels.
        int fill = (int) Math.round((w - 4) * value);
        if (fill > 0)
            VrrwUiKit.drawHorizontalGradient(graphics, x + 2, y + 2, fill, h - 4,
                    VrrwUiKit.lerpColor(accent, 0xFF000000, 0.6F),
                    VrrwUiKit.lerpColor(accent, 0xFF000000, 0.3F));
        // The 6-pixel knob moves over w - 8 pixels, starting at x + 1. Example: w = 150 and value
        // = 1 put knobX at x + 143, so its right edge is x + 149, inside the widget.
        int knobX = x + 1 + (int) Math.round((w - 8) * value);
        VrrwUiKit.drawPill(graphics, knobX, y + 1, 6, h - 2, hot ? 0xFFFFFFFF : 0xFFB8C8D8,
                VrrwUiKit.lerpColor(accent, 0xFF000000, 0.3F), false, accent);
        // The scissor clips labels that are too long to the widget bounds.
        graphics.enableScissor(x, y, x + w, y + h);
        // (h - 8) / 2 centres an 8-pixel-tall line. Example: h = 20 gives a 6-pixel top offset.
        graphics.drawCenteredString(Minecraft.getInstance().font, self.getMessage(),
                x + w / 2, y + (h - 8) / 2, self.active ? 0xFFFFFFFF : 0xFF7F92A8);
        graphics.disableScissor();
        ci.cancel();
    }

    /**
     * Screens outside these package prefixes keep the vanilla slider.
     */
    private static boolean vrrw$isMenu(String name) {
        return name.startsWith("net.minecraft.client.gui.screens.")
                || name.startsWith("com.mojang.realmsclient.gui.screens.")
                || name.startsWith("net.neoforged.neoforge.client.gui.");
    }
}
