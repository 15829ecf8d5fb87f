/*
 * Feeds fixed camera-relative segments, with the camera at the origin, to
 * LightShaftMath.nearCameraFade and throws AssertionError on the first result more than EPSILON
 * off, printing OK only when every case passes. With radius 3, a vertical segment 4 blocks away
 * must give 0, one 6 blocks away must give a value strictly between 0 and 1, and one 8 blocks away
 * must give 1.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

/**
 * Small dependency-free regression harness that can run without Minecraft. It
 * covers the camera-inside-shaft case: any segment containing the camera must
 * be fully transparent.
 */
public final class LightShaftMathSelfTest {
	private static final float EPSILON = 1.0e-6F;

	private LightShaftMathSelfTest() {}

	public static void main(String[] arguments) {
		assertNear("segment through camera is rejected", 0.0F,
				LightShaftMath.nearCameraFade(-8.0F, 0.0F, 0.0F, 8.0F, 0.0F, 0.0F, 3.0F));
		assertNear("near endpoint is rejected", 0.0F,
				LightShaftMath.nearCameraFade(3.5F, 0.0F, 0.0F, 3.5F, 20.0F, 0.0F, 3.0F));
		assertNear("reject boundary is closed", 0.0F,
				LightShaftMath.nearCameraFade(4.0F, 0.0F, 0.0F, 4.0F, 20.0F, 0.0F, 3.0F));
		float transition = LightShaftMath.nearCameraFade(6.0F, 0.0F, 0.0F, 6.0F, 20.0F, 0.0F, 3.0F);
		if (!(transition > 0.0F && transition < 1.0F)) {
			throw new AssertionError("transition must be strictly between zero and one: " + transition);
		}
		assertNear("outside safety envelope is unchanged", 1.0F,
				LightShaftMath.nearCameraFade(8.0F, 0.0F, 0.0F, 8.0F, 20.0F, 0.0F, 3.0F));
		// The segment lies on the Y axis, so its infinite line passes through the camera. Its
		// nearest endpoint is 8 away with radius 1, and the result must still be 1.
		assertNear("closest endpoint, not infinite line, controls distance", 1.0F,
				LightShaftMath.nearCameraFade(0.0F, 8.0F, 0.0F, 0.0F, 12.0F, 0.0F, 1.0F));
		// Both endpoints coincide 0.5 blocks away, inside radius 1, so a zero-length segment must
		// still give 0.
		assertNear("degenerate segment remains safe", 0.0F,
				LightShaftMath.nearCameraFade(0.5F, 0.0F, 0.0F, 0.5F, 0.0F, 0.0F, 1.0F));
		System.out.println("LightShaftMathSelfTest: OK");
	}

	private static void assertNear(String description, float expected, float actual) {
		if (Math.abs(expected - actual) > EPSILON) {
			throw new AssertionError(description + ": expected " + expected + ", got " + actual);
		}
	}
}
