/*
 * A Button drawn in the shared pill style. While active it brightens its body on hover, draws a
 * 2-pixel accent stripe on the left edge and lightens the text. The label scrolls inside 6-pixel
 * side insets.
 */
package net.mcreator.vrrwtreesandlandscape.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class VrrwButton extends Button {
    private final int accent;

    public VrrwButton(int x, int y, int width, int height, Component message, OnPress onPress, int accent) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.accent = accent;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean hot = active && isHovered();
        // Inactive and idle buttons use the same body colour; only hovering an active button
        // changes it. The second colour passed on is the body blended halfway toward opaque black.
        int body = !active ? 0xB4111A28 : (hot ? 0xDA18253A : 0xB4111A28);
        VrrwUiKit.drawPill(graphics, getX(), getY(), width, height,
                body, VrrwUiKit.lerpColor(body, 0xFF000000, 0.50f), hot, accent);
        if (active) {
            graphics.fill(getX(), getY(), getX() + 2, getY() + height, accent);
        }
        int textColor = !active ? 0xFF7F92A8 : (hot ? 0xFFFFFFFF : 0xFFB8C8D8);
        renderScrollingString(graphics, Minecraft.getInstance().font, getMessage(),
                getX() + 6, getY(), getX() + width - 6, getY() + height, textColor);
    }
}
