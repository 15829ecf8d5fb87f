package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.ArrayDeque;

import net.mcreator.vrrwtreesandlandscape.client.instancing.compat.SurfaceNetBridge;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.mcreator.vrrwtreesandlandscape.client.instancing.util.ClientChunkAccess;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProceduralGrassRenderer {

	private static final Logger LOGGER = LoggerFactory.getLogger("ProceduralGrassRenderer");

	private static final long MAX_SCAN_NANOS = 150_000L;
	private static final int MAX_CHUNKS_PER_FRAME = 8;
	private static final int MAX_FRESH_CHUNKS_PER_FRAME = 8;
	private static final int MAX_CHUNKS_PER_RETRY_FRAME = 2;
	private static final int MAX_BACKGROUND_RETRIES_PER_FRAME = 2;
	private static final int MAX_VISITED_QUEUE_TOKENS_PER_FRAME = 64;

	private static final Long2ObjectOpenHashMap<GrassChunkEntry> CHUNK_CACHE = new Long2ObjectOpenHashMap<>();
	private static final LongArrayFIFOQueue SCAN_QUEUE = new LongArrayFIFOQueue();
	private static final LongArrayFIFOQueue SURFACE_RETRY_QUEUE = new LongArrayFIFOQueue();
	private static final LongArrayFIFOQueue ENTERING_CHUNK_QUEUE = new LongArrayFIFOQueue();
	private static final LongArrayFIFOQueue SURFACE_POST_FRAME_RETRY_QUEUE = new LongArrayFIFOQueue();
	private static final LongArrayFIFOQueue SURFACE_VISIBLE_RETRY_QUEUE = new LongArrayFIFOQueue();
	private static final LongArrayFIFOQueue SURFACE_UPGRADE_QUEUE = new LongArrayFIFOQueue();
	private static final LongOpenHashSet SURFACE_RETRY_KEYS = new LongOpenHashSet();
	private static final LongOpenHashSet SURFACE_URGENT_RETRY_KEYS = new LongOpenHashSet();
	private static final LongOpenHashSet SURFACE_VISIBLE_RETRY_KEYS = new LongOpenHashSet();
	private static final LongOpenHashSet ENTERING_CHUNK_KEYS = new LongOpenHashSet();
	private static final LongOpenHashSet QUEUED_CHUNKS = new LongOpenHashSet();
	private static final LongOpenHashSet FRAME_VISITED_QUEUE_KEYS = new LongOpenHashSet();
	private static final Long2ObjectOpenHashMap<PendingBlockScan> BLOCK_SCAN_TASKS = new Long2ObjectOpenHashMap<>();
	private static final Long2ByteOpenHashMap SURFACE_DEFER_COUNTS = new Long2ByteOpenHashMap();
	private static final Long2ByteOpenHashMap SCAN_FAILURE_COUNTS = new Long2ByteOpenHashMap();
	private static final Long2LongOpenHashMap SCAN_FAILURE_VERSIONS = new Long2LongOpenHashMap();
	private static final LongOpenHashSet RELIGHT_CHUNK_KEYS = new LongOpenHashSet();
	private static final ArrayDeque<GrassChunkEntry> SURFACE_WATCH_QUEUE = new ArrayDeque<>();
	private static int surfaceWatchCount;

	private enum SurfaceRetryPriority {
		NEAR,
		VISIBLE,
		BACKGROUND
	}

	private static int retryFairnessFrame;

	private static boolean processingScanQueue;

	private static boolean scanFailureLogged;

	private static int residentInstanceCount;
	private static int lastLoggedInstances = -1;

	private static void processScanQueue(Level level, Vec3 cam, Frustum frustum) {
		boolean profile = ProfilerCounters.isEnabled();
		long deadline = System.nanoTime() + MAX_SCAN_NANOS;
		promoteVisibleBackgroundRetries(level, cam, frustum, deadline);
		int scanned = 0;
		int examined = 0;
		int tokensVisited = 0;
		int enteringClaimed = 0;
		int deferredSurface = 0;
		boolean budgetStopped = false;
		int enteringRemaining = ENTERING_CHUNK_QUEUE.size();
		int mainRemaining = SCAN_QUEUE.size();
		int mainOwnersAtFrameStart = Math.max(0, QUEUED_CHUNKS.size() - SURFACE_RETRY_KEYS.size() - ENTERING_CHUNK_KEYS.size());
		int reservedMainSlots = Math.min(mainOwnersAtFrameStart, Math.max(0, MAX_FRESH_CHUNKS_PER_FRAME - MAX_CHUNKS_PER_RETRY_FRAME));
		int borrowedMainSlots = Math.max(0, MAX_FRESH_CHUNKS_PER_FRAME - MAX_CHUNKS_PER_RETRY_FRAME - reservedMainSlots);
		int nearTokensRemaining = SURFACE_RETRY_QUEUE.size();
		int visibleTokensRemaining = SURFACE_VISIBLE_RETRY_QUEUE.size();
		int upgradeTokensRemaining = SURFACE_UPGRADE_QUEUE.size();
		int nearJobsRemaining = MAX_CHUNKS_PER_RETRY_FRAME + borrowedMainSlots;
		int visibleJobsRemaining = 2;
		int upgradeJobsRemaining = MAX_BACKGROUND_RETRIES_PER_FRAME;
		boolean preferRetry = nearTokensRemaining > 0 && nearJobsRemaining > 0
				|| visibleTokensRemaining > 0 && visibleJobsRemaining > 0
				|| upgradeTokensRemaining > 0 && upgradeJobsRemaining > 0;
		boolean hasWork = enteringRemaining > 0 || mainRemaining > 0 || preferRetry
				|| !BLOCK_SCAN_TASKS.isEmpty();
		int scheduledRetryClass = retryFairnessFrame++ & 0b111;
		boolean restoreArrayBuffer = hasWork && !GL.getCapabilities().OpenGL45;
		int previousArrayBuffer = restoreArrayBuffer ? GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING) : 0;
		FRAME_VISITED_QUEUE_KEYS.clear();
		processingScanQueue = true;
		try {

		processPendingBlockScans(level, deadline, profile);

		while (scanned < MAX_FRESH_CHUNKS_PER_FRAME
				&& examined < MAX_CHUNKS_PER_FRAME
				&& tokensVisited < MAX_VISITED_QUEUE_TOKENS_PER_FRAME
				&& (enteringRemaining > 0
					|| mainRemaining > 0
					|| nearTokensRemaining > 0 && nearJobsRemaining > 0
					|| visibleTokensRemaining > 0 && visibleJobsRemaining > 0
					|| upgradeTokensRemaining > 0 && upgradeJobsRemaining > 0)) {
			if (System.nanoTime() >= deadline) {
				budgetStopped = true;
				break;
			}
			long key = 0L;
			SurfaceRetryPriority claimedRetryPriority = null;
			boolean nearAvailable = nearTokensRemaining > 0 && nearJobsRemaining > 0;
			boolean visibleAvailable = visibleTokensRemaining > 0 && visibleJobsRemaining > 0;
			boolean upgradeAvailable = upgradeTokensRemaining > 0 && upgradeJobsRemaining > 0;
			boolean retryAvailable = nearAvailable || visibleAvailable || upgradeAvailable;
			if (retryAvailable && (preferRetry || enteringRemaining == 0 && mainRemaining == 0)) {
				boolean reservedRetryLane = scheduledRetryClass == 0 && upgradeAvailable
						|| scheduledRetryClass == 4 && visibleAvailable;
				SurfaceRetryPriority retryPriority;
				if (scheduledRetryClass == 0 && upgradeAvailable) {
					retryPriority = SurfaceRetryPriority.BACKGROUND;
				} else if (scheduledRetryClass == 4 && visibleAvailable) {
					retryPriority = SurfaceRetryPriority.VISIBLE;
				} else if (nearAvailable) {
					retryPriority = SurfaceRetryPriority.NEAR;
				} else if (visibleAvailable) {
					retryPriority = SurfaceRetryPriority.VISIBLE;
				} else {
					retryPriority = SurfaceRetryPriority.BACKGROUND;
				}
				scheduledRetryClass = -1;
				int retryTokensRemaining;
				if (!reservedRetryLane) {
					retryTokensRemaining = 1;
				} else if (retryPriority == SurfaceRetryPriority.NEAR) {
					retryTokensRemaining = nearTokensRemaining;
				} else if (retryPriority == SurfaceRetryPriority.VISIBLE) {
					retryTokensRemaining = visibleTokensRemaining;
				} else {
					retryTokensRemaining = upgradeTokensRemaining;
				}
				boolean claimedRetry = false;
				while (retryTokensRemaining-- > 0) {
					if (retryPriority == SurfaceRetryPriority.NEAR) {
						key = SURFACE_RETRY_QUEUE.dequeueLong();
						nearTokensRemaining--;
					} else if (retryPriority == SurfaceRetryPriority.VISIBLE) {
						key = SURFACE_VISIBLE_RETRY_QUEUE.dequeueLong();
						visibleTokensRemaining--;
					} else {
						key = SURFACE_UPGRADE_QUEUE.dequeueLong();
						upgradeTokensRemaining--;
					}
					tokensVisited++;
					if (ownsSurfaceRetryLane(key, retryPriority)) {
						if (FRAME_VISITED_QUEUE_KEYS.add(key)) {
							claimSurfaceRetryLane(key, retryPriority);
							claimedRetryPriority = retryPriority;
							claimedRetry = true;
							break;
						}
						requeueVisitedSurfaceRetry(key, retryPriority);
					}
					if (!reservedRetryLane || tokensVisited >= MAX_VISITED_QUEUE_TOKENS_PER_FRAME) {
						break;
					}
					if (System.nanoTime() >= deadline) {
						budgetStopped = true;
						break;
					}
				}
				preferRetry = false;
				if (!claimedRetry) {
					continue;
				}
			} else if (enteringRemaining > 0) {
				key = ENTERING_CHUNK_QUEUE.dequeueLong();
				enteringRemaining--;
				tokensVisited++;
				preferRetry = true;
				if (!ENTERING_CHUNK_KEYS.contains(key)) {
					continue;
				}
				if (!QUEUED_CHUNKS.contains(key) || SURFACE_RETRY_KEYS.contains(key)) {
					ENTERING_CHUNK_KEYS.remove(key);
					continue;
				}
				if (!FRAME_VISITED_QUEUE_KEYS.add(key)) {
					ENTERING_CHUNK_QUEUE.enqueue(key);
					continue;
				}
				ENTERING_CHUNK_KEYS.remove(key);
				enteringClaimed++;
			} else {
				key = SCAN_QUEUE.dequeueLong();
				mainRemaining--;
				tokensVisited++;
				preferRetry = true;
				if (!QUEUED_CHUNKS.contains(key)
						|| SURFACE_RETRY_KEYS.contains(key)
						|| ENTERING_CHUNK_KEYS.contains(key)) {
					continue;
				}
				if (!FRAME_VISITED_QUEUE_KEYS.add(key)) {
					SCAN_QUEUE.enqueue(key);
					continue;
				}
			}
			if (!QUEUED_CHUNKS.remove(key)) {
				continue;
			}
			if (claimedRetryPriority == SurfaceRetryPriority.NEAR) {
				nearJobsRemaining--;
			} else if (claimedRetryPriority == SurfaceRetryPriority.VISIBLE) {
				visibleJobsRemaining--;
			} else if (claimedRetryPriority == SurfaceRetryPriority.BACKGROUND) {
				upgradeJobsRemaining--;
			}
			examined++;
			int cx = chunkX(key);
			int cz = chunkZ(key);

			LevelChunk chunk = isInsideCurrentWindow(cx, cz)
					? ClientChunkAccess.getLoadedFullChunk(level, cx, cz) : null;
			if (chunk == null) {
				// The cached entry stays in place; only the defer and failure state is dropped.
				SURFACE_DEFER_COUNTS.remove(key);
				clearScanFailureState(key);
				continue;
			}
			if (FrameConfigCache.grassSourceSurfaceNet
					&& SurfaceNetBridge.grassCellsAvailable()
					&& SurfaceNetBridge.getChunkGrassVersion(cx, cz) == 0L) {
				// No surface version yet: chunks outside the view wait as background retries,
				// visible chunks get up to two near retries before a fallback scan.
				Boolean smoothable = cachedSurfaceSectionSmoothability(chunk);
				if (smoothable == null || smoothable) {
					boolean retry = claimedRetryPriority == SurfaceRetryPriority.BACKGROUND;
					boolean visible = retry || grassChunkCanAffectCurrentView(chunk, cam, frustum);
					if (!visible && !retry) {
						queueSurfaceRetry(key, SurfaceRetryPriority.BACKGROUND);
						ProfilerCounters.inc("grass.queue.deferredOutsideFrustum");
						if (profile) {
							deferredSurface++;
						}
						continue;
					}
					if (!retry) {
						int deferCount = Byte.toUnsignedInt(SURFACE_DEFER_COUNTS.get(key));
						if (deferCount < 2) {
							SURFACE_DEFER_COUNTS.put(key, (byte) (deferCount + 1));
							queueSurfaceRetry(key, SurfaceRetryPriority.NEAR);
							ProfilerCounters.inc("grass.queue.deferredVisibleProducer");
							if (profile) {
								deferredSurface++;
							}
							continue;
						}
					} else {
						ProfilerCounters.inc("grass.queue.backgroundFallbackScans");
					}
				}
			}
			SURFACE_DEFER_COUNTS.remove(key);
			scanned++;
			long t0 = profile ? System.nanoTime() : 0L;
			long sourceVersion = 0L;
			try {
				boolean surfaceCellsReady = FrameConfigCache.grassSourceSurfaceNet
						&& SurfaceNetBridge.grassCellsAvailable();
				if (surfaceCellsReady) {
					sourceVersion = SurfaceNetBridge.getChunkGrassVersion(cx, cz);
				}
				resetScanFailureStateForVersion(key, sourceVersion);
				if (scanFailureRetryBlocked(key, sourceVersion)) {
					// Keep serving the installed entry while retries for this version are blocked.
					watchSurfaceEntry(CHUNK_CACHE.get(key));
					continue;
				}
				boolean relightRequested = RELIGHT_CHUNK_KEYS.contains(key);
				long buildStart = profile && sourceVersion != 0L ? System.nanoTime() : 0L;
				GrassChunkEntry entry = scanChunk(level, chunk, surfaceCellsReady, sourceVersion,
						relightRequested);
				if (profile && sourceVersion != 0L) {
					ProfilerCounters.addTime("grass.scan.surfaceNet", System.nanoTime() - buildStart);
					ProfilerCounters.inc("grass.scan.surfaceNetJobs");
				}
				if (entry == null) continue;
				if (!installChunkEntry(key, entry)) {
					// Keep the previous entry and retry with near priority.
					queueSurfaceRetry(key, SurfaceRetryPriority.NEAR);
					watchSurfaceEntry(CHUNK_CACHE.get(key));
				} else {
					RELIGHT_CHUNK_KEYS.remove(key);
					clearScanFailureState(key);
				}
			} catch (RuntimeException ex) {
				// A failed chunk scan must not stop later queued chunks.
				GrassChunkEntry previous = CHUNK_CACHE.get(key);
				if (previous == null) {
					// Track an empty entry so the chunk can still take part in surface upgrades.
					previous = GrassChunkEntry.empty(cx, cz);
					previous.surfaceUpgradeCandidate = FrameConfigCache.grassSourceSurfaceNet
							&& SurfaceNetBridge.grassCellsAvailable();
					CHUNK_CACHE.put(key, previous);
				}
				watchSurfaceEntry(previous);
				int failureCount = Byte.toUnsignedInt(SCAN_FAILURE_COUNTS.get(key)) + 1;
				SCAN_FAILURE_COUNTS.put(key, (byte) failureCount);
				SCAN_FAILURE_VERSIONS.put(key, sourceVersion);
				if (failureCount <= 4) {
					// Retry the first few failures with near priority.
					queueSurfaceRetry(key, SurfaceRetryPriority.NEAR);
					ProfilerCounters.inc("grass.scanFailureRetries");
				}
				if (!scanFailureLogged) {
					scanFailureLogged = true;
					LOGGER.error("[Grass] Client-chunk surface scan failed", ex);
				}
			} finally {
				if (profile) {
					ProfilerCounters.addTime("grass.chunkScanUpload", System.nanoTime() - t0);
				}
			}
		}
		boolean remainingWork = enteringRemaining > 0 || mainRemaining > 0
				|| nearTokensRemaining > 0 && nearJobsRemaining > 0
				|| visibleTokensRemaining > 0 && visibleJobsRemaining > 0
				|| upgradeTokensRemaining > 0 && upgradeJobsRemaining > 0
				|| !BLOCK_SCAN_TASKS.isEmpty();
		if (remainingWork && (tokensVisited >= MAX_VISITED_QUEUE_TOKENS_PER_FRAME
				|| examined >= MAX_CHUNKS_PER_FRAME || scanned >= MAX_FRESH_CHUNKS_PER_FRAME)) {
			budgetStopped = true;
		}

		if (QUEUED_CHUNKS.isEmpty() && residentInstanceCount != lastLoggedInstances) {
			lastLoggedInstances = residentInstanceCount;
			LOGGER.debug("[Grass] stable patches={}, cachedChunks={}, gpuBytes={}",
					residentInstanceCount, CHUNK_CACHE.size(), residentInstanceCount * 16L);
		}
		} finally {
			processingScanQueue = false;
			while (!SURFACE_POST_FRAME_RETRY_QUEUE.isEmpty()) {
				SURFACE_RETRY_QUEUE.enqueue(SURFACE_POST_FRAME_RETRY_QUEUE.dequeueLong());
			}
			if (restoreArrayBuffer) {
				GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, previousArrayBuffer);
			}
			if (profile) {
				ProfilerCounters.add("grass.queue.tokensVisited", tokensVisited);
				ProfilerCounters.add("grass.queue.examined", examined);
				ProfilerCounters.add("grass.queue.enteringClaimed", enteringClaimed);
				ProfilerCounters.add("grass.queue.discardedPhysicalTokens", Math.max(0, tokensVisited - examined));
				ProfilerCounters.add("grass.queue.scanned", scanned);
				ProfilerCounters.add("grass.queue.deferredSurface", deferredSurface);
				ProfilerCounters.add("grass.queue.skipped", Math.max(0, examined - scanned - deferredSurface));
				if (budgetStopped) ProfilerCounters.inc("grass.queue.budgetStops");
				ProfilerCounters.set("gauge.grass.scanQueue", QUEUED_CHUNKS.size());
				ProfilerCounters.set("gauge.grass.scanMainTokens", SCAN_QUEUE.size());
				ProfilerCounters.set("gauge.grass.enteringOwners", ENTERING_CHUNK_KEYS.size());
				ProfilerCounters.set("gauge.grass.enteringPhysicalTokens", ENTERING_CHUNK_QUEUE.size());
				ProfilerCounters.set("gauge.grass.surfaceRetryQueue", SURFACE_RETRY_KEYS.size());
				ProfilerCounters.set("gauge.grass.surfaceUrgentRetry", SURFACE_URGENT_RETRY_KEYS.size());
				ProfilerCounters.set("gauge.grass.surfaceVisibleRetry", SURFACE_VISIBLE_RETRY_KEYS.size());
				ProfilerCounters.set("gauge.grass.surfaceUpgradeTokens", SURFACE_UPGRADE_QUEUE.size());
				ProfilerCounters.set("gauge.grass.surfaceWatch", surfaceWatchCount);
				ProfilerCounters.set("gauge.grass.surfaceWatchTokens", SURFACE_WATCH_QUEUE.size());
				ProfilerCounters.set("gauge.grass.cachedChunks", CHUNK_CACHE.size());
				ProfilerCounters.set("gauge.grass.blockScanTasks", BLOCK_SCAN_TASKS.size());
			}
		}
	}
}
