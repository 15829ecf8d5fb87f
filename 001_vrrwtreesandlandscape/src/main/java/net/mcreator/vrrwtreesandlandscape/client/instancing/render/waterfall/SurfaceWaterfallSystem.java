/*
 * Mirrors per-section waterfall payloads from a consumer opened on SurfaceWaterfallBridge into a
 * local WaterfallSectionStore, driven by updateForFrame on the render thread. Each frame it first
 * applies chunk unloads queued from other threads, then polls changed section keys into two
 * ordered queues (sections already resident ahead of new ones), and then decodes a bounded number
 * of them into the store, retiring renderer data for sections that were replaced or removed. A
 * resync pass compares a snapshot of the producer's published keys with the local store in
 * budgeted steps and drops local sections the producer no longer lists. All state is static;
 * deactivate tears down queues, consumer, store, controllers and renderer, and bumps a lifecycle
 * generation so unloads queued before it are ignored.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.waterfall;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import net.mcreator.vrrwtreesandlandscape.client.SectionRebuildCoordinator;
import net.mcreator.vrrwtreesandlandscape.client.compat.RendererCompat;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.FrameConfigCache;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SurfaceWaterfallSystem
{
    private static final Logger LOGGER = LoggerFactory.getLogger("SurfaceWaterfallSystem");
    private static final int MAX_PENDING_KEYS                = 4096;   // 待解码队列上限
    /**
     * Cap on distinct chunks queued from other threads; reaching it clears that queue and sets an
     * overflow flag that makes the next frame deactivate everything.
     */
    private static final int MAX_PENDING_CHUNK_UNLOADS       = 8192;
    private static final int MAX_POLL_PER_FRAME = 128;   // 渲染线程每帧最大轮询次数
    /**
     * Each per-frame loop stops at whichever limit comes first, item count or elapsed nanoseconds:
     * polling and resync share 128 items / 200µs, decoding has 24 items / 250µs.
     */
    private static final int MAX_DECODE_PER_FRAME = 24;
    private static final long POLL_BUDGET_NANOS = 200_000L;
    private static final long DECODE_BUDGET_NANOS = 250_000L;

    /**
     * Local copy of decoded payloads; its revision is passed to WaterfallRenderer after decodes
     * and chunk removals.
     */
    private static final WaterfallSectionStore STORE = new WaterfallSectionStore();
    // 等待解码的变化 section；已驻留的 section 优先处理。
    private static final LinkedHashSet<Long> PENDING_RESIDENT = new LinkedHashSet<>();
    /**
     * Keys not yet resident in the store, in arrival order; enqueue checks both sets first, so a
     * key is pending at most once across them.
     */
    private static final LinkedHashSet<Long> PENDING_ADDITIONS = new LinkedHashSet<>();
    /**
     * Guards PENDING_CHUNK_UNLOADS and chunkUnloadOverflow, which other threads write; the map is
     * keyed by ChunkPos long so repeated unloads of one chunk merge.
     */
    private static final Object CHUNK_UNLOAD_LOCK = new Object();
    private static final LinkedHashMap<Long, PendingChunkUnload> PENDING_CHUNK_UNLOADS = new LinkedHashMap<>();
    private static boolean chunkUnloadOverflow;
    /**
     * Volatile so enqueueChunkUnload can read it before taking the lock; it is rechecked under the
     * lock and incremented on every deactivate.
     */
    private static volatile long lifecycleGeneration = 1L;

    /**
     * Held weakly so this class does not keep a level alive; a different level on a later frame
     * triggers deactivate.
     */
    private static WeakReference<ClientLevel> levelRef = new WeakReference<>(null);
    /**
     * 0 means no consumer is open.
     */
    private static long consumerToken;
    private static long demandEpoch;
    /**
     * Long.MIN_VALUE means no baseline yet; for the topology serial it makes the first active
     * frame after a reset request a resync.
     */
    private static long observedChangeEpoch = Long.MIN_VALUE;
    private static long observedTopologySerial = Long.MIN_VALUE;
    /**
     * resyncRequested only asks for a pass; resyncActive stays true from when the pass starts
     * until finishResync; resyncKeys and resyncCursor walk the remote snapshot.
     */
    private static boolean resyncRequested;
    private static boolean resyncActive;
    private static long[] resyncKeys = new long[0];
    private static int resyncCursor;
    /**
     * Every key seen from the producer during a pass, from the snapshot and from live polling, so
     * a section published mid-pass is not removed by the local sweep.
     */
    private static final HashSet<Long> RESYNC_REMOTE_MEMBERSHIP = new HashSet<>();
    /**
     * Keys the store rejected for budget during a pass; finishResync enqueues them again.
     */
    private static final HashSet<Long> RESYNC_BUDGET_RETRY = new HashSet<>();
    /**
     * Local store keys, snapshotted only after every remote key of the pass has been enqueued.
     */
    private static long[] resyncLocalKeys = new long[0];
    private static int resyncLocalCursor;
    private static boolean resyncLocalSnapshotTaken;
    /**
     * Reset at the start of each poll and set only when the producer returns its Long.MIN_VALUE
     * end marker, so it reflects the latest frame alone.
     */
    private static boolean producerDrainConfirmed;
    private static volatile boolean active;
    /**
     * Limits the open-failure warning to one until a later successful open resets it.
     */
    private static boolean failureLogged;

    private SurfaceWaterfallSystem()
    {
    }

    /**
     * Returns true only when the consumer is still open with a non-zero demand epoch after this
     * frame's polling and decoding; every other path returns false, deactivating whenever any
     * state is left.
     */
    public static boolean updateForFrame()
    {
        RenderSystem.assertOnRenderThread();
        // A false result means the unload queue overflowed and single unloads were discarded, so
        // the whole state is dropped and rebuilt from a fresh consumer on a later frame.
        if (!drainPendingChunkUnloads())
        {
            deactivate();
            ProfilerCounters.inc("waterfall.unload.overflowRestart");
            return false;
        }
        FrameConfigCache.refreshWater();
        FrameConfigCache.WaterfallSnapshot settings = FrameConfigCache.waterfallSnapshot();
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        boolean rendererCompatible = RendererCompat.canUseWaterfallWorldPass();
        boolean instancingCompatible = WaterfallRenderer.isInstancingSupported();
        // Requires settings enabled, the runtime toggle off, both the world pass and instancing
        // usable, and a level present.
        boolean requested = settings.enabled()
            && !RuntimeToggles.DISABLE_WATERFALLS
            && rendererCompatible
            && instancingCompatible
            && level != null;
        if (!requested)
        {
            // Teardown runs only if something remains, so idle frames with the feature off skip
            // the cleanup calls.
            if (active
                || consumerToken != 0L
                || STORE.sectionCount() != 0
                || SurfaceWaterfallBridge.isOpen())
            {
                deactivate();
            }
            // Status is set only when waterfalls are enabled in settings but a renderer check
            // fails; with an Iris shader pack in use it reports IRIS_FALLBACK, otherwise
            // RENDERER_UNAVAILABLE.
            if (settings.enabled()
                && (!rendererCompatible || !instancingCompatible))
            {
                SurfaceWaterfallBridge.setRuntimeStatus(
                    RendererCompat.isIrisShaderPackInUse()
                        ? SurfaceWaterfallBridge.RuntimeStatus.IRIS_FALLBACK
                        : SurfaceWaterfallBridge.RuntimeStatus.RENDERER_UNAVAILABLE);
            }
            return false;
        }

        ClientLevel priorLevel = levelRef.get();
        // Also true on the first frame, when levelRef holds null, so state from any earlier level
        // is discarded before the new level is remembered.
        if (priorLevel != level)
        {
            deactivate();
            levelRef = new WeakReference<>(level);
        }

        if (ensureConsumerOpen() == false)
        {
            if (active || STORE.sectionCount() != 0 || SurfaceWaterfallBridge.isOpen())
            {
                deactivate();
            }
            return false;
        }

        // Set only after a consumer is open, so off-thread unloads start queueing from this point.
        active = true;
        // Because deactivate resets observedTopologySerial to Long.MIN_VALUE, the first active
        // frame after a teardown also requests a resync.
        if (observedTopologySerial != settings.topologySerial())
        {
            observedTopologySerial = settings.topologySerial();
            requestResync();
        }
        // Timing is taken only while profiling is on; 0 marks an unmeasured phase.
        long pollStart = ProfilerCounters.isEnabled() ? System.nanoTime() : 0L;
        pollChangedKeys();
        if (pollStart != 0L)
        {
            ProfilerCounters.addTime("waterfall.poll", System.nanoTime() - pollStart);
        }
        // 仅在存在需求时解码 payload，否则关闭整个系统。
        if (SurfaceWaterfallBridge.isOpen() && SurfaceWaterfallBridge.getDemandEpoch(consumerToken) != 0L)
        {
            long decodeStart = ProfilerCounters.isEnabled() ? System.nanoTime() : 0L;
            processPendingPayloads();
            if (decodeStart != 0L)
            {
                ProfilerCounters.addTime("waterfall.decode", System.nanoTime() - decodeStart);
            }
            // Decoding calls into the bridge, which may have closed meanwhile; in that case
            // everything is torn down rather than reporting status.
            if (!SurfaceWaterfallBridge.isOpen())
            {
                deactivate();
                return false;
            }
            WaterfallRenderer.onStoreRevision(STORE.revision());
            // READY only when isSettled holds; any pending queue, resync step or renderer work
            // keeps the status at BUILDING.
            SurfaceWaterfallBridge.setRuntimeStatus(
                isSettled() ? SurfaceWaterfallBridge.RuntimeStatus.READY
                    : SurfaceWaterfallBridge.RuntimeStatus.BUILDING);
            updateGauges();
            return true;
        }
        deactivate();
        return false;
    }

    /**
     * Reuses the token while the bridge is open; otherwise opens a consumer, takes its demand and
     * change epochs as baselines, and requests a resync because the store has not been compared
     * with this consumer. Returns false for a 0 token or any Throwable, leaving consumerToken at
     * 0.
     */
    private static boolean ensureConsumerOpen()
    {
        if (consumerToken != 0L && SurfaceWaterfallBridge.isOpen())
        {
            return true;
        }
        try
        {
            consumerToken = SurfaceWaterfallBridge.openConsumer();
            if (consumerToken == 0L)
            {
                return false;
            }
            demandEpoch = SurfaceWaterfallBridge.getDemandEpoch(consumerToken);
            // Baseline taken here so the first poll does not read an epoch change and start a
            // second resync.
            observedChangeEpoch = SurfaceWaterfallBridge.getChangeEpoch(consumerToken);
            producerDrainConfirmed = false;
            requestResync();
            // Paired with SectionRebuildCoordinator.cancel(64) in deactivate.
            SectionRebuildCoordinator.request(64);
            failureLogged = false;
            ProfilerCounters.inc("waterfall.consumer.open");
            return true;
        }
        catch (Throwable failure)
        {
            if (failureLogged == false)
            {
                failureLogged = true;
                LOGGER.warn("[Waterfall] optional OBJANIM consumer could not be opened; base water remains active", failure);
            }
            consumerToken = 0L;
        }
        return false;
    }

    /**
     * Runs three phases on one budget counted from start: the live change drain, enqueueing remote
     * snapshot keys, and sweeping the local snapshot. polled counts all of them, so a long live
     * drain leaves resync steps for later frames.
     */
    private static void pollChangedKeys()
    {
        long start = System.nanoTime();
        int polled = 0;
        producerDrainConfirmed = false;
        while (polled < MAX_POLL_PER_FRAME && System.nanoTime() - start < POLL_BUDGET_NANOS)
        {
            long key = SurfaceWaterfallBridge.pollChangedSectionKey(consumerToken);
            // Stops only at the end marker; ordinary keys, even ones dropped by a full queue,
            // continue the loop.
            if (recordPolledKey(key))
            {
                break;
            }
            polled++;
        }
        if (polled != 0)
        {
            ProfilerCounters.add("waterfall.poll.keys", polled);
        }

        long currentEpoch = SurfaceWaterfallBridge.getChangeEpoch(consumerToken);
        // Any change from the last observed epoch requests a resync; Long.MIN_VALUE only records
        // the current value.
        if (observedChangeEpoch != Long.MIN_VALUE && currentEpoch != observedChangeEpoch)
        {
            requestResync();
        }
        observedChangeEpoch = currentEpoch;

        // A request made while a pass runs stays set and starts the next pass once finishResync
        // has cleared resyncActive.
        if (resyncRequested && resyncActive == false)
        {
            resyncActive = true;
            resyncKeys = SurfaceWaterfallBridge.snapshotPublishedSectionKeys(consumerToken);
            resyncCursor = 0;
            resyncRequested = false;
            // 开始新一轮 resync：清空远端成员集与本地快照。
            RESYNC_REMOTE_MEMBERSHIP.clear();
            resyncLocalKeys = new long[0];
            resyncLocalCursor = 0;
            resyncLocalSnapshotTaken = false;
            ProfilerCounters.inc("waterfall.resync");
        }

        // 在每帧预算内分批把远端快照 key 入队。
        while (resyncActive
            && resyncCursor < resyncKeys.length
            && polled < MAX_POLL_PER_FRAME
            && System.nanoTime() - start < POLL_BUDGET_NANOS)
        {
            // A full queue leaves the cursor on the same key, so it is retried on a later frame.
            if (!enqueueNextResyncKey())
            {
                break;
            }
            polled++;
        }
        // Once all remote keys are enqueued, the local store is snapshotted once per pass.
        if (resyncActive && resyncCursor >= resyncKeys.length)
        {
            resyncKeys = new long[0];
            resyncCursor = 0;
            if (!resyncLocalSnapshotTaken)
            {
                resyncLocalKeys = STORE.snapshotKeys();
                resyncLocalCursor = 0;
                resyncLocalSnapshotTaken = true;
            }
        }
        // 移除远端快照中已不存在的本地 section。
        while (resyncActive
            && resyncLocalSnapshotTaken
            && resyncLocalCursor < resyncLocalKeys.length
            && polled < MAX_POLL_PER_FRAME
            && System.nanoTime() - start < POLL_BUDGET_NANOS)
        {
            // Example: remote snapshot {A, B}, local store {A, C}; C is missing from membership,
            // so it is removed, its renderer section retired and its inside and audio state
            // invalidated, while A stays. A false STORE.remove means C was already gone and
            // nothing else runs.
            long localKey = resyncLocalKeys[resyncLocalCursor++];
            if (RESYNC_REMOTE_MEMBERSHIP.contains(Long.valueOf(localKey)) == false
                && STORE.remove(localKey))
            {
                WaterfallRenderer.retireSection(localKey);
                invalidateInsideAndAudioForSection(localKey);
                ProfilerCounters.inc("waterfall.resync.removed");
            }
            polled++;
        }
        // The pass ends only after every local key has been checked.
        if (resyncActive && resyncLocalSnapshotTaken && resyncLocalCursor >= resyncLocalKeys.length)
        {
            finishResync();
        }
    }

    /**
     * Returns true only for the Long.MIN_VALUE end marker, which also marks the producer drained;
     * any other key is added to resync membership during a pass and enqueued.
     */
    private static boolean recordPolledKey(long key)
    {
        if (key == Long.MIN_VALUE)
        {
            producerDrainConfirmed = true;
            return true;
        }
        if (resyncActive)
        {
            RESYNC_REMOTE_MEMBERSHIP.add(Long.valueOf(key));
        }
        // 队列满时不丢弃轮询结果的后果，由后续 resync 收敛。
        if (enqueue(key) == EnqueueResult.FULL)
        {
            resyncRequested = true;
        }
        return false;
    }

    /**
     * Takes resident keys before additions, fetches each payload by the x, y, z unpacked from the
     * SectionPos key, and applies it to the store; the result decides whether renderer, inside and
     * audio state for that section are retired.
     */
    private static void processPendingPayloads()
    {
        long start = System.nanoTime();
        int decoded = 0;
        while (decoded < MAX_DECODE_PER_FRAME
            && hasPendingTokens()
            && System.nanoTime() - start < DECODE_BUDGET_NANOS)
        {
            Long pendingKey = pollPendingKey();
            if (pendingKey == null)
            {
                break;
            }
            long key = pendingKey.longValue();
            int[] payload = SurfaceWaterfallBridge.getSectionWaterfalls(
                consumerToken,
                SectionPos.x(key),
                SectionPos.y(key),
                SectionPos.z(key));
            // Read before apply, because a budget rejection retires renderer data only when the
            // section had been resident.
            boolean wasResident = STORE.containsSection(key);
            WaterfallSectionStore.ApplyResult result = STORE.apply(key, payload);
            // REPLACED and REMOVED always retire; REJECTED_BUDGET retires only for a formerly
            // resident section; ADDED, NO_CHANGE and REJECTED_INVALID retire nothing.
            boolean retiredResident = result == WaterfallSectionStore.ApplyResult.REPLACED
                || result == WaterfallSectionStore.ApplyResult.REMOVED
                || (wasResident && result == WaterfallSectionStore.ApplyResult.REJECTED_BUDGET);
            if (retiredResident)
            {
                WaterfallRenderer.retireSection(key);
            }
            if (retiredResident)
            {
                invalidateInsideAndAudioForSection(key);
            }
            // resync 期间被预算拒绝的 key 在 resync 结束后重新入队。
            if (result == WaterfallSectionStore.ApplyResult.REJECTED_BUDGET && resyncActive)
            {
                RESYNC_BUDGET_RETRY.add(Long.valueOf(key));
            }
            // One counter per result; NO_CHANGE is not counted.
            if (result != WaterfallSectionStore.ApplyResult.NO_CHANGE)
            {
                switch (result)
                {
                    case ADDED -> ProfilerCounters.inc("waterfall.decode.added");
                    case REPLACED -> ProfilerCounters.inc("waterfall.decode.replaced");
                    case REMOVED -> ProfilerCounters.inc("waterfall.decode.removed");
                    case REJECTED_BUDGET -> ProfilerCounters.inc("waterfall.decode.rejectedBudget");
                    case REJECTED_INVALID -> ProfilerCounters.inc("waterfall.decode.rejectedInvalid");
                    default ->
                    {
                    }
                }
            }
            decoded++;
        }
    }

    /**
     * Only sets a flag; the pass starts in the next pollChangedKeys while none is active.
     */
    private static void requestResync()
    {
        resyncRequested = true;
    }

    /**
     * Clears the pass state, then enqueues budget-rejected keys from the pass; a full queue for
     * any of them requests another pass.
     */
    private static void finishResync()
    {
        resyncLocalKeys = new long[0];
        resyncLocalCursor = 0;
        resyncLocalSnapshotTaken = false;
        RESYNC_REMOTE_MEMBERSHIP.clear();
        resyncActive = false;
        if (RESYNC_BUDGET_RETRY.isEmpty() == false)
        {
            for (long key : RESYNC_BUDGET_RETRY)
            {
                if (enqueue(key) == EnqueueResult.FULL)
                {
                    resyncRequested = true;
                }
            }
            RESYNC_BUDGET_RETRY.clear();
        }
    }

    /**
     * COALESCED means the key was already pending in either queue and nothing was added.
     */
    private enum EnqueueResult
    {
        ENQUEUED,
        COALESCED,
        FULL
    }

    /**
     * The generation stamp lets drainPendingChunkUnloads skip entries queued before a deactivate.
     */
    private record PendingChunkUnload(int chunkX, int chunkZ,
        int minSection, int maxSection,
        long generation)
    {
    }

    /**
     * Capacity is 4096 across both queues. At capacity a resident key may evict the oldest
     * addition; a non-resident key, or a resident one with no additions to evict, gets FULL.
     * Example: 4096 pending, all resident, and a resident key arrives: nothing can be evicted, so
     * FULL.
     */
    private static EnqueueResult enqueue(long key)
    {
        if (PENDING_RESIDENT.contains(key)
            || PENDING_ADDITIONS.contains(key))
        {
            ProfilerCounters.inc("waterfall.poll.coalesced");
            return EnqueueResult.COALESCED;
        }
        boolean resident = STORE.containsSection(key);
        if (pendingLogicalSize() >= MAX_PENDING_KEYS)
        {
            if (!resident || !evictOldestAdditionForResidentWork())
            {
                ProfilerCounters.inc("waterfall.poll.overflow");
                return EnqueueResult.FULL;
            }
            // 为驻留 section 腾出位置而丢弃的新增项由后续 resync 补回。
            resyncRequested = true;
            ProfilerCounters.inc("waterfall.poll.priorityEviction");
        }
        if (resident)
        {
            PENDING_RESIDENT.add(key);
            ProfilerCounters.inc("waterfall.poll.priorityResident");
        }
        else
        {
            PENDING_ADDITIONS.add(key);
        }
        return EnqueueResult.ENQUEUED;
    }

    /**
     * Drops the first-inserted addition; false when there are none.
     */
    private static boolean evictOldestAdditionForResidentWork()
    {
        Iterator<Long> iterator = PENDING_ADDITIONS.iterator();
        if (iterator.hasNext() == false)
        {
            return false;
        }
        iterator.next();
        iterator.remove();
        return true;
    }

    /**
     * Removes and returns the oldest element, or null when the set is empty.
     */
    private static Long pollFirst(LinkedHashSet<Long> queue)
    {
        Iterator<Long> iterator = queue.iterator();
        if (iterator.hasNext() == false)
        {
            return null;
        }
        long key = iterator.next().longValue();
        iterator.remove();
        return Long.valueOf(key);
    }

    /**
     * Additions are served only once no resident key is pending.
     */
    private static Long pollPendingKey()
    {
        Long resident = pollFirst(PENDING_RESIDENT);
        return resident != null ? resident : pollFirst(PENDING_ADDITIONS);
    }

    private static boolean hasPendingTokens()
    {
        return PENDING_RESIDENT.isEmpty() == false || PENDING_ADDITIONS.isEmpty() == false;
    }

    private static int pendingLogicalSize()
    {
        return PENDING_RESIDENT.size() + PENDING_ADDITIONS.size();
    }

    /**
     * Used by chunk unloads so queued decodes for those sections are dropped.
     */
    private static void removePendingMembership(long key)
    {
        PENDING_RESIDENT.remove(key);
        PENDING_ADDITIONS.remove(key);
    }

    /**
     * Asks both controllers; an audio hit stops all waterfall audio, not only this section's, and
     * the counter rises once whether one or both were invalidated.
     */
    private static void invalidateInsideAndAudioForSection(long sectionKey)
    {
        boolean insideInvalidated = WaterfallInsideController.invalidateInsideSection(sectionKey);
        boolean audioInvalidated = WaterfallInsideController.invalidateAudioSection(sectionKey);
        if (insideInvalidated == false && audioInvalidated == false)
        {
            return;
        }
        if (audioInvalidated)
        {
            WaterfallAudioController.stopAll();
        }
        ProfilerCounters.inc("waterfall.inside.invalidated");
    }

    /**
     * The key is recorded as remote even when the queue is full, and the cursor advances only on
     * success, so a FULL key is retried and re-recorded without harm.
     */
    private static boolean enqueueNextResyncKey()
    {
        long key = resyncKeys[resyncCursor];
        RESYNC_REMOTE_MEMBERSHIP.add(Long.valueOf(key));
        EnqueueResult result = enqueue(key);
        if (result == EnqueueResult.FULL)
        {
            return false;
        }
        resyncCursor++;
        return true;
    }

    public static WaterfallSectionStore store()
    {
        return STORE;
    }

    /**
     * Captured when the consumer opens and reset to 0 by deactivate; not refreshed per frame.
     */
    public static long demandEpoch()
    {
        return demandEpoch;
    }

    public static boolean isActive()
    {
        return active;
    }

    // 所有队列、resync 和渲染器都已排空时才视为稳定。
    public static boolean isSettled()
    {
        // The unload count includes 1 for the overflow flag, and both are read under
        // CHUNK_UNLOAD_LOCK.
        return producerDrainConfirmed
            && pendingLogicalSize() == 0
            && pendingChunkUnloadCount() == 0
            && hasChunkUnloadOverflow() == false
            && resyncKeys.length == 0
            && resyncLocalKeys.length == 0
            && resyncRequested == false
            && resyncActive == false
            && STORE.dirtyRegionCount() == 0
            && WaterfallRenderer.isSettled();
    }

    // 按卸载区块给定的 section 高度范围清理。
    public static void onChunkUnload(int chunkX, int chunkZ, int minSection, int maxSection)
    {
        // Normalizes a reversed range; (5, 2) becomes sections 2 through 5.
        int exactMinSection = Math.min(minSection, maxSection);
        int exactMaxSection = Math.max(minSection, maxSection);
        // Off the render thread: while active the unload is queued; when inactive with no consumer
        // and no level it is applied at once without retiring the renderer region; in any other
        // case it is ignored.
        if (RenderSystem.isOnRenderThreadOrInit() == false)
        {
            // 非渲染线程的调用在系统活动时只排队，不直接修改 store。
            if (active)
            {
                enqueueChunkUnload(chunkX, chunkZ, exactMinSection, exactMaxSection);
            }
            else if (consumerToken == 0L
                && levelRef.get() == null)
            {
                applyChunkUnload(chunkX, chunkZ, exactMinSection, exactMaxSection, false);
            }
            return;
        }
        // Nothing to clean when inactive with no consumer, an empty store and empty queues.
        if (!active && consumerToken == 0L
            && STORE.sectionCount() == 0 && pendingLogicalSize() == 0)
        {
            return;
        }
        applyChunkUnload(chunkX, chunkZ, exactMinSection, exactMaxSection, true);
        updateGauges();
    }

    /**
     * For each section y in the inclusive range, pending decodes are dropped and inside and audio
     * state invalidated; store changes are reported to the renderer only if removeChunk removed
     * something. The region key uses chunk >> 2, which floors, so chunk (-5, 9) maps to (-2, 2).
     */
    private static void applyChunkUnload(int chunkX, int chunkZ, int minSection, int maxSection, boolean retireGpu)
    {
        for (int sectionY = minSection; sectionY <= maxSection; sectionY++)
        {
            long key = SectionPos.asLong(chunkX, sectionY, chunkZ);
            removePendingMembership(key);
            invalidateInsideAndAudioForSection(key);
        }
        if (STORE.removeChunk(chunkX, chunkZ, minSection, maxSection) != 0)
        {
            if (retireGpu)
            {
                WaterfallRenderer.retireRegion(WaterfallSectionStore.regionKey(chunkX >> 2, chunkZ >> 2));
            }
            WaterfallRenderer.onStoreRevision(STORE.revision());
        }
    }

    private static void enqueueChunkUnload(int chunkX, int chunkZ, int minSection, int maxSection)
    {
        // Read before locking and compared again under the lock, so an unload racing a deactivate
        // is dropped.
        long generation = lifecycleGeneration;
        long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
        synchronized (CHUNK_UNLOAD_LOCK)
        {
            // 代际已推进时，旧世界的卸载不得进入新队列。
            if (!active || generation != lifecycleGeneration) return;
            if (chunkUnloadOverflow) return;
            PendingChunkUnload previous = PENDING_CHUNK_UNLOADS.get(chunkKey);
            // Merges height ranges; a queued 0..3 plus a new -2..1 becomes -2..3.
            if (previous != null && previous.generation == generation)
            {
                // 只有同一代的同一 chunk 才合并高度范围。
                PENDING_CHUNK_UNLOADS.put(chunkKey, new PendingChunkUnload(
                    chunkX,
                    chunkZ,
                    Math.min(previous.minSection, minSection),
                    Math.max(previous.maxSection, maxSection),
                    generation));
                ProfilerCounters.inc("waterfall.unload.coalesced");
            }
            else if (PENDING_CHUNK_UNLOADS.size() >= MAX_PENDING_CHUNK_UNLOADS)
            {
                // 容量耗尽后只记录溢出，下一帧整体重启，而不是丢弃单个 chunk。
                PENDING_CHUNK_UNLOADS.clear();
                // Later calls return early until a drain or deactivate clears the flag.
                chunkUnloadOverflow = true;
                ProfilerCounters.inc("waterfall.unload.overflow");
            }
            else
            {
                PENDING_CHUNK_UNLOADS.put(chunkKey, new PendingChunkUnload(
                    chunkX, chunkZ, minSection, maxSection, generation));
                ProfilerCounters.inc("waterfall.unload.queued");
            }
            updateChunkUnloadGaugeLocked();
        }
    }

    /**
     * Swaps the queue out under the lock and applies it outside, so other threads are blocked only
     * for the copy. Returns false on overflow without applying anything.
     */
    private static boolean drainPendingChunkUnloads()
    {
        RenderSystem.assertOnRenderThread();
        boolean overflow;
        PendingChunkUnload[] pending;
        synchronized (CHUNK_UNLOAD_LOCK)
        {
            overflow = chunkUnloadOverflow;
            chunkUnloadOverflow = false;
            pending = PENDING_CHUNK_UNLOADS.values()
                .toArray(PendingChunkUnload[]::new);
            PENDING_CHUNK_UNLOADS.clear();
            updateChunkUnloadGaugeLocked();
        }
        if (overflow)
        {
            return false;
        }
        // Entries stamped with an older generation are skipped.
        long generation = lifecycleGeneration;
        int applied = 0;
        for (PendingChunkUnload unload : pending)
        {
            if (unload.generation == generation)
            {
                applyChunkUnload(unload.chunkX, unload.chunkZ, unload.minSection,
                    unload.maxSection, true);
                applied++;
            }
        }
        if (applied != 0)
        {
            ProfilerCounters.add("waterfall.unload.drained", applied);
            updateGauges();
        }
        return true;
    }

    /**
     * The overflow flag counts as one pending item, so isSettled stays false until the next drain.
     */
    private static int pendingChunkUnloadCount()
    {
        synchronized (CHUNK_UNLOAD_LOCK)
        {
            return PENDING_CHUNK_UNLOADS.size() + (chunkUnloadOverflow ? 1 : 0);
        }
    }

    static int pendingChunkUnloadCountForDebug()
    { return pendingChunkUnloadCount(); }

    private static boolean hasChunkUnloadOverflow()
    {
        synchronized (CHUNK_UNLOAD_LOCK)
        { return chunkUnloadOverflow; }
    }

    /**
     * Incremented under the same lock enqueueChunkUnload rechecks, so an unload holding the old
     * generation cannot enter the cleared queue.
     */
    private static void advanceLifecycleAndClearPendingChunkUnloads()
    {
        synchronized (CHUNK_UNLOAD_LOCK)
        {
            lifecycleGeneration++;
            PENDING_CHUNK_UNLOADS.clear();
            chunkUnloadOverflow = false;
            updateChunkUnloadGaugeLocked();
        }
    }

    private static void updateChunkUnloadGaugeLocked()
    {
        ProfilerCounters.set("gauge.waterfall.unloadQueue",
            PENDING_CHUNK_UNLOADS.size() + (chunkUnloadOverflow ? 1L : 0L));
    }

    public static void onRendererOwnershipChanged()
    {
        deactivate();
    }

    public static void onLevelUnload()
    {
        // Clearing the reference makes the next frame with a level see a change of level and reset
        // again.
        deactivate();
        levelRef.clear();
    }

    /**
     * Only the shaders are cleared; consumer, store and queues are untouched.
     */
    public static void onResourceReloadStart()
    {
        WaterfallShaders.clearForReload();
    }

    /**
     * active is cleared and the generation bumped first, which stops off-thread unloads from
     * queueing; the token is captured before zeroing so that consumer can be closed, or the bridge
     * itself when no token exists. Store, controllers and renderer are cleared last, and gauges
     * then show the empty state.
     */
    public static void deactivate()
    {
        active = false;
        advanceLifecycleAndClearPendingChunkUnloads();
        long closingToken = consumerToken;
        consumerToken = 0L;
        demandEpoch = 0L;
        observedChangeEpoch = Long.MIN_VALUE;
        observedTopologySerial = Long.MIN_VALUE;
        PENDING_RESIDENT.clear();
        PENDING_ADDITIONS.clear();
        resyncKeys = new long[0];
        resyncCursor = 0;
        resyncLocalKeys = new long[0];
        resyncLocalCursor = 0;
        resyncLocalSnapshotTaken = false;
        producerDrainConfirmed = false;
        RESYNC_REMOTE_MEMBERSHIP.clear();
        RESYNC_BUDGET_RETRY.clear();
        resyncRequested = false;
        resyncActive = false;
        SectionRebuildCoordinator.cancel(64);
        if (closingToken != 0L)
        {
            SurfaceWaterfallBridge.closeConsumer(closingToken);
        }
        else if (SurfaceWaterfallBridge.isOpen())
        {
            // 没有存活 token 但 Bridge 仍打开时，直接关闭它。
            SurfaceWaterfallBridge.close();
        }
        STORE.clear();
        WaterfallInsideController.reset();
        WaterfallAudioController.stopAll();
        WaterfallRenderer.cleanup();
        updateGauges();
    }

    private static void updateGauges()
    {
        // The unloadQueue gauge is also written under the lock by updateChunkUnloadGaugeLocked;
        // both use the same formula.
        ProfilerCounters.set("gauge.waterfall.queue", pendingLogicalSize());
        ProfilerCounters.set("gauge.waterfall.queueResident", PENDING_RESIDENT.size());
        ProfilerCounters.set("gauge.waterfall.queueAdditions", PENDING_ADDITIONS.size());
        ProfilerCounters.set("gauge.waterfall.unloadQueue", pendingChunkUnloadCount());
        ProfilerCounters.set("gauge.waterfall.active", active ? 1L : 0L);
        ProfilerCounters.set("gauge.waterfall.demandEpoch", demandEpoch);
    }
}
