// Stand-in for Minecraft's interface net.minecraft.client.gui.components.Renderable: what a screen renders each frame.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public interface Renderable {
    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
