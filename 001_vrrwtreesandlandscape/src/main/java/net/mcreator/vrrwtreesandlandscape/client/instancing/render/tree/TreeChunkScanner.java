/*
 * Finds tree marker blocks in loaded client chunks, a little each tick, and publishes them as tree
 * registrations to TreePositionRegistry. queueChunkScan and requestRescan give a chunk key a
 * ScanGeneration token and a PendingScan. tick() promotes the best-ranked pending entries into at
 * most 12 ScanCursors. Each cursor samples only the sections whose palette may hold a marker, then
 * resolves wood types, and commitCursor rechecks live block states before publishing and marking
 * the chunk scanned. All collections sit behind STATE_LOCK, and a work item counts only while its
 * generation is the same object mapped in scanGenerations. Direct marker notifications and a
 * spiral recovery sweep feed the same registry through separate paths.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.vrrwtreesandlandscape.block.TreeMarkerBlock;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.mcreator.vrrwtreesandlandscape.client.instancing.util.ClientChunkAccess;
import net.mcreator.vrrwtreesandlandscape.init.CustomBlocks;
import net.mcreator.vrrwtreesandlandscape.world.tree.TreeWoodType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lightweight block-level tree discovery with a generation-based lifecycle.
 *
 * <p>
 * Completed chunk generations are authoritative until the loaded chunk is
 * unloaded. Failed work is retried through a newer generation with capped
 * backoff while the chunk remains loaded. Queued work and pending marker
 * registrations are bounded. Camera motion and teleports reprioritize or
 * drop work, and dropped work is revisited through a loaded-chunk recovery sweep.
 */
public final class TreeChunkScanner {

    private static final Logger LOGGER = LoggerFactory.getLogger("TreeChunkScanner");

    /**
     * Cells in one 16x16x16 section, 4096. It is also the most block samples any single cursor
     * gets in one tick.
     */
    private static final int BLOCKS_PER_SECTION = 16 * 16 * 16;
    private static final int BASE_BLOCK_SAMPLES_PER_TICK = BLOCKS_PER_SECTION;
    /**
     * Twelve sections' worth, 49152 samples, which matches the largest desiredSections value
     * chosen in tick().
     */
    private static final int MAX_BLOCK_SAMPLES_PER_TICK = BASE_BLOCK_SAMPLES_PER_TICK * 12;
    /**
     * 2048 marker-resolution steps per tick, shared out across the active cursors.
     */
    private static final int CPU_STEPS_PER_TICK = BASE_BLOCK_SAMPLES_PER_TICK / 2;
    /**
     * Whole-tick wall-clock budget of 1 ms, measured from the start of tick().
     */
    private static final long SCAN_TIME_BUDGET_NANOS = 1_000_000L;
    /**
     * The first recovery pass in tick() may run for at most 75 µs, so scanning still gets most of
     * the budget.
     */
    private static final long RECOVERY_RESERVED_NANOS = 75_000L;
    private static final int MAX_ACTIVE_SCANS = 12;
    /**
     * When this many scans are pending, enqueueGenerationLocked refuses new ones, counts a
     * deferral and requests a recovery sweep instead.
     */
    private static final int MAX_PENDING_SCANS = 512;
    /**
     * Once this many positions are waiting, a new position makes its whole chunk rescan instead of
     * growing the map.
     */
    private static final int MAX_PENDING_DIRECT_MARKERS = 512;
    private static final int MAX_DIRECT_MARKERS_PER_TICK = 64;
    /**
     * Each recoverLoadedChunks call probes at most this many spiral cells, and tick() calls it
     * twice.
     */
    private static final int RECOVERY_PROBES_PER_TICK = 64;
    /**
     * In the block phase the deadline is read only once every 256 samples, which keeps
     * System.nanoTime calls rare.
     */
    private static final int BLOCK_TIME_CHECK_INTERVAL = 256;
    private static final int POST_SCAN_TIME_CHECK_INTERVAL = 8;
    /**
     * A focus move of more than 4 chunks on either axis counts as a teleport. Active scans within
     * 4 chunks of the new centre survive it.
     */
    private static final int TELEPORT_REPRIORITIZE_CHUNKS = 4;
    /**
     * Ordinary movement trims pending scans down to 512 - 16 = 496, and a teleport trims them to
     * 512 - 128 = 384.
     */
    private static final int MOVEMENT_PENDING_RESERVE = 16;
    private static final int TELEPORT_PENDING_RESERVE = MAX_PENDING_SCANS / 4;
    /**
     * Retry delay starts at 4 ticks and doubles per attempt. It is capped at 200 ticks (see
     * retryDelayTicks).
     */
    private static final int INITIAL_RETRY_BACKOFF_TICKS = 4;
    private static final int MAX_RETRY_BACKOFF_TICKS = 200;
    /**
     * Defensive per-chunk caps. Hitting one sets resultLimitReached, and commitCursor then logs a
     * warning.
     */
    private static final int MAX_MARKERS_PER_CHUNK = 512;
    private static final int MAX_TREE_RESULTS_PER_CHUNK = 512;

    /**
     * Guards every collection below and the recovery and focus fields. Callers hold it only
     * briefly and do chunk lookups outside it where possible.
     */
    private static final Object STATE_LOCK = new Object();
    /**
     * Chunk keys (ChunkPos.toLong) whose scan was committed or that were found marker-free.
     * Recovery and fresh enqueues skip them until unload, rescan, failure or clear removes them.
     */
    private static final Set<Long> scannedChunks = new HashSet<>();
    /**
     * Current generation per chunk key. Pending and active work is honoured only while its
     * generation is identical (==) to this entry, so replacing or removing it silently invalidates
     * older work.
     */
    private static final Map<Long, ScanGeneration> scanGenerations = new HashMap<>();
    /**
     * Waiting scans keyed by chunk. Insertion order does not decide promotion, because
     * takeBestPendingScansLocked ranks them by camera score.
     */
    private static final LinkedHashMap<Long, PendingScan> pendingScans = new LinkedHashMap<>();
    private static final LinkedHashMap<Long, ScanCursor> activeScans = new LinkedHashMap<>();
    /**
     * Direct marker positions mapped to the scannerTick from which they may be processed.
     */
    private static final LinkedHashMap<BlockPos, Long> pendingMarkerRegistrations = new LinkedHashMap<>();

    /**
     * Identity token for one scan attempt on a chunk. retryAttempt drives the retry backoff and is
     * capped at 30 when a replacement is made.
     */
    private static final class ScanGeneration {
        final int retryAttempt;

        ScanGeneration(int retryAttempt) {
            this.retryAttempt = retryAttempt;
        }
    }

    /**
     * eligibleTick holds a scan back from promotion until scannerTick reaches it, which is how
     * retry backoff is applied.
     */
    private record PendingScan(ChunkPos chunkPos, ScanGeneration generation, long eligibleTick) {}

    /**
     * Lower score means promoted sooner. It is squared horizontal distance, biased by view
     * direction.
     */
    private record RankedPending(long key, PendingScan scan, double score) {}

    /**
     * BLOCKS samples cells, MARKERS resolves each collected marker to a registration, and
     * READY_TO_COMMIT waits for commitCursor to publish.
     */
    private enum ScanPhase {
        BLOCKS,
        MARKERS,
        READY_TO_COMMIT
    }

    /**
     * Scan-time result. commitCursor may override the wood type and variant from the live block
     * state.
     */
    private record TreeRegistration(BlockPos pos, String woodType, int variantId) {}

    /**
     * Amounts one process() call consumed, subtracted from the tick's remaining budgets.
     */
    private record WorkUsage(int blockSamples, int cpuSteps) {}

    /**
     * Resumable scan state for one chunk generation. It keeps the chunk object it started on, so
     * commitCursor can refuse to publish if a different chunk object is now loaded at that
     * position.
     */
    private static final class ScanCursor {
        final Level level;
        final LevelChunk chunk;
        final ChunkPos chunkPos;
        final long packed;
        final ScanGeneration generation;
        final int baseX;
        final int baseZ;
        final LevelChunkSection[] sections;
        final Block treeMarkerBlock;
        /**
         * scanPos is overwritten for every sampled cell, and lookupPos is reused for the wood-type
         * probes above markers.
         */
        final BlockPos.MutableBlockPos scanPos = new BlockPos.MutableBlockPos();
        final BlockPos.MutableBlockPos lookupPos = new BlockPos.MutableBlockPos();
        /**
         * Insertion-ordered, so markers are resolved in scan order. Keys must be immutable copies
         * of scanPos.
         */
        final Map<BlockPos, Integer> foundMarkers = new LinkedHashMap<>();
        final List<TreeRegistration> registrations = new ArrayList<>();
        ScanPhase phase = ScanPhase.BLOCKS;
        /**
         * sectionIndex indexes sections, and sectionCellIndex runs 0..4096 within currentSection.
         * Together they let sampling resume exactly where the last tick stopped.
         */
        int sectionIndex;
        int sectionCellIndex;
        int sectionBaseY;
        LevelChunkSection currentSection;
        /**
         * Set when either the marker cap or the registration cap is hit. Extra markers are then
         * dropped, not queued.
         */
        boolean resultLimitReached;
        int registeredTreeCount;
        /**
         * Created when the cursor enters MARKERS and consumed one entry per processOneMarker call.
         */
        Iterator<Map.Entry<BlockPos, Integer>> markerIterator;

        ScanCursor(Level level, LevelChunk chunk, ChunkPos chunkPos, ScanGeneration generation) {
            this.level = level;
            this.chunk = chunk;
            this.chunkPos = chunkPos;
            this.packed = chunkPos.toLong();
            this.generation = generation;
            // Block origin of the chunk. For example, chunk x = -3 gives -3 << 4 = -48.
            this.baseX = chunkPos.x << 4;
            this.baseZ = chunkPos.z << 4;
            this.sections = chunk.getSections();
            this.treeMarkerBlock = CustomBlocks.TREE_MARKER.get();
        }

        /**
         * Spends up to blockBudget samples in BLOCKS and then up to cpuBudget steps in MARKERS,
         * both cut short by the deadline. A single call can move from sampling through to
         * READY_TO_COMMIT.
         */
        WorkUsage process(int blockBudget, int cpuBudget, long deadlineNanos) {
            int sampled = 0;
            // The deadline is consulted only when sampled is a positive multiple of 256. A call
            // therefore always samples up to min(blockBudget, 256) cells before time can stop it.
            while (phase == ScanPhase.BLOCKS
                    && sampled < blockBudget
                    && (sampled <= 0 || sampled % BLOCK_TIME_CHECK_INTERVAL != 0 || System.nanoTime() < deadlineNanos)) {
                // Skip forward to the next section whose palette may contain the marker. Sections
                // that fail the test cost no samples at all.
                if (currentSection == null) {
                    while (sectionIndex < sections.length) {
                        final LevelChunkSection candidate = sections[sectionIndex];
                        if (candidate != null && candidate.maybeHas(state -> state.getBlock() == treeMarkerBlock)) {
                            currentSection = candidate;
                            sectionCellIndex = 0;
                            // Section index to section Y, then times 16 for the block Y base of
                            // the section.
                            sectionBaseY = chunk.getSectionYFromSectionIndex(sectionIndex) << 4;
                            break;
                        }
                        sectionIndex++;
                    }
                    // No candidate section remains, so sampling ends and the cursor moves to
                    // marker resolution or straight to commit.
                    if (currentSection == null) {
                        preparePostScan();
                        break;
                    }
                }

                // The cell index packs x into bits 0-3, z into bits 4-7 and y into bits 8-11. For
                // example, 291 (0x123) decodes to x=3, z=2, y=1.
                final int packedCell = sectionCellIndex++;
                final int localX = packedCell & 15;
                final int localZ = (packedCell >>> 4) & 15;
                final int localY = (packedCell >>> 8) & 15;
                scanPos.set(baseX + localX, sectionBaseY + localY, baseZ + localZ);
                final BlockState state = currentSection.getBlockState(localX, localY, localZ);
                sampled++;
                collectState(state);
                // After all 4096 cells the section is released, so the next iteration searches for
                // the next candidate section.
                if (sectionCellIndex >= BLOCKS_PER_SECTION) {
                    currentSection = null;
                    sectionIndex++;
                }
            }
            // Handles a last section that finished exactly as the loop ended, so the phase change
            // and marker resolution can happen in this same call.
            if (phase == ScanPhase.BLOCKS && currentSection == null && sectionIndex >= sections.length) {
                preparePostScan();
            }

            // Resolve found markers into registrations within the CPU step budget.
            int cpuSteps = 0;
            // Same sparse deadline check as the block loop, here every 8 steps. With a cpuBudget
            // of 0 no marker progress is made this tick.
            while (phase != ScanPhase.BLOCKS
                    && phase != ScanPhase.READY_TO_COMMIT
                    && cpuSteps < cpuBudget
                    && (cpuSteps <= 0 || cpuSteps % POST_SCAN_TIME_CHECK_INTERVAL != 0 || System.nanoTime() < deadlineNanos)) {
                // Each resolved marker costs one step. The call that finds the iterator exhausted
                // costs 0 but switches the phase, which ends the loop.
                final int markerCost = switch (phase) {
                    case MARKERS -> processOneMarker();
                    default -> 0;
                };
                cpuSteps += markerCost;
            }
            return new WorkUsage(sampled, cpuSteps);
        }

        /**
         * Records only marker blocks. After 512 markers further ones are dropped and the limit
         * flag is set.
         */
        private void collectState(BlockState state) {
            final Block block = state.getBlock();
            if (block != treeMarkerBlock) return;

            if (foundMarkers.size() >= MAX_MARKERS_PER_CHUNK) {
                resultLimitReached = true;
                return;
            }

            // Markers without a VARIANT property default to variant 0.
            final int variantId = state.hasProperty(TreeMarkerBlock.VARIANT)
                    ? state.getValue(TreeMarkerBlock.VARIANT)
                    : 0;
            // The scanner reuses one mutable position for the whole cursor,
            // so stored marker keys must be immutable copies.
            foundMarkers.put(scanPos.immutable(), variantId);
        }

        /**
         * With no markers found the cursor skips MARKERS and becomes ready to commit an empty
         * result.
         */
        private void preparePostScan() {
            if (!foundMarkers.isEmpty()) {
                markerIterator = foundMarkers.entrySet().iterator();
                phase = ScanPhase.MARKERS;
            } else {
                phase = ScanPhase.READY_TO_COMMIT;
            }
        }

        /**
         * Resolves a single marker per call so the CPU budget can stop between markers and resume
         * next tick.
         */
        private int processOneMarker() {
            if (!markerIterator.hasNext()) {
                phase = ScanPhase.READY_TO_COMMIT;
                return 0;
            }
            final Map.Entry<BlockPos, Integer> marker = markerIterator.next();
            if (registrations.size() >= MAX_TREE_RESULTS_PER_CHUNK) {
                resultLimitReached = true;
                phase = ScanPhase.READY_TO_COMMIT;
                return 1;
            }
            final BlockPos pos = marker.getKey();
            // Wood type comes from the live marker state when it is a collision-schema marker
            // carrying WOOD_TYPE. Otherwise it comes from the segment blocks stacked above it.
            final BlockState markerState = chunk.getBlockState(pos);
            final String woodType = markerState.hasProperty(TreeMarkerBlock.COLLISION_SCHEMA)
                    && markerState.getValue(TreeMarkerBlock.COLLISION_SCHEMA)
                    && markerState.hasProperty(TreeMarkerBlock.WOOD_TYPE)
                    ? markerState.getValue(TreeMarkerBlock.WOOD_TYPE).getSerializedName()
                    : detectWoodTypeNearMarker(pos);
            registrations.add(new TreeRegistration(pos, woodType, marker.getValue()));

            return 1;
        }

        private String detectWoodTypeNearMarker(BlockPos markerPos) {
            return TreeChunkScanner.detectWoodTypeNearMarker(level, markerPos, lookupPos);
        }
    }

    /**
     * Read without the lock by every public entry point. While false they all return at once, but
     * existing state is kept.
     */
    private static volatile boolean enabled = true;

    /**
     * SEGMENT_WOOD_TYPE is filled on the first tick() and then left alone.
     */
    private static boolean blockMapsInitialized;
    private static boolean warnedWrongThread;
    /**
     * Counts tick() calls since the last clear(). eligibleTick values and direct-marker delays are
     * measured against it.
     */
    private static long scannerTick;

    /**
     * recoveryRequired means a sweep is in progress. recoveryFollowupRequired means another sweep
     * must follow once it completes.
     */
    private static boolean recoveryRequired;
    private static boolean recoveryFollowupRequired;
    /**
     * Bumped for every new or restarted sweep. A running recovery pass compares it to detect that
     * it was superseded.
     */
    private static long recoveryRequestEpoch;
    /**
     * Next spiral index to probe in the current sweep.
     */
    private static int recoveryCursor;
    /**
     * Sweep anchor and radius. MIN_VALUE and -1 mean unanchored, so the next pass anchors on the
     * player's current chunk.
     */
    private static int recoveryCenterX = Integer.MIN_VALUE;
    private static int recoveryCenterZ = Integer.MIN_VALUE;
    private static int recoveryRadius = -1;
    /**
     * Player chunk at the previous movement check. MIN_VALUE means no focus has been recorded yet.
     */
    private static int lastFocusChunkX = Integer.MIN_VALUE;
    private static int lastFocusChunkZ = Integer.MIN_VALUE;

    private static int treesFoundTotal;
    /**
     * Scans dropped by trimming or by a full pending queue. Shown only in debug stats.
     */
    private static long backlogDeferrals;

    /**
     * Maps a tree segment block to the wood type name used when a marker carries no wood type
     * itself. Identity map because blocks are singletons.
     */
    private static final Map<Block, String> SEGMENT_WOOD_TYPE = new IdentityHashMap<>();

    private TreeChunkScanner() {}

    /** Schedule a fresh scan for a chunk that is not already tracked. */
    public static void queueChunkScan(ChunkPos chunkPos) {
        // Does nothing if the chunk is already scanned or already has a generation, so repeated
        // calls do not duplicate work.
        if (!enabled || chunkPos == null) return;
        synchronized (STATE_LOCK) {
            enqueueFreshScanLocked(chunkPos, scannerTick);
        }
    }

    /**
     * Queue a loaded chunk. On the client thread, chunks whose sections cannot
     * contain a marker are marked scanned instead of being queued.
     */
    public static void queueChunkScan(LevelChunk chunk) {
        if (!enabled || chunk == null) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        // Off the client thread the section palette test is skipped and the chunk is queued by
        // position only.
        if (!mc.isSameThread()) {
            queueChunkScan(chunk.getPos());
            return;
        }

        final ChunkPos chunkPos = chunk.getPos();
        // If no section's palette can contain a marker, the chunk is recorded as scanned without
        // ever being queued.
        if (chunkMayContainTreeMarker(chunk)) {
            queueChunkScan(chunkPos);
            return;
        }
        synchronized (STATE_LOCK) {
            markMarkerFreeChunkScannedLocked(chunkPos);
        }
    }

    /** Invalidate an existing generation and schedule a replacement from the current loaded chunk. */
    public static void requestRescan(ChunkPos chunkPos) {
        // Drops any pending, active or completed state for the chunk and queues a new generation
        // eligible at once. If the queue is full the new generation is discarded and a recovery
        // sweep requested.
        if (!enabled || chunkPos == null) return;
        synchronized (STATE_LOCK) {
            forceFreshScanLocked(chunkPos, scannerTick);
        }
    }

    /**
     * Request a bounded sweep of loaded chunks.
     *
     * <p>Individual completed generations remain authoritative after the sweep
     * finishes, but missing or overflow-deferred chunks will be rediscovered
     * over subsequent ticks without requiring a chunk unload/reload.
     */
    public static void requestLoadedChunkRecovery() {
        // Unlike a plain request, this restarts the sweep even while one is running, and it
        // re-anchors on the player.
        if (!enabled) {
            return;
        }
        synchronized (STATE_LOCK) {
            restartRecoveryLocked();
        }
    }

    /** Queue a bounded, debounced direct registration independent of chunk completion. */
    public static void queueMarkerRegistration(BlockPos markerPos) {
        if (!enabled || markerPos == null) return;
        final BlockPos immutable = markerPos.immutable();
        synchronized (STATE_LOCK) {
            // Only a position not already waiting counts against the cap. Rescheduling an existing
            // one is always allowed.
            if (pendingMarkerRegistrations.size() >= MAX_PENDING_DIRECT_MARKERS
                    && !pendingMarkerRegistrations.containsKey(immutable)) {
                // Fall back to the authoritative chunk path instead of storing
                // an unbounded number of independent marker positions.
                forceFreshScanLocked(new ChunkPos(immutable), scannerTick + 1L);
                return;
            }
            // Delay by one tick so repeated updates for the same position collapse.
            pendingMarkerRegistrations.put(immutable, scannerTick + 1L);
        }
    }

    /** Incremental scan and registration step. */
    public static void tick() {
        // Runs once per client tick in a fixed order: recovery (time-capped), direct markers,
        // movement trimming, promotion, cursor processing, promotion again, then recovery with the
        // rest of the budget.
        if (!enabled) return;
        final Minecraft mc = Minecraft.getInstance();
        final Level level = mc.level;
        if (level == null) return;
        // Reports the wrong-thread call only once, then skips quietly on later calls.
        if (!mc.isSameThread()) {
            if (!warnedWrongThread) {
                warnedWrongThread = true;
                LOGGER.error("[TreeChunkScanner] tick() called off the client thread; scan skipped");
            }
            return;
        }

        final long scanStart = System.nanoTime();
        final long deadline = scanStart + SCAN_TIME_BUDGET_NANOS;
        // Incremented first, so positions and retries scheduled for scannerTick + 1 during the
        // previous tick are due now.
        scannerTick++;
        // Must run before any wood-type detection, which reads SEGMENT_WOOD_TYPE.
        ensureBlockMaps();
        recoverLoadedChunks(mc, level, Math.min(deadline, scanStart + RECOVERY_RESERVED_NANOS));
        processDirectMarkerRegistrations(level, deadline);
        reprioritizeForCameraMovement(mc);
        promotePendingScans(level, deadline);

        // Cursors are copied out so they can be processed without holding the lock.
        final List<ScanCursor> cursors;
        synchronized (STATE_LOCK) {
            cursors = new ArrayList<>(activeScans.values());
        }
        // Snapshot the camera for the entire frame.
        final Vec3 cameraPos = mc.gameRenderer.getMainCamera().getPosition();
        final Vec3 look = mc.player != null ? mc.player.getViewVector(1.0F) : Vec3.ZERO;
        // Nearest and most in-view chunks are processed first, using the same score as promotion.
        cursors.sort(Comparator.comparingDouble(
                cursor -> scanPriority(cursor.chunkPos, cameraPos, look)));

        final int queuedWork;
        synchronized (STATE_LOCK) {
            queuedWork = pendingScans.size() + activeScans.size();
        }
        // Block budget scales with backlog. For example, 30 queued gives 8 sections (32768
        // samples), 5 queued gives 5, and 0 still gives 1.
        final int desiredSections = queuedWork >= 96 ? 12
                : queuedWork >= 48 ? 10
                : queuedWork >= 24 ? 8
                : queuedWork >= 8 ? 4
                : Math.max(1, queuedWork);
        final int blockBudget = Math.min(
                MAX_BLOCK_SAMPLES_PER_TICK,
                BASE_BLOCK_SAMPLES_PER_TICK * desiredSections);
        int remainingBlocks = blockBudget;
        int remainingCpuSteps = CPU_STEPS_PER_TICK;
        for (int index = 0; index < cursors.size(); index++) {
            if (System.nanoTime() >= deadline) {
                break;
            }
            final ScanCursor cursor = cursors.get(index);
            // Skips cursors that were replaced, discarded or committed since the snapshot, and any
            // left from a previous level.
            if (!isActiveCurrent(cursor) || cursor.level != level) {
                continue;
            }
            final int cursorsRemaining = cursors.size() - index;
            // No cursor gets more than one section per tick, so a large budget is spread over
            // several chunks.
            final int blockAllowance = Math.min(BLOCKS_PER_SECTION, remainingBlocks);
            // CPU steps are split evenly over the cursors still to come, capped at 512. For
            // example, 2048 steps and 12 cursors give 170 each.
            final int cpuAllowance = Math.min(BLOCKS_PER_SECTION / 8,
                    Math.max(0, remainingCpuSteps / Math.max(1, cursorsRemaining)));
            try {
                final WorkUsage usage = cursor.process(blockAllowance, cpuAllowance, deadline);
                remainingBlocks -= usage.blockSamples();
                remainingCpuSteps -= usage.cpuSteps();

                // An empty result commits regardless of time. Otherwise commit only before the
                // deadline, or the cursor stays READY_TO_COMMIT for a later tick.
                if (cursor.phase == ScanPhase.READY_TO_COMMIT && (cursor.registrations.isEmpty()
                        || System.nanoTime() < deadline)) {
                    commitCursor(level, cursor);
                }
            } catch (Throwable failure) {
                retryFailedGeneration(level, cursor.chunkPos, cursor.generation, !(failure instanceof Error));
                LOGGER.error("[TreeChunkScanner] Incremental scan failed for chunk ({}, {})",
                        cursor.chunkPos.x, cursor.chunkPos.z, failure);
                if (failure instanceof Error error) {
                    throw error;
                }
            }

            // The loop stops early only when both the block and the CPU budgets are used up.
            if (remainingBlocks <= 0 && remainingCpuSteps <= 0) {
                break;
            }
        }
        // Fills active slots freed by commits in this tick.
        if (System.nanoTime() < deadline) {
            promotePendingScans(level, deadline);
        }
        recoverLoadedChunks(mc, level, deadline);
        ProfilerCounters.addTime("trees.scanner", System.nanoTime() - scanStart);
    }

    /** Detect player movement and teleports without inspecting chunks. */
    private static void reprioritizeForCameraMovement(Minecraft mc) {
        if (mc.player == null) return;
        final ChunkPos center = mc.player.chunkPosition();
        synchronized (STATE_LOCK) {
            // The first call only records the focus; nothing is trimmed.
            if (lastFocusChunkX == Integer.MIN_VALUE || lastFocusChunkZ == Integer.MIN_VALUE) {
                lastFocusChunkX = center.x;
                lastFocusChunkZ = center.z;
                return;
            }

            final int movedX = Math.abs(center.x - lastFocusChunkX);
            final int movedZ = Math.abs(center.z - lastFocusChunkZ);
            if (movedX == 0 && movedZ == 0) return;

            // Chebyshev distance in chunks. For example, moving 5 chunks along x counts as a
            // teleport, while moving 4 along both axes does not.
            final boolean teleported = Math.max(movedX, movedZ) > TELEPORT_REPRIORITIZE_CHUNKS;
            lastFocusChunkX = center.x;
            lastFocusChunkZ = center.z;

            trimWorstPendingLocked(center, teleported ? TELEPORT_PENDING_RESERVE : MOVEMENT_PENDING_RESERVE);

            if (teleported) {
                // If the sweep in progress was anchored at the old location, restart it so the new
                // anchor is the player's new position.
                boolean restartAnchoredRecovery = recoveryRequired && recoveryCenterX != Integer.MIN_VALUE;
                boolean discardedActiveScan = false;
                final Iterator<Map.Entry<Long, ScanCursor>> active = activeScans.entrySet().iterator();
                while (active.hasNext()) {
                    final Map.Entry<Long, ScanCursor> entry = active.next();
                    final ScanCursor cursor = entry.getValue();
                    final int dx = Math.abs(cursor.chunkPos.x - center.x);
                    final int dz = Math.abs(cursor.chunkPos.z - center.z);
                    if (Math.max(dx, dz) <= TELEPORT_REPRIORITIZE_CHUNKS) continue;

                    active.remove();
                    // Removing the generation (only if still this one) lets a later recovery sweep
                    // re-queue the chunk.
                    scanGenerations.remove(entry.getKey(), cursor.generation);
                    discardedActiveScan = true;
                }
                if (restartAnchoredRecovery) {
                    restartRecoveryLocked();
                } else if (discardedActiveScan) {
                    requestRecoveryLocked();
                }
            }
        }
    }

    /**
     * Drops the pending scans farthest from center until at most MAX_PENDING_SCANS -
     * slotsToReserve remain. For example, 512 pending with reserve 16 drops the 16 farthest.
     */
    private static void trimWorstPendingLocked(ChunkPos center, int slotsToReserve) {
        final int targetSize = Math.max(0, MAX_PENDING_SCANS - Math.max(0, slotsToReserve));
        int removals = pendingScans.size() - targetSize;
        if (removals <= 0) return;

        final List<Map.Entry<Long, PendingScan>> ranked = new ArrayList<>(pendingScans.entrySet());
        // Ranked by squared chunk distance in long arithmetic, so large coordinates cannot
        // overflow int.
        ranked.sort(Comparator.comparingLong(entry -> {
            final ChunkPos pos = entry.getValue().chunkPos();
            final long dx = (long) pos.x - center.x;
            final long dz = (long) pos.z - center.z;
            return dx * dx + dz * dz;
        }));
        boolean discardedPendingScan = false;
        // Walks from the farthest end of the ranking toward the nearest.
        for (int index = ranked.size() - 1; index >= 0 && removals > 0; index--, removals--) {
            final Map.Entry<Long, PendingScan> entry = ranked.get(index);
            final long key = entry.getKey();
            final PendingScan removed = pendingScans.remove(key);
            if (removed == null) continue;
            // Removes the generation so recovery does not treat the chunk as still tracked.
            scanGenerations.remove(key, removed.generation());
            backlogDeferrals++;
            discardedPendingScan = true;
        }
        if (discardedPendingScan) {
            // A transient backlog must not permanently lose a loaded marker.
            // Keep a durable, resumable obligation to revisit the loaded set.
            requestRecoveryLocked();
        }
    }

    /**
     * Moves the best-ranked pending scans into free active slots. Chunk lookups and cursor
     * construction happen outside the lock.
     */
    private static void promotePendingScans(Level level, long deadlineNanos) {
        if (System.nanoTime() >= deadlineNanos) return;
        final Minecraft mc = Minecraft.getInstance();
        final List<PendingScan> selected;
        synchronized (STATE_LOCK) {
            final int availableSlots = MAX_ACTIVE_SCANS - activeScans.size();
            if (availableSlots <= 0 || pendingScans.isEmpty()) return;

            selected = takeBestPendingScansLocked(mc, availableSlots, deadlineNanos);
        }

        for (int index = 0; index < selected.size(); index++) {
            final PendingScan pending = selected.get(index);
            // Out of time: the remaining picks are put back if still current. putIfAbsent leaves
            // alone any newer entry queued for the same chunk meanwhile.
            if (System.nanoTime() >= deadlineNanos) {
                synchronized (STATE_LOCK) {
                    for (int remaining = index; remaining < selected.size(); remaining++) {
                        final PendingScan deferred = selected.get(remaining);
                        final long key = deferred.chunkPos().toLong();
                        if (scanGenerations.get(key) == deferred.generation()
                                && !scannedChunks.contains(key)
                                && !activeScans.containsKey(key)) {
                            pendingScans.putIfAbsent(key, deferred);
                        }
                    }
                }
                return;
            }
            try {
                final ChunkPos pos = pending.chunkPos();
                final LevelChunk chunk = ClientChunkAccess.getLoadedFullChunk(level, pos.x, pos.z);
                // Chunk no longer loaded as a full chunk, so the generation is dropped. A later
                // load or recovery sweep can queue it again.
                if (chunk == null) {
                    discardGeneration(pending.generation(), pos.toLong());
                    continue;
                }
                final ScanCursor cursor = new ScanCursor(level, chunk, pos, pending.generation());
                synchronized (STATE_LOCK) {
                    final long packed = pos.toLong();
                    // The generation may have been replaced, or the chunk marked scanned, while
                    // the cursor was being built outside the lock.
                    if (scanGenerations.get(packed) == pending.generation()
                            && !scannedChunks.contains(packed)) {
                        activeScans.put(packed, cursor);
                    }
                }
            } catch (Throwable failure) {
                retryFailedGeneration(level, pending.chunkPos(), pending.generation(), !(failure instanceof Error));
                LOGGER.error("[TreeChunkScanner] Could not start scan for chunk ({}, {})",
                        pending.chunkPos().x, pending.chunkPos().z, failure);
                if (failure instanceof Error error) {
                    throw error;
                }
            }
        }
    }

    /**
     * Also prunes pending entries whose generation is stale or whose chunk is already scanned.
     * Entries not yet eligible stay but are not ranked.
     */
    private static List<PendingScan> takeBestPendingScansLocked(Minecraft mc, int limit, long deadlineNanos) {
        if (limit <= 0) return List.of();

        final Vec3 cameraPos = mc.gameRenderer.getMainCamera().getPosition();
        final Vec3 look = mc.player != null ? mc.player.getViewVector(1.0F) : Vec3.ZERO;
        // Horizontal unit look vector. A near-vertical look, with squared length up to 1e-8,
        // leaves it zero, so the score is pure distance.
        final double horizontalLengthSq = look.x * look.x + look.z * look.z;
        final double lookX = horizontalLengthSq > 1.0e-8 ? look.x / Math.sqrt(horizontalLengthSq) : 0.0;
        final double lookZ = horizontalLengthSq > 1.0e-8 ? look.z / Math.sqrt(horizontalLengthSq) : 0.0;
        final List<RankedPending> ranked = new ArrayList<>(pendingScans.size());

        final Iterator<Map.Entry<Long, PendingScan>> iterator = pendingScans.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<Long, PendingScan> entry = iterator.next();
            final long packed = entry.getKey();
            final PendingScan candidate = entry.getValue();
            if (scanGenerations.get(packed) != candidate.generation()
                    || scannedChunks.contains(packed)) {
                iterator.remove();
                continue;
            }
            if (candidate.eligibleTick() > scannerTick) {
                continue;
            }

            final ChunkPos pos = candidate.chunkPos();
            // Offset from the camera to the chunk's block centre, x*16 + 8.
            final double dx = (pos.x << 4) + 8.0 - cameraPos.x;
            final double dz = (pos.z << 4) + 8.0 - cameraPos.z;
            final double distanceSq = dx * dx + dz * dz;
            final double forward = dx * lookX + dz * lookZ;
            // Favor chunks ahead of the view direction and penalize those behind it.
            final double directionalTerm = forward >= 0.0
                    ? -0.55 * forward * forward
                    : 0.35 * forward * forward;
            final double score = distanceSq + directionalTerm;
            ranked.add(new RankedPending(packed, candidate, score));

            // Deadline checked every 32 ranked entries. A timeout leaves the ranking partial, and
            // only those entries are candidates.
            if ((ranked.size() & 31) == 0 && System.nanoTime() >= deadlineNanos) {
                break;
            }
        }
        ranked.sort(Comparator.comparingDouble(RankedPending::score));

        final int selectedCount = Math.min(limit, ranked.size());
        final List<PendingScan> selected = new ArrayList<>(selectedCount);
        for (int index = 0; index < selectedCount; index++) {
            final RankedPending candidate = ranked.get(index);
            // remove(key, value) confirms this exact entry is still the pending one before taking
            // it.
            if (pendingScans.remove(candidate.key(), candidate.scan())) {
                selected.add(candidate.scan());
            }
        }
        return selected;
    }

    /**
     * Same distance-plus-direction score as promotion, used to order active cursors within one
     * tick.
     */
    private static double scanPriority(ChunkPos pos, Vec3 cameraPos, Vec3 look) {
        final double horizontalLengthSq = look.x * look.x + look.z * look.z;
        final double inverseLength = horizontalLengthSq > 1.0e-8 ? 1.0 / Math.sqrt(horizontalLengthSq) : 0.0;
        final double lookX = look.x * inverseLength;
        final double lookZ = look.z * inverseLength;

        final double dx = (pos.x << 4) + 8.0 - cameraPos.x;
        final double dz = (pos.z << 4) + 8.0 - cameraPos.z;
        final double forward = dx * lookX + dz * lookZ;
        final double directionalTerm = forward >= 0.0
                ? -0.55 * forward * forward
                : 0.35 * forward * forward;
        return dx * dx + dz * dz + directionalTerm;
    }

    /**
     * Publishes a finished cursor only if it is still the current, active work for a chunk object
     * that is still attached. Only then is the chunk marked scanned.
     */
    private static void commitCursor(Level level, ScanCursor cursor) {
        // Re-resolve the full-chunk object immediately before publication so
        // results are only published for the chunk that is still attached.
        final LevelChunk attachedChunk = ClientChunkAccess.getLoadedFullChunk(
                level, cursor.chunkPos.x, cursor.chunkPos.z);

        int registered;
        synchronized (STATE_LOCK) {
            // On any mismatch the cursor is dropped without publishing and without marking the
            // chunk scanned.
            if (cursor.level != level
                    || scanGenerations.get(cursor.packed) != cursor.generation
                    || activeScans.get(cursor.packed) != cursor
                    || attachedChunk != cursor.chunk) {
                activeScans.remove(cursor.packed, cursor);
                return;
            }
            final List<TreePositionRegistry.TreeRegistration> publishBatch =
                    new ArrayList<>(cursor.registrations.size());
            // Each position is re-read from the chunk, so markers removed since the scan are
            // skipped.
            for (TreeRegistration registration : cursor.registrations) {
                final BlockState currentState = cursor.chunk.getBlockState(registration.pos());
                if (currentState.getBlock() != cursor.treeMarkerBlock) {
                    continue;
                }
                // The live variant wins, and the scan-time variant is the fallback.
                final int variantId = currentState.hasProperty(TreeMarkerBlock.VARIANT)
                        ? currentState.getValue(TreeMarkerBlock.VARIANT)
                        : registration.variantId();
                final boolean schema = currentState.hasProperty(TreeMarkerBlock.COLLISION_SCHEMA)
                        && currentState.getValue(TreeMarkerBlock.COLLISION_SCHEMA);
                // Mode 1 is procedural and 0 is OBJ. Only schema markers with a PROCEDURAL
                // property choose it; all others use the locked config mode.
                final int treeMode = schema && currentState.hasProperty(TreeMarkerBlock.PROCEDURAL)
                        ? (currentState.getValue(TreeMarkerBlock.PROCEDURAL) ? 1 : 0)
                        : ClientConfig.getLockedTreeMode();
                // Schema markers push their mode into the client config, which may reinitialise
                // the matching render pipeline.
                if (schema) {
                    adoptControllerMode(treeMode);
                }
                final TreePositionRegistry.TreeRenderMode renderMode = treeMode == 0
                        ? TreePositionRegistry.TreeRenderMode.OBJ
                        : TreePositionRegistry.TreeRenderMode.PROCEDURAL;
                // The live wood type of a schema marker wins over the one detected during the
                // scan.
                final String woodType = schema && currentState.hasProperty(TreeMarkerBlock.WOOD_TYPE)
                        ? currentState.getValue(TreeMarkerBlock.WOOD_TYPE).getSerializedName()
                        : registration.woodType();
                publishBatch.add(new TreePositionRegistry.TreeRegistration(
                        registration.pos(), woodType, variantId, renderMode, 1.0f));
            }
            registered = TreePositionRegistry.registerTreesBatch(publishBatch);
            treesFoundTotal += registered;
            cursor.registeredTreeCount += registered;
            // The chunk counts as scanned even if nothing was registered. It is not scanned again
            // until unload, rescan or failure clears it.
            scannedChunks.add(cursor.packed);
            activeScans.remove(cursor.packed, cursor);
        }
        // Logging happens after the lock is released.
        if (cursor.resultLimitReached) {
            LOGGER.warn("[TreeChunkScanner] Chunk ({}, {}) exceeded defensive scan-result limits",
                    cursor.chunkPos.x, cursor.chunkPos.z);
        }
        if (cursor.registeredTreeCount > 0) {
            LOGGER.debug("[TreeChunkScanner] Chunk ({}, {}): {} controllers -> {} trees registered",
                    cursor.chunkPos.x, cursor.chunkPos.z, cursor.foundMarkers.size(), cursor.registeredTreeCount);
        }
    }

    /**
     * Process explicit marker notifications independently of whole-chunk scans.
     *
     * <p>Notifications are keyed by exact position rather than by chunk
     * generation. The live block is still authoritative.</p>
     */
    private static void processDirectMarkerRegistrations(Level level, long deadlineNanos) {
        // Drains due positions, at most 64 per tick. It keeps going past the deadline only until
        // one position has been processed.
        if (System.nanoTime() >= deadlineNanos) return;
        final List<TreePositionRegistry.TreeRegistration> publishBatch = new ArrayList<>();
        final Block markerBlock = CustomBlocks.TREE_MARKER.get();
        final BlockPos.MutableBlockPos lookupPos = new BlockPos.MutableBlockPos();
        synchronized (STATE_LOCK) {
            final Iterator<Map.Entry<BlockPos, Long>> iterator =
                    pendingMarkerRegistrations.entrySet().iterator();
            int processed = 0;
            while (iterator.hasNext()
                    && processed < MAX_DIRECT_MARKERS_PER_TICK
                    && (processed <= 0 || System.nanoTime() < deadlineNanos)) {
                final Map.Entry<BlockPos, Long> pending = iterator.next();
                // Not yet due, so the entry stays queued for a later tick.
                if (pending.getValue() > scannerTick) continue;

                final BlockPos pos = pending.getKey();
                // Removed before any checks, so a position whose chunk is not loaded, or that is
                // no longer a marker, is dropped rather than retried.
                iterator.remove();
                processed++;

                // Arithmetic shift floors toward negative infinity. For example, x = -1 gives
                // chunk -1, not 0.
                final int chunkX = pos.getX() >> 4;
                final int chunkZ = pos.getZ() >> 4;
                final LevelChunk loadedChunk = ClientChunkAccess.getLoadedFullChunk(
                        level, chunkX, chunkZ);
                if (loadedChunk == null) {
                    continue;
                }

                final BlockState state = loadedChunk.getBlockState(pos);
                if (state.getBlock() != markerBlock) {
                    continue;
                }

                final int variantId = state.hasProperty(TreeMarkerBlock.VARIANT) ? state.getValue(TreeMarkerBlock.VARIANT) : 0;
                final boolean schema = state.hasProperty(TreeMarkerBlock.COLLISION_SCHEMA)
                        && state.getValue(TreeMarkerBlock.COLLISION_SCHEMA);
                final int treeMode = schema && state.hasProperty(TreeMarkerBlock.PROCEDURAL)
                        ? (state.getValue(TreeMarkerBlock.PROCEDURAL) ? 1 : 0)
                        : ClientConfig.getLockedTreeMode();
                if (schema) {
                    adoptControllerMode(treeMode);
                }
                final TreePositionRegistry.TreeRenderMode renderMode = treeMode == 0
                        ? TreePositionRegistry.TreeRenderMode.OBJ
                        : TreePositionRegistry.TreeRenderMode.PROCEDURAL;
                // Non-schema markers get their wood type from the segment blocks above, read while
                // the lock is held.
                String woodType = schema && state.hasProperty(TreeMarkerBlock.WOOD_TYPE)
                        ? state.getValue(TreeMarkerBlock.WOOD_TYPE).getSerializedName()
                        : detectWoodTypeNearMarker(level, pos, lookupPos);
                publishBatch.add(new TreePositionRegistry.TreeRegistration(
                        pos, woodType, variantId, renderMode, 1.0f));
            }
            if (!publishBatch.isEmpty()) {
                final int registered = TreePositionRegistry.registerTreesBatch(publishBatch);
                treesFoundTotal += registered;
            }
        }
    }

    /**
     * Checks up to five blocks above the marker, below the build height, and returns the first
     * mapped segment's wood type. For example, a marker at y=64 with a birch segment at y=66 gives
     * "birch". "oak" is the fallback.
     */
    private static String detectWoodTypeNearMarker(Level level, BlockPos markerPos,
            BlockPos.MutableBlockPos lookupPos) {
        for (int offsetY = 1; offsetY <= 5; offsetY++) {
            lookupPos.set(markerPos.getX(), markerPos.getY() + offsetY, markerPos.getZ());
            if (lookupPos.getY() >= level.getMaxBuildHeight()) {
                break;
            }
            final String woodType = SEGMENT_WOOD_TYPE.get(level.getBlockState(lookupPos).getBlock());
            if (woodType != null) {
                return woodType;
            }
        }
        return "oak";
    }

    /**
     * Acts only when ClientConfig.adoptControllerTreeMode returns true. Mode 0 starts the OBJ mesh
     * and imposter pipeline, any other mode the procedural one, and both atlases are then cleaned
     * up.
     */
    private static void adoptControllerMode(int treeMode) {
        if (!ClientConfig.adoptControllerTreeMode(treeMode)) {
            return;
        }
        if (treeMode == 0) {
            ObjTreeMeshCache.initialize();
            ObjImposterTextureGenerator.initialize();
            ObjImposterTextureGenerator.startIncrementalGeneration();
        } else {
            TreeVariantRegistry.initialize();
            ImposterTextureGenerator.initialize();
            ImposterTextureGenerator.startIncrementalGeneration();
        }
        ImpostorTextureAtlas.cleanup();
        TreeShadowFootprintAtlas.cleanup();
    }

    /**
     * A section palette test only, no block sampling. Empty (null) sections are skipped.
     */
    private static boolean chunkMayContainTreeMarker(LevelChunk chunk) {
        final Block marker = CustomBlocks.TREE_MARKER.get();
        for (LevelChunkSection section : chunk.getSections()) {
            if (section != null && section.maybeHas(state -> state.getBlock() == marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes any queued or active work and the generation, then records the chunk as done.
     */
    private static void markMarkerFreeChunkScannedLocked(ChunkPos chunkPos) {
        final long packed = chunkPos.toLong();
        pendingScans.remove(packed);
        activeScans.remove(packed);
        scanGenerations.remove(packed);
        scannedChunks.add(packed);
    }

    /**
     * Probes up to 64 cells per call on a square spiral around the anchor. Loaded, untracked
     * chunks are queued, or marked scanned if marker-free. The epoch captured here makes the pass
     * stop as soon as the sweep is restarted.
     */
    private static void recoverLoadedChunks(Minecraft mc, Level level, long deadlineNanos) {
        final long sweepEpoch;
        synchronized (STATE_LOCK) {
            if (!recoveryRequired || pendingScans.size() >= MAX_PENDING_SCANS) return;
            sweepEpoch = recoveryRequestEpoch;
        }

        final ChunkPos playerCenter = mc.player != null ? mc.player.chunkPosition() : null;
        if (playerCenter == null) return;

        // Radius is render distance plus 2, at least 2. A change in it re-anchors the sweep.
        final int requestedRadius = Math.max(2, mc.options.renderDistance().get() + 2);
        final int anchorX;
        final int anchorZ;
        final int total;
        synchronized (STATE_LOCK) {
            if (!recoveryRequired || recoveryRequestEpoch != sweepEpoch) return;
            if (recoveryCenterX == Integer.MIN_VALUE
                    || recoveryCenterZ == Integer.MIN_VALUE
                    || requestedRadius != recoveryRadius) {
                recoveryCenterX = playerCenter.x;
                recoveryCenterZ = playerCenter.z;
                recoveryRadius = requestedRadius;
                recoveryCursor = 0;
            }
            anchorX = recoveryCenterX;
            anchorZ = recoveryCenterZ;
            // Cells in the sweep square. For example, render distance 8 gives radius 10 and 21*21
            // = 441 probes.
            final int diameter = recoveryRadius * 2 + 1;
            total = diameter * diameter;
        }

        for (int probe = 0; probe < RECOVERY_PROBES_PER_TICK; probe++) {
            final int index;
            synchronized (STATE_LOCK) {
                if (!recoveryRequired || recoveryRequestEpoch != sweepEpoch) {
                    return;
                }
                if (recoveryCursor >= total) {
                    finishRecoveryLocked(sweepEpoch);
                    return;
                }
                // A full pending queue or the deadline pauses the sweep. recoveryCursor keeps its
                // place for the next pass.
                if (pendingScans.size() >= MAX_PENDING_SCANS || System.nanoTime() >= deadlineNanos) return;
                index = recoveryCursor++;
            }

            // Spiral offset packs x in the high 32 bits and z in the low 32 bits.
            final long offset = squareSpiralOffset(index);
            final int chunkX = anchorX + (int) (offset >> 32);
            final int chunkZ = anchorZ + (int) offset;
            final long packed = ChunkPos.asLong(chunkX, chunkZ);

            // Chunks already scanned, or with a generation, pending or active entry, are not
            // touched.
            synchronized (STATE_LOCK) {
                if (scannedChunks.contains(packed)
                        || scanGenerations.containsKey(packed)
                        || pendingScans.containsKey(packed)
                        || activeScans.containsKey(packed)) {
                    continue;
                }
            }

            // Positions with no full chunk loaded are passed over, and the cursor still advances
            // past them.
            final LevelChunk loadedChunk = ClientChunkAccess.getLoadedFullChunk(level, chunkX, chunkZ);
            if (loadedChunk != null) {
                final boolean mayContainMarker = chunkMayContainTreeMarker(loadedChunk);
                synchronized (STATE_LOCK) {
                    final ChunkPos loadedPos = loadedChunk.getPos();
                    if (mayContainMarker) {
                        enqueueFreshScanLocked(loadedPos, scannerTick);
                    } else {
                        markMarkerFreeChunkScannedLocked(loadedPos);
                    }
                }
            }
        }

        // Finishes the sweep when the last probe of the loop was also the last cell.
        synchronized (STATE_LOCK) {
            if (recoveryRequired && recoveryRequestEpoch == sweepEpoch && recoveryCursor >= total) {
                finishRecoveryLocked(sweepEpoch);
            }
        }
    }

    /**
     * Starts a sweep, or, if one is running, marks that another full sweep must follow because
     * already visited chunks may have changed.
     */
    private static void requestRecoveryLocked() {
        if (recoveryRequired) {
            // Keep one compact replay bit instead of a queue of preserved
            // events. A second request implies that state may have changed
            // after positions already visited in the active sweep.
            recoveryFollowupRequired = true;
            return;
        }
        recoveryRequired = true;
        recoveryFollowupRequired = false;
        recoveryRequestEpoch++;
        resetRecoveryCursorLocked();
    }

    /**
     * Unconditionally starts a new sweep and drops any pending follow-up, since the restart covers
     * it.
     */
    private static void restartRecoveryLocked() {
        recoveryRequired = true;
        recoveryFollowupRequired = false;
        recoveryRequestEpoch++;
        resetRecoveryCursorLocked();
    }

    /**
     * Unanchors the sweep so the next pass anchors at the player's chunk with the current radius.
     */
    private static void resetRecoveryCursorLocked() {
        recoveryCursor = 0;
        recoveryCenterX = Integer.MIN_VALUE;
        recoveryCenterZ = Integer.MIN_VALUE;
        recoveryRadius = -1;
    }

    /**
     * Ignored if the sweep was superseded. A pending follow-up starts a fresh epoch from index 0;
     * otherwise recovery switches off.
     */
    private static void finishRecoveryLocked(long sweepEpoch) {
        if (!recoveryRequired || recoveryRequestEpoch != sweepEpoch) {
            return;
        }
        if (recoveryFollowupRequired) {
            recoveryFollowupRequired = false;
            recoveryRequestEpoch++;
            resetRecoveryCursorLocked();
        } else {
            recoveryRequired = false;
            resetRecoveryCursorLocked();
        }
    }

    /** Lazy square spiral centered on the loaded-area anchor. */
    private static long squareSpiralOffset(int index) {
        if (index <= 0) return 0L;

        final int ring = (int) Math.ceil((Math.sqrt(index + 1.0) - 1.0) * 0.5);
        final int side = ring * 2;
        final int ringMax = ((ring * 2 + 1) * (ring * 2 + 1)) - 1;
        final int delta = ringMax - index;

        final int x;
        final int z;
        if (delta < side) {
            x = ring - delta;
            z = -ring;
        } else if (delta < side * 2) {
            x = -ring;
            z = -ring + (delta - side);
        } else if (delta < side * 3) {
            x = -ring + (delta - side * 2);
            z = ring;
        } else {
            x = ring;
            z = ring - (delta - side * 3);
        }
        // z is masked to 32 bits so a negative z does not sign-extend into the x half.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /**
     * Acts only if generation is still current. It clears the chunk's state and, when retry is
     * true and the chunk is still loaded in the current level, queues a new generation after
     * backoff; otherwise the chunk is left untracked.
     */
    private static void retryFailedGeneration(Level level, ChunkPos chunkPos,
            ScanGeneration generation, boolean retry) {
        boolean stillLoaded = false;
        if (retry && enabled) {
            try {
                stillLoaded = level == Minecraft.getInstance().level
                        && ClientChunkAccess.getLoadedFullChunk(level, chunkPos.x, chunkPos.z) != null;
            } catch (Throwable availabilityFailure) {
                LOGGER.warn("[TreeChunkScanner] Could not verify chunk ({}, {}) for retry",
                        chunkPos.x, chunkPos.z, availabilityFailure);
            }
        }

        final long packed = chunkPos.toLong();
        synchronized (STATE_LOCK) {
            if (scanGenerations.get(packed) != generation) return;
            pendingScans.remove(packed);
            activeScans.remove(packed);
            scannedChunks.remove(packed);
            if (!stillLoaded) {
                scanGenerations.remove(packed);
                return;
            }

            // Attempt count capped at 30. The delay shift is capped separately in retryDelayTicks.
            final int retryAttempt = Math.min(30, generation.retryAttempt + 1);
            final ScanGeneration replacement = new ScanGeneration(retryAttempt);
            scanGenerations.put(packed, replacement);
            final long eligibleTick = scannerTick + retryDelayTicks(retryAttempt);
            // If the pending queue refuses, the replacement is removed so the chunk is not left
            // holding a generation with no work.
            if (!enqueueGenerationLocked(chunkPos, replacement, eligibleTick)) {
                scanGenerations.remove(packed, replacement);
            }
        }
    }

    /**
     * Attempt 1 waits 4 ticks, 2 waits 8, and so on up to attempt 6 at 128. From attempt 7 the
     * shift stops at 6 (256), which the cap lowers to 200.
     */
    private static long retryDelayTicks(int attempt) {
        final int shift = Math.min(6, Math.max(0, attempt - 1));
        final long delay = (long) INITIAL_RETRY_BACKOFF_TICKS << shift;
        return Math.min(MAX_RETRY_BACKOFF_TICKS, delay);
    }

    /**
     * Creates a generation-0 scan only for chunks that are neither scanned nor tracked. A refused
     * enqueue removes the generation again.
     */
    private static void enqueueFreshScanLocked(ChunkPos chunkPos, long eligibleTick) {
        final long packed = chunkPos.toLong();
        if (scannedChunks.contains(packed) || scanGenerations.containsKey(packed)) return;
        final ScanGeneration generation = new ScanGeneration(0);
        scanGenerations.put(packed, generation);
        if (!enqueueGenerationLocked(chunkPos, generation, eligibleTick)) {
            scanGenerations.remove(packed, generation);
        }
    }

    private static void forceFreshScanLocked(ChunkPos chunkPos, long eligibleTick) {
        final long packed = chunkPos.toLong();
        pendingScans.remove(packed);
        activeScans.remove(packed);
        scannedChunks.remove(packed);
        scanGenerations.remove(packed);
        enqueueFreshScanLocked(chunkPos, eligibleTick);
    }

    /**
     * Returns false if the chunk already has pending or active work, or if the pending queue is
     * full. In the full case a deferral is counted and recovery requested.
     */
    private static boolean enqueueGenerationLocked(ChunkPos chunkPos, ScanGeneration generation,
            long eligibleTick) {
        final long packed = chunkPos.toLong();
        if (pendingScans.containsKey(packed) || activeScans.containsKey(packed)) return false;
        if (pendingScans.size() >= MAX_PENDING_SCANS) {
            backlogDeferrals++;
            requestRecoveryLocked();
            return false;
        }
        pendingScans.put(packed, new PendingScan(chunkPos, generation, eligibleTick));
        return true;
    }

    /**
     * Clears all state for the chunk, but only while generation is still the current one.
     */
    private static void discardGeneration(ScanGeneration generation, long packed) {
        synchronized (STATE_LOCK) {
            if (scanGenerations.get(packed) != generation) return;
            pendingScans.remove(packed);
            activeScans.remove(packed);
            scannedChunks.remove(packed);
            scanGenerations.remove(packed);
        }
    }

    /**
     * True only while the cursor's generation is current and it is still the active entry for its
     * chunk.
     */
    private static boolean isActiveCurrent(ScanCursor cursor) {
        synchronized (STATE_LOCK) {
            return scanGenerations.get(cursor.packed) == cursor.generation
                    && activeScans.get(cursor.packed) == cursor;
        }
    }

    /**
     * Forgets the chunk entirely, including direct marker positions inside it, so a later load
     * starts from a fresh scan.
     */
    public static void onChunkUnload(ChunkPos chunkPos) {
        if (chunkPos == null) return;
        final long packed = chunkPos.toLong();
        synchronized (STATE_LOCK) {
            pendingScans.remove(packed);
            activeScans.remove(packed);
            scannedChunks.remove(packed);
            scanGenerations.remove(packed);
            pendingMarkerRegistrations.keySet().removeIf(pos ->
                    (pos.getX() >> 4) == chunkPos.x && (pos.getZ() >> 4) == chunkPos.z);
        }
    }

    /**
     * Fills the segment-to-wood-type map once. Called only from tick(), which runs on the client
     * thread.
     */
    private static void ensureBlockMaps() {
        if (blockMapsInitialized) {
            return;
        }
        SEGMENT_WOOD_TYPE.put(CustomBlocks.TREE_SEGMENT_OAK.get(), "oak");
        SEGMENT_WOOD_TYPE.put(CustomBlocks.TREE_SEGMENT_BIRCH.get(), "birch");
        SEGMENT_WOOD_TYPE.put(CustomBlocks.TREE_SEGMENT_SPRUCE.get(), "spruce");
        SEGMENT_WOOD_TYPE.put(CustomBlocks.TREE_SEGMENT_JUNGLE.get(), "jungle");
        SEGMENT_WOOD_TYPE.put(CustomBlocks.TREE_SEGMENT_DARK_OAK.get(), "dark_oak");
        SEGMENT_WOOD_TYPE.put(CustomBlocks.TREE_SEGMENT_ACACIA.get(), "acacia");
        SEGMENT_WOOD_TYPE.put(CustomBlocks.TREE_SEGMENT_CHERRY.get(), "cherry");
        SEGMENT_WOOD_TYPE.put(CustomBlocks.TREE_SEGMENT_MANGROVE.get(), "mangrove");
        blockMapsInitialized = true;
    }

    /**
     * Resets all tracking, counters, recovery and focus state, and scannerTick. The enabled flag,
     * the block map and the wrong-thread warning flag are left as they are.
     */
    public static void clear() {
        synchronized (STATE_LOCK) {
            pendingScans.clear();
            activeScans.clear();
            pendingMarkerRegistrations.clear();
            scanGenerations.clear();
            scannedChunks.clear();
            treesFoundTotal = 0;
            backlogDeferrals = 0;
            recoveryRequired = false;
            recoveryFollowupRequired = false;
            recoveryRequestEpoch = 0;
            recoveryCursor = 0;
            recoveryCenterX = Integer.MIN_VALUE;
            recoveryCenterZ = Integer.MIN_VALUE;
            recoveryRadius = -1;
            lastFocusChunkX = Integer.MIN_VALUE;
            lastFocusChunkZ = Integer.MIN_VALUE;
            scannerTick = 0L;
        }
    }

    /**
     * Only toggles the flag. Queued and completed state is kept while disabled.
     */
    public static void setEnabled(boolean enabled) {
        TreeChunkScanner.enabled = enabled;
    }

    public static String getDebugStats() {
        synchronized (STATE_LOCK) {
            return String.format(
                    "TreeScanner: %d chunks scanned, %d trees found, %d pending, %d direct, %d active, %d deferred",
                    scannedChunks.size(),
                    treesFoundTotal,
                    pendingScans.size(),
                    pendingMarkerRegistrations.size(),
                    activeScans.size(),
                    backlogDeferrals);
        }
    }

    /** Snapshot completion for diagnostics. */
    public static boolean isSettledForDebug() {
        synchronized (STATE_LOCK) {
            return pendingScans.isEmpty()
                    && activeScans.isEmpty()
                    && pendingMarkerRegistrations.isEmpty()
                    && !recoveryRequired
                    && !recoveryFollowupRequired;
        }
    }
}
