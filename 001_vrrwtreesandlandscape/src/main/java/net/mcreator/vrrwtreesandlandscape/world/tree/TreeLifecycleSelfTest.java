/*
 * Runs deterministic in-memory models of three lifecycle rules, then checks the real server
 * sources for matching guards. The attachment and migration models check the ABA cases: a late
 * unload or finish for an old chunk object must not remove a newer registration for the same key,
 * because identity is compared on each call. The transaction model checks compare-before-write and
 * rollback that restores only cells still holding its own writes. The source contract reads .java
 * files relative to the working directory, so it must run from the module root, and it fails if
 * the tree package can load chunks synchronously or if the guard expressions disappear.
 */
package net.mcreator.vrrwtreesandlandscape.world.tree;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Fast deterministic ABA model for live chunk attachment, queued migration, and transactional
 * placement plus one narrow source-level guard over Minecraft-only transaction wiring.
 */
public final class TreeLifecycleSelfTest {
    /**
     * Incremented by every require call and reported by main only on success.
     */
    private static int checks;

    private TreeLifecycleSelfTest() {}

    public static void main(String[] ignored) throws Exception {
        testChunkAttachmentAba();
        testQueuedMigrationAba();
        testGuardedRollback();
        testLoadedOnlySourceContract();
        System.out.println("TreeLifecycleSelfTest: OK (" + checks + " checks)");
    }

    /**
     * Key 7 is attached to oldChunk and then replaced by newChunk. The late detach for oldChunk
     * must fail and leave newChunk in place, and detaching newChunk must then succeed and leave
     * nothing behind.
     */
    private static void testChunkAttachmentAba() {
        AttachmentModel model = new AttachmentModel();
        Object oldChunk = new Object();
        Object newChunk = new Object();
        model.attach(7L, oldChunk);
        model.attach(7L, newChunk);
        require(!model.detach(7L, oldChunk), "late old unload erased a replacement attachment");
        require(model.current(7L) == newChunk, "replacement attachment identity was not retained");
        require(model.detach(7L, newChunk) && model.current(7L) == null,
                "current attachment did not unload exactly once");
    }

    /**
     * Sequence: enqueue old, unload old, enqueue new, then finish the stale old task. Because
     * finish removes only an exact key-to-task mapping, the new task must survive. An unload
     * naming oldChunk must then miss, while one naming newChunk must hit.
     */
    private static void testQueuedMigrationAba() {
        PendingModel model = new PendingModel();
        Object oldChunk = new Object();
        Object newChunk = new Object();
        PendingTask oldTask = model.enqueue(11L, oldChunk);
        model.unload(11L, oldChunk);
        PendingTask newTask = model.enqueue(11L, newChunk);
        model.finish(oldTask);
        require(model.current(11L) == newTask,
                "finishing a stale migration task removed its ABA replacement");
        require(!model.unload(11L, oldChunk), "late old migration unload matched the new attachment");
        require(model.unload(11L, newChunk), "exact migration attachment did not invalidate");
    }

    /**
     * Three journalled writes are made, and then a third party overwrites cells 0 and 2. Rollback
     * may restore only cell 1, which still holds "cell-written"; cells 0 and 2 must keep the
     * third-party values.
     */
    private static void testGuardedRollback() {
        TransactionModel model = new TransactionModel();
        model.states.put(0, "root-before");
        model.states.put(1, "cell-before");
        model.states.put(2, "cell2-before");
        require(model.write(0, "root-before", "root-staged"), "root staging failed");
        require(model.write(1, "cell-before", "cell-written"), "cell write failed");
        require(model.write(2, "cell2-before", "cell2-written"), "second cell write failed");
        model.states.put(0, "third-party-root");
        model.states.put(2, "third-party-cell");
        model.rollback();
        require("third-party-root".equals(model.states.get(0)), "rollback clobbered a replacement root");
        require("cell-before".equals(model.states.get(1)), "rollback did not restore its still-owned write");
        require("third-party-cell".equals(model.states.get(2)),
                "rollback clobbered a third-party cell replacement");
    }

    /**
     * Paths resolve against the process working directory, so this check reads the real source
     * tree rather than the classpath.
     */
    private static void testLoadedOnlySourceContract() throws IOException {
        String migration = source("world/tree/TreeControllerMigration.java");
        String placement = source("world/tree/TreeControllerPlacement.java");
        String events = source("CommonEvents.java");
        String bridge = source("compat/ObjanimTreeCollisionBridge.java");

        require(migration.contains("getChunkNow(chunkX, chunkZ)"),
                "chunk-load neighbour probe is no longer nullable getChunkNow");
        require(migration.contains("getChunkNow(pos.x, pos.z)"),
                "migration tick is no longer loaded-only");
        // These four substrings mark synchronous chunk access or waits on a future. None of them
        // may appear in any file of the tree package.
        String synchronousGet = ".getChunk(";
        String fullStatus = "ChunkStatus.FULL";
        String futureLookup = "getChunkFuture";
        String futureJoin = ".join(";
        Path treesPackage = Path.of("src", "main", "java", "net", "mcreator",
                "vrrwtreesandlandscape", "world", "tree");
        // Files.list is not recursive, so only the files directly in the tree package are scanned.
        // This test is skipped because it contains the forbidden strings itself; Path.endsWith
        // compares the whole last name element.
        try (Stream<Path> treeSources = Files.list(treesPackage)) {
            for (Path source : treeSources
                    .filter(path -> path.toString().endsWith(".java") && !path.endsWith("TreeLifecycleSelfTest.java"))
                    .toList()) {
                String content = Files.readString(source, StandardCharsets.UTF_8);
                require(!content.contains(synchronousGet) && !content.contains(fullStatus)
                                && !content.contains(futureLookup) && !content.contains(futureJoin),
                        "server tree package can synchronously request/wait for a chunk: " + source);
            }
        }

        // From here on, the checks confirm that the production code still passes exact chunk
        // objects and compares them, matching the behaviour of the models above.
        require(migration.contains("enqueue(ServerLevel level, LevelChunk chunk)")
                        && migration.contains("unload(ServerLevel level, LevelChunk chunk)"),
                "migration lifecycle lost exact chunk identity");
        require(migration.contains("current.chunk == chunk")
                        && migration.contains("chunk != task.chunk"),
                "migration ABA guards are missing");
        require(events.contains("TreeControllerMigration.enqueue(serverLevel, chunk)")
                        && events.contains("TreeControllerMigration.unload(serverLevel, chunk)"),
                "chunk events do not forward their exact attachment");
        require(events.contains("ObjanimTreeCollisionBridge.removeChunk(level, chunk)"),
                "tree bridge unload lost exact attachment identity");
        require(bridge.contains("removeChunk(Level level, LevelChunk chunk)")
                        && bridge.contains("state.attachedChunks.get(chunkKey) != chunk"),
                "late bridge unload can erase a newer registration");
        require(placement.contains("expectedBefore.equals(current)")
                        && placement.contains("entry.written().equals(current)")
                        && placement.contains("rootMatches()"),
                "placement transaction lost compare-before-write/rollback guards");
        require(migration.contains("beginTransaction(level, markerPos, marker)")
                        && migration.contains("transaction.rollback()")
                        && migration.contains("transaction.rootMatches(upgraded)"),
                "migration no longer commits and rolls back under the root guard");
    }

    /**
     * Resolves a path under the mod's root package in src/main/java, so relative names such as
     * "CommonEvents.java" refer to files at that level.
     */
    private static String source(String relative) throws IOException {
        Path path = Path.of("src", "main", "java", "net", "mcreator", "vrrwtreesandlandscape")
                .resolve(relative);
        return Files.readString(path, StandardCharsets.UTF_8);
    }

    private static void require(boolean condition, String message) {
        checks++;
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    /**
     * Maps a chunk key to the object that currently owns its attachment; later attachments
     * overwrite earlier ones.
     */
    private static final class AttachmentModel {
        private final Map<Long, Object> attached = new HashMap<>();

        private void attach(long chunk, Object object) {
            attached.put(chunk, object);
        }

        /**
         * The reference check makes detach an identity comparison whatever equals does. A stale
         * owner gets false and leaves the current mapping untouched.
         */
        private boolean detach(long chunk, Object object) {
            if (attached.get(chunk) != object) return false;
            return attached.remove(chunk, object);
        }

        private Object current(long chunk) {
            return attached.get(chunk);
        }
    }

    /**
     * current holds only the newest task for each chunk key, while queue keeps every enqueued task
     * in order until finish removes it.
     */
    private static final class PendingModel {
        private final Map<Long, PendingTask> current = new HashMap<>();
        private final ArrayDeque<PendingTask> queue = new ArrayDeque<>();

        /**
         * A previous task for a different chunk object is marked invalidated before it is
         * replaced. A previous task for the same object is replaced without that mark but stays in
         * the queue.
         */
        private PendingTask enqueue(long chunk, Object object) {
            PendingTask previous = current.get(chunk);
            if (previous != null && previous.object != object) {
                previous.invalidated = true;
            }
            PendingTask task = new PendingTask(chunk, object);
            current.put(chunk, task);
            queue.addLast(task);
            return task;
        }

        /**
         * Does nothing and returns false unless the current task belongs to this exact object.
         * Otherwise it invalidates the task and removes its mapping.
         */
        private boolean unload(long chunk, Object object) {
            PendingTask task = current.get(chunk);
            if (task == null || task.object != object) return false;
            task.invalidated = true;
            return current.remove(chunk, task);
        }

        /**
         * remove(key, value) drops the mapping only while it still points at this task, so
         * finishing a stale task cannot evict its replacement. PendingTask keeps Object's equals,
         * so queue.remove removes this same instance.
         */
        private void finish(PendingTask task) {
            current.remove(task.chunk, task);
            queue.remove(task);
        }

        private PendingTask current(long chunk) {
            return current.get(chunk);
        }
    }

    private static final class PendingTask {
        private final long chunk;
        private final Object object;
        private boolean invalidated;

        private PendingTask(long chunk, Object object) {
            this.chunk = chunk;
            this.object = object;
        }
    }

    /**
     * states stands in for the world cells, and journal records each successful write in order so
     * that rollback can undo them newest first.
     */
    private static final class TransactionModel {
        private final Map<Integer, String> states = new HashMap<>();
        private final List<ModelWrite> journal = new ArrayList<>();

        /**
         * Compare-before-write: the write fails, with nothing changed or journalled, unless the
         * cell currently equals expected; an absent cell never matches.
         */
        private boolean write(int position, String expected, String written) {
            if (!expected.equals(states.get(position))) return false;
            states.put(position, written);
            journal.add(new ModelWrite(position, expected, written));
            return true;
        }

        /**
         * Walks the journal backwards and restores a cell only while it still holds this
         * transaction's written value. Any cell changed by someone else since the write is left
         * alone.
         */
        private void rollback() {
            for (int index = journal.size() - 1; index >= 0; index--) {
                ModelWrite write = journal.get(index);
                if (write.written.equals(states.get(write.position))) {
                    states.put(write.position, write.before);
                }
            }
        }
    }

    private record ModelWrite(int position, String before, String written) {}
}
