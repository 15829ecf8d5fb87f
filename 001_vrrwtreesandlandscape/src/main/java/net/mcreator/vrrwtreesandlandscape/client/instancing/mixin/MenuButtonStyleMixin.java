package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import net.mcreator.vrrwtreesandlandscape.client.gui.VrrwUiKit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Restyles menu buttons to the shared menu look: glass-pill plate, thin accent rail when
/// active, label colored by state. Draws the label itself and cancels the vanilla path.
/// Inside AbstractContainerScreen (inventories) it defers to vanilla.
@Mixin(AbstractButton.class)
public abstract class MenuButtonStyleMixin {

    @Inject(method = "renderWidget", at = @At("HEAD"), cancellable = true)
    private void vrrw$styleVanillaMenuButton(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        Screen screen = Minecraft.getInstance().screen;
        if (!vrrw$isVanillaMenu(screen)) return;

        AbstractButton self = (AbstractButton) (Object) this;
        // Disabled buttons never get the hover body, even under the cursor.
        boolean hot = self.active && self.isHovered();
        // ARGB colours. The hovered body is brighter and more opaque.
        int body = hot ? 0xDA18253A : 0xB4111A28;
        VrrwUiKit.drawPill(graphics, self.getX(), self.getY(), self.getWidth(), self.getHeight(),
                body, VrrwUiKit.lerpColor(body, 0xFF000000, 0.5F), false, 0xFF6FE7FF);
        if (self.active)
            graphics.fill(self.getX(), self.getY(), self.getX() + 2, self.getY() + self.getHeight(), 0xFF6FE7FF);
        // Clipping keeps long labels inside the button bounds.
        graphics.enableScissor(self.getX(), self.getY(), self.getX() + self.getWidth(), self.getY() + self.getHeight());
        graphics.drawCenteredString(Minecraft.getInstance().font, self.getMessage(),
                self.getX() + self.getWidth() / 2, self.getY() + (self.getHeight() - 8) / 2,
                !self.active ? 0xFF7F92A8 : hot ? 0xFFFFFFFF : 0xFFB8C8D8);
        graphics.disableScissor();
        // Cancelling stops vanilla from drawing its sprite and a second label.
        ci.cancel();
    }

    /// Menus only, never containers. The allow-list covers vanilla, realms, NeoForge and our
    /// own menu screens, so other mods' menu buttons are never restyled by surprise.
    private static boolean vrrw$isVanillaMenu(Screen screen) {
        if (screen == null || screen instanceof AbstractContainerScreen) return false;
        String name = screen.getClass().getName();
        return vrrw$isMenu(name);
    }

    private static boolean vrrw$isMenu(String name) {
        // Unlike the backdrop and slider checks, this list also includes the mod's own gui
        // package.
        if (name.startsWith("net.mcreator.vrrwtreesandlandscape.client.gui.")) return true;
        return name.startsWith("net.minecraft.client.gui.screens.")
                || name.startsWith("com.mojang.realmsclient.gui.screens.")
                || name.startsWith("net.neoforged.neoforge.client.gui.");
    }
}
