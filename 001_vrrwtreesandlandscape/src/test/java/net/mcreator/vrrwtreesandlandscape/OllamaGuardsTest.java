/*
 * Calls the AI Reborn entry points directly with its local AI switched off and then on, and counts
 * how often they reach Ollama detection or a probe; the final mixin listing confirms both of the
 * mod's guard mixins were applied to those classes.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.modperfai.iv.citizen.CitizenChatManager;
import com.modperfai.iv.config.LocalAIConfig;
import com.modperfai.iv.event.OllamaInitHandler;

class OllamaGuardsTest {
	@Test
	void aiRebornTouchesOllamaOnlyWhileItsLocalAiIsOn() throws Exception {
		// Starting the session first lets the mixins weave into these classes before they are
		// loaded below.
		LauncherSession.run("");
		// AI Reborn's classes load as its loader would load them, and the mod's guards weave into them.
		CitizenChatManager citizens = new CitizenChatManager();
		LocalAIConfig.ollamaEnabled = false;
		OllamaInitHandler.onServerStarted(null);
		OllamaInitHandler.onPlayerJoin(null);
		citizens.checkOllamaAvailability();
		// With ollamaEnabled false none of the three calls may reach detection or a probe.
		assertEquals(0, OllamaInitHandler.detections);
		assertEquals(0, citizens.localProbes);

		LocalAIConfig.ollamaEnabled = true;
		OllamaInitHandler.onServerStarted(null);
		OllamaInitHandler.onPlayerJoin(null);
		citizens.checkOllamaAvailability();
		// Once switched on, the two handler calls add two detections and the availability check
		// adds one probe, counted on from the zeros asserted above.
		assertEquals(2, OllamaInitHandler.detections);
		assertEquals(1, citizens.localProbes);
		String mixins = LauncherSession.run("mixins\n");
		assertTrue(mixins.contains("  OllamaInitConfigGuardMixin: applied to com.modperfai.iv.event.OllamaInitHandler"), mixins);
		assertTrue(mixins.contains("  CitizenChatOllamaConfigGuardMixin: applied to com.modperfai.iv.citizen.CitizenChatManager"), mixins);
	}
}
