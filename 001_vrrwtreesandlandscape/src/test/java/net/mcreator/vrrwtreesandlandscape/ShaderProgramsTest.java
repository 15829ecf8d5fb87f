/*
 * Reads each core shader JSON, loads the vertex and fragment programs it names, and checks that
 * every uniform and sampler it lists is declared in their joined source.
 */
package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The mod's core shaders declare each uniform and sampler their JSON names. */
class ShaderProgramsTest {
	/**
	 * Relative to the working directory, so the test must run from the project root.
	 */
	private static final Path CORE = Path.of("src/main/resources/assets/vrrw_trees_and_landscape/shaders/core");

	@Test
	void everyUniformAndSamplerOfAShaderIsDeclaredInItsPrograms() throws Exception {
		for (Path json : files(".json")) {
			JsonObject shader = JsonParser.parseString(Files.readString(json)).getAsJsonObject();
			String sources = program(shader, "vertex", ".vsh") + program(shader, "fragment", ".fsh");
			for (String list : List.of("uniforms", "samplers")) {
				// A JSON without the list iterates an empty array instead.
				for (JsonElement entry : shader.has(list) ? shader.getAsJsonArray(list) : new com.google.gson.JsonArray()) {
					String name = entry.getAsJsonObject().get("name").getAsString();
					// (?s) lets .* span lines; the word boundary and the trailing semicolon make
					// "uniform vec4 Color;" match the name Color but not ColorModulator.
					assertTrue(sources.matches("(?s).*\\buniform \\w+ " + name + ";.*"), json + " names " + name + ", which its programs do not declare");
				}
			}
		}
	}

	private static String program(JsonObject shader, String key, String extension) throws IOException {
		// The greedy pattern strips everything up to the last colon, so "ns:name" with ".vsh"
		// reads core/name.vsh.
		return Files.readString(CORE.resolve(shader.get(key).getAsString().replaceFirst("^.*:", "") + extension));
	}

	private static List<Path> files(String... extensions) throws IOException {
		try (Stream<Path> files = Files.list(CORE)) {
			// Files.list does not descend, so only files directly in core count; sorting gives a
			// stable order of failures.
			return files.filter(file -> Stream.of(extensions).anyMatch(file.toString()::endsWith)).sorted().toList();
		}
	}
}
