/*
 * Checks that client settings outlive their session. A setting and a preset changed here are read
 * back by a fresh JVM on the same game folder. A PBR block entry is written to the client TOML and
 * read back when a world is joined. The LOD band follows the lodT1 threshold, both when it is set
 * through the settings and when the file is edited.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ClientSettingsTest {
	@Test
	void settingsAndAPresetAreKeptAfterARestart() throws Exception {
		String out = LauncherSession.client("set vrrw_instancing.enableSpecular false\npreset LOW\n");
		// Applying the LOW preset lowers cloud quality from 1 to 0, and the output reports that
		// change.
		assertTrue(out.contains("vrrw_instancing.clouds.cloudQuality: 1 -> 0"), out);
		assertTrue(out.contains("preset LOW applied"), out);
		// The game started again on the same game folder, in a new JVM, reads the saved file.
		String restarted = restart("config client\n");
		assertTrue(restarted.contains("vrrw_instancing.enableSpecular = false"), restarted);
		assertTrue(restarted.contains("vrrw_instancing.clouds.cloudQuality = 0"), restarted);
		assertTrue(restarted.contains("vrrw_instancing.presets.graphicsPreset = 0"), restarted);
	}

	@Test
	void aPbrBlockSurvivesSaveAndLoad() throws Exception {
		LauncherSession.client("pbr add minecraft:stone 2|3|1|0.5\n");
		Path file = LauncherSession.gameDir.resolve("config/vrrw_trees_and_landscape-client.toml");
		assertTrue(Files.readString(file).contains("\"minecraft:stone@2|3|1|0.5|"));
		// Joining a world loads the PBR blocks from the (reloaded) file.
		String out = LauncherSession.client("player 0 1 0\npbr list\n");
		assertTrue(out.contains("minecraft:stone: effect Waves, glitter Sparkle, colour Silver, intensity 0.5, speed 1.0, scale 0.5"), out);
	}

	@Test
	void theLodBandFollowsTheConfiguredThresholds() throws Exception {
		String out = LauncherSession.client("lod 20\nset vrrw_instancing.lodT1 24\nlod 20\n");
		// With the first threshold at 16, distance 20 falls in MID; raising it to 24 puts 20 in
		// NEAR, so the NEAR report must come after the MID one.
		int before = out.indexOf("band: MID (thresholds 16.0,");
		assertTrue(before >= 0 && out.indexOf("band: NEAR (thresholds 24.0,") > before, out);
		// An edit of the file wins over the value the settings screen set this session.
		out = LauncherSession.client("config client vrrw_instancing.lodT1 8\nlod 20\n");
		// At a threshold of 8, distance 20 lies past it again, so the band is back to MID.
		assertTrue(out.contains("band: MID (thresholds 8.0,"), out);
	}

	/**
	 * Starts a second client process on the shared game folder with the test classpath and
	 * discards its stderr. It writes the commands to the process's stdin, closes it so the process
	 * sees end of input, and returns stdout after asserting that the process exits with code 0.
	 */
	private static String restart(String commands) throws Exception {
		String classPath = "target/classes" + File.pathSeparator + Files.readString(Path.of("target/classpath.txt")).trim();
		Process process = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-Xshare:off",
				"-Djava.system.class.loader=hostlauncher.mixin.MixinClassLoader", "-cp", classPath, "hostlauncher.HostLauncher",
				"--client", "--gamedir", LauncherSession.gameDir.toString())
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		try (OutputStream in = process.getOutputStream()) {
			in.write(commands.getBytes(StandardCharsets.UTF_8));
		}
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), out);
		return out;
	}
}
