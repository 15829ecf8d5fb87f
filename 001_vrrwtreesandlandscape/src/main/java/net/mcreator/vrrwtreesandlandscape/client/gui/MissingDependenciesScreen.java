/*
 * Shows a dependency status screen with a title, a fixed message saying all dependencies are
 * satisfied, and one OK button. init places the button from the current width and height,
 * renderBackground draws the backdrop and panel, and render draws the text over them. Both the
 * button and onClose return to the parent screen given to the constructor.
 */
package net.mcreator.vrrwtreesandlandscape.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class MissingDependenciesScreen extends Screen {

    private final Screen parent;

    public MissingDependenciesScreen(Screen parent) {
        super(Component.literal("VRRW - Mod Information"));
        this.parent = parent;
    }

    public static boolean hasMissingDependencies() {
        return false;
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        // The button row starts 40 pixels above the bottom edge and is 20 pixels tall.
        int bottomY = this.height - 40;

        this.addRenderableWidget(new VrrwButton(centerX - 100, bottomY, 200, 20,
                Component.literal("OK"),
                btn -> this.minecraft.setScreen(this.parent), 0xFF6FE7FF));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        int y = 40;

        graphics.drawCenteredString(this.font, Component.literal("VRRW Trees and Landscape"), centerX, y, 0xFFFF55);
        y += 25;
        graphics.drawCenteredString(this.font, Component.literal("All dependencies satisfied!"), centerX, y, 0x55FF55);
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        VrrwUiKit.drawBackdrop(graphics, this.width, this.height);
        // Math.max keeps the panel size at zero instead of negative on very small windows;
        // otherwise the panel runs from y 36 down to 36 pixels above the bottom.
        VrrwUiKit.drawPanel(graphics, 8, 36, Math.max(0, this.width - 16), Math.max(0, this.height - 72));
    }
}
