/*
 * Runs AtlasTextureStoragePolicy's static decision helpers from a plain main, pairing each input
 * with the result the policy must give and a message naming the broken rule. The checks run top to
 * bottom and share no state. The first failing check throws through require and ends the run, so
 * later checks are skipped and the success line prints only when every check passes. The groups
 * cover property parsing, compute and BC7 admission, 4x4 alignment, byte estimates, sample quality
 * and mip dimension recovery.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.util;

/**
 * Compile-independent contract tests for compressed-atlas admission.
 *
 * <p>These tests avoid GL textures, so they can validate allocation, alignment,
 * threshold, and quality-gate policy in a bare JVM.
 */
public final class AtlasTextureStoragePolicySelfTest {
    private AtlasTextureStoragePolicySelfTest() {}

    public static void main(String[] args) {
        // Parsing is expected to trim and ignore case, as " auto " and " TRUE " show. Anything
        // outside auto, true, on and force must map to OFF.
        require(AtlasTextureStoragePolicy.request(null) == AtlasTextureStoragePolicy.Request.OFF,
                "absent property must retain exact RGBA8");
        require(AtlasTextureStoragePolicy.request("   ") == AtlasTextureStoragePolicy.Request.OFF,
                "blank property must retain exact RGBA8");
        require(AtlasTextureStoragePolicy.request(" auto ") == AtlasTextureStoragePolicy.Request.AUTO,
                "only explicit auto may select automatic admission");
        require(AtlasTextureStoragePolicy.request("false") == AtlasTextureStoragePolicy.Request.OFF,
                "false must retain exact RGBA8 for A/B");
        require(AtlasTextureStoragePolicy.request("nonsense") == AtlasTextureStoragePolicy.Request.OFF,
                "unknown values must fail closed");
        require(AtlasTextureStoragePolicy.request("1") == AtlasTextureStoragePolicy.Request.OFF,
                "loose numeric truth must fail closed");
        require(AtlasTextureStoragePolicy.request("bc7") == AtlasTextureStoragePolicy.Request.OFF,
                "non-contract aliases must fail closed");
        require(AtlasTextureStoragePolicy.request(" TRUE ") == AtlasTextureStoragePolicy.Request.FORCE,
                "explicit true must force a capability-gated attempt");
        require(AtlasTextureStoragePolicy.request("on") == AtlasTextureStoragePolicy.Request.FORCE,
                "explicit on must force a capability-gated attempt");
        require(AtlasTextureStoragePolicy.request("force") == AtlasTextureStoragePolicy.Request.FORCE,
                "explicit force must force a capability-gated attempt");

        // Direct compute has its own opt-in: only the word compute, padded here, turns it on, and
        // auto does not.
        require(!AtlasTextureStoragePolicy.directComputeOptIn(null),
                "direct BC7 compute must not become an implicit default");
        require(!AtlasTextureStoragePolicy.directComputeOptIn("auto"),
                "unmeasured direct BC7 auto mode must fail closed");
        require(AtlasTextureStoragePolicy.directComputeOptIn(" compute "),
                "explicit direct BC7 compute request was rejected");
        // The upload limit here is 134,217,728 bytes (128 MiB). 13,631,488 bytes passes, while
        // 135,266,304 bytes (129 MiB) below must be refused. Without GPU support, even 1,024 bytes
        // against an unbounded limit is refused.
        require(AtlasTextureStoragePolicy.shouldUseDirectCompute(
                true, true, 13_631_488L, 134_217_728L), "safe compute encoder request was rejected");
        require(!AtlasTextureStoragePolicy.shouldUseDirectCompute(
                true, false, 1_024L, Long.MAX_VALUE), "compute encoder admitted without GPU support");
        require(!AtlasTextureStoragePolicy.shouldUseDirectCompute(
                true, true, 135_266_304L, 134_217_728L), "compute encoder admitted an oversized SSBO upload");

        require(!AtlasTextureStoragePolicy.shouldTryBc7(
                AtlasTextureStoragePolicy.Request.AUTO, false, 32768, 32768, true, 0L, 0L),
                "non-block atlas admitted");
        require(!AtlasTextureStoragePolicy.shouldTryBc7(
                AtlasTextureStoragePolicy.Request.AUTO, true, 32768, 32768, false, 0L, 0L),
                "missing BPTC admitted");
        // AUTO refuses a 2048x2048 atlas that FORCE accepts, so only automatic mode applies a size
        // threshold. FORCE still keeps the staging cap and refuses one byte over 256 MiB.
        require(!AtlasTextureStoragePolicy.shouldTryBc7(
                AtlasTextureStoragePolicy.Request.AUTO, true, 2048, 2048, true, 0L, 0L),
                "small atlas auto-compressed");
        require(AtlasTextureStoragePolicy.shouldTryBc7(
                AtlasTextureStoragePolicy.Request.FORCE, true, 2048, 2048, true, 0L, 0L),
                "forced small atlas rejected");
        require(!AtlasTextureStoragePolicy.shouldTryBc7(
                AtlasTextureStoragePolicy.Request.FORCE, true, 32768, 32768, true,
                256L * 1024L * 1024L + 1L, 0L), "oversized staging buffer admitted");

        require(AtlasTextureStoragePolicy.validBc7SubImage(0, 0, 4, 4, 16, 16),
                "aligned BC7 block rejected");
        // A 3x3 region at 12,12 is legal only because it ends exactly on the 15x15 texture's right
        // and bottom edges. An interior width of 5 is not legal.
        require(AtlasTextureStoragePolicy.validBc7SubImage(12, 12, 3, 3, 15, 15),
                "legal right/bottom edge exception rejected");
        require(!AtlasTextureStoragePolicy.validBc7SubImage(2, 0, 4, 4, 16, 16),
                "misaligned x admitted");
        require(!AtlasTextureStoragePolicy.validBc7SubImage(0, 0, 5, 4, 16, 16),
                "interior non-multiple width admitted");

        // Outward alignment floors the origin and ceils the far edge to multiples of 4. Here x
        // 3..9 becomes 0..12 and y 5..12 becomes 4..12, giving width 12 and height 8.
        AtlasTextureStoragePolicy.Rect rect = AtlasTextureStoragePolicy.alignedBc7Rect(
                3, 5, 6, 7, 16, 16);
        require(rect.equals(new AtlasTextureStoragePolicy.Rect(0, 4, 12, 8)),
                "outward 4x4 alignment changed: " + rect);
        // On a 15x15 texture the ceiled edge 16 would leave the texture, so the far edge stays at
        // 15 and the region keeps 12,12 with size 3x3.
        AtlasTextureStoragePolicy.Rect edge = AtlasTextureStoragePolicy.alignedBc7Rect(
                12, 12, 3, 3, 15, 15);
        require(edge.equals(new AtlasTextureStoragePolicy.Rect(12, 12, 3, 3)),
                "texture-edge dimensions must not extend out of bounds");

        // 32768 × 32768 × 4 is 4,294,967,296, past the int range, so the estimate must be a long.
        require(AtlasTextureStoragePolicy.rgbaBytes(32768, 32768) == 4_294_967_296L,
                "RGBA8 byte estimate overflowed");
        require(AtlasTextureStoragePolicy.bc7Bytes(32768, 32768) == 1_073_741_824L,
                "BC7 byte estimate is not one byte per texel");
        // A partial 3x3 region still occupies one whole 16-byte block.
        require(AtlasTextureStoragePolicy.bc7Bytes(3, 3) == 16L,
                "partial BC7 block size changed");
        // The footprint starting at 1,1 covers two blocks each way, so four boundary blocks are
        // expected; the aligned one at 4,4 needs none.
        require(AtlasTextureStoragePolicy.boundaryBlockCount(1, 1, 6, 6) == 4L,
                "unaligned 2x2 block footprint must preserve four blocks");
        require(AtlasTextureStoragePolicy.boundaryBlockCount(4, 4, 8, 8) == 0L,
                "fully aligned upload must not allocate boundary shadow blocks");

        // A second count of 50 against 10,000 passes and 51 fails. A third argument of exactly
        // 12.0 passes and 12.01 fails. An all-zero readback fails.
        require(AtlasTextureStoragePolicy.acceptableSampleQuality(
                10_000L, 50L, 12.0, 8.0), "quality threshold boundary changed");
        require(!AtlasTextureStoragePolicy.acceptableSampleQuality(
                0L, 0L, 0.0, 0.0), "missing quality readback must fail closed");
        require(!AtlasTextureStoragePolicy.acceptableSampleQuality(
                10_000L, 51L, 1.0, 1.0), "alpha-cutout regression admitted");
        require(!AtlasTextureStoragePolicy.acceptableSampleQuality(
                100L, 0L, 12.01, 1.0), "excess RGB error admitted");

        // Recovery shifts the mip size left by the level: 16,384 at level 1 gives 32,768, and the
        // maximum int shifted by 32 only fits in a long.
        require(AtlasTextureStoragePolicy.baseDimension(16_384, 1) == 32_768L,
                "mip dimension recovery changed");
        require(AtlasTextureStoragePolicy.baseDimension(Integer.MAX_VALUE, 32)
                        == (long) Integer.MAX_VALUE << 32,
                "base dimension must use non-overflowing long math");

        System.out.println("AtlasTextureStoragePolicySelfTest: OK");
    }

    /**
     * An explicit throw is used instead of assert, so checks still fail loudly when the JVM runs
     * with assertions disabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
