/*
 * Feeds hand-made entry lists to three client config managers and checks what each load keeps. The
 * checks cover how many entries count, what a bad number leaves behind, and which defaults an
 * entry with fewer fields than the current format gets.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ObjDepthManager;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ObjPatternManager;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.BlockPbrSettings;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** The managers' config entries: id@settings, a bare id, blank and bad entries, short (older) settings. */
class ConfigEntryParsingTest {
	@Test
	void pbrEntries() throws Exception {
		// Runs no command; the call only brings up the client session before the config values are
		// set.
		LauncherSession.client("");
		ClientConfig.PBR_METALLIC_BLOCKS.set(List.of("minecraft:stone@1|x|3", "minecraft:dirt", "", "minecraft:gold_block@1|3|5|0.9"));
		PbrMetallicManager.loadFromConfig();
		// Four entries give three blocks: the blank one counts for nothing, while the stone entry
		// with a bad field and the bare dirt id both count.
		assertEquals(3, PbrMetallicManager.getSelectedCount());
		BlockPbrSettings bad = PbrMetallicManager.getSettings("minecraft:stone");
		// From stone's 1|x|3, effect 1 is read, then x fails, so glitter and colour stay 0 and the
		// 3 is never used.
		assertEquals(List.of(1, 0, 0), List.of(bad.effectMode, bad.glitterMode, bad.color), "parsing stops at the bad number");
		assertEquals(0, PbrMetallicManager.getSettings("minecraft:dirt").effectMode);
		BlockPbrSettings older = PbrMetallicManager.getSettings("minecraft:gold_block");
		assertEquals(5, older.color);
		assertEquals(0.9f, older.intensity);
		assertFalse(older.patternEnabled, "an entry older than the pattern switch keeps the pattern off");

		BlockPbrSettings full = new BlockPbrSettings();
		full.patternEnabled = true;
		full.patternColorHigh = 5;
		full.patternHeightBias = 0.3f;
		full.patternPulseMax = 0.2f;
		full.patternAlbedoAffectsField = true;
		// A serialize, deserialize, serialize round trip must return the same text when the
		// pattern fields are set.
		assertEquals(full.serialize(), BlockPbrSettings.deserialize(full.serialize()).serialize());
	}

	@Test
	void objDepthEntries() throws Exception {
		LauncherSession.client("");
		ClientConfig.OBJ_DEPTH_MODELS.set(List.of("Bad Id@true", "minecraft:rock@true|true|true|false|0.05", "minecraft:log@true|true|false|false|x|2.0"));
		ObjDepthManager.loadFromConfig();
		// The id with a space and capitals is dropped, which leaves rock and log.
		assertEquals(2, ObjDepthManager.selectedModels().size());
		ObjDepthManager.Settings older = ObjDepthManager.get(ResourceLocation.parse("minecraft:rock"));
		assertEquals(0.05f, older.strength);
		assertEquals(1, older.patternSlot, "an older pattern entry gets the first slot");
		ObjDepthManager.Settings bad = ObjDepthManager.get(ResourceLocation.parse("minecraft:log"));
		// Log's fifth field x stops parsing, so strength stays 0.035 and contrast 1.4, and the
		// trailing 2.0 is never read.
		assertEquals(0.035f, bad.strength);
		assertEquals(1.4f, bad.contrast, "parsing stops at the bad number");
	}

	@Test
	void objPatternEntries() throws Exception {
		LauncherSession.client("");
		ClientConfig.OBJ_PATTERN_MODELS.set(List.of("minecraft:rock@true|99|false|24|64|1|1|1.4|2", "minecraft:log", "bad:Id"));
		ObjPatternManager.loadFromConfig();
		// bad:Id is dropped because resource locations reject capital letters, which leaves rock
		// and the bare log.
		assertEquals(2, ObjPatternManager.selectedModels().size());
		ObjPatternManager.Settings older = ObjPatternManager.get(ResourceLocation.parse("minecraft:rock"));
		assertEquals(16, older.slot);
		assertEquals(2, older.fieldMode);
		assertFalse(older.overlay, "an older entry with a procedural field is no overlay");
		// rock2 was never listed, so the lookup gives null rather than default settings.
		assertNull(ObjPatternManager.get(ResourceLocation.parse("minecraft:rock2")));
	}
}
