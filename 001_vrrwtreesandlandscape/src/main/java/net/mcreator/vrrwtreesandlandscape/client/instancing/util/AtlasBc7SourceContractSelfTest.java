/*
 * Checks the BC7 atlas upload code by reading the source files as text and checking that they
 * contain, or do not contain, fixed substrings. It also checks the mixin config, and certain
 * tokens must appear in a set order. The first failing check throws an AssertionError carrying its
 * message, so later checks do not run. Reaching the final print means every check passed.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.util;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Dependency-free structural contract test for the BC7 atlas upload path.
 * It does not initialize Minecraft, OpenGL, or the mixin classes; it only
 * checks the source files for the required constructs.
 */
public final class AtlasBc7SourceContractSelfTest {
    private AtlasBc7SourceContractSelfTest() {
    }

    public static void main(String[] args) throws Exception {
        // The path is relative, so the program must run with the project directory holding src as
        // its working directory; Files.readString throws if any file cannot be found.
        Path root = Path.of("src/main/java/net/mcreator/vrrwtreesandlandscape/client/instancing");
        String pipeline = Files.readString(root.resolve("util/AtlasBc7UploadPipeline.java"));
        String compute = Files.readString(root.resolve("util/AtlasBc7ComputeEncoder.java"));
        String policy = Files.readString(root.resolve("util/AtlasTextureStoragePolicy.java"));
        String textureScope = Files.readString(root.resolve("mixin/TextureAtlasBc7ScopeMixin.java"));
        String nativeUpload = Files.readString(root.resolve("mixin/NativeImageAtlasUploadMixin.java"));
        String release = Files.readString(root.resolve("mixin/AbstractTextureBc7ReleaseMixin.java"));
        String mixins = Files.readString(Path.of("src/main/resources/vrrw_instancing.mixins.json"));

        // Each check is a plain substring match. Renaming a constant, method or message string in
        // a target file fails the matching check even if behavior is unchanged.
        require(pipeline.contains("GL_COMPRESSED_RGBA_BPTC_UNORM"),
                "linear RGBA BC7 allocation missing");
        // Negative checks: the named constant must not appear anywhere in the pipeline source
        // text.
        require(!pipeline.contains("GL_COMPRESSED_SRGB_ALPHA_BPTC_UNORM"),
                "sRGB BC7 would change vanilla's linear RGBA sampling semantics");
        require(!pipeline.contains("GL_COMPRESSED_RGBA_S3TC_DXT5")
                        && !pipeline.contains("GL_COMPRESSED_RGB_S3TC_DXT1"),
                "the unified block atlas must not mix BC1/BC3 sprite formats");
        require(pipeline.contains("clearBoundCompressedLevel")
                        && pipeline.contains("glCopyTexSubImage2D"),
                "driver fallback's deterministic transparent allocation is missing");
        require(compute.contains("glCompressedTexImage2D")
                        && compute.contains("glCompressedTexSubImage2D")
                        && compute.contains("GL_PIXEL_BUFFER_BARRIER_BIT"),
                "direct precompressed BC7 upload contract is missing");
        require(compute.contains("encodeMode5") && compute.contains("encodeMode6")
                        && compute.contains("createVerified")
                        && compute.contains("selfTest"),
                "direct BC7 alpha/opaque modes are not guarded by a GPU self-test");
        // The literal "return caps.OpenGL43" must appear exactly, including the single space.
        require(compute.contains("return caps.OpenGL43")
                        && compute.contains("GL_PACK_ROW_LENGTH")
                        && compute.contains("GL_PIXEL_PACK_BUFFER_BINDING"),
                "GLSL 4.30 or GPU self-test pack-state admission is not fail-closed");
        require(pipeline.contains("BC7_DIRECT_PROPERTY")
                        && pipeline.contains("compute-precompressed"),
                "direct BC7 path is not explicit or diagnostically distinguishable");
        // All whitespace in the policy text is collapsed to single spaces, so the guard `if
        // (sampledPixels <= 0L) {` followed by `return false;` in acceptableSampleQuality matches
        // however it is indented or line-broken.
        require(policy.replaceAll("\\s+", " ").contains("sampledPixels <= 0L) { return false;")
                        && pipeline.contains("quality.complete")
                        && pipeline.contains("GL_PIXEL_PACK_BUFFER_BINDING"),
                "BC7 quality readback can still commit without a complete isolated sample");
        require(pipeline.contains("QUALITY_SAMPLE_ANIMATED_SPRITES")
                        && pipeline.contains("getUniqueFrames().findFirst()")
                        && pipeline.contains("addEvenlySpaced"),
                "quality sampling no longer represents the atlas or its uploaded animation frame");

        // A NativeImage upload may source from a bound pixel-unpack buffer, where the
        // pointer is an offset rather than CPU memory; such copies must not dereference it.
        require(pipeline.contains("GL_PIXEL_UNPACK_BUFFER_BINDING")
                        && pipeline.contains("offset instead of a CPU-readable NativeImage pointer"),
                "CPU boundary/direct copies can dereference a pixel-unpack-buffer offset");
        require(pipeline.contains("vanilla atlas upload aborted before the BC7 transaction completed"),
                "aborted vanilla upload can leave a partial compressed atlas behind");

        // Cached shared blocks must be synchronized before the direct copy.
        int sync = pipeline.indexOf("synchronizeCachedBlocksFromSource(");
        int direct = pipeline.indexOf("GlStateManager._texSubImage2D(", sync);
        require(sync >= 0 && direct > sync,
                "direct upload no longer updates cached shared blocks first");

        // The fallback must replay every mip level and source frame as RGBA8.
        int replay = pipeline.indexOf("private static void replayExactRgba8");
        // The two calls are searched from the start of the method's declaration, so they must
        // appear somewhere after it in the file.
        require(replay >= 0
                        && pipeline.indexOf("TextureUtil.prepareImage", replay) > replay
                        && pipeline.indexOf("sprite.uploadFirstFrame()", replay) > replay,
                "fallback is not a real all-level/all-source RGBA8 replay");

        require(textureScope.contains("try {")
                        && textureScope.contains("finally {")
                        && textureScope.contains("AtlasBc7UploadPipeline.finish"),
                "atlas scope is not exception-safe");
        require(nativeUpload.contains("method = \"_upload\"")
                        && nativeUpload.contains("AtlasBc7UploadPipeline.upload"),
                "NativeImage initial/animation redirect missing");
        require(release.contains("releaseTextureId(this.id)"),
                "texture-id cache lifecycle hook missing");

        // Each class name must appear in double quotes in the JSON, which is how a name is
        // registered in a mixin list.
        for (String name : new String[] {
                "AtlasTextureCompressionMixin",
                "TextureAtlasBc7ScopeMixin",
                "NativeImageAtlasUploadMixin",
                "AbstractTextureBc7ReleaseMixin"
        }) {
            require(mixins.contains("\"" + name + "\""), "mixin not registered: " + name);
        }

        System.out.println("AtlasBc7SourceContractSelfTest: OK");
    }

    /**
     * Throws directly instead of using assert, so the checks run even when the JVM is started
     * without -ea.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
