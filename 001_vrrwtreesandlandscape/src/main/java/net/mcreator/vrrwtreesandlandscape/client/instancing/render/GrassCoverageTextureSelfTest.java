/*
 * Runs as a standalone program whose main executes a fixed series of checks and prints an OK line
 * only when every check passes. The first failed require throws an AssertionError and ends the
 * run. Some checks call GrassCoverageTexture, ProceduralGrassRenderer and GrassBiomeProfiles
 * directly, covering bit packing, atlas-layer remapping, biome profile acceptance, clumping
 * thresholds, mip building and edge padding. Others read bundled PNG assets, shader sources and
 * Java sources as files and assert text that must be present or absent. All file paths are
 * relative, so the program must run with the module directory as its working directory.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class GrassCoverageTextureSelfTest {
    /**
     * Alpha threshold: a pixel whose alpha is at or above this value counts as covered, and one
     * below it counts as cut out. Every alpha test here uses it, including covered().
     */
    private static final int CUTOFF = 21;

    private GrassCoverageTextureSelfTest() {}

    /**
     * Checks run in this order, and a thrown AssertionError skips all remaining ones, so the OK
     * line is reached only after a full pass.
     */
    public static void main(String[] args) throws Exception {
        testBuiltinRgbaAssets();
        testNumberedResources();
        testPackedVariantWorldX();
        testLayoutSerialIgnoresPixelOnlyReload();
        testSuffixGapDenseLayerRemap();
        testAuthoritativeBiomeReject();
        testClumpingFieldContract();
        testStraightAlphaEdgePadding();
        testAlphaCoverageAndColoredEdges();
        testTransparentTextureStaysTransparent();
        testShaderContract();
        testBiomeBackendContract();
        System.out.println("GrassCoverageTextureSelfTest: OK");
    }

    private static void testBuiltinRgbaAssets() throws Exception {
        Path directory = Path.of("src/main/resources/assets/vrrw_trees_and_landscape/textures/effect");
        // The built-in set must be exactly the numbered files 1 through 16. Each file is opened
        // twice: first to read its raw header, then to decode it.
        for (int suffix = 1; suffix <= 16; suffix++) {
            Path file = directory.resolve("grass_billboard_" + suffix + ".png");
            require(Files.isRegularFile(file), "missing built-in RGBA grass variant " + file);
            try (InputStream input = Files.newInputStream(file)) {
                // Twenty-six bytes span the 8-byte PNG signature, the IHDR length and type, width,
                // height, bit depth and colour type. Per the PNG standard, byte 24 is the bit
                // depth (must be 8) and byte 25 is the colour type (6 means RGBA).
                byte[] header = input.readNBytes(26);
                require(header.length == 26
                        && (header[0] & 0xFF) == 0x89 && header[1] == 'P' && header[2] == 'N' && header[3] == 'G'
                        && header[12] == 'I' && header[13] == 'H' && header[14] == 'D' && header[15] == 'R'
                        && (header[24] & 0xFF) == 8 && (header[25] & 0xFF) == 6,
                        "built-in grass variant is not an 8-bit RGBA PNG: " + file);
            }
            try (InputStream input = Files.newInputStream(file);
                 NativeImage image = NativeImage.read(input)) {
                require(image.format() == NativeImage.Format.RGBA,
                        "built-in grass variant did not decode as RGBA: " + file);
                require(image.getWidth() == 1024 && image.getHeight() == 1024,
                        "built-in grass variant must be 1024x1024: " + file);
                // A valid tile needs at least one cut-out pixel and at least one covered pixel. At
                // least one covered pixel must also have non-black RGB in its low 24 bits. So
                // fully opaque, fully transparent or black-covered images all fail.
                boolean hasCutout = false;
                boolean hasCoverage = false;
                boolean hasVisibleRgb = false;
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        int pixel = image.getPixelRGBA(x, y);
                        int alpha = (pixel >>> 24) & 0xFF;
                        if (alpha < CUTOFF) hasCutout = true;
                        if (alpha >= CUTOFF) {
                            hasCoverage = true;
                            if ((pixel & 0x00FFFFFF) != 0) hasVisibleRgb = true;
                        }
                    }
                }
                require(hasCutout && hasCoverage,
                        "built-in grass variant lacks real alpha coverage: " + file);
                require(hasVisibleRgb,
                        "built-in grass variant has empty visible RGB: " + file);
            }
        }
    }

    private static void testLayoutSerialIgnoresPixelOnlyReload() {
        // Publishing a clone of the current layout models a reload that changed pixels but not
        // suffix placement. The serial must therefore compare array contents, not identity.
        int[] original = GrassCoverageTexture.loadedSuffixByLayer();
        long before = GrassCoverageTexture.loadedLayoutSerial();
        GrassCoverageTexture.publishSuffixLayout(original.clone());
        require(GrassCoverageTexture.loadedLayoutSerial() == before,
                "pixel-only reload changed the atlas layout generation");

        // Picks a replacement that always differs from the current layout, so exactly one
        // increment is always expected.
        int[] changed = Arrays.equals(original, new int[] { 2, 7, 16 })
                ? new int[] { 1 }
                : new int[] { 2, 7, 16 };
        GrassCoverageTexture.publishSuffixLayout(changed);
        require(GrassCoverageTexture.loadedLayoutSerial() == before + 1L,
                "real suffix-layout change did not advance exactly once");
        GrassCoverageTexture.publishSuffixLayout(changed.clone());
        require(GrassCoverageTexture.loadedLayoutSerial() == before + 1L,
                "identical suffix-layout republish advanced the generation");
        // Restores the shared layout so later checks see the suffixes loaded before this test.
        // This publish is a real change, so it advances the serial again, which is not checked.
        GrassCoverageTexture.publishSuffixLayout(original);
    }

    private static void testPackedVariantWorldX() {
        // Covers both world-border extremes, the values 16 inside each of them, and the sign
        // change around zero.
        int[] coordinates = { -30_000_000, -29_999_984, -1, 0, 1, 29_999_984, 30_000_000 };
        for (int worldX : coordinates) {
            for (int variant = 0; variant < 16; variant++) {
                int packed = ProceduralGrassRenderer.packInstanceX(worldX, variant);
                // The low 28 bits hold signed X and the top nibble holds the variant; shifting
                // left 4 and then arithmetically right 4 sign-extends bit 27. Example: packed
                // 0x5FFFFFFF becomes 0xFFFFFFF0 after the left shift and -1 after the right shift,
                // while packed >>> 28 gives variant 5. A signed 28-bit range of about ±134 million
                // holds ±30,000,000.
                int decodedX = (packed << 4) >> 4;
                int decodedVariant = (packed >>> 28) & 0xF;
                require(decodedX == worldX, "signed-28 X roundtrip failed");
                require(decodedVariant == variant, "variant nibble roundtrip failed");
            }
        }
    }


    private static void testSuffixGapDenseLayerRemap() {
        // Suffixes map to consecutive layers in the order given, so gaps leave no empty layers:
        // suffix 2 maps to layer 0, 7 to 1 and 16 to 2.
        int[] dense = ProceduralGrassRenderer.buildAtlasLayerBySuffix(new int[] { 2, 7, 16 });
        require(dense[2] == 0 && dense[7] == 1 && dense[16] == 2,
                "stable suffix gaps lost their dense atlas-layer mapping");

        // The profile is compiled against only the available suffixes {2, 7, 16}. The check
        // expects pickSuffix(0) to give suffix 7, which the dense table above maps to layer 1.
        GrassBiomeProfiles.Snapshot snapshot = GrassBiomeProfiles.compile(
                List.of("v1|id:test:gapped|on|1000|-|6=1"),
                Set.of(2, 7, 16));
        GrassBiomeProfiles.ResolvedProfile profile = snapshot.resolve(
                ResourceLocation.fromNamespaceAndPath("test", "gapped"),
                Set.of(), new GrassBiomeProfiles.Climate(0.7F, 0.5F, true));
        int suffix = profile.pickSuffix(0);
        require(suffix == 7 && dense[suffix] == 1,
                "missing stable suffix was not remapped to its dense atlas layer");

        // A layout holding only suffix 0, the unnumbered texture, must still expose it as suffix 1
        // on layer 0.
        int[] base = ProceduralGrassRenderer.buildAtlasLayerBySuffix(new int[] { 0 });
        require(base[1] == 0, "unnumbered compatibility texture lost virtual suffix one");
    }

    private static void testAuthoritativeBiomeReject() {
        GrassBiomeProfiles.Snapshot snapshot = GrassBiomeProfiles.compile(
                List.of("v1|id:test:off|off|0|-|-"), Set.of(1));
        GrassBiomeProfiles.ResolvedProfile off = snapshot.resolve(
                ResourceLocation.fromNamespaceAndPath("test", "off"),
                Set.of(), new GrassBiomeProfiles.Climate(0.7F, 0.5F, true));
        // Slot 37 is an arbitrary index, and the coordinates sit at the world-border extremes. An
        // off profile must mark that slot as owned by the profile and still reject the record.
        boolean[] authority = new boolean[256];
        boolean accepted = ProceduralGrassRenderer.markSurfaceAuthorityAndAccept(
                authority, 37, off, -29_999_984, 64, 29_999_984);
        require(authority[37] && !accepted,
                "SurfaceNet OFF profile was not authoritative over block fallback");

        GrassBiomeProfiles.ResolvedProfile sparse = GrassBiomeProfiles.compile(
                List.of("v1|id:test:sparse|on|1|-|1=1"), Set.of(1)).resolve(
                ResourceLocation.fromNamespaceAndPath("test", "sparse"),
                Set.of(), new GrassBiomeProfiles.Climate(0.7F, 0.5F, true));
        // Scans 65 x positions at fixed y and z and stops at the first rejection. A single
        // rejection is enough to prove the sparse profile's density test can reject.
        boolean foundDensityReject = false;
        for (int x = -32; x <= 32 && !foundDensityReject; x++) {
            foundDensityReject = !ProceduralGrassRenderer.acceptBiomeProfile(
                    sparse, x, 64, 17);
        }
        require(foundDensityReject,
                "deterministic profile density never rejected a sparse record");
    }

    private static void testClumpingFieldContract() {
        GrassBiomeProfiles.ResolvedProfile profile = GrassBiomeProfiles.compile(
                List.of("v1|id:test:clumped|on|700|-|1=1"), Set.of(1)).resolve(
                ResourceLocation.fromNamespaceAndPath("test", "clumped"),
                Set.of(), new GrassBiomeProfiles.Climate(0.7F, 0.5F, true));
        for (int x = -40; x <= 40; x++) {
            // With clumping strength 0, the threshold must be exactly 700 at every x. The trailing
            // 12 is the clump size, the default in the config range checked further down.
            int disabled = ProceduralGrassRenderer.clumpedDensityThresholdPermille(
                    profile, x, 17, 0, 12);
            require(disabled == 700, "zero clumping must be the exact legacy density threshold");
            // At full strength (1000) the threshold may vary by position but must stay within
            // 400..1000.
            int enabled = ProceduralGrassRenderer.clumpedDensityThresholdPermille(
                    profile, x, 17, 1000, 12);
            require(enabled >= 400 && enabled <= 1000,
                    "mean-preserving clump threshold escaped its safe swing");
        }

        long sum = 0L;
        int samples = 0;
        // Steps by 3 from -384 to 381 on both axes, giving 256 by 256 = 65,536 samples. Each field
        // value is computed twice, to require both determinism and the 0..1000 bound.
        for (int z = -384; z < 384; z += 3) {
            for (int x = -384; x < 384; x += 3) {
                int first = ProceduralGrassRenderer.grassClumpFieldPermille(
                        profile.biomeSalt(), x, z, 12);
                int second = ProceduralGrassRenderer.grassClumpFieldPermille(
                        profile.biomeSalt(), x, z, 12);
                require(first == second && first >= 0 && first <= 1000,
                        "clump field is not deterministic and bounded");
                sum += ProceduralGrassRenderer.clumpedDensityThresholdPermille(
                        profile, x, z, 1000, 12);
                samples++;
            }
        }
        // The mean of full-strength thresholds must stay within 25 of 700, so clumping moves grass
        // around without changing overall coverage.
        double mean = (double) sum / samples;
        require(Math.abs(mean - 700.0D) < 25.0D,
                "clumping changed expected biome coverage: " + mean);
    }

    private static void testStraightAlphaEdgePadding() {
        // The image is allocated zero-filled, and the final check at (0, 0) relies on that; only
        // the centre pixel is then made opaque.
        NativeImage image = new NativeImage(5, 5, true);
        try {
            int visible = 0xFF280000 | 0x00D200 | 0x000078;
            image.setPixelRGBA(2, 2, visible);
            // The eight neighbours of the centre form the one-pixel ring that bilinear filtering
            // can reach. They must keep alpha 0 but take the centre's RGB, and exactly 8 changes
            // must be reported.
            int changed = GrassCoverageTexture.padTransparentEdgeRgb(image);
            require(changed == 8, "one-pixel straight-alpha edge ring was not padded exactly");
            for (int y = 1; y <= 3; y++) {
                for (int x = 1; x <= 3; x++) {
                    if (x == 2 && y == 2) continue;
                    int padded = image.getPixelRGBA(x, y);
                    require(((padded >>> 24) & 0xFF) == 0,
                            "RGB padding changed transparent alpha coverage");
                    require((padded & 0x00FFFFFF) == (visible & 0x00FFFFFF),
                            "transparent edge did not inherit visible straight RGB");
                }
            }
            // Corner (0, 0) is two pixels from the centre, outside the ring, so it must remain
            // zero.
            require(image.getPixelRGBA(0, 0) == 0,
                    "RGB padding leaked beyond the bilinear edge ring");
        } finally {
            image.close();
        }
    }

    private static void testShaderContract() throws Exception {
        Path root = Path.of("src/main/resources/assets/vrrw_trees_and_landscape/shaders/core");
        // Shaders are checked as plain text, with exact substrings required or forbidden.
        // Reformatting a matched line breaks the test even if the shader behaves the same.
        String vertex = Files.readString(root.resolve("grass_instanced_cutout.vsh"));
        String fragment = Files.readString(root.resolve("grass_instanced_cutout.fsh"));

        require(vertex.contains("int worldX = (packedX << 4) >> 4;"),
                "vertex shader lost signed-28 X decode");
        require(vertex.contains("float cardX = mix(-1.0, 1.0"),
                "RGBA tile no longer uses full geometry width");
        require(!vertex.contains("0.953125") && !vertex.contains("vFarVariant"),
                "legacy RGB-mask crop/far-variant contract returned");
        require(fragment.contains("float coverage = texel.a;"),
                "cutout coverage must come exclusively from alpha");
        // Beyond presence, the index comparison requires the dither discard to appear before the
        // first textureGrad call in the fragment source.
        require(vertex.contains("if (fade < vDitherThreshold)")
                        && fragment.contains("if (vFade < vDitherThreshold) discard;")
                        && fragment.indexOf("if (vFade < vDitherThreshold) discard;")
                        < fragment.indexOf("textureGrad(")
                        && !fragment.contains("ColorModulator.a * vFade")
                        && !fragment.contains("coverage) * vFade"),
                "distance LOD must remove whole stable cards, never fade PNG alpha");
        require(fragment.contains("float outputAlpha = uCoverageMode == 2 ? edgeCoverage : 1.0;")
                        && !fragment.contains("ColorModulator.a"),
                "A2C must be restricted to transparent PNG silhouette edges");
        require(fragment.contains("shadedColor * texel.rgb")
                        && !fragment.contains("horizonShade * edgeCoverage")
                        && !fragment.contains("uDayFactor * edgeCoverage"),
                "grass light/shadow factors must remain RGB-only, never alpha coverage");
        require(vertex.contains("vec3 worldUpView = mat3(ModelViewMat)")
                        && vertex.contains("vec3 cardUpView = worldUpView")
                        && vertex.contains("viewPosition.xyz += cardUpView")
                        && !vertex.contains("viewPosition.y += cardY * height"),
                "grass height must stay world-up and visible at steep camera pitch");
        require(vertex.contains("out float vFogAmount;")
                        && fragment.contains("in float vFogAmount;")
                        && fragment.contains("mix(litGrass, FogColor.rgb")
                        && !vertex.contains("shadedColor = mix("),
                "fog must be composed after texture RGB without touching coverage");
        require(vertex.contains("uniform float uAmountMultiplier;")
                        && vertex.contains("clamp(uPhysicalPlanes, 1, 15)")
                        && vertex.contains("* clamp(uAmountMultiplier, 0.25, 5.0)"),
                "modern 0.25x..5x shared-record amount contract is missing");
        // occurrences counts non-overlapping matches, so the fragment source must contain exactly
        // one textureGrad call.
        require(occurrences(fragment, "textureGrad(") == 1,
                "grass fragment path must issue exactly one atlas sample");
    }

    private static void testBiomeBackendContract() throws Exception {
        Path javaRoot = Path.of("src/main/java/net/mcreator/vrrwtreesandlandscape/client");
        String renderer = Files.readString(javaRoot.resolve(
                "instancing/render/ProceduralGrassRenderer.java"));
        String frameCache = Files.readString(javaRoot.resolve("instancing/render/FrameConfigCache.java"));
        String config = Files.readString(javaRoot.resolve("instancing/config/ClientConfig.java"));

        // The renderer source must contain exactly one getNoiseBiome call, and it must appear
        // after the QuartBiomeCache declaration in the text.
        require(occurrences(renderer, "chunk.getNoiseBiome(") == 1,
                "biome holders must be queried only inside the per-quart scan cache");
        require(renderer.indexOf("chunk.getNoiseBiome(")
                        > renderer.indexOf("class QuartBiomeCache"),
                "biome lookup escaped into a render/per-frame path");
        require(!renderer.contains("level.getBiome("),
                "grass backend reintroduced uncached level.getBiome");
        require(renderer.contains("RenderSystem.disableBlend();")
                        && renderer.contains("RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);")
                        && renderer.contains("GL13C.glEnable(GL13C.GL_SAMPLE_ALPHA_TO_COVERAGE);"),
                "grass pass must keep straight RGB opaque and reserve alpha for MSAA coverage");
        require(renderer.contains("private static final int GPU_INSTANCE_STRIDE = 16;")
                        && renderer.contains("if (!bindings.amountCapable()) return legacyMaximum;")
                        && renderer.contains("private static final int MAX_PLANES = BASE_MAX_PLANES * 5;"),
                "5x amount must preserve the 16-byte record and legacy shader fallback");
        require(renderer.contains("GrassCoverageTexture.loadedLegacyTextureId()")
                        && renderer.contains("!bindings.variantCapable() && grassTexture != 0"),
                "pre-variant resource-pack shaders must bind a true 0..1 legacy texture");
        // The resumable scan must compare all three counters: biome profile runtime, atlas layout
        // serial and scan config serial.
        require(renderer.contains("profileRuntime != ProceduralGrassRenderer.biomeProfileRuntime")
                        && renderer.contains("atlasLayoutSerial != GrassCoverageTexture.loadedLayoutSerial()")
                        && renderer.contains("scanConfigSerial != FrameConfigCache.grassScanSerial()"),
                "resumable scan no longer captures all three generations");
        require(frameCache.contains("if (biomeProfileConfigChanged) grassBiomeProfileConfigSerial++"),
                "profile config mutations no longer advance their generation");
        require(frameCache.contains("Float.compare(grassColorSpread, newGrassColorSpread) != 0")
                        && frameCache.contains("Float.compare(grassColorWarmth, newGrassColorWarmth) != 0")
                        && frameCache.contains("Float.compare(grassTipWarmth, newGrassTipWarmth) != 0"),
                "grass colour sliders must invalidate the static-uniform snapshot");
        require(config.contains("GRASS_BIOME_PROFILES_ENABLED")
                        && config.contains("GRASS_BIOME_PROFILE_OVERRIDES")
                        && config.contains(".define(\"grassBiomeProfilesEnabled\", true)"),
                "safe default-on biome-profile config contract is missing");
        require(config.contains(".defineInRange(\"grassAmountMultiplier\", 1.0, 0.25, 5.0)")
                        && config.contains(".defineInRange(\"grassClumping\", 0.0, 0.0, 1.0)")
                        && config.contains(".defineInRange(\"grassClumpSize\", 12, 2, 64)")
                        && frameCache.contains("grassClumpingPermille != newGrassClumpingPermille")
                        && renderer.contains("if (strength == 0")
                        && renderer.contains("grassClumpFieldPermille("),
                "global 5x amount / build-only clumping configuration contract is missing");
    }

    /**
     * Counts non-overlapping matches by resuming the search just past each match. For example,
     * "aaaa" with needle "aa" yields 2, not 3.
     */
    private static int occurrences(String text, String needle) {
        int count = 0;
        for (int offset = 0; (offset = text.indexOf(needle, offset)) >= 0; offset += needle.length()) {
            count++;
        }
        return count;
    }

    private static void testNumberedResources() {
        ResourceLocation base = ResourceLocation.fromNamespaceAndPath(
                "test", "textures/effect/grass_billboard.png");
        // The suffix goes before the extension and the namespace is kept, so grass_billboard.png
        // with 3 becomes grass_billboard_3.png.
        String actual = GrassCoverageTexture.numberedLocation(base, 3).toString();
        require("test:textures/effect/grass_billboard_3.png".equals(actual), "numbered variant path changed: " + actual);
    }

    private static void testAlphaCoverageAndColoredEdges() {
        // Every pixel is written below, so no zero-fill is needed. Covered pixels are those with x
        // < 8 and x + y even: 4 of 16 per row, 64 of 256 in all, a base coverage of 0.25.
        NativeImage base = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int alpha = x < 8 && ((x + y) & 1) == 0 ? 255 : 0;
                base.setPixelRGBA(x, y, (alpha << 24) | 0x280000 | 0x00D200 | 0x000078);
            }
        }
        NativeImage[] chain = GrassCoverageTexture.buildCoverageMipChain(base);
        try {
            // A 16-pixel tile halves to 8, 4, 2 and 1, giving five levels.
            require(chain.length == 5, "16px tile must include the isolated 1px mip");
            double baseCoverage = coverage(chain[0]);
            for (int level = 1; level < chain.length; level++) {
                NativeImage mip = chain[level];
                int pixels = mip.getWidth() * mip.getHeight();
                // Each level must keep the base fraction to within one pixel. 8x8 expects 16, 4x4
                // expects 4 and 2x2 expects 1; 1x1 rounds 0.25 to 0, so that level may hold 0 or 1
                // covered pixel.
                int expected = (int) Math.round(baseCoverage * pixels);
                int actual = covered(mip);
                require(Math.abs(actual - expected) <= 1,
                        "alpha coverage drift at mip " + level + ": " + actual + " vs " + expected);
                for (int y = 0; y < mip.getHeight(); y++) {
                    for (int x = 0; x < mip.getWidth(); x++) {
                        int pixel = mip.getPixelRGBA(x, y);
                        int alpha = (pixel >>> 24) & 0xFF;
                        // Any covered mip pixel must be fully opaque and must not carry black RGB.
                        if (alpha >= CUTOFF) {
                            require(alpha == 255, "coverage mip retained a translucent blade interior");
                            require((pixel & 0x00FFFFFF) != 0,
                                    "covered mip edge acquired transparent-black RGB");
                        }
                    }
                }
            }
        } finally {
            // Every level is closed in finally, even when a check fails.
            for (NativeImage image : chain) image.close();
        }
    }

    private static void testTransparentTextureStaysTransparent() {
        // The zero-filled image has alpha 0 everywhere, so no level of its chain may contain a
        // covered pixel.
        NativeImage base = new NativeImage(8, 8, true);
        NativeImage[] chain = GrassCoverageTexture.buildCoverageMipChain(base);
        try {
            for (NativeImage mip : chain) {
                require(covered(mip) == 0, "empty alpha gained coverage during mip generation");
            }
        } finally {
            for (NativeImage image : chain) image.close();
        }
    }

    private static double coverage(NativeImage image) {
        // Fraction of pixels at or above CUTOFF, from 0 to 1.
        return covered(image) / (double) (image.getWidth() * image.getHeight());
    }

    private static int covered(NativeImage image) {
        int result = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (((image.getPixelRGBA(x, y) >>> 24) & 0xFF) >= CUTOFF) result++;
            }
        }
        return result;
    }

    private static void require(boolean condition, String message) {
        // Throws directly instead of using the assert keyword, so checks run whether or not the
        // JVM has assertions enabled.
        if (!condition) throw new AssertionError(message);
    }
}
