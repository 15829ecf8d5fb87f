package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClientStartTest {
	@Test
	void clientStartMakesTheClientAndEveryClientMixinWeaves() throws Exception {
		String client = LauncherSession.client("client\n");
		assertTrue(client.contains("resource packs: mod/vrrw_trees_and_landscape"), client);
		assertTrue(client.contains("entity renderer: vrrw_trees_and_landscape:giant_club_boss -> GiantClubBossRenderer"), client);

		// The game loads each target class at some point: each load weaves its mixins, every injection required.
		// objanim is not in this host: its class never loads, and the mixin for it waits.
		String waiting = " to load";
		// Lines ending in " to load" name classes whose mixins still wait. The com.bastegk.
		// targets are left out because objanim is absent.
		for (String line : LauncherSession.client("mixins\n").lines().filter(line -> line.endsWith(waiting) && !line.contains("com.bastegk.")).toList()) {
			// 12 is the length of "waiting for "; the rest, up to " to load", is a comma-separated
			// list of class names.
			for (String target : line.substring(line.indexOf("waiting for ") + 12, line.length() - waiting.length()).split(", ")) {
				// Initialising each target forces its load, which weaves the mixins waiting on it.
				Class.forName(target, true, ClassLoader.getSystemClassLoader());
			}
		}
		// Embeddium's classes the mixins target load as well: its mixins stay declined, none is woven into them.
		for (String target : List.of("impl.render.chunk.compile.pipeline.BlockRenderer", "impl.render.chunk.compile.pipeline.FluidRenderer",
				"impl.render.chunk.shader.ChunkShaderInterface", "impl.gl.shader.ShaderLoader", "impl.gl.shader.ShaderParser")) {
			Class.forName("org.embeddedt.embeddium." + target, true, ClassLoader.getSystemClassLoader());
		}
		List<String> mixins = LauncherSession.client("mixins\n").lines().filter(line -> line.startsWith("  ")).toList();
		assertTrue(mixins.contains("  SaplingBlockMixin: applied to net.minecraft.world.level.block.SaplingBlock"), mixins.toString());
		// No Embeddium in this host: its mixins' plugin declines each; every other mixin of this side but objanim's is applied.
		List<String> notApplied = new ArrayList<>(mixins.stream().filter(line -> !line.contains(": applied to ")).toList());
		// Six: the objanim mixin plus five Embeddium mixins declined by their plugin.
		assertEquals(6, notApplied.size(), notApplied.toString());
		assertTrue(notApplied.remove("  ObjanimPerfCountersMixin: waiting for com.bastegk.objanim.common.PerfCounters to load"), notApplied.toString());
		assertTrue(notApplied.stream().allMatch(line -> line.startsWith("  Embeddium") && line.endsWith(": declined by its plugin")), notApplied.toString());
	}
}
