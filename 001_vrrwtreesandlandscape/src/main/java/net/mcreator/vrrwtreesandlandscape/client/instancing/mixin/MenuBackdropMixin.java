package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import net.mcreator.vrrwtreesandlandscape.client.gui.VrrwCosmos;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.neoforged.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// The cosmos backdrop for plain vanilla, realms and NeoForge menu screens. Intercepts
/// Screen.renderBackground at HEAD, draws the cosmos and cancels the original backdrop.
/// In-game containers (AbstractContainerScreen) are excluded — they show the world.
@Mixin(Screen.class)
public abstract class MenuBackdropMixin {

    /**
     * Null means not yet resolved. It is only set once ModList.get() returns without throwing.
     */
    private static Boolean vrrw$deferCache;

    @Inject(method = "renderBackground", at = @At("HEAD"), cancellable = true)
    private void vrrw$cosmicMenuBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (vrrw$defer()) return;
        Screen self = (Screen) (Object) this;
        // Container screens keep vanilla's backdrop so the world stays visible behind them.
        if (self instanceof AbstractContainerScreen) return;
        // The check is on the package prefix, so subclasses declared in other mods' packages keep
        // their own backdrop.
        String name = self.getClass().getName();
        if (!(name.startsWith("net.minecraft.client.gui.screens.")
                || name.startsWith("com.mojang.realmsclient.gui.screens.")
                || name.startsWith("net.neoforged.neoforge.client.gui."))) {
            return;
        }
        // The cosmos covers the whole screen size.
        VrrwCosmos.draw(graphics, self.width, self.height);
        // Cancelling skips vanilla's backdrop, so only the cosmos is drawn underneath the widgets.
        ci.cancel();
    }

    /// Caches the result once NeoForge's mod list is reachable.
    private static boolean vrrw$defer() {
        Boolean cached = vrrw$deferCache;
        if (cached == null) {
            try {
                // Used only as a readiness probe: any throwable means NeoForge is not up yet.
                ModList.get();
                cached = false;
            } catch (Throwable notReady) {
                return false; // not cached — re-check next frame
            }
            vrrw$deferCache = cached;
        }
        return cached;
    }
}
