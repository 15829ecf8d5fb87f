/*
 * A pill-style button whose highlight follows a selected flag fixed at construction, not hover, so
 * a new chip must be built to change selection. Only selected chips get the accent stripe and
 * white text.
 */
package net.mcreator.vrrwtreesandlandscape.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class VrrwChipButton extends Button {
    private final boolean selected;
    private final int accent;

    public VrrwChipButton(int x, int y, int width, int height, Component message, OnPress onPress,
                          boolean selected, int accent) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.selected = selected;
        this.accent = accent;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The checks run in order of precedence: inactive, then selected, then hovered, then idle.
        // A chip that is both selected and hovered therefore uses the selected colour.
        int body = !active ? 0xB4111A28 : (selected ? 0xEA1F2F49 : (isHovered() ? 0xDA18253A : 0xB4111A28));
        VrrwUiKit.drawPill(graphics, getX(), getY(), width, height,
                body, VrrwUiKit.lerpColor(body, 0xFF000000, 0.50f), selected, accent);
        if (selected) {
            graphics.fill(getX(), getY(), getX() + 2, getY() + height, accent);
        }
        // Hover does not change the text colour here, unlike in VrrwButton; only selection makes
        // it white.
        int textColor = !active ? 0xFF7F92A8 : (selected ? 0xFFFFFFFF : 0xFFB8C8D8);
        // The label insets are 4 pixels, narrower than VrrwButton's 6, which gives short chip
        // labels more room.
        renderScrollingString(graphics, Minecraft.getInstance().font, getMessage(),
                getX() + 4, getY(), getX() + width - 4, getY() + height, textColor);
    }
}
