/*
 * Renders each configured tree OBJ model into a small PNG impostor atlas, seen from two yaw
 * angles, and caches the atlases on disk under the game directory. Generation runs incrementally.
 * Repeated tickGeneration calls pull one task at a time from a queue, copy the mesh and texture
 * data on the calling thread, and hand that copy to a single background worker that rasterizes the
 * views and publishes the file. A shared epoch counter ties the client thread and the worker
 * together. resetGenerationState bumps it, and any in-flight result or file write from an older
 * epoch is then discarded. Failed passes are retried after a growing delay, up to a fixed number
 * of passes.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ObjMesh;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjImposterTextureGenerator {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("ObjImposterTextureGenerator");
    /**
     * Part of both the atlas file name and the pack fingerprint, so changing it makes every
     * existing atlas miss and forces regeneration.
     */
    private static final int CACHE_VERSION = 5;
    /**
     * The atlas holds ATLAS_COLS by ATLAS_ROWS square views, and VIEW_COUNT must fit in that grid
     * and in VIEW_ANGLES.
     */
    private static final int ATLAS_COLS = 2;
    private static final int ATLAS_ROWS = 1;
    private static final int VIEW_COUNT = 2;
    /**
     * Yaw in degrees for each view, indexed by view number; view 0 is placed in the left cell and
     * view 1 in the right cell.
     */
    private static final float[] VIEW_ANGLES = {0, 90};
    /**
     * Each row starts with a tree type, followed by OBJ file names; a file's variant id is its
     * position after the type, so oak gets variants 0 and 1, and there are 7 tasks in total.
     */
    private static final String[][] OBJ_TREE_FILES = {
        {"oak", "oaktree1", "oaktree2"},
        {"birch", "birchtree1"},
        {"spruce", "sprucetree1"},
        {"jungle", "jungletree"},
        {"dark_oak", "darkoaktree"},
        {"acacia", "acacciatree"}
    };
    /**
     * Assigned only by initialize; getAtlasPath resolves against it, so path building needs
     * initialize to have succeeded first.
     */
    private static Path outputDir;
    private static volatile boolean initialized = false;
    /**
     * True once a pass finishes with every task counted and none failed, or when a start finds
     * every atlas already valid.
     */
    private static volatile boolean generated = false;
    /**
     * Guards the queue, the counters, the active task state and the snapshot cache, and is also
     * taken by the worker just before it publishes a file.
     */
    private static final Object GENERATION_LOCK = new Object();
    /**
     * Replaced with a fresh deque at the start of each pass; it is null until the first pass
     * starts.
     */
    private static ArrayDeque<GenerationTask> taskQueue;
    private static volatile int totalTasks = 0;
    private static volatile int completedTasks = 0;
    private static volatile boolean running = false;
    /**
     * Earliest System.nanoTime at which the next pass may start: 0 after success, a backoff after
     * a retryable failure, Long.MAX_VALUE once passes are exhausted.
     */
    private static long nextStartAttemptNanos = 0L;

    /**
     * Lazily computed by getActivePackFingerprint and cleared on reset so the next atlas path
     * recomputes it.
     */
    private static volatile String cachedPackFingerprint = null;
    // Read once at class load; refreshed by resetGenerationState.
    private static volatile boolean sampleFlipV = readConfiguredFlipV();

    /**
     * Any failure while reading the config, including an error at class-initialization time, falls
     * back to no flip.
     */
    private static boolean readConfiguredFlipV() {
        try {
            return ClientConfig.safe(ClientConfig.TREE_TEXTURE_FLIP_V, false);
        } catch (Throwable ignored) {
            return false;
        }
    }
    /**
     * Incremented on every reset; inputs and worker results carry the epoch they were created in,
     * and any mismatch marks them stale.
     */
    private static volatile long generationEpoch = 0L;
    private static volatile int generationPasses = 0;
    private static int failedTasks = 0;
    private static final int MAX_GENERATION_PASSES = 3;
    /**
     * One second, doubled per completed pass by retryDelayNanos.
     */
    private static final long RETRY_BASE_NANOS = 1_000_000_000L;

    /**
     * The task currently being prepared or rendered; it stays set while its input waits for a free
     * worker.
     */
    private static GenerationTask activeTask;
    /**
     * An input snapshot that could not yet be submitted because the worker was busy, reused on the
     * next tick instead of being rebuilt.
     */
    private static ObjGenerationInput preparedInput;
    private static Future<WorkerResult> inFlight;
    /**
     * Decoded pixels keyed by texture location, so meshes that share a texture read it from
     * resources only once per pass; cleared when generation ends or is reset.
     */
    private static final Map<ResourceLocation, TextureSnapshot> textureSnapshotCache = new HashMap<>();
    
    /**
     * Created at class load, so the worker thread exists before the first task is submitted.
     */
    private static final ThreadPoolExecutor WORKER = createWorker();

    private record GenerationTask(String treeType, int variantId, String fileName) {}
    /**
     * Row-major copy of an image's RGBA ints, so the worker never touches a NativeImage owned by
     * the client thread.
     */
    private record TextureSnapshot(int width, int height, int[] pixels) {
        int getPixelRGBA(int x, int y) { return pixels[y * width + x]; }
    }
    private record ObjGenerationInput(long epoch, GenerationTask task, Path outputPath,
                                      float[] vertices, int[] indices, Map<Integer, TextureSnapshot> textures) {}
    /**
     * STALE means the epoch changed or the thread was interrupted; such results are dropped
     * without counting as completed or failed.
     */
    private enum WorkerStatus { GENERATED, FAILED, STALE }
    private record WorkerResult(long epoch, GenerationTask task, WorkerStatus status) {}

    /**
     * One thread and a SynchronousQueue with AbortPolicy give no backlog: a submit while the
     * thread is still busy throws RejectedExecutionException, and tickGeneration relies on this to
     * retry later. The thread is a daemon, so it does not keep the JVM alive, and it runs one step
     * below normal priority when the security manager allows.
     */
    private static ThreadPoolExecutor createWorker() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                1, 1, 0L, TimeUnit.MILLISECONDS, new SynchronousQueue<>(),
                runnable -> {
                    Thread thread = new Thread(runnable, "VRRW-OBJ-Impostor-Worker");
                    thread.setDaemon(true);
                    try { thread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1)); }
                    catch (SecurityException ignored) {}
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy());
        executor.prestartCoreThread();
        return executor;
    }

    /**
     * Maps each material's position in materialNames to its loaded image and skips materials whose
     * texture is unmapped or unreadable; the caller owns and must close the returned images.
     */
    private static Map<Integer, NativeImage> loadMaterialTextures(ObjMesh mesh) {
        Map<Integer, NativeImage> result = new HashMap<>();
        if (mesh.materialNames == null || mesh.materialTextures == null) return result;
        
        for (int i = 0; i < mesh.materialNames.size(); i++) {
            String matName = mesh.materialNames.get(i);
            ResourceLocation texLoc = mesh.materialTextures.get(matName);
            if (texLoc != null) {
                NativeImage tex = loadTextureFromResources(texLoc);
                if (tex != null) {
                    result.put(i, tex);
                    LOGGER.debug("[ObjImposterGenerator] Loaded texture {} for material {}", texLoc, matName);
                }
            }
        }
        return result;
    }
    
    /**
     * Double-checked so repeat calls are cheap; if the directory cannot be created, initialized
     * stays false and a later call tries again.
     */
    public static void initialize() {
        if (initialized) return;
        
        synchronized (GENERATION_LOCK) {
            if (initialized) return;
            
            Path gameDir = Minecraft.getInstance().gameDirectory.toPath();
            outputDir = gameDir.resolve("imposter_textures");
            
            try {
                Files.createDirectories(outputDir);
                LOGGER.info("[ObjImposterGenerator] Output directory: {}", outputDir);
            } catch (IOException e) {
                LOGGER.error("[ObjImposterGenerator] Failed to create output directory", e);
                return;
            }
            
            // Published only after outputDir is set, so readers that see initialized also see a
            // usable directory.
            initialized = true;
        }
    }

    /**
     * The unlocked check is a fast exit; the locked re-check also enforces the pass limit and the
     * retry backoff set by finishIncrementalGeneration.
     */
    public static void startIncrementalGeneration() {
        if (!initialized || running || generated) return;
        synchronized (GENERATION_LOCK) {
            if (running || generated || generationPasses >= MAX_GENERATION_PASSES
                    || System.nanoTime() < nextStartAttemptNanos) return;

            taskQueue = new ArrayDeque<>();
            completedTasks = 0;
            totalTasks = 0;
            failedTasks = 0;
            // Incremented before any work, so a pass that finds everything already valid still
            // uses up one of the MAX_GENERATION_PASSES.
            generationPasses++;
            
            for (String[] treeConfig : OBJ_TREE_FILES) {
                String treeType = treeConfig[0];
                
                for (int variantIdx = 0; variantIdx < treeConfig.length - 1; variantIdx++) {
                    String fileName = treeConfig[variantIdx + 1];
                    Path outputPath = getAtlasPath(treeType, variantIdx);
                    // Atlases already on disk with the right size count as completed without being
                    // queued, so progress starts partway through; for example, 5 valid out of 7
                    // gives 5/7.
                    if (isValidAtlas(outputPath)) {
                        ++completedTasks;
                    } else {
                        taskQueue.add(new GenerationTask(treeType, variantIdx, fileName));
                    }
                    ++totalTasks;
                }
            }
            
            // With an empty queue the pass is complete at once: running stays false and generated
            // becomes true.
            running = !taskQueue.isEmpty();
            generated = !running;
            if (running) {
                LOGGER.info("[ObjImposterGenerator] Starting incremental generation: {} tasks (pass {}/{})",
                        taskQueue.size(), generationPasses, MAX_GENERATION_PASSES);
            } else {
                textureSnapshotCache.clear();
                LOGGER.info("[ObjImposterGenerator] All textures already exist");
            }
        }
    }
    
    /**
     * Advances the pipeline by at most one step per call: it either collects a finished worker
     * result, or picks the next task, snapshots its input on this thread and submits it. Must be
     * called repeatedly, for example once per client tick, until isRunning turns false.
     */
    public static void tickGeneration() {
        synchronized (GENERATION_LOCK) {
            if (!running || taskQueue == null) return;

            if (inFlight != null) {
                // Never blocks the caller: an unfinished future just defers to the next tick.
                if (!inFlight.isDone()) return;
                WorkerResult result;
                try {
                    result = inFlight.get();
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag and leaves inFlight in place, so the same future
                    // is checked again later.
                    Thread.currentThread().interrupt();
                    return;
                } catch (ExecutionException | RuntimeException failure) {
                    // A thrown worker failure becomes a FAILED result stamped with the current
                    // epoch, so it is always counted against the active task.
                    result = new WorkerResult(generationEpoch, activeTask, WorkerStatus.FAILED);
                }
                inFlight = null;
                // Stale results only clear the active task; the counters are untouched because a
                // reset has already zeroed them for the new epoch.
                if (result.epoch() != generationEpoch || result.status() == WorkerStatus.STALE) {
                    activeTask = null;
                    return;
                }
                completeActiveTask(result.status() == WorkerStatus.GENERATED);
                return;
            }

            // A task polled earlier stays active until it completes, so a rejected submit does not
            // lose it.
            if (activeTask == null) activeTask = taskQueue.pollFirst();
            if (activeTask == null) {
                finishIncrementalGeneration();
                return;
            }

            if (preparedInput == null) {
                // Reads meshes and resources here on the calling thread; the worker only ever sees
                // the copied data.
                preparedInput = snapshotGenerationInput(activeTask, generationEpoch);
                if (preparedInput == null) {
                    // A mesh that cannot be loaded counts as a completed but failed task, which
                    // keeps the pass from being marked generated.
                    completeActiveTask(false);
                    return;
                }
            }

            try {
                final ObjGenerationInput submittedInput = preparedInput;
                // The lambda captures a final local rather than the field, because preparedInput
                // is cleared right after submitting.
                inFlight = WORKER.submit(() -> generateSingleTreeAtlas(submittedInput));
                preparedInput = null;
            } catch (RejectedExecutionException rejected) {
                // Worker busy: the prepared input is kept and submitted again on the next tick.
            }
        }
    }

    /**
     * Every outcome advances completedTasks, so progress reaches 1.0 even when tasks fail;
     * failures are tallied separately in failedTasks.
     */
    private static void completeActiveTask(boolean success) {
        ++completedTasks;
        if (!success) ++failedTasks;
        activeTask = null;
        preparedInput = null;
        if (taskQueue.isEmpty()) finishIncrementalGeneration();
    }
    
    /**
     * Processes one queued task per call, rendering and writing it synchronously on the calling
     * thread while holding the lock; every polled task counts as completed whether or not it
     * succeeded.
     */
    private static void tickGenerationOnClientLegacy() {
        synchronized (GENERATION_LOCK) {
            if (!running || taskQueue == null) return;
            
            GenerationTask task = taskQueue.pollFirst();
            if (task == null) {
                finishIncrementalGeneration();
                return;
            }
            
            try {
                boolean success = generateSingleTreeAtlas(task.treeType, task.variantId, task.fileName);
                if (success) {
                    LOGGER.debug("[ObjImposterGenerator] Generated v{} atlas: {}", CACHE_VERSION, getAtlasPath(task.treeType, task.variantId).getFileName());
                }
            } catch (Exception e) {
                LOGGER.error("[ObjImposterGenerator] Failed to generate {}_{}", task.treeType, task.variantId, e);
            }
            
            completedTasks++;
            
            if (taskQueue.isEmpty()) finishIncrementalGeneration();
        }
    }
    
    private static void finishIncrementalGeneration() {
        running = false;
        // For example, 7 of 7 completed with one failure leaves generated false, and another pass
        // may run later.
        generated = failedTasks == 0 && completedTasks == totalTasks;
        boolean terminalFailure = !generated && generationPasses >= MAX_GENERATION_PASSES;
        // After pass 1 the next start waits 1 s and after pass 2 it waits 2 s; after pass 3 the
        // delay is Long.MAX_VALUE, which blocks further starts until a reset.
        nextStartAttemptNanos = generated ? 0L
                : terminalFailure ? Long.MAX_VALUE : System.nanoTime() + retryDelayNanos(generationPasses);
        // The snapshot cache is kept between retryable passes so a retry does not re-read
        // textures, and it is dropped only when no pass will follow.
        if (generated || terminalFailure) textureSnapshotCache.clear();
        LOGGER.info("[ObjImposterGenerator] Incremental pass {}/{} finished: {}/{} (complete={}, terminal={})",
                generationPasses, MAX_GENERATION_PASSES, completedTasks, totalTasks, generated, terminalFailure);
    }

    /**
     * The shift is clamped to 0..2: passes 1, 2 and 3 give 1, 2 and 4 seconds, and anything below
     * 1 also gives 1 second.
     */
    private static long retryDelayNanos(int completedPasses) {
        int shift = Math.max(0, Math.min(2, completedPasses - 1));
        return RETRY_BASE_NANOS << shift;
    }

    /**
     * Returns everything to the state before the first pass, so the next
     * startIncrementalGeneration scans again with fresh config, a fresh flip flag and a fresh
     * fingerprint.
     */
    public static void resetGenerationState() {
        synchronized (GENERATION_LOCK) {
            // Incrementing first makes any running worker and any pending write see a mismatch,
            // even if they are already past the cancel below.
            ++generationEpoch;
            // cancel(true) interrupts the worker, and isStale treats that interrupt as staleness
            // between views.
            if (inFlight != null) inFlight.cancel(true);
            inFlight = null; activeTask = null; preparedInput = null;
            if (taskQueue != null) taskQueue.clear();
            running = false; generated = false; totalTasks = 0; completedTasks = 0; failedTasks = 0;
            generationPasses = 0; nextStartAttemptNanos = 0L;
            cachedPackFingerprint = null; sampleFlipV = readConfiguredFlipV(); textureSnapshotCache.clear();
        }
    }
    
    public static boolean isRunning() {
        return running;
    }

    public static boolean isTerminalFailure() {
        // True only when the last allowed pass has ended without a full, failure-free result.
        return !generated && !running && generationPasses >= MAX_GENERATION_PASSES;
    }
    
    public static float getProgress() {
        // An empty task count reports 1.0, so progress reads as complete before any pass has
        // counted tasks.
        return totalTasks <= 0 ? 1.0f : (float) completedTasks / totalTasks;
    }

    /**
     * Copies the vertex and index arrays and turns every resolvable material texture into a pixel
     * snapshot, keyed by material index, so the worker shares no mutable objects with the client.
     * Returns null when the mesh or its raw arrays are missing.
     */
    private static ObjGenerationInput snapshotGenerationInput(GenerationTask task, long epoch) {
        ObjMesh mesh = ObjTreeMeshCache.getTreeMesh(task.treeType(), task.variantId());
        if (mesh == null || mesh.rawVertices == null || mesh.rawIndices == null) return null;
        Map<Integer, TextureSnapshot> textures = new HashMap<>();
        if (mesh.materialNames != null && mesh.materialTextures != null) {
            for (int i = 0; i < mesh.materialNames.size(); i++) {
                ResourceLocation location = mesh.materialTextures.get(mesh.materialNames.get(i));
                TextureSnapshot texture = loadTextureSnapshot(location);
                if (texture != null) textures.put(i, texture);
            }
        }
        // With no usable material texture, a per-type solid-color image is put at index 0, which
        // the rasterizer also uses for unknown material indices.
        if (textures.isEmpty()) {
            // The fallback NativeImage is closed as soon as its pixels have been copied.
            try (NativeImage fallback = createFallbackTexture(task.treeType())) {
                textures.put(0, snapshotImage(fallback));
            }
        }
        return new ObjGenerationInput(epoch, task, getAtlasPath(task.treeType(), task.variantId()),
                mesh.rawVertices.clone(), mesh.rawIndices.clone(), Map.copyOf(textures));
    }

    /**
     * Cache misses decode through the resource manager and close the decoded image right after
     * copying its pixels; null locations and unreadable textures are not cached, so they are
     * retried on each call.
     */
    private static TextureSnapshot loadTextureSnapshot(ResourceLocation location) {
        if (location == null) return null;
        TextureSnapshot cached = textureSnapshotCache.get(location);
        if (cached != null) return cached;
        try (NativeImage image = loadTextureFromResources(location)) {
            if (image == null) return null;
            TextureSnapshot snapshot = snapshotImage(image);
            textureSnapshotCache.put(location, snapshot);
            return snapshot;
        }
    }

    private static TextureSnapshot snapshotImage(NativeImage image) {
        int width = image.getWidth(), height = image.getHeight(); int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) pixels[y * width + x] = image.getPixelRGBA(x, y);
        return new TextureSnapshot(width, height, pixels);
    }

    /**
     * Staleness comes either from a reset bumping the epoch or from the interrupt sent by
     * cancel(true).
     */
    private static boolean isStale(long epoch) { return Thread.currentThread().isInterrupted() || generationEpoch != epoch; }

    /**
     * Runs on the worker thread. It rebuilds NativeImages from the snapshots, renders the atlas,
     * and reports STALE in preference to GENERATED or FAILED whenever the epoch moved during the
     * work. Any Throwable, including errors, becomes a result instead of propagating.
     */
    private static WorkerResult generateSingleTreeAtlas(ObjGenerationInput input) {
        if (isStale(input.epoch())) return new WorkerResult(input.epoch(), input.task(), WorkerStatus.STALE);
        Map<Integer, NativeImage> textures = inflateTextures(input.textures());
        try {
            boolean success = renderSnapshotAtlas(input, textures);
            WorkerStatus status = isStale(input.epoch()) ? WorkerStatus.STALE
                    : success ? WorkerStatus.GENERATED : WorkerStatus.FAILED;
            return new WorkerResult(input.epoch(), input.task(), status);
        } catch (Throwable failure) {
            return new WorkerResult(input.epoch(), input.task(),
                    isStale(input.epoch()) ? WorkerStatus.STALE : WorkerStatus.FAILED);
        } finally {
            // The rebuilt images belong to this call alone, so they are always closed here, and a
            // failing close does not replace the result.
            textures.values().forEach(image -> { try { image.close(); } catch (Throwable ignored) {} });
        }
    }

    /**
     * Each snapshot becomes a new NativeImage of the same size and the same pixels; the caller
     * must close every returned image.
     */
    private static Map<Integer, NativeImage> inflateTextures(Map<Integer, TextureSnapshot> snapshots) {
        Map<Integer, NativeImage> images = new HashMap<>();
        for (Map.Entry<Integer, TextureSnapshot> entry : snapshots.entrySet()) {
            TextureSnapshot source = entry.getValue(); NativeImage image = new NativeImage(source.width(), source.height(), false);
            for (int y = 0; y < source.height(); y++) for (int x = 0; x < source.width(); x++)
                image.setPixelRGBA(x, y, source.getPixelRGBA(x, y));
            images.put(entry.getKey(), image);
        }
        return images;
    }

    /**
     * Centres the camera on the mesh bounding box and frames it by the box diagonal, so every view
     * of a tree uses the same scale. For example, viewSize 128 gives a 256x128 atlas with view 0
     * at x=0 and view 1 at x=128.
     */
    private static boolean renderSnapshotAtlas(ObjGenerationInput input, Map<Integer, NativeImage> textures) {
        float[] bounds = calculateBounds(input.vertices());
        float cx = (bounds[0] + bounds[1]) * 0.5f, cy = (bounds[2] + bounds[3]) * 0.5f, cz = (bounds[4] + bounds[5]) * 0.5f;
        float dx = bounds[1] - bounds[0], dy = bounds[3] - bounds[2], dz = bounds[5] - bounds[4];
        float diag = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        int viewSize = ClientConfig.getLockedTreeImpostorResolution();
        int atlasWidth = viewSize * ATLAS_COLS, atlasHeight = viewSize * ATLAS_ROWS;
        MultiMaterialRasterizer rasterizer = new MultiMaterialRasterizer(viewSize);
        try (NativeImage atlas = new NativeImage(atlasWidth, atlasHeight, false)) {
            // Clears every atlas pixel to transparent, so any cell without a rendered image stays
            // transparent.
            for (int y = 0; y < atlasHeight; y++) for (int x = 0; x < atlasWidth; x++) atlas.setPixelRGBA(x, y, 0);
            for (int view = 0; view < VIEW_COUNT; view++) {
                // Checked before each view, so a reset stops work early without writing a file.
                if (isStale(input.epoch())) return false;
                try (NativeImage image = rasterizer.renderMesh(input.vertices(), input.indices(), textures,
                        VIEW_ANGLES[view], 0, cx, cy, cz, diag)) {
                    if (image != null) copyImageRegion(image, atlas, (view % ATLAS_COLS) * viewSize, (view / ATLAS_COLS) * viewSize);
                }
            }
            // The epoch is passed on so the final move is skipped if a reset happened during
            // rendering.
            return writeAtlasAtomically(atlas, input.outputPath(), input.epoch());
        }
    }

    /**
     * Vertices are interleaved with a stride of 9 floats and the position first; returns {minX,
     * maxX, minY, maxY, minZ, maxZ}. An empty array leaves the bounds at plus and minus
     * Float.MAX_VALUE.
     */
    private static float[] calculateBounds(float[] vertices) {
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE, minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (int i = 0; i < vertices.length; i += 9) {
            minX = Math.min(minX, vertices[i]); maxX = Math.max(maxX, vertices[i]);
            minY = Math.min(minY, vertices[i + 1]); maxY = Math.max(maxY, vertices[i + 1]);
            minZ = Math.min(minZ, vertices[i + 2]); maxZ = Math.max(maxZ, vertices[i + 2]);
        }
        return new float[]{minX, maxX, minY, maxY, minZ, maxZ};
    }
    
    /**
     * Synchronous single-thread path: loads the mesh and its textures, renders both views into one
     * atlas, and writes it. It computes the same bounds and framing as renderSnapshotAtlas, but
     * inline.
     */
    private static boolean generateSingleTreeAtlas(String treeType, int variantId, String fileName) {
        ObjMesh mesh = ObjTreeMeshCache.getTreeMesh(treeType, variantId);
        
        if (mesh == null || mesh.rawVertices == null || mesh.rawIndices == null) {
            LOGGER.warn("[ObjImposterGenerator] Failed to load OBJ: {}", fileName);
            return false;
        }
        
        Map<Integer, NativeImage> materialTextures = loadMaterialTextures(mesh);
        
        try {
            if (materialTextures.isEmpty()) {
                LOGGER.warn("[ObjImposterGenerator] No material textures for {}, using fallback", fileName);
                materialTextures.put(0, createFallbackTexture(treeType));
            }
            
            LOGGER.info("[ObjImposterGenerator] Generating {} with {} materials", fileName, materialTextures.size());
            
            int viewSize = ClientConfig.getLockedTreeImpostorResolution();
            int atlasWidth = viewSize * ATLAS_COLS;
            int atlasHeight = viewSize * ATLAS_ROWS;
            
            MultiMaterialRasterizer rasterizer = new MultiMaterialRasterizer(viewSize);
            
            float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
            float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            float minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
            float[] verts = mesh.rawVertices;
            for (int i = 0; i < verts.length; i += 9) {
                float x = verts[i], y = verts[i + 1], z = verts[i + 2];
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
            }
            float cx = (minX + maxX) / 2, cy = (minY + maxY) / 2, cz = (minZ + maxZ) / 2;
            float diag = (float) Math.sqrt((maxX - minX) * (maxX - minX) + (maxY - minY) * (maxY - minY) + (maxZ - minZ) * (maxZ - minZ));
            
            try (NativeImage atlasImage = new NativeImage(atlasWidth, atlasHeight, false)) {
                for (int y = 0; y < atlasHeight; y++) {
                    for (int x = 0; x < atlasWidth; x++) {
                        atlasImage.setPixelRGBA(x, y, 0);
                    }
                }
                
                for (int viewIdx = 0; viewIdx < VIEW_COUNT; viewIdx++) {
                    NativeImage viewImage = rasterizer.renderMesh(
                        mesh.rawVertices,
                        mesh.rawIndices,
                        materialTextures,
                        VIEW_ANGLES[viewIdx],
                        0,
                        cx, cy, cz, diag
                    );
                    
                    if (viewImage != null) {
                        try {
                            int col = viewIdx % ATLAS_COLS;
                            int row = viewIdx / ATLAS_COLS;
                            copyImageRegion(viewImage, atlasImage, col * viewSize, row * viewSize);
                        } finally {
                            viewImage.close();
                        }
                    }
                }
                
                Path outputPath = getAtlasPath(treeType, variantId);
                boolean written = writeAtlasAtomically(atlasImage, outputPath);
                if (written) LOGGER.info("[ObjImposterGenerator] Saved atlas: {}", outputPath.getFileName());
                return written;
            }
        } finally {
            // Closes each distinct image once by identity, even if the map holds the same instance
            // under several keys; a failed close is only logged.
            Set<NativeImage> uniqueTextures = Collections.newSetFromMap(new IdentityHashMap<>());
            uniqueTextures.addAll(materialTextures.values());
            for (NativeImage texture : uniqueTextures) {
                if (texture == null) continue;
                try { texture.close(); } catch (Throwable closeFailure) {
                    LOGGER.debug("[ObjImposterGenerator] Failed to close material texture", closeFailure);
                }
            }
        }
    }
    
    /**
     * Returns null both for a missing resource and for any read or decode failure, so callers
     * treat every null the same way; the caller owns the returned image.
     */
    private static NativeImage loadTextureFromResources(ResourceLocation loc) {
        try {
            ResourceManager rm = Minecraft.getInstance().getResourceManager();
            Optional<Resource> opt = rm.getResource(loc);
            if (opt.isEmpty()) {
                return null;
            }
            try (InputStream in = opt.get().open()) {
                return NativeImage.read(in);
            }
        } catch (Exception e) {
            LOGGER.warn("[ObjImposterGenerator] Failed to load texture: {}", loc, e);
            return null;
        }
    }
    
    /**
     * Type matching ignores case, and any unknown type gets the default colour; the 16x16 image is
     * owned and closed by the caller.
     */
    private static NativeImage createFallbackTexture(String treeType) {
        int color;
        switch (treeType.toLowerCase()) {
            case "birch": color = 0xFFA0C4D4; break;
            case "spruce": color = 0xFF3D5C3D; break;
            case "jungle": color = 0xFF2D6B2D; break;
            case "dark_oak": color = 0xFF1D2D2D; break;
            case "acacia": color = 0xFF4D80B0; break;
            default: color = 0xFF4A6B8B; break;
        }
        
        NativeImage img = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                img.setPixelRGBA(x, y, color);
            }
        }
        return img;
    }
    
    /**
     * Copies without clipping, so src placed at (destX, destY) must fit inside dest; each view is
     * exactly viewSize square and lands in its own cell.
     */
    private static void copyImageRegion(NativeImage src, NativeImage dest, int destX, int destY) {
        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                dest.setPixelRGBA(destX + x, destY + y, src.getPixelRGBA(x, y));
            }
        }
    }
    
    /**
     * Software rasterizer that draws textured triangles into buffers at twice the output
     * resolution, then box-filters them down to size by size. The buffers are reused across
     * renderMesh calls on one instance, so an instance must not be shared between threads.
     */
    private static class MultiMaterialRasterizer {
        private final int size;
        /**
         * Twice the output size in each axis, so each output pixel averages a 2x2 block.
         */
        private final int renderSize;
        private final int[] colorBuffer;
        private final float[] depthBuffer;
        
        MultiMaterialRasterizer(int outputSize) {
            this.size = outputSize;
            this.renderSize = outputSize * 2;
            this.colorBuffer = new int[renderSize * renderSize];
            this.depthBuffer = new float[renderSize * renderSize];
        }
        
        void clear() {
            Arrays.fill(colorBuffer, 0x00000000);
            // Camera-space z is negative in front of the camera and grows toward it, so negative
            // infinity means nothing has been drawn yet, and larger depth wins.
            Arrays.fill(depthBuffer, Float.NEGATIVE_INFINITY);
        }
        
        NativeImage renderMesh(float[] vertices, int[] indices,
                               Map<Integer, NativeImage> textures,
                               float yawDeg, float pitchDeg,
                               float cx, float cy, float cz, float diag) {
            clear();
            
            // A missing or empty mesh gives a transparent image of output size instead of null.
            if (vertices == null || indices == null || indices.length == 0) {
                return createEmptyImage();
            }
            
            float yaw = (float) Math.toRadians(yawDeg);
            float pitch = (float) Math.toRadians(pitchDeg);
            
            float fov = (float) Math.toRadians(30);
            // Distance at which the bounding sphere fits a 30-degree field of view, with 30%
            // margin: tan 15° is about 0.268, so a diagonal of 10 gives about 24.3 units.
            float viewDist = (float) (diag / (2.0 * Math.tan(fov / 2.0))) * 1.3f;
            
            float cosY = (float) Math.cos(yaw);
            float sinY = (float) Math.sin(yaw);
            float cosP = (float) Math.cos(pitch);
            float sinP = (float) Math.sin(pitch);
            
            for (int i = 0; i < indices.length; i += 3) {
                // Index times 9 gives the start of that vertex's 9-float record.
                int i0 = indices[i] * 9;
                int i1 = indices[i + 1] * 9;
                int i2 = indices[i + 2] * 9;
                
                // Triangles that reference any vertex record running past the array end are
                // skipped rather than throwing.
                if (i0 + 8 >= vertices.length || i1 + 8 >= vertices.length || i2 + 8 >= vertices.length) continue;
                
                // The material index is stored as a float in slot 8 of the first vertex and
                // applies to the whole triangle.
                int matIdx = (int) vertices[i0 + 8];
                NativeImage texture = textures.get(matIdx);
                if (texture == null) {
                    // Unknown material index: fall back to the first loaded material.
                    texture = textures.get(0);
                    if (texture == null) continue;
                }
                int texW = texture.getWidth();
                int texH = texture.getHeight();
                
                float[] p0 = transform(vertices[i0] - cx, vertices[i0 + 1] - cy, vertices[i0 + 2] - cz, 
                                       cosY, sinY, cosP, sinP, viewDist, fov);
                float[] p1 = transform(vertices[i1] - cx, vertices[i1 + 1] - cy, vertices[i1 + 2] - cz, 
                                       cosY, sinY, cosP, sinP, viewDist, fov);
                float[] p2 = transform(vertices[i2] - cx, vertices[i2 + 1] - cy, vertices[i2 + 2] - cz, 
                                       cosY, sinY, cosP, sinP, viewDist, fov);
                
                // A null point means a vertex is behind or too close to the camera, and the whole
                // triangle is dropped rather than clipped.
                if (p0 == null || p1 == null || p2 == null) continue;
                
                float area = (p1[0] - p0[0]) * (p2[1] - p0[1]) - (p1[1] - p0[1]) * (p2[0] - p0[0]);
                // Only triangles with a negative screen-space signed area are drawn, which culls
                // one winding and also drops zero-area triangles.
                if (area >= 0) continue;
                
                float u0 = vertices[i0 + 3], v0 = vertices[i0 + 4];
                float u1 = vertices[i1 + 3], v1 = vertices[i1 + 4];
                float u2 = vertices[i2 + 3], v2 = vertices[i2 + 4];
                
                rasterizeTriangle(p0, p1, p2, u0, v0, u1, v1, u2, v2, texture, texW, texH);
            }
            
            // Every triangle has already been written at render resolution, so the returned image
            // is a new output-size image owned by the caller.
            return downsample();
        }
        
        /**
         * Rotates around Y by yaw, then around X by pitch, moves the point viewDist away from the
         * camera, and projects it. Returns {screenX, screenY, cameraZ}, or null when the point is
         * not at least 0.05 units in front of the camera.
         */
        private float[] transform(float x, float y, float z, float cosY, float sinY, 
                                   float cosP, float sinP, float viewDist, float fov) {
            float tempX = x * cosY + z * sinY;
            float tempZ = -x * sinY + z * cosY;
            x = tempX; z = tempZ;
            
            float tempY = y * cosP - z * sinP;
            tempZ = y * sinP + z * cosP;
            y = tempY; z = tempZ;
            
            z -= viewDist;
            // This near-plane cutoff also keeps the perspective divide below away from zero.
            if (z >= -0.05f) return null;
            
            float tanHalfFov = (float) Math.tan(fov / 2.0f);
            float xp = (x / -z) / tanHalfFov;
            float yp = (y / -z) / tanHalfFov;
            
            // Maps normalised device coordinates in [-1, 1] to pixels in [0, renderSize-1], with Y
            // negated so screen rows grow downward.
            float screenX = (xp * 0.5f + 0.5f) * (renderSize - 1);
            float screenY = (-yp * 0.5f + 0.5f) * (renderSize - 1);
            
            return new float[]{screenX, screenY, z};
        }
        
        /**
         * Tests every pixel in the triangle's clamped bounding box with barycentric weights,
         * interpolates depth and UV, samples the texture, and keeps the nearest opaque-enough
         * texel.
         */
        private void rasterizeTriangle(float[] p0, float[] p1, float[] p2, 
                                        float u0, float v0, float u1, float v1, float u2, float v2,
                                        NativeImage tex, int texW, int texH) {
            int minX = Math.max(0, (int) Math.floor(Math.min(p0[0], Math.min(p1[0], p2[0]))));
            int maxX = Math.min(renderSize - 1, (int) Math.ceil(Math.max(p0[0], Math.max(p1[0], p2[0]))));
            int minY = Math.max(0, (int) Math.floor(Math.min(p0[1], Math.min(p1[1], p2[1]))));
            int maxY = Math.min(renderSize - 1, (int) Math.ceil(Math.max(p0[1], Math.max(p1[1], p2[1]))));
            
            // Twice the signed area in the same form as the weight formulas below, so w0 and w1
            // come out normalised to sum with w2 to 1.
            float area = (p1[1] - p2[1]) * (p0[0] - p2[0]) + (p2[0] - p1[0]) * (p0[1] - p2[1]);
            // Near-degenerate triangles are skipped to avoid dividing by almost zero.
            if (Math.abs(area) < 0.0001f) return;
            
            for (int py = minY; py <= maxY; py++) {
                for (int px = minX; px <= maxX; px++) {
                    float w0 = ((p1[1] - p2[1]) * (px - p2[0]) + (p2[0] - p1[0]) * (py - p2[1])) / area;
                    float w1 = ((p2[1] - p0[1]) * (px - p2[0]) + (p0[0] - p2[0]) * (py - p2[1])) / area;
                    float w2 = 1 - w0 - w1;
                    
                    // A pixel is inside only when all three weights are non-negative, so pixels on
                    // an edge are drawn by both triangles that share it.
                    if (w0 < 0 || w1 < 0 || w2 < 0) continue;
                    
                    // Depth is interpolated linearly in screen space, without perspective
                    // correction, and so is UV below.
                    float depth = w0 * p0[2] + w1 * p1[2] + w2 * p2[2];
                    int idx = py * renderSize + px;
                    
                    if (depth <= depthBuffer[idx]) continue;
                    
                    float u = w0 * u0 + w1 * u1 + w2 * u2;
                    float v = w0 * v0 + w1 * v1 + w2 * v2;
                    
                    // Nearest texel: U wraps, V is clamped and optionally flipped.
                    final int tx = Math.floorMod((int) Math.floor(u * texW), texW);
                    final float sampleV = Math.max(0f, Math.min(1f, v));
                    final float flippedV = sampleFlipV ? 1f - sampleV : sampleV;
                    // V is scaled by texH-1, not texH, so v = 1 maps exactly to the last row.
                    final int ty = Math.max(0, Math.min(texH - 1, (int) Math.floor(flippedV * (texH - 1))));
                    int argb = tex.getPixelRGBA(tx, ty);

                    // Nearly transparent texels neither colour the pixel nor write depth.
                    int alpha = (argb >>> 24) & 0xff;
                    // Cutout foliage therefore leaves both gaps and depth open for triangles
                    // behind it.
                    if (alpha < 16) continue;
                    colorBuffer[idx] = argb;
                    depthBuffer[idx] = depth;
                }
            }
        }
        
        /**
         * Averages each 2x2 block of the render buffer into one output pixel.
         */
        private NativeImage downsample() {
            NativeImage out = new NativeImage(size, size, false);
            // Always 2 here, so for output pixel x the samples are columns 2x and 2x+1.
            float scale = (float) renderSize / (float) size;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    int sx0 = (int) Math.floor(x * scale);
                    int sy0 = (int) Math.floor(y * scale);
                    int sx1 = Math.min(renderSize - 1, sx0 + 1);
                    int sy1 = Math.min(renderSize - 1, sy0 + 1);
                    int c00 = colorBuffer[sy0 * renderSize + sx0];
                    int c10 = colorBuffer[sy0 * renderSize + sx1];
                    int c01 = colorBuffer[sy1 * renderSize + sx0];
                    int c11 = colorBuffer[sy1 * renderSize + sx1];

                    // Premultiply only while averaging samples.  Ordinary RGB
                    // averaging would bleed the arbitrary colour hidden by an
                    // alpha=0 source pixel into the antialiased silhouette.
                    int a00 = c00 >>> 24 & 0xff, a10 = c10 >>> 24 & 0xff,
                            a01 = c01 >>> 24 & 0xff, a11 = c11 >>> 24 & 0xff;
                    int alphaSum = a00 + a10 + a01 + a11;
                    // For example, two opaque red samples and two fully transparent ones give
                    // alphaSum 510, alpha 127, and red (255*255*2 + 255) / 510 = 255, so the edge
                    // stays pure red instead of darkening.
                    int a = alphaSum >> 2, r = 0, g = 0, b = 0;
                    if (alphaSum > 0) {
                        r = ((((c00 >>> 16) & 0xff) * a00) + (((c10 >>> 16) & 0xff) * a10) +
                                (((c01 >>> 16) & 0xff) * a01) + (((c11 >>> 16) & 0xff) * a11) + alphaSum / 2) / alphaSum;
                        g = ((((c00 >>> 8) & 0xff) * a00) + (((c10 >>> 8) & 0xff) * a10) +
                                (((c01 >>> 8) & 0xff) * a01) + (((c11 >>> 8) & 0xff) * a11) + alphaSum / 2) / alphaSum;
                        b = (((c00 & 0xFF) * a00) + ((c10 & 0xFF) * a10) +
                                ((c01 & 0xFF) * a01) + ((c11 & 0xFF) * a11) + alphaSum / 2) / alphaSum;
                    }
                    out.setPixelRGBA(x, y, (a << 24) | (r << 16) | (g << 8) | b);
                }
            }
            return out;
        }
        
        /**
         * Fully transparent output-size image, used when there is nothing to draw.
         */
        private NativeImage createEmptyImage() {
            NativeImage img = new NativeImage(size, size, false);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    img.setPixelRGBA(x, y, 0x00000000);
                }
            }
            return img;
        }
    }

    /**
     * An atlas counts as valid only if it decodes and its size matches the current resolution
     * times the grid; for example, resolution 64 requires 128x64. Any read or decode error returns
     * false.
     */
    public static boolean isValidAtlas(Path path) {
        if (path == null || !Files.isRegularFile(path)) return false;
        try (InputStream input = Files.newInputStream(path); NativeImage image = NativeImage.read(input)) {
            int viewSize = ClientConfig.getLockedTreeImpostorResolution();
            return image.getWidth() == viewSize * ATLAS_COLS && image.getHeight() == viewSize * ATLAS_ROWS;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean writeAtlasAtomically(NativeImage image, Path outputPath) {
        return writeAtlasAtomically(image, outputPath, generationEpoch);
    }
    /**
     * Writes to a hidden temp file in the target folder and checks it decodes with the right size.
     * Then, under the lock and only if the epoch still matches, it moves the file into place, so
     * readers never see a half-written atlas.
     */
    private static boolean writeAtlasAtomically(NativeImage image, Path outputPath, long epoch) {
        Path tempPath = null;
        try {
            Path parent = outputPath.getParent();
            Files.createDirectories(parent);
            // Creating the temp file in the same folder keeps the move on one filesystem, which an
            // atomic move needs.
            tempPath = Files.createTempFile(parent, "." + outputPath.getFileName() + '.', ".tmp.png");
            image.writeToFile(tempPath);
            if (!isValidAtlas(tempPath)) {
                LOGGER.error("[ObjImposterGenerator] Refusing invalid temporary atlas {}", tempPath.getFileName());
                return false;
            }
            synchronized (GENERATION_LOCK) {
                // A reset during the write makes this publish a no-op; the finally block still
                // removes the temp file.
                if (epoch != generationEpoch) return false;
                try {
                    Files.move(tempPath, outputPath, StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (AtomicMoveNotSupportedException unsupported) {
                    // Where the filesystem cannot move atomically, a plain replacing move is used
                    // instead.
                    Files.move(tempPath, outputPath, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return true;
        } catch (IOException failure) {
            LOGGER.error("[ObjImposterGenerator] Failed to publish {}", outputPath, failure);
            return false;
        } finally {
            // After a successful move the temp path no longer exists, so this only cleans up after
            // early returns and failures.
            if (tempPath != null) try {
                Files.deleteIfExists(tempPath);
            } catch (IOException cleanupFailure) {
                LOGGER.debug("[ObjImposterGenerator] Could not delete temporary atlas {}", tempPath, cleanupFailure);
            }
        }
    }

    @Deprecated
    public static void generateAllTextures() {
        startIncrementalGeneration();
    }
    
    /**
     * Builds the name from the cache version, a flip marker of a or b, the resolution, the source
     * fingerprint, the type and the variant. For example, resolution 128 without flip gives
     * obj_static_v5a_r128_<fingerprint>_oak_1.png, so a change in any input selects a different
     * file.
     */
    public static Path getAtlasPath(String treeType, int variantId) {
        int resolution = ClientConfig.getLockedTreeImpostorResolution();
        return outputDir.resolve("obj_static_v" + CACHE_VERSION + (sampleFlipV ? "b" : "a")
                + "_r" + resolution + "_" + getActivePackFingerprint()
                + '_' + treeType + '_' + variantId + ".png");
    }

    private static String getActivePackFingerprint() {
        // Fast unlocked read of the cached value, re-checked under the lock so the fingerprint is
        // computed once.
        String cached = cachedPackFingerprint; if (cached != null) return cached;
        synchronized (GENERATION_LOCK) {
            if (cachedPackFingerprint != null) return cachedPackFingerprint;
            // The begin call takes the client instance, a fixed label, the cache version and the
            // resolution, before the flip flag and the model table are added.
            ImpostorSourceFingerprint fingerprint = ImpostorSourceFingerprint.begin(
                    Minecraft.getInstance(), "obj-static", CACHE_VERSION,
                    ClientConfig.getLockedTreeImpostorResolution());
            fingerprint.addBoolean(sampleFlipV);
            // Deduplicated in insertion order, so a file listed twice is added once and always in
            // the same order, which keeps the fingerprint stable.
            Set<String> objFiles = new LinkedHashSet<>();
            fingerprint.addInt(OBJ_TREE_FILES.length);
            for (String[] treeConfig : OBJ_TREE_FILES) {
                // Each row's length goes in before its strings, so moving a name between rows
                // changes the fingerprint.
                fingerprint.addInt(treeConfig.length);
                for (String value : treeConfig) fingerprint.addString(value);
                for (int i = 1; i < treeConfig.length; i++) objFiles.add(treeConfig[i]);
            }
            fingerprint.addInt(objFiles.size());
            for (String fileName : objFiles) {
                // OBJ names resolve to models/block/<name>.obj in the mod namespace.
                ResourceLocation obj = ResourceLocation.fromNamespaceAndPath(
                        "vrrw_trees_and_landscape", "models/block/" + fileName + ".obj");
                fingerprint.addObjGraph(obj);
            }
            return cachedPackFingerprint = fingerprint.finish();
        }
    }
    
    public static boolean isGenerated() {
        return generated;
    }
    
    public static boolean atlasExists(String treeType, int variantId) {
        // Before initialize there is no output directory, so the answer is false.
        if (outputDir == null) return false;
        return isValidAtlas(getAtlasPath(treeType, variantId));
    }
    
    public static boolean allTexturesExist() {
        // Checks only the state flags and does not read the disk; use atlasExists for a file
        // check.
        return initialized && generated;
    }
    
    /**
     * Matches the type ignoring case and returns the number of OBJ files listed for it, for
     * example 2 for oak.
     */
    public static int getVariantCount(String treeType) {
        for (String[] treeConfig : OBJ_TREE_FILES) {
            if (treeConfig[0].equalsIgnoreCase(treeType)) {
                return treeConfig.length - 1;
            }
        }
        // An unknown tree type still reports one variant.
        return 1;
    }
    
    public static Path getOutputDir() {
        return outputDir;
    }
    
    public static boolean isInitialized() {
        return initialized;
    }
}
