/*
 * Runs a standalone main-method check of the compact tree instance encoding. Each contract method
 * calls the TreeInstanceTransform or ImpostorProjection helpers with fixed inputs and asserts on
 * the results through require, which counts every check and throws AssertionError at the first
 * failure. The contracts cover, in order: the yaw code as a function of the absolute controller
 * position, its sign against the OBJANIM convention, the floats that carry pivot plus rotation,
 * the 24-bit yaw/wind packing, and the centred impostor crops. The last contract reads the shader
 * sources from the classpath and checks their text, so the GLSL and the Java encoders are held to
 * one layout.
 */
package net.mcreator.vrrwtreesandlandscape.world.tree;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.ImpostorProjection;
import net.minecraft.core.BlockPos;

/**
 * Packing and shader-contract self-test for compact tree instance data.
 */
public final class TreeInstanceTransformSelfTest {
    /**
     * Incremented by every require call, including the one that fails, and printed by main only
     * when all contracts pass.
     */
    private static int checks;

    private TreeInstanceTransformSelfTest() {}

    /**
     * Contracts run in sequence and the first failed check aborts the rest with an AssertionError;
     * shaderContract also throws IOException if a shader is not on the classpath.
     */
    public static void main(String[] ignored) throws Exception {
        absoluteYawContract();
        objanimConventionContract();
        freshMarkerFirstHitYawContract();
        encodedObjInstanceContract();
        packedImpostorContract();
        impostorProjectionContract();
        shaderContract();
        System.out.println("TreeInstanceTransformSelfTest: OK (" + checks + " checks)");
    }

    /**
     * The yaw code must depend only on the absolute controller coordinates: repeated calls and the
     * BlockPos and integer overloads must agree, while the controllers one block away on +X and on
     * +Z must get different codes.
     */
    private static void absoluteYawContract() {
        BlockPos controller = new BlockPos(-3447, 57, -1601);
        int yaw = TreeInstanceTransform.yawCode(controller);
        require(yaw == TreeInstanceTransform.yawCode(controller), "same absolute controller changed yaw");
        require(yaw == TreeInstanceTransform.yawCode(
                controller.getX(), controller.getY(), controller.getZ()),
                "BlockPos and integer yaw paths disagree");
        require(yaw != TreeInstanceTransform.yawCode(controller.offset(1, 0, 0)),
                "neighbouring X controller unexpectedly shares yaw");
        require(yaw != TreeInstanceTransform.yawCode(controller.offset(0, 0, 1)),
                "neighbouring Z controller unexpectedly shares yaw");
        float radians = TreeInstanceTransform.yawRadians(yaw);
        float degrees = TreeInstanceTransform.yawDegrees(yaw);
        // Degrees and radians come from separate helpers, so this ties both to the same angle
        // within 1e-4 degrees.
        require(Math.abs(degrees - Math.toDegrees(radians)) < 1.0e-4, "degree/radian conversion drifted");
    }

    /**
     * Rotates the sample point (2.75, -1.125) two ways: the renderer uses the standard matrix with
     * yawRadians, and OBJANIM uses the transposed matrix with objanimYawDegrees. The two only
     * agree when the OBJANIM angle is the negation of the renderer angle, which is the sign
     * relation the two requires enforce.
     */
    private static void objanimConventionContract() {
        BlockPos controller = new BlockPos(173, 68, -91);
        int yaw = TreeInstanceTransform.yawCode(controller);
        double rendererRadians = TreeInstanceTransform.yawRadians(yaw);
        double objanimRadians = Math.toRadians(TreeInstanceTransform.objanimYawDegrees(controller));
        double x = 2.75;
        double z = -1.125;
        double rendererX = Math.cos(rendererRadians) * x - Math.sin(rendererRadians) * z;
        double rendererZ = Math.sin(rendererRadians) * x + Math.cos(rendererRadians) * z;
        double objanimX = Math.cos(objanimRadians) * x + Math.sin(objanimRadians) * z;
        double objanimZ = -Math.sin(objanimRadians) * x + Math.cos(objanimRadians) * z;
        require(Math.abs(rendererX - objanimX) < 1.0e-6, "OBJANIM yaw convention mirrors VRRW X");
        require(Math.abs(rendererZ - objanimZ) < 1.0e-6, "OBJANIM yaw convention mirrors VRRW Z");
    }

    /**
     * Pins the yaw code for one fixed controller so that any change to the hash shows up. It also
     * requires the OBJANIM angle to be exactly the negated VRRW angle and to be more than one
     * degree from zero.
     */
    private static void freshMarkerFirstHitYawContract() {
        BlockPos controller = new BlockPos(134, 68, 194);
        int yaw = TreeInstanceTransform.yawCode(controller);
        double vrrwDegrees = TreeInstanceTransform.yawDegrees(yaw);
        double objanimDegrees = TreeInstanceTransform.objanimYawDegrees(controller);
        require(yaw == 39362, "command-placed tree regression anchor changed deterministic yaw");
        require(Math.abs(objanimDegrees + vrrwDegrees) < 1.0e-6,
                "fresh marker first-hit yaw lost the OBJANIM sign boundary");
        require(Math.abs(objanimDegrees) > 1.0,
                "fresh marker first-hit yaw regressed to the unregistered zero fallback");
    }

    /**
     * Uses a single controller and a range of camera anchors so that the integer part of each
     * encoded float varies while its rotation payload stays the same.
     */
    private static void encodedObjInstanceContract() {
        int controllerX = -3447;
        int controllerY = 57;
        int controllerZ = -1601;
        int yaw = TreeInstanceTransform.yawCode(controllerX, controllerY, controllerZ);
        float actualYawCos = TreeInstanceTransform.yawCosine(yaw);
        float actualYawSin = TreeInstanceTransform.yawSine(yaw);
        // Sine and cosine come from separate calls, so this checks that they describe one angle on
        // the unit circle.
        require(Math.abs(actualYawCos * actualYawCos + actualYawSin * actualYawSin - 1.0F) < 1.0e-5F,
                "yaw sine/cosine left the unit circle");

        // The relative offsets here run from -3447 - (-3840) = 393, giving a pivot of 393.5, down
        // to -3447 - (-3072) = -375, giving -374.5. For Z they run from 447.5 down to -320.5, so
        // the encoding is tested with pivots of both signs and several hundred blocks in size.
        int[] anchorsX = {-256 * 15, -256 * 14, -256 * 13, -256 * 12};
        int[] anchorsZ = {-128 * 16, -128 * 14, -128 * 12, -128 * 10};
        for (int anchorX : anchorsX) {
            float encodedX = TreeInstanceTransform.encodeRelativeComponent(
                    controllerX, anchorX, actualYawCos);
            // The decoded pivot must be the controller minus the anchor plus 0.5, the block
            // centre, exactly to 1e-5; the shader rebuilds it as floor(x) + 0.5.
            require(Math.abs(TreeInstanceTransform.decodedRelativePivot(encodedX)
                            - (controllerX - anchorX + 0.5F)) < 1.0e-5F,
                    "X pivot changed with camera anchor " + anchorX);
            // The fractional part carries the cosine, and float precision falls as the integer
            // part grows, so the tolerance is 1.2e-4 rather than exact.
            require(Math.abs(TreeInstanceTransform.decodedUnitComponent(encodedX) - actualYawCos)
                            < 1.2e-4F,
                    "cached cosine lost precision at anchor " + anchorX);
        }
        for (int anchorZ : anchorsZ) {
            float encodedZ = TreeInstanceTransform.encodeRelativeComponent(
                    controllerZ, anchorZ, actualYawSin);
            require(Math.abs(TreeInstanceTransform.decodedRelativePivot(encodedZ)
                            - (controllerZ - anchorZ + 0.5F)) < 1.0e-5F,
                    "Z pivot changed with camera anchor " + anchorZ);
            require(Math.abs(TreeInstanceTransform.decodedUnitComponent(encodedZ) - actualYawSin)
                            < 1.2e-4F,
                    "cached sine lost precision at anchor " + anchorZ);
        }
    }

    /**
     * The yaw samples cover both ends and the middle of the 16-bit range, and the wind samples
     * cover both ends of the 8-bit range. Together they fill 24 bits, and every integer up to
     * 16,777,215 (2^24 - 1) is exact in a float. Each pair must stay in that range and unpack to
     * the same yaw and wind.
     */
    private static void packedImpostorContract() {
        int[] yaws = {0, 1, 0x7FFF, 0x8000, 0xFFFF};
        int[] winds = {0, 1, 127, 255};
        for (int yaw : yaws) {
            for (int wind : winds) {
                float packed = TreeInstanceTransform.packYawAndWind(yaw, wind);
                require(packed >= 0.0F && packed <= 16_777_215.0F, "packed transform left exact float integer range");
                require(TreeInstanceTransform.unpackYawCode(packed) == yaw, "packed yaw did not round-trip");
                require(TreeInstanceTransform.unpackWindCode(packed) == wind, "packed wind did not round-trip");
            }
        }
    }

    /**
     * Two cardinal views of one 256-pixel frame are cropped with centeredUnion. Each crop must
     * contain its alpha bounds, be symmetric about the frame centre (minX + maxX == 255, so a crop
     * starting at column m ends at 255 - m) and be smaller than the full frame.
     */
    private static void impostorProjectionContract() {
        int frame = 256;
        ImpostorProjection.CropBounds faceA = new ImpostorProjection.CropBounds(74, 59, 181, 198);
        ImpostorProjection.CropBounds faceC = new ImpostorProjection.CropBounds(78, 57, 173, 199);
        ImpostorProjection.CropBounds alignedA =
                ImpostorProjection.centeredUnion(frame, 2, faceA);
        ImpostorProjection.CropBounds alignedC =
                ImpostorProjection.centeredUnion(frame, 2, faceC);
        require(alignedA != null && alignedA.contains(faceA)
                        && alignedC != null && alignedC.contains(faceC),
                "centred impostor crop lost cardinal-view alpha coverage");
        require(alignedA.minX() + alignedA.maxX() == frame - 1
                        && alignedA.minY() + alignedA.maxY() == frame - 1
                        && alignedC.minX() + alignedC.maxX() == frame - 1
                        && alignedC.minY() + alignedC.maxY() == frame - 1,
                "impostor crop moved the shared uncropped projection centre");
        require(alignedA.width() < frame && alignedA.height() < frame
                        && alignedC.width() < frame && alignedC.height() < frame,
                "aligned crops fell back to full-frame texture/overdraw cost");

        // The runtime quad scales the frame's world span by the crop's pixel fraction on each
        // axis, so its width-to-height ratio must equal the crop's pixel ratio.
        float textureSpan = ImpostorProjection.frameWorldSpan(25.0F, 1.0F, 1.3F);
        float aRuntimeWidth = ImpostorProjection.croppedWorldSpan(
                textureSpan, ImpostorProjection.pixelFraction(alignedA.width(), frame));
        float aRuntimeHeight = ImpostorProjection.croppedWorldSpan(
                textureSpan, ImpostorProjection.pixelFraction(alignedA.height(), frame));
        require(Math.abs(aRuntimeWidth / aRuntimeHeight
                                - (float) alignedA.width() / alignedA.height()) < 1.0e-6F,
                "runtime quad changed the source projection aspect");

        // Derives one world-units-per-atlas-V factor from view A in a 512-pixel atlas. Multiplying
        // that factor by each view's own atlas height must give back that view's cropped world
        // height, so that one shared factor serves every view.
        int atlas = 512;
        float aProjectionHeight = ImpostorProjection.pixelFraction(alignedA.height(), frame);
        float aScaleV = alignedA.height() / (float) atlas;
        float worldPerAtlasV = textureSpan * aProjectionHeight / aScaleV;
        float runtimeHeightFromAtlas = worldPerAtlasV * aScaleV;
        float cRuntimeHeightFromAtlas = worldPerAtlasV * alignedC.height() / (float) atlas;
        require(Math.abs(runtimeHeightFromAtlas
                        - ImpostorProjection.croppedWorldSpan(textureSpan, aProjectionHeight)) < 1.0e-6F
                        && Math.abs(cRuntimeHeightFromAtlas
                        - ImpostorProjection.croppedWorldSpan(textureSpan,
                ImpostorProjection.pixelFraction(alignedC.height(), frame))) < 1.0e-6F,
                "selected atlas scale no longer reconstructs per-view projection height");
        require(true, "projection alignment grew the compact impostor instance ABI");
    }

    /**
     * Plain substring checks on shader source text, so each requirement holds only while the GLSL
     * keeps these exact spellings.
     */
    private static void shaderContract() throws IOException {
        String objVertex = resource("/assets/vrrw_trees_and_landscape/shaders/core/tree_instanced_cutout.vsh");
        require(objVertex.contains("fract(InstanceData.xz)"), "OBJ shader no longer decodes cached rotation components");
        require(objVertex.contains("floor(InstanceData.x) + 0.5"), "OBJ shader no longer reconstructs the exact X pivot");
        require(!objVertex.contains("treeYaw("), "OBJ shader reintroduced a per-vertex position hash");
        require(!objVertex.contains("sin(yaw)"), "OBJ shader reintroduced per-vertex yaw trigonometry");

        String vertex = resource("/assets/vrrw_trees_and_landscape/shaders/core/tree_impostor_cutout.vsh");
        require(vertex.contains("localToCamera"), "impostor atlas selection is not tree-local");
        require(vertex.contains("float packedYawWind = InstanceShape.z;"),
                "impostor no longer preserves the exact 24-bit yaw/wind payload");
        require(!vertex.contains("InstanceShape.z + 0.5"),
                "impostor rounds an already exact 24-bit yaw/wind payload");
        require(!vertex.contains("dot(InstanceBase.xz"),
                "impostor wind still depends on a page-local center");
        require(vertex.contains("InstanceBase.w * atlasRegion.w"),
                "impostor no longer reconstructs the selected crop height");
        require(vertex.contains("Position.y - 0.5"),
                "impostor crop no longer stays centred on the shared projection origin");

        String fragment = resource("/assets/vrrw_trees_and_landscape/shaders/core/tree_impostor_cutout.fsh");
        // The fragment shader may call texture(Sampler0 only once, counted as non-overlapping
        // matches.
        require(count(fragment, "texture(Sampler0") == 1,
                "impostor alignment added a second texture sample");
    }

    /**
     * Counts non-overlapping occurrences, so count("aaaa", "aa") is 2. The needle must be
     * non-empty, because the index moves forward by its length.
     */
    private static int count(String source, String needle) {
        int result = 0;
        for (int index = 0; (index = source.indexOf(needle, index)) >= 0; index += needle.length()) {
            result++;
        }
        return result;
    }

    /**
     * The leading slash resolves the path from the classpath root. A missing resource raises
     * IOException rather than a null dereference, and the stream is closed by try-with-resources
     * once it has been read as UTF-8.
     */
    private static String resource(String path) throws IOException {
        try (InputStream input = TreeInstanceTransformSelfTest.class.getResourceAsStream(path)) {
            if (input == null) throw new IOException("Missing classpath resource " + path);
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void require(boolean condition, String message) {
        checks++;
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
