/*
 * Builds a horizon-shadow texture for the terrain shader from a per-chunk cache of surface
 * heights. Chunk load, unload and block-change hooks keep that cache current under LOCK, and bump
 * revision counters when a change touches the last work area. Each frame, update() derives the sun
 * bins and the grid, uploads at most one finished result, then snapshots heights into a
 * BuildRequest for a single daemon worker. The worker sweeps lines along the cast direction and
 * returns packed pixels. Revision, epoch and cache stamps let both threads drop stale work, and
 * prepareForApply feeds the texture and uniforms to each registered shader.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.mcreator.vrrwtreesandlandscape.client.compat.RendererCompat;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles;
import net.mcreator.vrrwtreesandlandscape.client.instancing.util.ClientChunkAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Heightfield self-shadowing for the regular solid terrain pipeline.
 *
 * <p>Chunk height snapshots are kept in quarter-block units and swept along the sun direction on a
 * worker thread into a horizon occlusion grid, which is uploaded as a texture for the terrain shader.
 */
public final class TerrainHorizonShadowSystem {
   private static final Logger LOGGER = LoggerFactory.getLogger(
      "TerrainHorizonShadowSystem"
   );
   private static final String SAMPLER_NAME = "TerrainHorizonSampler";

   /**
    * Marks a column with no data. encodeQuarterHeight clamps real heights to at least -32767, so
    * this marker can't collide with a stored height.
    */
   private static final short INVALID_HEIGHT = -32768;
   /**
    * Upper bound on grid cells per side; update doubles the cell size until the view diameter fits
    * within 256 cells.
    */
   private static final int MAX_GRID_SIZE = 256;
   private static final int AZIMUTH_BINS = 16;
   /**
    * Width of one projection-ratio bin. A ratio of 1.2 falls into bin 6, and the worker builds for
    * the bin value times 0.2, not for the exact ratio.
    */
   private static final float RATIO_BIN_SIZE = 0.2F;
   /**
    * Sun-height and projection-ratio gates: builds run only while sun.y exceeds 0.05 and the ratio
    * is at least 0.1, and prepareForApply fades opacity in over 0.05 to 0.18 and over 0.1 to 0.3.
    */
   private static final float MIN_SUN_HEIGHT = 0.05F;
   private static final float MIN_PROJECTION_RATIO = 0.1F;
   private static final float FULL_SUN_HEIGHT = 0.18F;
   private static final float FULL_PROJECTION_RATIO = 0.3F;
   /**
    * Opacity last handed to a shader by prepareForApply; only getDebugStats reads it.
    */
   private static volatile float lastPublishedOpacity = 0.0F;

   /**
    * Smoothstep of v between a and b: t is clamped to 0..1 and eased as t²(3−2t). For example,
    * v=0.115 with a=0.05 and b=0.18 gives t=0.5 and a result of 0.5. The Math.max keeps a==b from
    * dividing by zero.
    */
   private static float smoothGate(float v, float a, float b) {
      float t = (v - a) / Math.max(1.0e-6f, b - a);
      t = Math.max(0.0f, Math.min(1.0f, t));
      return t * t * (3.0f - 2.0f * t);
   }
   /**
    * Cap on horizontal distance per unit of sun height, applied wherever the ratio is computed, so
    * a near-horizon sun cannot stretch shadows without bound.
    */
   private static final float MAX_PROJECTION_RATIO = 4.0F;

   /**
    * Sixteen integer step vectors, paired by index with DIR_Z, running counter-clockwise in x/z
    * from +X. Steps such as (2,1) give in-between angles while each step still lands on a whole
    * cell, so steps are 1, √2 or √5 cells long.
    */
   private static final int[] DIR_X = {
      1, 2, 1, 1, 0, -1, -1, -2, -1, -2, -1, -1, 0, 1, 1, 2
   };
   private static final int[] DIR_Z = {
      0, 1, 1, 2, 1, 2, 1, 1, 0, -1, -1, -2, -1, -2, -1, -1
   };

   /**
    * Guards the height cache, MISSING_CHUNKS, the revision counters, and the desired, work and
    * published grid fields shared between chunk hooks and the render thread.
    */
   private static final Object LOCK = new Object();
   /**
    * Height snapshots keyed by ChunkPos.asLong, filled by chunk loads, block changes and lazy
    * capture in sampleHeightLocked.
    */
   private static final Long2ObjectOpenHashMap<HeightChunk> HEIGHT_CHUNKS = new Long2ObjectOpenHashMap();
   /**
    * Chunks found absent during the current snapshot, so the many cells inside one missing chunk
    * look it up only once. It is cleared at the start of each snapshot, so those chunks are
    * retried on the next build.
    */
   private static final LongOpenHashSet MISSING_CHUNKS = new LongOpenHashSet();

   /**
    * Single-slot hand-offs: a newer request or result replaces the older one, and the older one's
    * buffer goes back to the pool.
    */
   private static final AtomicReference<TerrainHorizonShadowSystem.BuildRequest> PENDING_BUILD = new AtomicReference();
   private static final AtomicReference<TerrainHorizonShadowSystem.BuildResult> COMPLETED_BUILD = new AtomicReference();
   /**
    * Set while a drain task is queued or running, so at most one task is handed to the executor at
    * a time.
    */
   private static final AtomicBoolean WORKER_SCHEDULED = new AtomicBoolean();
   /**
    * Limits worker failure logging to one message until a build succeeds again.
    */
   private static final AtomicBoolean WORKER_FAILURE_LOGGED = new AtomicBoolean();
   /**
    * Small buffer pools. offer drops a buffer when three are already held, and acquire discards
    * pooled buffers that are too small.
    */
   private static final ArrayBlockingQueue<short[]> HEIGHT_BUFFER_POOL = new ArrayBlockingQueue(3);
   private static final ArrayBlockingQueue<int[]> PIXEL_BUFFER_POOL = new ArrayBlockingQueue(3);
   /**
    * One daemon thread at minimum priority, so sweeps run one at a time, yield to the game threads
    * and do not keep the JVM alive.
    */
   private static final ExecutorService HORIZON_WORKER = Executors.newSingleThreadExecutor(
      runnable -> {
         Thread thread = new Thread(runnable, "VRRW-Terrain-Horizon");
         thread.setDaemon(true);
         thread.setPriority(1);
         return thread;
      }
   );
   /**
    * Monotonic deque storage for sweepLine, touched only by the worker thread. It is grown to the
    * work-grid area, which bounds the length of any line.
    */
   private static float[] workerDequeValues = new float[0];
   private static int[] workerDequeIndices = new int[0];
   /**
    * Revision of a request whose sweep threw, written by the worker and consumed by
    * discardFailedCurrentBuild; Long.MIN_VALUE means none.
    */
   private static volatile long workerFailedRevision = Long.MIN_VALUE;

   /**
    * Level whose chunks fill the cache; a different level seen in any hook or in update clears
    * everything through switchLevelLocked.
    */
   private static ClientLevel cacheLevel = null;
   /**
    * Bumped on level switch or unload; the worker and matchesDesiredLocked drop results stamped
    * with an older epoch.
    */
   private static volatile long worldEpoch = 0L;
   /**
    * Counts every cache change, including lazy captures; only getDebugStats reports it.
    */
   private static long cacheRevision = 0L;
   /**
    * Bumped only when a change overlaps the last work area, or when no area is known yet. It is
    * stamped into each request, so a result built from older heights is refused at publish time.
    */
   private static long relevantCacheRevision = 0L;

   /**
    * requestedRevision is the build the render thread wants, published is what the texture holds,
    * and submitted is the last snapshot sent, so update() snapshots once per requested revision.
    */
   private static volatile long requestedRevision = 1L;
   private static volatile long publishedRevision = Long.MIN_VALUE;
   private static long submittedRevision = Long.MIN_VALUE;
   /**
    * fieldDirty means the texture does not reflect the desired state. suspended records that the
    * sun or runtime gate turned builds off, so suspend and resume act only on transitions.
    */
   private static boolean fieldDirty = true;
   private static boolean suspended = true;
   /**
    * Grid that update() wants built: origin in blocks, size in cells, cell size in blocks, shadow
    * reach in blocks, and the two sun bins, where -1 means none chosen yet.
    */
   private static int desiredOriginX;
   private static int desiredOriginZ;
   private static int desiredWidth;
   private static int desiredHeight;
   private static int desiredCellSize;
   private static int desiredRadius;
   private static int desiredAzimuthBin = -1;
   private static int desiredRatioBin = -1;
   /**
    * Inclusive block bounds of the last snapshot's work area, including the upstream margin;
    * invalidateIfRelevantLocked uses them to ignore changes outside it.
    */
   private static int workMinBlockX;
   private static int workMinBlockZ;
   private static int workMaxBlockX;
   private static int workMaxBlockZ;
   private static boolean workBoundsValid;

   /**
    * True once at least one registered shader has all three horizon uniforms; runtimeAllowed
    * requires it.
    */
   private static volatile boolean shaderBindingsReady;

   /**
    * Render-thread texture and its size, replaced only when the published grid size changes.
    */
   private static DynamicTexture horizonTexture;
   private static int textureWidth;
   private static int textureHeight;
   /**
    * Whether prepareForApply may enable sampling; set only after a matching upload and cleared by
    * any invalidation or failure.
    */
   private static volatile boolean active;
   /**
    * Parameters of the uploaded texture, used by prepareForApply to place the grid relative to the
    * camera.
    */
   private static int publishedOriginX;
   private static int publishedOriginZ;
   private static int publishedWidth;
   private static int publishedHeight;
   private static int publishedCellSize;
   private static int publishedAzimuthBin = -1;
   private static int publishedRatioBin = -1;
   private static int publishedMissingChunks;
   private static volatile long lastBuildMicros;
   /**
    * Limit publication logging to once per world and upload-failure logging to once until a
    * publish succeeds.
    */
   private static boolean publishLoggedForWorld;
   private static boolean uploadFailureLogged;

   private static final Map<ShaderInstance, TerrainHorizonShadowSystem.ShaderBinding> SHADER_BINDINGS = new IdentityHashMap();

   private TerrainHorizonShadowSystem() {
   }

   /**
    * Captures the height snapshot before taking LOCK, so the lock is held only for the map update.
    * Nothing is cached while the options are off or another pipeline owns the terrain, though
    * sampleHeightLocked can still capture the chunk lazily later.
    */
   public static void onChunkLoad(LevelChunk chunk) {
      if (chunk != null && chunk.getLevel().isClientSide()) {
         if (!persistentOptionsEnabled() || !RendererCompat.canUseVanillaTerrainPipeline() || RendererCompat.isIrisShaderPackInUse()) {
            return;
         }

         TerrainHorizonShadowSystem.HeightChunk snapshot = TerrainHorizonShadowSystem.HeightChunk.capture(chunk);
         synchronized (LOCK) {
            ClientLevel level = (ClientLevel)chunk.getLevel();
            ClientLevel current = Minecraft.getInstance().level;
            // A chunk from a level other than the current one is ignored; with no current level,
            // the chunk's level is adopted.
            if (current != null && current != level) {
               return;
            }
            switchLevelLocked(level);
            ChunkPos pos = chunk.getPos();
            HEIGHT_CHUNKS.put(ChunkPos.asLong(pos.x, pos.z), snapshot);
            // cacheRevision counts any change. invalidateIfRelevantLocked bumps
            // relevantCacheRevision and the requested revision only when this chunk overlaps the
            // last work area.
            cacheRevision++;
            invalidateIfRelevantLocked(pos.x, pos.z);
         }
      }
   }

   /**
    * Ignores unloads for another level, and bumps revisions only when a snapshot was actually
    * removed.
    */
   public static void onChunkUnload(ClientLevel level, int chunkX, int chunkZ) {
      synchronized (LOCK) {
         if (cacheLevel != level) {
            return;
         }
         if (HEIGHT_CHUNKS.remove(ChunkPos.asLong(chunkX, chunkZ)) != null) {
            cacheRevision++;
            invalidateIfRelevantLocked(chunkX, chunkZ);
         }
      }
   }

   /**
    * Returns whether the shadowed surface may have changed at this position. It is true for null
    * or server-side input, when the chunk was just captured, or when the column height changed;
    * otherwise it is true only if the block lies no lower than one below the surface.
    */
   public static boolean onBlockStateChanged(LevelChunk chunk, BlockPos position) {
      if (chunk == null || position == null || !chunk.getLevel().isClientSide()) {
         return true;
      }

      synchronized (LOCK) {
         switchLevelLocked((ClientLevel)chunk.getLevel());
         ChunkPos chunkPos = chunk.getPos();
         long key = ChunkPos.asLong(chunkPos.x, chunkPos.z);
         TerrainHorizonShadowSystem.HeightChunk heights = HEIGHT_CHUNKS.get(key);
         if (heights == null) {
            HEIGHT_CHUNKS.put(key, TerrainHorizonShadowSystem.HeightChunk.capture(chunk));
            cacheRevision++;
            invalidateIfRelevantLocked(chunkPos.x, chunkPos.z);
            return true;
         }

         int localX = position.getX() & 15;
         int localZ = position.getZ() & 15;
         // Converts quarter units back to blocks: a stored 260 reads as 65. The +1 on the next
         // line matches capture, so both values share one reference.
         int oldSurfaceY = heights.height1(localX, localZ) / 4;
         int newSurfaceY = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, localX, localZ) + 1;
         // Example: with the surface at 64 before and after, a change at y=62 gives 62 >= 63,
         // which is false, so the caller learns the receiver is unaffected.
         boolean receiverMayHaveChanged = position.getY() >= Math.min(oldSurfaceY, newSurfaceY) - 1;
         if (oldSurfaceY == newSurfaceY) {
            return receiverMayHaveChanged;
         }

         // updateColumn refreshes only the 2x2 and 4x4 maxima that contain this column.
         heights.updateColumn(localX, localZ, TerrainHorizonShadowSystem.encodeQuarterHeight(newSurfaceY));
         cacheRevision++;
         invalidateIfRelevantLocked(chunkPos.x, chunkPos.z);
         return true;
      }
   }

   /**
    * Runs on the render thread each frame. It clears a failed build, applies the sun gates,
    * recomputes the desired grid, publishes one finished result, and submits a new snapshot when
    * the requested revision is unsent.
    */
   public static void update(Minecraft minecraft) {
      RenderSystem.assertOnRenderThread();
      // Runs first, so a worker failure for the current revision lets this same frame take a new
      // snapshot.
      discardFailedCurrentBuild();
      if (minecraft == null || minecraft.level == null || minecraft.gameRenderer == null || minecraft.gameRenderer.getMainCamera() == null) {
         suspendBuilds();
      } else {
         ClientLevel level = minecraft.level;
         synchronized (LOCK) {
            switchLevelLocked(level);
         }

         if (!runtimeAllowed()) {
            suspendBuilds();
         } else {
            Vector3f sun = SunShadowSystem.getSunDirection();
            // projectionRatio is horizontal shadow length per block of caster height, capped at 4;
            // a sun of (0.6, 0.5, 0) gives 0.6/0.5 = 1.2. Passing both gates also keeps horizontal
            // above zero before the division below.
            float horizontal = (float)Math.sqrt(sun.x * sun.x + sun.z * sun.z);
            float projectionRatio = sun.y > 0.0F ? Math.min(4.0F, horizontal / sun.y) : 4.0F;
            if (!(sun.y <= 0.05F) && !(projectionRatio < 0.1F)) {
               resumeBuilds();
               // Negated so the direction points away from the sun, the way shadows fall, and
               // normalized in the x/z plane.
               float castX = -sun.x / horizontal;
               float castZ = -sun.z / horizontal;
               int azimuthBin = nearestDirectionBin(castX, castZ);
               // Example: ratio 1.2 gives round(6.0) = 6. The floor of 1 keeps the worker from
               // dividing by a zero ratio.
               int ratioBin = Math.max(1, Math.round(projectionRatio / 0.2F));

               // Example: render distance 12 gives 192 blocks and a loaded radius of 134, so a
               // configured 256 is cut to 134.
               int configuredRadius = ClientConfig.safeInt(ClientConfig.HORIZON_SHADOW_DISTANCE, 256);
               int viewRadius = Math.max(2, minecraft.options.renderDistance().get()) * 16;
               int loadedSquareRadius = (int)(viewRadius * 0.7);
               int radius = Math.max(16, Math.min(configuredRadius, loadedSquareRadius));
               int cellSize = 1;

               // Doubles the cell size until the diameter fits in 256 cells. Radius 134 needs 268
               // blocks, so cells become 2 blocks, halfCells = 67, and the grid is 134x134.
               while (radius * 2 > 256 * cellSize) {
                  cellSize <<= 1;
               }

               int halfCells = Math.max(1, (radius + cellSize - 1) / cellSize);
               int width = Math.min(256, halfCells * 2);
               int height = width;

               Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
               // Centered on the middle of the camera chunk, so the grid moves only when the
               // camera crosses a chunk border. Camera x 37.5 gives chunk 2 and center 40; with
               // 134 cells of 2 blocks, originX is -94.
               int cameraChunkX = (int)Math.floor(camera.x) >> 4;
               int cameraChunkZ = (int)Math.floor(camera.z) >> 4;
               int centerX = (cameraChunkX << 4) + 8;
               int centerZ = (cameraChunkZ << 4) + 8;
               int originX = centerX - width / 2 * cellSize;
               int originZ = centerZ - height / 2 * cellSize;

               // Any change to the desired grid or sun bins bumps the requested revision, which
               // makes in-flight and completed results stale.
               synchronized (LOCK) {
                  if (desiredOriginX != originX
                     || desiredOriginZ != originZ
                     || desiredWidth != width
                     || desiredHeight != height
                     || desiredCellSize != cellSize
                     || desiredRadius != radius
                     || desiredAzimuthBin != azimuthBin
                     || desiredRatioBin != ratioBin) {
                     desiredOriginX = originX;
                     desiredOriginZ = originZ;
                     desiredWidth = width;
                     desiredHeight = height;
                     desiredCellSize = cellSize;
                     desiredRadius = radius;
                     desiredAzimuthBin = azimuthBin;
                     desiredRatioBin = ratioBin;
                     markDirtyLocked();
                  }
               }

               publishOneCompletedBuild(level);

               TerrainHorizonShadowSystem.BuildRequest request = null;
               synchronized (LOCK) {
                  // Takes only one snapshot per requested revision. submittedRevision is set only
                  // on success, so a failed snapshot is retried next frame.
                  if (fieldDirty && submittedRevision != requestedRevision) {
                     try {
                        request = snapshotBuildLocked(level, requestedRevision, worldEpoch);
                        submittedRevision = requestedRevision;
                     } catch (Throwable failure) {
                        active = false;
                        if (!uploadFailureLogged) {
                           uploadFailureLogged = true;
                           LOGGER.error("[TerrainHorizon] Could not snapshot cached chunk heights", failure);
                        }
                     }
                  }
               }

               if (request != null) {
                  // Submitted outside LOCK; submitLatest only swaps an atomic slot and may start
                  // the worker.
                  submitLatest(request);
               }
            } else {
               suspendBuilds();
            }
         }
      }
   }

   /**
    * Binds a shader only when all three horizon uniforms exist; a variant lacking any of them is
    * dropped from the map and logged. A successful binding bumps the revision so a build is
    * requested.
    */
   public static void onRegisterShader(ShaderInstance shader) {
      RenderSystem.assertOnRenderThread();
      if (shader != null) {
         Uniform enabled = shader.getUniform("uTerrainHorizonEnabled");
         Uniform grid = shader.getUniform("uTerrainHorizonGrid");
         Uniform info = shader.getUniform("uTerrainHorizonInfo");
         if (enabled != null && grid != null && info != null) {
            SHADER_BINDINGS.put(shader, new TerrainHorizonShadowSystem.ShaderBinding(enabled, grid, info));
            shaderBindingsReady = true;
            markDirty();
         } else {
            SHADER_BINDINGS.remove(shader);
            shaderBindingsReady = !SHADER_BINDINGS.isEmpty();
            LOGGER.error("[TerrainHorizon] Solid terrain variant is missing horizon uniforms");
         }
      }
   }

   /**
    * Called as a shader is applied; shaders without a binding are left untouched. The sampler is
    * set only when the bound texture instance changed. The uniforms are recomputed on each apply
    * from the current camera and sun, not from the build parameters.
    */
   public static void prepareForApply(ShaderInstance candidate) {
      TerrainHorizonShadowSystem.ShaderBinding binding = candidate == null ? null : SHADER_BINDINGS.get(candidate);
      if (binding != null) {
         RenderSystem.assertOnRenderThread();
         DynamicTexture texture = horizonTexture;
         boolean enabled = active && runtimeAllowed() && texture != null;
         if (enabled) {
            if (binding.samplerTexture != texture) {
               candidate.setSampler("TerrainHorizonSampler", texture);
               binding.samplerTexture = texture;
            }

            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level != null && minecraft.gameRenderer != null && minecraft.gameRenderer.getMainCamera() != null) {
               Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
               // Sets the grid origin relative to the camera, the inverse cell size that turns
               // block offsets into cells, and the minimum build height that the encoded
               // thresholds are measured from.
               binding.grid
                  .set((float)(publishedOriginX - camera.x), (float)(publishedOriginZ - camera.z), 1.0F / publishedCellSize, minecraft.level.getMinBuildHeight());
               float configuredIntensity = (float)ClientConfig.safeDouble(ClientConfig.HORIZON_SHADOW_INTENSITY, 0.55);
               Vector3f sunNow = SunShadowSystem.getSunDirection();
               float horizontalNow = (float)Math.sqrt(sunNow.x * sunNow.x + sunNow.z * sunNow.z);
               float ratioNow = sunNow.y > 0.0F ? Math.min(4.0F, horizontalNow / sunNow.y) : 4.0F;
               // Fades opacity in as the sun clears the gates. Intensity 0.55, sun.y 0.115 and
               // ratio 1.0 give gates of 0.5 and 1, so the opacity is 0.275; the result is capped
               // at 0.72.
               float gateFade = smoothGate(sunNow.y, 0.05F, 0.18F)
                                   * smoothGate(ratioNow, 0.1F, 0.3F);
               float opacity = Math.min(0.72F, Math.max(0.0F, configuredIntensity * gateFade));
               lastPublishedOpacity = opacity;
               binding.info.set(publishedWidth, publishedHeight, (float)camera.y, opacity);
            } else {
               // No camera for this apply: the enabled uniform is written as 0, but the sampler
               // stays bound.
               enabled = false;
            }
         } else if (binding.samplerTexture != null) {
            candidate.setSampler("TerrainHorizonSampler", null);
            binding.samplerTexture = null;
         }

         binding.enabled.set(enabled ? 1.0F : 0.0F);
      }
   }

   /**
    * Bindings are dropped and rebuilt by onRegisterShader; until then runtimeAllowed is false and
    * update() suspends builds.
    */
   public static void onShaderReload() {
      SHADER_BINDINGS.clear();
      shaderBindingsReady = false;
      active = false;
   }

   /**
    * The three invalidation hooks share invalidateDerivedStateLocked and differ only in when the
    * texture is freed: always on resource reload, when a shader pack is in use, or when the
    * options are off.
    */
   public static void onResourceReload() {
      synchronized (LOCK) {
         invalidateDerivedStateLocked(true);
      }
   }

   public static void onRendererOwnershipChanged() {
      synchronized (LOCK) {
         invalidateDerivedStateLocked(RendererCompat.isIrisShaderPackInUse());
      }
   }

   public static void onConfigChanged() {
      synchronized (LOCK) {
         invalidateDerivedStateLocked(!persistentOptionsEnabled());
      }
   }

   /**
    * Same reset as a level switch, but no level stays selected; the next chunk load or update
    * adopts one.
    */
   public static void onLevelUnload() {
      synchronized (LOCK) {
         HEIGHT_CHUNKS.clear();
         MISSING_CHUNKS.clear();
         cacheLevel = null;
         worldEpoch++;
         cacheRevision++;
         relevantCacheRevision++;
         requestedRevision++;
         publishedRevision = Long.MIN_VALUE;
         submittedRevision = Long.MIN_VALUE;
         fieldDirty = true;
         suspended = true;
         workBoundsValid = false;
         active = false;
         publishedMissingChunks = 0;
         publishLoggedForWorld = false;
         cancelQueuedBuildsLocked();
         releaseTextureLocked();
      }
   }

   /**
    * Reads state under LOCK; the build shows "working" while a task is scheduled or a request
    * waits.
    */
   public static String getDebugStats() {
      synchronized (LOCK) {
         String grid = publishedWidth > 0 ? publishedWidth + "x" + publishedHeight + "@" + publishedCellSize : "none";
         String job = !WORKER_SCHEDULED.get() && PENDING_BUILD.get() == null ? (fieldDirty ? "dirty" : "idle") : "working";
         Vector3f sun = SunShadowSystem.getSunDirection();
         float horizontal = (float)Math.sqrt(sun.x * sun.x + sun.z * sun.z);
         float ratio = sun.y > 0.0F ? Math.min(4.0F, horizontal / sun.y) : 4.0F;
         String gate = sun.y <= 0.05F ? "sunTooLow" : (ratio < 0.1F ? "sunTooHigh" : "-");
         return "active="
            + active
            + " grid="
            + grid
            + " build="
            + lastBuildMicros
            + "us rev="
            + publishedRevision
            + "/"
            + requestedRevision
            + " pending="
            + job
            + "/chunks:"
            + publishedMissingChunks
            + " cacheRev="
            + cacheRevision
            + " chunks="
            + HEIGHT_CHUNKS.size()
            + String.format(" sunY=%.3f ratio=%.2f opacity=%.3f off=%s", sun.y, ratio, lastPublishedOpacity, gate);
      }
   }

   /**
    * Extends the target grid upstream along the cast direction by maxSteps cells, so casters up to
    * the radius away still feed border cells. Example: cells of 2 and direction (2,1) give
    * stepWorld ≈ 4.47 and, for radius 134, maxSteps 30, so the work area reaches 60 cells further
    * back in x and 30 in z.
    */
   private static TerrainHorizonShadowSystem.BuildRequest snapshotBuildLocked(ClientLevel level, long revision, long epoch) {
      int dx = DIR_X[desiredAzimuthBin];
      int dz = DIR_Z[desiredAzimuthBin];
      float stepWorld = desiredCellSize * (float)Math.sqrt(dx * dx + dz * dz);
      int maxSteps = Math.max(1, (int)Math.ceil(desiredRadius / stepWorld));
      int targetCellX = Math.floorDiv(desiredOriginX, desiredCellSize);
      int targetCellZ = Math.floorDiv(desiredOriginZ, desiredCellSize);
      int sourceShiftX = dx * maxSteps;
      int sourceShiftZ = dz * maxSteps;
      int workMinCellX = Math.min(targetCellX, targetCellX - sourceShiftX);
      int workMinCellZ = Math.min(targetCellZ, targetCellZ - sourceShiftZ);
      int workMaxCellX = Math.max(targetCellX + desiredWidth, targetCellX + desiredWidth - sourceShiftX);
      int workMaxCellZ = Math.max(targetCellZ + desiredHeight, targetCellZ + desiredHeight - sourceShiftZ);
      int workWidth = workMaxCellX - workMinCellX;
      int workHeight = workMaxCellZ - workMinCellZ;
      // multiplyExact throws on overflow before any buffer is taken; update() catches the
      // exception.
      int count = Math.multiplyExact(workWidth, workHeight);
      short[] heights = acquireHeightBuffer(count);
      try {
         // Emptied on each snapshot so chunks missing last time are looked up again.
         MISSING_CHUNKS.clear();
         for (int wz = 0; wz < workHeight; wz++) {
            int worldZ = (workMinCellZ + wz) * desiredCellSize;
            int row = wz * workWidth;
            for (int wx = 0; wx < workWidth; wx++) {
               int worldX = (workMinCellX + wx) * desiredCellSize;
               // Each cell samples at its lower-corner block; sampleHeightLocked picks the mip
               // level that matches the cell size.
               heights[row + wx] = sampleHeightLocked(level, worldX, worldZ, desiredCellSize);
            }
         }

         // Stored in blocks, with inclusive maxima, for the overlap test in
         // invalidateIfRelevantLocked.
         workMinBlockX = workMinCellX * desiredCellSize;
         workMinBlockZ = workMinCellZ * desiredCellSize;
         workMaxBlockX = workMaxCellX * desiredCellSize - 1;
         workMaxBlockZ = workMaxCellZ * desiredCellSize - 1;
         workBoundsValid = true;
         // targetOffset locates the output grid inside the work grid. The missing-chunk count is
         // carried through for logging and debug stats.
         return new TerrainHorizonShadowSystem.BuildRequest(revision, epoch, relevantCacheRevision, desiredOriginX, desiredOriginZ, desiredWidth, desiredHeight, desiredCellSize, desiredRadius, desiredAzimuthBin, desiredRatioBin, level.getMinBuildHeight(), workWidth, workHeight, targetCellX - workMinCellX, targetCellZ - workMinCellZ, maxSteps, stepWorld, MISSING_CHUNKS.size(), heights);
      } catch (Throwable failure) {
         releaseHeightBuffer(heights);
         throw failure;
      }
   }

   /**
    * Returns the quarter-block height for one cell, or -32768 when the chunk is not loaded. A
    * chunk that is missing from the cache but loaded in the level is captured on the spot and
    * cached.
    */
   private static short sampleHeightLocked(ClientLevel level, int worldX, int worldZ, int cellSize) {
      int chunkX = worldX >> 4;
      int chunkZ = worldZ >> 4;
      long key = ChunkPos.asLong(chunkX, chunkZ);
      TerrainHorizonShadowSystem.HeightChunk chunk = HEIGHT_CHUNKS.get(key);
      if (chunk == null && MISSING_CHUNKS.contains(key)) {
         return -32768;
      } else {
         if (chunk == null) {
            LevelChunk loaded = ClientChunkAccess.getLoadedFullChunk(level, chunkX, chunkZ);
            if (loaded != null) {
               chunk = TerrainHorizonShadowSystem.HeightChunk.capture(loaded);
               HEIGHT_CHUNKS.put(key, chunk);
               cacheRevision++;
            }
         }

         if (chunk == null) {
            MISSING_CHUNKS.add(key);
            return -32768;
         } else {
            int localX = worldX & 15;
            int localZ = worldZ & 15;
            return (short)(
               switch (cellSize) {
                  case 1 -> chunk.height1(localX, localZ);
                  case 2 -> chunk.height2(localX >> 1, localZ >> 1);
                  case 4 -> chunk.height4(localX >> 2, localZ >> 2);
                  default -> {
                     int x4 = localX >> 2 & -2;
                     int z4 = localZ >> 2 & -2;
                     short highest = chunk.height4(x4, z4);
                     highest = maxHeight(highest, chunk.height4(x4 + 1, z4));
                     highest = maxHeight(highest, chunk.height4(x4, z4 + 1));
                     yield maxHeight(highest, chunk.height4(x4 + 1, z4 + 1));
                  }
               }
            );
         }
      }
   }

   /**
    * Maximum of two heights that treats -32768 as absent, so a missing side never wins.
    */
   private static short maxHeight(short first, short second) {
      if (first == -32768) {
         return second;
      } else if (second == -32768) {
         return first;
      } else {
         return first >= second ? first : second;
      }
   }

   /**
    * Replaces any waiting request and returns its buffer to the pool, so the worker sees only the
    * latest snapshot.
    */
   private static void submitLatest(TerrainHorizonShadowSystem.BuildRequest request) {
      TerrainHorizonShadowSystem.BuildRequest superseded = PENDING_BUILD.getAndSet(request);
      if (superseded != null) {
         releaseHeightBuffer(superseded.heights());
      }

      startWorkerIfNeeded();
   }

   /**
    * The CAS lets one task drain PENDING_BUILD. After the flag is cleared, the slot is checked
    * again to cover a request that arrived between the last empty poll and the reset.
    */
   private static void startWorkerIfNeeded() {
      if (WORKER_SCHEDULED.compareAndSet(false, true)) {
         HORIZON_WORKER.execute(() -> {
            try {
               TerrainHorizonShadowSystem.BuildRequest request;
               while ((request = PENDING_BUILD.getAndSet(null)) != null) {
                  try {
                     TerrainHorizonShadowSystem.BuildResult result = buildOnWorker(request);
                     // The result is kept only if it is still the requested revision in the same
                     // epoch; otherwise its pixels go straight back to the pool.
                     if (request.revision() == requestedRevision && request.worldEpoch() == worldEpoch) {
                        TerrainHorizonShadowSystem.BuildResult superseded = COMPLETED_BUILD.getAndSet(result);
                        if (superseded != null) {
                           releasePixelBuffer(superseded.pixels());
                        }
                     } else {
                        releasePixelBuffer(result.pixels());
                     }

                     // A success re-arms failure logging.
                     WORKER_FAILURE_LOGGED.set(false);
                  } catch (Throwable failure) {
                     workerFailedRevision = request.revision();
                     if (WORKER_FAILURE_LOGGED.compareAndSet(false, true)) {
                        LOGGER.error("[TerrainHorizon] Async horizon sweep failed", failure);
                     }
                  } finally {
                     // The worker owns the heights buffer once it is taken from the slot, and
                     // returns it whether or not the sweep succeeded.
                     releaseHeightBuffer(request.heights());
                  }
               }
            } finally {
               WORKER_SCHEDULED.set(false);
               if (PENDING_BUILD.get() != null) {
                  startWorkerIfNeeded();
               }
            }
         });
      }
   }

   /**
    * Pixels start at 0, so cells that get no caster stay zero, alpha included. A line starts at
    * every work cell whose predecessor one step back lies outside the work grid; since each cell
    * has one predecessor, each cell lies on exactly one line.
    */
   private static TerrainHorizonShadowSystem.BuildResult buildOnWorker(TerrainHorizonShadowSystem.BuildRequest request) {
      long started = System.nanoTime();
      int outputCount = Math.multiplyExact(request.width(), request.height());
      int[] pixels = acquirePixelBuffer(outputCount);
      Arrays.fill(pixels, 0, outputCount, 0);
      ensureWorkerDequeCapacity(request.workWidth() * request.workHeight());
      int dx = DIR_X[request.azimuthBin()];
      int dz = DIR_Z[request.azimuthBin()];
      // Height drop of the shadow ray per step, in quarter units: 1/ratio blocks per block
      // travelled. Example: stepWorld 4.47 and ratio 1.2 give ≈ 3.73 blocks, about 14.9 quarter
      // units per step.
      float ratio = request.ratioBin() * 0.2F;
      float risePerStepQ = request.stepWorld() / ratio * 4.0F;

      try {
         for (int startZ = 0; startZ < request.workHeight(); startZ++) {
            for (int startX = 0; startX < request.workWidth(); startX++) {
               int previousX = startX - dx;
               int previousZ = startZ - dz;
               if (previousX < 0 || previousX >= request.workWidth() || previousZ < 0 || previousZ >= request.workHeight()) {
                  sweepLine(request, pixels, startX, startZ, dx, dz, risePerStepQ);
               }
            }
         }

         long micros = (System.nanoTime() - started) / 1000L;
         return new TerrainHorizonShadowSystem.BuildResult(request.revision(), request.worldEpoch(), request.cacheRevision(), request.originX(), request.originZ(), request.width(), request.height(), request.cellSize(), request.azimuthBin(), request.ratioBin(), request.missingChunks(), micros, pixels);
      } catch (Throwable failure) {
         releasePixelBuffer(pixels);
         throw failure;
      }
   }

   /**
    * Walks one line from its start cell. Each caster is stored as height plus step × rise, so the
    * deque head minus the current step's rise is the highest shadow ray reaching this cell from
    * the last maxSteps cells. The cell is tested before it joins the deque, so it cannot shadow
    * itself.
    */
   private static void sweepLine(TerrainHorizonShadowSystem.BuildRequest request, int[] pixels, int startX, int startZ, int dx, int dz, float risePerStepQ) {
      // Sliding-window maximum over the last maxSteps casters, kept as a monotonic deque.
      int head = 0;
      int tail = 0;
      int step = 0;
      int x = startX;
      int z = startZ;
      short[] heights = request.heights();

      while (x >= 0 && x < request.workWidth() && z >= 0 && z < request.workHeight()) {
         short heightQ = heights[z * request.workWidth() + x];
         // A missing height empties the window, so shadows don't carry across unloaded chunks and
         // the missing cell gets no pixel.
         if (heightQ == -32768) {
            head = 0;
            tail = 0;
         } else {
            // Casters more than maxSteps behind lie beyond the radius and are popped from the
            // head.
            int oldest = step - request.maxSteps();

            while (head < tail && workerDequeIndices[head] < oldest) {
               head++;
            }

            int targetX = x - request.targetOffsetX();
            int targetZ = z - request.targetOffsetZ();
            if (head < tail && targetX >= 0 && targetX < request.width() && targetZ >= 0 && targetZ < request.height()) {
               float thresholdQ = workerDequeValues[head] - step * risePerStepQ;
               // The threshold is taken in quarter blocks above minBuildHeight plus 1, clamped to
               // 1..65535 so a written pixel never encodes 0, and split into red (low byte) and
               // green (high byte). Example: minBuildHeight -64 and thresholdQ 300 give 557, so
               // red is 45 and green is 2.
               int encoded = clamp(Math.round(thresholdQ) - request.minBuildHeight() * 4 + 1, 1, 65535);
               float casterDistance = (step - workerDequeIndices[head]) * request.stepWorld();
               // Softness grows with caster distance and cell size and is capped at 1.75. The
               // range 0.15..1.75 maps onto 0..255 in blue, since 159.375 = 255/1.6. Example:
               // distance 20 and stepWorld 1 give 0.47, which becomes byte 51.
               float softness = Math.min(1.75F, 0.18F + casterDistance * 0.012F + request.stepWorld() * 0.05F);
               int softnessByte = clamp(Math.round((softness - 0.15F) * 159.375F), 0, 255);
               // Alpha 255 marks a written pixel.
               pixels[targetZ * request.width() + targetX] = packRgba(encoded & 0xFF, encoded >>> 8 & 0xFF, softnessByte, 255);
            }

            float candidate = heightQ + step * risePerStepQ;

            // Casters whose offset value is no higher than the candidate's can never be the
            // maximum again, so the deque stays strictly decreasing from head to tail.
            while (tail > head && workerDequeValues[tail - 1] <= candidate) {
               tail--;
            }

            workerDequeValues[tail] = candidate;
            workerDequeIndices[tail] = step;
            tail++;
         }

         x += dx;
         z += dz;
         step++;
      }
   }

   /**
    * Takes at most one finished result. The match is checked before the upload to skip stale work,
    * and again after it, since LOCK is released during the upload. On failure the state is marked
    * dirty and submittedRevision is reset, so the next frame takes a new snapshot; the pixel
    * buffer is returned in every case.
    */
   private static void publishOneCompletedBuild(ClientLevel level) {
      TerrainHorizonShadowSystem.BuildResult result = COMPLETED_BUILD.getAndSet(null);
      if (result != null) {
         try {
            synchronized (LOCK) {
               if (!matchesDesiredLocked(result, level)) {
                  return;
               }
            }

            uploadPixels(result);
            boolean logPublication = false;
            synchronized (LOCK) {
               if (!matchesDesiredLocked(result, level)) {
                  active = false;
                  return;
               }

               publishedOriginX = result.originX();
               publishedOriginZ = result.originZ();
               publishedWidth = result.width();
               publishedHeight = result.height();
               publishedCellSize = result.cellSize();
               publishedAzimuthBin = result.azimuthBin();
               publishedRatioBin = result.ratioBin();
               publishedMissingChunks = result.missingChunks();
               lastBuildMicros = result.buildMicros();
               publishedRevision = result.revision();
               fieldDirty = false;
               active = true;
               uploadFailureLogged = false;
               if (!publishLoggedForWorld) {
                  publishLoggedForWorld = true;
                  logPublication = true;
               }
            }

            if (logPublication) {
               LOGGER.info("[TerrainHorizon] Published {}x{} grid, cell={} block, sunBin={}/{}, pendingChunks={}, workerBuild={} us", new Object[]{result.width(), result.height(), result.cellSize(), result.azimuthBin(), result.ratioBin(), result.missingChunks(), result.buildMicros()});
            }
         } catch (Throwable failure) {
            synchronized (LOCK) {
               active = false;
               fieldDirty = true;
               submittedRevision = Long.MIN_VALUE;
            }

            if (!uploadFailureLogged) {
               uploadFailureLogged = true;
               LOGGER.error("[TerrainHorizon] Render-thread texture upload failed", failure);
            }
         } finally {
            releasePixelBuffer(result.pixels());
         }
      }
   }

   /**
    * A result is publishable only if every stamp and grid parameter still equals the current
    * desired state and the runtime gate is open.
    */
   private static boolean matchesDesiredLocked(TerrainHorizonShadowSystem.BuildResult result, ClientLevel level) {
      return cacheLevel == level
         && result.worldEpoch() == worldEpoch
         && result.cacheRevision() == relevantCacheRevision
         && result.revision() == requestedRevision
         && result.originX() == desiredOriginX
         && result.originZ() == desiredOriginZ
         && result.width() == desiredWidth
         && result.height() == desiredHeight
         && result.cellSize() == desiredCellSize
         && result.azimuthBin() == desiredAzimuthBin
         && result.ratioBin() == desiredRatioBin
         && runtimeAllowed();
   }

   /**
    * Recreates the texture only when its size changes, clearing cached sampler bindings first so
    * prepareForApply binds the new one, then closes the old one. Filtering is nearest with no
    * mipmaps, so packed height bytes are not blended. Pixels are copied row-major into the
    * NativeImage and then uploaded.
    */
   private static void uploadPixels(TerrainHorizonShadowSystem.BuildResult result) {
      if (horizonTexture == null || textureWidth != result.width() || textureHeight != result.height()) {
         DynamicTexture previous = horizonTexture;
         horizonTexture = null;
         textureWidth = 0;
         textureHeight = 0;
         clearSamplerBindings();
         if (previous != null) {
            previous.close();
         }

         DynamicTexture created = new DynamicTexture(result.width(), result.height(), false);
         created.setFilter(false, false);
         horizonTexture = created;
         textureWidth = result.width();
         textureHeight = result.height();
      }

      NativeImage image = horizonTexture.getPixels();
      if (image == null) {
         throw new IllegalStateException("Terrain horizon texture has no pixels");
      } else {
         int count = result.width() * result.height();

         for (int i = 0; i < count; i++) {
            // setPixelRGBA takes the int with red in the lowest byte, which matches packRgba.
            image.setPixelRGBA(i % result.width(), i / result.width(), result.pixels()[i]);
         }

         horizonTexture.upload();
      }
   }

   private static void clearSamplerBindings() {
      for (TerrainHorizonShadowSystem.ShaderBinding binding : SHADER_BINDINGS.values()) {
         binding.samplerTexture = null;
      }
   }

   /**
    * All gates needed for the horizon pass: a bound shader, both options, the runtime toggle, the
    * vanilla terrain pipeline without a shader pack, and sun shadows enabled.
    */
   private static boolean runtimeAllowed() {
      return shaderBindingsReady
         && persistentOptionsEnabled()
         && !RuntimeToggles.DISABLE_SHADOWS
         && RendererCompat.canUseVanillaTerrainPipeline()
         && !RendererCompat.isIrisShaderPackInUse()
         && SunShadowSystem.areShadowsEnabled();
   }

   /**
    * Needs both the blob-shadow and the horizon option, with true passed to ClientConfig.safe as
    * the fallback for each.
    */
   private static boolean persistentOptionsEnabled() {
      return ClientConfig.safe(ClientConfig.ENABLE_BLOB_SHADOWS, true)
         && ClientConfig.safe(ClientConfig.ENABLE_TERRAIN_HORIZON_SHADOWS, true);
   }

   /**
    * Picks the direction vector with the largest dot product against (x, z), normalizing each
    * vector first; ties keep the lower index. Example: (1, 0) gives bin 0, and (0.7, 0.7) gives
    * bin 2, scoring 0.99 against 0.94 for (2,1).
    */
   private static int nearestDirectionBin(float x, float z) {
      int best = 0;
      float bestDot = -3.4028235E38F;

      for (int i = 0; i < 16; i++) {
         float inverseLength = (float)(1.0 / Math.sqrt(DIR_X[i] * DIR_X[i] + DIR_Z[i] * DIR_Z[i]));
         float dot = x * DIR_X[i] * inverseLength + z * DIR_Z[i] * inverseLength;
         if (dot > bestDot) {
            bestDot = dot;
            best = i;
         }
      }

      return best;
   }

   /**
    * Grows the arrays only and discards old contents, which need not survive because each sweep
    * starts with an empty deque.
    */
   private static void ensureWorkerDequeCapacity(int needed) {
      if (workerDequeValues.length < needed) {
         int capacity = growCapacity(needed);
         workerDequeValues = new float[capacity];
         workerDequeIndices = new int[capacity];
      }
   }

   /**
    * Takes the first pooled buffer that is large enough; smaller ones polled along the way are
    * dropped. The buffer may be longer than needed, and callers use only the first needed entries.
    */
   private static short[] acquireHeightBuffer(int needed) {
      short[] buffer;
      while ((buffer = HEIGHT_BUFFER_POOL.poll()) != null) {
         if (buffer.length >= needed) {
            return buffer;
         }
      }

      return new short[growCapacity(needed)];
   }

   private static void releaseHeightBuffer(short[] buffer) {
      if (buffer != null) {
         HEIGHT_BUFFER_POOL.offer(buffer);
      }
   }

   private static int[] acquirePixelBuffer(int needed) {
      int[] buffer;
      while ((buffer = PIXEL_BUFFER_POOL.poll()) != null) {
         if (buffer.length >= needed) {
            return buffer;
         }
      }

      return new int[growCapacity(needed)];
   }

   private static void releasePixelBuffer(int[] buffer) {
      if (buffer != null) {
         PIXEL_BUFFER_POOL.offer(buffer);
      }
   }

   /**
    * Returns the smallest power of two, at least 256, that is not below needed: 26000 gives 32768.
    * multiplyExact throws past 2^30.
    */
   private static int growCapacity(int needed) {
      int capacity;
      for (capacity = 256; capacity < needed; capacity = Math.multiplyExact(capacity, 2)) {
      }

      return capacity;
   }

   /**
    * Acts only if the failed revision is still the requested one. The marker is cleared only if
    * the worker has not recorded a newer failure in the meantime.
    */
   private static void discardFailedCurrentBuild() {
      long failed = workerFailedRevision;
      if (failed != Long.MIN_VALUE) {
         synchronized (LOCK) {
            if (failed == requestedRevision) {
               submittedRevision = Long.MIN_VALUE;
               fieldDirty = true;
               active = false;
            }

            if (workerFailedRevision == failed) {
               workerFailedRevision = Long.MIN_VALUE;
            }
         }
      }
   }

   private static void discardCompletedBuild() {
      TerrainHorizonShadowSystem.BuildResult result = COMPLETED_BUILD.getAndSet(null);
      if (result != null) {
         releasePixelBuffer(result.pixels());
      }
   }

   /**
    * active is cleared on every call, but the revision bump and cancellation happen only on the
    * transition into suspension. A finished result is dropped either way.
    */
   private static void suspendBuilds() {
      synchronized (LOCK) {
         active = false;
         if (!suspended) {
            suspended = true;
            markDirtyLocked();
            submittedRevision = Long.MIN_VALUE;
            cancelQueuedBuildsLocked();
         }
      }

      discardCompletedBuild();
   }

   /**
    * On leaving suspension, the revision is bumped and submittedRevision is reset, so update()
    * takes a fresh snapshot.
    */
   private static void resumeBuilds() {
      synchronized (LOCK) {
         if (suspended) {
            suspended = false;
            markDirtyLocked();
            submittedRevision = Long.MIN_VALUE;
         }
      }
   }

   /**
    * On a level change, clears the cache and all derived state. Zero width and -1 bins make
    * update() see a changed grid on its next pass.
    */
   private static void switchLevelLocked(ClientLevel level) {
      if (cacheLevel != level) {
         HEIGHT_CHUNKS.clear();
         MISSING_CHUNKS.clear();
         cacheLevel = level;
         worldEpoch++;
         cacheRevision++;
         relevantCacheRevision++;
         requestedRevision++;
         publishedRevision = Long.MIN_VALUE;
         submittedRevision = Long.MIN_VALUE;
         fieldDirty = true;
         suspended = true;
         desiredWidth = 0;
         desiredHeight = 0;
         desiredAzimuthBin = -1;
         desiredRatioBin = -1;
         workBoundsValid = false;
         active = false;
         publishedMissingChunks = 0;
         publishLoggedForWorld = false;
         cancelQueuedBuildsLocked();
         releaseTextureLocked();
      }
   }

   /**
    * Without known work bounds, any change counts. Otherwise only chunks whose 16x16 block box
    * overlaps the inclusive work area bump relevantCacheRevision.
    */
   private static void invalidateIfRelevantLocked(int chunkX, int chunkZ) {
      if (!workBoundsValid) {
         relevantCacheRevision++;
         markDirtyLocked();
      } else {
         int minX = chunkX << 4;
         int minZ = chunkZ << 4;
         int maxX = minX + 15;
         int maxZ = minZ + 15;
         if (maxX >= workMinBlockX && minX <= workMaxBlockX && maxZ >= workMinBlockZ && minZ <= workMaxBlockZ) {
            relevantCacheRevision++;
            markDirtyLocked();
         }
      }
   }

   private static void markDirty() {
      synchronized (LOCK) {
         markDirtyLocked();
      }
   }

   /**
    * Bumping requestedRevision makes the worker and matchesDesiredLocked refuse results stamped
    * with an older revision.
    */
   private static void markDirtyLocked() {
      fieldDirty = true;
      requestedRevision++;
   }

   /**
    * Forces a rebuild from scratch; the texture is freed only when asked.
    */
   private static void invalidateDerivedStateLocked(boolean releaseTexture) {
      markDirtyLocked();
      active = false;
      publishedRevision = Long.MIN_VALUE;
      submittedRevision = Long.MIN_VALUE;
      cancelQueuedBuildsLocked();
      if (releaseTexture) {
         releaseTextureLocked();
      }
   }

   /**
    * Empties both slots and returns their buffers. A sweep that is already running finishes, and
    * its result is dropped by the revision check.
    */
   private static void cancelQueuedBuildsLocked() {
      TerrainHorizonShadowSystem.BuildRequest pending = PENDING_BUILD.getAndSet(null);
      if (pending != null) {
         releaseHeightBuffer(pending.heights());
      }

      TerrainHorizonShadowSystem.BuildResult completed = COMPLETED_BUILD.getAndSet(null);
      if (completed != null) {
         releasePixelBuffer(completed.pixels());
      }
   }

   /**
    * The old texture is closed now when on the render thread, and otherwise deferred to it with
    * recordRenderCall.
    */
   private static void releaseTextureLocked() {
      DynamicTexture old = horizonTexture;
      horizonTexture = null;
      textureWidth = 0;
      textureHeight = 0;
      clearSamplerBindings();
      if (old != null) {
         if (RenderSystem.isOnRenderThread()) {
            old.close();
         } else {
            RenderSystem.recordRenderCall(old::close);
         }
      }
   }

   /**
    * Converts blocks to quarter blocks, clamped to ±32767: 65 becomes 260.
    */
   private static short encodeQuarterHeight(int height) {
      return (short)clamp(height * 4, -32767, 32767);
   }

   /**
    * Packs alpha, blue, green and red from the high byte to the low byte, each clamped to 0..255.
    */
   private static int packRgba(int red, int green, int blue, int alpha) {
      return clamp(alpha, 0, 255) << 24 | clamp(blue, 0, 255) << 16 | clamp(green, 0, 255) << 8 | clamp(red, 0, 255);
   }

   private static int clamp(int value, int minimum, int maximum) {
      return Math.max(minimum, Math.min(maximum, value));
   }

   /**
    * Snapshot handed to the worker. heights holds workWidth × workHeight entries, row-major, and
    * goes back to the pool after the sweep.
    */
   private record BuildRequest(
      long revision,
      long worldEpoch,
      long cacheRevision,
      int originX,
      int originZ,
      int width,
      int height,
      int cellSize,
      int radius,
      int azimuthBin,
      int ratioBin,
      int minBuildHeight,
      int workWidth,
      int workHeight,
      int targetOffsetX,
      int targetOffsetZ,
      int maxSteps,
      float stepWorld,
      int missingChunks,
      short[] heights
   ) {
   }

   /**
    * Worker output; pixels holds width × height packed colors and returns to the pool after upload
    * or discard.
    */
   private record BuildResult(
      long revision,
      long worldEpoch,
      long cacheRevision,
      int originX,
      int originZ,
      int width,
      int height,
      int cellSize,
      int azimuthBin,
      int ratioBin,
      int missingChunks,
      long buildMicros,
      int[] pixels
   ) {
   }

   /**
    * Per-chunk heights in quarter blocks: level1 holds the 16x16 columns, level2 the maxima of 2x2
    * columns, and level4 the maxima of 2x2 level2 cells, each covering 4x4 blocks. All three are
    * row-major by z.
    */
   private static final class HeightChunk {
      private final short[] level1 = new short[256];
      private final short[] level2 = new short[64];
      private final short[] level4 = new short[16];

      static TerrainHorizonShadowSystem.HeightChunk capture(LevelChunk chunk) {
         TerrainHorizonShadowSystem.HeightChunk result = new TerrainHorizonShadowSystem.HeightChunk();

         for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
               // The +1 puts each value one above getHeight for MOTION_BLOCKING, the same
               // reference onBlockStateChanged uses.
               result.level1[z * 16 + x] = TerrainHorizonShadowSystem.encodeQuarterHeight(chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) + 1);
            }
         }

         result.rebuildMips();
         return result;
      }

      short height1(int x, int z) {
         return this.level1[z * 16 + x];
      }

      short height2(int x, int z) {
         return this.level2[z * 8 + x];
      }

      short height4(int x, int z) {
         return this.level4[z * 4 + x];
      }

      /**
       * Example: column (5, 9) refreshes level2 cell (2, 4) and level4 cell (1, 2). level2 is
       * updated first because max4Cell reads it.
       */
      void updateColumn(int x, int z, short height) {
         this.level1[z * 16 + x] = height;
         int x2 = x >> 1;
         int z2 = z >> 1;
         this.level2[z2 * 8 + x2] = this.max2Cell(x2, z2);
         int x4 = x >> 2;
         int z4 = z >> 2;
         this.level4[z4 * 4 + x4] = this.max4Cell(x4, z4);
      }

      private void rebuildMips() {
         for (int z = 0; z < 8; z++) {
            for (int x = 0; x < 8; x++) {
               this.level2[z * 8 + x] = this.max2Cell(x, z);
            }
         }

         for (int z = 0; z < 4; z++) {
            for (int x = 0; x < 4; x++) {
               this.level4[z * 4 + x] = this.max4Cell(x, z);
            }
         }
      }

      private short max2Cell(int x, int z) {
         int baseX = x << 1;
         int baseZ = z << 1;
         short maximum = -32768;

         for (int dz = 0; dz < 2; dz++) {
            for (int dx = 0; dx < 2; dx++) {
               maximum = (short)Math.max(maximum, this.level1[(baseZ + dz) * 16 + baseX + dx]);
            }
         }

         return maximum;
      }

      /**
       * Reads level2, so it must run after level2 is current, as both callers ensure.
       */
      private short max4Cell(int x, int z) {
         int baseX = x << 1;
         int baseZ = z << 1;
         short maximum = -32768;

         for (int dz = 0; dz < 2; dz++) {
            for (int dx = 0; dx < 2; dx++) {
               maximum = (short)Math.max(maximum, this.level2[(baseZ + dz) * 8 + baseX + dx]);
            }
         }

         return maximum;
      }
   }

   /**
    * samplerTexture records which texture was last bound to this shader, so prepareForApply calls
    * setSampler only on change. clearSamplerBindings resets it when the texture is replaced.
    */
   private static final class ShaderBinding {
      final Uniform enabled;
      final Uniform grid;
      final Uniform info;
      DynamicTexture samplerTexture;

      ShaderBinding(Uniform enabled, Uniform grid, Uniform info) {
         this.enabled = enabled;
         this.grid = grid;
         this.info = info;
      }
   }
}
