/*
 * Resolves the optional proxy API once per process, via double-checked locking; UNAVAILABLE is
 * used when the mod or class is missing. The first failed call sets invocationFailed, after which
 * available() is false and every hook returns at once. Per level, LevelState records registered
 * chunks and, per chunk, the positions whose attach returned TRUE. registerChunk scans a chunk and
 * offers each block with a runtime descriptor, after dropping earlier proxies. tickLevel prewarms
 * once, refreshes policies, and re-offers every registered chunk when the handle settings revision
 * moves. Once disabled, isPhysicalProxySuppressed returns false, so props fall back to their own
 * collision.
 */
package net.mcreator.vrrwtreesandlandscape.compat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.vrrwtreesandlandscape.world.shape.ObjBlockShapes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optional hand-off of the solid OBJ props' collision to OBJANIM, resolved reflectively only when OBJANIM
 * is loaded. Each prop with an exact single-OBJ runtime descriptor in a loaded chunk is offered to OBJANIM,
 * which builds a physical proxy from that mesh; where it accepts, the block's own collision steps aside.
 * Without OBJANIM every hook returns at once and nothing is suppressed.
 */
public final class ObjanimPropCollisionBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger("VRRW-ObjBlockShape");
    private static final String MOD_ID = "objanim";
    private static final String API_CLASS = "com.bastegk.objanim.common.collision.PlainBlockProxies";
    /**
     * Serialises the first resolution so bind runs under one lock while later reads use the
     * volatile field.
     */
    private static final Object BIND_LOCK = new Object();
    /**
     * Shared sentinel with null methods; its available() is always false.
     */
    private static final Binding UNAVAILABLE = new Binding(null, null, null);

    private static volatile Binding binding;
    /**
     * Set before the call, so a failed or slow prewarm is not retried on later ticks.
     */
    private static volatile boolean prewarmed;
    /**
     * Shared with Binding.available. One failing call disables the bridge for the rest of the
     * process, including for already-attached props.
     */
    private static volatile boolean invocationFailed;
    /**
     * WeakHashMap does not pin unloaded levels, but it is not thread-safe, so every access goes
     * through synchronized blocks on it.
     */
    private static final Map<Level, LevelState> LEVELS = new WeakHashMap<>();

    private ObjanimPropCollisionBridge() {}

    /** Follows OBJANIM's settings: new policies refresh the shapes, new handles re-offer every prop. */
    public static void tickLevel(Level level) {
        Binding api = binding();
        if (!api.available()) return;
        if (!prewarmed) {
            prewarmed = true;
            // The cast passes the String[] as the single varargs argument. Otherwise the array
            // itself would be spread as the argument list. If prewarm is absent, invoke returns
            // null.
            invoke(api.prewarm, "prewarm", (Object) ObjBlockShapes.runtimeObjResourceKeys());
        }
        // Runs every tick with the current revision, independent of the handle check below.
        ObjBlockShapes.refreshPolicies(ObjBlockShapes.settingsRevision());
        LevelState state = state(level);
        long handles = ObjBlockShapes.handleSettingsRevision();
        // The state is seeded with the revision current when it was created, so a fresh level is
        // not re-offered on its first tick.
        if (state.handleRevision != handles) {
            state.handleRevision = handles;
            for (LevelChunk chunk : state.chunks.values()) {
                detach(api, level, state, chunk.getPos());
                attach(api, level, state, chunk);
            }
        }
    }

    public static void registerChunk(Level level, LevelChunk chunk) {
        Binding api = binding();
        if (!api.available()) return;
        LevelState state = state(level);
        // Releases proxies from an earlier registration of the same chunk before the map entry is
        // replaced and the chunk scanned again.
        detach(api, level, state, chunk.getPos());
        state.chunks.put(chunk.getPos().toLong(), chunk);
        attach(api, level, state, chunk);
    }

    public static void removeChunk(Level level, ChunkPos pos) {
        Binding api = binding();
        if (!api.available()) return;
        // Uses existing rather than state, so removing from an unknown level creates no state.
        LevelState state = existing(level);
        if (state == null) return;
        state.chunks.remove(pos.toLong());
        detach(api, level, state, pos);
    }

    public static void removeLevel(Level level) {
        Binding api = binding();
        if (!api.available()) return;
        LevelState state;
        synchronized (LEVELS) {
            state = LEVELS.remove(level);
        }
        if (state == null) return;
        // Every held position is detached before the state is dropped. The chunk map goes with it.
        for (Set<BlockPos> positions : state.suppressed.values()) {
            for (BlockPos pos : positions) invoke(api.detach, "detach", level, pos);
        }
    }

    /** True where OBJANIM holds the physical proxy of the prop at {@code pos}. */
    public static boolean isPhysicalProxySuppressed(Level level, BlockPos pos) {
        if (!binding().available()) return false;
        LevelState state = existing(level);
        if (state == null) return false;
        // The arithmetic shift floors, e.g. x = -1 falls in chunk -1, matching the keys written by
        // attach.
        Set<BlockPos> positions = state.suppressed.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return positions != null && positions.contains(pos);
    }

    private static void attach(Binding api, Level level, LevelState state, LevelChunk chunk) {
        Set<BlockPos> accepted = ConcurrentHashMap.newKeySet();
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        // Scans every block of the chunk's full build height, calling runtimeDescriptor for each.
        // Only a Boolean.TRUE answer counts as accepted; FALSE, or null from a failed or disabled
        // invoke, leaves the block's collision in place.
        for (int y = chunk.getMinBuildHeight(); y < chunk.getMaxBuildHeight(); y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockPos pos = new BlockPos(baseX + x, y, baseZ + z);
                    BlockState block = chunk.getBlockState(pos);
                    ObjBlockShapes.RuntimeDescriptor descriptor = ObjBlockShapes.runtimeDescriptor(block);
                    if (descriptor != null && Boolean.TRUE.equals(invoke(api.attach, "attach", level, pos,
                            descriptor.concreteObjResourceKey(), descriptor.rotationXDegrees(),
                            descriptor.rotationYDegrees()))) {
                        accepted.add(pos);
                    }
                }
            }
        }
        // Chunks with no accepted props store nothing, so suppressed only holds non-empty sets.
        if (!accepted.isEmpty()) state.suppressed.put(chunk.getPos().toLong(), accepted);
    }

    private static void detach(Binding api, Level level, LevelState state, ChunkPos chunk) {
        // The set is removed before detaching, so a lookup during the loop already reports the
        // positions as not suppressed.
        Set<BlockPos> positions = state.suppressed.remove(chunk.toLong());
        if (positions == null) return;
        for (BlockPos pos : positions) invoke(api.detach, "detach", level, pos);
    }

    private static LevelState state(Level level) {
        synchronized (LEVELS) {
            return LEVELS.computeIfAbsent(level,
                    ignored -> new LevelState(ObjBlockShapes.handleSettingsRevision()));
        }
    }

    private static LevelState existing(Level level) {
        synchronized (LEVELS) {
            return LEVELS.get(level);
        }
    }

    /**
     * Static methods are called with a null receiver. On failure it logs the exception thrown
     * inside the API when there is one, rather than the wrapper, and returns null.
     */
    private static Object invoke(Method method, String operation, Object... arguments) {
        if (method == null || invocationFailed) return null;
        try {
            return method.invoke(null, arguments);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            invocationFailed = true;
            Throwable root = failure instanceof InvocationTargetException invocation
                    && invocation.getCause() != null ? invocation.getCause() : failure;
            LOGGER.warn("OBJANIM prop proxy {} failed; props keep their baked collision", operation, root);
            return null;
        }
    }

    private static Binding binding() {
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
            Class<?> api = Class.forName(API_CLASS, true, ObjanimPropCollisionBridge.class.getClassLoader());
            Method attach = api.getMethod("attach", Level.class, BlockPos.class, String.class, float.class,
                    float.class);
            Method detach = api.getMethod("detach", Level.class, BlockPos.class);
            Method prewarm;
            try {
                // prewarm is optional; without it, attach and detach still bind.
                prewarm = api.getMethod("prewarm", String[].class);
            } catch (NoSuchMethodException absent) {
                prewarm = null;
            }
            return new Binding(attach, detach, prewarm);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException absent) {
            LOGGER.info("OBJANIM prop proxy API absent; props keep their baked collision");
            return UNAVAILABLE;
        }
    }

    private record Binding(Method attach, Method detach, Method prewarm) {
        private boolean available() { return attach != null && !invocationFailed; }
    }

    /** Per level: its registered chunks and, per chunk, the positions OBJANIM holds. */
    private static final class LevelState {
        private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
        private final Map<Long, Set<BlockPos>> suppressed = new ConcurrentHashMap<>();
        /**
         * Last handle settings revision this level was attached under; tickLevel compares against
         * it to decide whether to re-offer.
         */
        private long handleRevision;

        private LevelState(long handleRevision) {
            this.handleRevision = handleRevision;
        }
    }
}
