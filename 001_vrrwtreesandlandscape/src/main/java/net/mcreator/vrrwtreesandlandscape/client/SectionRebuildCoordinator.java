/*
 * Collects rebuild causes from any thread as bits in two atomic masks and turns them into at most
 * one Vanilla renderer invalidation per call to applyPending. Urgent causes rebuild at once.
 * Pending causes wait until the PBR shader barrier and the optional objanim readiness check both
 * report ready, with the wait capped at five seconds. beginBarrierGeneration restarts that wait
 * window, and cancel removes causes that no longer apply. The reason bits are only turned into
 * labels for the log.
 */
package net.mcreator.vrrwtreesandlandscape.client;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.mcreator.vrrwtreesandlandscape.client.shader.PbrSolidShader;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coalesces every client cause that requires a Vanilla section invalidation and applies it
 * once after the client tick.
 */
public final class SectionRebuildCoordinator {
    private static final Logger LOGGER = LoggerFactory.getLogger("SectionRebuildCoordinator");

    /**
     * Each cause is its own bit, so several causes can be combined with OR in one mask and then
     * tested on their own by describe.
     */
    public static final int FLUID_MARKERS = 1;
    public static final int FIRE_OWNERSHIP = 1 << 1;
    public static final int WEB_OWNERSHIP = 1 << 2;
    public static final int RENDERER_OWNERSHIP = 1 << 3;
    public static final int EXTERNAL_MATERIALS = 1 << 4;
    public static final int EXACT_CUTOUT_OWNERSHIP = 1 << 5;
    public static final int WATERFALL_DEMAND = 1 << 6;

    /**
     * Pending causes wait for the reload barriers; urgent causes skip them. A bit can be in both
     * masks, and an urgent rebuild clears it from both.
     */
    private static final AtomicInteger PENDING_REASONS = new AtomicInteger();
    private static final AtomicInteger URGENT_REASONS = new AtomicInteger();
    private static final AtomicLong BARRIER_GENERATION = new AtomicLong();
    private static final long MAX_BARRIER_WAIT_NANOS = 5_000_000_000L;
    /**
     * Zero means no barrier wait is running; otherwise it holds the System.nanoTime value of the
     * first tick that found the barriers not ready.
     */
    private static volatile long barrierWaitStartedNanos;
    /**
     * Starts at a value the counter never holds at first, so the first applyPending always takes
     * the reset branch and begins with a fresh wait window.
     */
    private static volatile long observedBarrierGeneration = Long.MIN_VALUE;
    private static volatile Method objanimReadyMethod;
    private static volatile boolean objanimReadyLookupDone;
    private static volatile boolean objanimReadyFailureLogged;

    private SectionRebuildCoordinator() {}

    /**
     * A zero mask or the absence of a level does nothing, so no cause can be queued while no world
     * is loaded.
     */
    public static void request(int reasonMask) {
        if (reasonMask == 0) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        // The atomic OR keeps causes requested from other threads at the same moment; a plain read
        // and write could lose one of them.
        PENDING_REASONS.getAndUpdate(current -> current | reasonMask);
    }

    /** Clears the given causes from both the pending and the urgent set. */
    public static void cancel(int reasonMask) {
        if (reasonMask == 0) {
            return;
        }
        PENDING_REASONS.getAndUpdate(current -> current & ~reasonMask);
        URGENT_REASONS.getAndUpdate(current -> current & ~reasonMask);
        // Once no cause is left, the wait window is cleared so that a later request starts its own
        // five-second limit.
        if (PENDING_REASONS.get() == 0 && URGENT_REASONS.get() == 0) {
            barrierWaitStartedNanos = 0L;
        }
    }

    /** Requests a rebuild on the next tick that does not wait for the reload barriers. */
    public static void requestUrgent(int reasonMask) {
        if (reasonMask == 0) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        URGENT_REASONS.getAndUpdate(current -> current | reasonMask);
    }

    /**
     * Starts a new barrier generation, which restarts the barrier wait window of the next
     * pending rebuild.
     */
    public static void beginBarrierGeneration() {
        BARRIER_GENERATION.incrementAndGet();
    }

    public static void requestExternalMaterialRebuild() {
        // The generation is raised before the cause is queued, so applyPending sees the new
        // generation on the same tick it sees the cause and restarts the wait.
        beginBarrierGeneration();
        request(EXTERNAL_MATERIALS);
    }

    public static void applyPending() {
        if (PENDING_REASONS.get() == 0 && URGENT_REASONS.get() == 0) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // The masks are left unchanged here, so the causes survive until a level and its renderer
        // exist.
        if (minecraft.level == null || minecraft.levelRenderer == null) {
            return;
        }

        // Example: pending is FIRE_OWNERSHIP|WEB_OWNERSHIP (6) and urgent is WEB_OWNERSHIP (4).
        // Pending becomes 2, the rebuild runs now, and the fire cause still waits for the barriers
        // on a later tick.
        int urgent = URGENT_REASONS.getAndSet(0);
        if (urgent != 0) {
            PENDING_REASONS.getAndUpdate(current -> current & ~urgent);
            minecraft.levelRenderer.allChanged();
            LOGGER.warn("[Sections] Urgent Vanilla fallback rebuild; reasons={}", describe(urgent));
            if (PENDING_REASONS.get() == 0) {
                barrierWaitStartedNanos = 0L;
            }
            return;
        }

        int pending = PENDING_REASONS.get();
        // Example: pending 64 (waterfall demand only) gives 64 & ~64 = 0, so the barriers are
        // skipped. Pending 65 leaves bit 1, so the barriers are checked.
        boolean demandOnly = (pending & ~WATERFALL_DEMAND) == 0;
        // Because && binds tighter than ||, this is demandOnly or both barriers ready. The objanim
        // check is not reached when the shader barrier is not ready.
        boolean barriersReady = demandOnly
                || PbrSolidShader.isSectionRebuildBarrierReady()
                && isObjanimSectionRebuildReady();
        long now = System.nanoTime();
        long barrierGeneration = BARRIER_GENERATION.get();
        if (observedBarrierGeneration != barrierGeneration) {
            observedBarrierGeneration = barrierGeneration;
            barrierWaitStartedNanos = 0L;
        }
        if (!barriersReady) {
            long started = barrierWaitStartedNanos;
            // The first tick that finds the barriers not ready only records the start time and
            // returns.
            if (started == 0L) {
                barrierWaitStartedNanos = now;
                return;
            }
            // Example: with the wait started at t, a tick at t+3 s still returns; the first tick
            // at or after t+5 s falls through and rebuilds even though the barriers are not ready.
            if (now - started < MAX_BARRIER_WAIT_NANOS) {
                return;
            }
            // The wait limit has passed; rebuild once anyway.
            LOGGER.warn(
                    "[Sections] Reload barrier timed out after 5 s; rebuilding fail-open");
        }

        // The mask is read and cleared in one step, because cancel may have removed every cause
        // after the earlier read; in that case nothing is rebuilt.
        int reasons = PENDING_REASONS.getAndSet(0);
        if (reasons == 0) {
            barrierWaitStartedNanos = 0L;
            return;
        }
        barrierWaitStartedNanos = 0L;
        minecraft.levelRenderer.allChanged();
        LOGGER.info("[Sections] Rebuilt loaded sections once; reasons={}", describe(reasons));
    }

    /**
     * Returns true when objanim is not loaded, when its method resolved to null, or after any
     * reflective failure. The method lookup is done once under the class lock and reused after
     * that, and only an explicit Boolean.TRUE from the call counts as not ready being over.
     */
    private static boolean isObjanimSectionRebuildReady() {
        try {
            if (!ModList.get().isLoaded("objanim")) {
                return true;
            }
            Method method = objanimReadyMethod;
            if (!objanimReadyLookupDone) {
                synchronized (SectionRebuildCoordinator.class) {
                    if (!objanimReadyLookupDone) {
                        Class<?> table = Class.forName(
                                "com.bastegk.objanim.client.sculpt.SurfaceBlobShaderTable",
                                false,
                                SectionRebuildCoordinator.class.getClassLoader());
                        method = table.getMethod("isSectionRebuildReady");
                        objanimReadyMethod = method;
                        objanimReadyLookupDone = true;
                    }
                }
            }
            method = objanimReadyMethod;
            return method == null || Boolean.TRUE.equals(method.invoke(null));
        } catch (ReflectiveOperationException | LinkageError failure) {
            // After any failure the lookup is marked done with a null method, so every later call
            // returns true without trying reflection again.
            objanimReadyLookupDone = true;
            objanimReadyMethod = null;
            if (!objanimReadyFailureLogged) {
                objanimReadyFailureLogged = true;
                LOGGER.warn(
                        "[Sections] OBJANIM reload-readiness API unavailable; "
                                + "continuing fail-open",
                        failure);
            }
            return true;
        }
    }

    /**
     * Labels come out in bit order and are joined by commas; for example, 6 gives "fire,web".
     */
    private static String describe(int reasons) {
        StringBuilder out = new StringBuilder();
        append(out, reasons, FLUID_MARKERS, "fluid-markers");
        append(out, reasons, FIRE_OWNERSHIP, "fire");
        append(out, reasons, WEB_OWNERSHIP, "web");
        append(out, reasons, RENDERER_OWNERSHIP, "renderer");
        append(out, reasons, EXTERNAL_MATERIALS, "objanim-materials");
        append(out, reasons, EXACT_CUTOUT_OWNERSHIP, "exact-cutout");
        append(out, reasons, WATERFALL_DEMAND, "waterfall-demand");
        return out.toString();
    }

    private static void append(StringBuilder out, int reasons, int bit, String label) {
        if ((reasons & bit) == 0) {
            return;
        }
        if (!out.isEmpty()) {
            out.append(',');
        }
        out.append(label);
    }
}
