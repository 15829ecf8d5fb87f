package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The client learns of a tree the server grows from the block update, and forgets it with its chunk. */
class ClientTreeRegistryTest {
	@Test
	void aGrownTreeAppearsInTheClientsTreeRegistry() throws Exception {
		String grown = LauncherSession.client("fill -2 -1 -2 2 0 2 dirt\nsetblock 0 1 0 oak_sapling\ngrow 0 1 0\ngrow 0 1 0\n"
				+ "trees\ntick\nplayer 20 1 0\ntrees\n");
		// Splits once, at the first "ticked 1": part 0 is the output before the tick.
		String[] beforeTick = grown.split("ticked 1", 2);
		assertTrue(beforeTick[0].contains("0 trees in the client's registry"), grown);
		// The player stands at x 20, and the tree's block centre is at x 0.5: 20 - 0.5 = 19.5
		// blocks.
		assertTrue(beforeTick[1].contains("oak variant 2 (OBJ) at 0 1 0: chunk 0 0, LOD undecided, 19.5 blocks from the player"), grown);
		assertTrue(beforeTick[1].contains("1 trees in the client's registry"), grown);
		String unloaded = LauncherSession.client("chunk unload 0 0\ntrees\n");
		assertTrue(unloaded.contains("0 trees in the client's registry"), unloaded);
	}
}
