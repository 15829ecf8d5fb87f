package net.mcreator.vrrwtreesandlandscape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.WaterMarkerVertexConsumer;

class FluidMarkerTest {
	private static final String POOL = "setblock 0 0 0 water\nsetblock 2 0 0 lava\nsection 0 0 0\n";

	@Test
	void theClientsShadersLoadAndItsSectionCompileMarksWaterAndLava() throws Exception {
		String shaders = LauncherSession.client("client\n");
		for (String shader : new String[] { "pbr_solid", "water_waves", "waterfall_core", "waterfall_accent", "waterfall_inside" })
			assertTrue(shaders.contains("vrrw_trees_and_landscape:" + shader), shaders);
		String out = LauncherSession.client(POOL);
		assertTrue(out.contains("translucent: 4 vertices, alpha 248 x4"), out);
		assertTrue(out.contains("solid: 4 vertices, alpha 249 x4"), out);
	}

	@Test
	void waterIsLeftUnmarkedWithTheWavesOffWhileLavaKeepsItsMarker() throws Exception {
		LauncherSession.client("");
		// As the graphics screen's water waves toggle does.
		ClientConfig.set(ClientConfig.ENABLE_WATER_WAVES, false);
		try {
			String out = LauncherSession.client(POOL);
			assertTrue(out.contains("translucent: 4 vertices, alpha 255 x4"), out);
			assertTrue(out.contains("solid: 4 vertices, alpha 249 x4"), out);
		} finally {
			ClientConfig.set(ClientConfig.ENABLE_WATER_WAVES, true);
		}
	}

	@Test
	void theMarkerWrapperForcesTheAlphaAndForwardsTheRest() {
		List<String> seen = new ArrayList<>();
		VertexConsumer recorder = new VertexConsumer() {
			public VertexConsumer addVertex(float x, float y, float z) { seen.add("vertex " + x + " " + y + " " + z); return this; }
			public VertexConsumer setColor(int r, int g, int b, int a) { seen.add("colour " + r + " " + g + " " + b + " " + a); return this; }
			public VertexConsumer setUv(float u, float v) { seen.add("uv " + u + " " + v); return this; }
			public VertexConsumer setUv1(int u, int v) { seen.add("overlay " + u + " " + v); return this; }
			public VertexConsumer setUv2(int u, int v) { seen.add("light " + u + " " + v); return this; }
			public VertexConsumer setNormal(float x, float y, float z) { seen.add("normal " + x + " " + y + " " + z); return this; }
		};
		new WaterMarkerVertexConsumer().wrap(recorder, 249).addVertex(1, 2, 3).setColor(10, 20, 30, 255).setUv(0.25F, 0.5F)
				.setUv1(4, 5).setUv2(240, 15).setNormal(0, 1, 0);
		assertEquals(List.of("vertex 1.0 2.0 3.0", "colour 10 20 30 249", "uv 0.25 0.5", "overlay 4 5", "light 240 15",
				"normal 0.0 1.0 0.0"), seen);
	}
}
