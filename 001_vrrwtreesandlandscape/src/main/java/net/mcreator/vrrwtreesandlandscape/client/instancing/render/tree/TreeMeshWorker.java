/*
 * Runs tree geometry (BEZIER) and impostor builds for chunk buckets on a small pool of daemon
 * threads, then installs the results on the thread that calls processResults, which also performs
 * OpenGL buffer uploads. requestRebuild registers one TaskState per chunk and type in ACTIVE_TASKS
 * and submits a TaskWrapper to an executor that runs the nearest tasks first. Workers build
 * off-thread and publish into one of two completion queues, which processResults drains,
 * validating each result against its state's token, generation and content revision before
 * installing it. Each state moves QUEUED, RUNNING, COMPLETED, UPLOADING, TERMINAL under its own
 * monitor, and terminateState is the single exit that releases counters and permits exactly once.
 * Failures add per-key retry backoff, and cancelAll bumps a generation counter so all older work
 * becomes invalid.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.ChunkSpatialIndex.ChunkTreeBucket;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeGhostChunkBuilder.BezierGeometryPair;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeGhostChunkBuilder.ImpostorChunkData;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker lane for tree geometry and impostor CPU builds + GPU uploads. Generic
 * request/results API, per-bucket task tokens so cancel/rebuild work correctly.
 *
 * <p>{@link #requestRebuild(ChunkTreeBucket, TaskType, double)} avoids overlapping tasks for the
 * same bucket and keeps at most {@link #MAX_OUTSTANDING_TASKS} tasks outstanding, evicting a
 * worse queued task when full. {@link #processResults(int)} respects both a configured
 * per-frame limit and a main-thread upload budget, then terminal cleanup releases the
 * lifecycle permits.</p>
 */
public final class TreeMeshWorker {
    private static final Logger LOGGER = LoggerFactory.getLogger(TreeMeshWorker.class);
    /**
     * A quarter of the available processors, clamped to 1..3 threads: 2 cores gives 0, raised to
     * 1; 8 cores gives 2; 16 or more gives 3.
     */
    private static final int THREAD_COUNT = Math.max(
            1,
            Math.min(3, Runtime.getRuntime().availableProcessors() / 4)
    );
    /**
     * Cap on tasks between request and terminal cleanup, in any phase, enforced through
     * OUTSTANDING_PERMITS.
     */
    private static final int MAX_OUTSTANDING_TASKS = 24;
    /**
     * Geometry tasks hold an extra permit, so with more than one thread at least one thread is
     * never occupied by geometry work; with a single thread this is still 1.
     */
    private static final int MAX_BEZIER_OUTSTANDING_TASKS = Math.max(1, THREAD_COUNT - 1);
    /**
     * Per-call cap on results handled by processResults(int); the caller's argument can only lower
     * it.
     */
    private static final int MAX_RESULTS_PER_FRAME = 8;
    // Impostor work has a lower main-thread upload cost than persistent geometry, so this lane
    // drains more results per frame than the geometry lane.
    private static final int MAX_IMPOSTOR_RESULTS_PER_FRAME = 24;
    /**
     * One millisecond, measured from the start of a drain; once a geometry result has been
     * handled, no further geometry result is polled after this much time has passed.
     */
    private static final long UPLOAD_BUDGET_NANOS = 1_000_000L;
    /**
     * Retry delays start at 100 ms and double per consecutive failure of the same content
     * revision.
     */
    private static final long RETRY_BASE_NANOS = 100_000_000L;
    private static final long RETRY_MAX_NANOS = 30_000_000_000L;

    /**
     * BEZIER is the persistent geometry lane; IMPOSTOR builds impostor quad data.
     */
    public enum TaskType {IMPOSTOR, BEZIER}

    /**
     * Phases only move forward in this order, with TERMINAL reachable from any of them; UPLOADING
     * has no counter of its own.
     */
    private enum TaskPhase {QUEUED, RUNNING, COMPLETED, UPLOADING, TERMINAL}

    /**
     * Lifecycle record for one request. phase and completedResult are guarded by synchronizing on
     * the instance, while cancellationRequested and wrapper are volatile so they can be read
     * without the lock.
     */
    private static final class TaskState {
        final ChunkTreeBucket bucket;
        final TaskType type;
        final TaskKey key;
        /**
         * Unique per request, taken from NEXT_TASK_TOKEN, so a result can be matched to exactly
         * the state that produced it.
         */
        final long taskToken;
        /**
         * Snapshot of WORK_GENERATION at request time; once cancelAll bumps the counter, this
         * state and its results are invalid.
         */
        final long generation;
        /**
         * Bucket content revision for this type when the request was made; a build is only
         * installed while the bucket still reports this revision.
         */
        final long contentRevision;
        volatile boolean cancellationRequested;
        volatile TaskWrapper wrapper;
        TaskPhase phase = TaskPhase.QUEUED;
        /**
         * Set only while the phase is COMPLETED; claimForUpload accepts only the result stored
         * here, which stops the same result being uploaded twice.
         */
        BuildResult completedResult;

        TaskState(ChunkTreeBucket bucket, TaskType type, TaskKey key, long taskToken,
                  long generation, long contentRevision) {
            this.bucket = bucket;
            this.type = type;
            this.key = key;
            this.taskToken = taskToken;
            this.generation = generation;
            this.contentRevision = contentRevision;
        }
    }

    /**
     * Runnable placed in the executor's priority queue. The comparator reads distSq and
     * priorityPenaltySq, but the queue orders elements only on insertion, so changing them in
     * place does not reorder a queued task.
     */
    private static final class TaskWrapper implements Runnable {
        final ChunkTreeBucket bucket;
        final TaskType type;
        volatile double distSq;
        volatile double priorityPenaltySq;
        final long generation;
        final TaskState state;

        TaskWrapper(ChunkTreeBucket bucket, TaskType type, double distSq,
                    double priorityPenaltySq, long generation, TaskState state) {
            this.bucket = bucket;
            this.type = type;
            this.distSq = distSq;
            this.priorityPenaltySq = priorityPenaltySq;
            this.generation = generation;
            this.state = state;
        }

        /**
         * Runs on a worker thread.
         */
        @Override public void run() { executeTask(this); }
    }

    /**
     * Snapshot of the identity fields at build time, compared field by field against the state in
     * isResultValid. executeTask fills impostorData for IMPOSTOR and bezierMesh for BEZIER,
     * leaving the other null.
     */
    private record BuildResult(TaskState state,
                               ChunkTreeBucket bucket,
                               TaskType type,
                               long taskToken,
                               long generation,
                               long contentRevision,
                               ImpostorChunkData impostorData,
                               BezierGeometryPair bezierMesh) {
    }

    /**
     * Failure count and earliest retry time for one content revision; an entry for an older
     * revision is dropped when next checked.
     */
    private record RetryBackoff(long contentRevision, int failures, long retryAtNanos) {
    }

    /**
     * Keyed by chunk coordinates rather than bucket identity, so a replacement bucket for the same
     * chunk shares the key.
     */
    private record TaskKey(long chunkKey, TaskType type) {
    }

    /**
     * Fixed pool of THREAD_COUNT threads over a PriorityBlockingQueue, where the 128 is only an
     * initial capacity; the queue is unbounded, so execute only rejects after shutdown. Lower
     * getTaskPriority values run first.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
            THREAD_COUNT, THREAD_COUNT, 0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<>(128,
                    Comparator.comparingInt(TreeMeshWorker::getTaskPriority)),
            runnable -> {
                // Every worker gets the same name; daemon threads do not keep the JVM alive, and
                // the priority sits one step below normal.
                Thread t = new Thread(runnable, "TreeMeshWorker-Thread");
                t.setPriority(Thread.NORM_PRIORITY - 1);
                t.setDaemon(true);
                return t;
            }
    );

    /**
     * Filled by worker threads in publishResult and drained by processResults; a result stays here
     * until polled or removed by a cancel sweep.
     */
    private static final ConcurrentLinkedQueue<BuildResult> COMPLETED_IMPOSTORS =
            new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<BuildResult> COMPLETED_BEZIER =
            new ConcurrentLinkedQueue<>();
    /**
     * At most one live state per key. Removals go through remove(key, state), so an old state can
     * never remove a newer one registered under the same key.
     */
    private static final Map<TaskKey, TaskState> ACTIVE_TASKS =
            new ConcurrentHashMap<>();
    /**
     * Backoff per chunk and type, consulted before a request is accepted and cleared after a
     * successful upload of the same revision.
     */
    private static final Map<TaskKey, RetryBackoff> RETRY_BACKOFFS =
            new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_TASK_TOKEN = new AtomicLong();
    /**
     * Bumped only by cancelAll; every state records the value it saw, and a mismatch invalidates
     * it.
     */
    private static final AtomicLong WORK_GENERATION = new AtomicLong();
    /**
     * Acquired in requestRebuild and released only in terminateState, so permits track lifecycles,
     * not just running tasks.
     */
    private static final java.util.concurrent.Semaphore OUTSTANDING_PERMITS =
            new java.util.concurrent.Semaphore(MAX_OUTSTANDING_TASKS);
    private static final java.util.concurrent.Semaphore BEZIER_PERMITS =
            new java.util.concurrent.Semaphore(MAX_BEZIER_OUTSTANDING_TASKS);
    /**
     * These counters mirror the phases: each is incremented on entering a phase and decremented on
     * leaving it, including through claimTerminal.
     */
    private static final AtomicInteger QUEUED_TASKS_COUNT = new AtomicInteger();
    private static final AtomicInteger RUNNING_TASKS_COUNT = new AtomicInteger();
    private static final AtomicInteger COMPLETED_TASKS_COUNT = new AtomicInteger();
    private static final AtomicInteger OUTSTANDING_TASKS_COUNT = new AtomicInteger();
    /**
     * Camera chunk at the last reprioritization; Integer.MIN_VALUE makes the next
     * reprioritizeForCamera call always run.
     */
    private static volatile int priorityCameraChunkX = Integer.MIN_VALUE;
    private static volatile int priorityCameraChunkZ = Integer.MIN_VALUE;

    private TreeMeshWorker() {}

    /**
     * Lower values run first. The distance bucket is the whole-block distance including penalty,
     * capped at 8191, doubled, plus 1 for geometry so an impostor wins ties: distSq 10000 with no
     * penalty gives 200 for an impostor and 201 for geometry.
     */
    private static int getTaskPriority(Runnable runnable) {
        // Runnables that are not task wrappers sort after every task, whose largest value is 8191
        // * 2 + 1 = 16383.
        if (!(runnable instanceof TaskWrapper task)) return 20_000;
        int distanceBucket = Math.min(
                8_191,
                (int) Math.sqrt(Math.max(0.0, task.distSq + task.priorityPenaltySq))
        );
        return distanceBucket * 2 + (task.type == TaskType.BEZIER ? 1 : 0);
    }

    /**
     * Reorders a still-queued task by removing its wrapper from the executor queue, updating the
     * fields and resubmitting it. With replacePenalty false the existing penalty is kept and only
     * the distance changes.
     */
    private static void refreshQueuedPriority(TaskState state, double distSq,
                                              double priorityPenaltySq,
                                              boolean replacePenalty) {
        TaskWrapper wrapper;
        synchronized (state) {
            // Started, finished or cancelled tasks are left alone; nothing reorders them any more.
            if (state.phase != TaskPhase.QUEUED || state.cancellationRequested) return;
            wrapper = state.wrapper;
        }
        if (wrapper == null) return;
        // remove returns false when a worker has already taken the wrapper off the queue.
        if (EXECUTOR.remove(wrapper)) {
            wrapper.distSq = Math.max(0.0, distSq);
            if (replacePenalty) {
                wrapper.priorityPenaltySq = Math.max(0.0, priorityPenaltySq);
            }
            try {
                EXECUTOR.execute(wrapper);
            } catch (RuntimeException rejected) {
                // Resubmission only fails after shutdown; the task is then ended and the bucket
                // marked dirty so it is requested again later.
                requestCancellation(state);
                terminateState(state, null, false);
                deferBucket(state.bucket, state.type);
            }
        } else {
            // The task may have just started. Update its fields anyway and let the publish path
            // decide whether the already-built result remains current.
            wrapper.distSq = Math.max(0.0, distSq);
            if (replacePenalty) {
                wrapper.priorityPenaltySq = Math.max(0.0, priorityPenaltySq);
            }
        }
    }

    /**
     * Makes room for a new request by cancelling the queued task with the largest distSq plus
     * penalty, provided that value is strictly worse than the request's. A true result does not
     * guarantee a permit was freed, because a worker may take the task before cancelState can
     * remove it, so the caller tries to acquire again.
     */
    private static boolean evictWorseQueuedTask(TaskType requestedType,
                                                double requestedPrioritySq) {
        TaskState worst = null;
        double worstPrioritySq = requestedPrioritySq;
        for (TaskState state : ACTIVE_TASKS.values()) {
            TaskWrapper wrapper;
            synchronized (state) {
                // Only queued, uncancelled tasks are candidates; running and completed work is
                // never evicted here.
                if (state.phase != TaskPhase.QUEUED || state.cancellationRequested) continue;
                // A geometry request may only evict queued geometry tasks.
                if (requestedType == TaskType.BEZIER && state.type != TaskType.BEZIER) continue;
                wrapper = state.wrapper;
            }
            // A wrapper is null between registration and assignment in requestRebuild.
            if (wrapper == null) continue;
            double prioritySq = wrapper.distSq + wrapper.priorityPenaltySq;
            if (prioritySq > worstPrioritySq) {
                worstPrioritySq = prioritySq;
                worst = state;
            }
        }
        if (worst == null) return false;
        cancelState(worst);
        return true;
    }

    /** Compensate camera motion without re-evaluating every queued task for every frame. */
    public static void reprioritizeForCamera(double camX, double camZ,
                                             double geometryMaxDistSq,
                                             double impostorMaxDistSq) {
        // Block coordinate to chunk coordinate: floor first so negative positions round down, e.g.
        // camX -0.5 gives -1, and -1 >> 4 is chunk -1. The work below only runs when the camera
        // enters a new chunk.
        int cameraChunkX = (int) Math.floor(camX) >> 4;
        int cameraChunkZ = (int) Math.floor(camZ) >> 4;
        if (cameraChunkX == priorityCameraChunkX
                && cameraChunkZ == priorityCameraChunkZ) return;
        priorityCameraChunkX = cameraChunkX;
        priorityCameraChunkZ = cameraChunkZ;
        // Keep radius is the render distance plus a 32-block margin: geometryMaxDistSq 16384 (128
        // blocks) keeps tasks within 160 blocks, so keepSq is 25600.
        double geometryKeep = Math.sqrt(Math.max(0.0, geometryMaxDistSq)) + 32.0;
        double impostorKeep = Math.sqrt(Math.max(0.0, impostorMaxDistSq)) + 32.0;
        double geometryKeepSq = geometryKeep * geometryKeep;
        double impostorKeepSq = impostorKeep * impostorKeep;
        // Snapshot so cancellations can remove map entries while iterating.
        TaskState[] states = ACTIVE_TASKS.values().toArray(new TaskState[0]);
        for (TaskState state : states) {
            // Distance is measured to the chunk centre, origin plus 8 blocks.
            double dx = state.bucket.chunkOriginX + 8.0 - camX;
            double dz = state.bucket.chunkOriginZ + 8.0 - camZ;
            double distSq = dx * dx + dz * dz;
            double keepSq = state.type == TaskType.BEZIER ? geometryKeepSq : impostorKeepSq;
            // Tasks beyond the keep radius are cancelled in any phase; cancelState only ends
            // queued or completed ones directly, and a running or uploading task fails its
            // validity checks and is discarded by its owner.
            if (distSq > keepSq) {
                cancelState(state);
            } else {
                // Penalty is kept, so only the distance part of the priority follows the camera.
                refreshQueuedPriority(state, distSq, 0.0, false);
            }
        }
    }

    public static boolean requestRebuild(ChunkTreeBucket bucket, TaskType type, double distSq) {
        return requestRebuild(bucket, type, distSq, 0.0);
    }

    /**
     * Returns true only when a new task was submitted; false covers both rejection and a task for
     * the key already being active.
     */
    public static boolean requestRebuild(ChunkTreeBucket bucket, TaskType type,
                                         double distSq, double priorityPenaltySq) {
        // Cheap checks first; the bucket check is repeated under the bucket lock before reading
        // the revision.
        if (bucket == null || type == null || bucket.treePositions.isEmpty()
                || !ChunkSpatialIndex.isCurrentBucket(bucket)) return false;
        TaskKey key = taskKey(bucket, type);
        long contentRevision;
        synchronized (bucket) {
            if (!ChunkSpatialIndex.isCurrentBucket(bucket)) return false;
            // Requesting geometry clears geometryFarReleased under the bucket lock, even if the
            // request is later refused.
            if (type == TaskType.BEZIER) bucket.geometryFarReleased = false;
            contentRevision = contentRevision(bucket, type);
        }
        // A failure for this same revision is still cooling down; a changed revision clears the
        // backoff inside the check.
        if (isRetryBackoffActive(key, contentRevision)) return false;

        TaskState active = ACTIVE_TASKS.get(key);
        if (active != null) {
            // An active task with a larger penalty is re-queued with the new, smaller penalty and
            // the new distance.
            TaskWrapper activeWrapper = active.wrapper;
            if (activeWrapper != null && priorityPenaltySq < activeWrapper.priorityPenaltySq) {
                refreshQueuedPriority(active, distSq, priorityPenaltySq, true);
            }
            // The active task is building an older revision, so the bucket is marked dirty to be
            // requested again after it finishes.
            if (active.contentRevision != contentRevision) deferBucket(bucket, type);
            return false;
        }

        // Proceeds if permits were acquired at once, or if an eviction succeeded and a second
        // attempt then acquired them; otherwise no permit is held.
        if (!tryAcquireLifecyclePermits(type)
                && (!evictWorseQueuedTask(type, distSq + priorityPenaltySq)
                || !tryAcquireLifecyclePermits(type))) {
            // If another thread registered a task for this key meanwhile, that task covers the
            // bucket and no dirty mark is needed.
            if (!ACTIVE_TASKS.containsKey(key)) deferBucket(bucket, type);
            return false;
        }
        long generation = WORK_GENERATION.get();
        long taskToken = NEXT_TASK_TOKEN.incrementAndGet();
        TaskState state = new TaskState(
                bucket, type, key, taskToken, generation, contentRevision);
        // Counters go up before registration so terminateState's decrements balance even when
        // putIfAbsent loses below.
        OUTSTANDING_TASKS_COUNT.incrementAndGet();
        QUEUED_TASKS_COUNT.incrementAndGet();
        // Another thread registered a state for this key first; this one ends at once, releasing
        // the permits it took.
        TaskState existing = ACTIVE_TASKS.putIfAbsent(key, state);
        if (existing != null) {
            terminateState(state, null, false);
            if (existing.contentRevision != contentRevision) deferBucket(bucket, type);
            return false;
        }

        TaskWrapper wrapper = new TaskWrapper(
                bucket, type, distSq, priorityPenaltySq, generation, state);
        // Until this assignment the state has no wrapper, and refresh and eviction skip it.
        state.wrapper = wrapper;
        // Checked after registration because cancelAll or a bucket replacement may have happened
        // since the first checks.
        if (!isTaskValid(state)) {
            requestCancellation(state);
            terminateState(state, null, false);
            if (ChunkSpatialIndex.isCurrentBucket(bucket)) deferBucket(bucket, type);
            return false;
        }

        try {
            // With an unbounded queue this only throws after shutdown.
            EXECUTOR.execute(wrapper);
            return true;
        } catch (RuntimeException rejected) {
            requestCancellation(state);
            terminateState(state, null, false);
            // A rejection counts as a failure for backoff only while the bucket still has the
            // requested revision.
            if (isContentCurrent(bucket, type, state.contentRevision)) {
                recordFailure(state);
                markRepresentationUnavailable(state);
            }
            deferBucket(bucket, type);
            LOGGER.warn("Tree mesh task rejected for chunk [{},{}]",
                    bucket.chunkX, bucket.chunkZ);
            return false;
        }
    }

    /**
     * Returns whether a rebuild of this bucket and type could currently be requested: the bucket
     * is current and non-empty, no task for it is active and no retry backoff is pending.
     */
    public static boolean canRequestRebuild(ChunkTreeBucket bucket, TaskType type) {
        // Same checks as requestRebuild but without side effects: no permits are taken and
        // geometryFarReleased is untouched, so true does not guarantee a later request succeeds.
        if (bucket == null || type == null || bucket.treePositions.isEmpty()
                || !ChunkSpatialIndex.isCurrentBucket(bucket)
                || ACTIVE_TASKS.containsKey(taskKey(bucket, type))) return false;
        long revision;
        synchronized (bucket) {
            if (!ChunkSpatialIndex.isCurrentBucket(bucket)) return false;
            revision = contentRevision(bucket, type);
        }
        return !isRetryBackoffActive(taskKey(bucket, type), revision);
    }

    /**
     * Worker-thread body. Every path ends the state itself or hands the result to a completion
     * queue, where processResults or a cancel sweep ends it.
     */
    private static void executeTask(TaskWrapper task) {
        TaskState state = task.state;
        // beginRunning fails when the task was cancelled or invalidated while queued;
        // terminateState is a no-op if another path already ended it.
        if (!beginRunning(state)) {
            terminateState(state, null, false);
            return;
        }
        // Bucket content changed while queued; marking it dirty lets a fresh request pick up the
        // new revision.
        if (!isContentCurrent(state)) {
            terminateState(state, null, false);
            deferBucket(task.bucket, task.type);
            return;
        }

        // Worker-side build time, recorded per task type.
        long buildStart = System.nanoTime();
        // E.g. worker.build.bezier or worker.build.impostor.
        String buildKey = "worker.build." + task.type.name().toLowerCase();
        try {
            BuildResult result;
            if (task.type == TaskType.BEZIER) {
                // The builder gets a check that turns true once the task is invalid or the content
                // has moved on.
                BezierGeometryPair pair = TreeGhostChunkBuilder.buildBezierGeometry(
                        task.bucket, () -> !isTaskValid(state) || !isContentCurrent(state));
                result = new BuildResult(
                        state, task.bucket, task.type, state.taskToken, task.generation,
                        state.contentRevision, null, pair);
            } else {
                ImpostorChunkData data = TreeGhostChunkBuilder.buildImpostorQuads(
                        task.bucket, () -> !isTaskValid(state) || !isContentCurrent(state));
                result = new BuildResult(
                        state, task.bucket, task.type, state.taskToken, task.generation,
                        state.contentRevision, data, null);
            }
            // Content may change during the build; closeResult true frees the built geometry
            // meshes.
            if (!isContentCurrent(state)) {
                terminateState(state, result, true);
                deferBucket(task.bucket, task.type);
                return;
            }
            // Fails when the task was cancelled or invalidated during the build; the result is
            // then closed here instead of queued.
            if (!publishResult(state, result)) {
                terminateState(state, result, true);
            }
        } catch (Throwable failure) {
            // Evaluated before terminateState detaches the state, so only failures of
            // still-current, uncancelled work lead to a retry.
            boolean retry = state.generation == WORK_GENERATION.get()
                    && !state.cancellationRequested
                    && ChunkSpatialIndex.isCurrentBucket(task.bucket);
            terminateState(state, null, false);
            if (retry) {
                if (isContentCurrent(task.bucket, task.type, state.contentRevision)) {
                    recordFailure(state);
                    markRepresentationUnavailable(state);
                }
                deferBucket(task.bucket, task.type);
            }
            LOGGER.error("Failed to build tree mesh for chunk [{},{}]",
                    task.bucket.chunkX, task.bucket.chunkZ, failure);
            // Errors are rethrown after cleanup and logging; other failures are absorbed here. The
            // finally block still records build time.
            if (failure instanceof Error error) throw error;
        } finally {
            ProfilerCounters.addTime(buildKey, System.nanoTime() - buildStart);
        }
    }

    public static void processResults(int maxPerFrame) {
        processResults(maxPerFrame, true);
    }

    /**
     * Drains only impostor results; geometry uploads are left for {@link #processResults(int)}.
     */
    public static void processImpostorResults(int maxPerFrame) {
        processResults(maxPerFrame, false);
    }

    /**
     * hardLimit is the smaller of the lane cap and the caller's limit: processResults(20) handles
     * at most 8, processImpostorResults(20) at most 20, and a negative or zero limit returns at
     * once.
     */
    private static void processResults(int maxPerFrame, boolean allowBezierUploads) {
        int configuredLimit = allowBezierUploads
                ? MAX_RESULTS_PER_FRAME
                : MAX_IMPOSTOR_RESULTS_PER_FRAME;
        int hardLimit = Math.min(configuredLimit, Math.max(0, maxPerFrame));
        if (hardLimit == 0) return;
        int processed = 0;
        int uploaded = 0;
        int discarded = 0;
        int bezierProcessed = 0;
        long uploadNanos = 0L;
        long budgetStart = System.nanoTime();
        // Impostor results get first claim on the per-frame drain, while at least one slot is
        // reserved for a waiting geometry result.
        int impostorLimit = !allowBezierUploads || COMPLETED_BEZIER.isEmpty()
                ? hardLimit
                : Math.max(0, hardLimit - 1);

        while (processed < hardLimit) {
            BuildResult result = processed < impostorLimit ? COMPLETED_IMPOSTORS.poll() : null;
            if (result == null) {
                if (!allowBezierUploads) {
                    break;
                }
                // The budget only stops geometry polling after at least one geometry result was
                // handled in this call, so each call takes at least one when available; the
                // elapsed time includes impostor handling.
                if (bezierProcessed > 0
                        && System.nanoTime() - budgetStart >= UPLOAD_BUDGET_NANOS) {
                    break;
                }
                result = COMPLETED_BEZIER.poll();
                if (result != null) {
                    bezierProcessed++;
                }
            }
            // Both queues are empty, or the impostor lane has no more work.
            if (result == null) break;
            processed++;
            // Stale or cancelled results are closed and counted as discarded without touching the
            // bucket.
            if (!isResultValid(result)) {
                terminateState(result.state(), result, true);
                discarded++;
                continue;
            }
            // The bucket moved to a newer revision after the build; marking it dirty leads to a
            // fresh build.
            if (!isContentCurrent(result)) {
                deferBucket(result.bucket(), result.type());
                terminateState(result.state(), result, true);
                discarded++;
                continue;
            }
            // A build with no vertices is handled as a failure: backoff for this revision,
            // readiness recomputed, and the bucket marked dirty.
            if (!hasRenderablePayload(result)) {
                recordFailure(result.state());
                markRepresentationUnavailable(result.state());
                deferBucket(result.bucket(), result.type());
                terminateState(result.state(), result, true);
                discarded++;
                continue;
            }
            // claimForUpload moves the state to UPLOADING; validity and content are checked again
            // because a cancel may race with the claim.
            if (claimForUpload(result) && isResultValid(result) && isContentCurrent(result)) {
                long singleUploadStart = System.nanoTime();
                try {
                    if (applyResult(result)) {
                        // A successful install clears backoff for this revision.
                        clearFailureBackoff(result.state());
                        uploaded++;
                    } else {
                        // The result was superseded during upload: close it and mark the bucket
                        // dirty so a fresh build is requested.
                        deferBucket(result.bucket(), result.type());
                        discarded++;
                    }
                } catch (Throwable uploadFailure) {
                    // Treat every failure on the upload transaction as retryable. Never invalidate
                    // live buffers speculatively; the committed surface remains authoritative.
                    recordFailure(result.state());
                    markRepresentationUnavailable(result.state());
                    deferBucket(result.bucket(), result.type());
                    discarded++;
                    LOGGER.error("Failed to upload tree mesh for chunk [{},{}]",
                            result.bucket().chunkX, result.bucket().chunkZ,
                            uploadFailure);
                } finally {
                    uploadNanos += System.nanoTime() - singleUploadStart;
                    // Every claimed result ends here whatever the outcome, releasing its permits
                    // and closing the CPU mesh data, which the GPU copy no longer needs.
                    terminateState(result.state(), result, true);
                }
            } else {
                // Claim or checks failed; a still-current bucket is marked dirty so it is built
                // again.
                if (ChunkSpatialIndex.isCurrentBucket(result.bucket())) {
                    deferBucket(result.bucket(), result.type());
                }
                terminateState(result.state(), result, true);
                discarded++;
            }
        }
        if (processed > 0) {
            ProfilerCounters.add("worker.results", processed);
        }
        if (uploaded > 0) {
            ProfilerCounters.addTime("worker.upload", uploadNanos);
            ProfilerCounters.add("worker.uploads", uploaded);
        }
        if (discarded > 0) {
            ProfilerCounters.add("worker.discarded", discarded);
        }
    }

    private static boolean applyResult(BuildResult result) {
        return result.type() == TaskType.BEZIER
                ? applyBezierResult(result) : applyImpostorResult(result);
    }

    /**
     * Uploads new buffers without holding any lock, then swaps them into the bucket under the
     * state lock and then the bucket lock, the same order used by applyImpostorResult. Old buffers
     * are closed after the swap, and new ones are closed if the swap never happens.
     */
    private static boolean applyBezierResult(BuildResult result) {
        MeshData barkMesh = result.bezierMesh().barkMesh();
        MeshData leafMesh = result.bezierMesh().leafMesh();
        VertexBuffer newBark = null;
        VertexBuffer newLeaves = null;
        VertexBuffer oldBark;
        VertexBuffer oldLeaves;
        boolean committed = false;
        try {
            int barkVertices = 0;
            int leafVertices = 0;
            // A null mesh leaves its buffer null and its vertex count at 0.
            if (barkMesh != null) {
                newBark = new VertexBuffer(VertexBuffer.Usage.STATIC);
                newBark.bind();
                newBark.upload(barkMesh);
                barkVertices = barkMesh.drawState().vertexCount();
            }
            if (leafMesh != null) {
                newLeaves = new VertexBuffer(VertexBuffer.Usage.STATIC);
                newLeaves.bind();
                newLeaves.upload(leafMesh);
                leafVertices = leafMesh.drawState().vertexCount();
            }

            TaskState state = result.state();
            synchronized (state) {
                // A cancellation during upload makes isResultValid false, so nothing is installed
                // and the finally block closes the new buffers.
                if (state.phase != TaskPhase.UPLOADING || !isResultValid(result)) return false;
                ChunkTreeBucket bucket = result.bucket();
                synchronized (bucket) {
                    if (!isContentCurrent(result)
                            || !ChunkSpatialIndex.isCurrentBucket(bucket)) return false;
                    oldBark = bucket.geometryVbo;
                    oldLeaves = bucket.geometryLeafVbo;
                    // Buffers, counts, revision and flags change together under the bucket lock,
                    // so readers holding that lock never see a mix of old and new.
                    bucket.geometryVbo = newBark;
                    bucket.geometryLeafVbo = newLeaves;
                    bucket.geometryVertexCount = barkVertices;
                    bucket.geometryLeafVertexCount = leafVertices;
                    bucket.geometryVboContentRevision = result.contentRevision();
                    bucket.geometryVboReady = true;
                    bucket.geometryDirty = false;
                    bucket.geometryFarReleased = false;
                    committed = true;
                }
            }
            // Old buffers are closed outside the locks, once the bucket no longer references them.
            ChunkSpatialIndex.safeClose(oldBark);
            ChunkSpatialIndex.safeClose(oldLeaves);
            return true;
        } finally {
            // Runs on every path, including upload failures, so the new buffers are not left
            // bound.
            restoreVertexBindings(0, 0);
            // Buffers that were never installed would otherwise stay allocated.
            if (!committed) {
                ChunkSpatialIndex.safeClose(newBark);
                ChunkSpatialIndex.safeClose(newLeaves);
            }
        }
    }

    /**
     * Installs the built CPU payload without any GPU work and notifies the impostor renderer,
     * returning false when the result is stale or cancelled.
     */
    private static boolean applyImpostorResult(BuildResult result) {
        ImpostorChunkData data = result.impostorData();
        TaskState state = result.state();
        synchronized (state) {
            if (state.phase != TaskPhase.UPLOADING || !isResultValid(result)) {
                return false;
            }
            ChunkTreeBucket bucket = result.bucket();
            synchronized (bucket) {
                if (!isContentCurrent(result) || !ChunkSpatialIndex.isCurrentBucket(bucket)) {
                    return false;
                }
                // This exact revision is already installed, so the new data is not installed and
                // the call still counts as a success.
                if (bucket.impostorVboReady
                        && !bucket.impostorDirty
                        && bucket.impostorData != null
                        && bucket.impostorVertexCount > 0
                        && bucket.impostorDataContentRevision == result.contentRevision()) {
                    // This exact revision is already installed; keep the existing data.
                    return true;
                }
                // Page data is cleared unless it is this same data object at this revision.
                if (bucket.impostorPageData != data
                        || bucket.impostorPageContentRevision != result.contentRevision()) {
                    bucket.impostorPageContentRevision = -1L;
                    bucket.impostorPageData = null;
                }
                bucket.impostorData = data;
                // The published CPU payload is now the authoritative current representation.
                bucket.impostorVertexCount = data.vertexCount();
                bucket.impostorDataContentRevision = result.contentRevision();
                bucket.impostorVboReady = true;
                bucket.impostorDirty = false;
                // Called while both the state and bucket locks are held.
                TreeImpostorRenderer.onBucketImpostorContentChanged(bucket);
                return true;
            }
        }
    }

    /**
     * QUEUED to RUNNING, moving one count from the queued counter to the running counter.
     */
    private static boolean beginRunning(TaskState state) {
        synchronized (state) {
            if (state.phase != TaskPhase.QUEUED || !isTaskValid(state)) return false;
            QUEUED_TASKS_COUNT.decrementAndGet();
            RUNNING_TASKS_COUNT.incrementAndGet();
            state.phase = TaskPhase.RUNNING;
            return true;
        }
    }

    /**
     * Queues the result under the state lock, so claimForUpload sees the COMPLETED phase and
     * completedResult together. A cancel that lands just after the lock is released is caught by
     * the second check, which removes and ends the result; if removal fails, another path already
     * took it. Returns true whenever the result was queued, so the caller does not close it a
     * second time.
     */
    private static boolean publishResult(TaskState state, BuildResult result) {
        synchronized (state) {
            if (state.phase != TaskPhase.RUNNING || !isResultValid(result)) return false;
            state.completedResult = result;
            completedQueue(result.type()).add(result);
            RUNNING_TASKS_COUNT.decrementAndGet();
            COMPLETED_TASKS_COUNT.incrementAndGet();
            state.phase = TaskPhase.COMPLETED;
        }
        if (!isResultValid(result)
                && completedQueue(result.type()).remove(result)) {
            terminateState(state, result, true);
        }
        return true;
    }

    private static ConcurrentLinkedQueue<BuildResult> completedQueue(TaskType type) {
        return type == TaskType.IMPOSTOR ? COMPLETED_IMPOSTORS : COMPLETED_BEZIER;
    }

    /**
     * Only the result recorded in completedResult can be claimed, and only once, since the field
     * is cleared here.
     */
    private static boolean claimForUpload(BuildResult result) {
        TaskState state = result.state();
        synchronized (state) {
            if (state.phase != TaskPhase.COMPLETED
                    || state.completedResult != result
                    || !isResultValid(result)) return false;
            COMPLETED_TASKS_COUNT.decrementAndGet();
            state.completedResult = null;
            state.phase = TaskPhase.UPLOADING;
            return true;
        }
    }

    /**
     * The identity check on ACTIVE_TASKS makes a detached state invalid even when its cancellation
     * flag is unset.
     */
    private static boolean isTaskValid(TaskState state) {
        return !state.cancellationRequested
                && state.generation == WORK_GENERATION.get()
                && ChunkSpatialIndex.isCurrentBucket(state.bucket)
                && ACTIVE_TASKS.get(state.key) == state;
    }

    /**
     * Every identity field must match the state and the state must still be valid; a null result
     * or state is invalid.
     */
    private static boolean isResultValid(BuildResult result) {
        if (result == null) return false;
        TaskState state = result.state();
        return state != null
                && result.bucket() == state.bucket
                && result.type() == state.type
                && result.taskToken() == state.taskToken
                && result.generation() == state.generation
                && result.contentRevision() == state.contentRevision
                && isTaskValid(state);
    }

    private static long contentRevision(ChunkTreeBucket bucket, TaskType type) {
        return type == TaskType.BEZIER
                ? bucket.geometryContentRevision()
                : bucket.impostorContentRevision();
    }

    private static boolean isContentCurrent(TaskState state) {
        return isContentCurrent(state.bucket, state.type, state.contentRevision);
    }

    /**
     * The result's revision must equal its state's and still be the bucket's current revision.
     */
    private static boolean isContentCurrent(BuildResult result) {
        return result != null
                && result.contentRevision() == result.state().contentRevision
                && isContentCurrent(result.bucket(), result.type(), result.contentRevision());
    }

    private static boolean isContentCurrent(ChunkTreeBucket bucket, TaskType type,
                                            long expectedRevision) {
        return ChunkSpatialIndex.isCurrentBucket(bucket)
                && contentRevision(bucket, type) == expectedRevision;
    }

    /**
     * Geometry needs at least one of bark or leaves with vertices; impostor data needs a positive
     * vertex count.
     */
    private static boolean hasRenderablePayload(BuildResult result) {
        if (result.type() == TaskType.IMPOSTOR) {
            return result.impostorData() != null && result.impostorData().vertexCount() > 0;
        }
        if (result.bezierMesh() == null) return false;
        MeshData bark = result.bezierMesh().barkMesh();
        MeshData leaves = result.bezierMesh().leafMesh();
        return (bark != null && bark.drawState().vertexCount() > 0)
                || (leaves != null && leaves.drawState().vertexCount() > 0);
    }

    /**
     * Geometry needs both permits; the geometry permit is returned if the general one is
     * unavailable, so false means nothing is held.
     */
    private static boolean tryAcquireLifecyclePermits(TaskType type) {
        if (type == TaskType.BEZIER && !BEZIER_PERMITS.tryAcquire()) return false;
        if (OUTSTANDING_PERMITS.tryAcquire()) return true;
        if (type == TaskType.BEZIER) BEZIER_PERMITS.release();
        return false;
    }

    /**
     * Flags the state and detaches it from ACTIVE_TASKS so a new request for the same key can
     * proceed at once, while the old task keeps its permits until it reaches TERMINAL.
     */
    private static void requestCancellation(TaskState state) {
        synchronized (state) {
            if (state.phase == TaskPhase.TERMINAL) return;
            state.cancellationRequested = true;
        }
        detachActiveToken(state);
    }

    /**
     * Ends the state directly only when it can pull the wrapper from the executor queue or the
     * result from a completion queue. Otherwise the worker or uploader holding it sees the
     * cancellation and ends it; a QUEUED task whose removal fails has been taken by a worker,
     * whose beginRunning then refuses it.
     */
    private static void cancelState(TaskState state) {
        requestCancellation(state);
        TaskPhase phase;
        TaskWrapper wrapper;
        BuildResult result;
        synchronized (state) {
            phase = state.phase;
            wrapper = state.wrapper;
            result = state.completedResult;
        }
        if (phase == TaskPhase.QUEUED && wrapper != null
                && EXECUTOR.remove(wrapper)) {
            terminateState(state, null, false);
        } else if (phase == TaskPhase.COMPLETED && result != null
                && completedQueue(result.type()).remove(result)) {
            terminateState(state, result, true);
        }
    }

    /**
     * The key is by chunk coordinates, so the bucket identity check keeps a replacement bucket's
     * task from being cancelled; backoff for the key is cleared either way.
     */
    public static void cancelTask(ChunkTreeBucket bucket, TaskType type) {
        if (bucket == null || type == null) return;
        TaskKey key = taskKey(bucket, type);
        TaskState state = ACTIVE_TASKS.get(key);
        if (state != null && state.bucket == bucket && state.type == type) {
            cancelState(state);
        }
        RETRY_BACKOFFS.remove(key);
    }

    /**
     * Single release point: claimTerminal lets only the first caller through, so counters and
     * permits are released exactly once. closeResult is true only where the caller owns the
     * result.
     */
    private static void terminateState(TaskState state, BuildResult result, boolean closeResult) {
        if (!claimTerminal(state)) return;
        detachActiveToken(state);
        try {
            if (closeResult) closeBuildResult(result);
        } finally {
            // Runs even if closing throws, so permits are never lost.
            OUTSTANDING_TASKS_COUNT.decrementAndGet();
            OUTSTANDING_PERMITS.release();
            if (state.type == TaskType.BEZIER) BEZIER_PERMITS.release();
        }
    }

    /**
     * Decrements the counter of the phase being left; UPLOADING has none to decrement.
     */
    private static boolean claimTerminal(TaskState state) {
        synchronized (state) {
            if (state.phase == TaskPhase.TERMINAL) return false;
            switch (state.phase) {
                case QUEUED -> QUEUED_TASKS_COUNT.decrementAndGet();
                case RUNNING -> RUNNING_TASKS_COUNT.decrementAndGet();
                case COMPLETED -> COMPLETED_TASKS_COUNT.decrementAndGet();
                default -> {}
            }
            state.phase = TaskPhase.TERMINAL;
            state.completedResult = null;
            return true;
        }
    }

    private static void detachActiveToken(TaskState state) {
        // Conditional removal keeps a newer state registered under the same key.
        ACTIVE_TASKS.remove(state.key, state);
    }

    private static TaskKey taskKey(ChunkTreeBucket bucket, TaskType type) {
        return taskKey(bucket.chunkX, bucket.chunkZ, type);
    }

    private static TaskKey taskKey(int chunkX, int chunkZ, TaskType type) {
        return new TaskKey(ChunkSpatialIndex.chunkKey(chunkX, chunkZ), type);
    }

    /**
     * A replaced bucket is left alone; marking it dirty would have no effect on the current one.
     */
    private static void deferBucket(ChunkTreeBucket bucket, TaskType type) {
        if (!ChunkSpatialIndex.isCurrentBucket(bucket)) return;
        if (type == TaskType.BEZIER) {
            ChunkSpatialIndex.markGeometryDirty(bucket);
        } else {
            ChunkSpatialIndex.markImpostorDirty(bucket);
        }
    }

    /**
     * An entry for another revision is removed with a conditional remove, so a concurrently
     * recorded newer entry survives.
     */
    private static boolean isRetryBackoffActive(TaskKey key, long contentRevision) {
        RetryBackoff backoff = RETRY_BACKOFFS.get(key);
        if (backoff == null) return false;
        if (backoff.contentRevision() != contentRevision) {
            RETRY_BACKOFFS.remove(key, backoff);
            return false;
        }
        return System.nanoTime() < backoff.retryAtNanos();
    }

    /**
     * Skips failures that can never be retried: cancelled work, empty buckets and stale revisions.
     */
    private static void recordFailure(TaskState state) {
        if (state.cancellationRequested || state.bucket.treePositions.isEmpty()
                || !isContentCurrent(state)) return;
        RetryBackoff recorded = RETRY_BACKOFFS.compute(state.key, (key, previous) -> {
            // Consecutive failures only accumulate for the same revision, capped at 16; a new
            // revision restarts at 1.
            int failures = previous != null && previous.contentRevision() == state.contentRevision
                    ? Math.min(16, previous.failures() + 1) : 1;
            // The shift is capped at 8: failures 1, 2, 3 give 100, 200, 400 ms, and nine or more
            // give 100 ms << 8 = 25.6 s, which is below RETRY_MAX_NANOS.
            int shift = Math.min(8, failures - 1);
            long delay = Math.min(RETRY_MAX_NANOS, RETRY_BASE_NANOS << shift);
            return new RetryBackoff(state.contentRevision, failures, System.nanoTime() + delay);
        });
        // Do not preserve a retry backoff that can never be requested again.
        if (state.cancellationRequested || state.bucket.treePositions.isEmpty()
                || !isContentCurrent(state)) {
            // The state may have been cancelled or superseded during compute; only this exact
            // record is removed.
            RETRY_BACKOFFS.remove(state.key, recorded);
        }
    }

    /**
     * Backoff for a different revision is left in place.
     */
    private static void clearFailureBackoff(TaskState state) {
        RetryBackoff backoff = RETRY_BACKOFFS.get(state.key);
        if (backoff != null && backoff.contentRevision() == state.contentRevision) {
            RETRY_BACKOFFS.remove(state.key, backoff);
        }
    }

    /**
     * Readiness stays true only when the installed data belongs to this same revision and holds
     * vertices; the bucket is always marked dirty so it is requested again.
     */
    private static void markRepresentationUnavailable(TaskState state) {
        ChunkTreeBucket bucket = state.bucket;
        synchronized (bucket) {
            if (!isContentCurrent(bucket, state.type, state.contentRevision)) return;
            if (state.type == TaskType.BEZIER) {
                bucket.geometryVboReady = bucket.geometryVboContentRevision == state.contentRevision
                        && ((bucket.geometryVbo != null && bucket.geometryVertexCount > 0)
                        || (bucket.geometryLeafVbo != null
                        && bucket.geometryLeafVertexCount > 0));
                bucket.geometryDirty = true;
            } else {
                bucket.impostorVboReady = bucket.impostorDataContentRevision
                        == state.contentRevision
                        && bucket.impostorData != null
                        && bucket.impostorVertexCount > 0;
                bucket.impostorDirty = true;
            }
        }
    }

    /**
     * Only geometry meshes are closed; close failures are swallowed so terminateState still
     * releases permits.
     */
    private static void closeBuildResult(BuildResult result) {
        if (result == null) return;
        if (result.bezierMesh() != null) {
            try {
                result.bezierMesh().close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Unbinds through VertexBuffer and then sets the vertex array and array buffer explicitly to
     * the given names, 0 meaning none.
     */
    private static void restoreVertexBindings(int vertexArray, int arrayBuffer) {
        VertexBuffer.unbind();
        GL30.glBindVertexArray(vertexArray);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
    }

    /**
     * Cancels by bucket identity. The completion-queue sweeps also catch results whose state was
     * already detached from ACTIVE_TASKS and would be missed by the map scan.
     */
    public static void cancelBucket(ChunkTreeBucket bucket) {
        if (bucket == null) return;
        clearRetryBackoffs(bucket.chunkX, bucket.chunkZ);
        TaskState[] states = ACTIVE_TASKS.values().toArray(new TaskState[0]);
        for (TaskState state : states) {
            if (state.bucket == bucket) cancelState(state);
        }
        cancelCompletedForBucket(COMPLETED_IMPOSTORS, bucket);
        cancelCompletedForBucket(COMPLETED_BEZIER, bucket);
    }

    /**
     * Same as cancelBucket but by chunk coordinates, so it also covers replaced bucket objects for
     * that chunk.
     */
    public static void cancelChunk(int chunkX, int chunkZ) {
        clearRetryBackoffs(chunkX, chunkZ);
        TaskState[] states = ACTIVE_TASKS.values().toArray(new TaskState[0]);
        for (TaskState state : states) {
            if (state.bucket.chunkX == chunkX && state.bucket.chunkZ == chunkZ) {
                cancelState(state);
            }
        }
        cancelCompletedForChunk(COMPLETED_IMPOSTORS, chunkX, chunkZ);
        cancelCompletedForChunk(COMPLETED_BEZIER, chunkX, chunkZ);
    }

    private static void clearRetryBackoffs(int chunkX, int chunkZ) {
        RETRY_BACKOFFS.remove(taskKey(chunkX, chunkZ, TaskType.BEZIER));
        RETRY_BACKOFFS.remove(taskKey(chunkX, chunkZ, TaskType.IMPOSTOR));
    }

    /**
     * The generation is bumped first, so requests made after this point survive the sweep while
     * all older work fails isTaskValid. Resetting the camera chunk makes the next
     * reprioritizeForCamera run in full.
     */
    public static void cancelAll() {
        long currentGeneration = WORK_GENERATION.incrementAndGet();
        RETRY_BACKOFFS.clear();
        priorityCameraChunkX = Integer.MIN_VALUE;
        priorityCameraChunkZ = Integer.MIN_VALUE;
        TaskState[] states = ACTIVE_TASKS.values().toArray(new TaskState[0]);
        for (TaskState state : states) {
            // States already created with the new generation are skipped.
            if (state.generation != currentGeneration) cancelState(state);
        }
        cancelCompletedBeforeGeneration(COMPLETED_IMPOSTORS, currentGeneration);
        cancelCompletedBeforeGeneration(COMPLETED_BEZIER, currentGeneration);
    }

    private static void cancelCompletedForBucket(ConcurrentLinkedQueue<BuildResult> queue,
                                                 ChunkTreeBucket bucket) {
        for (BuildResult result : queue) {
            if (result.bucket() == bucket && queue.remove(result)) {
                requestCancellation(result.state());
                terminateState(result.state(), result, true);
            }
        }
    }

    private static void cancelCompletedForChunk(ConcurrentLinkedQueue<BuildResult> queue,
                                                int chunkX, int chunkZ) {
        for (BuildResult result : queue) {
            if (result.bucket().chunkX == chunkX && result.bucket().chunkZ == chunkZ
                    && queue.remove(result)) {
                requestCancellation(result.state());
                terminateState(result.state(), result, true);
            }
        }
    }

    /**
     * Results from earlier generations are removed and ended; the cancellation flag is set first
     * so their state reads as cancelled to any other check.
     */
    private static void cancelCompletedBeforeGeneration(ConcurrentLinkedQueue<BuildResult> queue,
                                                        long currentGeneration) {
        for (BuildResult result : queue) {
            if (result.generation() != currentGeneration && queue.remove(result)) {
                requestCancellation(result.state());
                terminateState(result.state(), result, true);
            }
        }
    }

    /**
     * The first, second and fourth of these getters all return the queued count.
     */
    public static int getPendingTasksCount() { return QUEUED_TASKS_COUNT.get(); }
    public static int getPendingTaskCount() { return QUEUED_TASKS_COUNT.get(); }
    public static int getActiveTaskCount() { return RUNNING_TASKS_COUNT.get(); }
    public static int getQueuedTaskCount() { return QUEUED_TASKS_COUNT.get(); }
    public static int getRunningTaskCount() { return RUNNING_TASKS_COUNT.get(); }
    public static int getCompletedTaskCount() { return COMPLETED_TASKS_COUNT.get(); }
    public static int getOutstandingTaskCount() { return OUTSTANDING_TASKS_COUNT.get(); }

    /**
     * Compares the outstanding count, which includes queued, running, completed and uploading
     * tasks.
     */
    public static boolean isAtCapacity() {
        return OUTSTANDING_TASKS_COUNT.get() >= MAX_OUTSTANDING_TASKS;
    }

    /**
     * Stops the pool for good: shutdownNow interrupts workers and returns wrappers that never ran,
     * which are ended here to release their permits. Later requests are rejected by the executor
     * and handled as failures in requestRebuild.
     */
    public static void cleanup() {
        cancelAll();
        for (Runnable dropped : EXECUTOR.shutdownNow()) {
            if (dropped instanceof TaskWrapper task) {
                requestCancellation(task.state);
                terminateState(task.state, null, false);
            }
        }
    }
}
