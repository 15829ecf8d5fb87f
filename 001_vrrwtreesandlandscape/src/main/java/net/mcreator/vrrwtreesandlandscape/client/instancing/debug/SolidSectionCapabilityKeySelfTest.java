/*
 * Runs checks on includeVertex, bucket and labelForBucket from a plain main, throwing
 * AssertionError at the first failed check and printing a pass line otherwise.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.debug;

/** Dependency-free self-check for the capability key. */
public final class SolidSectionCapabilityKeySelfTest {
    private SolidSectionCapabilityKeySelfTest() {
    }

    public static void main(String[] args) {
        int plain = SolidSectionCapabilityKey.includeVertex(
                0, Float.floatToRawIntBits(0.25f), Float.floatToRawIntBits(0.75f), 255);
        require(plain == 0, "ordinary vertex must stay plain");

        // A UV of 0.0 is not negative, so the lower alpha bound 224 yields the PBR bit.
        int pbr = SolidSectionCapabilityKey.includeVertex(
                0, Float.floatToRawIntBits(0.0f), Float.floatToRawIntBits(1.0f), 224);
        require(pbr == SolidSectionCapabilityKey.PBR_MARKER, "PBR marker range");
        // Starting from the PBR key, alpha 249 ORs in lava: 2 | 4 = 6.
        int lava = SolidSectionCapabilityKey.includeVertex(
                pbr, Float.floatToRawIntBits(0.0f), Float.floatToRawIntBits(1.0f), 249);
        require(lava == 6, "combined feature key");

        // Both UVs are negative, so alpha 224 is ignored and only the SurfaceNet bit is set.
        int custom = SolidSectionCapabilityKey.includeVertex(
                0, Float.floatToRawIntBits(-1.0f), Float.floatToRawIntBits(-2.0f), 224);
        require(custom == SolidSectionCapabilityKey.SURFACE_NET, "SurfaceNet Color alpha is payload, never an ordinary PBR marker");
        int halfCustom = SolidSectionCapabilityKey.includeVertex(
                0, Float.floatToRawIntBits(-1.0f), Float.floatToRawIntBits(0.0f), 249);
        require(halfCustom == SolidSectionCapabilityKey.LAVA_MARKER, "custom predicate requires both negative UV components");

        // 1 | 8 | 16 = 25: payload sn, explicit indices, 32-bit width.
        int storage = SolidSectionCapabilityKey.SURFACE_NET
                | SolidSectionCapabilityKey.EXPLICIT_INDEX
                | SolidSectionCapabilityKey.INDEX_U32;
        require("sn/ebo-u32".equals(SolidSectionCapabilityKey.labelForBucket(storage)), "stable cohort label");
        // UNKNOWN maps to KEY_COUNT, and other failure codes map to KEY_COUNT + 1.
        require(SolidSectionCapabilityKey.bucket(SolidSectionCapabilityKey.UNKNOWN) == 32, "unknown bucket");
        require(SolidSectionCapabilityKey.bucket(SolidSectionCapabilityKey.NON_QUAD_MODE) == 33, "invalid bucket");
        System.out.println("SolidSectionCapabilityKeySelfTest passed");
    }

    /**
     * Throws instead of using assert, so the checks run without -ea.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
