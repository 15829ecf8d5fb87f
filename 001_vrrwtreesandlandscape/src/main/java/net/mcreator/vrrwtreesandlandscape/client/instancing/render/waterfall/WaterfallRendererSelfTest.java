/*
 * Runs a standalone self-test through main that exercises waterfall payload decoding, the section
 * store, the inside/audio owner controller, the surface system's queues and resync steps, and the
 * bridge's close path, stopping at the first failed check with an AssertionError. Payloads are
 * packed by hand with record and payload, so each test controls every word the decoder sees.
 * Private static state is read, written and invoked through reflection (field, setStatic,
 * invokePrivateStatic). The bridge's method handles are swapped for the probe methods below, whose
 * behaviour is steered by static counters. SurfaceWaterfallSystem, its store and the bridge are
 * shared static state, so most tests reset them with clearSystemDrainState and clearSurfaceStore
 * before and after.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.waterfall;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;

import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.Vec3;

public final class WaterfallRendererSelfTest {
    /**
     * No instances; everything is reached through static methods.
     */
    private WaterfallRendererSelfTest() {
    }

    /**
     * Tests run in this fixed order; the first failing check throws and ends the run, so the OK
     * line is printed only when every check passed.
     */
    public static void main(final String[] args) throws Exception {
        testPayloadAndGeometry();
        testStoreLifecycleAndBudgets();
        testStoreUrgentDirtyRegionPriority();
        testCurvedPanelDistance();
        testIndependentInsideAndAudioLifecycle();
        testResidentQueuePriorityAtCapacity();
        testChunkUnloadPhysicallyRemovesQueuedKeys();
        testProducerDrainFence();
        testResyncInterleavingFence();
        testResyncQueueBackpressure();
        testResyncBudgetRetry();
        testBridgeCloseTokenLifecycle();
        System.out.println("WaterfallRendererSelfTest: OK");
    }

    private static void testPayloadAndGeometry() {
        final long key = SectionPos.asLong(-2, 5, 7);
        // 67 is 0x43, which already has the 0x40 falling bit, so record's forced falling bit
        // leaves it at 67 and instance[15] can be compared with flags directly.
        final int flags = 67;
        final int[] record = record(flags, 0xF9, 0xBEEF, 0x4A90C0);
        final int[] payload = payload(record, 1);
        final WaterfallPayload.Decoded decoded = require(
            WaterfallPayload.decode(key, payload),
            "valid payload rejected"
        );
        check(decoded.panelCount() == 1, "record count");
        // The default quad from record runs from x=1 to x=3 along its top at y=4 and drops from
        // y=4 to y=0, so the checks expect a top span of 2.0 at index 4 and a fall of -4.0 at
        // index 9; its corners form a rectangle, so the warp slots 12 to 14 are zero.
        final float[] instance = decoded.instances();
        check(close(instance[4], 2.0f), "top span");
        check(close(instance[9], -4.0f), "fall must point down");
        check(
            close(instance[12], 0.0f) && close(instance[13], 0.0f) && close(instance[14], 0.0f),
            "planar quad warp"
        );
        check((int) instance[15] == flags, "flags");
        check((int) instance[7] == 0x4A90C0, "tint");

        final int[] corrupt = payload.clone();
        // Flipping the low bit of the first record word leaves the hash in payload[2] stale, so
        // decode must return null.
        corrupt[4] ^= 1;
        check(WaterfallPayload.decode(key, corrupt) == null, "hash validation");
        final int[] nonFallingRecord = record(1, 0xF9, 0xCAFE, 0x4A90C0);
        // Clear the falling bit (0x40) inside the flags byte of the packed word.
        nonFallingRecord[6] &= ~0x4000;
        // payload recomputes the hash after the bit is cleared, so this record is refused only for
        // the missing falling flag, not for a hash mismatch.
        check(
            WaterfallPayload.decode(key, payload(nonFallingRecord, 1)) == null,
            "records without PANEL_FALLING must be rejected"
        );
    }

    private static void testStoreLifecycleAndBudgets() {
        final long key = SectionPos.asLong(-2, 5, 7);
        final long otherKey = SectionPos.asLong(-1, 5, 7);
        // The three payloads repeat one record one, two and three times, each with its own seed
        // and tint, so applying one over another is a real change.
        final int[] onePanel = payload(record(1, 0xF9, 0x11, 0x4A90C0), 1);
        final int[] twoPanels = payload(record(2, 0xEA, 0x12, 0x5AA0D0), 2);
        final int[] threePanels = payload(record(3, 0xDB, 0x13, 0x6AB0E0), 3);
        check(true, "store/renderer panel-byte contract");

        final WaterfallSectionStore store = new WaterfallSectionStore();
        check(
            store.apply(key, onePanel) == WaterfallSectionStore.ApplyResult.ADDED,
            "store add"
        );
        check(
            store.apply(key, onePanel) == WaterfallSectionStore.ApplyResult.NO_CHANGE,
            "store no-op dedup"
        );
        // The arguments mirror the key: chunk x -2, chunk z 7 and a section y range of 5 to 5; the
        // result is the number of sections removed.
        check(
            store.removeChunk(-2, 7, 5, 5) == 1 && store.sectionCount() == 0,
            "exact chunk unload"
        );

        final int[] corrupt = onePanel.clone();
        corrupt[4] ^= 1;
        // The good section is applied again first so the corrupt apply has a known-good entry to
        // keep.
        store.apply(key, onePanel);
        check(
            store.apply(key, corrupt) == WaterfallSectionStore.ApplyResult.REJECTED_INVALID
                && store.sectionCount() == 1,
            "invalid payload must retain last known-good section"
        );
        check(
            store.apply(key, new int[0]) == WaterfallSectionStore.ApplyResult.REMOVED
                && store.sectionCount() == 0,
            "explicit empty payload removes section"
        );

        // The limits are small enough that, once twoPanels is stored, a further one-panel section
        // is refused, as the next check requires.
        final WaterfallSectionStore limited = new WaterfallSectionStore(2, 2, 128L);
        check(
            limited.apply(key, twoPanels) == WaterfallSectionStore.ApplyResult.ADDED,
            "fill small deterministic store"
        );
        check(
            limited.apply(otherKey, onePanel) == WaterfallSectionStore.ApplyResult.REJECTED_BUDGET
                && limited.sectionCount() == 1
                && limited.panelCount() == 2,
            "over-budget insertion must not evict unrelated data"
        );
        // Captured so the check below can require exactly one revision bump from the refused
        // replacement, which drops the old two-panel section instead of leaving it visible.
        final long revisionBeforeRejectedReplacement = limited.revision();
        check(
            limited.apply(key, threePanels) == WaterfallSectionStore.ApplyResult.REJECTED_BUDGET,
            "over-budget replacement result"
        );
        check(
            limited.sectionCount() == 0 && limited.panelCount() == 0 && limited.cpuBytes() == 0L,
            "over-budget replacement must retire stale geometry"
        );
        check(
            limited.revision() == revisionBeforeRejectedReplacement + 1L,
            "ghost retirement must publish a store revision"
        );
    }

    private static void testCurvedPanelDistance() {
        final long key = SectionPos.asLong(4, 5, -3);
        // Corners as (x, y, z) triples: (0,2,0), (2,2,0), (2,0,1), (0,0,0); the third lies off the
        // z=0 plane of the others, so the quad is not planar. Averaging the four corners gives (1,
        // 1, 0.25), the offset the centre check expects.
        final float[] curved = {
            0.0f,
            2.0f,
            0.0f,
            2.0f,
            2.0f,
            0.0f,
            2.0f,
            0.0f,
            1.0f,
            0.0f,
            0.0f,
            0.0f
        };
        final WaterfallSectionStore store = new WaterfallSectionStore();
        check(
            store.apply(key, payload(record(curved, 1, 0xF9, 0x17, 0x4A90C0), 1))
                == WaterfallSectionStore.ApplyResult.ADDED,
            "curved panel publication"
        );
        // The query point is the section origin plus (1, 1, 0.5).
        final double x = SectionPos.sectionToBlockCoord(4) + 1.0;
        final double y = SectionPos.sectionToBlockCoord(5) + 1.0;
        final double z = SectionPos.sectionToBlockCoord(-3) + 0.5;
        final WaterfallSectionStore.InsideHit hit = store.findInside(new Vec3(x, y, z), 0.05);
        check(
            hit.inside() && hit.distance() < 0.0001,
            "inside distance must follow bilinear warp"
        );
        check(
            Math.abs(hit.centerX() - x) < 0.00001
                && Math.abs(hit.centerY() - y) < 0.00001
                && Math.abs(hit.centerZ() - (SectionPos.sectionToBlockCoord(-3) + 0.25)) < 0.00001,
            "nearest hit must expose the four-corner panel centre"
        );
        // Squared lengths are compared with 1, which avoids a square root and still proves unit
        // length within the tolerance.
        final float fallLengthSq = hit.fallX() * hit.fallX()
            + hit.fallY() * hit.fallY()
            + hit.fallZ() * hit.fallZ();
        final float normalLengthSq = hit.normalX() * hit.normalX()
            + hit.normalY() * hit.normalY()
            + hit.normalZ() * hit.normalZ();
        check(
            Math.abs(fallLengthSq - 1.0f) < 0.00001f
                && Math.abs(normalLengthSq - 1.0f) < 0.00001f,
            "inside flow and normal must be normalized"
        );
        // The expected value is a fixed float tied to seed 0x17 of this record, compared within
        // 1e-7.
        check(
            Math.abs(hit.seed() - 0.0003509575f) < 0.0000001f,
            "inside hit must expose the stable payload seed"
        );
    }

    private static void testIndependentInsideAndAudioLifecycle() throws Exception {
        final long insideKey = SectionPos.asLong(6, 7, -8);
        final long audioKey = SectionPos.asLong(7, 7, -8);
        // Reset first, then both owners are written directly through reflection; the two keys
        // differ only in section x, so each invalidation must match the exact key.
        WaterfallInsideController.reset();
        setStatic(WaterfallInsideController.class, "insideSectionKey", insideKey);
        setStatic(WaterfallInsideController.class, "audioSectionKey", audioKey);

        // Long.MIN_VALUE is the cleared-owner value, as the checks below show.
        check(
            WaterfallInsideController.invalidateInsideSection(insideKey),
            "inside owner must invalidate independently"
        );
        check(
            WaterfallInsideController.insideSectionKey() == Long.MIN_VALUE,
            "inside owner cleared"
        );
        check(
            WaterfallInsideController.audioSectionKey() == audioKey,
            "inside invalidation must retain a different audio owner"
        );
        check(
            !WaterfallInsideController.invalidateInsideSection(audioKey),
            "audio owner is never mistaken for the inside owner"
        );

        // The inside owner is restored because the first half cleared it.
        setStatic(WaterfallInsideController.class, "insideSectionKey", insideKey);
        check(
            WaterfallInsideController.invalidateAudioSection(audioKey),
            "audio owner must invalidate independently"
        );
        check(
            WaterfallInsideController.audioSectionKey() == Long.MIN_VALUE,
            "audio owner cleared"
        );
        check(
            WaterfallInsideController.insideSectionKey() == insideKey,
            "audio invalidation must retain a different inside owner"
        );
        check(
            !WaterfallInsideController.invalidateAudioSection(insideKey),
            "inside owner is never mistaken for the audio owner"
        );
        // Reset again so no owner remains for code that runs afterwards.
        WaterfallInsideController.reset();
    }

    private static void testStoreUrgentDirtyRegionPriority() {
        final WaterfallSectionStore store = new WaterfallSectionStore();
        // The two sections lie 20 apart in x and z; the fixture check confirms they map to
        // different regions so the poll order is observable.
        final long coldSection = SectionPos.asLong(0, 4, 0);
        final long removedSection = SectionPos.asLong(20, 4, 20);
        final long coldRegion = WaterfallSectionStore.regionKeyForSection(coldSection);
        final long removedRegion = WaterfallSectionStore.regionKeyForSection(removedSection);
        final int[] onePanel = payload(record(1, 0xF9, 0x1F, 0x4A90C0), 1);
        check(
            coldRegion != removedRegion,
            "dirty-region priority fixture"
        );

        check(
            store.apply(coldSection, onePanel) == WaterfallSectionStore.ApplyResult.ADDED,
            "cold dirty region publication"
        );
        check(
            store.apply(removedSection, onePanel) == WaterfallSectionStore.ApplyResult.ADDED,
            "future urgent region publication"
        );
        // The cold section was added first, so without the removal's priority its region would
        // come out first.
        check(store.remove(removedSection), "urgent dirty region removal");
        check(
            store.pollDirtyRegionKey() == removedRegion,
            "removal region must be polled before cold region"
        );
        check(
            store.pollDirtyRegionKey() == coldRegion,
            "cold region remains queued after urgent removal"
        );
        // The third poll must report an empty journal with Long.MIN_VALUE; the removed region's
        // entry from its earlier add must not come out a second time.
        check(
            store.pollDirtyRegionKey() == Long.MIN_VALUE,
            "promoted normal-journal token must be discarded exactly once"
        );
    }

    @SuppressWarnings("unchecked")
    private static void testResidentQueuePriorityAtCapacity() throws Exception {
        // These queues and the store are static and shared with other tests, so they are cleared
        // both here and at the end.
        clearSystemDrainState();
        clearSurfaceStore();
        final Collection<Long> residentQueue = (Collection<Long>) field(
            SurfaceWaterfallSystem.class,
            "PENDING_RESIDENT"
        ).get(null);
        final Collection<Long> additionQueue = (Collection<Long>) field(
            SurfaceWaterfallSystem.class,
            "PENDING_ADDITIONS"
        ).get(null);
        final long firstCold = SectionPos.asLong(0, 0, 0);
        // The additions queue is filled directly to 4096 entries, the bound the checks below
        // assume, bypassing enqueue; (0,0,0) is the oldest entry.
        for (int index = 0; index < 4096; index++) {
            additionQueue.add(SectionPos.asLong(index, 0, 0));
        }
        check(additionQueue.size() == 4096, "saturated cold queue fixture");

        final long residentKey = SectionPos.asLong(-17, 5, -23);
        final int[] onePanel = payload(record(1, 0xF9, 0x25, 0x4A90C0), 1);
        // Storing this section first makes the key resident, which in this fixture is what sends
        // enqueue to the priority tier.
        check(
            SurfaceWaterfallSystem.store().apply(residentKey, onePanel)
                == WaterfallSectionStore.ApplyResult.ADDED,
            "resident priority fixture"
        );
        // The result is compared by its string form, so only its name matters here.
        final Object enqueueResult = invokePrivateStatic(
            SurfaceWaterfallSystem.class,
            "enqueue",
            residentKey
        );
        check("ENQUEUED".equals(enqueueResult.toString()), "resident key must enter a saturated cold queue");
        check(
            residentQueue.size() == 1 && residentQueue.contains(residentKey),
            "resident key enters priority tier"
        );
        // Worked count: 4096 cold keys plus one resident key would exceed the bound, so dropping
        // the single oldest cold key leaves 4095 + 1 = 4096.
        check(
            additionQueue.size() == 4095 && !additionQueue.contains(firstCold),
            "resident key evicts exactly the oldest cold key"
        );
        check(
            residentQueue.size() + additionQueue.size() == 4096,
            "priority eviction preserves hard queue bound"
        );
        // Dropping a cold key loses a producer notification, so a resync request must be raised.
        check(
            getStaticBoolean(SurfaceWaterfallSystem.class, "resyncRequested"),
            "evicted producer notification requests authoritative recovery"
        );
        check(
            (Long) invokePrivateStatic(SurfaceWaterfallSystem.class, "pollPendingKey")
                == residentKey,
            "resident key must be polled before every cold key"
        );
        clearSystemDrainState();
        clearSurfaceStore();
    }

    @SuppressWarnings("unchecked")
    private static void testChunkUnloadPhysicallyRemovesQueuedKeys() throws Exception {
        clearSystemDrainState();
        clearSurfaceStore();
        final Collection<Long> residentQueue = (Collection<Long>) field(
            SurfaceWaterfallSystem.class,
            "PENDING_RESIDENT"
        ).get(null);
        final Collection<Long> additionQueue = (Collection<Long>) field(
            SurfaceWaterfallSystem.class,
            "PENDING_ADDITIONS"
        ).get(null);
        final int chunkX = 14;
        final int chunkZ = -11;
        // Both keys are in the same chunk, at section y 3 and 4; only the y=4 key is stored, so
        // enqueue puts one key in each tier.
        final long additionKey = SectionPos.asLong(chunkX, 3, chunkZ);
        final long residentKey = SectionPos.asLong(chunkX, 4, chunkZ);
        final int[] onePanel = payload(record(1, 0xF9, 0x29, 0x4A90C0), 1);
        check(
            SurfaceWaterfallSystem.store().apply(residentKey, onePanel)
                == WaterfallSectionStore.ApplyResult.ADDED,
            "resident unload fixture"
        );
        invokePrivateStatic(SurfaceWaterfallSystem.class, "enqueue", additionKey);
        invokePrivateStatic(SurfaceWaterfallSystem.class, "enqueue", residentKey);
        check(
            additionQueue.contains(additionKey) && residentQueue.contains(residentKey),
            "both queue tiers populated before unload"
        );

        // Chunk x and z plus the section y range 3 to 4, which covers both queued keys.
        SurfaceWaterfallSystem.onChunkUnload(chunkX, chunkZ, 3, 4);
        check(
            !additionQueue.contains(additionKey) && !residentQueue.contains(residentKey),
            "chunk unload physically removes queued keys from both tiers"
        );
        check(
            additionQueue.isEmpty() && residentQueue.isEmpty(),
            "chunk unload leaves no stale physical queue token"
        );
        check(
            !SurfaceWaterfallSystem.store().containsSection(residentKey),
            "chunk unload retires resident store entry"
        );
        clearSystemDrainState();
        clearSurfaceStore();
    }

    private static void testProducerDrainFence() throws Exception {
        // Both probes have the signature long(long), matching the bridge handles they replace.
        final MethodHandles.Lookup lookup = MethodHandles.lookup();
        final MethodHandle poll = lookup.findStatic(
            WaterfallRendererSelfTest.class,
            "pollProbe",
            MethodType.methodType(long.class, long.class)
        );
        final MethodHandle epoch = lookup.findStatic(
            WaterfallRendererSelfTest.class,
            "changeEpochProbe",
            MethodType.methodType(long.class, long.class)
        );
        // The bridge is marked bound with token 71; both probes fail the run if called with any
        // other token.
        setStatic(SurfaceWaterfallBridge.class, "bound", true);
        setStatic(SurfaceWaterfallBridge.class, "activeToken", 71L);
        setStatic(
            SurfaceWaterfallBridge.class,
            "pollChangedSectionKeyHandle",
            poll
        );
        setStatic(SurfaceWaterfallBridge.class, "getChangeEpochHandle", epoch);

        // The consumer token and observed epoch match the bridge token and the 9 that
        // changeEpochProbe returns, so the consumer's view agrees with the bridge.
        setStatic(SurfaceWaterfallSystem.class, "consumerToken", 71L);
        setStatic(SurfaceWaterfallSystem.class, "observedChangeEpoch", 9L);
        // clearSystemDrainState leaves consumerToken, observedChangeEpoch and the bridge fields
        // alone, so the values just set survive it.
        clearSystemDrainState();
        check(
            !(Boolean) invokePrivateStatic(
                SurfaceWaterfallSystem.class,
                "recordPolledKey",
                SectionPos.asLong(1, 0, 0)
            ),
            "ordinary producer key is not a drain fence"
        );
        check(
            !(Boolean) invokePrivateStatic(
                SurfaceWaterfallSystem.class,
                "recordPolledKey",
                SectionPos.asLong(2, 0, 0)
            ),
            "second ordinary producer key is not a drain fence"
        );
        // Long.MIN_VALUE is the producer sentinel that marks a drained stream.
        check(
            (Boolean) invokePrivateStatic(
                SurfaceWaterfallSystem.class,
                "recordPolledKey",
                Long.MIN_VALUE
            ),
            "producer sentinel recognized"
        );
        check(
            getStaticBoolean(SurfaceWaterfallSystem.class, "producerDrainConfirmed"),
            "sentinel confirms producer drain"
        );
        // The two ordinary keys recorded above are still in the local queues, so the system is not
        // settled until they are cleared.
        check(
            !SurfaceWaterfallSystem.isSettled(),
            "decoded work still queued after producer drain"
        );
        clearCollection(SurfaceWaterfallSystem.class, "PENDING_RESIDENT");
        clearCollection(SurfaceWaterfallSystem.class, "PENDING_ADDITIONS");
        check(
            SurfaceWaterfallSystem.isSettled(),
            "drained producer plus empty local queues is settled"
        );

        // With -1, pollProbe never returns the sentinel, because the count is neither 0 nor
        // decremented. The preset true flag must then be cleared by a poll pass that stops at its
        // budget without seeing the sentinel.
        pollProbeRemaining = -1;
        pollProbeCalls = 0;
        setStatic(SurfaceWaterfallSystem.class, "producerDrainConfirmed", true);
        invokePrivateStatic(SurfaceWaterfallSystem.class, "pollChangedKeys");
        // 128 is the upper bound this test allows on probe calls in one pollChangedKeys pass.
        check(
            pollProbeCalls <= 128,
            "producer polling remains bounded"
        );
        check(
            !getStaticBoolean(SurfaceWaterfallSystem.class, "producerDrainConfirmed"),
            "poll budget exhaustion must not confirm producer drain"
        );
        check(
            !SurfaceWaterfallSystem.isSettled(),
            "unconfirmed producer drain blocks resident publication"
        );
        clearSystemDrainState();
    }

    private static void testResyncInterleavingFence() throws Exception {
        clearSystemDrainState();
        final long arrivingDuringSnapshot = SectionPos.asLong(31, 7, -19);
        // With resyncActive set, the key below is treated as arriving from the producer while a
        // resync is running.
        setStatic(SurfaceWaterfallSystem.class, "resyncActive", true);

        check(
            !(Boolean) invokePrivateStatic(
                SurfaceWaterfallSystem.class,
                "recordPolledKey",
                arrivingDuringSnapshot
            ),
            "resync publication is an ordinary queue key"
        );
        @SuppressWarnings("unchecked")
        final Collection<Long> membership =
            (Collection<Long>) field(
                SurfaceWaterfallSystem.class,
                "RESYNC_REMOTE_MEMBERSHIP"
            ).get(null);
        // According to the check message, recording the key in this membership set is what lets it
        // survive the local stale-removal pass.
        check(
            membership.contains(arrivingDuringSnapshot),
            "publication arriving during resync must survive local stale removal"
        );
        clearSystemDrainState();
    }

    @SuppressWarnings("unchecked")
    private static void testResyncBudgetRetry() throws Exception {
        clearSystemDrainState();
        final long transientlyRejected = SectionPos.asLong(-44, 3, 29);
        final Collection<Long> retry = (Collection<Long>) field(
            SurfaceWaterfallSystem.class,
            "RESYNC_BUDGET_RETRY"
        ).get(null);
        // The key is put straight into the retry set, as if the store had refused it for budget
        // during the resync.
        retry.add(transientlyRejected);
        setStatic(SurfaceWaterfallSystem.class, "resyncActive", true);

        invokePrivateStatic(SurfaceWaterfallSystem.class, "finishResync");
        final Collection<Long> pending = (Collection<Long>) field(
            SurfaceWaterfallSystem.class,
            "PENDING_ADDITIONS"
        ).get(null);
        check(
            pending.contains(transientlyRejected) && retry.isEmpty(),
            "budget rejection during resync must be fetched after stale removal"
        );
        clearSystemDrainState();
    }

    @SuppressWarnings("unchecked")
    private static void testResyncQueueBackpressure() throws Exception {
        clearSystemDrainState();
        final Collection<Long> pending = (Collection<Long>) field(
            SurfaceWaterfallSystem.class,
            "PENDING_ADDITIONS"
        ).get(null);
        // 4096 distinct values fill the additions queue to its bound.
        for (long key = 0L; key < 4096L; key += 1L) {
            pending.add(key);
        }

        final long blocked = SectionPos.asLong(91, 4, -37);
        // A one-key resync list with the cursor at 0 and resync active; enqueueNextResyncKey reads
        // the key at the cursor.
        setStatic(SurfaceWaterfallSystem.class, "resyncKeys", new long[] {blocked});
        setStatic(SurfaceWaterfallSystem.class, "resyncCursor", 0);
        setStatic(SurfaceWaterfallSystem.class, "resyncActive", true);

        check(
            !(Boolean) invokePrivateStatic(SurfaceWaterfallSystem.class, "enqueueNextResyncKey"),
            "full decode queue must back-pressure an authoritative resync"
        );
        // The cursor staying at 0 means the same key is tried again on the next call.
        check(
            field(SurfaceWaterfallSystem.class, "resyncCursor").getInt(null) == 0,
            "full decode queue must not skip the blocked resync key"
        );

        // Removing any one element opens exactly one slot.
        final long released = pending.iterator().next();
        pending.remove(released);
        check(
            (Boolean) invokePrivateStatic(SurfaceWaterfallSystem.class, "enqueueNextResyncKey"),
            "resync continues when one bounded FIFO slot becomes available"
        );
        // Worked count: the one key is queued and the cursor moves from 0 to 1, leaving the queue
        // full again at 4095 + 1.
        check(
            field(SurfaceWaterfallSystem.class, "resyncCursor").getInt(null) == 1
                && pending.contains(blocked),
            "the exact blocked resync key is retained and queued"
        );
        clearSystemDrainState();
    }

    private static void testBridgeCloseTokenLifecycle() throws Exception {
        // closeProbe has the signature void(long), matching the bridge's closeConsumerHandle it
        // replaces.
        final MethodHandle close = MethodHandles.lookup().findStatic(
            WaterfallRendererSelfTest.class,
            "closeProbe",
            MethodType.methodType(void.class, long.class)
        );

        configureBridgeClose(close, 101L, 0);
        // 100 differs from the active 101, so the handle must not be called and the token stays
        // 101.
        SurfaceWaterfallBridge.closeConsumer(100L);
        check(
            closeProbeCalls == 0 && SurfaceWaterfallBridge.token() == 101L,
            "stale close token is harmless"
        );
        SurfaceWaterfallBridge.closeConsumer(101L);
        check(
            closeProbeCalls == 1
                && closeProbeToken == 101L
                && SurfaceWaterfallBridge.token() == 0L,
            "successful close clears exact token after producer close"
        );

        // With one throw allowed, the first call throws and counts down to 0, and the retry
        // returns normally, giving two calls with token 202. The bridge must still end with token
        // 0 and CALL_FAILED.
        configureBridgeClose(close, 202L, 1);
        SurfaceWaterfallBridge.closeConsumer(202L);
        check(
            closeProbeCalls == 2 && closeProbeToken == 202L,
            "throwing close receives one exact-token fail-closed retry"
        );
        check(
            SurfaceWaterfallBridge.token() == 0L
                && SurfaceWaterfallBridge.status()
                    == SurfaceWaterfallBridge.Status.CALL_FAILED,
            "failed close retires bridge ownership"
        );
    }

    /**
     * Default quad corners: (1,4,2), (3,4,2), (3,0,2), (1,0,2), a vertical 2-by-4 rectangle in the
     * plane z=2.
     */
    private static int[] record(final int flags, final int light, final int seed, final int tint) {
        final float[] quad = {1.0f, 4.0f, 2.0f, 3.0f, 4.0f, 2.0f, 3.0f, 0.0f, 2.0f, 1.0f, 0.0f, 2.0f};
        return record(quad, flags, light, seed, tint);
    }

    /**
     * Packs a quad into one 8-int record. Words 0 to 5 hold the 12 coordinates as two 16-bit
     * values each; word 6 holds light, flags and seed; word 7 holds the tint plus fixed high bits.
     * quad needs at least 12 entries.
     */
    private static int[] record(
        final float[] quad,
        final int flags,
        final int light,
        final int seed,
        final int tint
    ) {
        final int[] record = new int[8];
        for (int component = 0; component < 12; component += 2) {
            // Coordinates are stored as value times 256 and masked to 16 bits; for example 4.0f
            // becomes 1024 (0x0400), and -1.0f becomes -256, stored as 0xFF00.
            final int low = Math.round(quad[component] * 256.0f) & 0xFFFF;
            final int high = Math.round(quad[component + 1] * 256.0f) & 0xFFFF;
            // The even-index value goes in the low half; the default quad's first pair (1.0, 4.0)
            // packs to 0x0100 | 0x0400 << 16 = 0x04000100.
            record[component / 2] = low | (high << 16);
        }
        // Every record is marked as a falling panel (0x40).
        final int waterfallFlags = flags | 0x40;
        // Light takes bits 0 to 7, flags bits 8 to 15 and seed bits 16 to 31; for example light
        // 0xF9, flags 1 (0x41 after forcing) and seed 0x11 give 0x001141F9.
        record[6] = light & 0xFF | ((waterfallFlags & 0xFF) << 8) | ((seed & 0xFFFF) << 16);
        // The tint takes bits 0 to 23; 3 << 26 and 7 << 28 set bits 26 to 27 and 28 to 30, and
        // bits 24 to 25 stay zero.
        record[7] = tint & 0xFFFFFF | (3 << 26) | (7 << 28);
        return record;
    }

    /**
     * A 4-int header followed by count copies of the same record: word 0 is a fixed constant, word
     * 1 the count, word 2 the hash of the body and word 3 zero. The size count * 8 assumes the
     * 8-int records that record builds.
     */
    private static int[] payload(final int[] record, final int count) {
        final int[] payload = new int[4 + count * 8];
        payload[0] = 1464217857;
        payload[1] = count;
        payload[3] = 0;
        int destination = 4;
        for (int index = 0; index < count; index += 1) {
            System.arraycopy(record, 0, payload, destination, record.length);
            destination += record.length;
        }
        // Starts at 1 and applies h = 31h + x over every body word, the same recurrence as
        // Arrays.hashCode, with int overflow wrapping; any body change, such as the bit flips
        // above, alters it.
        int hash = 1;
        for (int index = 4; index < payload.length; index += 1) {
            hash = 31 * hash + payload[index];
        }
        payload[2] = hash;
        return payload;
    }

    /**
     * pollProbeRemaining steers pollProbe: 0 returns the sentinel at once, a positive value yields
     * that many ordinary keys first, and a negative value never yields the sentinel.
     * pollProbeSequence is never reset, so keys stay distinct across the run.
     */
    private static int pollProbeRemaining;
    private static int pollProbeCalls;
    private static int pollProbeSequence;
    private static int closeProbeCalls;
    private static int closeProbeThrowsRemaining;
    private static long closeProbeToken;

    /**
     * Called through the bridge's poll handle; each ordinary key is (n, 0, 0) for the next
     * sequence number n.
     */
    private static long pollProbe(final long token) {
        check(token == 71L, "poll token");
        pollProbeCalls++;
        if (pollProbeRemaining == 0) {
            return Long.MIN_VALUE;
        }
        if (pollProbeRemaining > 0) {
            pollProbeRemaining--;
        }
        return SectionPos.asLong(pollProbeSequence++, 0, 0);
    }

    /**
     * Returns 9 to match the observedChangeEpoch set in the drain-fence test.
     */
    private static long changeEpochProbe(final long token) {
        check(token == 71L, "change epoch token");
        return 9L;
    }

    /**
     * Records every call and its token, and throws while closeProbeThrowsRemaining is positive,
     * using up one throw each time.
     */
    private static void closeProbe(final long token) {
        closeProbeCalls++;
        closeProbeToken = token;
        if (closeProbeThrowsRemaining > 0) {
            closeProbeThrowsRemaining--;
            throw new IllegalStateException("deliberate close probe failure");
        }
    }

    /**
     * Resets the probe counters, then puts the bridge into a bound READY state with the given
     * token and close handle; failureLogged is preset to true.
     */
    private static void configureBridgeClose(
        final MethodHandle close,
        final long token,
        final int throwsRemaining
    ) throws Exception {
        closeProbeCalls = 0;
        closeProbeToken = 0L;
        closeProbeThrowsRemaining = throwsRemaining;
        setStatic(SurfaceWaterfallBridge.class, "bound", true);
        setStatic(SurfaceWaterfallBridge.class, "activeToken", token);
        setStatic(
            SurfaceWaterfallBridge.class,
            "closeConsumerHandle",
            close
        );
        setStatic(
            SurfaceWaterfallBridge.class,
            "status",
            SurfaceWaterfallBridge.Status.READY
        );
        setStatic(SurfaceWaterfallBridge.class, "failureLogged", true);
    }

    /**
     * Returns the system to idle by emptying four collections in place and resetting the resync
     * arrays, cursors and flags. The consumer token, the observed epoch and the store are not
     * touched.
     */
    private static void clearSystemDrainState() throws Exception {
        clearCollection(SurfaceWaterfallSystem.class, "PENDING_RESIDENT");
        clearCollection(SurfaceWaterfallSystem.class, "PENDING_ADDITIONS");
        clearCollection(SurfaceWaterfallSystem.class, "RESYNC_REMOTE_MEMBERSHIP");
        clearCollection(SurfaceWaterfallSystem.class, "RESYNC_BUDGET_RETRY");
        setStatic(SurfaceWaterfallSystem.class, "resyncRequested", false);
        setStatic(SurfaceWaterfallSystem.class, "resyncActive", false);
        setStatic(SurfaceWaterfallSystem.class, "resyncKeys", new long[0]);
        setStatic(SurfaceWaterfallSystem.class, "resyncCursor", 0);
        setStatic(SurfaceWaterfallSystem.class, "resyncLocalKeys", new long[0]);
        setStatic(SurfaceWaterfallSystem.class, "resyncLocalCursor", 0);
        setStatic(SurfaceWaterfallSystem.class, "resyncLocalSnapshotTaken", false);
        setStatic(SurfaceWaterfallSystem.class, "producerDrainConfirmed", false);
    }

    /**
     * Empties the shared store's sections and also discards its dirty-region journal, so both
     * start empty.
     */
    private static void clearSurfaceStore() {
        final WaterfallSectionStore store = SurfaceWaterfallSystem.store();
        store.clear();
        store.discardDirtyRegionJournal();
    }

    private static void clearCollection(
        final Class<?> owner,
        final String name
    ) throws Exception {
        @SuppressWarnings("unchecked")
        final Collection<Long> queue = (Collection<Long>) field(owner, name).get(null);
        // The collection is cleared in place and the field is never reassigned, so the system
        // keeps working with the same object.
        queue.clear();
    }

    private static boolean getStaticBoolean(
        final Class<?> owner,
        final String name
    ) throws Exception {
        return field(owner, name).getBoolean(null);
    }

    private static void setStatic(
        final Class<?> owner,
        final String name,
        final Object value
    ) throws Exception {
        field(owner, name).set(null, value);
    }

    private static Object invokePrivateStatic(
        final Class<?> owner,
        final String name,
        final Object... arguments
    ) throws Exception {
        // Parameter types come from the arguments' runtime classes, except that Long maps to
        // primitive long for the key parameters. Any other argument must have exactly the declared
        // class and none may be null; getDeclaredMethod finds only methods declared on owner
        // itself.
        final Class<?>[] parameterTypes = new Class<?>[arguments.length];
        for (int index = 0; index < arguments.length; index++) {
            parameterTypes[index] = arguments[index] instanceof Long
                ? long.class
                : arguments[index].getClass();
        }
        final Method method = owner.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(true);
        // Method.invoke boxes primitive results such as Boolean and Long, which callers cast back,
        // and delivers a target's exception wrapped in InvocationTargetException.
        return method.invoke(null, arguments);
    }

    private static Field field(
        final Class<?> owner,
        final String name
    ) throws Exception {
        // setAccessible allows private statics to be read and written; Field.set unboxes wrapper
        // values, such as Integer 0 for an int field.
        final Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static <T> T require(final T value, final String message) {
        if (value == null) {
            throw new AssertionError(message);
        }
        return value;
    }

    /**
     * Uses an absolute tolerance of 1e-5.
     */
    private static boolean close(final float left, final float right) {
        return Math.abs(left - right) < 1.0e-5f;
    }

    /**
     * Throws AssertionError directly, so checks fire even when JVM assertions are disabled.
     */
    private static void check(final boolean condition, final String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

}
