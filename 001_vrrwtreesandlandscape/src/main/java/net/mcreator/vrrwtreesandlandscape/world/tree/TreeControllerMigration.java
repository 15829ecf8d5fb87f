package net.mcreator.vrrwtreesandlandscape.world.tree;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.mcreator.vrrwtreesandlandscape.block.TreeMarkerBlock;
import net.mcreator.vrrwtreesandlandscape.compat.ObjanimTreeCollisionBridge;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Upgrades legacy tree controllers (markers from before the collision schema) in loaded chunks. A chunk load
 * queues its chunk; the level tick works through the queue a few chunks at a time. Only loaded chunks are read,
 * never loaded or waited for: a task whose chunk unloaded, or was replaced by a newer load of the same chunk, is
 * dropped. Each upgrade is one placement transaction that rolls back when anything in the way blocks it; a
 * controller whose footprint reaches into a chunk that is not loaded waits until that neighbour loads.
 */
public final class TreeControllerMigration {
    /**
     * Caps the tasks taken from the queue per level tick, so a burst of chunk loads is spread over
     * later ticks. Stale and skipped tasks count toward the four as well.
     */
    private static final int CHUNKS_PER_TICK = 4;
    /**
     * Weak keys: a level that is no longer referenced elsewhere loses its queue even without
     * forget.
     */
    private static final Map<ServerLevel, Pending> LEVELS = new WeakHashMap<>();

    private TreeControllerMigration() {}

    /** One queued chunk, bound to the exact chunk object that was loaded. */
    private static final class Task {
        private final ChunkPos pos;
        private final LevelChunk chunk;
        /**
         * Set when a newer load replaces this task or its chunk unloads. The task may stay in the
         * deque, and tick drops it when polled.
         */
        private boolean invalidated;

        private Task(LevelChunk chunk) {
            this.pos = chunk.getPos();
            this.chunk = chunk;
        }
    }

    private static final class Pending {
        /**
         * Newest task per chunk position key; at most one live task per chunk.
         */
        private final Map<Long, Task> current = new HashMap<>();
        private final ArrayDeque<Task> queue = new ArrayDeque<>();
        /** Chunks holding controllers that wait for a neighbour chunk to load. */
        private final Set<Long> deferred = new HashSet<>();
    }

    public static void enqueue(ServerLevel level, LevelChunk chunk) {
        Pending pending = LEVELS.computeIfAbsent(level, ignored -> new Pending());
        queue(pending, chunk);
        // Loaded neighbours with waiting controllers are tried again now that this chunk is here.
        ChunkPos center = chunk.getPos();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int chunkX = center.x + dx;
                int chunkZ = center.z + dz;
                // Only the eight surrounding chunks that are recorded as waiting; the centre chunk
                // was queued just above.
                if ((dx != 0 || dz != 0) && pending.deferred.contains(ChunkPos.asLong(chunkX, chunkZ))) {
                    LevelChunk neighbour = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                    // A neighbour not loaded right now is skipped; its own load queues it later.
                    if (neighbour != null) queue(pending, neighbour);
                }
            }
        }
    }

    private static void queue(Pending pending, LevelChunk chunk) {
        long key = chunk.getPos().toLong();
        Task current = pending.current.get(key);
        // This exact chunk object is already queued, so a repeated call for one load does not scan
        // it twice.
        if (current != null && current.chunk == chunk) return;
        // A newer load of the same position: the older task stays in the deque but is skipped when
        // polled.
        if (current != null) current.invalidated = true;
        Task task = new Task(chunk);
        pending.current.put(key, task);
        pending.queue.addLast(task);
    }

    public static void unload(ServerLevel level, LevelChunk chunk) {
        Pending pending = LEVELS.get(level);
        if (pending == null) return;
        long key = chunk.getPos().toLong();
        Task current = pending.current.get(key);
        // A late unload of an older load of this chunk leaves the newer task alone.
        if (current == null || current.chunk != chunk) return;
        current.invalidated = true;
        // Two-argument remove drops the entry only while it still maps to this task.
        pending.current.remove(key, current);
        // Taking it out of the deque keeps a dead task from using up part of a tick's budget.
        pending.queue.remove(current);
    }

    public static void forget(ServerLevel level) {
        LEVELS.remove(level);
    }

    public static void tick(ServerLevel level) {
        Pending pending = LEVELS.get(level);
        if (pending == null) return;
        for (int done = 0; done < CHUNKS_PER_TICK && !pending.queue.isEmpty(); done++) {
            Task task = pending.queue.pollFirst();
            if (task.invalidated) continue;
            // Cleared before the scan, so a later neighbour load can queue this same chunk object
            // again instead of hitting the early return in queue.
            pending.current.remove(task.pos.toLong(), task);
            ChunkPos pos = task.pos;
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
            // Must be the exact object that was queued; a different object is a reload, which has
            // its own task.
            if (chunk == null || chunk != task.chunk) continue;
            // Recorded chunks are retried when a neighbour loads; a chunk with no waiting
            // controllers drops out.
            if (migrateChunk(level, chunk)) pending.deferred.add(pos.toLong());
            else pending.deferred.remove(pos.toLong());
        }
    }

    /** Upgrades the chunk's legacy controllers; true if some wait for a neighbour chunk. */
    private static boolean migrateChunk(ServerLevel level, LevelChunk chunk) {
        boolean waiting = false;
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        // Reads every block state of the chunk: for a build height of 384 that is 16 × 16 × 384 =
        // 98,304 states.
        for (int y = chunk.getMinBuildHeight(); y < chunk.getMaxBuildHeight(); y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockPos markerPos = new BlockPos(baseX + x, y, baseZ + z);
                    BlockState marker = chunk.getBlockState(markerPos);
                    if (marker.getBlock() instanceof TreeMarkerBlock && !TreeCollisionLayout.isSchemaState(marker)) {
                        // Blocked upgrades also return true and are not retried; only an unloaded
                        // footprint marks the chunk as waiting.
                        waiting |= !upgrade(level, markerPos, marker);
                    }
                }
            }
        }
        return waiting;
    }

    /** False only when the controller's footprint is not loaded yet (a blocked controller stays legacy). */
    private static boolean upgrade(ServerLevel level, BlockPos markerPos, BlockState marker) {
        BlockState upgraded = marker.setValue(TreeMarkerBlock.COLLISION_SCHEMA, true);
        // Checked before any transaction, so nothing is written while part of the footprint is
        // unloaded.
        if (!TreeCollisionLayout.isControllerFootprintLoaded(level, markerPos, upgraded)) return false;
        TreeControllerPlacement.PlacementTransaction transaction =
                TreeControllerPlacement.beginTransaction(level, markerPos, marker);
        // No transaction: the controller stays legacy and is not retried from here.
        if (transaction == null) return true;
        // Skeleton first, then the marker, then the root check. The first failing step stops the
        // chain, and rollback undoes every write made so far.
        if (!TreeControllerPlacement.placeSkeleton(transaction, upgraded)
                || !transaction.write(markerPos, marker, upgraded, Block.UPDATE_CLIENTS)
                || !transaction.rootMatches(upgraded)) {
            transaction.rollback();
            return true;
        }
        transaction.commit();
        // Registered after commit, so the bridge never receives a tree that was rolled back.
        ObjanimTreeCollisionBridge.registerTree(level, markerPos, upgraded);
        return true;
    }
}
