package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/** The custom crosshair takes the vanilla crosshair's place while it is on. */
class CrosshairTest {
	/** Whether the game's HUD, about to draw its crosshair layer, is told not to. */
	private static boolean vanillaCrosshairCancelled() {
		return NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(VanillaGuiLayers.CROSSHAIR, new GuiGraphics(Minecraft.getInstance()))).isCanceled();
	}

	@Test
	void theVanillaCrosshairIsCancelledOnlyWhileTheCustomOneIsOn() throws Exception {
		LauncherSession.client("player 0 1 0\n");
		assertTrue(vanillaCrosshairCancelled());
		LauncherSession.client("set vrrw_instancing.crosshair.enableCustomCrosshair false\n");
		assertFalse(vanillaCrosshairCancelled());
	}
}
