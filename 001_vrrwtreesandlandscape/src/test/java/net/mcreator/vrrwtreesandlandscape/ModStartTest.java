/*
 * Lists the loaded mods and the common config, then checks the mod's id, version and name, the
 * path of its common TOML in the session's game directory, and default values both as printed and
 * as stored in the file.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ModStartTest {
	@Test
	void startConstructsTheModAndLoadsItsCommonConfig() throws Exception {
		String out = LauncherSession.run("mods\nconfig common\n");
		assertTrue(out.contains("vrrw_trees_and_landscape 1.0.0 (VRRW Trees and Landscape)"), out);
		Path file = LauncherSession.gameDir.resolve("config/vrrw_trees_and_landscape-common.toml");
		assertTrue(out.contains("file: " + file.toAbsolutePath()), out);
		assertTrue(out.contains("trees.worldGeometryMode = -1"), out);
		assertTrue(Files.readString(file).contains("branchShakeEnabled = true"));
	}
}
