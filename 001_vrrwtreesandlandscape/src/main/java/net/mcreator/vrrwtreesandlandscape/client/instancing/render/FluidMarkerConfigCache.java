/*
 * Answers whether water markers are enabled from a per-thread snapshot of the setting. Each call
 * compares the config revision and reloads on a mismatch; otherwise, every 256 calls the clock is
 * read and the setting is reloaded once a second has passed since the last refresh.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;

/** Thread-local cache of fluid-wave settings, refreshed on config revision change or periodic audit. */
public final class FluidMarkerConfigCache {
    private static final long AUDIT_NANOS = 1_000_000_000L;
    private static final int AUDIT_INTERVAL_DECISIONS = 256;

    /**
     * Each thread owns its own Snapshot, so the mutable fields below are never shared and need no
     * synchronization.
     */
    private static final ThreadLocal<Snapshot> LOCAL = ThreadLocal.withInitial(Snapshot::new);

    private FluidMarkerConfigCache() {
    }

    public static boolean waterMarkersEnabled() {
        return LOCAL.get().waterMarkersEnabled();
    }

    private static final class Snapshot {
        private long revision = Long.MIN_VALUE;
        private long nextAuditNanos;
        private int decisionsUntilAudit;
        private boolean waterEnabled;

        private boolean waterMarkersEnabled() {
            long currentRevision = ClientConfig.revision();
            if (currentRevision != revision) {
                refresh(currentRevision, System.nanoTime());
                return waterEnabled;
            }

            // The clock is read only every 256 calls; when less than a second has passed, the
            // counter simply resets, so a change without a revision bump shows up after at least
            // one second and 256 calls.
            if (--decisionsUntilAudit <= 0) {
                decisionsUntilAudit = AUDIT_INTERVAL_DECISIONS;
                long now = System.nanoTime();
                if (now >= nextAuditNanos) {
                    refresh(currentRevision, now);
                }
            }
            return waterEnabled;
        }

        private void refresh(long currentRevision, long now) {
            // Falls back to true, the value passed to ClientConfig.safe, for the water-wave
            // setting.
            waterEnabled = ClientConfig.safe(ClientConfig.ENABLE_WATER_WAVES, true);
            revision = currentRevision;
            nextAuditNanos = now + AUDIT_NANOS;
            decisionsUntilAudit = AUDIT_INTERVAL_DECISIONS;
        }
    }
}
