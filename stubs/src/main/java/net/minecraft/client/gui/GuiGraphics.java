// Stand-in for Minecraft's class net.minecraft.client.gui.GuiGraphics, only as far as the combat's client
// handler (BossStunClient) names it: the GUI's drawing surface with its pose stack; it draws nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() {
        return pose;
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
    }
}
