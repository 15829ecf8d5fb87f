/*
 * Lazily binds, at most once per run, to an optional external waterfall API. It uses public method
 * handles and checks an ABI number and a capability bitmask before keeping any handle. Callers
 * open one shared consumer token and pass it to the per-section query methods. Each query checks
 * that the bridge is still bound and that the token matches the active one; otherwise it returns a
 * fixed empty or sentinel value. Any throwable from a call goes to disable, which unbinds for the
 * rest of the run, tries to close the token remotely and logs once. Status fields are volatile, so
 * a UI thread can read statusText without locking, while open, close and disable lock on the
 * class.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.waterfall;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optional reflective bridge for OBJANIM's ABI-v2 surface-waterfall API.
 *
 * <p>Any binding or call failure disables the bridge and leaves normal water active.</p>
 */
public final class SurfaceWaterfallBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger("SurfaceWaterfallBridge");
    private static final String API_CLASS = "com.bastegk.objanim.client.api.SurfaceWaterfallApi";

    /**
     * The producer's abiVersion must equal this value exactly; any other number, higher or lower,
     * sets ABI_MISMATCH.
     */
    public static final int ABI_VERSION = 2;
    public static final long CAP_SECTION_SNAPSHOTS = 1L;
    public static final long CAP_CHANGE_QUEUE = 2L;
    public static final long CAP_SNAPSHOT_KEYS = 4L;
    /**
     * Equals 7 (bits 1, 2 and 4); the producer must set all three, and extra bits are allowed.
     * Example: producer 0xF gives 0xF & 7 = 7 and passes, while 0x5 gives 5 and fails.
     */
    public static final long REQUIRED_CAPABILITIES =
            CAP_SECTION_SNAPSHOTS | CAP_CHANGE_QUEUE | CAP_SNAPSHOT_KEYS;
    /**
     * Sentinel for "no changed section", returned by the poll call when the token is invalid or
     * the call throws.
     */
    public static final long NO_CHANGED_SECTION = Long.MIN_VALUE;

    /**
     * Zero marks "no token"; a producer that returns zero from openConsumer is treated as a
     * failure and disables the bridge.
     */
    public static final long INVALID_TOKEN = 0L;
    /**
     * Zero-length shared arrays stand in for null results, so callers always get a non-null array
     * that no caller can write into.
     */
    private static final int[] NO_SECTION_PAYLOAD = new int[0];
    private static final long[] NO_SECTION_KEYS = new long[0];

    /**
     * Set after bind returns, whatever the outcome, so a failed or rejected binding is never
     * retried; disable leaves it true, so available() stays false after any call failure.
     */
    private static volatile boolean bindingAttempted;
    private static volatile boolean bound;
    private static volatile Status status = Status.UNCHECKED;
    private static volatile RuntimeStatus runtimeStatus = RuntimeStatus.IDLE;
    private static volatile String runtimeDetail = "";
    private static volatile String lastFailure = "";
    /**
     * One token is shared by every caller; valid() rejects any other value, so a token kept from
     * before a reopen or disable stops working.
     */
    private static volatile long activeToken = INVALID_TOKEN;
    private static volatile long cachedCapabilities;
    /**
     * Not volatile, but written only inside bind (under the class lock taken by ensureBound) and
     * in synchronized disable, so at most one warning is logged per run.
     */
    private static boolean failureLogged;

    /**
     * Written once in bind before the volatile bound flag is set true, so a thread that reads
     * bound as true also sees these handles.
     */
    private static MethodHandle openConsumerHandle;
    private static MethodHandle closeConsumerHandle;
    private static MethodHandle getDemandEpochHandle;
    private static MethodHandle getSectionWaterfallsHandle;
    private static MethodHandle pollChangedSectionKeyHandle;
    private static MethodHandle getChangeEpochHandle;
    private static MethodHandle snapshotPublishedSectionKeysHandle;

    private SurfaceWaterfallBridge() {
    }

    public static boolean available() {
        // The first call anywhere triggers binding; every public query goes through available() or
        // valid().
        ensureBound();
        return bound;
    }

    public static int abiVersion() {
        return available() ? ABI_VERSION : 0;
    }

    public static long capabilities() {
        return available() ? cachedCapabilities : 0L;
    }

    /** Opens or reuses the OBJANIM consumer token. */
    public static synchronized long openConsumer() {
        // Reuses an existing token instead of opening a second consumer.
        if (!available()) return INVALID_TOKEN;
        long current = activeToken;
        if (current != INVALID_TOKEN) return current;
        try {
            // invokeExact needs the exact long cast; a mismatched type would throw
            // WrongMethodTypeException, which is caught here and disables the bridge.
            long opened = (long) openConsumerHandle.invokeExact();
            if (opened == INVALID_TOKEN) {
                disable(new IllegalStateException("OBJANIM returned an invalid waterfall consumer token"));
                return INVALID_TOKEN;
            }
            activeToken = opened;
            // A fresh consumer starts in BUILDING and clears any leftover detail text.
            runtimeStatus = RuntimeStatus.BUILDING;
            runtimeDetail = "";
            return opened;
        } catch (Throwable failure) {
            disable(failure);
            return INVALID_TOKEN;
        }
    }

    /** Alias for {@link #openConsumer()}. */
    public static long ensureOpen() {
        return openConsumer();
    }

    public static synchronized void closeConsumer(long token) {
        // Ignores zero and stale tokens, so closing an old token after a reopen cannot close the
        // current one.
        if (token == INVALID_TOKEN || token != activeToken) return;
        // After disable, or if never bound, only the local state is reset and no remote call is
        // made.
        if (!bound || closeConsumerHandle == null) {
            activeToken = INVALID_TOKEN;
            runtimeStatus = RuntimeStatus.IDLE;
            runtimeDetail = "";
            return;
        }
        try {
            closeConsumerHandle.invokeExact(token);
            activeToken = INVALID_TOKEN;
            runtimeStatus = RuntimeStatus.IDLE;
            runtimeDetail = "";
        } catch (Throwable failure) {
            // activeToken still equals token here, so disable retries the remote close once and
            // ignores any error from that retry.
            disable(failure);
        }
    }

    public static void close() {
        closeConsumer(activeToken);
    }

    public static boolean isOpen() {
        return bound && activeToken != INVALID_TOKEN;
    }

    public static long token() {
        return activeToken;
    }

    public static long getDemandEpoch(long token) {
        // Not synchronized: the validity check and the call can interleave with a concurrent
        // close, and a throw from that still ends in disable.
        if (!valid(token)) return 0L;
        try {
            return (long) getDemandEpochHandle.invokeExact(token);
        } catch (Throwable failure) {
            disable(failure);
            return 0L;
        }
    }

    /** Returns the section's waterfall payload, or an empty array when unavailable. */
    public static int[] getSectionWaterfalls(long token, int sectionX, int sectionY, int sectionZ) {
        if (!valid(token)) return NO_SECTION_PAYLOAD;
        try {
            int[] payload = (int[]) getSectionWaterfallsHandle.invokeExact(
                    token,
                    sectionX,
                    sectionY,
                    sectionZ
            );
            // Null from the producer is turned into the shared empty array, so a section with no
            // data and a failed call look the same to callers.
            return payload == null ? NO_SECTION_PAYLOAD : payload;
        } catch (Throwable failure) {
            disable(failure);
            return NO_SECTION_PAYLOAD;
        }
    }

    /** Pops the next changed packed section key. */
    public static long pollChangedSectionKey(long token) {
        // A caller draining the queue can stop on NO_CHANGED_SECTION, which also comes back when
        // the token is invalid or the call failed.
        if (!valid(token)) return NO_CHANGED_SECTION;
        try {
            return (long) pollChangedSectionKeyHandle.invokeExact(token);
        } catch (Throwable failure) {
            disable(failure);
            return NO_CHANGED_SECTION;
        }
    }

    public static long getChangeEpoch(long token) {
        if (!valid(token)) return 0L;
        try {
            return (long) getChangeEpochHandle.invokeExact(token);
        } catch (Throwable failure) {
            disable(failure);
            return 0L;
        }
    }

    public static long[] snapshotPublishedSectionKeys(long token) {
        if (!valid(token)) return NO_SECTION_KEYS;
        try {
            long[] keys = (long[]) snapshotPublishedSectionKeysHandle.invokeExact(token);
            // Null becomes the shared empty key array, like the section payload.
            return keys == null ? NO_SECTION_KEYS : keys;
        } catch (Throwable failure) {
            disable(failure);
            return NO_SECTION_KEYS;
        }
    }

    public static Status status() {
        return status;
    }

    public static RuntimeStatus runtimeStatus() {
        return runtimeStatus;
    }

    public static void setRuntimeStatus(RuntimeStatus value) {
        setRuntimeStatus(value, "");
    }

    public static void setRuntimeStatus(RuntimeStatus value, String detail) {
        // Null maps to IDLE; the detail is stripped and cut to 96 characters, so a 120-character
        // message keeps its first 96.
        runtimeStatus = value == null ? RuntimeStatus.IDLE : value;
        String safeDetail = detail == null ? "" : detail.strip();
        runtimeDetail = safeDetail.length() <= 96 ? safeDetail : safeDetail.substring(0, 96);
    }

    public static String statusText() {
        // When the config switch is off, the text is "Off" before any other status is checked,
        // failures included.
        if (!ClientConfig.safe(ClientConfig.ENABLE_AAA_WATERFALLS, false)) return "Off";
        RuntimeStatus runtime = runtimeStatus;
        String detail = runtimeDetail;
        // Renderer-side problems outrank the API status, so "Shader failed - detail" shows even
        // while the API is READY.
        if (runtime == RuntimeStatus.SHADER_FAILED
                || runtime == RuntimeStatus.RENDERER_UNAVAILABLE
                || runtime == RuntimeStatus.IRIS_FALLBACK) {
            return detail.isEmpty() ? runtime.label() : runtime.label() + " - " + detail;
        }
        Status api = status;
        // Every bind path sets a status, so UNCHECKED only means available() has not yet been
        // called.
        if (api == Status.UNCHECKED) return "Waiting for renderer";
        if (api != Status.READY) return api.label();
        // With the API ready, the runtime label is shown: BUILDING with detail "x" gives "Building
        // - x", and IDLE gives "Ready".
        return detail.isEmpty() ? runtime.label() : runtime.label() + " - " + detail;
    }

    public static String lastFailure() {
        return lastFailure;
    }

    private static boolean valid(long token) {
        return bound && token != INVALID_TOKEN && token == activeToken;
    }

    private static void ensureBound() {
        // Double-checked locking on the volatile flag keeps later calls lock-free once binding has
        // been attempted.
        if (bindingAttempted) return;
        synchronized (SurfaceWaterfallBridge.class) {
            if (bindingAttempted) return;
            bind();
            bindingAttempted = true;
        }
    }

    private static void bind() {
        try {
            // Checking the mod list first skips class loading entirely when the mod is absent.
            if (!ModList.get().isLoaded("objanim")) {
                status = Status.OBJANIM_MISSING;
                return;
            }
            // Passing false loads the class without running its static initializer at this step.
            Class<?> api = Class.forName(
                    API_CLASS,
                    false,
                    SurfaceWaterfallBridge.class.getClassLoader()
            );
            // publicLookup only finds public members of public classes; a non-public or missing
            // method throws, falls to the Throwable catch and sets API_INCOMPATIBLE.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle abi = lookup.findStatic(
                    api,
                    "abiVersion",
                    MethodType.methodType(int.class)
            );
            MethodHandle caps = lookup.findStatic(
                    api,
                    "capabilities",
                    MethodType.methodType(long.class)
            );
            MethodHandle open = lookup.findStatic(
                    api,
                    "openConsumer",
                    MethodType.methodType(long.class)
            );
            MethodHandle close = lookup.findStatic(
                    api,
                    "closeConsumer",
                    MethodType.methodType(void.class, long.class)
            );
            MethodHandle demandEpoch = lookup.findStatic(
                    api,
                    "getDemandEpoch",
                    MethodType.methodType(long.class, long.class)
            );
            MethodHandle section = lookup.findStatic(
                    api,
                    "getSectionWaterfalls",
                    MethodType.methodType(int[].class, long.class, int.class, int.class, int.class)
            );
            MethodHandle poll = lookup.findStatic(
                    api,
                    "pollChangedSectionKey",
                    MethodType.methodType(long.class, long.class)
            );
            MethodHandle changeEpoch = lookup.findStatic(
                    api,
                    "getChangeEpoch",
                    MethodType.methodType(long.class, long.class)
            );
            MethodHandle snapshotKeys = lookup.findStatic(
                    api,
                    "snapshotPublishedSectionKeys",
                    MethodType.methodType(long[].class, long.class)
            );

            // Version and capabilities are read only after all nine lookups succeed, so a partial
            // API is rejected before any handle is stored.
            int producerAbi = (int) abi.invokeExact();
            if (producerAbi != ABI_VERSION) {
                lastFailure = "Expected ABI " + ABI_VERSION + ", found " + producerAbi;
                status = Status.ABI_MISMATCH;
                return;
            }
            long producerCapabilities = (long) caps.invokeExact();
            if ((producerCapabilities & REQUIRED_CAPABILITIES) != REQUIRED_CAPABILITIES) {
                lastFailure = "Required capabilities 0x" + Long.toHexString(REQUIRED_CAPABILITIES)
                        + ", found 0x" + Long.toHexString(producerCapabilities);
                status = Status.CAPABILITY_MISMATCH;
                return;
            }

            // Handles are stored only after both checks pass; setting bound last publishes them to
            // other threads.
            openConsumerHandle = open;
            closeConsumerHandle = close;
            getDemandEpochHandle = demandEpoch;
            getSectionWaterfallsHandle = section;
            pollChangedSectionKeyHandle = poll;
            getChangeEpochHandle = changeEpoch;
            snapshotPublishedSectionKeysHandle = snapshotKeys;
            cachedCapabilities = producerCapabilities;
            status = Status.READY;
            bound = true;
            LOGGER.info(
                    "OBJANIM SurfaceWaterfall ABI v{} bound (capabilities=0x{})",
                    ABI_VERSION,
                    Long.toHexString(producerCapabilities)
            );
        } catch (ClassNotFoundException missingApi) {
            // A missing API class is recorded but not logged, unlike the incompatible case below.
            lastFailure = missingApi.toString();
            status = Status.API_MISSING;
        } catch (Throwable incompatible) {
            lastFailure = incompatible.toString();
            status = Status.API_INCOMPATIBLE;
            if (!failureLogged) {
                failureLogged = true;
                LOGGER.warn("OBJANIM SurfaceWaterfall API is unavailable; normal water remains active", incompatible);
            }
        }
    }

    private static synchronized void disable(Throwable failure) {
        // The token is captured before it is cleared, so local state is already disabled before
        // the remote close, whose errors are swallowed.
        long token = activeToken;
        activeToken = INVALID_TOKEN;
        bound = false;
        status = Status.CALL_FAILED;
        runtimeStatus = RuntimeStatus.IDLE;
        runtimeDetail = "";
        lastFailure = failure == null ? "unknown bridge failure" : failure.toString();
        MethodHandle close = closeConsumerHandle;
        if (token != INVALID_TOKEN && close != null) {
            try {
                close.invokeExact(token);
            } catch (Throwable ignored) {
            }
        }
        if (!failureLogged) {
            failureLogged = true;
            LOGGER.warn("SurfaceWaterfall bridge failed; disabling only the AAA enhancement", failure);
        }
    }

    /**
     * Result of binding; CALL_FAILED is set only by disable, after a successful bind.
     */
    public enum Status {
        UNCHECKED("Waiting for renderer"),
        OBJANIM_MISSING("OBJANIM missing"),
        API_MISSING("OBJANIM waterfall API missing"),
        ABI_MISMATCH("OBJANIM API mismatch"),
        CAPABILITY_MISMATCH("OBJANIM capability mismatch"),
        API_INCOMPATIBLE("OBJANIM API incompatible"),
        READY("Ready"),
        CALL_FAILED("OBJANIM API failed");

        private final String label;

        Status(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /**
     * Renderer-side state set through setRuntimeStatus; IDLE and READY share the label "Ready", so
     * statusText cannot tell them apart.
     */
    public enum RuntimeStatus {
        IDLE("Ready"),
        BUILDING("Building"),
        READY("Ready"),
        IRIS_FALLBACK("Iris FAST fallback"),
        SHADER_FAILED("Shader failed"),
        RENDERER_UNAVAILABLE("Renderer unavailable");

        private final String label;

        RuntimeStatus(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }
}
