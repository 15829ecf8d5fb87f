/*
 * Resolves the optional tree proxy API once per process; the first failed call disables it for
 * good through invocationFailed. Trees are queued in LevelState.pending, either by registerChunk
 * scanning a chunk or by registerTree. tickLevel offers queued trees whose chunk is attached and
 * records the accepted ones in suppressed. removeChunk, removeTree and removeLevel detach held
 * trees. isProxySuppressed and hasSuppressedTrees report suppression only to contexts carrying an
 * entity. Once the bridge is disabled they return false, so trees fall back to their own
 * collision.
 */
package net.mcreator.vrrwtreesandlandscape.compat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.vrrwtreesandlandscape.block.TreeMarkerBlock;
import net.mcreator.vrrwtreesandlandscape.world.tree.TreeCollisionLayout;
import net.mcreator.vrrwtreesandlandscape.world.tree.TreeInstanceTransform;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optional hand-off of tree collision to OBJANIM, resolved reflectively only when OBJANIM is loaded. Each tree
 * controller in an attached (loaded) chunk is offered to OBJANIM with its model, wood, variant, mode, yaw and
 * scale on the next level tick; where OBJANIM accepts, it moves entities against its own proxy of the tree and
 * the controller and its segments stop colliding for entities. Without OBJANIM every hook returns at once and
 * nothing is suppressed.
 */
public final class ObjanimTreeCollisionBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger("VRRW-TreeCollision");
    private static final String MOD_ID = "objanim";
    private static final String API_CLASS = "com.bastegk.objanim.common.collision.TreeProxies";
    private static final Object BIND_LOCK = new Object();
    /**
     * Shared sentinel with null methods; its available() is always false.
     */
    private static final Binding UNAVAILABLE = new Binding(null, null);

    private static volatile Binding binding;
    /**
     * Shared with Binding.available. One failing call switches the bridge off for the rest of the
     * process.
     */
    private static volatile boolean invocationFailed;
    /**
     * WeakHashMap does not pin unloaded levels, but it is not thread-safe, so every access is
     * synchronized on it.
     */
    private static final Map<Level, LevelState> LEVELS = new WeakHashMap<>();

    private ObjanimTreeCollisionBridge() {}

    /** Offers the trees registered since the last tick whose chunks are attached. */
    public static void tickLevel(Level level) {
        Binding api = binding();
        if (!api.available()) return;
        LevelState state = existing(level);
        if (state == null || state.pending.isEmpty()) return;
        // Iterates a snapshot, so entries queued during the loop wait for the next tick and
        // removals here do not disturb iteration.
        for (Map.Entry<BlockPos, BlockState> entry : Map.copyOf(state.pending).entrySet()) {
            BlockPos pos = entry.getKey();
            // Trees whose chunk is not attached stay pending until a registerChunk for that chunk.
            if (!state.attachedChunks.containsKey(chunkKey(pos))) continue;
            // Dequeued before the offer, so a rejected or failed offer is not retried. Only a TRUE
            // answer marks the tree as held.
            state.pending.remove(pos);
            BlockState marker = entry.getValue();
            boolean procedural = TreeCollisionLayout.controllerProcedural(marker);
            String wood = TreeCollisionLayout.controllerWood(marker).getSerializedName();
            int variant = marker.getValue(TreeMarkerBlock.VARIANT);
            // The argument order must match the signature resolved in bind: level, pos, model
            // path, wood, variant, procedural flag, yaw, scale.
            Object accepted = invoke(api.attach, "attach", level, pos,
                    TreeCollisionLayout.objModelPath(wood, variant, procedural), wood, variant, procedural,
                    TreeInstanceTransform.objanimYawDegrees(pos), TreeCollisionLayout.CONTROLLER_SCALE);
            if (Boolean.TRUE.equals(accepted)) state.suppressed.add(pos.immutable());
        }
    }

    public static void registerChunk(Level level, LevelChunk chunk) {
        if (!binding().available()) return;
        LevelState state = state(level);
        long chunkKey = chunk.getPos().toLong();
        // Overwrites any earlier chunk object for this key; removeChunk compares against the
        // stored instance.
        state.attachedChunks.put(chunkKey, chunk);
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        // Scans every block of the chunk's full build height. Markers found here replace any
        // queued state at the same position.
        for (int y = chunk.getMinBuildHeight(); y < chunk.getMaxBuildHeight(); y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockPos pos = new BlockPos(baseX + x, y, baseZ + z);
                    BlockState marker = chunk.getBlockState(pos);
                    if (marker.getBlock() instanceof TreeMarkerBlock && TreeCollisionLayout.isSchemaState(marker)) {
                        state.pending.put(pos, marker);
                    }
                }
            }
        }
    }

    public static void removeChunk(Level level, LevelChunk chunk) {
        Binding api = binding();
        if (!api.available()) return;
        LevelState state = existing(level);
        if (state == null) return;
        long chunkKey = chunk.getPos().toLong();
        // A late unload of an older attachment of this chunk leaves the newer registration alone.
        if (state.attachedChunks.get(chunkKey) != chunk) return;
        state.attachedChunks.remove(chunkKey);
        // Queued trees of the chunk are dropped. Held ones are detached, iterating a copy because
        // detach removes from suppressed.
        state.pending.keySet().removeIf(pos -> chunkKey(pos) == chunkKey);
        for (BlockPos pos : Set.copyOf(state.suppressed)) {
            if (chunkKey(pos) == chunkKey) detach(api, level, state, pos);
        }
    }

    public static void removeLevel(Level level) {
        Binding api = binding();
        if (!api.available()) return;
        LevelState state;
        synchronized (LEVELS) {
            state = LEVELS.remove(level);
        }
        if (state == null) return;
        // Detaches from a copy because detach mutates suppressed, and the level's state is already
        // out of LEVELS.
        for (BlockPos pos : Set.copyOf(state.suppressed)) detach(api, level, state, pos);
    }

    public static void registerTree(Level level, BlockPos pos, BlockState marker) {
        // Queues without checking whether the chunk is attached; tickLevel defers the offer until
        // it is. immutable() stops a later mutation of a mutable position from corrupting the key.
        if (!binding().available() || !TreeCollisionLayout.isSchemaState(marker)) return;
        state(level).pending.put(pos.immutable(), marker);
    }

    public static void removeTree(Level level, BlockPos pos) {
        Binding api = binding();
        if (!api.available()) return;
        LevelState state = existing(level);
        if (state == null) return;
        // A tree still queued is simply dequeued; detach is only called for trees the API holds.
        state.pending.remove(pos);
        if (state.suppressed.contains(pos)) detach(api, level, state, pos);
    }

    /** True where OBJANIM holds the proxy of the tree at {@code controller} and an entity asks. */
    public static boolean isProxySuppressed(Level level, BlockPos controller, CollisionContext context) {
        // Contexts without an entity always see the tree's own collision.
        if (!binding().available() || !(context instanceof EntityCollisionContext entity) || entity.getEntity() == null) {
            return false;
        }
        LevelState state = existing(level);
        return state != null && state.suppressed.contains(controller);
    }

    /** Cheap check before a segment looks for its controller: does OBJANIM hold any tree of the level? */
    public static boolean hasSuppressedTrees(Level level, CollisionContext context) {
        // Level-wide, so it may answer true when the segment's own controller is not held; the
        // per-controller check decides.
        if (!binding().available() || !(context instanceof EntityCollisionContext entity) || entity.getEntity() == null) {
            return false;
        }
        LevelState state = existing(level);
        return state != null && !state.suppressed.isEmpty();
    }

    private static void detach(Binding api, Level level, LevelState state, BlockPos pos) {
        // The tree leaves suppressed before the call, so even a failing detach ends suppression
        // locally.
        state.suppressed.remove(pos);
        invoke(api.detach, "detach", level, pos);
    }

    private static long chunkKey(BlockPos pos) {
        return ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
    }

    private static LevelState state(Level level) {
        synchronized (LEVELS) {
            // State is created only by registerChunk and registerTree; the other hooks use
            // existing.
            return LEVELS.computeIfAbsent(level, ignored -> new LevelState());
        }
    }

    private static LevelState existing(Level level) {
        synchronized (LEVELS) {
            return LEVELS.get(level);
        }
    }

    private static Object invoke(Method method, String operation, Object... arguments) {
        if (method == null || invocationFailed) return null;
        try {
            return method.invoke(null, arguments);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            invocationFailed = true;
            Throwable root = failure instanceof InvocationTargetException invocation
                    && invocation.getCause() != null ? invocation.getCause() : failure;
            LOGGER.warn("OBJANIM tree proxy {} failed; trees keep their own collision", operation, root);
            return null;
        }
    }

    private static Binding binding() {
        // Fast path reads the volatile field once; the lock is taken only while nothing is bound.
        Binding current = binding;
        if (current != null) return current;
        synchronized (BIND_LOCK) {
            if (binding == null) binding = bind();
            return binding;
        }
    }

    private static Binding bind() {
        // Checks the mod list first, so the API class is never loaded when the mod is absent.
        if (!ModList.get().isLoaded(MOD_ID)) return UNAVAILABLE;
        try {
            Class<?> api = Class.forName(API_CLASS, true, ObjanimTreeCollisionBridge.class.getClassLoader());
            return new Binding(
                    api.getMethod("attach", Level.class, BlockPos.class, String.class, String.class, int.class,
                            boolean.class, float.class, float.class),
                    api.getMethod("detach", Level.class, BlockPos.class));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException absent) {
            LOGGER.info("OBJANIM tree proxy API absent; trees keep their own collision");
            return UNAVAILABLE;
        }
    }

    private record Binding(Method attach, Method detach) {
        private boolean available() { return attach != null && !invocationFailed; }
    }

    /** Per level: the attached chunks, the trees waiting to be offered and those OBJANIM holds. */
    private static final class LevelState {
        private final Map<Long, LevelChunk> attachedChunks = new ConcurrentHashMap<>();
        /**
         * Keeps the marker state seen at queue time, which tickLevel uses to build the offer.
         */
        private final Map<BlockPos, BlockState> pending = new ConcurrentHashMap<>();
        /**
         * Positions whose attach returned TRUE.
         */
        private final Set<BlockPos> suppressed = ConcurrentHashMap.newKeySet();
    }
}
