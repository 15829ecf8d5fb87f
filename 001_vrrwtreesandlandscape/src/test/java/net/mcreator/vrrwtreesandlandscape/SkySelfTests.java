package net.mcreator.vrrwtreesandlandscape;

import org.junit.jupiter.api.Test;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.LightShaftMathSelfTest;

/** The project's own self-tests of the sky renderers; each throws when one of its checks fails. */
class SkySelfTests {
	@Test
	void lightShaftMath() {
		LightShaftMathSelfTest.main(new String[0]);
	}
}
