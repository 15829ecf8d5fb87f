package net.mcreator.vrrwtreesandlandscape.client.gui;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Circular robot-face button: a round disc with a little antenna, a
 * flat head, two eyes and a mouth, with the caption drawn below the
 * disc.
 */
public class VrrwRobotButton extends Button {
	private final String caption;

	public VrrwRobotButton(int x, int y, int diameter, String caption, OnPress onPress) {
		// Hit-box = the disc plus room for the caption below.
		super(x, y, diameter, diameter + 11, Component.literal(caption), onPress, DEFAULT_NARRATION);
		this.caption = caption;
	}

	@Override
	protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		boolean hot = this.active && this.isHovered();
		// The diameter comes from the width. An odd width rounds r down.
		int d = this.width;
		int r = d / 2;
		int cx = getX() + r;
		int cy = getY() + r;

		// Disc: vertical gradient clipped to the circle, darkening
		// towards the bottom; hover makes it brighter.
		for (int dy = -r; dy <= r; dy++) {
			int dx = (int) Math.sqrt(Math.max(0, r * r - dy * dy));
			if (dx <= 0) {
				continue;
			}
			// t runs 0 at the top to 1 at the bottom, where the colour has moved 60% towards
			// black.
			float t = (dy + r) / (float) (2 * r);
			int top = hot ? 0xDA18253A : 0xB4111A28;
			int col = VrrwUiKit.lerpColor(top, VrrwUiKit.lerpColor(top, 0xFF000000, 0.6f), t);
			g.fill(cx - dx, cy + dy, cx + dx, cy + dy + 1, col);
		}
		int ring = 0xFF6FE7FF;
		if (hot) {
			// One pulse every 2 s, with glow strength between 0.35 and 0.80.
			float pulse = 0.5f + 0.5f * Mth.sin((Util.getMillis() % 2000L) / 2000.0f * (float) (Math.PI * 2));
			VrrwUiKit.drawGlowRect(g, cx - r, cy - r, d, d, ring, 0.35f + pulse * 0.45f);
		}
		for (int dy = -r; dy <= r; dy++) {
			int dx = (int) Math.sqrt(Math.max(0, r * r - dy * dy));
			// Filling between the outer and inner chord leaves a ring about 1 px thick.
			int inner = (int) Math.sqrt(Math.max(0, (r - 1) * (r - 1) - dy * dy));
			if (dx <= 0) {
				continue;
			}
			g.fill(cx - dx, cy + dy, cx - inner, cy + dy + 1, ring);
			g.fill(cx + inner, cy + dy, cx + dx, cy + dy + 1, ring);
		}

		drawRobot(g, cx, cy, r, hot);

		g.drawCenteredString(Minecraft.getInstance().font, this.caption, cx, getY() + d + 2,
				hot ? 0xFFFFFFFF : 0xFFB8C8D8);
	}

	private void drawRobot(GuiGraphics g, int cx, int cy, int r, boolean hot) {
		// Floors of 4 and 3 keep a visible head on very small discs.
		int hw = Math.max(4, r - 4);
		int hh = Math.max(3, r - 5);
		int top = cy - hh + 1;
		int face = hot ? 0xFFD8E8F8 : 0xFFB0C4DA;
		// Antenna: short stalk + tip light.
		g.fill(cx, top - 3, cx + 1, top, face);
		g.fill(cx - 1, top - 5, cx + 2, top - 3, hot ? 0xFFFFD86A : 0xFF6FE7FF);
		// Head: square with clipped top corners.
		g.fill(cx - hw, top, cx + hw, cy + hh, face);
		g.fill(cx - hw, top, cx - hw + 1, top + 1, 0);
		g.fill(cx + hw - 1, top, cx + hw, top + 1, 0);
		// Eyes.
		int eye = hot ? 0xFF6FE7FF : 0xFF2A3A4A;
		int ey = top + Math.max(1, hh / 2);
		g.fill(cx - hw + 2, ey, cx - hw + 4, ey + 2, eye);
		g.fill(cx + hw - 4, ey, cx + hw - 2, ey + 2, eye);
		// Mouth.
		g.fill(cx - 2, cy + hh - 2, cx + 3, cy + hh - 1, 0xFF2A3A4A);
	}
}
