/*
 * Checks the mod's core shaders two ways: a client start in the shared launcher session must list
 * each expected shader id on its "shaders: " line, and every vertex and fragment program found
 * under the assets tree must pass glslangValidator as its own process.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The mod's core shaders: registered when the client starts, and valid GLSL (glslangValidator, Debian's glslang-tools). */
class CoreShadersTest {
	@Test
	void clientStartRegistersTheCoreShaders() throws Exception {
		// Takes the first output line that starts with "shaders: "; orElseThrow fails the test if
		// the client start printed no such line.
		String line = LauncherSession.client("client\n").lines().filter(l -> l.startsWith("shaders: ")).findFirst().orElseThrow();
		// The rest of the line is split on comma and space, so "a:x, a:y" becomes [a:x, a:y] and
		// contains() below matches whole ids only.
		List<String> shaders = List.of(line.substring("shaders: ".length()).split(", "));
		for (String shader : List.of("exact_cutout", "exact_cutout_mipped", "exact_cutout_opaque", "exact_cutout_mipped_opaque",
				"exact_solid", "exact_cutout_material", "exact_cutout_mipped_material", "exact_cutout_opaque_material",
				"exact_cutout_mipped_opaque_material", "exact_solid_material", "instanced", "instanced_material", "grass_instanced_cutout"))
			assertTrue(shaders.contains("vrrw_trees_and_landscape:" + shader), shader + " in " + line);
	}

	@Test
	void everyShaderProgramIsValidGlsl() throws Exception {
		List<Path> programs;
		try (Stream<Path> files = Files.walk(Path.of("src/main/resources/assets"))) {
			programs = files.filter(file -> file.toString().endsWith(".vsh") || file.toString().endsWith(".fsh")).sorted().toList();
		}
		// A floor of eight stops the loop from passing with nothing to check if the walk finds no
		// programs.
		assertTrue(programs.size() >= 8, programs.toString());
		for (Path program : programs) {
			// Only .vsh and .fsh files reach here, so anything that is not .vsh is a fragment
			// stage.
			String stage = program.toString().endsWith(".vsh") ? "vert" : "frag";
			Process check = new ProcessBuilder("glslangValidator", "-S", stage, program.toString()).redirectErrorStream(true).start();
			// Reading all output before waitFor drains the merged pipe, so a long error report
			// cannot stall the validator, and the text goes into the failure message.
			String output = new String(check.getInputStream().readAllBytes());
			assertEquals(0, check.waitFor(), program + ": " + output);
		}
	}
}
