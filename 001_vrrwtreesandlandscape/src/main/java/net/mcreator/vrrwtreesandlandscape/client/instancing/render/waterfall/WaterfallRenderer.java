/*
 * Keeps GPU instance pages of waterfall accent panels in step with the waterfall section store,
 * draws them, and draws a full-screen effect while the camera is inside source water. prepareFrame
 * drives the pipeline: a few dirty regions per frame are split into page plans of at most 8192
 * panels; each PageSlot runs a resumable CPU PageBuild that keeps only accent panels, then a
 * resumable PageUpload that copies them into a per-page VBO; publish then swaps the finished
 * GpuPage in. renderAccent culls resident pages by frustum and distance and issues one instanced
 * draw per page. Retirement requests from other threads are queued under a lock and tagged with
 * the lifecycle generation, which cleanup advances.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.waterfall;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.FrameConfigCache;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.SunShadowSystem;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.GlStateBackup;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.ARBInstancedArrays;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only holder with a private constructor; every collection and counter below is shared
 * state that the render-thread paths read and write.
 */
public final class WaterfallRenderer {
  private static final Logger LOGGER = LoggerFactory.getLogger("WaterfallRenderer");

  /**
   * Layout the code relies on: floats 0-2 are the position (rebased to the page origin by
   * copyInstance), float 3 feeds the bead hash, floats 4-6 and 12-14 give the span midpoint,
   * floats 8-10 offset to the impact point, and float 15 holds the flag bits stored as a float.
   */
  private static final int INSTANCE_FLOATS = 16; // 4 * vec4 attributes
  /**
   * 16 floats of 4 bytes give a 64-byte stride, which is also the step between instances in the
   * VBO layout set by configureBatch.
   */
  private static final int INSTANCE_STRIDE = INSTANCE_FLOATS * 4;
  // Instance positions are written relative to their page origin, the
  // region's minimum X/Z corner, which is uploaded as a per-draw uniform.
  private static final int PAGE_REGION_CHUNK_SHIFT = 2; // 64-block page regions
  /**
   * Chunk shift plus 4 (16 blocks per chunk) gives a block shift of 6, so region index 3 has its
   * origin at block 3 << 6 = 192.
   */
  private static final int PAGE_REGION_BLOCK_SHIFT = PAGE_REGION_CHUNK_SHIFT + 4;
  /**
   * 8192 panels × 16 floats = 131072 floats = 512 KiB, the same float ceiling that
   * PageBuild.advance checks before counting.
   */
  private static final int MAX_PAGE_PANELS = 8192; // 512 KiB peak page build/upload churn
  /**
   * Flag bits added by markAccentClusters above the source bits it reads (bit 0 lip, bit 1 impact,
   * bit 4 free edge); each marks the one panel that claimed a cluster cell or won the bead hash.
   */
  private static final int ACCENT_MIST_CLUSTER = 1 << 8;
  private static final int ACCENT_RING_CLUSTER = 1 << 9;
  private static final int ACCENT_LIP_CLUSTER = 1 << 10;
  private static final int ACCENT_SPLASH_CLUSTER = 1 << 11;
  private static final int ACCENT_BEAD_WINNER = 1 << 12;


  // Per-frame wall-clock budgets. The CPU build and GPU upload budgets are
  // independent so one expensive subsystem cannot consume the other's frame
  // time. Oversized page work advances by bounded resumable slices.
  private static final long DIRTY_BUDGET_NANOS = 250_000L;
  private static final long BUILD_BUDGET_NANOS = 250_000L;
  private static final long UPLOAD_BUDGET_NANOS = 500_000L;
  /**
   * Only two regions are reconciled per frame; the first always runs even past the dirty budget,
   * so a slow region cannot stall the journal forever.
   */
  private static final int MAX_DIRTY_REGIONS_PER_FRAME = 2;
  /**
   * Op caps bound each queue loop even when every step is cheap, for example a run of dead slots
   * that are only popped.
   */
  private static final int MAX_BUILD_QUEUE_OPS_PER_FRAME = 64;
  private static final int MAX_UPLOAD_QUEUE_OPS_PER_FRAME = 64;
  // The ceiling prevents queued retirement handles from accumulating without
  // bound; on overflow the queue is dropped and a sticky flag is set instead.
  private static final int MAX_PENDING_RETIREMENTS = 8192;
  /**
   * The clock is read once every 32 panels rather than per panel, so a build slice can overrun its
   * deadline by up to 31 panels of work.
   */
  private static final int BUILD_CHECK_INTERVAL = 32;
  /**
   * 16384 floats × 4 bytes = 64 KiB; a full 131072-float page is sent in 8 glBufferSubData slices.
   */
  private static final int UPLOAD_SLICE_FLOATS = 16384; // 64 KiB per upload slice

  /**
   * Two triangles (six vertices) covering the unit square in x and y with z at 0; createSharedMesh
   * later writes the quad index into z.
   */
  private static final float[] UNIT_QUAD = new float[] {
      0f, 0f, 0f, 1f, 0f, 0f, 1f, 1f, 0f,
      0f, 0f, 0f, 1f, 1f, 0f, 0f, 1f, 0f
  };
  // Five stacked unit quads per accent instance; z holds each quad's slot index.
  private static final float[] SHARED_ACCENT_MESH = createSharedMesh(5);
  /**
   * 5 quads × 18 floats / 3 = 30 vertices drawn per accent instance.
   */
  private static final int ACCENT_VERTEX_COUNT = SHARED_ACCENT_MESH.length / 3;
  /**
   * One oversized clip-space triangle with corners (-1,-1), (3,-1) and (-1,3) covers the whole
   * [-1,1] square, so the inside effect draws just three vertices.
   */
  private static final float[] FULLSCREEN_TRIANGLE = new float[] {
      -1f, -1f, 0f, 3f, -1f, 0f, -1f, 3f, 0f
  };
  /**
   * Passed as both matrices of the inside pass, whose vertices are already in clip space.
   */
  private static final Matrix4f IDENTITY = new Matrix4f();

  /**
   * Region key to its page slots; read and written only from render-thread paths (retireRegionNow
   * asserts it).
   */
  private static final Map<Long, RegionSlot> REGIONS = new HashMap<>();
  /**
   * FIFO queues of slots; the buildQueued and uploadQueued flags keep a slot from being queued
   * twice, and dead slots are popped when they reach the head rather than searched out.
   */
  private static final ArrayDeque<PageSlot> BUILD_QUEUE = new ArrayDeque<>();
  private static final ArrayDeque<PageSlot> UPLOAD_QUEUE = new ArrayDeque<>();
  /**
   * Guards PENDING_RETIREMENTS and retirementOverflow, the only state written off the render
   * thread.
   */
  private static final Object RETIREMENT_LOCK = new Object();
  // Region eviction may be requested off the render thread, while OpenGL
  // deletion is render-thread-owned. The ordered, lifecycle-tagged set makes
  // duplicate retirement requests idempotent between two frames.
  private static final LinkedHashMap<Long, Long> PENDING_RETIREMENTS = new LinkedHashMap<>();
  /**
   * Set when the queue hits its ceiling; the exact keys are then gone, so the next drain reports
   * failure and prepareFrame deactivates the whole system instead.
   */
  private static boolean retirementOverflow;

  // Single-use scratch for the accent pass, cleared after every pass.
  private static final ArrayList<GpuPage> VISIBLE_PAGES = new ArrayList<>();

  /**
   * Separate backups for the accent and inside passes, so one pass never restores state captured
   * by the other.
   */
  private static final GlStateBackup PANEL_STATE = new GlStateBackup();
  private static final GlStateBackup INSIDE_STATE = new GlStateBackup();
  /**
   * Bytes of published pages only; allocatedPageInstanceBytes also counts pages still uploading,
   * so their difference is the in-flight figure.
   */
  private static long residentInstanceBytes;
  private static long allocatedPageInstanceBytes;
  /**
   * Off-heap staging currently held by PageUpload; it returns to zero once every upload finishes
   * or closes.
   */
  private static long nativeStagingBytes;
  private static int livePageVboCount;
  private static int livePageVaoCount;
  private static int residentPanelCount;
  private static int residentAccentCount;
  /**
   * Number of PageSlots across all regions, kept in step by RegionSlot.reconcile and dispose.
   */
  private static int pageSlotCount;
  /**
   * Zero until the first upload creates the shared accent mesh; cleanup deletes it and
   * ensureSharedMeshes recreates it on demand.
   */
  private static int sharedAccentVbo;

  /**
   * Created lazily by ensureInsideBatch on the first inside draw; stays null if that setup fails.
   */
  private static FullscreenBatch insideBatch;

  // MSAA sample count, queried lazily and reset on cleanup.
  private static int cachedSamples = Integer.MIN_VALUE;

  // Resource generations. Each cleanup and each pre-render flush advances the
  // lifecycle generation. A queued cleanup runs only while its value is still
  // current, so it executes at most once.
  private static volatile long lifecycleGeneration;
  /**
   * Zero means no cleanup is pending; otherwise it holds the generation of the cleanup that still
   * has to run.
   */
  private static volatile long queuedCleanupGeneration;

  /**
   * One-shot log latches; build and upload latches clear after the next success, while nothing
   * here clears renderFailureLogged, so only the first render failure is logged.
   */
  private static boolean renderFailureLogged;
  private static boolean uploadFailureLogged;
  private static boolean buildFailureLogged;

  private WaterfallRenderer() {
  }

  /**
   * Intentionally empty hook.
   */
  public static void onStoreRevision(long revision) {
    // Pages follow the store's dirty-region journal; revisions need no action here.
  }

  /**
   * A section change retires its whole region; the region is rebuilt from the store's journal if
   * it is marked dirty again.
   */
  static void retireSection(long sectionKey) {
    retireRegion(WaterfallSectionStore.regionKeyForSection(sectionKey));
  }

  /**
   * On the render thread the region is disposed at once and any queued copy is removed, so a later
   * drain does not repeat it; other threads only enqueue.
   */
  static void retireRegion(long regionKey) {
    if (RenderSystem.isOnRenderThreadOrInit()) {
      synchronized (RETIREMENT_LOCK) {
        PENDING_RETIREMENTS.remove(regionKey);
        updateRetirementGaugeLocked();
      }
      retireRegionNow(regionKey);
      return;
    }
    // The generation is read before taking the lock and compared inside it, so a request that
    // raced with cleanup is dropped rather than applied to the new lifecycle.
    long generation = lifecycleGeneration;
    synchronized (RETIREMENT_LOCK) {
      // Skip stale generations, duplicates, and anything already covered by overflow.
      if (generation != lifecycleGeneration || retirementOverflow
          || PENDING_RETIREMENTS.containsKey(regionKey)) {
        return;
      }
      // At 8192 queued keys the queue is cleared and the sticky overflow flag set; later requests
      // return early until the render thread drains it.
      if (PENDING_RETIREMENTS.size() >= MAX_PENDING_RETIREMENTS) {
        // Drop the queue; the render-thread drain handles the whole burst as overflow.
        PENDING_RETIREMENTS.clear();
        retirementOverflow = true;
        ProfilerCounters.inc("waterfall.retire.overflow");
      } else {
        PENDING_RETIREMENTS.put(regionKey, generation);
        ProfilerCounters.inc("waterfall.retire.queued");
      }
      updateRetirementGaugeLocked();
    }
  }

  /**
   * GL.getCapabilities throws when no context is current on this thread, which is reported as
   * unsupported; core 3.3 or the ARB extension is enough for the divisor calls.
   */
  public static boolean isInstancingSupported() {
    try {
      GLCapabilities capabilities = GL.getCapabilities();
      return capabilities.OpenGL33 || capabilities.GL_ARB_instanced_arrays;
    } catch (RuntimeException | LinkageError noCurrentContext) {
      return false;
    }
  }

  /**
   * True only with no queued work, no pending retirement or cleanup, no staging memory, and no
   * allocated page bytes beyond the published ones (which would mean an unfinished upload).
   */
  public static boolean isSettled() {
    return BUILD_QUEUE.isEmpty() && UPLOAD_QUEUE.isEmpty()
        && pendingRetirementCount() == 0
        && !hasRetirementOverflow()
        && queuedCleanupGeneration == 0L
        && nativeStagingBytes == 0L
        && allocatedPageInstanceBytes == residentInstanceBytes;
  }

  /**
   * The in-flight figure is clamped at zero, and MSAA reads 0 until sampleCount has run since the
   * last cleanup.
   */
  public static String getDebugStats() {
    WaterfallSectionStore store = SurfaceWaterfallSystem.store();
    int pendingRetirements = pendingRetirementCount()
        + SurfaceWaterfallSystem.pendingChunkUnloadCountForDebug();
    return String.format(
        "sections=%d panels=%d sources=%d gpuAccents=%d pages=%d "
            + "CPU=%dKiB VRAM=%dKiB inflight=%dKiB staging=%dKiB GL=%d/%d "
            + "q=%d/%d retire=%d dirty=%d MSAA=%d",
        store.sectionCount(), store.panelCount(), residentPanelCount,
        residentAccentCount, pageSlotCount, store.cpuBytes() / 1024L,
        allocatedVboBytes() / 1024L,
        Math.max(0L, allocatedPageInstanceBytes - residentInstanceBytes) / 1024L,
        nativeStagingBytes / 1024L, livePageVboCount, livePageVaoCount,
        BUILD_QUEUE.size(), UPLOAD_QUEUE.size(), pendingRetirements,
        store.dirtyRegionCount(),
        cachedSamples == Integer.MIN_VALUE ? 0 : cachedSamples);
  }

  /**
   * Advances dirty regions, page builds and uploads within their frame
   * budgets. Returns whether any source panels are resident.
   */
  public static boolean prepareFrame() {
    // A pending cleanup runs first; it empties the retirement queue and every region, so the drain
    // below only sees requests made after it.
    flushQueuedCleanupBeforeRender();
    // A false drain means overflow; exact regions are unknown, so the whole system is deactivated
    // rather than retiring a guessed subset.
    if (!drainPendingRetirements()) {
      // An overflowed retirement queue lost its exact keys; deactivate instead.
      SurfaceWaterfallSystem.deactivate();
      return false;
    }

    if (!SurfaceWaterfallSystem.updateForFrame()) {
      return false;
    }

    // Zero doubles as the profiling-off marker, so the timing call is skipped entirely when
    // counters are disabled.
    long prepareStart = ProfilerCounters.isEnabled() ? System.nanoTime() : 0L;
    prepareGpu();
    if (prepareStart != 0L) {
      ProfilerCounters.addTime("waterfall.build", System.nanoTime() - prepareStart);
    }
    // Queries the MSAA sample count once after each cleanup.
    sampleCount();
    // Pages with zero accents still add their source panels here, so this can be true while
    // nothing would be drawn by the accent pass.
    return residentPanelCount != 0;
  }

  /**
   * Kept for older callers; draws nothing and only runs the per-frame preparation.
   */
  @Deprecated
  public static void renderCore(Matrix4f modelView, Matrix4f projection, float partialTick, Frustum frustum) {
    // Legacy entry point; only prepares the frame.
    prepareFrame();
  }

  public static void renderStream(Matrix4f modelView, Matrix4f projection, float partialTick, Frustum frustum) {
    // The stream pass draws nothing; it only resets its gauges.
    resetPassGauges(true);
  }

  public static void renderAccent(Matrix4f modelView, Matrix4f projection, float partialTick, Frustum frustum) {
    // Gauges are zeroed before any early return, so frames that skip the pass report zero draws
    // rather than stale numbers.
    resetPassGauges(false);
    if (!SurfaceWaterfallSystem.isActive() || residentAccentCount == 0) {
      return;
    }
    FrameConfigCache.WaterfallSnapshot settings = FrameConfigCache.waterfallSnapshot();
    // Mist counts only with AAA quality, mist enabled and strength above 0.001; the pass is
    // skipped when neither foam nor mist would show.
    boolean visibleMist = settings.aaaQuality() && settings.mistEnabled() && settings.mistStrength() > 0.001f;
    if (settings.foamStrength() <= 0.001f && !visibleMist) {
      return;
    }
    WaterfallShaders.PanelBindings bindings = WaterfallShaders.accent();
    // A null binding means the accent shader is unavailable, so the pass is skipped without
    // touching GL state.
    if (bindings == null) {
      return;
    }
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.level == null) {
      return;
    }
    drawAccentPass(bindings, modelView, projection, settings,
        minecraft.gameRenderer.getMainCamera().getPosition(), partialTick, frustum);
  }

  /** Full-screen effect while the tracked camera is inside active source water. */
  public static void renderInside(float partialTick) {
    // The inside controller and audio are updated every active frame, even when the visual effect
    // is off, so the audio proximity keeps tracking the camera.
    if (!SurfaceWaterfallSystem.isActive()) {
      return;
    }
    FrameConfigCache.WaterfallSnapshot settings = FrameConfigCache.waterfallSnapshot();
    float strength = WaterfallInsideController.update(
        SurfaceWaterfallSystem.store(), settings.insideEnabled(), settings.audioEnabled());
    WaterfallAudioController.update(settings.audioEnabled(), WaterfallInsideController.audioProximity());
    // Below 0.002 strength the effect is treated as invisible and nothing is bound or drawn.
    if (!settings.insideEnabled() || strength <= 0.002f || WaterfallShaders.inside() == null) {
      return;
    }
    RenderSystem.assertOnRenderThread();
    ensureInsideBatch();
    if (insideBatch == null) {
      return;
    }

    WaterfallShaders.InsideBindings bindings = WaterfallShaders.inside();
    // Shader, shader color and VAO binding are captured by hand, next to the GlStateBackup, and
    // all are put back in the finally block.
    ShaderInstance previousShader = RenderSystem.getShader();
    float[] priorColor = RenderSystem.getShaderColor();
    float priorRed = priorColor[0];
    float priorGreen = priorColor[1];
    float priorBlue = priorColor[2];
    float priorAlpha = priorColor[3];
    int previousVao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
    RenderSystem.backupGlState(INSIDE_STATE);
    // Set only after apply succeeds, so shader.clear is skipped when a uniform call failed
    // earlier.
    boolean applied = false;
    try {
      RenderSystem.disableDepthTest();
      RenderSystem.depthMask(false);
      RenderSystem.disableCull();
      RenderSystem.enableBlend();
      RenderSystem.blendFuncSeparate(
          GlStateManager.SourceFactor.SRC_ALPHA,
          GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
          GlStateManager.SourceFactor.ONE,
          GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
      RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

      bindings.shader().setDefaultUniforms(
          VertexFormat.Mode.TRIANGLES,
          IDENTITY,
          IDENTITY,
          Minecraft.getInstance().getWindow());
      set(bindings.time(), FrameConfigCache.animationTicks() * 0.05f);
      set(bindings.strength(), Math.min(1f, strength));
      set(bindings.flowSpeed(), settings.flowSpeed());
      Minecraft minecraft = Minecraft.getInstance();
      Camera camera = minecraft.gameRenderer.getMainCamera();
      Vector3f left = camera.getLeftVector();
      Vector3f up = camera.getUpVector();
      float fallX = WaterfallInsideController.fallX();
      float fallY = WaterfallInsideController.fallY();
      float fallZ = WaterfallInsideController.fallZ();
      // Projects the fall direction onto the camera's left and up axes; x is negated because left
      // points opposite screen right. A straight-down fall (0,-1,0) with a level camera gives
      // about (0,-1).
      float screenX = -(fallX * left.x + fallY * left.y + fallZ * left.z);
      float screenY = fallX * up.x + fallY * up.y + fallZ * up.z;
      float screenLengthSq = screenX * screenX + screenY * screenY;
      // When the fall is almost along the view axis its screen projection is near zero, so the
      // flow defaults to straight down (0,-1).
      if (screenLengthSq > 1e-4f) {
        float inverseLength = (float) (1.0 / Math.sqrt(screenLengthSq));
        screenX *= inverseLength;
        screenY *= inverseLength;
      } else {
        screenX = 0f;
        screenY = -1f;
      }
      Vector3f look = camera.getLookVector();
      // Absolute dot of the surface normal with the look vector: 1 when facing the water head on,
      // 0 when seeing it edge on.
      float facing = Math.abs(WaterfallInsideController.normalX() * look.x
          + WaterfallInsideController.normalY() * look.y
          + WaterfallInsideController.normalZ() * look.z);
      int windowHeight = minecraft.getWindow().getHeight();
      // A zero-height window falls back to aspect 1 instead of dividing by zero.
      float aspect = windowHeight > 0 ? (float) minecraft.getWindow().getWidth() / (float) windowHeight : 1f;
      // Correct the screen-space flow direction for the clamped window aspect ratio.
      aspect = Math.max(0.5f, Math.min(4f, aspect));
      // Worked case at 1920×1080: aspect ≈ 1.78, so (0.6,-0.8) becomes (1.07,-0.8), then
      // renormalizes to about (0.80,-0.60).
      screenX *= aspect;
      float aspectLengthSq = screenX * screenX + screenY * screenY;
      // Skips renormalizing a zero vector, which would otherwise produce NaN.
      if (aspectLengthSq > 1e-6f) {
        float inverseAspectLength = (float) (1.0 / Math.sqrt(aspectLengthSq));
        screenX *= inverseAspectLength;
        screenY *= inverseAspectLength;
      }
      set(bindings.flowDirection(), screenX, screenY);
      set(bindings.facing(), Math.min(1f, facing));
      set(bindings.seed(), WaterfallInsideController.seed());
      set(bindings.aspect(), aspect);
      set(bindings.waterColorMode(), FrameConfigCache.waterColorMode);
      set(bindings.waterClarity(), FrameConfigCache.waterClarity);
      // Apply runs after every uniform is set, so the shader starts with this frame's values.
      bindings.shader().apply();
      applied = true;
      insideBatch.draw();
      ProfilerCounters.inc("waterfall.draw.inside");
    } catch (RuntimeException | LinkageError failure) {
      logRenderFailure("inside", failure);
    } finally {
      // Clear the shader first, then restore the VAO, GL state, color and program.
      try {
        if (applied) {
          bindings.shader().clear();
        }
      } finally {
        GL30C.glBindVertexArray(previousVao);
        RenderSystem.restoreGlState(INSIDE_STATE);
        RenderSystem.setShaderColor(priorRed, priorGreen, priorBlue, priorAlpha);
        restoreShader(previousShader);
      }
    }
  }

  /**
   * Order matters: reconciliation creates or replaces slots and queues builds, a build finishing
   * this frame queues its upload, and uploads publish pages; each stage keeps its own budget.
   */
  private static void prepareGpu() {
    WaterfallSectionStore store = SurfaceWaterfallSystem.store();
    advanceDirtyRegions(store);
    advanceBuilds();
    advanceUploads();
    ProfilerCounters.set("gauge.waterfall.buildQueue", BUILD_QUEUE.size());
    ProfilerCounters.set("gauge.waterfall.uploadQueue", UPLOAD_QUEUE.size());
  }

  /**
   * Keys are copied out under the lock and disposed outside it, so other threads never wait on GL
   * deletes; entries tagged with an older generation are dropped.
   */
  private static boolean drainPendingRetirements() {
    RenderSystem.assertOnRenderThread();
    long generation = lifecycleGeneration;
    final boolean overflow;
    long[] regionKeys;
    synchronized (RETIREMENT_LOCK) {
      overflow = retirementOverflow;
      retirementOverflow = false;
      regionKeys = new long[PENDING_RETIREMENTS.size()];
      int index = 0;
      for (Map.Entry<Long, Long> pending : PENDING_RETIREMENTS.entrySet()) {
        if (pending.getValue().longValue() == generation) {
          regionKeys[index++] = pending.getKey();
        }
      }
      // Shrinks the array to the entries that matched the current generation.
      if (index != regionKeys.length) {
        long[] currentGeneration = new long[index];
        System.arraycopy(regionKeys, 0, currentGeneration, 0, index);
        regionKeys = currentGeneration;
      }
      PENDING_RETIREMENTS.clear();
      updateRetirementGaugeLocked();
    }
    // On overflow the matching keys are discarded unretired, since the caller deactivates
    // everything anyway.
    if (overflow) {
      return false;
    }

    for (long regionKey : regionKeys) {
      retireRegionNow(regionKey);
    }
    if (regionKeys.length != 0) {
      ProfilerCounters.add("waterfall.retire.drained", regionKeys.length);
    }
    return true;
  }

  /**
   * Removes the slot from the map before disposing it; dispose marks every page slot dead, so
   * entries still sitting in the build or upload queue are popped later as stale.
   */
  private static void retireRegionNow(long regionKey) {
    RenderSystem.assertOnRenderThreadOrInit();
    RegionSlot stale = REGIONS.remove(regionKey);
    if (stale == null) {
      return;
    }
    stale.dispose();
    updatePageGauge();
    ProfilerCounters.inc("waterfall.retire.regions");
  }

  /**
   * Overflow counts as one pending item so gauges and isSettled stay non-zero while it is set.
   */
  private static int pendingRetirementCount() {
    synchronized (RETIREMENT_LOCK) {
      return PENDING_RETIREMENTS.size() + (retirementOverflow ? 1 : 0);
    }
  }

  private static boolean hasRetirementOverflow() {
    synchronized (RETIREMENT_LOCK) {
      return retirementOverflow;
    }
  }

  private static void clearPendingRetirements() {
    synchronized (RETIREMENT_LOCK) {
      PENDING_RETIREMENTS.clear();
      retirementOverflow = false;
      updateRetirementGaugeLocked();
    }
  }

  /**
   * Callers must already hold RETIREMENT_LOCK, as the suffix marks.
   */
  private static void updateRetirementGaugeLocked() {
    ProfilerCounters.set("gauge.waterfall.retireQueue",
        (long) PENDING_RETIREMENTS.size() + (retirementOverflow ? 1L : 0L));
  }

  /**
   * Reconciles at most a few dirty regions per frame within the dirty budget.
   * The first region of a frame is always processed.
   */
  private static void advanceDirtyRegions(WaterfallSectionStore store) {
    // Worked case: if the first region takes 400 µs, the 250 µs deadline has passed and the loop
    // stops after one; otherwise at most two regions run.
    long start = System.nanoTime();
    long deadline = start + DIRTY_BUDGET_NANOS;
    int processed = 0;
    while (processed < MAX_DIRTY_REGIONS_PER_FRAME
        && (processed == 0 || System.nanoTime() < deadline)) {
      // Long.MIN_VALUE is the store's empty-journal sentinel.
      long regionKey = store.pollDirtyRegionKey();
      if (regionKey == Long.MIN_VALUE) {
        break;
      }
      reconcileRegion(store, regionKey);
      processed++;
    }
    if (processed != 0) {
      long elapsed = System.nanoTime() - start;
      ProfilerCounters.addTime("waterfall.dirty", elapsed);
      ProfilerCounters.add("waterfall.dirty.regions", processed);
      if (elapsed > DIRTY_BUDGET_NANOS) {
        ProfilerCounters.inc("waterfall.dirty.overBudget");
      }
    }
  }

  private static void reconcileRegion(WaterfallSectionStore store, long regionKey) {
    // An empty snapshot means the region no longer has any sections, so its slot is disposed and
    // removed.
    WaterfallSectionStore.SectionEntry[] entries = store.snapshotRegion(regionKey);
    RegionSlot existing = REGIONS.get(regionKey);
    if (entries.length == 0) {
      if (existing != null) {
        existing.dispose();
        REGIONS.remove(regionKey);
      }
      updatePageGauge();
      return;
    }

    // Plans are recomputed from scratch on every dirty pass; RegionSlot.reconcile keeps slots
    // whose plan did not change and rebuilds the rest.
    TreeMap<PageKey, PagePlan> plans = PagePlan.partition(regionKey, entries);
    if (existing == null) {
      existing = new RegionSlot(regionKey);
      REGIONS.put(regionKey, existing);
    }
    existing.reconcile(plans);
    updatePageGauge();
  }

  /**
   * The head is peeked rather than polled, so an unfinished build stays first and resumes next
   * frame; dead or build-less slots are popped without work.
   */
  private static void advanceBuilds() {
    long deadline = System.nanoTime() + BUILD_BUDGET_NANOS;
    int operations = 0;
    while (!BUILD_QUEUE.isEmpty() && operations++ < MAX_BUILD_QUEUE_OPS_PER_FRAME) {
      PageSlot slot = BUILD_QUEUE.peekFirst();
      if (!slot.alive || slot.build == null) {
        BUILD_QUEUE.removeFirst();
        slot.buildQueued = false;
        ProfilerCounters.inc("waterfall.build.stale");
      } else {
        try {
          slot.build.advance(deadline);
        } catch (RuntimeException | LinkageError failure) {
          if (!buildFailureLogged) {
            buildFailureLogged = true;
            LOGGER.error("[Waterfall] regional CPU page build failed; base water remains visible", failure);
          }
          // A failed build leaves the slot with no build, upload or GPU page; it is only rebuilt
          // when a later plan for its key differs or the region is recreated.
          slot.build = null;
        }

        if (slot.build == null) {
          BUILD_QUEUE.removeFirst();
          slot.buildQueued = false;
        } else if (slot.build.complete()) {
          PageBuild complete = slot.build;
          slot.build = null;
          BUILD_QUEUE.removeFirst();
          slot.buildQueued = false;
          slot.upload = new PageUpload(complete);
          slot.queueUpload();
          // Clearing the latch after a success lets the next distinct failure be logged.
          buildFailureLogged = false;
        } else {
          break; // Its budget slice has ended; never begin another page.
        }
      }
      if (System.nanoTime() >= deadline) {
        break;
      }
    }
  }

  /**
   * Finished pages are published here, so each frame only shows complete GPU pages; a partial
   * upload stays at the head of the queue.
   */
  private static void advanceUploads() {
    if (UPLOAD_QUEUE.isEmpty()) {
      return; // Zero-slot scenes bind and restore nothing.
    }
    long start = System.nanoTime();
    long deadline = start + UPLOAD_BUDGET_NANOS;
    int operations = 0;
    while (!UPLOAD_QUEUE.isEmpty() && operations++ < MAX_UPLOAD_QUEUE_OPS_PER_FRAME) {
      PageSlot slot = UPLOAD_QUEUE.peekFirst();
      if (!slot.alive || slot.upload == null) {
        UPLOAD_QUEUE.removeFirst();
        slot.uploadQueued = false;
        ProfilerCounters.inc("waterfall.upload.stale");
        // Popping dead slots keeps going while time remains, so a burst of retirements does not
        // hold back live uploads.
        if (System.nanoTime() < deadline) {
          continue;
        }
        break;
      }

      PageUpload upload = slot.upload;
      GpuPage completed = null;
      boolean dequeued = false;
      try {
        // False means the slice ran out of time; the upload keeps its partial page and resumes at
        // the head next frame.
        if (!upload.advance(deadline)) {
          break;
        }
        completed = upload.takePage();
        if (completed == null) {
          throw new IllegalStateException("completed waterfall upload has no GPU page");
        }
        slot.upload = null; // ownership is now exactly slot.gpu
        slot.publish(completed);
        completed = null; // ownership is single, not duplicated
        UPLOAD_QUEUE.removeFirst();
        dequeued = true;
        slot.uploadQueued = false;
        uploadFailureLogged = false;
        ProfilerCounters.inc("waterfall.upload.count");
      } catch (RuntimeException | LinkageError failure) {
        // Only a page that publish did not store is closed here; one already in slot.gpu belongs
        // to the slot.
        if (completed != null && slot.gpu != completed) {
          completed.close();
        }
        if (upload != null) {
          // advance may already have closed the upload; close nulls its page and staging, so
          // calling it again does nothing more.
          upload.close();
        }
        slot.upload = null;
        // Removes the slot only if it is still at the head, so a failure after dequeuing cannot
        // pop a different slot.
        if (!dequeued && UPLOAD_QUEUE.peekFirst() == slot) {
          UPLOAD_QUEUE.removeFirst();
        }
        slot.uploadQueued = false;
        if (!uploadFailureLogged) {
          uploadFailureLogged = true;
          LOGGER.error("[Waterfall] sliced GPU page upload failed; base water remains visible", failure);
        }
      }
      if (System.nanoTime() >= deadline) {
        break;
      }
    }
    long elapsed = System.nanoTime() - start;
    ProfilerCounters.addTime("waterfall.upload", elapsed);
    if (elapsed > UPLOAD_BUDGET_NANOS) {
      ProfilerCounters.inc("waterfall.upload.overBudget");
    }
  }

  private static void drawAccentPass(WaterfallShaders.PanelBindings bindings,
      Matrix4f modelView, Matrix4f projection, FrameConfigCache.WaterfallSnapshot settings,
      Vec3 camera, float partialTick, Frustum frustum) {
    // Pages are collected before any GL state changes, so an empty list returns without saving or
    // restoring anything.
    float maximumDistance = accentDistance(settings);
    collectVisibleAccentPages(camera, maximumDistance, frustum);
    if (VISIBLE_PAGES.isEmpty()) {
      return;
    }

    RenderSystem.assertOnRenderThread();
    ShaderInstance previousShader = RenderSystem.getShader();
    float[] priorColor = RenderSystem.getShaderColor();
    float priorRed = priorColor[0];
    float priorGreen = priorColor[1];
    float priorBlue = priorColor[2];
    float priorAlpha = priorColor[3];
    int previousVao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
    // Read directly from GL so the finally block can put alpha-to-coverage back exactly as it was.
    boolean previousA2C = GL11C.glIsEnabled(GL13C.GL_SAMPLE_ALPHA_TO_COVERAGE);

    // Alpha-to-coverage is disabled for this pass and restored afterwards;
    // accents are alpha blended instead.
    RenderSystem.backupGlState(PANEL_STATE);
    boolean applied = false;
    try {
      RenderSystem.enableDepthTest();
      RenderSystem.depthFunc(GL11C.GL_LEQUAL);
      RenderSystem.depthMask(false);
      RenderSystem.disableCull();
      RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
      setEnabled(GL13C.GL_SAMPLE_ALPHA_TO_COVERAGE, false);
      RenderSystem.enableBlend();
      RenderSystem.blendFuncSeparate(
          GlStateManager.SourceFactor.SRC_ALPHA,
          GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
          GlStateManager.SourceFactor.ONE,
          GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
      bindings.shader().setDefaultUniforms(
          VertexFormat.Mode.TRIANGLES,
          modelView,
          projection,
          Minecraft.getInstance().getWindow());
      set(bindings.time(), FrameConfigCache.animationTicks() * 0.05f);
      set(bindings.maxDistance(), maximumDistance);
      set(bindings.flowSpeed(), settings.flowSpeed());
      set(bindings.foamStrength(), settings.foamStrength());
      set(bindings.quality(), settings.quality());
      set(bindings.waterColorMode(), FrameConfigCache.waterColorMode);
      set(bindings.waterClarity(), FrameConfigCache.waterClarity);
      Vector3f sun = SunShadowSystem.getLightDirection();
      set(bindings.sunDirection(), sun.x, sun.y, sun.z);
      // Optional uniforms come back null when the shader does not declare them; useA2C is forced
      // to 0 to match the disabled capability.
      if (bindings.useA2C() != null) {
        set(bindings.useA2C(), 0);
      }
      // Mist is sent as 0 unless AAA quality and mist are both on, even when a strength is
      // configured.
      if (bindings.mistStrength() != null) {
        set(bindings.mistStrength(), settings.aaaQuality() && settings.mistEnabled()
            ? settings.mistStrength() : 0f);
      }
      bindings.shader().apply();
      applied = true;

      int drawCalls = 0;
      long submittedInstances = 0L;
      for (GpuPage page : VISIBLE_PAGES) {
        // Instance positions are page-relative, so the camera is sent in the same frame. Camera x
        // 1000.5 with page origin 960 is sent as 40.5.
        setAndUpload(bindings.camera(),
            (float) (camera.x - page.originX),
            (float) (camera.y - page.originY),
            (float) (camera.z - page.originZ));
        setAndUpload(bindings.worldOrigin(), page.originX, page.originY, page.originZ);
        page.drawAccent();
        // Submitted counts are summed over pages that were actually drawn and published as gauges;
        // vertices are instances × 30.
        submittedInstances += page.accentInstanceCount;
        drawCalls++;
        ProfilerCounters.inc("waterfall.draw.accent");
      }
      ProfilerCounters.set("gauge.waterfall.accentPageDraws", drawCalls);
      ProfilerCounters.set("gauge.waterfall.accentInstancesSubmitted", submittedInstances);
      ProfilerCounters.set("gauge.waterfall.accentVerticesSubmitted",
          submittedInstances * ACCENT_VERTEX_COUNT);
    } catch (RuntimeException | LinkageError failure) {
      logRenderFailure("accent", failure);
    } finally {
      try {
        if (applied) {
          bindings.shader().clear();
        }
      } finally {
        setEnabled(GL13C.GL_SAMPLE_ALPHA_TO_COVERAGE, previousA2C);
        GL30C.glBindVertexArray(previousVao);
        RenderSystem.restoreGlState(PANEL_STATE);
        RenderSystem.setShaderColor(priorRed, priorGreen, priorBlue, priorAlpha);
        restoreShader(previousShader);
        // VISIBLE_PAGES is scratch and is emptied even after a failure, so no page outlives the
        // pass in it.
        VISIBLE_PAGES.clear();
      }
    }
  }

  /**
   * Worked cases: a configured 96 gives 64, a configured 32 stays 32.
   */
  private static float accentDistance(FrameConfigCache.WaterfallSnapshot settings) {
    // Accents are drawn at most 64 blocks away.
    return Math.min(settings.maxDistance(), 64f);
  }

  /**
   * Skips slots with no published page and pages without accents; isDrawable tests the frustum
   * against inflated bounds and the distance against the tight box.
   */
  private static void collectVisibleAccentPages(Vec3 camera, float maxDistance, Frustum frustum) {
    VISIBLE_PAGES.clear();
    for (RegionSlot region : REGIONS.values()) {
      for (PageSlot slot : region.pages.values()) {
        GpuPage page = slot.gpu;
        if (page != null && page.accentInstanceCount != 0 && page.isDrawable(camera, maxDistance, frustum)) {
          VISIBLE_PAGES.add(page);
        }
      }
    }
  }

  /** Diagnostic helper: counts accent pages within range, ignoring the frustum. */
  static int drawableAccentPageCountForDebug(Vec3 camera) {
    // Passing a null frustum makes isDrawable skip the frustum test, so the count is by distance
    // only.
    if (camera == null) {
      return 0;
    }
    float maximumDistance = accentDistance(FrameConfigCache.waterfallSnapshot());
    int count = 0;
    for (RegionSlot region : REGIONS.values()) {
      for (PageSlot slot : region.pages.values()) {
        GpuPage page = slot.gpu;
        if (page != null && page.accentInstanceCount != 0
            && page.isDrawable(camera, maximumDistance, null)) {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * Debug accessors return the live counters without recomputing them.
   */
  static int residentSourcePanelCountForDebug() {
    return residentPanelCount;
  }

  static int residentAccentCountForDebug() {
    return residentAccentCount;
  }

  static int residentPageCountForDebug() {
    return pageSlotCount;
  }

  /**
   * The stream pass also zeroes the core page gauge; the accent pass resets only its own three.
   */
  private static void resetPassGauges(boolean streamPass) {
    ProfilerCounters.set(streamPass ? "gauge.waterfall.streamPageDraws"
        : "gauge.waterfall.accentPageDraws", 0L);
    ProfilerCounters.set(streamPass ? "gauge.waterfall.streamInstancesSubmitted"
        : "gauge.waterfall.accentInstancesSubmitted", 0L);
    ProfilerCounters.set(streamPass ? "gauge.waterfall.streamVerticesSubmitted"
        : "gauge.waterfall.accentVerticesSubmitted", 0L);
    if (streamPass) {
      ProfilerCounters.set("gauge.waterfall.corePageDraws", 0L);
    }
  }

  /**
   * Integer.MIN_VALUE is the not-yet-queried marker; a negative GL result is clamped to 0.
   */
  private static int sampleCount() {
    if (cachedSamples == Integer.MIN_VALUE) {
      cachedSamples = Math.max(0, GL11C.glGetInteger(GL30C.GL_SAMPLES));
    }
    return cachedSamples;
  }

  /**
   * Binds the raw program id directly; null means program 0.
   */
  private static void restoreShader(ShaderInstance previousShader) {
    GL20C.glUseProgram(previousShader == null ? 0 : previousShader.getId());
  }

  /**
   * Sets the raw GL capability directly, bypassing RenderSystem's cached state.
   */
  private static void setEnabled(int capability, boolean enabled) {
    if (enabled) {
      GL11C.glEnable(capability);
    } else {
      GL11C.glDisable(capability);
    }
  }

  /**
   * Logs once; the pass has already been abandoned for this frame by the caller's catch.
   */
  private static void logRenderFailure(String pass, Throwable failure) {
    if (renderFailureLogged) {
      return;
    }
    renderFailureLogged = true;
    LOGGER.error("[Waterfall] {} pass failed; enhancement disabled for this frame, base water remains", pass, failure);
  }

  /**
   * On failure the half-built batch is deleted and insideBatch stays null, so the next frame tries
   * again while the log latch keeps it quiet.
   */
  private static void ensureInsideBatch() {
    if (insideBatch != null) {
      return;
    }
    FullscreenBatch replacement = new FullscreenBatch();
    try {
      replacement.upload();
      insideBatch = replacement;
      updateResidentGauges();
    } catch (RuntimeException | LinkageError failure) {
      replacement.close();
      logRenderFailure("inside setup", failure);
    }
  }

  /**
   * Advances the generation before clearing retirements, so an off-thread retireRegion that read
   * the old value drops its request under the lock.
   */
  public static void cleanup() {
    cachedSamples = Integer.MIN_VALUE;
    final long cleanupGeneration = ++lifecycleGeneration;
    clearPendingRetirements(); // drop retirements queued by the old lifecycle
    queuedCleanupGeneration = cleanupGeneration;
    // Off the render thread the close is recorded as a render call; prepareFrame may run it sooner
    // through flushQueuedCleanupBeforeRender.
    Runnable close = () -> executeQueuedCleanup(cleanupGeneration);
    if (RenderSystem.isOnRenderThread()) {
      close.run();
    } else {
      RenderSystem.recordRenderCall(close::run);
    }
  }

  /**
   * Worked case: cleanup sets generation 5 and queued 5; the flush moves generation to 6 and
   * queued to 0, so the recorded call later sees a mismatch and does nothing.
   */
  private static void flushQueuedCleanupBeforeRender() {
    long queued = queuedCleanupGeneration;
    if (queued == 0L) {
      return;
    }
    // Run the pending cleanup now; the fresh generation turns the queued call
    // into a no-op.
    lifecycleGeneration++;
    queuedCleanupGeneration = 0L;
    closeRendererResources();
  }

  private static void executeQueuedCleanup(long cleanupGeneration) {
    // Both must match: a newer cleanup or a flush in between has already run, or will run, the
    // same work.
    if (queuedCleanupGeneration != cleanupGeneration
        || lifecycleGeneration != cleanupGeneration) {
      return;
    }
    queuedCleanupGeneration = 0L;
    closeRendererResources();
  }

  /**
   * Disposes every region and then zeroes all counters directly, instead of relying on per-page
   * decrements; the shared mesh is deleted and rebuilt lazily on the next upload.
   */
  private static void closeRendererResources() {
    clearPendingRetirements();
    // The store's dirty journal is dropped as well, so nothing queued before cleanup is reconciled
    // against the emptied map.
    SurfaceWaterfallSystem.store().discardDirtyRegionJournal();
    for (RegionSlot region : REGIONS.values()) {
      region.dispose();
    }
    REGIONS.clear();
    BUILD_QUEUE.clear();
    UPLOAD_QUEUE.clear();
    VISIBLE_PAGES.clear();
    residentInstanceBytes = 0L;
    allocatedPageInstanceBytes = 0L;
    nativeStagingBytes = 0L;
    livePageVboCount = livePageVaoCount = pageSlotCount = 0;
    residentPanelCount = residentAccentCount = 0;
    if (insideBatch != null) {
      insideBatch.close();
    }
    insideBatch = null;
    if (sharedAccentVbo != 0) {
      GL15C.glDeleteBuffers(sharedAccentVbo);
    }
    sharedAccentVbo = 0;
    ProfilerCounters.set("gauge.waterfall.vboBytes", 0L);
    ProfilerCounters.set("gauge.waterfall.visiblePanels", 0L);
    ProfilerCounters.set("gauge.waterfall.visibleAccents", 0L);
    ProfilerCounters.set("gauge.waterfall.sourcePanels", 0L);
    ProfilerCounters.set("gauge.waterfall.gpuAccentInstances", 0L);
    ProfilerCounters.set("gauge.waterfall.pages", 0L);
    ProfilerCounters.set("gauge.waterfall.streamPageDraws", 0L);
    ProfilerCounters.set("gauge.waterfall.corePageDraws", 0L);
    ProfilerCounters.set("gauge.waterfall.accentPageDraws", 0L);
    ProfilerCounters.set("gauge.waterfall.streamInstancesSubmitted", 0L);
    ProfilerCounters.set("gauge.waterfall.accentInstancesSubmitted", 0L);
    ProfilerCounters.set("gauge.waterfall.streamVerticesSubmitted", 0L);
    ProfilerCounters.set("gauge.waterfall.accentVerticesSubmitted", 0L);
    ProfilerCounters.set("gauge.waterfall.buildQueue", 0L);
    ProfilerCounters.set("gauge.waterfall.uploadQueue", 0L);
    ProfilerCounters.set("gauge.waterfall.inflightVboBytes", 0L);
    ProfilerCounters.set("gauge.waterfall.nativeStagingBytes", 0L);
    ProfilerCounters.set("gauge.waterfall.livePageVbos", 0L);
    ProfilerCounters.set("gauge.waterfall.livePageVaos", 0L);
    ProfilerCounters.set("gauge.waterfall.retireQueue", 0L);
  }

  private static void updateResidentGauges() {
    updateAllocationGauges();
    ProfilerCounters.set("gauge.waterfall.visiblePanels", residentPanelCount);
    ProfilerCounters.set("gauge.waterfall.visibleAccents", residentAccentCount);
    ProfilerCounters.set("gauge.waterfall.sourcePanels", residentPanelCount);
    ProfilerCounters.set("gauge.waterfall.gpuAccentInstances", residentAccentCount);
  }

  /**
   * Adds the shared accent mesh (90 floats, 360 bytes) and the full-screen triangle (9 floats, 36
   * bytes) to the page bytes when they exist.
   */
  private static long allocatedVboBytes() {
    long bytes = allocatedPageInstanceBytes;
    if (sharedAccentVbo != 0) {
      bytes += (long) SHARED_ACCENT_MESH.length * Float.BYTES;
    }
    if (insideBatch != null && insideBatch.vbo != 0) {
      bytes += (long) FULLSCREEN_TRIANGLE.length * Float.BYTES;
    }
    return bytes;
  }

  private static void updateAllocationGauges() {
    ProfilerCounters.set("gauge.waterfall.vboBytes", allocatedVboBytes());
    ProfilerCounters.set("gauge.waterfall.inflightVboBytes",
        Math.max(0L, allocatedPageInstanceBytes - residentInstanceBytes));
    ProfilerCounters.set("gauge.waterfall.nativeStagingBytes", nativeStagingBytes);
    ProfilerCounters.set("gauge.waterfall.livePageVbos", livePageVboCount);
    ProfilerCounters.set("gauge.waterfall.livePageVaos", livePageVaoCount);
  }

  private static void updatePageGauge() {
    ProfilerCounters.set("gauge.waterfall.pages", pageSlotCount);
  }

  /**
   * Uniform helpers skip null handles, which stand for uniforms the shader does not declare.
   */
  private static void set(Uniform uniform, float value) {
    if (uniform != null) {
      uniform.set(value);
    }
  }

  private static void set(Uniform uniform, int value) {
    if (uniform != null) {
      uniform.set(value);
    }
  }

  private static void set(Uniform uniform, float x, float y) {
    if (uniform != null) {
      uniform.set(x, y);
    }
  }

  private static void set(Uniform uniform, float x, float y, float z) {
    if (uniform != null) {
      uniform.set(x, y, z);
    }
  }

  private static void setAndUpload(Uniform uniform, float x, float y, float z) {
    if (uniform == null) {
      return;
    }
    uniform.set(x, y, z);
    // The shader is already applied, so per-page values must be uploaded directly.
    uniform.upload();
  }

  /** Per-region map of immutable GPU pages plus queued CPU work. */
  private static final class RegionSlot {
    /**
     * Keyed by PageKey, so pages iterate in shard order; slot count changes here are mirrored in
     * pageSlotCount.
     */
    final long regionKey;
    final TreeMap<PageKey, PageSlot> pages = new TreeMap<>();

    RegionSlot(long regionKey) {
      this.regionKey = regionKey;
    }

    /**
     * New keys get a slot and a queued build, changed plans rebuild their slot, and keys missing
     * from the new plans are disposed. A region that had shards 0-2 and now plans 0-1 loses shard
     * 2.
     */
    void reconcile(TreeMap<PageKey, PagePlan> plans) {
      for (Map.Entry<PageKey, PagePlan> desired : plans.entrySet()) {
        PageSlot slot = pages.get(desired.getKey());
        if (slot == null) {
          slot = new PageSlot(desired.getValue());
          pages.put(desired.getKey(), slot);
          pageSlotCount++;
          slot.queueBuild();
        } else if (!slot.matches(desired.getValue())) {
          slot.replace(desired.getValue());
        }
      }
      Iterator<Map.Entry<PageKey, PageSlot>> iterator = pages.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<PageKey, PageSlot> existing = iterator.next();
        if (!plans.containsKey(existing.getKey())) {
          existing.getValue().dispose();
          pageSlotCount--;
          iterator.remove();
        }
      }
    }

    /**
     * Subtracts the page count before clearing the map, keeping pageSlotCount equal to the total
     * slots across regions.
     */
    void dispose() {
      for (PageSlot slot : pages.values()) {
        slot.dispose();
      }
      pageSlotCount -= pages.size();
      pages.clear();
    }
  }

  /** Exact subpage membership, decomposed from one or more source sections. */
  private static final class PagePlan {
    /**
     * The origin is the region's minimum X/Z corner in blocks; the bounds fields start at
     * infinities and are narrowed by add, which partition always calls at least once for every
     * plan it creates.
     */
    final long regionKey;
    final PageKey pageKey;
    final int originX;
    final int originY;
    final int originZ;
    final ArrayList<PageSource> sources = new ArrayList<>();
    int panelCount;
    double minX = Double.POSITIVE_INFINITY;
    double minY = Double.POSITIVE_INFINITY;
    double minZ = Double.POSITIVE_INFINITY;
    double maxX = Double.NEGATIVE_INFINITY;
    double maxY = Double.NEGATIVE_INFINITY;
    double maxZ = Double.NEGATIVE_INFINITY;

    PagePlan(long regionKey, PageKey pageKey, int pageRegionX, int pageRegionZ) {
      this.regionKey = regionKey;
      this.pageKey = pageKey;
      this.originX = pageRegionX << PAGE_REGION_BLOCK_SHIFT;
      this.originY = 0; // Y is not relocated
      this.originZ = pageRegionZ << PAGE_REGION_BLOCK_SHIFT;
    }

    /**
     * Bounds come from the whole source entry, not just the panels taken from it, so a split entry
     * widens every page that holds part of it.
     */
    void add(WaterfallSectionStore.SectionEntry entry, int firstPanel, int count) {
      sources.add(new PageSource(entry, firstPanel, count));
      panelCount += count;
      minX = Math.min(minX, entry.minX);
      minY = Math.min(minY, entry.minY);
      minZ = Math.min(minZ, entry.minZ);
      maxX = Math.max(maxX, entry.maxX);
      maxY = Math.max(maxY, entry.maxY);
      maxZ = Math.max(maxZ, entry.maxZ);
    }

    /**
     * Fills pages in entry order and splits an entry across pages when one fills. Entries of 5000
     * and 6000 panels give shard 0 with 5000 plus 3192, and shard 1 with the remaining 2808.
     */
    static TreeMap<PageKey, PagePlan> partition(long regionKey,
        WaterfallSectionStore.SectionEntry[] entries) {
      TreeMap<PageKey, PagePlan> plans = new TreeMap<>();
      int pageRegionX = WaterfallSectionStore.regionX(regionKey);
      int pageRegionZ = WaterfallSectionStore.regionZ(regionKey);
      int shard = 0;
      PagePlan current = null;
      for (WaterfallSectionStore.SectionEntry entry : entries) {
        int firstPanel = 0;
        while (firstPanel < entry.panelCount) {
          if (current == null || current.panelCount == MAX_PAGE_PANELS) {
            // Shards are positional and restart at 0 per call, so a count change in an earlier
            // entry shifts the contents of later shards, which then fail matches and rebuild.
            PageKey pageKey = new PageKey(regionKey, shard++);
            current = new PagePlan(regionKey, pageKey, pageRegionX, pageRegionZ);
            plans.put(pageKey, current);
          }
          int count = Math.min(entry.panelCount - firstPanel,
              MAX_PAGE_PANELS - current.panelCount);
          current.add(entry, firstPanel, count);
          firstPanel += count;
        }
      }
      return plans;
    }
  }

  /**
   * Orders by region key then shard, giving RegionSlot.pages a stable iteration order.
   */
  private record PageKey(long pageRegionKey, int shard) implements Comparable<PageKey> {
    @Override
    public int compareTo(PageKey other) {
      int regionComparison = Long.compare(pageRegionKey, other.pageRegionKey);
      return regionComparison != 0 ? regionComparison : Integer.compare(shard, other.shard);
    }
  }

  private static final class PageSource {
    final WaterfallSectionStore.SectionEntry entry;
    final int firstPanel;
    final int panelCount;
    final int sectionBaseX;
    final int sectionBaseY;
    final int sectionBaseZ;

    PageSource(WaterfallSectionStore.SectionEntry entry, int firstPanel, int panelCount) {
      this.entry = entry;
      this.firstPanel = firstPanel;
      this.panelCount = panelCount;
      // Block coordinates of the section's minimum corner, used to turn section-relative positions
      // into page-relative ones.
      sectionBaseX = SectionPos.sectionToBlockCoord(SectionPos.x(entry.sectionKey));
      sectionBaseY = SectionPos.sectionToBlockCoord(SectionPos.y(entry.sectionKey));
      sectionBaseZ = SectionPos.sectionToBlockCoord(SectionPos.z(entry.sectionKey));
    }

    /**
     * Compares the entry by identity, so a new SectionEntry object from the store counts as a
     * change even when its data is equal.
     */
    boolean matches(PageSource candidate) {
      return entry == candidate.entry
          && firstPanel == candidate.firstPanel
          && panelCount == candidate.panelCount;
    }
  }

  /**
   * A slot moves from build to upload to published gpu; alive turns false on dispose, and the
   * queue flags mirror membership in BUILD_QUEUE and UPLOAD_QUEUE.
   */
  private static final class PageSlot {
    PagePlan desired;
    PageBuild build;
    PageUpload upload;
    GpuPage gpu;
    boolean alive = true;
    boolean buildQueued;
    boolean uploadQueued;

    PageSlot(PagePlan desired) {
      this.desired = desired;
      this.build = new PageBuild(desired);
    }

    /**
     * Order-sensitive: sources must match index by index, with equal totals and equal source
     * counts.
     */
    boolean matches(PagePlan candidate) {
      if (desired.panelCount != candidate.panelCount || desired.sources.size() != candidate.sources.size()) {
        return false;
      }
      for (int index = 0; index < desired.sources.size(); index++) {
        if (!desired.sources.get(index).matches(candidate.sources.get(index))) {
          return false;
        }
      }
      return true;
    }

    /**
     * The current GPU page is hidden at once, so this page draws nothing until the new build and
     * upload finish; if the slot is still in the build queue, that entry runs the new build.
     */
    void replace(PagePlan replacement) {
      hideGpu();
      if (upload != null) {
        upload.close();
      }
      upload = null;
      desired = replacement;
      build = new PageBuild(replacement);
      queueBuild();
    }

    void queueBuild() {
      if (!buildQueued) {
        buildQueued = true;
        BUILD_QUEUE.addLast(this);
      }
    }

    void queueUpload() {
      if (!uploadQueued) {
        uploadQueued = true;
        UPLOAD_QUEUE.addLast(this);
      }
    }

    /**
     * The old page is hidden and closed before the new one is counted, so the resident totals
     * never include both.
     */
    void publish(GpuPage replacement) {
      hideGpu(); // Remove the previous generation before exposing its successor.
      gpu = replacement;
      residentPanelCount += replacement.sourcePanelCount;
      residentAccentCount += replacement.accentInstanceCount;
      residentInstanceBytes += replacement.instanceBytes();
      updateResidentGauges();
    }

    /**
     * Subtracts exactly what publish added for this page, then deletes its GL objects.
     */
    void hideGpu() {
      if (gpu == null) {
        return;
      }
      residentPanelCount -= gpu.sourcePanelCount;
      residentAccentCount -= gpu.accentInstanceCount;
      residentInstanceBytes -= gpu.instanceBytes();
      gpu.close();
      gpu = null;
      updateResidentGauges();
    }

    /**
     * alive is cleared first, so queue entries for this slot are dropped when reached instead of
     * resumed.
     */
    void dispose() {
      alive = false;
      hideGpu();
      build = null;
      if (upload != null) {
        upload.close();
      }
      upload = null;
    }
  }

  /**
   * Incrementally filters a page from source data into compact CPU arrays. It
   * may stop after any source/panel cursor and resume on a later frame, so long
   * pages are built within the build budget.
   */
  private static final class PageBuild {
    /**
     * Runs in two resumable phases: a count pass sizes the accent array, then a copy pass fills
     * and compacts it; each phase keeps its own source and panel cursors.
     */
    final PagePlan plan;
    float[] accentInstances;
    int countSourceCursor;
    int countPanelCursor;
    int candidateAccentCount;
    int accentCount;
    boolean counted;
    boolean finalized;
    int sourceCursor;
    int panelCursor;
    int accentDestination;
    /**
     * Cluster cells are deduplicated per page only; the same world cell can be claimed once in
     * each page that reaches it.
     */
    final LongOpenHashSet ringClusters = new LongOpenHashSet();
    final LongOpenHashSet lipClusters = new LongOpenHashSet();
    final LongOpenHashSet impactClusters = new LongOpenHashSet();

    PageBuild(PagePlan plan) {
      this.plan = plan;
    }

    void advance(long deadline) {
      if (!counted) {
        // 8192 panels × 16 floats = 131072, the ceiling checked here and for the accent array
        // below.
        long floatCount = (long) plan.panelCount * INSTANCE_FLOATS;
        if (plan.panelCount > MAX_PAGE_PANELS || floatCount > 131072L) {
          throw new IllegalStateException("waterfall subpage exceeds 8,192 panels / 512 KiB");
        }
        int countedSinceCheck = 0;
        while (countSourceCursor < plan.sources.size()) {
          PageSource pageSource = plan.sources.get(countSourceCursor);
          WaterfallSectionStore.SectionEntry entry = pageSource.entry;
          while (countPanelCursor < pageSource.panelCount) {
            int source = (pageSource.firstPanel + countPanelCursor) * INSTANCE_FLOATS;
            // Flags are stored as floats; adding 0.5 before truncating rounds a non-negative value
            // such as 2.9999 to 3.
            int flags = (int) (entry.instances[source + 15] + 0.5f);
            // Lip and impact panels are always candidates; flag 0x10 panels
            // only when they win the sparse hash.
            if (isPotentialAccent(pageSource, source, flags)) {
              // Counting uses the same deterministic test as the copy pass, so the copy pass never
              // selects more panels than the array holds.
              candidateAccentCount++;
            }
            countPanelCursor++;
            if (++countedSinceCheck >= BUILD_CHECK_INTERVAL) {
              countedSinceCheck = 0;
              if (System.nanoTime() >= deadline) {
                return;
              }
            }
          }
          countPanelCursor = 0;
          countSourceCursor++;
        }
        long accentFloatCount = (long) candidateAccentCount * INSTANCE_FLOATS;
        if (candidateAccentCount > plan.panelCount || accentFloatCount > 131072L) {
          throw new IllegalStateException("waterfall accent subpage exceeds source page");
        }
        // Sized for every candidate; the copy pass can only shrink the result.
        accentInstances = new float[(int) accentFloatCount];
        counted = true;
        // The deadline is checked again after allocation, so the copy pass can start on a fresh
        // slice.
        if (System.nanoTime() >= deadline) {
          return;
        }
      }

      int copiedSinceCheck = 0;
      while (sourceCursor < plan.sources.size()) {
        PageSource pageSource = plan.sources.get(sourceCursor);
        WaterfallSectionStore.SectionEntry entry = pageSource.entry;
        while (panelCursor < pageSource.panelCount) {
          int source = (pageSource.firstPanel + panelCursor) * INSTANCE_FLOATS;
          int flags = (int) (entry.instances[source + 15] + 0.5f);
          if (isPotentialAccent(pageSource, source, flags)) {
            // position = source position + section origin - page origin.
            copyInstance(pageSource, source, accentInstances, accentDestination);
            // A panel that keeps no accent bit does not advance the destination, so the next
            // candidate overwrites it. Three candidates with the second dropped end as two
            // instances, and the array is trimmed to 32 floats.
            if (markAccentClusters(accentDestination, pageSource, source)) {
              accentDestination += INSTANCE_FLOATS;
            }
          }
          panelCursor++;
          if (++copiedSinceCheck >= BUILD_CHECK_INTERVAL) {
            copiedSinceCheck = 0;
            if (System.nanoTime() >= deadline) {
              return;
            }
          }
        }
        panelCursor = 0;
        sourceCursor++;
      }
      // Runs once, after both cursors reach the end; a later call on a finished build leaves the
      // array unchanged.
      if (!finalized) {
        if (accentDestination > accentInstances.length) {
          throw new IllegalStateException("waterfall compact accent page overflow");
        }
        accentCount = accentDestination / INSTANCE_FLOATS;
        if (accentDestination != accentInstances.length) {
          accentInstances = Arrays.copyOf(accentInstances, accentDestination);
        }
        finalized = true;
      }
    }

    /**
     * True only after both phases finish and the compact array exists; advanceBuilds then hands
     * the build to a PageUpload.
     */
    boolean complete() {
      return counted && finalized
          && accentInstances != null
          && sourceCursor >= plan.sources.size();
    }

    /**
     * Rebases the position from section-relative to page-relative and copies the other 13 floats
     * unchanged. Source x 3.5 in the section at block 208 on a page at origin 192 becomes 3.5 + 16
     * = 19.5.
     */
    private void copyInstance(PageSource pageSource, int source,
        float[] destinationArray, int destinationOffset) {
      WaterfallSectionStore.SectionEntry entry = pageSource.entry;
      destinationArray[destinationOffset] = entry.instances[source]
          + (pageSource.sectionBaseX - plan.originX);
      destinationArray[destinationOffset + 1] = entry.instances[source + 1]
          + (pageSource.sectionBaseY - plan.originY);
      destinationArray[destinationOffset + 2] = entry.instances[source + 2]
          + (pageSource.sectionBaseZ - plan.originZ);
      System.arraycopy(entry.instances, source + 3, destinationArray,
          destinationOffset + 3, INSTANCE_FLOATS - 3);
    }

    /**
     * Bits 0 and 1 always qualify; bit 4 qualifies only when the panel wins the hash.
     */
    private boolean isPotentialAccent(PageSource pageSource, int source, int flags) {
      if ((flags & 3) != 0) {
        return true;
      }
      return (flags & (1 << 4)) != 0 && freeEdgeWinner(pageSource, source);
    }

    /** Stable hash of the panel's world anchor; the panel wins above 0.78. */
    private boolean freeEdgeWinner(PageSource pageSource, int source) {
      // Adding the page origin back cancels the rebasing, so the anchor is the world position and
      // the outcome does not depend on which page holds the panel.
      WaterfallSectionStore.SectionEntry entry = pageSource.entry;
      float anchorX = entry.instances[source]
          + (pageSource.sectionBaseX - plan.originX) + plan.originX;
      float anchorY = entry.instances[source + 1]
          + (pageSource.sectionBaseY - plan.originY) + plan.originY;
      float anchorZ = entry.instances[source + 2]
          + (pageSource.sectionBaseZ - plan.originZ) + plan.originZ;
      float value = entry.instances[source + 3] * 0.071f + anchorX * 0.173f
          + anchorY * 0.317f + anchorZ * 0.127f;
      // Each step is float arithmetic on fixed constants, so the same panel always gives the same
      // result; only values of fract(p) above 0.78 win.
      float p = fract(value * 0.1031f);
      p *= p + 33.33f;
      p *= p + p;
      return fract(p) > 0.78f;
    }

    private static float fract(float value) {
      return value - (float) Math.floor(value);
    }

    /**
     * Marks the first panel of each cluster cell: lip cells and splash cells
     * are 4 blocks wide, ring cells 8 blocks. Returns whether the panel keeps
     * any accent bit and therefore stays in the compact page.
     */
    private boolean markAccentClusters(int offset, PageSource pageSource, int source) {
      // Reads the flags from the copied instance and recomputes the bead win, since copyInstance
      // keeps the source flags unchanged.
      int flags = (int) (accentInstances[offset + 15] + 0.5f);
      if ((flags & (1 << 4)) != 0 && freeEdgeWinner(pageSource, source)) {
        flags |= ACCENT_BEAD_WINNER;
      }
      double originX = (double) plan.originX + accentInstances[offset];
      double originY = (double) plan.originY + accentInstances[offset + 1];
      double originZ = (double) plan.originZ + accentInstances[offset + 2];
      // Midpoint of float 4 and half of float 12 (same pattern for y and z), added to the world
      // origin to place cluster cells.
      double spanMidX = (accentInstances[offset + 4]
          + accentInstances[offset + 12] * 0.5) * 0.5;
      double spanMidY = (accentInstances[offset + 5]
          + accentInstances[offset + 13] * 0.5) * 0.5;
      double spanMidZ = (accentInstances[offset + 6]
          + accentInstances[offset + 14] * 0.5) * 0.5;

      if ((flags & 1) != 0) {
        // Lip cells are 4 blocks wide. World x 10.3 falls in cell floor(2.575) = 2; floor keeps
        // -0.5 in cell -1, apart from cell 0.
        long lipCell = BlockPos.asLong(
            (int) Math.floor((originX + spanMidX) / 4.0),
            (int) Math.floor((originY + spanMidY) / 4.0),
            (int) Math.floor((originZ + spanMidZ) / 4.0));
        if (lipClusters.add(lipCell)) {
          flags |= ACCENT_LIP_CLUSTER;
        }
      }

      // A non-impact panel is kept only if it claimed a lip cell or won the bead hash; a lip panel
      // whose cell was already taken in this page is dropped.
      if ((flags & 2) == 0) {
        accentInstances[offset + 15] = flags;
        return (flags & (ACCENT_LIP_CLUSTER | ACCENT_BEAD_WINNER)) != 0;
      }

      // The impact point is the origin plus the offset in floats 8-10 plus the same span midpoint
      // used for lips.
      double impactX = originX + accentInstances[offset + 8] + spanMidX;
      double impactY = originY + accentInstances[offset + 9] + spanMidY;
      double impactZ = originZ + accentInstances[offset + 10] + spanMidZ;
      long splashCell = BlockPos.asLong(
          (int) Math.floor(impactX / 4.0),
          (int) Math.floor(impactY / 4.0),
          (int) Math.floor(impactZ / 4.0));
      // The first panel in each 4-block impact cell gets both the mist and splash bits.
      if (impactClusters.add(splashCell)) {
        flags |= ACCENT_MIST_CLUSTER | ACCENT_SPLASH_CLUSTER;
      }

      // Ring cells are twice as wide, 8 blocks, so fewer panels claim a ring than a splash.
      long ringCell = BlockPos.asLong(
          (int) Math.floor(impactX / 8.0),
          (int) Math.floor(impactY / 8.0),
          (int) Math.floor(impactZ / 8.0));
      if (ringClusters.add(ringCell)) {
        flags |= ACCENT_RING_CLUSTER;
      }
      // The flags go back as a float; values up to bit 12 are exact in float.
      accentInstances[offset + 15] = flags;
      return (flags & (ACCENT_MIST_CLUSTER | ACCENT_RING_CLUSTER | ACCENT_LIP_CLUSTER
          | ACCENT_SPLASH_CLUSTER | ACCENT_BEAD_WINNER)) != 0;
    }
  }

  /** Sustained VAO+VBO upload that may finish across multiple frame budgets. */
  private static final class PageUpload {
    /**
     * Owns its page and staging until takePage or close; source is the finished build whose
     * compact array is sent.
     */
    final PageBuild source;
    GpuPage page;
    FloatBuffer staging;
    int uploadedAccentFloats;

    PageUpload(PageBuild source) {
      this.source = source;
    }

    /**
     * @return true once the GPU page exists and owns its bytes. A false return
     * is not rollback: its partial allocation remains referenced by this object
     * for resume or explicit close.
     */
    boolean advance(long deadline) {
      // Vertex-array and array-buffer bindings are saved here and restored in finally, because
      // allocation, shared-mesh creation and slice uploads all rebind them.
      int previousVao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
      int previousArray = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
      try {
        if (page == null) {
          ensureSharedMeshes();
          // The first call only creates the page and allocates its full-size VBO; data slices
          // start on this or a later call.
          page = new GpuPage(source.plan, source.accentCount);
          page.allocate(source.accentInstances.length);
          if (System.nanoTime() >= deadline) {
            return false;
          }
        }

        // Staging is one reusable slice of at most 16384 floats; a page with zero accents never
        // allocates it and finishes at once.
        if (staging == null && source.accentInstances.length != 0) {
          staging = MemoryUtil.memAllocFloat(Math.min(UPLOAD_SLICE_FLOATS,
              source.accentInstances.length));
          nativeStagingBytes += (long) staging.capacity() * Float.BYTES;
          updateAllocationGauges();
        }
        if (source.accentInstances.length != 0) {
          GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, page.accentInstanceVbo);
          while (true) {
            if (uploadedAccentFloats >= source.accentInstances.length) {
              break;
            }
            int count = Math.min(UPLOAD_SLICE_FLOATS,
                source.accentInstances.length - uploadedAccentFloats);
            staging.clear();
            // Each slice goes at its float offset times 4 bytes, so a resumed upload continues
            // exactly where the previous frame stopped.
            staging.put(source.accentInstances, uploadedAccentFloats, count).flip();
            GL15C.glBufferSubData(GL15C.GL_ARRAY_BUFFER,
                (long) uploadedAccentFloats * Float.BYTES, staging);
            uploadedAccentFloats += count;
            if (System.nanoTime() >= deadline) {
              return false;
            }
          }
        }
        releaseStaging();
        return true;
      } catch (RuntimeException | LinkageError failure) {
        // The partial page and staging are released before rethrowing, so advanceUploads never
        // publishes a half-filled page.
        close(); // never publish or retry around a partial GL allocation
        throw failure;
      } finally {
        GL30C.glBindVertexArray(previousVao);
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, previousArray);
      }
    }

    /**
     * Hands the page to the caller and forgets it, so a later close cannot delete the published
     * page.
     */
    GpuPage takePage() {
      GpuPage result = page;
      page = null;
      releaseStaging();
      return result;
    }

    /**
     * Can be called repeatedly; after the first call both page and staging are null.
     */
    void close() {
      if (page != null) {
        page.close();
      }
      page = null;
      releaseStaging();
    }

    /**
     * The staging gauge is clamped at zero when subtracted and updated right after the free.
     */
    private void releaseStaging() {
      if (staging != null) {
        nativeStagingBytes = Math.max(0L, nativeStagingBytes - (long) staging.capacity() * Float.BYTES);
        MemoryUtil.memFree(staging);
        updateAllocationGauges();
      }
      staging = null;
    }
  }

  /** Immutable GPU accent page with its own VAO and instance VBO. */
  private static final class GpuPage {
    /**
     * Copies the plan's origin, bounds and panel count; accentInstanceCount is the compacted count
     * from the build, not the panel count.
     */
    final int originX;
    final int originY;
    final int originZ;
    final double minX;
    final double minY;
    final double minZ;
    final double maxX;
    final double maxY;
    final double maxZ;
    final int sourcePanelCount;
    final int accentInstanceCount;
    final AABB bounds;
    int accentVao;
    int accentInstanceVbo;
    boolean allocationTracked;

    GpuPage(PagePlan plan, int accentInstanceCount) {
      this.originX = plan.originX;
      this.originY = plan.originY;
      this.originZ = plan.originZ;
      this.minX = plan.minX;
      this.minY = plan.minY;
      this.minZ = plan.minZ;
      this.maxX = plan.maxX;
      this.maxY = plan.maxY;
      this.maxZ = plan.maxZ;
      this.sourcePanelCount = plan.panelCount;
      this.accentInstanceCount = accentInstanceCount;
      // Bounds grow by 2 blocks on every side for the frustum test only; isDrawable measures
      // distance against the tight box.
      bounds = new AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(2.0);
    }

    /**
     * The size check sits inside the try, so even a mismatch runs close; a page with zero accents
     * makes no GL objects but is still tracked with 0 bytes.
     */
    void allocate(int accentFloatCount) {
      try {
      if (accentFloatCount != accentInstanceCount * INSTANCE_FLOATS) {
        throw new IllegalArgumentException("waterfall GPU page count/byte mismatch");
      }
        if (accentInstanceCount != 0) {
          accentVao = GL30C.glGenVertexArrays();
          accentInstanceVbo = GL15C.glGenBuffers();
          requireObjects(accentVao, accentInstanceVbo, "accent");
          configureBatch(accentVao, sharedAccentVbo, accentInstanceVbo, accentFloatCount);
        }
        allocatedPageInstanceBytes += instanceBytes();
        if (accentInstanceCount != 0) {
          livePageVboCount++;
          livePageVaoCount++;
        }
        // Set only after the counters are raised, so close subtracts only what this page actually
        // added.
        allocationTracked = true;
        updateAllocationGauges();
      } catch (RuntimeException | LinkageError failure) {
        close(); // the partial page was never exposed
        throw failure;
      }
    }

    /**
     * Draws 30 vertices for each instance from the page's own VAO; a page without a VAO is
     * skipped.
     */
    void drawAccent() {
      if (accentVao == 0 || accentInstanceCount == 0) {
        return;
      }
      GL30C.glBindVertexArray(accentVao);
      GL31C.glDrawArraysInstanced(GL11C.GL_TRIANGLES, 0, ACCENT_VERTEX_COUNT,
          accentInstanceCount);
    }

    /**
     * Distance is from the camera to the nearest point of the box, 0 inside it. Camera (0,70,0)
     * against x 10..20, y 60..80, z -5..5 gives 10, within 64.
     */
    boolean isDrawable(Vec3 camera, float maximumDistance, Frustum frustum) {
      if (frustum != null && !frustum.isVisible(bounds)) {
        return false;
      }
      double dx = axisDistance(camera.x, minX, maxX);
      double dy = axisDistance(camera.y, minY, maxY);
      double dz = axisDistance(camera.z, minZ, maxZ);
      double maximumSq = (double) maximumDistance * maximumDistance;
      return dx * dx + dy * dy + dz * dz <= maximumSq;
    }

    long instanceBytes() {
      return (long) accentInstanceCount * INSTANCE_STRIDE;
    }

    /**
     * Idempotent: counters drop only while allocationTracked is set, and GL names are zeroed after
     * deletion.
     */
    void close() {
      if (allocationTracked) {
        allocatedPageInstanceBytes = Math.max(0L, allocatedPageInstanceBytes - instanceBytes());
        if (accentInstanceCount != 0) {
          livePageVboCount = Math.max(0, livePageVboCount - 1);
          livePageVaoCount = Math.max(0, livePageVaoCount - 1);
        }
        allocationTracked = false;
      }
      if (accentVao != 0) {
        GL30C.glDeleteVertexArrays(accentVao);
      }
      if (accentInstanceVbo != 0) {
        GL15C.glDeleteBuffers(accentInstanceVbo);
      }
      accentVao = accentInstanceVbo = 0;
      updateAllocationGauges();
    }

    private static void requireObjects(int vao, int vbo, String kind) {
      if (vao == 0 || vbo == 0) {
        throw new IllegalStateException("OpenGL returned a zero waterfall " + kind + " page object");
      }
    }

    /**
     * Attribute 0 reads xyz per vertex from the shared mesh (divisor 0); attributes 1-4 read the
     * four vec4s at byte offsets 0, 16, 32 and 48 per instance (divisor 1). The VBO is sized
     * without data, to be filled by PageUpload slices.
     */
    private static void configureBatch(int vao, int meshVbo, int instanceVbo, int floatCount) {
      GL30C.glBindVertexArray(vao);
      GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, meshVbo);
      GL20C.glEnableVertexAttribArray(0);
      GL20C.glVertexAttribPointer(0, 3, GL11C.GL_FLOAT, false, 3 * Float.BYTES, 0L);
      vertexAttribDivisor(0, 0);

      GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceVbo);
      GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER,
          (long) floatCount * Float.BYTES,
          GL15C.GL_STATIC_DRAW);
      for (int attribute = 0; attribute < 4; attribute++) {
        int location = attribute + 1;
        GL20C.glEnableVertexAttribArray(location);
        GL20C.glVertexAttribPointer(location, 4, GL11C.GL_FLOAT, false,
            INSTANCE_STRIDE, (long) attribute * 4 * Float.BYTES);
        vertexAttribDivisor(location, 1);
      }
    }

    /**
     * Gap between a coordinate and an interval, 0 when inside it; value 5 against 10..20 gives 5.
     */
    private static double axisDistance(double value, double minimum, double maximum) {
      if (value < minimum) {
        return minimum - value;
      }
      if (value > maximum) {
        return value - maximum;
      }
      return 0.0;
    }
  }

  /** Lazily uploads the accent mesh shared by every page. */
  private static void ensureSharedMeshes() {
    // Leaves the new buffer bound to GL_ARRAY_BUFFER; its caller PageUpload.advance restores the
    // previous binding.
    if (sharedAccentVbo != 0) {
      return;
    }
    int accentReplacement = GL15C.glGenBuffers();
    try {
      if (accentReplacement == 0) {
        throw new IllegalStateException("OpenGL returned a zero waterfall shared-mesh object");
      }
      GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, accentReplacement);
      uploadFloats(SHARED_ACCENT_MESH, GL15C.GL_STATIC_DRAW);
      sharedAccentVbo = accentReplacement;
      updateResidentGauges();
    } catch (RuntimeException | LinkageError failure) {
      if (accentReplacement != 0) {
        GL15C.glDeleteBuffers(accentReplacement);
      }
      throw failure;
    }
  }

  /**
   * Copies the unit quad once per slot and writes the slot index into z; slot 2 fills floats 36 to
   * 53 with z set to 2.
   */
  private static float[] createSharedMesh(int quadCount) {
    float[] mesh = new float[UNIT_QUAD.length * quadCount];
    for (int slot = 0; slot < quadCount; slot++) {
      int destination = slot * UNIT_QUAD.length;
      System.arraycopy(UNIT_QUAD, 0, mesh, destination, UNIT_QUAD.length);
      // Each vertex's z holds the index of its quad.
      for (int vertex = 0; vertex < UNIT_QUAD.length / 3; vertex++) {
        mesh[destination + vertex * 3 + 2] = slot;
      }
    }
    return mesh;
  }

  /**
   * Prefers core 3.3 and falls back to the ARB entry point; with neither, the throw makes page
   * allocation fail and close its objects.
   */
  private static void vertexAttribDivisor(int index, int divisor) {
    GLCapabilities capabilities = GL.getCapabilities();
    if (capabilities.OpenGL33) {
      GL33C.glVertexAttribDivisor(index, divisor);
    } else if (capabilities.GL_ARB_instanced_arrays) {
      ARBInstancedArrays.glVertexAttribDivisorARB(index, divisor);
    } else {
      throw new IllegalStateException("AAA waterfalls require OpenGL 3.3 or ARB_instanced_arrays");
    }
  }

  /**
   * Owns the VAO and VBO of the full-screen triangle used by the inside pass.
   */
  private static final class FullscreenBatch {
    int vao;
    int vbo;

    /**
     * Previous bindings are restored in finally, and a failure deletes whatever was created before
     * rethrowing.
     */
    void upload() {
      int previousVao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
      int previousArray = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
      try {
        vao = GL30C.glGenVertexArrays();
        vbo = GL15C.glGenBuffers();
        GL30C.glBindVertexArray(vao);
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, vbo);
        uploadFloats(FULLSCREEN_TRIANGLE, GL15C.GL_STATIC_DRAW);
        GL20C.glEnableVertexAttribArray(0);
        GL20C.glVertexAttribPointer(0, 3, GL11C.GL_FLOAT, false, 3 * Float.BYTES, 0L);
      } catch (RuntimeException | LinkageError failure) {
        close();
        throw failure;
      } finally {
        GL30C.glBindVertexArray(previousVao);
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, previousArray);
      }
    }

    /**
     * A zero VAO means setup failed or the batch was closed, so nothing is drawn.
     */
    void draw() {
      if (vao == 0) {
        return;
      }
      GL30C.glBindVertexArray(vao);
      GL11C.glDrawArrays(GL11C.GL_TRIANGLES, 0, 3);
    }

    void close() {
      if (vao != 0) {
        GL30C.glDeleteVertexArrays(vao);
      }
      if (vbo != 0) {
        GL15C.glDeleteBuffers(vbo);
      }
      vao = vbo = 0;
    }
  }

  /**
   * Uploads into whatever buffer is bound to GL_ARRAY_BUFFER, so callers bind first; the off-heap
   * copy is freed in finally, and an empty array creates a zero-size store.
   */
  private static void uploadFloats(float[] values, int usage) {
    if (values.length == 0) {
      GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, 0L, usage);
      return;
    }
    FloatBuffer buffer = MemoryUtil.memAllocFloat(values.length);
    try {
      buffer.put(values).flip();
      GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, buffer, usage);
    } finally {
      MemoryUtil.memFree(buffer);
    }
  }
}
