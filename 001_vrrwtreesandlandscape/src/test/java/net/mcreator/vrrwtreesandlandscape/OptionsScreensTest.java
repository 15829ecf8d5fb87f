/*
 * Drives a running client with scripted text commands through LauncherSession, then checks the
 * printed screen lines and the client TOML file on disk. Within a test each call carries on from
 * the screen the previous call left open, so a later click or close acts on that screen.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The options screens as the player reaches them from the mod list's Config button. */
class OptionsScreensTest {
	private static String clientConfig() throws Exception {
		// Read afresh at every call, so each assertion sees the file as the last command left it.
		return Files.readString(LauncherSession.gameDir.resolve("config/vrrw_trees_and_landscape-client.toml"));
	}

	@Test
	void aGraphicsToggleIsSavedWhenTheScreenCloses() throws Exception {
		String out = LauncherSession.client("modconfig\nclick Graphics\nclick Procedural Sun\n");
		assertTrue(out.contains("it reads \"Procedural Sun: OFF\""), out);
		// The button already reads OFF but the file still holds true, because the change reaches
		// disk only when the screen closes.
		assertTrue(clientConfig().contains("enableProceduralSun = true"));
		LauncherSession.client("close\n");
		assertTrue(clientConfig().contains("enableProceduralSun = false"));
	}

	@Test
	void theTreesTabScrollsToItsPresetsAndThePbrSearchPagesOn() throws Exception {
		String trees = LauncherSession.client("modconfig\nclick Graphics\nclick Trees\nclick Quality\n");
		assertTrue(trees.contains("clicked VrrwButton \"Quality\""), trees);
		// Continues from the Trees screen opened above; after v is clicked, an ^ button must be on
		// the screen.
		String pbr = LauncherSession.client("click PBR\nclick v\nscreen\n");
		assertTrue(pbr.contains("VrrwButton \"^\""), pbr);
	}

	@Test
	void thePerformanceScreensLastSliderIsInReachOnTheDefaultWindow() throws Exception {
		String out = LauncherSession.client("modconfig\nclick Performance\nslide LOD Far 100\n");
		assertTrue(out.contains("slid AbstractSliderButton to \"LOD Far: 100\""), out);
	}

	@Test
	void theGrassBiomeScreenStagesAnOverrideAndAppliesIt() throws Exception {
		String out = LauncherSession.client("modconfig\nclick Graphics\nclick Grass\nclick Biome Grass\nclick Profile\n");
		assertTrue(out.contains("it reads \"Profile: OFF\""), out);
		// The profile change is only staged here: the override list stays empty on disk until
		// Apply writes one entry.
		assertTrue(clientConfig().contains("grassBiomeProfileOverrides = []"));
		LauncherSession.client("click Apply\n");
		assertTrue(clientConfig().contains("grassBiomeProfileOverrides = [\"v1|id:minecraft:plains|off|0|-|-\"]"));
	}

	@Test
	void aPatternSlotPicksATexture() throws Exception {
		String out = LauncherSession.client("modconfig\nclick Graphics\nclick Pattern\nclick none #1\nclick veins\n");
		assertTrue(out.contains("screen: PatternSelectScreen \"Select Pattern for Slot 1\""), out);
		// Looks only at output after the veins click, so the graphics screen it finds is the one
		// returned to after the pick.
		assertTrue(out.substring(out.indexOf("veins")).contains("screen: VRRWGraphicsScreen \"VRRW Graphics\"\n"), out);
		assertTrue(clientConfig().contains("layer1Enabled = true"));
		assertTrue(clientConfig().contains("layer1Texture = \"veins\""));
	}
}
