/*
 * Bakes one two-cell colour PNG per tree type and variant by software-rasterising the variant's
 * branch segments and leaf planes with the block textures, then writes it to a cache directory
 * under the game directory. initialize must succeed first, because it sets the output directory
 * that every atlas path depends on. startIncrementalGeneration then gathers the inputs for each
 * missing atlas on the calling thread and hands the batch to the single worker. The state flags,
 * generationEpoch and inFlight are shared between callers and the worker under GENERATION_LOCK;
 * resetGenerationState bumps the epoch so a batch still in progress stops and cannot overwrite the
 * flags. Atlas file names embed the resolution and a fingerprint of the active packs, so a change
 * to either makes old files miss.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bezier-mode source atlases for the tree impostors: each TreeVariantRegistry variant drawn
 * from two sides (0 and 90 degrees) into one PNG of two square cells, the twin of
 * ObjImposterTextureGenerator for OBJ trees. The capture frame is the one TreeGhostChunkBuilder
 * places the impostor with: an orthographic square of the variant's bounds diagonal times
 * ImpostorProjection.BEZIER_FRAME_DIAGONAL_SCALE around the bounds centre.
 * Inputs are read on the calling thread; the drawing runs on one worker thread.
 */
public class ImposterTextureGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger("ImposterTextureGenerator");
    /**
     * The version is used in both the file name and the fingerprint, so raising it makes every
     * existing atlas miss and be redrawn.
     */
    private static final int CACHE_VERSION = 1;
    /**
     * The yaw in degrees of each atlas cell from left to right; the atlas is as many cells wide as
     * this array has entries.
     */
    private static final float[] VIEW_ANGLES = {0, 90};
    /**
     * Each type needs <type>_log and <type>_leaves block textures, and the list is hashed in order
     * into the pack fingerprint.
     */
    private static final String[] TREE_TYPES = {
        "oak", "birch", "spruce", "jungle", "dark_oak", "acacia", "cherry", "mangrove"
    };
    // Leaf vertex colour of BakedTreeMesh, as an ABGR multiplier
    private static final int LEAF_TINT = 0xFF50B464;
    /**
     * Colours of the one-texel textures that loadTexture returns when a block texture cannot be
     * read, stored in the same ABGR order NativeImage uses.
     */
    private static final int FALLBACK_BARK = 0xFF345270;
    private static final int FALLBACK_LEAF = 0xFF3D844E;

    /**
     * Assigned only when initialize succeeds; getAtlasPath resolves against it, so it needs a
     * successful initialize first.
     */
    private static Path outputDir;
    private static volatile boolean initialized = false;
    /**
     * Set when every queued atlas was written, or when none was missing; both block further starts
     * until a reset.
     */
    private static volatile boolean generated = false;
    private static volatile boolean running = false;
    /**
     * Set after a batch with any failure, and checked inside the lock so a failed run is not
     * retried until resetGenerationState clears it.
     */
    private static volatile boolean failed = false;
    /**
     * Each batch captures this value when it is queued and drops its results if it has changed by
     * the time the batch checks it.
     */
    private static volatile long generationEpoch = 0L;
    /**
     * Computed lazily and cleared on reset, so the next atlas path reflects the packs that are
     * loaded at that point.
     */
    private static volatile String cachedPackFingerprint = null;
    /**
     * The queued batch, kept so that a reset can cancel it; it is read and written only under
     * GENERATION_LOCK.
     */
    private static Future<?> inFlight;
    private static final Object GENERATION_LOCK = new Object();

    /**
     * A single daemon thread draws atlases one after another and does not keep the JVM alive on
     * exit.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "VRRW-Bezier-Impostor-Worker");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Pixels are row-major in the ABGR order that getPixelRGBA returns.
     */
    private record Texture(int width, int height, int[] pixels) {
        int sample(float u, float v) {
            // U wraps, so u 1.25 on a 16-wide texture gives floor(20) mod 16 = column 4. V is
            // clamped to [0,1] and scaled by height-1, so v 1 lands on the last row instead of
            // wrapping.
            int x = Math.floorMod((int) Math.floor(u * width), width);
            int y = Math.max(0, Math.min(height - 1, (int) Math.floor(Math.max(0f, Math.min(1f, v)) * (height - 1))));
            return pixels[y * width + x];
        }
    }

    /**
     * Holds everything the worker needs, read on the calling thread. variant and bounds are null
     * when the registry has no data for that variant, and generateSingleTreeAtlas counts that as a
     * failure.
     */
    private record GenerationTask(String treeType, int variantId, Path outputPath,
                                  TreeVariantRegistry.TreeVariantData variant,
                                  TreeGhostChunkBuilder.TreeSilhouetteProfile bounds,
                                  Texture bark, Texture leaf) {}

    /**
     * Double-checked under the lock; if the directory cannot be created the flag stays false, so a
     * later call tries again.
     */
    public static void initialize() {
        if (initialized) return;

        synchronized (GENERATION_LOCK) {
            if (initialized) return;

            outputDir = Minecraft.getInstance().gameDirectory.toPath().resolve("imposter_textures");
            try {
                Files.createDirectories(outputDir);
                LOGGER.info("[ImposterGenerator] Output directory: {}", outputDir);
            } catch (IOException e) {
                LOGGER.error("[ImposterGenerator] Failed to create output directory", e);
                return;
            }

            initialized = true;
        }
    }

    /** Queues every variant whose atlas is missing; the worker draws them one after another. */
    public static void startIncrementalGeneration() {
        // A cheap unlocked pre-check on the volatile flags; the failed flag is only tested once
        // the lock is held.
        if (!initialized || running || generated) return;
        synchronized (GENERATION_LOCK) {
            if (running || generated || failed) return;

            // Each texture is loaded at most once per call and shared by all of its type's tasks.
            Map<String, Texture> textures = new HashMap<>();
            List<GenerationTask> tasks = new ArrayList<>();
            // At least one variant per type is queued, even if the registry reports zero.
            int variants = Math.max(1, TreeVariantRegistry.getVariantsPerType());
            for (String treeType : TREE_TYPES) {
                for (int variantId = 0; variantId < variants; variantId++) {
                    Path outputPath = getAtlasPath(treeType, variantId);
                    // Atlases already on disk that pass the validity check are skipped, so only
                    // the missing ones get redrawn.
                    if (ObjImposterTextureGenerator.isValidAtlas(outputPath)) continue;
                    TreeVariantRegistry.TreeVariantData variant = TreeVariantRegistry.getVariantData(treeType, variantId);
                    tasks.add(new GenerationTask(treeType, variantId, outputPath, variant,
                            variant == null ? null : TreeGhostChunkBuilder.getTreeSilhouetteProfile(treeType, variantId,
                                    TreePositionRegistry.TreeRenderMode.PROCEDURAL, 1.0f),
                            textures.computeIfAbsent(treeType + "_log", name -> loadTexture(name, FALLBACK_BARK)),
                            textures.computeIfAbsent(treeType + "_leaves", name -> loadTexture(name, FALLBACK_LEAF))));
                }
            }

            // When nothing is missing, the run is marked complete without waking the worker.
            if (tasks.isEmpty()) {
                generated = true;
                LOGGER.info("[ImposterGenerator] All textures already exist");
                return;
            }
            running = true;
            // The epoch is captured under the lock, so any reset after this point invalidates the
            // batch.
            long epoch = generationEpoch;
            LOGGER.info("[ImposterGenerator] Starting generation: {} tasks", tasks.size());
            inFlight = WORKER.submit(() -> generateAll(tasks, epoch));
        }
    }

    /**
     * Runs on the worker. It returns without touching any flag when the epoch has changed or the
     * thread is interrupted, which leaves those flags to whatever reset them.
     */
    private static void generateAll(List<GenerationTask> tasks, long epoch) {
        int failures = 0;
        for (GenerationTask task : tasks) {
            if (epoch != generationEpoch || Thread.currentThread().isInterrupted()) return;
            try {
                if (!generateSingleTreeAtlas(task)) failures++;
            } catch (Exception e) {
                failures++;
                LOGGER.error("[ImposterGenerator] Failed to generate {}_{}", task.treeType(), task.variantId(), e);
            }
        }
        // Rechecking the epoch under the lock keeps a reset that raced with the last task from
        // being overwritten by stale results. A single failure out of N tasks marks the whole run
        // failed.
        synchronized (GENERATION_LOCK) {
            if (epoch != generationEpoch) return;
            running = false;
            generated = failures == 0;
            failed = !generated;
            inFlight = null;
            LOGGER.info("[ImposterGenerator] Generation finished: {}/{} (complete={})",
                    tasks.size() - failures, tasks.size(), generated);
        }
    }

    /**
     * Returns false when there is nothing to draw; an IOException from writing the file goes up to
     * generateAll's catch, which also counts it as a failure.
     */
    private static boolean generateSingleTreeAtlas(GenerationTask task) throws IOException {
        if (task.variant() == null || task.variant().blockSegments.isEmpty()) {
            LOGGER.warn("[ImposterGenerator] No variant data for {}_{}", task.treeType(), task.variantId());
            return false;
        }
        // Each cell is viewSize pixels square and the atlas is one cell per view angle wide, so
        // 256 gives a 512x256 image.
        int viewSize = ClientConfig.getLockedTreeImpostorResolution();
        // try-with-resources frees the image's native memory after the write, even if the write
        // throws.
        try (NativeImage atlas = new NativeImage(viewSize * VIEW_ANGLES.length, viewSize, false)) {
            for (int view = 0; view < VIEW_ANGLES.length; view++) {
                int[] pixels = renderView(task, VIEW_ANGLES[view], viewSize);
                // Copies each view's row-major pixels into its cell, which starts view*viewSize
                // pixels across.
                for (int y = 0; y < viewSize; y++)
                    for (int x = 0; x < viewSize; x++)
                        atlas.setPixelRGBA(view * viewSize + x, y, pixels[y * viewSize + x]);
            }
            atlas.writeToFile(task.outputPath());
        }
        return true;
    }

    // ---- Drawing: orthographic, camera on +Z turned by the view's yaw, larger depth is nearer ----

    private record View(float cos, float sin, float centerX, float centerY, float centerZ, float pixelsPerBlock, int size,
                        int[] color, float[] depth) {
        // {screenX, screenY, depth, u, v}
        float[] project(float x, float y, float z, float u, float v) {
            // The point is moved relative to the frame centre and rotated about Y by the yaw. At 0
            // degrees viewX = x and viewZ = z; at 90 degrees cos is about 0, so viewX ≈ z and
            // viewZ ≈ -x. Screen y is flipped so that up means a smaller row, and the centre maps
            // to (size/2, size/2).
            x -= centerX; y -= centerY; z -= centerZ;
            float viewX = x * cos + z * sin;
            float viewZ = -x * sin + z * cos;
            return new float[]{viewX * pixelsPerBlock + size * 0.5f, size * 0.5f - y * pixelsPerBlock, viewZ, u, v};
        }
    }

    private static int[] renderView(GenerationTask task, float yawDeg, int size) {
        TreeGhostChunkBuilder.TreeSilhouetteProfile b = task.bounds();
        float width = b.halfExtentX() * 2f, depth = b.halfExtentZ() * 2f;
        // The frame is sized from the bounds' 3D diagonal; for example width 4, height 8 and depth
        // 4 give sqrt(96) ≈ 9.8 blocks before ImpostorProjection scales it into the span.
        float diagonal = (float) Math.sqrt(width * width + b.height() * b.height() + depth * depth);
        float span = ImpostorProjection.frameWorldSpan(diagonal, 1.0f, ImpostorProjection.BEZIER_FRAME_DIAGONAL_SCALE);
        // pixelsPerBlock is size / span, so the whole span fills the cell; the colour array starts
        // at zero, meaning fully transparent.
        View view = new View((float) Math.cos(Math.toRadians(yawDeg)), (float) Math.sin(Math.toRadians(yawDeg)),
                b.centerOffsetX(), b.bottomOffset() + b.height() * 0.5f, b.centerOffsetZ(), size / span, size,
                new int[size * size], new float[size * size]);
        // Depth starts at negative infinity, and since a larger depth is nearer, the first
        // fragment that covers a pixel always wins it.
        Arrays.fill(view.depth(), Float.NEGATIVE_INFINITY);

        for (TreeVariantRegistry.BlockSegmentData block : task.variant().blockSegments) {
            for (BakedTreeMesh.SegmentData seg : block.segments) {
                // Same minimum radii as BakedTreeMesh's cylinders
                drawSegment(view, seg, Math.max(seg.startRadius, 0.05f), Math.max(seg.endRadius, 0.02f), task.bark());
            }
            BakedTreeMesh.LeafPlaneData leaf = block.leafPlane;
            if (leaf != null) {
                // BakedTreeMesh's two diagonal leaf planes, one block high
                float h = leaf.size / 2.0f;
                drawLeafPlane(view, leaf.x - h, leaf.z - h, leaf.x + h, leaf.z + h, leaf.y, task.leaf());
                drawLeafPlane(view, leaf.x - h, leaf.z + h, leaf.x + h, leaf.z - h, leaf.y, task.leaf());
            }
        }
        return view.color();
    }

    // A cylinder seen from the side: a band between its end radii across the projected axis
    private static void drawSegment(View view, BakedTreeMesh.SegmentData seg, float r1, float r2, Texture bark) {
        float[] p1 = view.project(seg.startX, seg.startY, seg.startZ, 0f, 0f);
        float[] p2 = view.project(seg.endX, seg.endY, seg.endZ, 0f, 1f);
        float dx = p2[0] - p1[0], dy = p2[1] - p1[1];
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // A segment seen almost end-on projects to under 1e-4 px and is skipped, because the
        // perpendicular would divide by a length near zero.
        if (len < 1e-4f) return;
        // This is the unit screen perpendicular of the projected axis, scaled by pixels per block
        // so that a radius in blocks becomes a pixel offset.
        float nx = -dy / len * view.pixelsPerBlock(), ny = dx / len * view.pixelsPerBlock();
        // Each end keeps its own projected depth. u runs across the band from 1 to 0 and v along
        // the axis from 0 to 1.
        float[] a = {p1[0] + nx * r1, p1[1] + ny * r1, p1[2], 1f, 0f};
        float[] b = {p1[0] - nx * r1, p1[1] - ny * r1, p1[2], 0f, 0f};
        float[] c = {p2[0] - nx * r2, p2[1] - ny * r2, p2[2], 0f, 1f};
        float[] d = {p2[0] + nx * r2, p2[1] + ny * r2, p2[2], 1f, 1f};
        // A white tint leaves the bark texel's colour unchanged.
        triangle(view, a, b, c, bark, 0xFFFFFFFF);
        triangle(view, a, c, d, bark, 0xFFFFFFFF);
    }

    private static void drawLeafPlane(View view, float x1, float z1, float x2, float z2, float y, Texture leaf) {
        // The plane runs from half a block below y to half a block above it; v is 0 at the top
        // edge and 1 at the bottom.
        float[] a = view.project(x1, y - 0.5f, z1, 0f, 1f);
        float[] b = view.project(x1, y + 0.5f, z1, 0f, 0f);
        float[] c = view.project(x2, y + 0.5f, z2, 1f, 0f);
        float[] d = view.project(x2, y - 0.5f, z2, 1f, 1f);
        triangle(view, a, b, c, leaf, LEAF_TINT);
        triangle(view, a, c, d, leaf, LEAF_TINT);
    }

    // Vertices {screenX, screenY, depth, u, v}; texels nearly transparent write nothing.
    private static void triangle(View view, float[] p0, float[] p1, float[] p2, Texture tex, int tint) {
        int size = view.size();
        // This is twice the signed area. Dividing each edge function by it makes all three weights
        // positive inside for either winding, so no face is culled.
        float area = (p1[0] - p0[0]) * (p2[1] - p0[1]) - (p1[1] - p0[1]) * (p2[0] - p0[0]);
        if (Math.abs(area) < 1e-6f) return;
        // The bounding box is clamped to the image, so triangles that are partly off-screen are
        // clipped rather than skipped.
        int minX = Math.max(0, (int) Math.floor(Math.min(p0[0], Math.min(p1[0], p2[0]))));
        int maxX = Math.min(size - 1, (int) Math.ceil(Math.max(p0[0], Math.max(p1[0], p2[0]))));
        int minY = Math.max(0, (int) Math.floor(Math.min(p0[1], Math.min(p1[1], p2[1]))));
        int maxY = Math.min(size - 1, (int) Math.ceil(Math.max(p0[1], Math.max(p1[1], p2[1]))));
        for (int py = minY; py <= maxY; py++) {
            for (int px = minX; px <= maxX; px++) {
                // Coverage and interpolation are sampled at the pixel centre.
                float sx = px + 0.5f, sy = py + 0.5f;
                float w0 = ((p1[0] - sx) * (p2[1] - sy) - (p1[1] - sy) * (p2[0] - sx)) / area;
                float w1 = ((p2[0] - sx) * (p0[1] - sy) - (p2[1] - sy) * (p0[0] - sx)) / area;
                float w2 = 1f - w0 - w1;
                if (w0 < 0 || w1 < 0 || w2 < 0) continue;
                int idx = py * size + px;
                float depth = w0 * p0[2] + w1 * p1[2] + w2 * p2[2];
                // The depth test runs before the texture lookup, so pixels already hidden are
                // never sampled.
                if (depth <= view.depth()[idx]) continue;
                int abgr = tex.sample(w0 * p0[3] + w1 * p1[3] + w2 * p2[3], w0 * p0[4] + w1 * p1[4] + w2 * p2[4]);
                // Alpha below 16 out of 255 counts as cut out, leaving both colour and depth free
                // for whatever lies behind.
                if ((abgr >>> 24) < 16) continue;
                view.color()[idx] = multiply(abgr, tint);
                view.depth()[idx] = depth;
            }
        }
    }

    private static int multiply(int abgr, int tint) {
        // The texel's alpha is kept, and each of the three lower channels becomes
        // channel*tint/255; a channel of 200 with a tint byte of 100 gives 20000/255 = 78.
        int result = abgr & 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            result |= (((abgr >>> shift) & 0xFF) * ((tint >>> shift) & 0xFF) / 255) << shift;
        }
        return result;
    }

    private static Texture loadTexture(String name, int fallbackAbgr) {
        // Reads from the resource manager on the calling thread. A missing resource falls through
        // without a log entry, while read errors are logged. Either way the result is a 1x1
        // texture of the fallback colour, which samples the same at every uv.
        ResourceLocation location = ResourceLocation.withDefaultNamespace("textures/block/" + name + ".png");
        try {
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(location);
            if (resource.isPresent()) {
                try (InputStream in = resource.get().open(); NativeImage image = NativeImage.read(in)) {
                    int[] pixels = new int[image.getWidth() * image.getHeight()];
                    for (int y = 0; y < image.getHeight(); y++)
                        for (int x = 0; x < image.getWidth(); x++)
                            pixels[y * image.getWidth() + x] = image.getPixelRGBA(x, y);
                    return new Texture(image.getWidth(), image.getHeight(), pixels);
                }
            }
        } catch (Exception e) {
            LOGGER.warn("[ImposterGenerator] Failed to load texture: {}", location, e);
        }
        return new Texture(1, 1, new int[]{fallbackAbgr});
    }

    public static void resetGenerationState() {
        synchronized (GENERATION_LOCK) {
            // The epoch is bumped first so a running batch discards its results. cancel(true) then
            // interrupts the worker, which generateAll checks between tasks.
            ++generationEpoch;
            if (inFlight != null) inFlight.cancel(true);
            inFlight = null;
            // Clearing failed and generated lets the next startIncrementalGeneration queue a fresh
            // batch.
            running = false; generated = false; failed = false;
            cachedPackFingerprint = null;
        }
    }

    public static boolean isTerminalFailure() {
        return failed;
    }

    public static Path getAtlasPath(String treeType, int variantId) {
        // Cache version, resolution, pack fingerprint, type and variant all go into the name, so
        // changing any one of them looks for a different file.
        int resolution = ClientConfig.getLockedTreeImpostorResolution();
        return outputDir.resolve("bezier_static_v" + CACHE_VERSION + "_r" + resolution + "_"
                + getActivePackFingerprint() + '_' + treeType + '_' + variantId + ".png");
    }

    // The variants are made by code (CACHE_VERSION); the packs decide the bark and leaf textures.
    private static String getActivePackFingerprint() {
        // The volatile field is read once without the lock on the fast path, and checked again
        // under the lock before computing.
        String cached = cachedPackFingerprint; if (cached != null) return cached;
        synchronized (GENERATION_LOCK) {
            if (cachedPackFingerprint != null) return cachedPackFingerprint;
            ImpostorSourceFingerprint fingerprint = ImpostorSourceFingerprint.begin(
                    Minecraft.getInstance(), "bezier-static", CACHE_VERSION,
                    ClientConfig.getLockedTreeImpostorResolution());
            // The variant count and the number of types are hashed too, so changing either also
            // changes the name.
            fingerprint.addInt(TreeVariantRegistry.getVariantsPerType());
            fingerprint.addInt(TREE_TYPES.length);
            for (String treeType : TREE_TYPES) {
                fingerprint.addString(treeType);
                fingerprint.addResource(ResourceLocation.withDefaultNamespace("textures/block/" + treeType + "_log.png"));
                fingerprint.addResource(ResourceLocation.withDefaultNamespace("textures/block/" + treeType + "_leaves.png"));
            }
            return cachedPackFingerprint = fingerprint.finish();
        }
    }

    public static boolean isGenerated() {
        return generated;
    }

    public static Path getOutputDir() {
        return outputDir;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
