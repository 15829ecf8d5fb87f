/*
 * Top-level options menu with Graphics and Performance buttons. Each opens its screen with this
 * one as the parent, so closing that screen leads back here. Done and onClose return to the screen
 * that opened this menu.
 */
package net.mcreator.vrrwtreesandlandscape.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class VRRWOptionsScreen extends Screen {
    private final Screen parent;

    public VRRWOptionsScreen(Screen parent) {
        super(Component.literal("VRRW Options"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Compact 3-button layout centered on screen
        int centerX = this.width / 2;
        // Rows are placed relative to the vertical centre at -40 and -15, with Done at +40, which
        // leaves a gap between the categories and Done.
        int centerY = this.height / 2;

        // Main category buttons
        addRenderableWidget(new VrrwButton(centerX - 100, centerY - 40, 200, 20,
                Component.literal("Graphics"),
                btn -> minecraft.setScreen(new VRRWGraphicsScreen(this)), 0xFF6FE7FF));

        addRenderableWidget(new VrrwButton(centerX - 100, centerY - 15, 200, 20,
                Component.literal("Performance"),
                btn -> minecraft.setScreen(new VRRWPerformanceScreen(this)), 0xFF6FE7FF));

        // Done button centered
        addRenderableWidget(new VrrwButton(centerX - 100, centerY + 40, 200, 20,
                Component.translatable("gui.done"),
                btn -> minecraft.setScreen(parent), 0xFF6FE7FF));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 20, 0xFFFFFF);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        VrrwUiKit.drawBackdrop(graphics, this.width, this.height);
        // Same backdrop and inset panel as the other VRRW screens, with sizes clamped so they
        // never go negative.
        VrrwUiKit.drawPanel(graphics, 8, 36, Math.max(0, this.width - 16), Math.max(0, this.height - 72));
    }
}
