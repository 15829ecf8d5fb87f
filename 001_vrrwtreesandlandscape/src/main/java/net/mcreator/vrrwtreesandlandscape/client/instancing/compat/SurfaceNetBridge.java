/*
 * Looks up public static methods of optional external classes by name, once and lazily, and
 * exposes them as static queries. Each query returns a fallback value (null, 0, Long.MIN_VALUE or
 * negative infinity) whenever its binding is missing or has failed. Binding runs under the class
 * lock the first time an availability check or beginBatch is called; the other queries never
 * trigger it and return their fallback until then. The three core batch handles must all resolve
 * for the bridge to enable, while the smoothability, grass-cells, ownership and change-queue
 * lookups each fail on their own and clear only their own fields. A throw from any wrapped call
 * except the ownership query clears the shared enabled flag for good; an ownership failure clears
 * only that API.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reflective bridge onto SurfaceNet that lets grass follow the smoothed terrain instead of flat
 * vanilla block tops.
 *
 * <p>Without SurfaceNet, or when the collision API is incompatible, {@link #available()} stays
 * {@code false} and every call returns its fallback value. A failure disables the bridge for good
 * and grass falls back to vanilla block tops.</p>
 */
public final class SurfaceNetBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger("SurfaceNetBridge");
    /**
     * Set only after bind() has run, whatever its outcome, so binding is attempted once per class
     * load; volatile so the unlocked fast path in ensureBound sees the write made under the class
     * lock.
     */
    private static volatile boolean bindingAttempted;
    /**
     * Becomes true only at the end of a successful bind() and is cleared by disable(); nothing
     * sets it true again, so one failure turns every query into its fallback from then on.
     */
    private static volatile boolean bridgeEnabled;
    /**
     * Read and written only inside the synchronized disable(), so the failure warning is logged at
     * most once.
     */
    private static boolean failureLogged;

    /**
     * Each wrapper stays null until its lookup succeeds; the first three are assigned together,
     * and only after all three core handles resolve.
     */
    private static BatchFactory batchFactory;
    private static ColumnSampler columnSampler;
    private static BatchCloser batchCloser;
    private static SectionSmoothability sectionSmoothability;
    private static SectionGrassCells sectionGrassCells;
    private static SectionGrassPublicationV2 sectionGrassPublicationV2;
    private static ChunkGrassVersion chunkGrassVersion;
    private static ChangedChunkPoll changedChunkPoll;
    private static GrassChangeEpoch grassChangeEpoch;
    /**
     * The ownership and change-queue flags can only become true after grassCellsBound, because
     * their binders run from inside bindGrassCells after that flag is set.
     */
    private static volatile boolean grassCellsBound;
    private static volatile boolean grassOwnershipBound;
    private static volatile boolean grassChangeQueueBound;
    /**
     * Kept apart from failureLogged because an ownership failure does not disable the whole
     * bridge.
     */
    private static boolean ownershipFailureLogged;

    private SurfaceNetBridge() {}

    /**
     * Whether the SurfaceNet collision API is bound and the bridge is still enabled. Lazily binds
     * the SurfaceNet entry points on first use.
     */
    public static boolean available() {
        // Binding runs here before the flag is read, so the first availability check is what lets
        // the non-binding query methods start returning live values.
        ensureBound();
        return bridgeEnabled;
    }

    /**
     * Whether the published surface cells API is bound as well. Without it grass keeps the
     * scanning fallback.
     */
    public static boolean grassCellsAvailable() {
        ensureBound();
        return bridgeEnabled && grassCellsBound;
    }

    /**
     * The published grass cells of one section; {@code null} when the cells API is unavailable or
     * fails.
     */
    public static int[] getSectionGrassCells(int sectionX, int sectionY, int sectionZ) {
        // Does not call ensureBound: until an availability check or beginBatch has bound the API,
        // bridgeEnabled is still false and this returns null.
        if (!bridgeEnabled || !grassCellsBound || sectionGrassCells == null) {
            return null;
        }
        try {
            return sectionGrassCells.query(sectionX, sectionY, sectionZ);
        } catch (Throwable exception) {
            // Any throw, including an IllegalStateException wrapping a checked error from the
            // handle, disables the whole bridge, not just the cells API.
            disable(exception);
            return null;
        }
    }

    /** Whether the V2 grass ownership publication is bound as well. */
    public static boolean grassOwnershipAvailable() {
        ensureBound();
        return bridgeEnabled && grassCellsBound && grassOwnershipBound;
    }

    /**
     * The V2 grass ownership publication of one section; {@code null} when unavailable. A failure
     * disables only this API, so the V1 cell merge stays in use.
     */
    public static int[][] getSectionGrassPublicationV2(int sectionX, int sectionY, int sectionZ) {
        // The ownership flag already implies the cells API is bound, so grassCellsBound is not
        // tested here.
        if (!bridgeEnabled || !grassOwnershipBound || sectionGrassPublicationV2 == null) {
            return null;
        }
        try {
            return sectionGrassPublicationV2.query(sectionX, sectionY, sectionZ);
        } catch (Throwable exception) {
            // Clears only the ownership field and flag and leaves bridgeEnabled set, so
            // grassOwnershipAvailable() turns false while the V1 cell and version queries keep
            // working.
            grassOwnershipBound = false;
            sectionGrassPublicationV2 = null;
            if (!ownershipFailureLogged) {
                ownershipFailureLogged = true;
                LOGGER.warn("OBJANIM grass ownership API failed; retaining V1 cell merge",
                    exception);
            }
            return null;
        }
    }

    /** The published grass version of one chunk column; 0 when unavailable. */
    public static long getChunkGrassVersion(int chunkX, int chunkZ) {
        if (!bridgeEnabled || !grassCellsBound || chunkGrassVersion == null) {
            return 0L;
        }
        try {
            return chunkGrassVersion.query(chunkX, chunkZ);
        } catch (Throwable exception) {
            disable(exception);
            return 0L;
        }
    }

    /** Whether the changed-chunk queue and the change epoch are bound as well. */
    public static boolean grassChangeQueueAvailable() {
        ensureBound();
        return bridgeEnabled && grassCellsBound && grassChangeQueueBound;
    }

    /** Polls one changed chunk key; {@link Long#MIN_VALUE} when unavailable. */
    public static long pollChangedGrassChunkKey() {
        // Like the other grass queries this never binds on its own; grassChangeQueueAvailable() is
        // the call that binds and checks this API.
        if (!bridgeEnabled || !grassChangeQueueBound || changedChunkPoll == null) {
            return Long.MIN_VALUE;
        }
        try {
            return changedChunkPoll.poll();
        } catch (Throwable exception) {
            disable(exception);
            return Long.MIN_VALUE;
        }
    }

    /** The grass change epoch; 0 when unavailable. */
    public static long getGrassChangeEpoch() {
        if (!bridgeEnabled || !grassChangeQueueBound || grassChangeEpoch == null) {
            return 0L;
        }
        try {
            return grassChangeEpoch.query();
        } catch (Throwable exception) {
            disable(exception);
            return 0L;
        }
    }

    /** Opens one batch for column samples; {@code null} when unavailable. */
    public static Object beginBatch(BlockGetter level) {
        // Binds on demand, so a caller may open a batch without an earlier availability check.
        ensureBound();
        if (!bridgeEnabled || batchFactory == null) {
            return null;
        }
        try {
            // The returned object is opaque here; it is only handed back to sampleColumn and
            // endBatch.
            return batchFactory.begin(level);
        } catch (Throwable exception) {
            disable(exception);
            return null;
        }
    }

    /**
     * Samples the terrain height of one column; {@code -Infinity} when unavailable so callers can
     * distinguish a dead bridge from a resolved column.
     */
    public static float sampleColumn(Object batch, BlockState state, int blockX, int blockY,
        int blockZ, double localX, double localZ) {
        // A null batch, as returned by an unavailable or failed beginBatch, yields negative
        // infinity without calling out, so callers can keep one code path.
        if (!bridgeEnabled || batch == null || columnSampler == null) {
            return Float.NEGATIVE_INFINITY;
        }
        try {
            return columnSampler.sample(batch, state, blockX, blockY, blockZ, localX,
                localZ);
        } catch (Throwable exception) {
            // A failure mid-batch disables the bridge, so later samples on the same batch return
            // negative infinity at once.
            disable(exception);
            return Float.NEGATIVE_INFINITY;
        }
    }

    /** Closes a batch returned by {@link #beginBatch}. */
    public static void endBatch(Object batch) {
        // Once the bridge is disabled, the closer is no longer called, even for batches opened
        // before the failure.
        if (!bridgeEnabled || batch == null || batchCloser == null) {
            return;
        }
        try {
            batchCloser.end(batch);
        } catch (Throwable exception) {
            disable(exception);
        }
    }

    /**
     * The cached smoothability verdict of one section from the smooth chunk mesh builder;
     * {@code null} when unavailable.
     */
    public static Boolean cachedSectionSmoothability(SectionPos section) {
        // The boxed Boolean lets null stand for no verdict; the wrapped call's Boolean is passed
        // through as is.
        if (!bridgeEnabled || sectionSmoothability == null) {
            return null;
        }
        try {
            return sectionSmoothability.query(section);
        } catch (Throwable exception) {
            disable(exception);
            return null;
        }
    }

    /**
     * Synchronized so that failures on several threads log the warning once; the volatile flag
     * write makes the disable visible to unlocked readers.
     */
    private static synchronized void disable(Throwable exception) {
        bridgeEnabled = false;
        if (!failureLogged) {
            failureLogged = true;
            LOGGER.warn("OBJANIM SurfaceNet bridge failed; grass falls back to vanilla block tops",
                exception);
        }
    }

    /**
     * Double-checked locking: the volatile read skips the lock after the first call, and the
     * second check inside the lock stops a thread that waited from binding again.
     */
    private static void ensureBound() {
        if (bindingAttempted) {
            return;
        }
        synchronized (SurfaceNetBridge.class) {
            if (bindingAttempted) {
                return;
            }
            bind();
            // Written after bind() returns, so a thread that sees it true on the fast path also
            // sees the fields bind() assigned.
            bindingAttempted = true;
        }
    }

    private static void bind() {
        try {
            ClassLoader loader = SurfaceNetBridge.class.getClassLoader();
            // initialize=false loads the class without running its static initializers; a
            // ClassNotFoundException here is the plain case of the API being absent.
            Class<?> collisionApi = Class.forName(
                "com.bastegk.objanim.common.sculpt.SurfaceNetTerrainCollision", false, loader);
            // publicLookup() reaches only public members of public classes, so every target must
            // be a public static method.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            // The MethodType must match the target's declared signature exactly, or findStatic
            // throws NoSuchMethodException and the bridge is reported incompatible.
            MethodHandle beginHandle = lookup.findStatic(collisionApi,
                "beginTreeShadowReceiverBatch",
                MethodType.methodType(Object.class, BlockGetter.class));
            MethodHandle sampleHandle = lookup.findStatic(collisionApi,
                "sampleTreeShadowReceiverColumn",
                MethodType.methodType(float.class, Object.class, BlockState.class, int.class,
                    int.class, int.class, double.class, double.class));
            MethodHandle endHandle = lookup.findStatic(collisionApi,
                "endTreeShadowReceiverBatch", MethodType.methodType(void.class, Object.class));

            // Each wrapper turns invokeExact's checked Throwable into unchecked exceptions:
            // RuntimeExceptions and Errors pass through, anything else becomes an
            // IllegalStateException that the public methods catch and feed to disable().
            batchFactory = level -> {
                try {
                    // invokeExact needs the call site's types to equal the handle type exactly,
                    // hence the casts on the argument and the return; a mismatch throws
                    // WrongMethodTypeException.
                    return (Object) beginHandle.invokeExact((BlockGetter) level);
                } catch (RuntimeException | Error error) {
                    throw error;
                } catch (Throwable throwable) {
                    throw new IllegalStateException(throwable);
                }
            };
            columnSampler = (batch, floor, fx, fy, fz, lx, lz) -> {
                try {
                    // The (float) cast and the lambda's primitive parameters give the call site
                    // exactly float(Object, BlockState, int, int, int, double, double).
                    return (float) sampleHandle.invokeExact(batch, floor, fx, fy, fz, lx, lz);
                } catch (RuntimeException | Error error) {
                    throw error;
                } catch (Throwable throwable) {
                    throw new IllegalStateException(throwable);
                }
            };
            batchCloser = batch -> {
                try {
                    endHandle.invokeExact(batch);
                } catch (RuntimeException | Error error) {
                    throw error;
                } catch (Throwable throwable) {
                    throw new IllegalStateException(throwable);
                }
            };
            // Smoothability and grass cells bind in their own try blocks, so their absence leaves
            // the core bridge enabled.
            bindSectionSmoothability(loader, lookup);
            bindGrassCells(loader, lookup);
            bridgeEnabled = true;
            // The placeholder takes one of two suffixes; with grassCellsBound true the line ends
            // "...smooth terrain heights and reads published surface cells instead of scanning".
            LOGGER.info("OBJANIM SurfaceNet bridge bound; grass follows smooth terrain heights"
                + "{}", grassCellsBound
                    ? " and reads published surface cells instead of scanning"
                    : " (no published surface cells; scanning stays active)");
        } catch (ClassNotFoundException absent) {
            // SurfaceNet is not loaded: the bridge stays inert without any log noise.
            bridgeEnabled = false;
        } catch (ReflectiveOperationException | LinkageError incompatible) {
            // ClassNotFoundException is a ReflectiveOperationException, so it has to be caught
            // first to stay silent; missing or mistyped methods and link failures land here and
            // are logged once.
            bridgeEnabled = false;
            LOGGER.warn("OBJANIM SurfaceNet API is incompatible; grass keeps vanilla block tops",
                incompatible);
        }
    }

    private static void bindGrassCells(ClassLoader loader, MethodHandles.Lookup lookup) {
        try {
            Class<?> api = Class.forName(
                "com.bastegk.objanim.client.sculpt.SurfaceGrassCells", false, loader);
            MethodHandle cellsHandle = lookup.findStatic(api, "getSectionGrassCells",
                MethodType.methodType(int[].class, int.class, int.class, int.class));
            MethodHandle versionHandle = lookup.findStatic(api, "getChunkGrassVersion",
                MethodType.methodType(long.class, int.class, int.class));
            sectionGrassCells = (sectionX, sectionY, sectionZ) -> {
                try {
                    // The (int[]) cast and int arguments match the handle type int[](int, int,
                    // int) that invokeExact requires.
                    return (int[]) cellsHandle.invokeExact(sectionX, sectionY, sectionZ);
                } catch (RuntimeException | Error error) {
                    throw error;
                } catch (Throwable throwable) {
                    throw new IllegalStateException(throwable);
                }
            };
            chunkGrassVersion = (chunkX, chunkZ) -> {
                try {
                    return (long) versionHandle.invokeExact(chunkX, chunkZ);
                } catch (RuntimeException | Error error) {
                    throw error;
                } catch (Throwable throwable) {
                    throw new IllegalStateException(throwable);
                }
            };
            // Set before the nested binders run, which is why the ownership and queue flags are
            // only ever true alongside it.
            grassCellsBound = true;
            // Both nested binders catch their own lookup failures, so a missing V2 or queue method
            // never reaches this catch and never unbinds the cells.
            bindGrassOwnership(api, lookup);
            bindGrassChangeQueue(api, lookup);
        } catch (ReflectiveOperationException | LinkageError optional) {
            // No grass cells API: grass keeps scanning and every grass API stays unbound.
            sectionGrassCells = null;
            // This catch can only run before either wrapper here is assigned; clearing every grass
            // field and flag leaves all grass APIs uniformly unbound.
            sectionGrassPublicationV2 = null;
            chunkGrassVersion = null;
            changedChunkPoll = null;
            grassChangeEpoch = null;
            grassCellsBound = false;
            grassOwnershipBound = false;
            grassChangeQueueBound = false;
        }
    }

    private static void bindGrassOwnership(Class<?> api, MethodHandles.Lookup lookup) {
        try {
            // Looked up on the same class as the V1 cells, so it can only bind when that class
            // loaded.
            MethodHandle handle = lookup.findStatic(api, "getSectionGrassPublicationV2",
                MethodType.methodType(int[][].class, int.class, int.class, int.class));
            sectionGrassPublicationV2 = (sectionX, sectionY, sectionZ) -> {
                try {
                    return (int[][]) handle.invokeExact(sectionX, sectionY, sectionZ);
                } catch (RuntimeException | Error error) {
                    throw error;
                } catch (Throwable throwable) {
                    throw new IllegalStateException(throwable);
                }
            };
            // May later be cleared on its own by a failed query in getSectionGrassPublicationV2.
            grassOwnershipBound = true;
        } catch (ReflectiveOperationException | LinkageError optional) {
            // No V2 ownership publication: the V1 cells stay in use.
            sectionGrassPublicationV2 = null;
            grassOwnershipBound = false;
        }
    }

    private static void bindGrassChangeQueue(Class<?> api, MethodHandles.Lookup lookup) {
        try {
            // Both the poll and the epoch must resolve; if either is missing, neither wrapper is
            // assigned.
            MethodHandle pollHandle = lookup.findStatic(api, "pollChangedChunkKey",
                MethodType.methodType(long.class));
            MethodHandle epochHandle = lookup.findStatic(api, "getChangeEpoch",
                MethodType.methodType(long.class));
            changedChunkPoll = () -> {
                try {
                    return (long) pollHandle.invokeExact();
                } catch (RuntimeException | Error error) {
                    throw error;
                } catch (Throwable throwable) {
                    throw new IllegalStateException(throwable);
                }
            };
            grassChangeEpoch = () -> {
                try {
                    return (long) epochHandle.invokeExact();
                } catch (RuntimeException | Error error) {
                    throw error;
                } catch (Throwable throwable) {
                    throw new IllegalStateException(throwable);
                }
            };
            grassChangeQueueBound = true;
        } catch (ReflectiveOperationException | LinkageError optional) {
            // No change queue: the queue and epoch stay unbound.
            changedChunkPoll = null;
            grassChangeEpoch = null;
            grassChangeQueueBound = false;
        }
    }

    private static void bindSectionSmoothability(ClassLoader loader, MethodHandles.Lookup lookup) {
        try {
            Class<?> meshBuilder = Class.forName(
                "com.bastegk.objanim.client.sculpt.SmoothChunkMeshBuilder", false, loader);
            // The lookup asks for a boxed Boolean return, so a target returning primitive boolean
            // would not match and this optional binding would be skipped.
            MethodHandle handle = lookup.findStatic(meshBuilder, "cachedSectionSmoothability",
                MethodType.methodType(Boolean.class, SectionPos.class));
            // No flag is set for this API; cachedSectionSmoothability tests the field for null
            // instead.
            sectionSmoothability = section -> {
                try {
                    return (Boolean) handle.invokeExact(section);
                } catch (RuntimeException | Error error) {
                    throw error;
                } catch (Throwable throwable) {
                    throw new IllegalStateException(throwable);
                }
            };
        } catch (ReflectiveOperationException | LinkageError optional) {
            // Optional: without it cachedSectionSmoothability simply returns null.
            sectionSmoothability = null;
        }
    }

    /**
     * Giving each handle a typed signature that declares no checked exceptions is why every
     * wrapper must convert checked failures.
     */
    @FunctionalInterface
    private interface BatchFactory {
        Object begin(BlockGetter level);
    }

    @FunctionalInterface
    private interface ColumnSampler {
        float sample(Object batch, BlockState floor, int fx, int fy, int fz, double lx,
            double lz);
    }

    @FunctionalInterface
    private interface BatchCloser {
        void end(Object batch);
    }

    @FunctionalInterface
    private interface SectionSmoothability {
        Boolean query(SectionPos section);
    }

    @FunctionalInterface
    private interface SectionGrassCells {
        int[] query(int sectionX, int sectionY, int sectionZ);
    }

    @FunctionalInterface
    private interface SectionGrassPublicationV2 {
        int[][] query(int sectionX, int sectionY, int sectionZ);
    }

    @FunctionalInterface
    private interface ChunkGrassVersion {
        long query(int chunkX, int chunkZ);
    }

    /**
     * The Long.MIN_VALUE fallback comes from the bridge's own checks, not from this interface.
     */
    @FunctionalInterface
    private interface ChangedChunkPoll {
        long poll();
    }

    @FunctionalInterface
    private interface GrassChangeEpoch {
        long query();
    }
}
