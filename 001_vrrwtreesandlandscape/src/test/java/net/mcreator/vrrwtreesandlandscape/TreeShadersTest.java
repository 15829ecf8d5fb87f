package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Each tree shader's vertex and fragment programs compile and link as GLSL (glslangValidator). */
class TreeShadersTest {
	private static final Path CORE = Path.of("src/main/resources/assets/vrrw_trees_and_landscape/shaders/core");

	@Test
	void theTreeShadersAreValidGlsl() throws Exception {
		Path work = Files.createTempDirectory("tree-shaders");
		for (String name : List.of("tree_instanced_cutout", "tree_instanced_seasonal_cutout", "tree_bezier_seasonal_cutout",
				"tree_impostor_cutout", "tree_silhouette_shadow", "tree_static_cutout")) {
			JsonObject json = JsonParser.parseString(Files.readString(CORE.resolve(name + ".json"))).getAsJsonObject();
			Path vertex = Files.copy(CORE.resolve(program(json, "vertex") + ".vsh"), work.resolve(name + ".vert"));
			Path fragment = Files.copy(CORE.resolve(program(json, "fragment") + ".fsh"), work.resolve(name + ".frag"));
			Process check = new ProcessBuilder("glslangValidator", "-l", vertex.toString(), fragment.toString())
					.redirectErrorStream(true).start();
			String log = new String(check.getInputStream().readAllBytes());
			assertEquals(0, check.waitFor(), name + ": " + log);
		}
	}

	private static String program(JsonObject json, String stage) {
		return json.get(stage).getAsString().substring("vrrw_trees_and_landscape:".length());
	}
}
