/*
 * Listens for client screen initialisation and, only on the title screen and when
 * VrrwCoffeeButton.shouldShow allows it, adds a 150-by-20 coffee button near the bottom-left
 * corner.
 */
package net.mcreator.vrrwtreesandlandscape.client.gui;

import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Adds the VRRW "Buy me a coffee" button to the title screen.
 */
@EventBusSubscriber(modid = "vrrw_trees_and_landscape", value = Dist.CLIENT)
public final class VrrwCoffeeTitleInjector {
	private VrrwCoffeeTitleInjector() {
	}

	@SubscribeEvent
	public static void onScreenInit(ScreenEvent.Init.Post event) {
		if (!(event.getScreen() instanceof TitleScreen screen)) {
			return;
		}
		if (!VrrwCoffeeButton.shouldShow()) {
			return;
		}
		int w = 150;
		int x = 8;
		// Places the button 56 pixels above the bottom edge, but never above y 4: a screen 50 high
		// gives max(4, -6), so 4.
		int y = Math.max(4, screen.height - 56);
		event.addListener(new VrrwCoffeeButton(x, y, w, 20));
	}
}
