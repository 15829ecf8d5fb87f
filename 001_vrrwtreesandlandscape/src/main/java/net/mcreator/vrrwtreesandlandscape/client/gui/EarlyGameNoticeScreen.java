/*
 * Shows a one-time early-game notice in place of the title screen. TitleHook catches the first
 * TitleScreen opening in a session and, while no marker file exists in the config directory, swaps
 * in this screen with the title screen as its parent. The screen draws translated lines and a row
 * of item icons. OK or closing returns to the parent, and writes the marker only if the remember
 * box is ticked, which makes shouldShow false in later sessions.
 */
package net.mcreator.vrrwtreesandlandscape.client.gui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ScreenEvent;

public class EarlyGameNoticeScreen extends Screen {
	private static final String MARKER_FILE = "vrrw_early_game_notice_seen";
	private static final int ICON_SIZE = 16;
	private static final int ICON_SPACING = 28;

	private final Screen parent;
	private Checkbox rememberChoice;

	public EarlyGameNoticeScreen(Screen parent) {
		super(Component.translatable("gui.vrrw.early_game_notice.title"));
		this.parent = parent;
	}

	/**
	 * Only the file's existence matters; its contents are never read.
	 */
	public static boolean shouldShow() {
		return !Files.exists(markerPath());
	}

	private static Path markerPath() {
		return FMLPaths.CONFIGDIR.get().resolve(MARKER_FILE);
	}

	/**
	 * Write failures are ignored, so the notice simply shows again next session.
	 */
	private static void rememberDismissed() {
		try {
			// Creates the config directory first in case it does not exist yet.
			Files.createDirectories(markerPath().getParent());
			Files.writeString(markerPath(), "1");
		} catch (IOException ignored) {
		}
	}

	@Override
	protected void init() {
		int centerX = this.width / 2;
		// Recreated, unticked, on every init call.
		this.rememberChoice = Checkbox.builder(Component.translatable("gui.vrrw.early_game_notice.remember"), this.font)
				.pos(centerX - 100, this.height - 68)
				.selected(false)
				.build();
		this.addRenderableWidget(this.rememberChoice);

		// OK goes through onClose so the checkbox is honoured.
		this.addRenderableWidget(new VrrwButton(centerX - 100, this.height - 40, 200, 20,
				Component.translatable("gui.vrrw.early_game_notice.ok"), btn -> this.onClose(), 0xFF6FE7FF));
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		int centerX = this.width / 2;
		int y = 46;

		graphics.drawCenteredString(this.font, Component.translatable("gui.vrrw.early_game_notice.title"), centerX, y, 0xFFFF55);
		y += 22;

		graphics.drawCenteredString(this.font, Component.translatable("gui.vrrw.early_game_notice.line1"), centerX, y, 0xFFFFFF);
		y += 14;
		graphics.drawCenteredString(this.font, Component.translatable("gui.vrrw.early_game_notice.line2"), centerX, y, 0xFFFFFF);
		y += 24;

		drawShowcase(graphics, centerX, y);
		y += 26;

		graphics.drawCenteredString(this.font, Component.translatable("gui.vrrw.early_game_notice.line3"), centerX, y, 0xA0FFA0);
	}

	private void drawShowcase(GuiGraphics graphics, int centerX, int y) {
		String[] ids = {"drybranch_1", "drybranch_2", "rock_1_t_1", "rock_1_t_2", "rock_1_t_3"};
		// Centres five icons on their spacing: rowWidth is 4 × 28 = 112, so x starts at centerX -
		// 56 - 8.
		int rowWidth = (ids.length - 1) * ICON_SPACING;
		int x = centerX - rowWidth / 2 - ICON_SIZE / 2;
		for (String id : ids) {
			ItemStack stack = stackOf(id);
			// Items that cannot be found are skipped but still keep their slot in the row.
			if (!stack.isEmpty())
				graphics.renderFakeItem(stack, x, y);
			x += ICON_SPACING;
		}
	}

	private static ItemStack stackOf(String path) {
		Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", path));
		return item == null ? ItemStack.EMPTY : new ItemStack(item);
	}

	@Override
	public void onClose() {
		// Null check covers onClose running before init has built the checkbox.
		if (this.rememberChoice != null && this.rememberChoice.selected())
			rememberDismissed();
		this.minecraft.setScreen(this.parent);
	}

	@Override
	public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		VrrwUiKit.drawBackdrop(graphics, this.width, this.height);
		VrrwUiKit.drawPanel(graphics, 8, 36, Math.max(0, this.width - 16), Math.max(0, this.height - 72));
	}

	/** The title screen shows the notice first, once a session, until the player ticks "remember". */
	@EventBusSubscriber(modid = "vrrw_trees_and_landscape", value = Dist.CLIENT)
	public static final class TitleHook {
		/**
		 * Static, so it lasts for the session; it is set before the swap, and when onClose reopens
		 * the title screen the hook does not fire again.
		 */
		private static boolean shown;

		@SubscribeEvent
		public static void onScreenOpening(ScreenEvent.Opening event) {
			if (!shown && event.getNewScreen() instanceof TitleScreen title && shouldShow()) {
				shown = true;
				event.setNewScreen(new EarlyGameNoticeScreen(title));
			}
		}
	}
}
