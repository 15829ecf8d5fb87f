package net.mcreator.vrrwtreesandlandscape.client.gui;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.fml.ModList;

import org.lwjgl.glfw.GLFW;

/**
 * A "Buy me a coffee" support button painted in the VRRW UI theme (a
 * little coffee cup with rising steam while hovered). Opening the link
 * does NOT quit the game: the window is iconified first, then the
 * system browser is launched.
 *
 * Visibility:
 *   - jars under com.modperfai always show the button;
 *   - hidden when intelligentvillagers is loaded;
 *   - MCreator-exported jars otherwise show it;
 *   - anything else shows it unless vrrw_trees_and_landscape is loaded.
 */
public class VrrwCoffeeButton extends Button {

	private static final String URL = "https://patreon.com/u00000000?utm_medium=unknown&utm_source=join_link&utm_campaign=creatorshare_creator&utm_content=copyLink";
	private static final int CUP = 0xFFF3E3C8;
	private static final int CUP_DIM = 0xFFB9A585;
	private static final int BREW = 0xFF5A3A22;

	public VrrwCoffeeButton(int x, int y, int width, int height) {
		super(x, y, width, height, Component.literal("Buy me a coffee"), b -> openSupportPage(), DEFAULT_NARRATION);
	}

	/**
	 * Whether THIS jar's button may be visible.
	 */
	public static boolean shouldShow() {
		// The prefix checks test this class's own qualified name, so the result depends on the
		// package the class is compiled under, not on which mods are loaded.
		String pkg = VrrwCoffeeButton.class.getName();
		// Jars under this package always show their own button.
		if (pkg.startsWith("com.modperfai.")) {
			return true;
		}
		try {
			ModList list = ModList.get();
			if (list == null) {
				return true;
			}
			// Hidden when Intelligent Villagers is loaded.
			if (list.isLoaded("intelligentvillagers")) {
				return false;
			}
			// MCreator-exported jars keep their own button.
			if (pkg.startsWith("net.mcreator.")) {
				return true;
			}
			// Reached only for a package matching neither prefix. Such a copy hides itself
			// whenever that mod ID is loaded.
			return !list.isLoaded("vrrw_trees_and_landscape");
		} catch (Throwable notReady) {
			// ModList not built yet (very early screens) — show rather
			// than hide, so the button is never permanently lost.
			return true;
		}
	}

	/**
	 * Open the support page without quitting the game: iconify
	 * (minimise) the window first, then launch the system browser.
	 */
	private static void openSupportPage() {
		try {
			Minecraft mc = Minecraft.getInstance();
			// Minimising has its own try so that a failure here cannot stop the browser launch
			// below.
			if (mc.getWindow() != null) {
				GLFW.glfwIconifyWindow(mc.getWindow().getWindow());
			}
		} catch (Throwable ignored) {
			// minimising is a nicety, never a failure
		}
		try {
			// Failures are swallowed, so a click never throws out of the screen.
			Util.getPlatform().openUri(URL);
		} catch (Throwable ignored) {
		}
	}

	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// Only an active button gets the hover look. A disabled one always renders in its idle
		// colours.
		boolean hot = this.active && this.isHovered();
		int body = hot ? 0xFF2A2013 : 0xFF1C160E;
		VrrwUiKit.drawPill(graphics, getX(), getY(), this.width, this.height, body,
				VrrwUiKit.lerpColor(body, 0xFF000000, 0.5f), hot, 0xFFFFD86A);
		// Bright accent strip on the left edge.
		graphics.fill(getX(), getY(), getX() + 2, getY() + this.height, 0xFFFFD86A);

		int cx = getX() + 12;
		int cy = getY() + this.height / 2;
		drawCup(graphics, cx, cy, hot);

		// Text starts at x+24, clear of the cup and handle, which end at x+19.
		renderScrollingString(graphics, Minecraft.getInstance().font, getMessage(), getX() + 24, getY(),
				getX() + this.width - 6, getY() + this.height,
				hot ? 0xFFFFF0D0 : 0xFFFFD86A);
	}

	private void drawCup(GuiGraphics g, int cx, int cy, boolean hot) {
		// Cup body, coffee surface and shaded bottom
		int left = cx - 5;
		int right = cx + 4;
		int top = cy - 3;
		int bottom = cy + 4;
		g.fill(left, top, right, bottom, CUP);
		g.fill(left + 1, top + 1, right - 1, top + 3, BREW);
		g.fill(left, bottom - 1, right, bottom, CUP_DIM);
		// Handle
		g.fill(right, top + 1, right + 2, top + 2, CUP);
		g.fill(right + 1, top + 2, right + 3, cy + 1, CUP);
		g.fill(right, cy + 1, right + 2, cy + 2, CUP);
		// Saucer
		g.fill(left - 2, bottom, right + 2, bottom + 1, CUP_DIM);

		// Steam while hovered: short pixel wisps rising out of the cup.
		if (!hot) {
			return;
		}
		// t wraps every 4 s, and 4 × 1.5 = 6 whole cycles, so the wrap is seamless. Each wisp
		// restarts every 2/3 s, and the five wisps are a 0.35 cycle apart.
		float t = (Util.getMillis() % 4000L) / 1000.0f;
		for (int i = 0; i < 5; i++) {
			float p = (t * 1.5f + i * 0.35f) % 1.0f;
			// Alpha falls linearly from 130 at the cup to 0. Below 10, i.e. p above about 0.92,
			// the wisp is skipped.
			int alpha = (int) (130 * (1.0f - p));
			if (alpha < 10) {
				continue;
			}
			int sy = top - 1 - (int) (p * 7);
			int sx = cx - 3 + (int) (Mth.sin(p * 6.0f + i) * 2.0f);
			// ARGB: the computed alpha in the top byte over white.
			g.fill(sx, sy, sx + 1, sy + 1, (alpha << 24) | 0xFFFFFF);
			g.fill(sx + 4, sy - 1, sx + 5, sy, ((alpha / 2) << 24) | 0xFFFFFF);
		}
	}
}
