package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ClientStartTest {
	@Test
	void clientStartMakesTheClientAndEveryClientMixinWeaves() throws Exception {
		String client = LauncherSession.client("client\n");
		assertTrue(client.contains("resource packs: mod/vrrw_trees_and_landscape"), client);
		assertTrue(client.contains("entity renderer: vrrw_trees_and_landscape:giant_club_boss -> GiantClubBossRenderer"), client);

		// The game loads each target class at some point: each load weaves its mixins, every injection required.
		String mixins = LauncherSession.client("mixins\n");
		List<String> targets = mixins.lines().filter(line -> line.startsWith("  targets: ") && line.length() > 11)
				.flatMap(line -> List.of(line.substring(11).split(", ")).stream()).toList();
		assertTrue(targets.contains("org.embeddedt.embeddium.impl.gl.shader.ShaderLoader"), mixins);
		for (String target : targets) {
			Class.forName(target, true, ClassLoader.getSystemClassLoader());
		}
		String woven = LauncherSession.client("mixins\n").lines().filter(line -> line.startsWith("woven so far: ")).findFirst().orElseThrow();
		for (String target : targets) {
			assertTrue(woven.contains(target), target + " not woven: " + woven);
		}
	}
}
