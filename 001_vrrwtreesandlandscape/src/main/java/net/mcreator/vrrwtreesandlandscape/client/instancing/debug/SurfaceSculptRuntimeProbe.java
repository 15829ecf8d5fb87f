/*
 * Runs a scripted in-game test from the client render loop. Each drawn frame feeds FrameSampler,
 * and the State machine advances one Phase at most once per integrated-server tick. World edits,
 * skill changes and server reads are posted to the server thread through runOnServer; their
 * results land in volatile fields that the client polls on later ticks, so each phase waits, times
 * out or moves on. Each sculpt packet goes out through Bridge, is captured as a SculptWireTuple,
 * and counts only when the server's DIGGING XP rises by one step. Settling is judged by quiet-tick
 * barriers, and any failure runs through RESTORE before the client stops.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.debug;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controlled runtime test of objanim's surface sculpting, driven from the client frame like
 * {@link Rd32RuntimeProbe}. It is compiled into client code but stays dormant unless
 * vrrw.dev.surfaceSculptRuntimeTest is true at JVM start, and it needs a singleplayer world
 * that it may build in. In order: a pickaxe-on-Dirt smoke, an untimed control sample, a timed
 * sweep of 50 sculpt changes over a chamber that crosses section boundaries, a five-change
 * straight drill, and a detached-neck fixture whose one exact cut drops a physics body onto a
 * landing pad; each step is proven on server and client before the next one starts. objanim is
 * reached by reflection only (the Bridge classes), so a missing hook fails the run closed.
 */
public final class SurfaceSculptRuntimeProbe {

    /**
     * Read once at class load. onFrame checks it before touching State, so a disabled run does not
     * initialise State or any bridge.
     */
    public static final boolean ENABLED = readEnabled();

    /**
     * Equals the chamber's face count: buildSculptBenchmarkFixture yields 9 faces in each of the
     * north and south walls, 9 in each of the east and west walls, 9 in the ceiling and 5 in the
     * floor cross, 50 in all.
     */
    static final int SCULPT_BENCHMARK_TARGET_COUNT = 50;
    /**
     * Exclusive upper bound on the distance from the fixture eye to each captured wire hit;
     * sampleSculpt fails a target whose packet lands 2.0 or more away.
     */
    static final double SCULPT_BENCHMARK_MAX_REACH = 2.0;
    /**
     * Added to the standing position to get the eye the aims are computed from. With the feet at
     * ay - 1 the eye sits at ay + 0.62, inside the middle row of wall blocks.
     */
    static final double SCULPT_BENCHMARK_EYE_HEIGHT = 1.62;
    // Hits keep this far from the face edge they approach, so hits on neighbouring faces stay a brush apart
    static final double SCULPT_FIXTURE_EDGE_MARGIN = 0.34;
    /**
     * The sweep's average FPS must reach this. meetsSculptFpsGoal also rejects NaN, so a sample
     * with no frames fails.
     */
    static final double SCULPT_FPS_GOAL = 200.0;
    /**
     * Mass drillSnapshot reports for any solid block without a sculpt volume; air reports 0.
     */
    static final int FULL_BLOCK_MASS = 65_536;
    // A drilled block keeps at least an eighth of its volume: the brush bores a channel, it does not hollow it
    static final int DRILL_MIN_REMAINING_MASS = FULL_BLOCK_MASS / 8;

    /**
     * Neck carrier mass the fixture install must produce. Together with the removed mass it gives
     * the detached mass: 8128 - 561 = 7567.
     */
    static final int EXPECTED_FIXTURE_INITIAL_MASS = 8_128;
    /**
     * The only removal the diagnostic export may report for the single cut; waitDetachedDiagnostic
     * compares readMassProof's sum with it.
     */
    static final int EXPECTED_FIXTURE_REMOVED_MASS = 561;
    /**
     * Appears only in the pass log line and the diagnostic metadata; no check reads it.
     */
    static final int EXPECTED_FIXTURE_DETACHED_MASS = 7_567;
    /**
     * Solid density nodes the first server body must have, as countIsoSolidNodes counts them
     * against objanim's ISO_DENSITY.
     */
    static final int EXPECTED_FIXTURE_DETACHED_NODES = 60;
    /**
     * The cut's hit point relative to the source block's corner. matchesDetachedFixtureWire
     * compares the wire's raw float bits with these, so any rounding in aim or ray shows as a
     * mismatch.
     */
    static final float EXPECTED_FIXTURE_HIT_X = 0.125f;
    static final float EXPECTED_FIXTURE_HIT_Y = 0.5f;
    static final float EXPECTED_FIXTURE_HIT_Z = 0.3874998f;
    /**
     * Brush radius and depth that both the wire and the diagnostic events must carry bit for bit;
     * the depth is compared with the wire's strength field.
     */
    static final float EXPECTED_FIXTURE_RADIUS = 0.37852782f;
    static final float EXPECTED_FIXTURE_DEPTH = 0.2781f;
    /**
     * Revision and fingerprint of the freshly installed neck carrier; hasExpectedDetachedCarrier
     * requires both on the server and on the client.
     */
    static final long EXPECTED_FIXTURE_REVISION = 1L;
    static final long EXPECTED_FIXTURE_FINGERPRINT = -4_932_647_038_258_746_956L;
    /**
     * DIGGING level the setup pins. The ACK rules treat any other level as invalid, so a level-up
     * during the run fails it.
     */
    static final int FIXED_DIGGING_LEVEL = 6;
    /**
     * XP one changed mutation adds. Expected totals are multiples of it; for example, the 50th
     * sweep change expects 50 * 4 = 200.
     */
    static final int DIGGING_XP_PER_CHANGE = 4;

    private SurfaceSculptRuntimeProbe() {}

    /**
     * Entry point from the client frame hook. renderLevel false marks a frame without the level
     * drawn, which the sampler treats as a gap rather than a slow frame.
     */
    public static void onFrame(boolean renderLevel) {
        if (ENABLED) {
            State.onFrame(renderLevel);
        }
    }

    /**
     * A security manager that forbids reading the property disables the probe instead of failing
     * class initialisation.
     */
    private static boolean readEnabled() {
        try {
            return Boolean.getBoolean("vrrw.dev.surfaceSculptRuntimeTest");
        } catch (SecurityException ignored) {
            return false;
        }
    }

    // ---- Pure helpers ----

    /** The detached fixture's cut point, exact to the float bits of its local offset at any position. */
    static Vec3 exactFixtureAim(BlockPos source) {
        // Widening each float constant to double is exact, so the aim carries the constants' float
        // values unchanged. readMassProof compares this same Vec3's text with the diagnostic's
        // hit.
        return new Vec3(source.getX() + (double) EXPECTED_FIXTURE_HIT_X,
                source.getY() + (double) EXPECTED_FIXTURE_HIT_Y,
                source.getZ() + (double) EXPECTED_FIXTURE_HIT_Z);
    }

    static boolean meetsSculptFpsGoal(double fps) {
        return Double.isFinite(fps) && fps >= SCULPT_FPS_GOAL;
    }

    /** Density nodes at or above the ISO level (densities are unsigned bytes). */
    static int countIsoSolidNodes(byte[] density, int iso) {
        // Masking with 0xFF reads each byte as 0..255, so a stored -1 counts as 255 and lies above
        // every ISO level below 256.
        int count = 0;
        for (byte value : density) {
            if ((value & 0xFF) >= iso) count++;
        }
        return count;
    }

    /**
     * One sweep target: the Dirt block to hit, the face its hit lies on, and the world-space point
     * on that face to aim at.
     */
    record SculptAim(BlockPos owner, Direction face, Vec3 hit) {}

    /**
     * Positions, eye and targets of one chamber. dirtPositions and supportPositions hold one entry
     * per aim, in aim order, and every list is an immutable copy.
     */
    record SculptBenchmarkFixture(Vec3 playerPosition, Vec3 eyePosition, List<SculptAim> aims,
                                  List<BlockPos> dirtPositions, List<BlockPos> supportPositions) {}

    /**
     * A chamber of Dirt around a standing player, each Dirt block backed by Stone on its far side:
     * four 3x3 walls, a 3x3 ceiling and a five-block floor cross, 50 faces in reach. The player's
     * column sits on the anchor's x and on z + 2, so the chamber crosses section boundaries when the
     * anchor lies on one.
     */
    static SculptBenchmarkFixture buildSculptBenchmarkFixture(BlockPos anchor) {
        int ax = anchor.getX(), ay = anchor.getY(), az = anchor.getZ();
        // Feet one block below the anchor, at x + 0.5 and z + 2.5: the middle of the open column
        // the chamber surrounds.
        Vec3 player = new Vec3(ax + 0.5, ay - 1.0, az + 2.5);
        Vec3 eye = player.add(0.0, SCULPT_BENCHMARK_EYE_HEIGHT, 0.0);
        List<SculptAim> aims = new ArrayList<>();
        // The south-facing wall at the anchor's z and the north-facing wall four blocks south.
        // Their hit faces lie at z + 1 and z + 4, three blocks apart, with the player between
        // them.
        for (int x = ax - 1; x <= ax + 1; x++) {
            for (int y = ay - 1; y <= ay + 1; y++) {
                aims.add(new SculptAim(new BlockPos(x, y, az), Direction.SOUTH,
                        new Vec3(faceCoordinate(x, eye.x), faceCoordinate(y, eye.y), az + 1)));
                aims.add(new SculptAim(new BlockPos(x, y, az + 4), Direction.NORTH,
                        new Vec3(faceCoordinate(x, eye.x), faceCoordinate(y, eye.y), az + 4)));
            }
        }
        // West and east walls two blocks either side of the player's column, hit on their inner
        // faces at x - 1 and x + 2.
        for (int z = az + 1; z <= az + 3; z++) {
            for (int y = ay - 1; y <= ay + 1; y++) {
                aims.add(new SculptAim(new BlockPos(ax - 2, y, z), Direction.EAST,
                        new Vec3(ax - 1, faceCoordinate(y, eye.y), faceCoordinate(z, eye.z))));
                aims.add(new SculptAim(new BlockPos(ax + 2, y, z), Direction.WEST,
                        new Vec3(ax + 2, faceCoordinate(y, eye.y), faceCoordinate(z, eye.z))));
            }
        }
        // Ceiling row at ay + 2, hit on its underside. The floor cross below sits at ay - 2, with
        // its top face at ay - 1, level with the feet.
        for (int x = ax - 1; x <= ax + 1; x++) {
            for (int z = az + 1; z <= az + 3; z++) {
                aims.add(new SculptAim(new BlockPos(x, ay + 2, z), Direction.DOWN,
                        new Vec3(faceCoordinate(x, eye.x), ay + 2, faceCoordinate(z, eye.z))));
            }
        }
        // Five floor cells: the player's own cell (dx 0, dz 2) and its four neighbours, which
        // keeps each floor hit within reach.
        int[][] floor = {{0, 2}, {-1, 2}, {1, 2}, {0, 1}, {0, 3}};
        for (int[] cell : floor) {
            int x = ax + cell[0], z = az + cell[1];
            aims.add(new SculptAim(new BlockPos(x, ay - 2, z), Direction.UP,
                    new Vec3(faceCoordinate(x, eye.x), ay - 1, faceCoordinate(z, eye.z))));
        }
        List<BlockPos> dirt = new ArrayList<>();
        List<BlockPos> support = new ArrayList<>();
        // Each Dirt owner is backed by Stone on the side away from the player, so sculpting into
        // it meets Stone rather than open air.
        for (SculptAim aim : aims) {
            dirt.add(aim.owner());
            support.add(aim.owner().relative(aim.face().getOpposite()));
        }
        return new SculptBenchmarkFixture(player, eye, List.copyOf(aims), List.copyOf(dirt), List.copyOf(support));
    }

    // Along one axis of a face: the block's middle when the eye is level with it, else near the edge facing the eye
    private static double faceCoordinate(int block, double eye) {
        // Example with block 5: an eye at 5.62 lies in [5, 6] and gives 5.5; an eye at 3.62 is
        // below and gives 5.34, the near edge; an eye at 7.0 is above and gives 5.66. Hits lean
        // toward the eye, which shortens the reach to every face.
        if (eye >= block && eye <= block + 1) return block + 0.5;
        return eye < block ? block + SCULPT_FIXTURE_EDGE_MARGIN : block + 1 - SCULPT_FIXTURE_EDGE_MARGIN;
    }

    /**
     * Which phase sent the in-flight packet; it is used only in the invalid-ACK log.
     */
    enum MutationLane { PICKAXE_SMOKE, SCULPT, DRILL, DETACHED }

    /**
     * WAIT keeps polling, CHANGED closes the packet with its XP step, INVALID fails the phase.
     */
    enum MutationAckDecision { WAIT, CHANGED, INVALID }

    /** One changed mutation grants exactly one XP step in DIGGING and never a level. */
    static final class MutationAckRules {
        private MutationAckRules() {}

        /**
         * Example with expectedXp 8, a step of 4 and level 6: xp 8 is CHANGED; xp 4 is WAIT, since
         * the step has not landed yet; xp 12 or 0 is INVALID. Any level other than expectedLevel
         * is INVALID whatever the XP.
         */
        static MutationAckDecision classify(int level, int xp, int expectedXp, int expectedLevel, int xpPerChange) {
            if (level != expectedLevel) return MutationAckDecision.INVALID;
            if (xp == expectedXp) return MutationAckDecision.CHANGED;
            if (xp == expectedXp - xpPerChange) return MutationAckDecision.WAIT;
            return MutationAckDecision.INVALID;
        }
    }

    /** objanim skill levels and XP by skill ordinal, plus the fractional XP carried between grants. */
    record SkillSnapshot(int[] levels, int[] xp, float xpRemainder) {
        /**
         * Arrays are cloned on the way in, and the copy accessors hand out clones, so a snapshot
         * stays as it was when taken.
         */
        SkillSnapshot {
            levels = levels.clone();
            xp = xp.clone();
        }

        /**
         * Replaces one skill's level and XP and keeps every other skill and the remainder. Setup
         * uses it to pin DIGGING at L6/XP0 while the other skills keep their values.
         */
        SkillSnapshot withDigging(int digging, int level, int diggingXp) {
            int[] newLevels = levels.clone();
            int[] newXp = xp.clone();
            newLevels[digging] = level;
            newXp[digging] = diggingXp;
            return new SkillSnapshot(newLevels, newXp, xpRemainder);
        }

        int levelAt(int skill) { return levels[skill]; }

        int xpAt(int skill) { return xp[skill]; }

        int[] levelsCopy() { return levels.clone(); }

        int[] xpCopy() { return xp.clone(); }

        /**
         * Compares the remainder by raw bits, so NaN matches NaN while 0.0 and -0.0 differ.
         */
        boolean sameState(SkillSnapshot other) {
            return other != null && Arrays.equals(levels, other.levels) && Arrays.equals(xp, other.xp)
                    && Float.floatToRawIntBits(xpRemainder) == Float.floatToRawIntBits(other.xpRemainder);
        }
    }

    /**
     * One shovel packet as objanim serialised it: target, face and the raw float bits of hit,
     * normal and brush, then dispatch bookkeeping that two equal payloads may differ in.
     */
    record SculptWireTuple(long ownerLong, int faceOrdinal,
                           int relativeHitXRawBits, int relativeHitYRawBits, int relativeHitZRawBits,
                           int normalXRawBits, int normalYRawBits, int normalZRawBits,
                           int radiusRawBits, int strengthRawBits,
                           long dispatchTick, long correlation, long dispatchNanos, long sendSequence) {
        /**
         * Seed of the fold, the FNV-1a 64-bit offset basis. resetForLevel puts wireHash back to
         * it, so a run's hash covers only that run's packets.
         */
        static long initialHash() {
            return 0xCBF29CE484222325L;
        }

        /** FNV-1a over the payload only, so runs are comparable whatever their timing. */
        long foldHash(long hash) {
            // The int fields widen to long with sign extension, so a negative raw bit pattern
            // contributes 0xFF in its upper four bytes. Each value is folded low byte first, eight
            // bytes per value, and the four bookkeeping fields are left out.
            long[] payload = {ownerLong, faceOrdinal, relativeHitXRawBits, relativeHitYRawBits, relativeHitZRawBits,
                    normalXRawBits, normalYRawBits, normalZRawBits, radiusRawBits, strengthRawBits};
            for (long value : payload) {
                for (int shift = 0; shift < 64; shift += 8) {
                    hash ^= (value >>> shift) & 0xFF;
                    hash *= 0x100000001B3L;
                }
            }
            return hash;
        }

        /**
         * Rebuilds the world hit from the owner block's corner plus the relative float offsets;
         * sampleSculpt measures the reach from the fixture eye to it.
         */
        Vec3 hit(BlockPos owner) {
            return new Vec3(owner.getX() + (double) Float.intBitsToFloat(relativeHitXRawBits),
                    owner.getY() + (double) Float.intBitsToFloat(relativeHitYRawBits),
                    owner.getZ() + (double) Float.intBitsToFloat(relativeHitZRawBits));
        }
    }

    /** One block as a drill or smoke target sees it, read the same way on server and client. */
    record DrillSnapshot(BlockPos position, boolean air, boolean vanillaDirt, boolean carrier, boolean active,
                         int mass, boolean visible, boolean stored, int remainder, long revision, long fingerprint,
                         String state) {
        /**
         * A plain full Dirt block: no sculpt volume, full mass, visible and stored, with zero
         * remainder, revision and fingerprint. This is what drillSnapshot reports for an
         * unsculpted Dirt block.
         */
        boolean isExpectedFullStart() {
            return !air && vanillaDirt && !carrier && !active && mass == FULL_BLOCK_MASS && visible && stored
                    && remainder == 0 && revision == 0L && fingerprint == 0L;
        }

        /**
         * After the drill, each block must be a sculpted carrier holding at least 8192 of its
         * 65536 mass units and less than all of them.
         */
        boolean isExpectedPartialCarrierAfter(DrillSnapshot initial) {
            return isCarrierAfter(initial) && mass >= DRILL_MIN_REMAINING_MASS && mass < FULL_BLOCK_MASS;
        }

        /**
         * The smoke's single change only needs a mass strictly between empty and full.
         */
        boolean isExpectedSmokeCarrierAfter(DrillSnapshot initial) {
            return isCarrierAfter(initial) && mass > 0 && mass < 65_536;
        }

        /**
         * The block became a carrier in place: same position, not air, a sculpt volume owner that
         * is active, visible and stored, with a higher revision and a different fingerprint than
         * the initial snapshot. vanillaDirt is false because drillSnapshot reports false for any
         * carrier.
         */
        private boolean isCarrierAfter(DrillSnapshot initial) {
            return initial != null && position.equals(initial.position) && !air && !vanillaDirt && carrier && active
                    && visible && stored && revision > initial.revision && fingerprint != initial.fingerprint;
        }

        /**
         * Record equality over every field, the position and the block's name text included, so
         * server and client must agree on all of them.
         */
        boolean sameState(DrillSnapshot other) {
            return equals(other);
        }
    }

    /** The drill's two blocks: the front one it enters by its south face and the one behind it. */
    record DrillSpanSnapshot(DrillSnapshot front, DrillSnapshot back) {
        /**
         * The drill bores north from the front's south face, so the back block must be the front's
         * north neighbour.
         */
        private boolean straightAxis() {
            return back.position().equals(front.position().north());
        }

        boolean isExpectedFullStart() {
            return straightAxis() && front.isExpectedFullStart() && back.isExpectedFullStart();
        }

        /**
         * Both blocks must end as partial carriers, each compared with its own starting snapshot.
         */
        boolean isExpectedPartialEndAfter(DrillSpanSnapshot initial) {
            return straightAxis() && front.isExpectedPartialCarrierAfter(initial.front())
                    && back.isExpectedPartialCarrierAfter(initial.back());
        }

        boolean sameState(DrillSpanSnapshot other) {
            return other != null && front.sameState(other.front()) && back.sameState(other.back());
        }
    }

    record DrillProof(DrillSpanSnapshot initialServer, DrillSpanSnapshot initialClient,
                      DrillSpanSnapshot endServer, DrillSpanSnapshot endClient,
                      int sentPackets, int changedAcks, int capturedWires, int xpSteps) {
        /**
         * A start identical on both sides, an end identical on both sides with both blocks partial
         * carriers, and exactly five packets sent, acknowledged, captured and counted as XP steps.
         */
        boolean valid() {
            return initialServer.isExpectedFullStart() && initialServer.sameState(initialClient)
                    && endServer.isExpectedPartialEndAfter(initialServer) && endServer.sameState(endClient)
                    && sentPackets == State.DRILL_CHANGED_TARGET && changedAcks == State.DRILL_CHANGED_TARGET
                    && capturedWires == State.DRILL_CHANGED_TARGET && xpSteps == State.DRILL_CHANGED_TARGET;
        }
    }

    /**
     * objanim's smooth-mesh revisions of some sections, with the rebuilds still queued for them.
     * The count queued over the whole world is kept for the log only: it never decides.
     */
    record MeshRevisionSnapshot(long[] sections, int[] revisions, int localPendingMeshes, int globalPendingMeshesDiagnostic) {
        /**
         * Only rebuilds queued for this snapshot's own sections count; the world-wide count never
         * holds a barrier back.
         */
        boolean locallyIdle() {
            return localPendingMeshes == 0;
        }

        /**
         * Revisions compare only when both snapshots list the same sections in the same order;
         * sectionsOf sorts them, so equal inputs give equal arrays.
         */
        boolean sameRevisions(MeshRevisionSnapshot other) {
            return other != null && Arrays.equals(sections, other.sections) && Arrays.equals(revisions, other.revisions);
        }

        /** Every section at or past its baseline revision and at least one past it. */
        boolean advancedFrom(MeshRevisionSnapshot baseline) {
            // Example against a baseline of [3, 5]: [3, 6] passes; [3, 5] fails because nothing
            // advanced; [2, 9] fails because one section went backwards.
            if (baseline == null || !Arrays.equals(sections, baseline.sections)) return false;
            boolean advanced = false;
            for (int i = 0; i < revisions.length; i++) {
                if (revisions[i] < baseline.revisions[i]) return false;
                advanced |= revisions[i] > baseline.revisions[i];
            }
            return advanced;
        }
    }

    /** Pickaxe on Dirt: vanilla digging leaves the block alone, objanim's one packet sculpts it. */
    record PickaxeSmokeProof(DrillSnapshot initialServer, DrillSnapshot initialClient, DrillSnapshot clientAfterDestroyStart,
                             DrillSnapshot endServer, DrillSnapshot endClient,
                             boolean pickaxeHeld, boolean destroyStarted, boolean packetSent,
                             int changedAcks, int levelBefore, int xpBefore, int levelAfter, int xpAfter,
                             MeshRevisionSnapshot baselineMesh, MeshRevisionSnapshot carrierMesh, int quietTicks) {
        /**
         * Ties the smoke's steps together: the same full Dirt on both sides before and just after
         * startDestroyBlock, one carrier change that agrees on both sides at the end, one ACK
         * moving DIGGING from L6/XP0 to L6/XP4, and a mesh that advanced and then stayed quiet for
         * the required ticks.
         */
        boolean valid() {
            return initialServer.isExpectedFullStart() && initialServer.sameState(initialClient)
                    && initialClient.sameState(clientAfterDestroyStart)
                    && endServer.isExpectedSmokeCarrierAfter(initialServer) && endServer.sameState(endClient)
                    && pickaxeHeld && destroyStarted && packetSent
                    && changedAcks == 1
                    && levelBefore == FIXED_DIGGING_LEVEL && levelAfter == FIXED_DIGGING_LEVEL
                    && xpBefore == 0 && xpAfter == xpBefore + DIGGING_XP_PER_CHANGE
                    && carrierMesh.advancedFrom(baselineMesh) && carrierMesh.locallyIdle()
                    && quietTicks >= State.SCULPT_DRAIN_QUIET_TICKS;
        }
    }

    /** The smoke target, skills and shovel back as they were, on both sides, and the section's mesh at rest. */
    record PickaxeSmokeRestoreStatus(boolean serverDirt, boolean serverBlockEntityAbsent, boolean serverSkills,
                                     boolean serverShovel, boolean serverNoDebris,
                                     boolean clientDirt, boolean clientBlockEntityAbsent, boolean clientSkills,
                                     boolean clientShovel, boolean clientSyncIdle, boolean meshAdvanced, boolean meshStable,
                                     int localPendingMeshes, int globalPendingMeshesDiagnostic,
                                     boolean renderedAllSections, boolean screenClosed, int quietTicks) {
        /**
         * Everything restored and idle in one sample; ready additionally needs that to hold for
         * five consecutive samples.
         */
        boolean settled() {
            return serverDirt && serverBlockEntityAbsent && serverSkills && serverShovel && serverNoDebris
                    && clientDirt && clientBlockEntityAbsent && clientSkills && clientShovel && clientSyncIdle
                    && meshAdvanced && meshStable && localPendingMeshes == 0 && renderedAllSections && screenClosed;
        }

        boolean ready() {
            return settled() && quietTicks >= State.SCULPT_DRAIN_QUIET_TICKS;
        }

        /**
         * Records are immutable, so the quiet count is attached by copying every other field
         * unchanged.
         */
        PickaxeSmokeRestoreStatus withQuietTicks(int ticks) {
            return new PickaxeSmokeRestoreStatus(serverDirt, serverBlockEntityAbsent, serverSkills, serverShovel,
                    serverNoDebris, clientDirt, clientBlockEntityAbsent, clientSkills, clientShovel, clientSyncIdle,
                    meshAdvanced, meshStable, localPendingMeshes, globalPendingMeshesDiagnostic, renderedAllSections,
                    screenClosed, ticks);
        }
    }

    /**
     * The three points at which the server's total mass of the sweep owners is recorded in
     * State.ARENA.
     */
    enum ArenaSummarySlot { BASELINE, SWEEP_FINAL, POST_DRILL }

    /** Server mass left in the sweep's Dirt owners; the drill front is also counted apart. */
    record ArenaSummary(long remainingMass, long frontMass) {}

    /**
     * serverTick lets pollMutationAck ignore readings taken at or before the packet's send tick.
     */
    record AckSnapshot(long serverTick, int level, int xp) {}

    /**
     * removedMassUnits sums the matched excavations; correlationsSeen counts the correlations that
     * reached any stage of the event chain.
     */
    record MassProof(long removedMassUnits, long correlationsSeen, long droppedCritical, long droppedOther,
                     long droppedBulk) {}

    record OriginalBlock(BlockPos pos, BlockState state) {}

    /** The detached fixture's source and every block the fixture wrote, as it was before. */
    record DetachedArena(BlockPos source, List<OriginalBlock> originalBlocks) {}

    /** A detached physics body as one side sees it. */
    record DebrisBody(UUID uuid, AABB bounds, Vec3 position, boolean blocksBuilding, boolean sourcePlacementObstructed,
                      boolean exactObbSupport, boolean exactCollision, boolean suspended, boolean sleeping,
                      boolean invisible, long payloadRevision, long payloadFingerprint, int solidNodeCount) {
        /** Resting within the pad's radius with its bottom on the pad's top. */
        boolean restsOnLandingPad(BlockPos source) {
            // Pad blocks sit DETACHED_LANDING_PAD_DROP below the source, so their top face is at
            // source.y - 8 + 1 = source.y - 7. A body rests there when its box bottom is within
            // 0.25 of that height and its position is within three blocks of the source column's
            // centre on x and z.
            double padTop = source.getY() - State.DETACHED_LANDING_PAD_DROP + 1.0;
            double radius = State.DETACHED_LANDING_PAD_RADIUS;
            return Math.abs(bounds.minY - padTop) < 0.25
                    && Math.abs(position.x - (source.getX() + 0.5)) <= radius
                    && Math.abs(position.z - (source.getZ() + 0.5)) <= radius;
        }

        /**
         * Horizontal only: the box centre must lie within tolerance of the entity position on x
         * and z; y is not compared.
         */
        boolean boundsCenteredOnEntity(double tolerance) {
            Vec3 center = bounds.getCenter();
            return Math.abs(center.x - position.x) <= tolerance && Math.abs(center.z - position.z) <= tolerance;
        }
    }

    /**
     * postCutExteriorIntact means every planned block except the source and its south neighbour is
     * in place; sourceAir and sourceDirt report the source itself.
     */
    record DetachedSnapshot(long serverTick, boolean sourceAir, boolean sourceDirt, boolean sourceBlockEntityAbsent,
                            boolean postCutExteriorIntact, DebrisBody body) {}

    /** The server's own view of one useItemOn at the source while the body is in flight. */
    record PositivePlacementWitness(long serverTick, InteractionResult result, boolean sourceDirtAfter, DebrisBody liveBody) {}

    /** objanim's last debris mesh draw on the client. */
    record RenderWitness(UUID entityId, long drawFrame, long meshRevision) {
        /**
         * Both stamps come from System.nanoTime, one through DetachedBridge.currentFrame and one
         * through the witness's drawNanos, so a larger stamp means a later draw.
         */
        boolean sawMeshDrawAfter(long frame) {
            return drawFrame > frame;
        }

        boolean meshStateMatches(long revision) {
            return meshRevision == revision;
        }
    }

    record ServerRestoreSnapshot(boolean dirt, boolean blockEntityAbsent, boolean skills, boolean shovel, boolean noDebris) {}

    record SampleStats(String label, int frames, double averageFps, double onePercentLowFps) {}

    /**
     * Phases in the order the run moves through them. FINISHED also stands for not running, and
     * any failure jumps to RESTORE.
     */
    private enum Phase {
        WAIT_SETUP,
        WAIT_PICKAXE_SMOKE_SETUP,
        PICKAXE_SMOKE,
        WAIT_PICKAXE_SMOKE_RESTORE,
        WAIT_SCENE,
        SAMPLE_CONTROL,
        SAMPLE_SCULPT,
        SCULPT_DRAIN,
        WAIT_DRILL_SETUP,
        DRILL,
        DRILL_DRAIN,
        WAIT_DETACHED_BASELINE,
        WAIT_DETACHED_CARRIER,
        DETACHED_CUT,
        DETACHED_FALL,
        WAIT_DETACHED_SCREENSHOT,
        DETACHED_PLACEMENT_DRAIN,
        WAIT_DETACHED_CLEANUP,
        WAIT_DETACHED_DIAGNOSTIC,
        RESTORE,
        FINISHED
    }

    private static final class State {
        private static final Logger LOGGER = LoggerFactory.getLogger("VrrwSurfaceSculptRuntime");
        private static final String PREFIX = "[VRRW-SCULPT-RT]";

        /**
         * The sweep must produce one changed mutation per chamber face.
         */
        static final int SCULPT_CHANGED_TARGET = SCULPT_BENCHMARK_TARGET_COUNT;
        static final int DRILL_CHANGED_TARGET = 5;
        /**
         * 55 changes at 4 XP each reach 220 XP; the start-up log states this bound against the
         * next DIGGING level.
         */
        static final int MAX_CHANGED_MUTATIONS = SCULPT_CHANGED_TARGET
                + DRILL_CHANGED_TARGET;
        /**
         * Consecutive quiet ticks every settling barrier needs; a single noisy tick resets the
         * count to zero.
         */
        static final int SCULPT_DRAIN_QUIET_TICKS = 5;
        /**
         * A packet whose XP step has not shown up this many ticks after its send tick becomes
         * INVALID.
         */
        static final int MUTATION_ACK_TIMEOUT_TICKS = 100;
        /**
         * Ticks to wait after an ACK before the next send, counted from the later of the client
         * tick and the ACK's server tick.
         */
        static final int MUTATION_POST_ACK_COOLDOWN_TICKS = 4;
        static final int PICKAXE_SMOKE_TIMEOUT_TICKS = 200;
        static final int PICKAXE_SMOKE_RESTORE_TIMEOUT_TICKS = 300;
        static final int SETUP_TIMEOUT_TICKS = 400;
        static final int SCENE_TIMEOUT_TICKS = 1_200;
        static final int CONTROL_SAMPLE_TICKS = 200;
        static final int DRAIN_TIMEOUT_TICKS = 600;
        static final int SWEEP_TIMEOUT_TICKS = 6_000;
        static final int DETACHED_FALL_TIMEOUT_TICKS = 600;
        static final int DETACHED_DIAGNOSTIC_TIMEOUT_TICKS = 400;
        static final int DETACHED_LANDING_PAD_RADIUS = 3;
        static final int DETACHED_LANDING_PAD_DROP = 8;
        /**
         * Ticks spent in FINISHED before the client is shut down, so the result line is written
         * first.
         */
        static final int STOP_DELAY_TICKS = 60;

        private static final FrameSampler SAMPLER = new FrameSampler();
        /**
         * The client level the run belongs to; a different level object restarts the run.
         */
        private static Level level;
        /**
         * Starts as FINISHED with started false, so onFrame does nothing until the first level
         * arrives.
         */
        private static Phase phase = Phase.FINISHED;
        private static long phaseStartTick;
        /**
         * Last server tick a phase ran for; several frames within one tick run the phase only
         * once.
         */
        private static long lastTick = Long.MIN_VALUE;
        private static boolean started;
        /**
         * Set by runOnServer on the client and cleared by the server task; only waitSetup reads
         * it.
         */
        private static volatile boolean serverActionInFlight;
        /**
         * Written by server tasks and read, then cleared, on the next client tick, which fails the
         * run with it.
         */
        private static volatile String serverFailure = "";
        private static boolean failed;
        private static String failureReason = "";

        /**
         * Where and how the player stood before the run, for RESTORE to teleport back to.
         */
        private static Vec3 home;
        private static float homeYaw;
        private static float homePitch;
        /**
         * Written on the server thread during setup and read by the restore task, hence volatile.
         */
        private static volatile GameType originalGameType;
        private static volatile ItemStack originalMainHand = ItemStack.EMPTY;
        private static volatile boolean setupComplete;

        /**
         * Ordinal of objanim's DIGGING skill, indexing the level and XP arrays of a SkillSnapshot.
         */
        private static int diggingIndex;
        /**
         * original is put back on the restore and emergency paths; benchmark is the pinned L6/XP0
         * state, reapplied after the smoke and before the detached run.
         */
        private static volatile SkillSnapshot originalSkillSnapshot;
        private static volatile SkillSnapshot benchmarkSkillSnapshot;

        private static SculptBenchmarkFixture fixture;
        private static long[] sculptMeshSections;
        /**
         * The anchor block: the middle of the south-facing wall, a sweep target, and later the
         * smoke target and the drill's front block.
         */
        private static BlockPos frontTarget;

        // ---- one mutation packet at a time, acknowledged by its DIGGING XP on the server ----
        private static boolean mutationPacketInFlight;
        private static MutationLane mutationLane;
        /**
         * Cumulative DIGGING XP the server must show once the in-flight packet has landed.
         */
        private static int mutationExpectedXp;
        private static long mutationSentTick;
        /**
         * Earliest tick the next packet may be sent; pollMutationAck sets it to the ACK tick plus
         * the cooldown.
         */
        private static long mutationNextSendTick;
        /**
         * Newest server reading of DIGGING level and XP. Each requestAck task replaces it, and it
         * is nulled when a phase needs a fresh reading.
         */
        private static volatile AckSnapshot latestAck;
        private static volatile boolean ackRequestInFlight;
        /**
         * sendSequence of the last accepted packet; each dispatch must capture exactly this plus
         * one.
         */
        private static long lastSendSequence;
        /**
         * Running fold of every sweep and drill packet's payload, logged at the end so runs can be
         * compared.
         */
        private static long wireHash = SculptWireTuple.initialHash();

        // ---- pickaxe smoke ----
        private static volatile ItemStack pickaxeSmokeBaselineShovel = ItemStack.EMPTY;
        private static volatile DrillSnapshot pickaxeSmokeInitialServer;
        private static DrillSnapshot pickaxeSmokeInitialClient;
        private static DrillSnapshot pickaxeSmokeClientAfterDestroy;
        private static volatile DrillSnapshot pickaxeSmokeEndServer;
        private static volatile boolean pickaxeSmokeServerReady;
        private static int pickaxeSmokeChangedAcks;
        private static boolean pickaxeSmokeDestroyStarted;
        private static boolean pickaxeSmokePacketSent;
        private static AckSnapshot pickaxeSmokeAck;
        private static MeshRevisionSnapshot pickaxeSmokeBaselineMesh;
        private static MeshRevisionSnapshot pickaxeSmokeCarrierMesh;
        private static int pickaxeSmokeQuietTicks;
        private static PickaxeSmokeProof pickaxeSmokeProof;
        private static volatile ServerRestoreSnapshot pickaxeSmokeRestoreServer;
        private static volatile boolean pickaxeSmokeRestoreApplied;
        private static MeshRevisionSnapshot pickaxeSmokeRestoreLastMesh;
        private static int pickaxeSmokeRestoreQuietTicks;

        // ---- scene, control and the timed sweep ----
        private static MeshRevisionSnapshot sceneLastMesh;
        private static int sceneQuietTicks;
        private static MeshRevisionSnapshot sculptBaselineMesh;
        private static MeshRevisionSnapshot sculptDrainLastMesh;
        private static int sculptDrainQuietTicks;
        private static int sculptChangedAcks;
        private static int acknowledgedIndex;
        private static int aimedIndex = -1;
        private static long sculptAimStableTick;
        private static SampleStats controlStats;
        private static SampleStats sculptStats;
        /**
         * Written only on the client thread: requestArenaSummary's server task hands its result
         * back through Minecraft.execute, since a HashMap is not shared across threads.
         */
        private static final Map<ArenaSummarySlot, ArenaSummary> ARENA = new HashMap<>();
        /**
         * Keeps at most one summary request outstanding across all slots.
         */
        private static volatile boolean arenaRequestInFlight;

        // ---- straight drill ----
        private static volatile boolean drillSetupComplete;
        private static volatile DrillSpanSnapshot drillInitialServer;
        private static DrillSpanSnapshot drillInitialClient;
        private static volatile DrillSpanSnapshot drillEndServer;
        private static int drillChangedAcks;
        private static int drillSentPackets;
        private static int drillCapturedWires;
        private static long drillAimStableTick;
        private static boolean drillAimed;
        private static MeshRevisionSnapshot drillBaselineMesh;
        private static MeshRevisionSnapshot drillDrainLastMesh;
        private static int drillDrainQuietTicks;
        private static boolean drillDiagnosticActive;

        // ---- detached fixture ----
        private static volatile DetachedArena detachedArena;
        private static volatile boolean detachedBaselineSetupComplete;
        private static volatile boolean detachedServerBaselineVerified;
        private static volatile boolean detachedCarrierInstalled;
        private static boolean detachedCarrierRequested;
        private static long[] detachedMeshSections;
        private static Vec3 detachedAimTarget;
        /**
         * Long.MAX_VALUE means the cut has not been aimed yet. Any lapse in readiness resets it,
         * so aiming is repeated once readiness returns.
         */
        private static long detachedPreparedAimStableTick = Long.MAX_VALUE;
        private static int detachedDispatches;
        private static SculptWireTuple detachedWire;
        private static boolean detachedDiagnosticActive;
        private static volatile long detachedDiagnosticSession;
        /**
         * Correlation ids of the cut's packets. The cut passes only with exactly one, and
         * readMassProof requires that one's full event chain.
         */
        private static final Set<Long> detachedDiagnosticCorrelations = new LinkedHashSet<>();
        private static long detachedCutTick;
        private static long detachedCutFrame;
        private static volatile DetachedSnapshot detachedServerSnapshot;
        private static volatile boolean detachedSnapshotInFlight;
        /**
         * The first body the server reported after the cut, pinned as the identity every later
         * sighting must match.
         */
        private static DebrisBody detachedServerPayload;
        private static boolean detachedSourcePlacementBlockedSeen;
        private static volatile boolean detachedOccupiedPlacementSetupRequested;
        private static volatile long detachedOccupiedPlacementIssuedTick;
        private static volatile boolean detachedOccupiedPlacementObserved;
        private static volatile DebrisBody detachedOccupiedPlacementBody;
        private static int detachedOccupiedPlacementAirSnapshots;
        private static long detachedOccupiedPlacementLastAirSnapshotTick;
        private static volatile PositivePlacementWitness detachedPlacementWitness;
        private static volatile long detachedPlacementIssuedTick;
        private static boolean detachedPlacementRequested;
        private static int detachedPlacementDirtSnapshots;
        private static long detachedPlacementLastDirtSnapshotTick;
        private static int detachedAabbDownwardSamples;
        /**
         * NaN until a body is first seen, so the first sample never counts as downward.
         */
        private static double detachedLastBodyMinY = Double.NaN;
        private static boolean detachedPostCutExteriorServerSeen;
        private static boolean detachedPostCutExteriorClientSeen;
        private static boolean detachedPostCutDrained;
        private static int detachedPostCutQuietTicks;
        private static MeshRevisionSnapshot detachedLastMesh;
        private static int detachedPlacementDrainQuietTicks;
        private static boolean detachedCleanupRequested;
        private static volatile boolean detachedCleanupApplied;
        private static boolean detachedCleanupVerificationRequested;
        private static volatile boolean detachedCleanupBodyAwake;
        private static long detachedDiagnosticFinishTick;
        private static CompletableFuture<MassProof> detachedMassProof;
        private static boolean screenshotRequested;
        private static volatile boolean screenshotComplete;
        private static volatile boolean screenshotSucceeded;
        private static volatile String screenshotFailure = "";
        private static volatile boolean restoreApplied;

        /**
         * Runs on the client thread for each frame. It times the frame, detects a level change,
         * then at most once per server tick surfaces server failures, enforces the no-screen rule
         * and dispatches the current phase's handler.
         */
        private static void onFrame(boolean renderLevel) {
            final Minecraft minecraft = Minecraft.getInstance();
            final long now = System.nanoTime();
            // Frames that do not draw the level, or come before a world and player exist, are
            // marked as a gap, so the next frame's interval does not include the pause.
            if (!renderLevel || minecraft.level == null || minecraft.player == null) {
                SAMPLER.discontinuity();
                return;
            }
            final MinecraftServer server = minecraft.getSingleplayerServer();
            // A new level object restarts the run from setup. A run in progress first gets its
            // skills queued for restore, since its state belonged to the old level.
            if (minecraft.level != level) {
                if (started && phase != Phase.FINISHED && originalSkillSnapshot != null) {
                    scheduleEmergencySkillRestore(minecraft, "level_reset");
                }
                level = minecraft.level;
                // The probe drives server-side actions directly, so without an integrated server
                // it stops for good.
                if (server == null) {
                    LOGGER.error("{} FAIL: singleplayer integrated server required", PREFIX);
                    started = false;
                    phase = Phase.FINISHED;
                    return;
                }
                try {
                    resetForLevel(minecraft);
                } catch (RuntimeException failure) {
                    fail(minecraft, "probe start failed: " + failure, server.getTickCount());
                    return;
                }
            }
            // Every drawn frame is timed, even when no phase runs on this frame.
            SAMPLER.onFrame(now);
            // && binds before ||, so this returns when there is no server, or when the run is over
            // and already stopped.
            if (server == null || phase == Phase.FINISHED && !started) return;
            final long tick = server.getTickCount();
            // Frames outnumber ticks. Phases advance once per server tick, so tick timeouts and
            // quiet counts do not scale with the frame rate.
            if (tick == lastTick) return;
            lastTick = tick;
            // After finish the client waits STOP_DELAY_TICKS, then shuts the game down.
            if (phase == Phase.FINISHED) {
                if (tick - phaseStartTick >= STOP_DELAY_TICKS) {
                    started = false;
                    minecraft.stop();
                }
                return;
            }
            // A server task failed since the last tick. The message is cleared before failing, so
            // it is reported once.
            if (!serverFailure.isEmpty()) {
                final String failure = serverFailure;
                serverFailure = "";
                fail(minecraft, "server action failed: " + failure, tick);
                return;
            }
            // Any screen open after setup, such as a pause menu, would disturb aiming and timing,
            // so it is closed and the run fails; during WAIT_SETUP a screen is only closed.
            if (minecraft.screen != null && phase != Phase.WAIT_SETUP) {
                minecraft.setScreen(null);
                fail(minecraft, "screen opened during the run", tick);
                return;
            }
            // A runtime failure in any phase, including a missing objanim hook thrown by a bridge,
            // fails the run instead of escaping the frame hook.
            try {
                switch (phase) {
                    case WAIT_SETUP -> waitSetup(minecraft, tick);
                    case WAIT_PICKAXE_SMOKE_SETUP -> waitPickaxeSmokeSetup(minecraft, tick);
                    case PICKAXE_SMOKE -> pickaxeSmoke(minecraft, tick);
                    case WAIT_PICKAXE_SMOKE_RESTORE -> waitPickaxeSmokeRestore(minecraft, tick, now);
                    case WAIT_SCENE -> waitScene(minecraft, tick, now);
                    case SAMPLE_CONTROL -> sampleControl(minecraft, tick, now);
                    case SAMPLE_SCULPT -> sampleSculpt(minecraft, tick);
                    case SCULPT_DRAIN -> sculptDrain(minecraft, tick);
                    case WAIT_DRILL_SETUP -> waitDrillSetup(minecraft, tick);
                    case DRILL -> drill(minecraft, tick);
                    case DRILL_DRAIN -> drillDrain(minecraft, tick);
                    case WAIT_DETACHED_BASELINE -> waitDetachedBaseline(minecraft, tick);
                    case WAIT_DETACHED_CARRIER -> waitDetachedCarrier(minecraft, tick);
                    case DETACHED_CUT -> detachedCut(minecraft, tick);
                    case DETACHED_FALL -> detachedFall(minecraft, tick);
                    case WAIT_DETACHED_SCREENSHOT -> waitDetachedScreenshot(minecraft, tick);
                    case DETACHED_PLACEMENT_DRAIN -> advanceDetachedPlacementDrain(minecraft, tick);
                    case WAIT_DETACHED_CLEANUP -> waitDetachedCleanup(minecraft, tick);
                    case WAIT_DETACHED_DIAGNOSTIC -> waitDetachedDiagnostic(minecraft, tick);
                    case RESTORE -> waitRestore(minecraft, tick);
                    default -> {}
                }
            } catch (RuntimeException failure) {
                fail(minecraft, "probe error: " + failure, tick);
            }
        }

        /**
         * Starts a fresh run for the current level. It remembers the player's pose for RESTORE,
         * plans the chamber from the player's position, clears the per-run counters and the arena
         * summaries, and queues the server-side setup.
         */
        private static void resetForLevel(Minecraft minecraft) {
            started = true;
            phase = Phase.WAIT_SETUP;
            phaseStartTick = 0L;
            lastTick = Long.MIN_VALUE;
            failed = false;
            failureReason = "";
            serverFailure = "";
            serverActionInFlight = false;
            setupComplete = false;
            home = minecraft.player.position();
            homeYaw = minecraft.player.getYRot();
            homePitch = minecraft.player.getXRot();
            BlockPos base = minecraft.player.blockPosition();
            // Section-aligned anchor: the chamber straddles an x, y and z section boundary
            BlockPos anchor = new BlockPos(SectionPos.sectionToBlockCoord(SectionPos.blockToSectionCoord(base.getX())),
                    SectionPos.sectionToBlockCoord(SectionPos.blockToSectionCoord(base.getY() + 40)),
                    SectionPos.sectionToBlockCoord(SectionPos.blockToSectionCoord(base.getZ())) - 2);
            // Example with the player at block (37, 64, 37): x rounds down to section start 32, y
            // + 40 = 104 rounds to 96, and z gives 32 - 2 = 30. The anchor is (32, 96, 30), the
            // player stands at z 32.5 near the z boundary, and the chamber spans x 30..34 and y
            // 94..98 across the x and y boundaries.
            fixture = buildSculptBenchmarkFixture(anchor);
            // Sorted, deduplicated section keys of the 50 Dirt owners: the sections every sweep
            // mesh barrier watches.
            sculptMeshSections = sectionsOf(fixture.dirtPositions());
            frontTarget = new BlockPos(anchor.getX(), anchor.getY(), anchor.getZ());
            mutationPacketInFlight = false;
            mutationNextSendTick = 0L;
            latestAck = null;
            lastSendSequence = 0L;
            wireHash = SculptWireTuple.initialHash();
            pickaxeSmokeChangedAcks = 0;
            sculptChangedAcks = 0;
            drillChangedAcks = 0;
            acknowledgedIndex = 0;
            aimedIndex = -1;
            ARENA.clear();
            detachedArena = null;
            detachedDispatches = 0;
            detachedDiagnosticCorrelations.clear();
            SAMPLER.stop();
            LOGGER.info("{} started: anchor={} RD={} fineVertexMemo={} fullMeshCaptureHotSculptBypass={}",
                    PREFIX, anchor, minecraft.options.renderDistance().get(),
                    System.getProperty("objanim.surface.performance.fineVertexMemo", "default"),
                    System.getProperty("objanim.surface.performance.fullMeshCaptureHotSculptBypass", "default"));
            LOGGER.info("{} bounded workload: " + MAX_CHANGED_MUTATIONS + "-change/"
                            + (MAX_CHANGED_MUTATIONS * DIGGING_XP_PER_CHANGE) + "XP stays below DIGGING L"
                            + (FIXED_DIGGING_LEVEL + 1) + " from the L" + FIXED_DIGGING_LEVEL + "/XP0 snapshot",
                    PREFIX);
            scheduleSetup(minecraft);
        }

        // ---- setup: skills at DIGGING L6/XP0, survival, shovel in hand, the chamber built ----

        private static void scheduleSetup(Minecraft minecraft) {
            // The server task snapshots and pins the skills, remembers the game mode and main
            // hand, builds the chamber, switches to survival with a fresh netherite shovel and
            // teleports the player in facing north (yaw 180). setupComplete is set last, so
            // waitSetup proceeds only after every step has run.
            final UUID playerId = minecraft.player.getUUID();
            final SculptBenchmarkFixture planned = fixture;
            runOnServer(minecraft, (server, player) -> {
                diggingIndex = Bridge.diggingIndex();
                // The original snapshot is taken before anything changes; the restore paths put it
                // back.
                SkillSnapshot original = Bridge.snapshotSkills(player);
                originalSkillSnapshot = original;
                benchmarkSkillSnapshot = original.withDigging(diggingIndex, FIXED_DIGGING_LEVEL, 0);
                Bridge.applySkillSnapshot(player, benchmarkSkillSnapshot);
                originalGameType = player.gameMode.getGameModeForPlayer();
                // A copy, so later changes to the hand slot cannot alter what RESTORE puts back.
                originalMainHand = player.getMainHandItem().copy();
                ServerLevel world = player.serverLevel();
                buildSculptChamber(world, planned);
                player.setGameMode(GameType.SURVIVAL);
                ItemStack shovel = new ItemStack(Items.NETHERITE_SHOVEL);
                player.setItemSlot(EquipmentSlot.MAINHAND, shovel);
                // The exact stack that later restores and ItemStack.matches checks compare
                // against.
                pickaxeSmokeBaselineShovel = shovel.copy();
                Vec3 stand = planned.playerPosition();
                player.teleportTo(world, stand.x, stand.y, stand.z, 180.0f, 0.0f);
                // Velocity and fall distance are cleared so the teleport carries no motion or fall
                // damage into the chamber.
                player.setDeltaMovement(Vec3.ZERO);
                player.fallDistance = 0.0f;
                setupComplete = true;
            }, playerId);
            // Capture is switched on from the client right away, before any dispatch reads
            // lastShovelWire.
            Bridge.setShovelWireCapture(true);
        }

        /**
         * Replaces the chamber's volume with the planned layout. Block entities are removed before
         * each state is set, so no sculpt volume outlives the block it belonged to.
         */
        private static void buildSculptChamber(ServerLevel world, SculptBenchmarkFixture planned) {
            BlockPos stand = BlockPos.containing(planned.playerPosition());
            // The volume spans x and z ±3 and y -2..+4 around the stand block, which covers every
            // owner and every support behind it.
            for (BlockPos pos : BlockPos.betweenClosed(stand.offset(-3, -2, -3), stand.offset(3, 4, 3))) {
                world.removeBlockEntity(pos);
                world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            // Stone first, then Dirt. No position is both, since each support lies one block
            // further out than its owner.
            for (BlockPos pos : planned.supportPositions()) {
                world.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            }
            for (BlockPos pos : planned.dirtPositions()) {
                world.setBlock(pos, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
            }
        }

        private static void waitSetup(Minecraft minecraft, long tick) {
            // phaseStartTick is 0 only on the first tick after resetForLevel, so the setup timeout
            // counts from there.
            if (phaseStartTick == 0L) phaseStartTick = tick;
            if (minecraft.screen != null) minecraft.setScreen(null);
            if (!setupComplete || serverActionInFlight) {
                if (timedOut(tick, SETUP_TIMEOUT_TICKS)) fail(minecraft, "setup did not complete", tick);
                return;
            }
            // The client must have received the teleport, within 0.01 blocks, and must hold the
            // shovel before the smoke starts.
            if (minecraft.player.position().distanceToSqr(fixture.playerPosition()) > 1.0E-4
                    || !ItemStack.isSameItem(minecraft.player.getMainHandItem(), pickaxeSmokeBaselineShovel)) {
                if (timedOut(tick, SETUP_TIMEOUT_TICKS)) fail(minecraft, "client did not reach the fixture", tick);
                return;
            }
            schedulePickaxeSmokeSetup(minecraft);
            enter(Phase.WAIT_PICKAXE_SMOKE_SETUP, tick);
        }

        // ---- pickaxe smoke: vanilla digging with a pickaxe keeps the Dirt, objanim's packet sculpts it ----

        private static void schedulePickaxeSmokeSetup(Minecraft minecraft) {
            // The server task swaps in a netherite pickaxe and reads the target's state. Meanwhile
            // the client aims at the middle of the front block's south face, its centre plus half
            // a block on z.
            final BlockPos target = frontTarget;
            pickaxeSmokeServerReady = false;
            pickaxeSmokeInitialServer = null;
            pickaxeSmokeDestroyStarted = false;
            pickaxeSmokePacketSent = false;
            runOnServer(minecraft, (server, player) -> {
                player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_PICKAXE));
                pickaxeSmokeInitialServer = Bridge.drillSnapshot(player.serverLevel(), target);
                pickaxeSmokeServerReady = true;
            }, minecraft.player.getUUID());
            aimAt(minecraft, Vec3.atCenterOf(target).add(0.0, 0.0, 0.5));
        }

        private static void waitPickaxeSmokeSetup(Minecraft minecraft, long tick) {
            final BlockPos target = frontTarget;
            final boolean pickaxeHeld = minecraft.player.getMainHandItem().is(Items.NETHERITE_PICKAXE);
            // Needs the server snapshot, the pickaxe visible on the client and a first ACK
            // reading, which becomes the proof's XP baseline.
            if (!pickaxeSmokeServerReady || !pickaxeHeld || latestAck == null) {
                requestAck(minecraft);
                if (timedOut(tick, PICKAXE_SMOKE_TIMEOUT_TICKS)) fail(minecraft, "pickaxe smoke setup timed out", tick);
                return;
            }
            // Baseline revisions for the target's own section, which the carrier's mesh must later
            // advance past.
            pickaxeSmokeBaselineMesh = Bridge.meshRevisionSnapshot(sectionsOf(List.of(target)));
            pickaxeSmokeInitialClient = Bridge.drillSnapshot(minecraft.level, target);
            if (!pickaxeSmokeInitialServer.isExpectedFullStart()
                    || !pickaxeSmokeInitialServer.sameState(pickaxeSmokeInitialClient)) {
                fail(minecraft, "pickaxe smoke target is not the same full Dirt on both sides", tick);
                return;
            }
            pickaxeSmokeAck = latestAck;
            // Vanilla mining starts with the pickaxe on the south face; the client snapshot taken
            // right after must be unchanged.
            pickaxeSmokeDestroyStarted = minecraft.gameMode.startDestroyBlock(target, Direction.SOUTH);
            pickaxeSmokeClientAfterDestroy = Bridge.drillSnapshot(minecraft.level, target);
            if (!pickaxeSmokeInitialClient.sameState(pickaxeSmokeClientAfterDestroy)) {
                fail(minecraft, "vanilla startDestroyBlock changed the Dirt", tick);
                return;
            }
            // Each dispatch captures a wire whose sendSequence must be exactly one above the last
            // accepted one, which shows that exactly one packet went out.
            long expectedSendSequence = lastSendSequence + 1L;
            pickaxeSmokePacketSent = Bridge.trySculptOnce(true);
            SculptWireTuple wire = Bridge.lastShovelWire();
            boolean sequenced = wire != null && wire.sendSequence() == expectedSendSequence;
            if (!pickaxeSmokePacketSent || !sequenced) {
                fail(minecraft, "pickaxe smoke did not send exactly one sculpt packet", tick);
                return;
            }
            lastSendSequence = wire.sendSequence();
            // Expects XP 4: the benchmark starts at XP 0 and this is the first change.
            beginMutationAck(minecraft, MutationLane.PICKAXE_SMOKE, DIGGING_XP_PER_CHANGE, tick);
            enter(Phase.PICKAXE_SMOKE, tick);
        }

        /**
         * Waits for the smoke packet's XP step, stops mining, then polls the server end state
         * until both sides and the section mesh have been quiet for five ticks, and builds the
         * proof.
         */
        private static void pickaxeSmoke(Minecraft minecraft, long tick) {
            if (timedOut(tick, PICKAXE_SMOKE_TIMEOUT_TICKS)) {
                fail(minecraft, "pickaxe smoke timed out", tick);
                return;
            }
            // While the packet is unacknowledged nothing else runs. On CHANGED the mining stops
            // and the server end snapshot is requested.
            if (mutationPacketInFlight) {
                MutationAckDecision decision = pollMutationAck(minecraft, tick);
                if (decision == MutationAckDecision.INVALID) {
                    fail(minecraft, "pickaxe smoke ACK invalid", tick);
                } else if (decision == MutationAckDecision.CHANGED) {
                    pickaxeSmokeChangedAcks++;
                    minecraft.gameMode.stopDestroyBlock();
                    requestPickaxeSmokeEnd(minecraft);
                }
                return;
            }
            final BlockPos target = frontTarget;
            final DrillSnapshot endServer = pickaxeSmokeEndServer;
            // The server snapshot is written by a task; until it arrives there is nothing to
            // compare.
            if (endServer == null) return;
            DrillSnapshot endClient = Bridge.drillSnapshot(minecraft.level, target);
            MeshRevisionSnapshot mesh = Bridge.meshRevisionSnapshot(pickaxeSmokeBaselineMesh.sections());
            // Quiet means both sides agree, sync is idle, and the section's mesh has moved past
            // the baseline, has no queued rebuild and kept the same revisions as the previous
            // tick.
            boolean quiet = endServer.sameState(endClient) && Bridge.clientSculptSyncIdle()
                    && mesh.advancedFrom(pickaxeSmokeBaselineMesh) && mesh.locallyIdle()
                    && mesh.sameRevisions(pickaxeSmokeCarrierMesh);
            pickaxeSmokeCarrierMesh = mesh;
            pickaxeSmokeQuietTicks = quiet ? pickaxeSmokeQuietTicks + 1 : 0;
            if (pickaxeSmokeQuietTicks < SCULPT_DRAIN_QUIET_TICKS) {
                // A noisy tick asks the server again, since its snapshot may predate the settled
                // state.
                if (!quiet) requestPickaxeSmokeEnd(minecraft);
                return;
            }
            AckSnapshot ack = latestAck;
            // The XP before comes from the ACK saved before dispatch, and the XP after from the
            // newest ACK.
            pickaxeSmokeProof = new PickaxeSmokeProof(pickaxeSmokeInitialServer, pickaxeSmokeInitialClient,
                    pickaxeSmokeClientAfterDestroy, endServer, endClient,
                    true, pickaxeSmokeDestroyStarted, pickaxeSmokePacketSent,
                    pickaxeSmokeChangedAcks, pickaxeSmokeAck.level(), pickaxeSmokeAck.xp(), ack.level(), ack.xp(),
                    pickaxeSmokeBaselineMesh, mesh, pickaxeSmokeQuietTicks);
            if (!(pickaxeSmokeProof != null && pickaxeSmokeProof.valid())) {
                fail(minecraft, "pickaxe smoke proof invalid: " + pickaxeSmokeProof, tick);
                return;
            }
            LOGGER.info("{} pickaxe-smoke-pass end={}", PREFIX, endServer);
            schedulePickaxeSmokeRestore(minecraft);
            enter(Phase.WAIT_PICKAXE_SMOKE_RESTORE, tick);
        }

        /**
         * Each call posts a fresh server read, whose result replaces pickaxeSmokeEndServer.
         */
        private static void requestPickaxeSmokeEnd(Minecraft minecraft) {
            final BlockPos target = frontTarget;
            runOnServer(minecraft, (server, player) ->
                    pickaxeSmokeEndServer = Bridge.drillSnapshot(player.serverLevel(), target), minecraft.player.getUUID());
        }

        private static void schedulePickaxeSmokeRestore(Minecraft minecraft) {
            final BlockPos target = frontTarget;
            pickaxeSmokeRestoreApplied = false;
            pickaxeSmokeRestoreServer = null;
            pickaxeSmokeRestoreQuietTicks = 0;
            // Puts back plain Dirt, dropping its carrier entity first, along with the benchmark
            // skills and the same shovel. The sweep thus starts from the setup state, and its XP
            // expectations start from 0 again.
            runOnServer(minecraft, (server, player) -> {
                ServerLevel world = player.serverLevel();
                world.removeBlockEntity(target);
                world.setBlock(target, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
                Bridge.applySkillSnapshot(player, benchmarkSkillSnapshot);
                player.setItemSlot(EquipmentSlot.MAINHAND, pickaxeSmokeBaselineShovel.copy());
                pickaxeSmokeRestoreApplied = true;
            }, minecraft.player.getUUID());
        }

        private static void requestPickaxeSmokeRestoreStatus(Minecraft minecraft) {
            final BlockPos target = frontTarget;
            runOnServer(minecraft, (server, player) -> {
                ServerLevel world = player.serverLevel();
                // Each boolean is one server-side condition of PickaxeSmokeRestoreStatus; noDebris
                // looks for any objanim body within two blocks of the target.
                pickaxeSmokeRestoreServer = new ServerRestoreSnapshot(
                        world.getBlockState(target).is(Blocks.DIRT),
                        world.getBlockEntity(target) == null,
                        benchmarkSkillSnapshot.sameState(Bridge.snapshotSkills(player)),
                        sameShovel(pickaxeSmokeBaselineShovel, player.getMainHandItem()),
                        DetachedBridge.findBody(world, new AABB(target).inflate(2.0)) == null);
            }, minecraft.player.getUUID());
        }

        private static void waitPickaxeSmokeRestore(Minecraft minecraft, long tick, long now) {
            if (timedOut(tick, PICKAXE_SMOKE_RESTORE_TIMEOUT_TICKS)) {
                fail(minecraft, "pickaxe smoke restore did not settle", tick);
                return;
            }
            if (!pickaxeSmokeRestoreApplied) return;
            final BlockPos target = frontTarget;
            // A fresh server status is requested every tick; the one read below may come from an
            // earlier tick.
            requestPickaxeSmokeRestoreStatus(minecraft);
            ServerRestoreSnapshot server = pickaxeSmokeRestoreServer;
            if (server == null) return;
            boolean syncIdle = Bridge.clientSculptSyncIdle();
            MeshRevisionSnapshot mesh = Bridge.meshRevisionSnapshot(pickaxeSmokeBaselineMesh.sections());
            boolean rendered = minecraft.levelRenderer.hasRenderedAllSections();
            // meshAdvanced needs the Dirt restore to move revisions past the carrier mesh;
            // meshStable needs them unchanged since the previous tick.
            PickaxeSmokeRestoreStatus status = new PickaxeSmokeRestoreStatus(
                    server.dirt(), server.blockEntityAbsent(), server.skills(), server.shovel(), server.noDebris(),
                    minecraft.level.getBlockState(target).is(Blocks.DIRT),
                    minecraft.level.getBlockEntity(target) == null,
                    benchmarkSkillSnapshot.sameState(Bridge.snapshotSkills(minecraft.player)),
                    sameShovel(pickaxeSmokeBaselineShovel, minecraft.player.getMainHandItem()),
                    syncIdle, mesh.advancedFrom(pickaxeSmokeCarrierMesh), mesh.sameRevisions(pickaxeSmokeRestoreLastMesh),
                    mesh.localPendingMeshes(), mesh.globalPendingMeshesDiagnostic(), rendered,
                    minecraft.screen == null, 0);
            pickaxeSmokeRestoreLastMesh = mesh;
            if (status.settled()) {
                pickaxeSmokeRestoreQuietTicks++;
            } else {
                pickaxeSmokeRestoreQuietTicks = 0;
            }
            status = status.withQuietTicks(pickaxeSmokeRestoreQuietTicks);
            if (!status.ready()) return;
            LOGGER.info("{} pickaxe-smoke-restored globalPendingMeshes={}", PREFIX, status.globalPendingMeshesDiagnostic());
            // Resets the scene barrier and asks for the baseline mass before the sweep touches any
            // owner.
            sceneQuietTicks = 0;
            sceneLastMesh = null;
            requestArenaSummary(minecraft, ArenaSummarySlot.BASELINE);
            enter(Phase.WAIT_SCENE, tick);
        }

        /**
         * ItemStack.matches compares the whole stack, count included, which is stricter than the
         * isSameItem check in waitSetup.
         */
        private static boolean sameShovel(ItemStack expected, ItemStack actual) {
            return ItemStack.matches(expected, actual);
        }

        // ---- untimed scene barrier, control sample, then the timed sweep ----

        private static void waitScene(Minecraft minecraft, long tick, long now) {
            MeshRevisionSnapshot mesh = Bridge.meshRevisionSnapshot(sculptMeshSections);
            // The untimed barrier before sampling: baseline mass known, sync idle, no rebuild
            // queued for the chamber's sections, revisions unchanged since the last tick, and
            // every section rendered. The first tick after the reset never counts, since
            // sceneLastMesh is null.
            boolean quiet = ARENA.containsKey(ArenaSummarySlot.BASELINE) && Bridge.clientSculptSyncIdle()
                    && mesh.locallyIdle() && mesh.sameRevisions(sceneLastMesh)
                    && minecraft.levelRenderer.hasRenderedAllSections();
            sceneLastMesh = mesh;
            sceneQuietTicks = quiet ? sceneQuietTicks + 1 : 0;
            if (sceneQuietTicks < SCULPT_DRAIN_QUIET_TICKS) {
                if (timedOut(tick, SCENE_TIMEOUT_TICKS)) fail(minecraft, "scene did not settle", tick);
                return;
            }
            // These revisions are what sculptDrain later requires the sweep to advance.
            sculptBaselineMesh = mesh;
            SAMPLER.start("control", now);
            enter(Phase.SAMPLE_CONTROL, tick);
        }

        private static void sampleControl(Minecraft minecraft, long tick, long now) {
            // Collects 200 ticks of frames with nothing being sculpted, for comparison with the
            // sweep.
            if (tick - phaseStartTick < CONTROL_SAMPLE_TICKS) return;
            controlStats = SAMPLER.publish(LOGGER, PREFIX, minecraft);
            SAMPLER.start("continuous-section-boundary-sculpt", now);
            // The first sweep packet may go out on the next handled tick.
            mutationNextSendTick = tick;
            enter(Phase.SAMPLE_SCULPT, tick);
        }

        private static void sampleSculpt(Minecraft minecraft, long tick) {
            if (timedOut(tick, SWEEP_TIMEOUT_TICKS)) {
                fail(minecraft, "sweep timed out after " + sculptChangedAcks + " changes", tick);
                return;
            }
            // One packet at a time. While it waits for its XP step nothing else happens, and
            // acknowledgedIndex moves to the next face only on CHANGED.
            if (mutationPacketInFlight) {
                MutationAckDecision decision = pollMutationAck(minecraft, tick);
                if (decision == MutationAckDecision.INVALID) {
                    fail(minecraft, "sweep ACK invalid at target " + acknowledgedIndex, tick);
                } else if (decision == MutationAckDecision.CHANGED) {
                    sculptChangedAcks++;
                    acknowledgedIndex++;
                }
                return;
            }
            // Freezing takes one last frame and stops timing, so the drain's frames stay out of
            // the sweep figures.
            if (sculptChangedAcks >= SCULPT_CHANGED_TARGET) {
                SAMPLER.freeze(System.nanoTime());
                sculptDrainQuietTicks = 0;
                sculptDrainLastMesh = null;
                enter(Phase.SCULPT_DRAIN, tick);
                return;
            }
            if (tick < mutationNextSendTick) return;
            // A new target is aimed on one tick and dispatched on a later one, so the rotation is
            // in place before the ray is cast.
            if (aimedIndex != acknowledgedIndex) {
                aimSculptTarget(minecraft, acknowledgedIndex);
                aimedIndex = acknowledgedIndex;
                sculptAimStableTick = tick;
                return;
            }
            if (tick <= sculptAimStableTick) return;
            SculptAim expected = fixture.aims().get(acknowledgedIndex);
            long expectedSendSequence = lastSendSequence + 1L;
            if (!Bridge.trySculptOnce(true)) {
                fail(minecraft, "sculpt dispatch refused at target " + acknowledgedIndex, tick);
                return;
            }
            SculptWireTuple wire = Bridge.lastShovelWire();
            if (wire == null || !(wire.sendSequence() == expectedSendSequence)) {
                fail(minecraft, "sweep did not capture exactly one wire at target " + acknowledgedIndex, tick);
                return;
            }
            lastSendSequence = wire.sendSequence();
            // The captured packet must name the planned owner and face, which shows that the ray
            // from the set rotation landed on this face.
            if (wire.ownerLong() != expected.owner().asLong() || wire.faceOrdinal() != expected.face().ordinal()) {
                fail(minecraft, "wire hit " + BlockPos.of(wire.ownerLong()) + " instead of " + expected, tick);
                return;
            }
            double wireReach = fixture.eyePosition().distanceTo(wire.hit(expected.owner()));
            if (wireReach >= SCULPT_BENCHMARK_MAX_REACH) {
                fail(minecraft, "wire reach " + wireReach + " at target " + acknowledgedIndex, tick);
                return;
            }
            wireHash = wire.foldHash(wireHash);
            // Cumulative XP: target 0 expects 4 and target 49 expects 200.
            beginMutationAck(minecraft, MutationLane.SCULPT, (acknowledgedIndex + 1) * DIGGING_XP_PER_CHANGE, tick);
        }

        private static void aimSculptTarget(Minecraft minecraft, int index) {
            aimAt(minecraft, fixture.aims().get(index).hit());
        }

        private static void sculptDrain(Minecraft minecraft, long tick) {
            MeshRevisionSnapshot mesh = Bridge.meshRevisionSnapshot(sculptMeshSections);
            boolean quiet = Bridge.clientSculptSyncIdle() && mesh.advancedFrom(sculptBaselineMesh) && mesh.locallyIdle()
                    && mesh.sameRevisions(sculptDrainLastMesh) && minecraft.levelRenderer.hasRenderedAllSections();
            sculptDrainLastMesh = mesh;
            sculptDrainQuietTicks = quiet ? sculptDrainQuietTicks + 1 : 0;
            // Passing needs five quiet ticks and the SWEEP_FINAL summary. The summary is requested
            // only on quiet ticks, so the server sums the mass after the mutations have settled.
            if (sculptDrainQuietTicks < SCULPT_DRAIN_QUIET_TICKS || !ARENA.containsKey(ArenaSummarySlot.SWEEP_FINAL)) {
                if (quiet) requestArenaSummary(minecraft, ArenaSummarySlot.SWEEP_FINAL);
                if (timedOut(tick, DRAIN_TIMEOUT_TICKS)) fail(minecraft, "sweep drain did not settle", tick);
                return;
            }
            sculptStats = SAMPLER.publish(LOGGER, PREFIX, minecraft);
            double sculptFps = sculptStats == null ? Double.NaN : sculptStats.averageFps();
            ArenaSummary serverBaseline = ARENA.get(ArenaSummarySlot.BASELINE);
            ArenaSummary serverSweepFinal = ARENA.get(ArenaSummarySlot.SWEEP_FINAL);
            // Mass the sweep removed from its 50 owners on the server; it must be positive.
            long sweptMass = serverBaseline.remainingMass() - serverSweepFinal.remainingMass();
            boolean pass = sculptChangedAcks == SCULPT_CHANGED_TARGET && sweptMass > 0L
                    && meetsSculptFpsGoal(sculptFps);
            LOGGER.info("{} sweep changes={} sweptMass={} wireHash={} controlFps={} sculptFps={} goal={} {}",
                    PREFIX, sculptChangedAcks, sweptMass, Long.toHexString(wireHash),
                    controlStats == null ? "n/a" : round1(controlStats.averageFps()), round1(sculptFps),
                    SCULPT_FPS_GOAL, pass ? "sweep-pass" : "sweep-below-goal");
            if (!pass) {
                fail(minecraft, "sweep failed: changes=" + sculptChangedAcks + " sweptMass=" + sweptMass
                        + " sculptFps=" + round1(sculptFps), tick);
                return;
            }
            scheduleDrillSetup(minecraft);
            enter(Phase.WAIT_DRILL_SETUP, tick);
        }

        private static void requestArenaSummary(Minecraft minecraft, ArenaSummarySlot slot) {
            // Each slot is filled once; calls while a request is outstanding, or once the slot is
            // filled, do nothing.
            if (arenaRequestInFlight || ARENA.containsKey(slot)) return;
            arenaRequestInFlight = true;
            final List<BlockPos> owners = fixture.dirtPositions();
            final BlockPos front = frontTarget;
            runOnServer(minecraft, (server, player) -> {
                try {
                    long total = 0L;
                    long front0 = 0L;
                    for (BlockPos owner : owners) {
                        // Plain Dirt counts 65536 and a carrier its sculpted mass; the front's
                        // mass is also kept apart for the drill comparison.
                        int mass = Bridge.drillSnapshot(player.serverLevel(), owner).mass();
                        total += mass;
                        if (owner.equals(front)) front0 = mass;
                    }
                    ArenaSummary summary = new ArenaSummary(total, front0);
                    // Handed back to the client thread, which owns ARENA.
                    minecraft.execute(() -> ARENA.put(slot, summary));
                } finally {
                    // Cleared even when a read throws, so later requests are not blocked;
                    // runOnServer reports the throw.
                    arenaRequestInFlight = false;
                }
            }, minecraft.player.getUUID());
        }

        // ---- straight drill: five changes into the front block's south face, boring toward its north neighbour ----

        private static void scheduleDrillSetup(Minecraft minecraft) {
            // The front was sculpted by the sweep, and the back was its Stone support. The server
            // task resets both to plain Dirt and places Stone north of the back, so the bore runs
            // into solid material.
            final BlockPos front = frontTarget;
            final BlockPos back = frontTarget.north();
            drillSetupComplete = false;
            drillInitialServer = null;
            runOnServer(minecraft, (server, player) -> {
                ServerLevel world = player.serverLevel();
                for (BlockPos pos : List.of(front, back)) {
                    world.removeBlockEntity(pos);
                    world.setBlock(pos, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
                }
                world.setBlock(back.north(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                drillInitialServer = new DrillSpanSnapshot(Bridge.drillSnapshot(world, front), Bridge.drillSnapshot(world, back));
                drillSetupComplete = true;
            }, minecraft.player.getUUID());
        }

        /**
         * Waits until the server's drill start has reached the client, then resets the drill
         * counters, optionally opens a diagnostic session and allows the first packet.
         */
        private static void waitDrillSetup(Minecraft minecraft, long tick) {
            final BlockPos front = frontTarget;
            if (!drillSetupComplete) {
                if (timedOut(tick, SETUP_TIMEOUT_TICKS)) fail(minecraft, "drill setup timed out", tick);
                return;
            }
            DrillSpanSnapshot client = new DrillSpanSnapshot(Bridge.drillSnapshot(minecraft.level, front),
                    Bridge.drillSnapshot(minecraft.level, front.north()));
            MeshRevisionSnapshot mesh = Bridge.meshRevisionSnapshot(sectionsOf(List.of(front, front.north())));
            // The drill starts only when both blocks are full Dirt, identical on both sides, with
            // sync idle and no rebuild queued for their sections.
            if (!drillInitialServer.isExpectedFullStart() || !drillInitialServer.sameState(client)
                    || !Bridge.clientSculptSyncIdle() || !mesh.locallyIdle()) {
                if (timedOut(tick, SETUP_TIMEOUT_TICKS)) fail(minecraft, "drill start is not full Dirt on both sides", tick);
                return;
            }
            drillInitialClient = client;
            drillBaselineMesh = mesh;
            drillChangedAcks = 0;
            drillSentPackets = 0;
            drillCapturedWires = 0;
            drillAimed = false;
            // The optional diagnostic capture is switched on by a second system property;
            // stopDrillDiagnostic closes its session on pass or failure.
            if (Boolean.getBoolean("vrrw.dev.surfaceSculptRuntimeTest.drillDiagnostic")) {
                long session = DrillDiagnosticBridge.start("runtime-straight-drill",
                        "front=" + front + ";back=" + front.north() + ";target=" + DRILL_CHANGED_TARGET);
                drillDiagnosticActive = true;
                LOGGER.info("{} drill-diagnostic-start path={} session={}", PREFIX,
                        DrillDiagnosticBridge.captureDirectory(), session);
            }
            mutationNextSendTick = tick;
            enter(Phase.DRILL, tick);
        }

        /**
         * Sends five packets into the same face, one at a time, each waiting for its XP step and
         * the cooldown before the next.
         */
        private static void drill(Minecraft minecraft, long tick) {
            if (timedOut(tick, SWEEP_TIMEOUT_TICKS)) {
                failDrill(minecraft, "timeout", tick);
                return;
            }
            if (mutationPacketInFlight) {
                MutationAckDecision decision = pollMutationAck(minecraft, tick);
                if (decision == MutationAckDecision.INVALID) {
                    failDrill(minecraft, "ack_invalid", tick);
                } else if (decision == MutationAckDecision.CHANGED) {
                    drillChangedAcks++;
                }
                return;
            }
            // After five changes the server's end state is requested and the drain begins.
            if (drillChangedAcks >= DRILL_CHANGED_TARGET) {
                drillEndServer = null;
                requestDrillEnd(minecraft);
                drillDrainQuietTicks = 0;
                drillDrainLastMesh = null;
                enter(Phase.DRILL_DRAIN, tick);
                return;
            }
            if (tick < mutationNextSendTick) return;
            final BlockPos front = frontTarget;
            // Aims once, at the middle of the front's south face, and keeps that rotation for all
            // five packets.
            if (!drillAimed) {
                aimAt(minecraft, Vec3.atCenterOf(front).add(0.0, 0.0, 0.5));
                drillAimed = true;
                drillAimStableTick = tick;
                return;
            }
            if (tick <= drillAimStableTick) return;
            long expectedSendSequence = lastSendSequence + 1L;
            // Counted before dispatch; DrillProof compares it with the captured wires and the
            // ACKs.
            drillSentPackets++;
            if (!Bridge.trySculptOnce(true)) {
                failDrill(minecraft, "dispatch_refused", tick);
                return;
            }
            // Each drill packet must be a single new capture on the SOUTH face.
            SculptWireTuple wire = Bridge.lastShovelWire();
            if (wire == null || !(wire.sendSequence() == expectedSendSequence)
                    || wire.faceOrdinal() != Direction.SOUTH.ordinal()) {
                failDrill(minecraft, "wire_mismatch", tick);
                return;
            }
            lastSendSequence = wire.sendSequence();
            drillCapturedWires++;
            wireHash = wire.foldHash(wireHash);
            // The sweep's 50 changes left XP at 200, so the n-th drill change expects (50 + n) *
            // 4: 204 for the first and 220 for the fifth.
            int expectedXp = (SCULPT_CHANGED_TARGET + drillChangedAcks + 1) * DIGGING_XP_PER_CHANGE;
            beginMutationAck(minecraft, MutationLane.DRILL, expectedXp, tick);
        }

        private static void requestDrillEnd(Minecraft minecraft) {
            final BlockPos front = frontTarget;
            runOnServer(minecraft, (server, player) -> drillEndServer = new DrillSpanSnapshot(
                    Bridge.drillSnapshot(player.serverLevel(), front),
                    Bridge.drillSnapshot(player.serverLevel(), front.north())), minecraft.player.getUUID());
        }

        /**
         * Holds until the end span agrees on both sides and the mesh has advanced and stayed quiet
         * for five ticks with the POST_DRILL summary in hand, then checks the proof and that no
         * other swept owner changed.
         */
        private static void drillDrain(Minecraft minecraft, long tick) {
            final BlockPos front = frontTarget;
            DrillSpanSnapshot endServer = drillEndServer;
            DrillSpanSnapshot endClient = new DrillSpanSnapshot(Bridge.drillSnapshot(minecraft.level, front),
                    Bridge.drillSnapshot(minecraft.level, front.north()));
            MeshRevisionSnapshot mesh = Bridge.meshRevisionSnapshot(drillBaselineMesh.sections());
            boolean quiet = endServer != null && endServer.sameState(endClient) && Bridge.clientSculptSyncIdle()
                    && mesh.advancedFrom(drillBaselineMesh) && mesh.locallyIdle() && mesh.sameRevisions(drillDrainLastMesh)
                    && minecraft.levelRenderer.hasRenderedAllSections();
            drillDrainLastMesh = mesh;
            drillDrainQuietTicks = quiet ? drillDrainQuietTicks + 1 : 0;
            if (drillDrainQuietTicks < SCULPT_DRAIN_QUIET_TICKS || !ARENA.containsKey(ArenaSummarySlot.POST_DRILL)) {
                // A noisy tick re-reads the server span; a quiet one asks for the POST_DRILL
                // summary instead.
                if (!quiet) requestDrillEnd(minecraft);
                else requestArenaSummary(minecraft, ArenaSummarySlot.POST_DRILL);
                if (timedOut(tick, DRAIN_TIMEOUT_TICKS)) failDrill(minecraft, "drain", tick);
                return;
            }
            DrillProof proof = new DrillProof(drillInitialServer, drillInitialClient, endServer, endClient,
                    drillSentPackets, drillChangedAcks, drillCapturedWires, drillChangedAcks);
            ArenaSummary sweepFinal = ARENA.get(ArenaSummarySlot.SWEEP_FINAL);
            ArenaSummary postDrill = ARENA.get(ArenaSummarySlot.POST_DRILL);
            // The drill rewrote only its front block: every other swept owner kept its mass
            boolean arenaUntouched = postDrill.remainingMass() - postDrill.frontMass()
                    == sweepFinal.remainingMass() - sweepFinal.frontMass();
            if (!proof.valid() || !arenaUntouched) {
                failDrill(minecraft, "proof", tick);
                return;
            }
            stopDrillDiagnostic("runtime_drill_complete");
            LOGGER.info("{} drill-correctness-pass front={} back={}", PREFIX, endServer.front(), endServer.back());
            scheduleDetachedSetup(minecraft);
            enter(Phase.WAIT_DETACHED_BASELINE, tick);
        }

        private static void failDrill(Minecraft minecraft, String reason, long tick) {
            stopDrillDiagnostic("runtime_drill_failure_" + reason);
            fail(minecraft, "straight drill failed: " + reason, tick);
        }

        private static void stopDrillDiagnostic(String reason) {
            // A second stop for the same session is skipped.
            if (!drillDiagnosticActive) return;
            drillDiagnosticActive = false;
            Object path = DrillDiagnosticBridge.stop(reason);
            LOGGER.info("{} drill-diagnostic-stop path={} reason={}", PREFIX, path, reason);
        }

        // ---- detached fixture: one exact cut under a neck drops the part below onto a landing pad ----

        /** A 4x4 Stone slab whose middle carries the neck above the source. */
        private static Set<BlockPos> detachedScaffold(BlockPos source) {
            // The slab sits one block above the source, spanning dx -1..2 and dz -2..1, so it lies
            // over the source column.
            Set<BlockPos> result = new LinkedHashSet<>();
            for (int dx = -1; dx <= 2; dx++) {
                for (int dz = -2; dz <= 1; dz++) {
                    result.add(source.offset(dx, 1, dz));
                }
            }
            // Guards the loop bounds: 4 x 4 distinct offsets make 16 positions.
            if (result.size() != 16) throw new IllegalStateException("scaffold is not 16 blocks");
            return result;
        }

        private static Set<BlockPos> landingPadPositions(BlockPos source) {
            // A 7 x 7 Stone square, DETACHED_LANDING_PAD_DROP blocks below the source and centred
            // on its column.
            Set<BlockPos> result = new LinkedHashSet<>();
            for (int dx = -DETACHED_LANDING_PAD_RADIUS; dx <= DETACHED_LANDING_PAD_RADIUS; dx++) {
                for (int dz = -DETACHED_LANDING_PAD_RADIUS; dz <= DETACHED_LANDING_PAD_RADIUS; dz++) {
                    result.add(source.offset(dx, -DETACHED_LANDING_PAD_DROP, dz));
                }
            }
            return result;
        }

        /**
         * Every block the fixture sets: scaffold, a mixed Dirt/Stone/Grass halo with the south side open,
         * an air shaft down to the landing pad, the viewing ledge south of it, and the source as Dirt.
         */
        private static Map<BlockPos, BlockState> detachedPlan(BlockPos source) {
            // The 3 x 3 air shaft is laid first, eight layers deep down to the pad. Later puts
            // replace values at the same keys, so the halo blocks beside the source and the source
            // itself end up solid while the rest of the shaft stays air.
            Map<BlockPos, BlockState> plan = new LinkedHashMap<>();
            for (int dy = -DETACHED_LANDING_PAD_DROP + 1; dy <= 0; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        plan.put(source.offset(dx, dy, dz), Blocks.AIR.defaultBlockState());
                    }
                }
            }
            for (BlockPos pos : detachedScaffold(source)) plan.put(pos, Blocks.STONE.defaultBlockState());
            for (BlockPos pos : landingPadPositions(source)) plan.put(pos, Blocks.STONE.defaultBlockState());
            plan.put(source.west(), Blocks.DIRT.defaultBlockState());
            plan.put(source.north(), Blocks.STONE.defaultBlockState());
            plan.put(source.east(), Blocks.GRASS_BLOCK.defaultBlockState());
            // Viewing ledge two blocks south: Stone to stand on at y - 2 with two air blocks above
            // it, where scheduleDetachedSetup puts the player.
            plan.put(source.offset(0, -2, 2), Blocks.STONE.defaultBlockState());
            plan.put(source.offset(0, -1, 2), Blocks.AIR.defaultBlockState());
            plan.put(source.offset(0, 0, 2), Blocks.AIR.defaultBlockState());
            // The source goes in last as plain Dirt; the neck carrier is installed over it later.
            plan.put(source, Blocks.DIRT.defaultBlockState());
            return plan;
        }

        private static List<OriginalBlock> snapshotOriginalBlocks(Level world, Set<BlockPos> mutated) {
            List<OriginalBlock> originals = new ArrayList<>();
            // immutable() keeps a mutable position passed in from shifting the stored originals.
            for (BlockPos pos : mutated) originals.add(new OriginalBlock(pos.immutable(), world.getBlockState(pos)));
            return List.copyOf(originals);
        }

        private static void restoreDetachedFixture(ServerLevel world, DetachedArena arena) {
            for (OriginalBlock original : arena.originalBlocks()) {
                // The block entity is removed first so a carrier at the position does not survive
                // the old state being put back.
                world.removeBlockEntity(original.pos());
                world.setBlock(original.pos(), original.state(), Block.UPDATE_ALL);
            }
        }

        private static boolean matchesOriginalBlocks(Level world, List<OriginalBlock> originals) {
            for (OriginalBlock original : originals) {
                // Identity comparison works because block states are shared instances.
                if (world.getBlockState(original.pos()) != original.state()) return false;
            }
            return true;
        }

        private static boolean hasExpectedDetachedBaseline(Level world, DetachedArena arena) {
            for (Map.Entry<BlockPos, BlockState> planned : detachedPlan(arena.source()).entrySet()) {
                if (world.getBlockState(planned.getKey()) != planned.getValue()) return false;
            }
            return world.getBlockEntity(arena.source()) == null;
        }

        /** Everything but the source (and the placement support once the run sets it) is as planned. */
        private static boolean hasExpectedDetachedExterior(Level world, DetachedArena arena, boolean postCut) {
            BlockPos source = arena.source();
            for (Map.Entry<BlockPos, BlockState> planned : detachedPlan(source).entrySet()) {
                BlockPos pos = planned.getKey();
                // The source changes with the cut and the placements, and its south neighbour may
                // become Stone when placeDirtAtSource needs support, so both are skipped.
                if (pos.equals(source) || pos.equals(source.south())) continue;
                if (world.getBlockState(pos) != planned.getValue()) return false;
            }
            // After the cut the source must also be air with no block entity; before it, only the
            // exterior counts.
            return !postCut || world.getBlockState(source).isAir() && world.getBlockEntity(source) == null;
        }

        private static boolean hasExpectedDetachedCarrier(Level world, BlockPos source) {
            // Reads the neck through the same drillSnapshot used for drill targets, so it works on
            // either side's level.
            DrillSnapshot neck = DetachedBridge.inspectDetachedNeck(world, source);
            return neck.carrier() && neck.visible() && neck.stored()
                    && neck.mass() == EXPECTED_FIXTURE_INITIAL_MASS
                    && neck.revision() == EXPECTED_FIXTURE_REVISION
                    && neck.fingerprint() == EXPECTED_FIXTURE_FINGERPRINT;
        }

        private static int expectedDetachedNodeCount() {
            return EXPECTED_FIXTURE_DETACHED_NODES;
        }

        private static void scheduleDetachedSetup(Minecraft minecraft) {
            // 24 blocks east and 4 up from the front, away from the chamber.
            final BlockPos source = frontTarget.offset(24, 4, 0);
            detachedBaselineSetupComplete = false;
            detachedServerBaselineVerified = false;
            detachedCarrierInstalled = false;
            detachedCarrierRequested = false;
            detachedPreparedAimStableTick = Long.MAX_VALUE;
            // Sections of the source and of the pad, which the cut and the falling body affect.
            detachedMeshSections = sectionsOf(List.of(source, source.below(DETACHED_LANDING_PAD_DROP)));
            detachedAimTarget = exactFixtureAim(source);
            runOnServer(minecraft, (server, player) -> {
                ServerLevel world = player.serverLevel();
                Map<BlockPos, BlockState> plan = detachedPlan(source);
                Set<BlockPos> mutated = plan.keySet();
                // Originals are read before any write and published before the writes start, so
                // every restore path can undo a partial build.
                DetachedArena prepared = new DetachedArena(source, snapshotOriginalBlocks(world, mutated));
                ServerLevel preparedWorld = world;
                detachedArena = prepared;
                try {
                    // Each planned position loses its block entity before the new state is set.
                    for (Map.Entry<BlockPos, BlockState> planned : plan.entrySet()) {
                        world.removeBlockEntity(planned.getKey());
                        world.setBlock(planned.getKey(), planned.getValue(), Block.UPDATE_ALL);
                    }
                    Bridge.applySkillSnapshot(player, benchmarkSkillSnapshot);
                    player.setItemSlot(EquipmentSlot.MAINHAND, pickaxeSmokeBaselineShovel.copy());
                    // Stands the player on the ledge two blocks south, x aligned with the hit's x
                    // offset, facing north toward the source's south face.
                    player.teleportTo(world, source.getX() + EXPECTED_FIXTURE_HIT_X, source.getY() - 1.0,
                            source.getZ() + 2.2, 180.0f, 0.0f);
                    player.setDeltaMovement(Vec3.ZERO);
                    player.fallDistance = 0.0f;
                    // The server checks the plan right after writing; waitDetachedBaseline repeats
                    // the same check on the client.
                    detachedServerBaselineVerified = hasExpectedDetachedBaseline(world, prepared);
                    detachedBaselineSetupComplete = true;
                } catch (RuntimeException failure) {
                    // Undo, then rethrow: runOnServer records the failure and the next tick fails
                    // the run.
                    restoreDetachedFixture(preparedWorld, prepared);
                    detachedArena = null;
                    throw failure;
                }
            }, minecraft.player.getUUID());
        }

        private static void waitDetachedBaseline(Minecraft minecraft, long tick) {
            DetachedArena current = detachedArena;
            if (!detachedBaselineSetupComplete || current == null) {
                if (timedOut(tick, SETUP_TIMEOUT_TICKS)) fail(minecraft, "detached setup timed out", tick);
                return;
            }
            if (!detachedServerBaselineVerified || !hasExpectedDetachedBaseline(minecraft.level, current)) {
                if (timedOut(tick, SETUP_TIMEOUT_TICKS)) fail(minecraft, "detached baseline differs", tick);
                return;
            }
            // Clears the ACK so the cut's expected XP comes from a reading taken after setup
            // reapplied the benchmark skills.
            latestAck = null;
            requestAck(minecraft);
            scheduleDetachedCarrierInstall(minecraft);
            enter(Phase.WAIT_DETACHED_CARRIER, tick);
        }

        private static void scheduleDetachedCarrierInstall(Minecraft minecraft) {
            if (detachedCarrierRequested) return;
            detachedCarrierRequested = true;
            final BlockPos source = detachedArena.source();
            runOnServer(minecraft, (server, player) -> {
                ServerLevel world = player.serverLevel();
                // objanim writes the neck carrier; the server then checks its mass, revision and
                // fingerprint, and a mismatch fails the run through runOnServer.
                DetachedBridge.installNeckCarrier(world, source);
                if (!hasExpectedDetachedCarrier(world, source)) {
                    throw new IllegalStateException("detached carrier differs from the fixture: "
                            + DetachedBridge.inspectDetachedNeck(world, source));
                }
                detachedCarrierInstalled = true;
            }, minecraft.player.getUUID());
        }

        private static void waitDetachedCarrier(Minecraft minecraft, long tick) {
            BlockPos source = detachedArena.source();
            MeshRevisionSnapshot mesh = Bridge.meshRevisionSnapshot(detachedMeshSections);
            // Ready means the carrier matches on the client too, sync is idle, no rebuild is
            // queued for the two sections, every section is rendered and a fresh ACK exists.
            boolean ready = detachedCarrierInstalled && hasExpectedDetachedCarrier(minecraft.level, source)
                    && Bridge.clientSculptSyncIdle() && mesh.locallyIdle()
                    && minecraft.levelRenderer.hasRenderedAllSections() && latestAck != null;
            if (!ready) {
                detachedPreparedAimStableTick = Long.MAX_VALUE;
                if (timedOut(tick, SETUP_TIMEOUT_TICKS)) fail(minecraft, "detached carrier did not settle", tick);
                return;
            }
            // Aim on the first ready tick and dispatch no earlier than the next.
            if (detachedPreparedAimStableTick == Long.MAX_VALUE) {
                aimAt(minecraft, detachedAimTarget);
                detachedPreparedAimStableTick = tick;
                return;
            }
            if (tick <= detachedPreparedAimStableTick) return;
            // The mesh as it stood before the cut; the post-cut drain requires it to advance.
            detachedLastMesh = mesh;
            enter(Phase.DETACHED_CUT, tick);
        }

        private static boolean matchesDetachedFixtureWire(SculptWireTuple wire, BlockPos source) {
            // The face is looked up in Direction.values(), so an out-of-range ordinal throws and
            // fails the run.
            Direction face = Direction.values()[wire.faceOrdinal()];
            if (face != Direction.SOUTH || wire.ownerLong() != source.asLong()) return false;
            // Every float is compared by raw bits: the hit, a normal of (0, 0, 1) pointing out of
            // the south face, the radius and the strength.
            return wire.relativeHitXRawBits() == Float.floatToRawIntBits(EXPECTED_FIXTURE_HIT_X)
                    && wire.relativeHitYRawBits() == Float.floatToRawIntBits(EXPECTED_FIXTURE_HIT_Y)
                    && wire.relativeHitZRawBits() == Float.floatToRawIntBits(EXPECTED_FIXTURE_HIT_Z)
                    && wire.normalXRawBits() == Float.floatToRawIntBits(0.0f)
                    && wire.normalYRawBits() == Float.floatToRawIntBits(0.0f)
                    && wire.normalZRawBits() == Float.floatToRawIntBits(1.0f)
                    && wire.radiusRawBits() == Float.floatToRawIntBits(EXPECTED_FIXTURE_RADIUS)
                    && wire.strengthRawBits() == Float.floatToRawIntBits(EXPECTED_FIXTURE_DEPTH);
        }

        /**
         * True while no packet has been captured since the cut, since any new capture changes the
         * last sendSequence.
         */
        private static boolean detachedWireSequenceStillExact() {
            SculptWireTuple latest = Bridge.lastShovelWire();
            return latest != null && detachedWire != null && latest.sendSequence() == detachedWire.sendSequence();
        }

        /**
         * Text the diagnostic session carries. readMassProof parses it back with keyValues and
         * checks each key, so keys and formats here must stay in step with that check.
         */
        private static String detachedDiagnosticMetadata(BlockPos source) {
            return "source=" + source + ";sourceLong=" + source.asLong()
                    + ";initialMass=" + EXPECTED_FIXTURE_INITIAL_MASS
                    + ";fixtureRevision=" + EXPECTED_FIXTURE_REVISION
                    + ";fixtureFingerprint=" + Long.toUnsignedString(EXPECTED_FIXTURE_FINGERPRINT)
                    + ";diggingLevel=" + FIXED_DIGGING_LEVEL
                    + ";hitXBits=" + Float.floatToRawIntBits(EXPECTED_FIXTURE_HIT_X)
                    + ";hitYBits=" + Float.floatToRawIntBits(EXPECTED_FIXTURE_HIT_Y)
                    + ";hitZBits=" + Float.floatToRawIntBits(EXPECTED_FIXTURE_HIT_Z)
                    + ";normalXBits=" + Float.floatToRawIntBits(0.0f)
                    + ";normalYBits=" + Float.floatToRawIntBits(0.0f)
                    + ";normalZBits=" + Float.floatToRawIntBits(1.0f)
                    + ";radiusBits=" + Float.floatToRawIntBits(EXPECTED_FIXTURE_RADIUS)
                    + ";depthBits=" + Float.floatToRawIntBits(EXPECTED_FIXTURE_DEPTH)
                    + ";expectedRemoved=" + EXPECTED_FIXTURE_REMOVED_MASS
                    + ";expectedDetached=" + EXPECTED_FIXTURE_DETACHED_MASS
                    + ";expectedNodes=" + expectedDetachedNodeCount()
                    + ";mixedHalo=dirt,stone,grass";
        }

        private static void detachedCut(Minecraft minecraft, long tick) {
            BlockPos source = detachedArena.source();
            // On the first tick the diagnostic session opens before the dispatch, so it records
            // the packet's whole event chain; then exactly one packet is sent and its bits
            // checked.
            if (detachedDispatches == 0) {
                detachedDiagnosticSession = DrillDiagnosticBridge.start("runtime-detached-neck",
                        detachedDiagnosticMetadata(source));
                detachedDiagnosticActive = true;
                long expectedSendSequence = lastSendSequence + 1L;
                boolean sent = Bridge.trySculptOnce(true);
                detachedDispatches++;
                // Nano-time stamp taken at dispatch; the screenshot waits for a debris draw
                // stamped after it.
                detachedCutFrame = DetachedBridge.currentFrame();
                SculptWireTuple wire = Bridge.lastShovelWire();
                if (!sent || wire == null || !(wire.sendSequence() == expectedSendSequence)
                        || !matchesDetachedFixtureWire(wire, source)) {
                    fail(minecraft, "detached cut wire is not the fixture's exact SOUTH dispatch: " + wire, tick);
                    return;
                }
                lastSendSequence = wire.sendSequence();
                detachedWire = wire;
                detachedDiagnosticCorrelations.add(wire.correlation());
                // The expected XP is the fresh reading plus one step, whatever the XP was before.
                beginMutationAck(minecraft, MutationLane.DETACHED, latestAck.xp() + DIGGING_XP_PER_CHANGE, tick);
                return;
            }
            MutationAckDecision decision = pollMutationAck(minecraft, tick);
            if (decision == MutationAckDecision.INVALID) {
                fail(minecraft, "detached cut ACK invalid", tick);
            } else if (decision == MutationAckDecision.CHANGED) {
                // One dispatch and one correlation must precede the change; more means the cut was
                // not a single exact packet.
                if (detachedDispatches != 1 || detachedDiagnosticCorrelations.size() != 1) {
                    fail(minecraft, "detached neck took " + detachedDispatches + " dispatches", tick);
                    return;
                }
                detachedCutTick = tick;
                detachedServerSnapshot = null;
                enter(Phase.DETACHED_FALL, tick);
            }
        }

        private static void requestDetachedSnapshot(Minecraft minecraft) {
            // At most one snapshot read is outstanding; the flag is cleared in finally, so a throw
            // does not block later reads.
            if (detachedSnapshotInFlight) return;
            detachedSnapshotInFlight = true;
            final DetachedArena current = detachedArena;
            final BlockPos source = current.source();
            runOnServer(minecraft, (server, player) -> {
                try {
                    ServerLevel world = player.serverLevel();
                    BlockState state = world.getBlockState(source);
                    // The server tick stamps the snapshot, so detachedFall can skip readings from
                    // the cut's own tick or earlier.
                    detachedServerSnapshot = new DetachedSnapshot(server.getTickCount(), state.isAir(),
                            state.is(Blocks.DIRT), world.getBlockEntity(source) == null,
                            hasExpectedDetachedExterior(world, current, true),
                            DetachedBridge.findBody(world, fallVolume(source)));
                } finally {
                    detachedSnapshotInFlight = false;
                }
            }, minecraft.player.getUUID());
        }

        /**
         * From the top of the source block down to the pad's bottom face, and three blocks out on
         * x and z, enclosing the shaft and the pad's footprint.
         */
        private static AABB fallVolume(BlockPos source) {
            return new AABB(source).inflate(DETACHED_LANDING_PAD_RADIUS, 0.0, DETACHED_LANDING_PAD_RADIUS)
                    .expandTowards(0.0, -DETACHED_LANDING_PAD_DROP, 0.0);
        }

        /**
         * Each tick compares a fresh server snapshot with the client's view of the source and
         * body. It pins the body's identity, counts downward motion, has a Dirt placement refused
         * while the body covers the source and accepted once it has left, and passes when the body
         * rests on the pad with every witness counted.
         */
        private static void detachedFall(Minecraft minecraft, long tick) {
            if (timedOut(tick, DETACHED_FALL_TIMEOUT_TICKS)) {
                fail(minecraft, "detached body did not fall, clear the source and settle", tick);
                return;
            }
            requestDetachedSnapshot(minecraft);
            DetachedSnapshot snapshot = detachedServerSnapshot;
            // Only readings taken after the cut tick count.
            if (snapshot == null || snapshot.serverTick() <= detachedCutTick) return;
            DetachedArena current = detachedArena;
            BlockPos source = current.source();
            BlockState clientState = minecraft.level.getBlockState(source);
            // The client checks the post-cut source only while its source is not Dirt; once the
            // accepted placement has made it Dirt again, only the exterior is compared.
            DetachedSnapshot clientSnapshot = new DetachedSnapshot(snapshot.serverTick(), clientState.isAir(),
                    clientState.is(Blocks.DIRT), minecraft.level.getBlockEntity(source) == null,
                    hasExpectedDetachedExterior(minecraft.level, current, !clientState.is(Blocks.DIRT)),
                    DetachedBridge.findBody(minecraft.level, fallVolume(source)));
            if (!detachedWireSequenceStillExact()) {
                fail(minecraft, "a second sculpt packet was sent during the detached run", tick);
                return;
            }
            DebrisBody liveBody = snapshot.body();
            // The first body seen must carry the fixture's 60 solid nodes; it becomes the identity
            // later sightings are held to.
            if (liveBody != null && detachedServerPayload == null) {
                if (!hasExpectedDetachedPayload(liveBody)) {
                    fail(minecraft, "detached payload differs from the fixture: " + liveBody, tick);
                    return;
                }
                detachedServerPayload = liveBody;
            }
            advanceDetachedPostCutDrain(minecraft, snapshot, clientSnapshot);
            if (liveBody != null && !sameServerPayload(liveBody)) {
                fail(minecraft, "detached body changed identity", tick);
                return;
            }
            // Counts ticks on which the box bottom dropped; two such ticks show the body falling
            // rather than resting at the source.
            if (liveBody != null && !Double.isNaN(detachedLastBodyMinY) && liveBody.bounds().minY < detachedLastBodyMinY) {
                detachedAabbDownwardSamples++;
            }
            if (liveBody != null) detachedLastBodyMinY = liveBody.bounds().minY;

            // Occupied source: the server must refuse Dirt there while the body blocks building
            if (liveBody != null && liveBody.blocksBuilding() && liveBody.sourcePlacementObstructed()) {
                detachedSourcePlacementBlockedSeen = true;
                // The refused placement is attempted once; issueDetachedOccupiedPlacementOnServer
                // checks its result.
                if (!detachedOccupiedPlacementSetupRequested) {
                    scheduleDetachedOccupiedPlaceSetup(minecraft);
                }
            }
            // Each counted air snapshot must be newer than the placement attempt and than the last
            // counted one, so two counts need two distinct later server ticks.
            if (detachedOccupiedPlacementObserved && snapshot.sourceAir() && clientSnapshot.sourceAir()
                    && snapshot.serverTick() > detachedOccupiedPlacementIssuedTick
                    && snapshot.serverTick() > detachedOccupiedPlacementLastAirSnapshotTick) {
                detachedOccupiedPlacementAirSnapshots++;
                detachedOccupiedPlacementLastAirSnapshotTick = snapshot.serverTick();
            }
            // Once the falling body has left the source, the same placement must succeed
            if (!detachedPlacementRequested && validOccupiedPlacementWitness() && liveBody != null
                    && !liveBody.sourcePlacementObstructed() && detachedAabbDownwardSamples >= 2) {
                detachedPlacementRequested = true;
                scheduleDetachedPositivePlacement(minecraft);
            }
            // The same rule for Dirt after the accepted placement: two distinct server ticks after
            // it was issued.
            if (validPositivePlacementWitness() && snapshot.sourceDirt() && clientSnapshot.sourceDirt()
                    && snapshot.serverTick() > detachedPlacementIssuedTick
                    && snapshot.serverTick() > detachedPlacementLastDirtSnapshotTick) {
                detachedPlacementDirtSnapshots++;
                detachedPlacementLastDirtSnapshotTick = snapshot.serverTick();
            }
            DebrisBody body = liveBody;
            // Settled means objanim reports exact OBB support and exact collision; landing also
            // needs the pad position check.
            boolean settled = body != null && body.exactObbSupport() && body.exactCollision();
            boolean landedOnControlledPad = settled && body.restsOnLandingPad(source);
            // Passing needs all of these: landed on the pad, post-cut drain done, two downward
            // samples, two air snapshots after the refusal and two Dirt snapshots after the
            // accepted placement.
            if (landedOnControlledPad && detachedPostCutDrained && detachedAabbDownwardSamples >= 2
                    && detachedOccupiedPlacementAirSnapshots >= 2 && detachedPlacementDirtSnapshots >= 2) {
                LOGGER.info("{} detached-fall-pass blockedWhileOccupied=true placedAfterExit=true body={} landed={}",
                        PREFIX, body.uuid(), body.bounds());
                enter(Phase.WAIT_DETACHED_SCREENSHOT, tick);
            }
        }

        private static boolean hasExpectedDetachedPayload(DebrisBody body) {
            return body.solidNodeCount() == expectedDetachedNodeCount();
        }

        /**
         * Same payload revision and fingerprint, and the same entity UUID as the first server
         * sighting.
         */
        private static boolean sameServerPayload(DebrisBody body) {
            return samePayloadIdentity(body) && body.uuid().equals(detachedServerPayload.uuid());
        }

        /**
         * Identity without the UUID; the client-side body check uses only this.
         */
        private static boolean samePayloadIdentity(DebrisBody body) {
            return body != null && detachedServerPayload != null
                    && body.payloadRevision() == detachedServerPayload.payloadRevision()
                    && body.payloadFingerprint() == detachedServerPayload.payloadFingerprint();
        }

        /** After the cut: no carrier entity left at the source, exterior intact on both sides, sync and mesh at rest. */
        private static void advanceDetachedPostCutDrain(Minecraft minecraft, DetachedSnapshot snapshot,
                                                        DetachedSnapshot clientSnapshot) {
            // Once drained, the result is latched and not evaluated again.
            if (detachedPostCutDrained) return;
            boolean postCutExteriorIntact = snapshot.postCutExteriorIntact();
            // Exterior sightings are latched per side, since each side may see the intact exterior
            // on a different tick.
            if (postCutExteriorIntact) detachedPostCutExteriorServerSeen = true;
            if (clientSnapshot.postCutExteriorIntact()) detachedPostCutExteriorClientSeen = true;
            MeshRevisionSnapshot mesh = Bridge.meshRevisionSnapshot(detachedMeshSections);
            boolean quiet = snapshot.sourceBlockEntityAbsent() && clientSnapshot.sourceBlockEntityAbsent()
                    && detachedPostCutExteriorServerSeen && detachedPostCutExteriorClientSeen
                    && Bridge.clientSculptSyncIdle() && mesh.advancedFrom(detachedLastMesh) && mesh.locallyIdle();
            detachedPostCutQuietTicks = quiet ? detachedPostCutQuietTicks + 1 : 0;
            detachedPostCutDrained = detachedPostCutQuietTicks >= SCULPT_DRAIN_QUIET_TICKS;
        }

        private static boolean validOccupiedPlacementWitness() {
            // The refused placement counts only if it saw the pinned body and the source then
            // stayed air on two later ticks.
            DebrisBody body = detachedOccupiedPlacementBody;
            return detachedSourcePlacementBlockedSeen && detachedOccupiedPlacementObserved && body != null
                    && sameServerPayload(body) && detachedOccupiedPlacementAirSnapshots >= 2;
        }

        private static boolean validPositivePlacementWitness() {
            PositivePlacementWitness witness = detachedPlacementWitness;
            if (witness == null) return false;
            DebrisBody liveBody = witness.liveBody();
            // consumesAction means the use was accepted. The source must hold Dirt while the same
            // body still exists with exact collision and blocks building, yet no longer covers the
            // source.
            return witness.result().consumesAction() && witness.sourceDirtAfter() && liveBody != null
                    && sameServerPayload(liveBody) && liveBody.exactCollision() && liveBody.blocksBuilding()
                    && !liveBody.sourcePlacementObstructed();
        }

        private static InteractionResult placeDirtAtSource(ServerPlayer player, ServerLevel world, BlockPos source) {
            BlockPos placementSupport = source.south();
            // Placing Dirt needs a block to click. Stone is put south of the source when that spot
            // is air, and a click on its north face places into the source.
            if (world.getBlockState(placementSupport).isAir()) {
                world.setBlock(placementSupport, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            }
            BlockPos support = placementSupport;
            // Hit at the centre of the north face, the block centre minus half a block on z.
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(support).add(0.0, 0.0, -0.5),
                    Direction.NORTH, support, false);
            ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
            // Goes through the server game mode's normal item use, so the usual placement checks,
            // entity obstruction included, apply.
            return player.gameMode.useItemOn(player, world, stack, InteractionHand.MAIN_HAND, hit);
        }

        private static void scheduleDetachedOccupiedPlaceSetup(Minecraft minecraft) {
            detachedOccupiedPlacementSetupRequested = true;
            final BlockPos source = detachedArena.source();
            runOnServer(minecraft, (server, player) -> {
                // The main hand becomes Dirt for the placement; RESTORE later puts the original
                // item back.
                player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIRT));
                issueDetachedOccupiedPlacementOnServer(server, player, source);
            }, minecraft.player.getUUID());
        }

        private static void issueDetachedOccupiedPlacementOnServer(MinecraftServer server, ServerPlayer player,
                                                                   BlockPos source) {
            ServerLevel world = player.serverLevel();
            DebrisBody body = DetachedBridge.findBody(world, fallVolume(source));
            // The body must still cover the source when the use is issued; otherwise a refusal
            // would show nothing about obstruction.
            if (body == null || !body.blocksBuilding() || !body.sourcePlacementObstructed()) {
                throw new IllegalStateException("body no longer occupies the source when placing");
            }
            detachedOccupiedPlacementIssuedTick = server.getTickCount();
            InteractionResult result = placeDirtAtSource(player, world, source);
            // Only an explicit FAIL with the source still air counts as refused.
            if (result != InteractionResult.FAIL || !world.getBlockState(source).isAir()) {
                throw new IllegalStateException("Dirt placement into the occupied source was not refused: " + result);
            }
            detachedOccupiedPlacementBody = body;
            detachedOccupiedPlacementObserved = true;
        }

        private static void scheduleDetachedPositivePlacement(Minecraft minecraft) {
            // Posted with server.execute rather than runOnServer; failures still land in
            // serverFailure for the next client tick.
            final MinecraftServer server = minecraft.getSingleplayerServer();
            final UUID playerId = minecraft.player.getUUID();
            final BlockPos source = detachedArena.source();
            server.execute(() -> {
                try {
                    ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    if (player == null) throw new IllegalStateException("server player missing");
                    player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIRT));
                    issueDetachedPositivePlacementOnServer(server, player, source);
                } catch (Throwable failure) {
                    serverFailure = failure.toString();
                }
            });
        }

        private static void issueDetachedPositivePlacementOnServer(MinecraftServer server, ServerPlayer player,
                                                                   BlockPos source) {
            ServerLevel world = player.serverLevel();
            DebrisBody liveBody = DetachedBridge.findBody(world, fallVolume(source));
            // The issue tick decides which later snapshots count as Dirt sightings.
            detachedPlacementIssuedTick = server.getTickCount();
            InteractionResult result = placeDirtAtSource(player, world, source);
            boolean sourceDirtAfter = world.getBlockState(source).is(Blocks.DIRT);
            detachedPlacementWitness = new PositivePlacementWitness(server.getTickCount(), result, sourceDirtAfter, liveBody);
        }

        private static void scheduleDetachedCleanup(Minecraft minecraft) {
            detachedCleanupRequested = true;
            detachedCleanupApplied = false;
            // Wakes the body first, which must still exist, then puts back every block the fixture
            // wrote.
            runOnServer(minecraft, (server, player) -> {
                ServerLevel world = player.serverLevel();
                DetachedArena current = detachedArena;
                wakeRetainedDetachedBody(world, current, true);
                restoreDetachedFixture(world, current);
                detachedCleanupApplied = true;
            }, minecraft.player.getUUID());
        }

        private static void wakeRetainedDetachedBody(ServerLevel world, DetachedArena current, boolean required) {
            // Takes the first debris entity in the fall volume. required is true during the
            // fixture restore and false on the RESTORE path, where the body may be gone.
            Entity target = DetachedBridge.findEntity(world, fallVolume(current.source()));
            if (target == null) {
                if (required) throw new IllegalStateException("retained detached body missing at cleanup");
                return;
            }
            DetachedBridge.wakeVolumetric(target);
        }

        private static void scheduleDetachedCleanupWakeVerification(Minecraft minecraft) {
            detachedCleanupVerificationRequested = true;
            final BlockPos source = detachedArena.source();
            // Searches eight blocks further up and down than the fall volume. If the body is not
            // yet awake the request flag is cleared, so waitDetachedCleanup asks again on the next
            // tick.
            runOnServer(minecraft, (server, player) -> {
                DebrisBody body = DetachedBridge.findBody(player.serverLevel(), fallVolume(source).inflate(0.0, 8.0, 0.0));
                if (isRetainedServerAwakePhysicalBody(body)) {
                    detachedCleanupBodyAwake = true;
                } else {
                    detachedCleanupVerificationRequested = false;
                }
            }, minecraft.player.getUUID());
        }

        private static boolean isRetainedServerAwakePhysicalBody(DebrisBody body) {
            // Server side: same payload and UUID as pinned, exact collision, blocks building,
            // neither suspended, asleep nor invisible, with its box centred on it within half a
            // block.
            return body != null && sameServerPayload(body) && body.exactCollision() && body.blocksBuilding()
                    && !body.suspended() && !body.sleeping() && !body.invisible()
                    && body.boundsCenteredOnEntity(0.5);
        }

        private static boolean isRetainedClientAwakePhysicalBody(DebrisBody body) {
            // On the client the retained body needs the same payload revision and fingerprint,
            // exact collision, visibility and a box centred within half a block.
            return body != null && samePayloadIdentity(body) && body.exactCollision() && !body.invisible()
                    && body.boundsCenteredOnEntity(0.5);
        }

        // ---- proof on screen, drain, cleanup, then the diagnostic's own account of the cut ----

        private static void waitDetachedScreenshot(Minecraft minecraft, long tick) {
            if (timedOut(tick, SETUP_TIMEOUT_TICKS)) {
                fail(minecraft, "detached screenshot or render witness missing", tick);
                return;
            }
            DetachedSnapshot snapshot = detachedServerSnapshot;
            DebrisBody body = snapshot == null ? null : snapshot.body();
            // Before the shot, the client must have drawn this body's mesh after the cut, carrying
            // the payload's revision.
            if (!screenshotRequested) {
                if (body == null) return;
                RenderWitness witness = DetachedBridge.renderWitness(body);
                if (witness == null || !witness.sawMeshDrawAfter(detachedCutFrame)
                        || !witness.meshStateMatches(body.payloadRevision())) return;
                // Looks down the shaft, halfway to the pad, to frame the body.
                aimAt(minecraft, detachedAimTarget.add(0.0, -DETACHED_LANDING_PAD_DROP * 0.5, 0.0));
                screenshotRequested = true;
                screenshotComplete = false;
                screenshotSucceeded = false;
                screenshotFailure = "";
                // Screenshot.grab reports through a text component; success is judged by the
                // message naming the file.
                Screenshot.grab(minecraft.gameDirectory, screenshotName("detached-proof"),
                        minecraft.getMainRenderTarget(), message -> {
                            screenshotSucceeded = !message.getString().isEmpty()
                                    && message.getString().contains(screenshotName("detached-proof"));
                            if (!screenshotSucceeded) screenshotFailure = message.getString();
                            screenshotComplete = true;
                        });
                return;
            }
            if (!screenshotComplete) return;
            if (!screenshotSucceeded) {
                fail(minecraft, "detached screenshot failed: " + screenshotFailure, tick);
                return;
            }
            detachedPlacementDrainQuietTicks = 0;
            detachedLastMesh = null;
            enter(Phase.DETACHED_PLACEMENT_DRAIN, tick);
        }

        private static String screenshotName(String label) {
            return "vrrw-surface-sculpt-" + label + ".png";
        }

        private static void advanceDetachedPlacementDrain(Minecraft minecraft, long tick) {
            MeshRevisionSnapshot mesh = Bridge.meshRevisionSnapshot(detachedMeshSections);
            // Five ticks with sync idle, no queued rebuilds and unchanged revisions for the source
            // and pad sections; detachedLastMesh was nulled, so the first tick never counts.
            boolean quiet = Bridge.clientSculptSyncIdle() && mesh.locallyIdle() && mesh.sameRevisions(detachedLastMesh)
                    && minecraft.levelRenderer.hasRenderedAllSections();
            detachedLastMesh = mesh;
            detachedPlacementDrainQuietTicks = quiet ? detachedPlacementDrainQuietTicks + 1 : 0;
            if (detachedPlacementDrainQuietTicks < SCULPT_DRAIN_QUIET_TICKS) {
                if (timedOut(tick, DRAIN_TIMEOUT_TICKS)) fail(minecraft, "placement drain did not settle", tick);
                return;
            }
            scheduleDetachedCleanup(minecraft);
            enter(Phase.WAIT_DETACHED_CLEANUP, tick);
        }

        private static void waitDetachedCleanup(Minecraft minecraft, long tick) {
            if (timedOut(tick, SETUP_TIMEOUT_TICKS)) {
                fail(minecraft, "detached cleanup did not complete", tick);
                return;
            }
            DetachedArena current = detachedArena;
            if (!detachedCleanupApplied) return;
            // The server must first confirm that the woken body is awake; the check is requested
            // again whenever the previous one came back negative.
            if (!detachedCleanupBodyAwake) {
                if (!detachedCleanupVerificationRequested) scheduleDetachedCleanupWakeVerification(minecraft);
                return;
            }
            DebrisBody retainedBody = DetachedBridge.findBody(minecraft.level,
                    fallVolume(current.source()).inflate(0.0, 8.0, 0.0));
            // The client must see the same body awake and every original block back before the
            // diagnostic session closes.
            if (!isRetainedClientAwakePhysicalBody(retainedBody)
                    || !matchesOriginalBlocks(minecraft.level, current.originalBlocks())) return;
            // readMassProof requires this exact reason text in the session's end record.
            DrillDiagnosticBridge.stop("runtime_detached_settled");
            detachedDiagnosticActive = false;
            detachedDiagnosticFinishTick = tick;
            detachedMassProof = null;
            LOGGER.info("{} detached-cleanup-pass restored={} blocks", PREFIX, current.originalBlocks().size());
            enter(Phase.WAIT_DETACHED_DIAGNOSTIC, tick);
        }

        private static void waitDetachedDiagnostic(Minecraft minecraft, long tick) {
            // The export path is polled without waiting; once it exists, parsing runs on a pool
            // thread so file reading does not stall frames.
            if (detachedMassProof == null) {
                Path export = DrillDiagnosticBridge.pollLastExport();
                if (export == null) {
                    if (tick - detachedDiagnosticFinishTick >= DETACHED_DIAGNOSTIC_TIMEOUT_TICKS) {
                        fail(minecraft, "detached diagnostic export did not arrive", tick);
                    }
                    return;
                }
                final long session = detachedDiagnosticSession;
                final BlockPos source = detachedArena.source();
                final Set<Long> correlations = Set.copyOf(detachedDiagnosticCorrelations);
                // The same path is passed as capture and manifest, so readMassProof reads the file
                // once.
                detachedMassProof = CompletableFuture.supplyAsync(() -> DetachedBridge.readMassProof(
                        export, export, session, source, EXPECTED_FIXTURE_INITIAL_MASS, correlations));
                return;
            }
            if (!detachedMassProof.isDone()) {
                if (tick - detachedDiagnosticFinishTick >= DETACHED_DIAGNOSTIC_TIMEOUT_TICKS) {
                    fail(minecraft, "detached diagnostic parsing did not finish", tick);
                }
                return;
            }
            MassProof proof;
            try {
                // join wraps a parse failure in a CompletionException, so the failure message
                // shows its cause.
                proof = detachedMassProof.join();
            } catch (RuntimeException failure) {
                fail(minecraft, "detached diagnostic rejected: " + failure.getCause(), tick);
                return;
            }
            // Exactly one correlation must reach the chain, and its removals must sum to the
            // fixture's 561.
            if (proof.removedMassUnits() != EXPECTED_FIXTURE_REMOVED_MASS || proof.correlationsSeen() != 1L) {
                fail(minecraft, "detached diagnostic mass " + proof, tick);
                return;
            }
            LOGGER.info("{} detached-pass removed={} detached={} droppedBulk={}", PREFIX, proof.removedMassUnits(),
                    EXPECTED_FIXTURE_DETACHED_MASS, proof.droppedBulk());
            // Nulled so RESTORE does not roll the fixture back a second time.
            detachedArena = null;
            scheduleRestore(minecraft, "finish_pass");
            enter(Phase.RESTORE, tick);
        }

        // ---- restoring the player, and the failure path ----

        private static void scheduleRestore(Minecraft minecraft, String reason) {
            restoreApplied = false;
            final Vec3 back = home;
            // On the server: wakes and removes any fixture still present, then gives back the
            // original hand, game mode and position. restoreApplied is set in finally, so a
            // failing restore still lets waitRestore finish.
            runOnServer(minecraft, (server, player) -> {
                try {
                    ServerLevel world = player.serverLevel();
                    DetachedArena current = detachedArena;
                    if (current != null) {
                        wakeRetainedDetachedBody(world, current, false);
                        restoreDetachedFixture(world, current);
                    }
                    player.setItemSlot(EquipmentSlot.MAINHAND, originalMainHand.copy());
                    GameType gameType = originalGameType;
                    if (gameType != null) player.setGameMode(gameType);
                    player.teleportTo(world, back.x, back.y, back.z, homeYaw, homePitch);
                    player.setDeltaMovement(Vec3.ZERO);
                    player.fallDistance = 0.0f;
                } finally {
                    restoreApplied = true;
                }
            }, minecraft.player.getUUID());
            // Skills are restored in a separate task, so they come back even if the task above
            // throws.
            scheduleEmergencySkillRestore(minecraft, reason);
        }

        private static void scheduleEmergencySkillRestore(Minecraft minecraft, String reason) {
            // Returns without acting when there is no original snapshot, server or player. On the
            // server a missing player is skipped and a failed apply is only logged.
            final SkillSnapshot original = originalSkillSnapshot;
            final MinecraftServer server = minecraft.getSingleplayerServer();
            if (original == null || server == null || minecraft.player == null) return;
            final UUID playerId = minecraft.player.getUUID();
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                if (player == null) return;
                try {
                    Bridge.applySkillSnapshot(player, originalSkillSnapshot);
                    LOGGER.info("{} skills restored ({})", PREFIX, reason);
                } catch (RuntimeException failure) {
                    LOGGER.error("{} skill restore failed ({}): {}", PREFIX, reason, failure.toString());
                }
            });
        }

        private static void waitRestore(Minecraft minecraft, long tick) {
            // Waits for the restore task, or at most the setup timeout; success needs both no
            // failure and an applied restore.
            if (!restoreApplied && !timedOut(tick, SETUP_TIMEOUT_TICKS)) return;
            finish(minecraft, !failed && restoreApplied, failed ? failureReason : "all phases passed", tick);
        }

        private static void fail(Minecraft minecraft, String reason, long tick) {
            // Logged every time, but only the first failure acts, so failures during RESTORE do
            // not start it again.
            LOGGER.error("{} FAIL phase={}: {}", PREFIX, phase, reason);
            if (failed) return;
            failed = true;
            failureReason = reason;
            SAMPLER.stop();
            // Drops the in-flight packet and any block breaking in progress, and closes both
            // diagnostic sessions.
            mutationPacketInFlight = false;
            if (minecraft.gameMode != null) minecraft.gameMode.stopDestroyBlock();
            stopDrillDiagnostic("runtime_drill_failure_" + phase.name().toLowerCase(Locale.ROOT));
            if (detachedDiagnosticActive) {
                detachedDiagnosticActive = false;
                DrillDiagnosticBridge.stop("runtime_detached_abort");
            }
            // With a server and a player the run goes through RESTORE; otherwise only the skills
            // are queued and the run finishes at once.
            if (minecraft.getSingleplayerServer() != null && minecraft.player != null) {
                scheduleRestore(minecraft, "fail_" + phase.name().toLowerCase(Locale.ROOT));
                enter(Phase.RESTORE, tick);
            } else {
                scheduleEmergencySkillRestore(minecraft, "fail_" + phase.name().toLowerCase(Locale.ROOT));
                finish(minecraft, false, reason, tick);
            }
        }

        private static void finish(Minecraft minecraft, boolean success, String reason, long tick) {
            // Turns off wire capture, ignoring failures, since objanim may already be gone.
            Bridge.disableShovelWireCaptureBestEffort();
            // RESTORE already queued the skill restore through scheduleRestore.
            if (phase != Phase.RESTORE) scheduleEmergencySkillRestore(minecraft, "finish_" + (success ? "pass" : "fail"));
            LOGGER.info("{} RESULT={} reason={} pickaxeSmoke={} sweepChanges={} drillChanges={} wireHash={} control={} sculpt={}",
                    PREFIX, success ? "PASS" : "FAIL", reason, pickaxeSmokeChangedAcks, sculptChangedAcks,
                    drillChangedAcks, Long.toHexString(wireHash), controlStats, sculptStats);
            SAMPLER.stop();
            phase = Phase.FINISHED;
            // Starts the STOP_DELAY_TICKS countdown that onFrame checks.
            phaseStartTick = tick;
        }

        // ---- helpers ----

        @FunctionalInterface
        private interface ServerTask {
            /**
             * A unit of server-thread work, given the server and the probe's player, looked up by
             * UUID.
             */
            void run(MinecraftServer server, ServerPlayer player);
        }

        private static void runOnServer(Minecraft minecraft, ServerTask task, UUID playerId) {
            // Looks the player up on the server thread when the task runs, so a player who has
            // left fails the task. Any Throwable is stored in serverFailure for the next client
            // tick.
            final MinecraftServer server = minecraft.getSingleplayerServer();
            if (server == null) {
                serverFailure = "integrated server missing";
                return;
            }
            serverActionInFlight = true;
            server.execute(() -> {
                try {
                    ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    if (player == null) throw new IllegalStateException("server player missing");
                    task.run(server, player);
                } catch (Throwable failure) {
                    serverFailure = failure.toString();
                } finally {
                    serverActionInFlight = false;
                }
            });
        }

        private static void requestAck(Minecraft minecraft) {
            // One reading at a time; callers poll every tick, and the flag is cleared in finally
            // even when the read throws.
            if (ackRequestInFlight) return;
            ackRequestInFlight = true;
            runOnServer(minecraft, (server, player) -> {
                try {
                    SkillSnapshot skills = Bridge.snapshotSkills(player);
                    // Stamped with the server tick, so the reading can be compared with the
                    // packet's send tick.
                    latestAck = new AckSnapshot(server.getTickCount(), skills.levelAt(diggingIndex), skills.xpAt(diggingIndex));
                } finally {
                    ackRequestInFlight = false;
                }
            }, minecraft.player.getUUID());
        }

        private static void beginMutationAck(Minecraft minecraft, MutationLane lane, int expectedXp, long tick) {
            // Arms the ACK check and asks for a reading at once; that reading counts only if its
            // server tick is later than the send tick.
            mutationLane = lane;
            mutationExpectedXp = expectedXp;
            mutationSentTick = tick;
            mutationPacketInFlight = true;
            requestAck(minecraft);
        }

        /** WAIT until a server snapshot newer than the packet shows the XP step; then pace the next packet from the ACK. */
        private static MutationAckDecision pollMutationAck(Minecraft minecraft, long tick) {
            AckSnapshot ack = latestAck;
            // A reading taken at or before the send tick cannot show the packet's effect, so a new
            // one is requested, and the packet turns INVALID after 100 ticks.
            if (ack == null || ack.serverTick() <= mutationSentTick) {
                requestAck(minecraft);
                return tick - mutationSentTick > MUTATION_ACK_TIMEOUT_TICKS ? MutationAckDecision.INVALID
                        : MutationAckDecision.WAIT;
            }
            MutationAckDecision decision = MutationAckRules.classify(ack.level(), ack.xp(), mutationExpectedXp,
                    FIXED_DIGGING_LEVEL, DIGGING_XP_PER_CHANGE);
            if (decision == MutationAckDecision.WAIT) {
                requestAck(minecraft);
                if (tick - mutationSentTick > MUTATION_ACK_TIMEOUT_TICKS) decision = MutationAckDecision.INVALID;
            }
            if (decision != MutationAckDecision.WAIT) {
                mutationPacketInFlight = false;
                // Example: an ACK read at server tick 1200, handled on client tick 1201, allows
                // the next packet at 1205.
                mutationNextSendTick = Math.max(tick, ack.serverTick())
                        + MUTATION_POST_ACK_COOLDOWN_TICKS;
            }
            if (decision == MutationAckDecision.INVALID) {
                LOGGER.error("{} {} ACK invalid: {} expected DIGGING L{} XP{}", PREFIX, mutationLane, ack,
                        FIXED_DIGGING_LEVEL, mutationExpectedXp);
            }
            return decision;
        }

        private static void aimAt(Minecraft minecraft, Vec3 target) {
            Vec3 eye = minecraft.player.getEyePosition();
            Vec3 d = target.subtract(eye);
            // Minecraft yaw is measured from +z, hence the 90-degree shift: a target due north (dx
            // 0, dz -1) gives -90 - 90 = -180, facing north.
            float yaw = (float) (Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0);
            // Pitch is positive when looking down, hence the negation: a target one block below at
            // a horizontal distance of one gives +45.
            float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
            minecraft.player.setYRot(yaw);
            minecraft.player.setYHeadRot(yaw);
            minecraft.player.setXRot(pitch);
            // The previous-tick rotations are set too, so nothing interpolates from the old
            // direction.
            minecraft.player.yRotO = yaw;
            minecraft.player.xRotO = pitch;
        }

        private static long[] sectionsOf(List<BlockPos> positions) {
            // A TreeSet both deduplicates and sorts, so the same positions yield the same array,
            // which sameRevisions relies on.
            Set<Long> sections = new java.util.TreeSet<>();
            for (BlockPos pos : positions) sections.add(SectionPos.asLong(pos));
            long[] result = new long[sections.size()];
            int i = 0;
            for (long section : sections) result[i++] = section;
            return result;
        }

        private static void enter(Phase next, long tick) {
            phase = next;
            phaseStartTick = tick;
        }

        private static boolean timedOut(long tick, long limit) {
            return tick - phaseStartTick >= limit;
        }

        private static double round1(double value) {
            // Rounds to one decimal: 201.26 gives 201.3.
            return Math.rint(value * 10.0) / 10.0;
        }
    }

    /** Frame times of one labelled sample; freezing ends the timed window before the drain, publishing reports it. */
    private static final class FrameSampler {
        /**
         * Frame durations in nanoseconds; the array doubles when full.
         */
        private long[] samples = new long[4096];
        private int count;
        private long previousFrame;
        private String label = "";
        private boolean running;
        private boolean frozen;

        private void start(String nextLabel, long now) {
            label = nextLabel;
            count = 0;
            previousFrame = now;
            running = true;
            frozen = false;
        }

        private void onFrame(long now) {
            // A stopped or frozen sampler ignores frames; after a gap the first frame only sets
            // the reference time.
            if (!running || frozen) return;
            if (previousFrame == 0L) {
                previousFrame = now;
                return;
            }
            long elapsed = now - previousFrame;
            previousFrame = now;
            // Zero or negative intervals from the clock are dropped.
            if (elapsed <= 0L) return;
            if (count == samples.length) samples = Arrays.copyOf(samples, samples.length << 1);
            samples[count++] = elapsed;
        }

        /**
         * Only the reference time is cleared; samples already taken are kept.
         */
        private void discontinuity() {
            previousFrame = 0L;
        }

        private void freeze(long now) {
            onFrame(now);
            frozen = true;
        }

        private SampleStats publish(Logger logger, String prefix, Minecraft minecraft) {
            // A sample with no frames returns null, which callers treat as NaN FPS.
            if (!running || count == 0) {
                logger.warn("{} sample={} had no frames", prefix, label);
                stop();
                return null;
            }
            long total = 0L;
            for (int i = 0; i < count; i++) total += samples[i];
            long[] sorted = Arrays.copyOf(samples, count);
            Arrays.sort(sorted);
            // Example: 250 frames give (250 + 99) / 100 = 3 worst frames, the slowest three after
            // sorting; the 1%-low FPS is 3 divided by their summed seconds.
            int worstCount = Math.max(1, (count + 99) / 100);
            long worst = 0L;
            for (int i = count - worstCount; i < count; i++) worst += sorted[i];
            // Average FPS is frames over total seconds: 250 frames over 1.0e9 ns gives 250.
            SampleStats stats = new SampleStats(label, count, 1_000_000_000.0 * count / total,
                    1_000_000_000.0 * worstCount / worst);
            logger.info("{} sample={} frames={} avg={} FPS 1%-low={} FPS mcFps={}", prefix, label, count,
                    Math.rint(stats.averageFps() * 10.0) / 10.0, Math.rint(stats.onePercentLowFps() * 10.0) / 10.0,
                    minecraft.getFps());
            stop();
            return stats;
        }

        private void stop() {
            running = false;
            frozen = false;
            count = 0;
            previousFrame = 0L;
            label = "";
        }
    }

    /**
     * objanim's client sculpting, skills and smooth-mesh state, by reflection. The names are objanim's
     * runtime-probe hooks; any missing one fails the run when first used.
     */
    private static final class Bridge {
        private static final String SCULPT_CLIENT = "com.bastegk.objanim.client.sculpt.ShovelSculptClient";
        private static final String SMOOTH_TERRAIN = "com.bastegk.objanim.client.sculpt.SmoothTerrainRenderer";
        private static final String SKILLS = "com.bastegk.objanim.common.skill.PlayerSkills";
        private static final String SKILL_TYPE = "com.bastegk.objanim.common.skill.SkillType";
        private static final String SCULPT_VOLUME = "com.bastegk.objanim.common.sculpt.SculptVolume";

        private static Class<?> volumeOwnerClass;
        private static Method getSculptVolume;
        private static Method volumeMass, volumeActive, volumeVisible, volumeStored, volumeRemainder,
                volumeRevision, volumeFingerprint;
        private static Method trySculptOnce, setShovelWireCapture, lastShovelWire, syncIdle;
        private static Method snapshotLevels, snapshotXp, snapshotXpRemainder, applyServerSnapshot;
        private static Method smoothTerrainManager, smoothMeshVersionOf;
        private static Field smoothTerrainPendingRebuilds;
        private static boolean resolved;

        private Bridge() {}

        private static synchronized void resolve() {
            // Synchronized because both the client thread and server tasks call in. resolved is
            // set last, so a lookup that failed part way is tried again, and throws again, on the
            // next call.
            if (resolved) return;
            try {
                ClassLoader loader = SurfaceSculptRuntimeProbe.class.getClassLoader();
                // Passing false only loads the classes without running their initialisers; public
                // methods are looked up, and one private field is opened.
                volumeOwnerClass = Class.forName("com.bastegk.objanim.common.sculpt.SculptVolumeOwner", false, loader);
                Class<?> volumeClass = Class.forName(SCULPT_VOLUME, false, loader);
                volumeMass = volumeClass.getMethod("mass");
                volumeActive = volumeClass.getMethod("active");
                volumeVisible = volumeClass.getMethod("visible");
                volumeStored = volumeClass.getMethod("stored");
                volumeRemainder = volumeClass.getMethod("remainder");
                volumeRevision = volumeClass.getMethod("revision");
                volumeFingerprint = volumeClass.getMethod("fingerprint");
                Class<?> client = Class.forName(SCULPT_CLIENT, false, loader);
                trySculptOnce = client.getMethod("trySculptOnce", boolean.class);
                setShovelWireCapture = client.getMethod("setShovelWireCaptureForRuntimeProbe", boolean.class);
                lastShovelWire = client.getMethod("lastShovelWireForRuntimeProbe");
                syncIdle = client.getMethod("isSculptSyncIdle");
                Class<?> skills = Class.forName(SKILLS, false, loader);
                snapshotLevels = skills.getMethod("snapshotLevels", Player.class);
                snapshotXp = skills.getMethod("snapshotXp", Player.class);
                snapshotXpRemainder = skills.getMethod("snapshotXpRemainder", Player.class);
                applyServerSnapshot = skills.getMethod("applyServerSnapshot", ServerPlayer.class,
                        int[].class, int[].class, float.class);
                Class<?> smooth = Class.forName(SMOOTH_TERRAIN, false, loader);
                smoothTerrainManager = smooth.getMethod("get");
                smoothMeshVersionOf = smooth.getMethod("meshVersionOf", long.class);
                // The private rebuild queue, read directly so taking a snapshot neither triggers
                // nor drains rebuilds.
                smoothTerrainPendingRebuilds = smooth.getDeclaredField("pendingRebuilds");
                smoothTerrainPendingRebuilds.setAccessible(true);
                getSculptVolume = volumeOwnerClass.getMethod("getSculptVolume");
                resolved = true;
            } catch (ReflectiveOperationException | LinkageError failure) {
                throw new IllegalStateException("objanim runtime bridge unavailable: " + failure, failure);
            }
        }

        /**
         * Any reflective failure, including an exception thrown inside objanim, becomes an
         * IllegalStateException naming the method.
         */
        static Object invoke(Method method, Object target, Object... args) {
            try {
                return method.invoke(target, args);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("objanim call " + method.getName() + " failed: " + failure, failure);
            }
        }

        /**
         * Looked up by name on each call; the ordinal indexes the skill arrays.
         */
        static int diggingIndex() {
            try {
                Class<?> type = Class.forName(SKILL_TYPE, false, SurfaceSculptRuntimeProbe.class.getClassLoader());
                return ((Enum<?>) type.getField("DIGGING").get(null)).ordinal();
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("objanim DIGGING skill unavailable: " + failure, failure);
            }
        }

        static SkillSnapshot snapshotSkills(Player player) {
            resolve();
            // Static methods, so the target is null; the float remainder arrives boxed.
            return new SkillSnapshot((int[]) invoke(snapshotLevels, null, player), (int[]) invoke(snapshotXp, null, player),
                    (Float) invoke(snapshotXpRemainder, null, player));
        }

        static void applySkillSnapshot(ServerPlayer player, SkillSnapshot snapshot) {
            resolve();
            // Copies are passed so objanim cannot alter the snapshot's arrays.
            invoke(applyServerSnapshot, null, player, snapshot.levelsCopy(), snapshot.xpCopy(), snapshot.xpRemainder());
        }

        static void setShovelWireCapture(boolean enabled) {
            resolve();
            invoke(setShovelWireCapture, null, enabled);
        }

        /**
         * Does not resolve: if capture was never switched on, the method handle is null and this
         * does nothing.
         */
        static void disableShovelWireCaptureBestEffort() {
            try {
                if (setShovelWireCapture != null) setShovelWireCapture.invoke(null, false);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // objanim absent or already torn down
            }
        }

        static boolean trySculptOnce(boolean force) {
            resolve();
            return (Boolean) invoke(trySculptOnce, null, force);
        }

        static boolean clientSculptSyncIdle() {
            resolve();
            return (Boolean) invoke(syncIdle, null);
        }

        /** The last captured shovel packet, read through its record accessors of the same names. */
        static SculptWireTuple lastShovelWire() {
            resolve();
            Object wire = invoke(lastShovelWire, null);
            if (wire == null) return null;
            try {
                Class<?> type = wire.getClass();
                // Each field is read through the accessor of the same name on the captured
                // object's own class.
                return new SculptWireTuple(
                        (Long) type.getMethod("ownerLong").invoke(wire), (Integer) type.getMethod("faceOrdinal").invoke(wire),
                        (Integer) type.getMethod("relativeHitXRawBits").invoke(wire),
                        (Integer) type.getMethod("relativeHitYRawBits").invoke(wire),
                        (Integer) type.getMethod("relativeHitZRawBits").invoke(wire),
                        (Integer) type.getMethod("normalXRawBits").invoke(wire),
                        (Integer) type.getMethod("normalYRawBits").invoke(wire),
                        (Integer) type.getMethod("normalZRawBits").invoke(wire),
                        (Integer) type.getMethod("radiusRawBits").invoke(wire),
                        (Integer) type.getMethod("strengthRawBits").invoke(wire),
                        (Long) type.getMethod("dispatchTick").invoke(wire), (Long) type.getMethod("correlation").invoke(wire),
                        (Long) type.getMethod("dispatchNanos").invoke(wire), (Long) type.getMethod("sendSequence").invoke(wire));
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("objanim shovel wire unreadable: " + failure, failure);
            }
        }

        /** Revisions and queued rebuilds of the given sections, observed without touching the queue. */
        static MeshRevisionSnapshot meshRevisionSnapshot(long[] sections) {
            resolve();
            Object manager = invoke(smoothTerrainManager, null);
            Map<?, ?> pending;
            try {
                pending = (Map<?, ?>) smoothTerrainPendingRebuilds.get(manager);
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException("objanim rebuild queue unreadable", failure);
            }
            int[] revisions = new int[sections.length];
            int local = 0;
            try {
                for (int i = 0; i < sections.length; i++) {
                    // Section keys are boxed to Long to match the queue's keys and to pass through
                    // Method.invoke.
                    Long key = sections[i];
                    if (pending.containsKey(key)) local++;
                    revisions[i] = (Integer) smoothMeshVersionOf.invoke(manager, key);
                }
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("objanim mesh revision unreadable", failure);
            }
            // The section array is cloned so the caller's array cannot change a stored snapshot.
            return new MeshRevisionSnapshot(sections.clone(), revisions, local, pending.size());
        }

        /** A block as a drill target: plain blocks are full (or empty when air); any SculptVolumeOwner carries a volume. */
        static DrillSnapshot drillSnapshot(Level level, BlockPos pos) {
            resolve();
            BlockState state = level.getBlockState(pos);
            BlockEntity blockEntity = level.getBlockEntity(pos);
            String name = state.getBlock().toString();
            // Without a sculpt volume owner entity, a block reports full mass unless it is air,
            // and zero remainder, revision and fingerprint.
            if (blockEntity == null || !volumeOwnerClass.isInstance(blockEntity)) {
                boolean air = state.isAir();
                return new DrillSnapshot(pos.immutable(), air, state.is(Blocks.DIRT), false, false,
                        air ? 0 : FULL_BLOCK_MASS, !air, !air, 0, 0L, 0L, name);
            }
            Object volume = invoke(getSculptVolume, blockEntity);
            // A carrier reports vanillaDirt false whatever its block state, so it never passes
            // isExpectedFullStart.
            return new DrillSnapshot(pos.immutable(), state.isAir(), false, true,
                    (Boolean) invoke(volumeActive, volume), (Integer) invoke(volumeMass, volume),
                    (Boolean) invoke(volumeVisible, volume), (Boolean) invoke(volumeStored, volume),
                    (Integer) invoke(volumeRemainder, volume), (Long) invoke(volumeRevision, volume),
                    (Long) invoke(volumeFingerprint, volume), name);
        }
    }

    /** objanim's sculpt diagnostics capture (start, stop, export), used by the drill and the detached run. */
    private static final class DrillDiagnosticBridge {
        private static final String DIAGNOSTICS = "com.bastegk.objanim.common.diagnostic.SculptDiagnostics";
        private static Method diagnosticStart, diagnosticStop, diagnosticAwaitLastExport, diagnosticDirectory;

        private DrillDiagnosticBridge() {}

        private static synchronized void resolve() {
            // diagnosticStart is assigned last, so a lookup that failed part way leaves it null
            // and the next call retries.
            if (diagnosticStart != null) return;
            try {
                Class<?> type = Class.forName(DIAGNOSTICS, false, SurfaceSculptRuntimeProbe.class.getClassLoader());
                diagnosticStop = type.getMethod("stop", String.class);
                diagnosticAwaitLastExport = type.getMethod("awaitLastExport", long.class);
                diagnosticDirectory = type.getMethod("captureDirectory");
                diagnosticStart = type.getMethod("start", String.class, String.class);
            } catch (ReflectiveOperationException | LinkageError failure) {
                throw new IllegalStateException("objanim diagnostics unavailable: " + failure, failure);
            }
        }

        static long start(String label, String metadata) {
            resolve();
            return (Long) Bridge.invoke(diagnosticStart, null, label, metadata);
        }

        /**
         * Does not throw: a failure becomes the returned text, so failure paths can call it
         * without guarding.
         */
        static Object stop(String reason) {
            try {
                resolve();
                return Bridge.invoke(diagnosticStop, null, reason);
            } catch (RuntimeException failure) {
                return "stop failed: " + failure.getMessage();
            }
        }

        static Object captureDirectory() {
            resolve();
            return Bridge.invoke(diagnosticDirectory, null);
        }

        /** The finished export, or null while objanim is still writing it: never waits. */
        static Path pollLastExport() {
            resolve();
            try {
                // A timeout of 0 asks objanim for the export without blocking the frame.
                return (Path) diagnosticAwaitLastExport.invoke(null, 0L);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("objanim diagnostic export failed: " + failure, failure);
            }
        }
    }

    /** objanim's detached physics bodies, the neck fixture's carrier, and the client's debris render witness. */
    private static final class DetachedBridge {
        private static final String DEBRIS = "com.bastegk.objanim.common.sculpt.VolumetricDebrisEntity";
        private static final String PAYLOAD = "com.bastegk.objanim.common.sculpt.VolumetricPayload";
        private static final String FIXTURES = "com.bastegk.objanim.common.sculpt.RuntimeProbeFixtures";
        private static final String WITNESS = "com.bastegk.objanim.client.sculpt.DebrisRenderWitness";

        private static Class<?> debrisClass;
        private static Method hasExactVolumetricObbSupport, hasExactCollision, isSuspended, isSleeping, payloadOf, wake;
        private static Method payloadDensity, payloadRevision, payloadFingerprint;
        private static Method installNeck, latestWitness, witnessEntityId, witnessDrawNanos, witnessMeshRevision;
        private static int isoDensity;
        private static boolean detachedResolved;

        private DetachedBridge() {}

        private static synchronized void resolve() {
            // Resolves the debris, payload, ISO_DENSITY and fixture hooks together; the render
            // witness hooks are resolved on first use in renderWitness instead.
            if (detachedResolved) return;
            try {
                ClassLoader loader = SurfaceSculptRuntimeProbe.class.getClassLoader();
                debrisClass = Class.forName(DEBRIS, false, loader);
                Class<?> debris = debrisClass;
                hasExactVolumetricObbSupport = debrisClass.getMethod("hasExactVolumetricObbSupport");
                hasExactCollision = debris.getMethod("hasExactCollision");
                isSuspended = debris.getMethod("isSuspended");
                isSleeping = debris.getMethod("isSleeping");
                payloadOf = debris.getMethod("payload");
                wake = debris.getMethod("wake");
                Class<?> payloadClass = Class.forName(PAYLOAD, false, loader);
                payloadDensity = payloadClass.getMethod("densityCopy");
                payloadRevision = payloadClass.getMethod("revision");
                payloadFingerprint = payloadClass.getMethod("fingerprint");
                Class<?> volumeClass = Class.forName(Bridge.SCULPT_VOLUME, false, loader);
                // The threshold countIsoSolidNodes applies to the body's density nodes.
                isoDensity = volumeClass.getField("ISO_DENSITY").getInt(null);
                installNeck = Class.forName(FIXTURES, false, loader)
                        .getMethod("installDetachedNeck", ServerLevel.class, BlockPos.class);
                detachedResolved = true;
            } catch (ReflectiveOperationException | LinkageError failure) {
                throw new IllegalStateException("objanim detached bodies unavailable: " + failure, failure);
            }
        }

        static void installNeckCarrier(ServerLevel world, BlockPos source) {
            resolve();
            Bridge.invoke(installNeck, null, world, source);
        }

        static DrillSnapshot inspectDetachedNeck(Level world, BlockPos source) {
            return Bridge.drillSnapshot(world, source);
        }

        static Entity findEntity(Level world, AABB volume) {
            resolve();
            // Only instances of the debris class count; with several, the first one returned is
            // used.
            List<Entity> found = world.getEntitiesOfClass(Entity.class, volume, debrisClass::isInstance);
            return found.isEmpty() ? null : found.get(0);
        }

        static DebrisBody findBody(Level world, AABB volume) {
            Entity entity = findEntity(world, volume);
            return entity == null ? null : body(entity);
        }

        private static DebrisBody body(Entity entity) {
            Object payload = Bridge.invoke(payloadOf, entity);
            byte[] density = (byte[]) Bridge.invoke(payloadDensity, payload);
            // Obstruction is tested at the fixture's source while one exists, and at the body's
            // own block otherwise.
            BlockPos source = State.detachedArena == null ? entity.blockPosition() : State.detachedArena.source();
            // Obstructed means the entity blocks building and a Dirt block at the source would
            // collide with an entity there.
            boolean sourcePlacementObstructed = entity.blocksBuilding
                    && !entity.level().isUnobstructed(Blocks.DIRT.defaultBlockState(), source, CollisionContext.empty());
            return new DebrisBody(entity.getUUID(), entity.getBoundingBox(), entity.position(), entity.blocksBuilding,
                    sourcePlacementObstructed,
                    (Boolean) Bridge.invoke(hasExactVolumetricObbSupport, entity),
                    (Boolean) Bridge.invoke(hasExactCollision, entity),
                    (Boolean) Bridge.invoke(isSuspended, entity), (Boolean) Bridge.invoke(isSleeping, entity),
                    entity.isInvisible(), (Long) Bridge.invoke(payloadRevision, payload),
                    (Long) Bridge.invoke(payloadFingerprint, payload), countIsoSolidNodes(density, isoDensity));
        }

        static void wakeVolumetric(Entity target) {
            resolve();
            Bridge.invoke(wake, target);
        }

        static long currentFrame() {
            // The witness stamps each debris draw with System.nanoTime()
            return System.nanoTime();
        }

        /** The last debris draw on the client, if it was of exactly this body. */
        static RenderWitness renderWitness(DebrisBody body) {
            try {
                // Witness hooks are resolved on first use; latestWitness is assigned last and
                // marks them as done.
                if (latestWitness == null) {
                    Class<?> witnessClass = Class.forName(WITNESS, false, SurfaceSculptRuntimeProbe.class.getClassLoader());
                    witnessEntityId = witnessClass.getMethod("entityId");
                    witnessDrawNanos = witnessClass.getMethod("drawNanos");
                    witnessMeshRevision = witnessClass.getMethod("meshRevision");
                    latestWitness = witnessClass.getMethod("latest");
                }
                Object witness = latestWitness.invoke(null);
                if (witness == null) return null;
                UUID entityId = (UUID) witnessEntityId.invoke(witness);
                // The last draw may be of another body, which counts as no witness.
                if (!entityId.equals(body.uuid())) return null;
                return new RenderWitness(entityId, (Long) witnessDrawNanos.invoke(witness),
                        (Long) witnessMeshRevision.invoke(witness));
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("objanim debris render witness unavailable: " + failure, failure);
            }
        }

        /**
         * Reads the detached cut's diagnostic capture: the session's fixture metadata, then for each
         * expected correlation the four stages client_target/packet_send, shovel_packet/ray_accepted,
         * excavation/changed and shovel_packet/mutation_changed, all on the fixture's source, hit and brush.
         * Events may sit in one file and the session records in another, or both in one.
         */
        static MassProof readMassProof(Path capture, Path manifest, long session, BlockPos source, int initialMass,
                                       Set<?> expectedCorrelations) {
            // Parses JSON lines. When capture and manifest are the same path, the events double as
            // the session records.
            List<JsonObject> events = readRecords(capture);
            List<JsonObject> sessionRecords = capture.equals(manifest) ? events : readRecords(manifest);
            JsonObject start = null;
            JsonObject end = null;
            for (JsonObject record : sessionRecords) {
                String type = text(record, "type");
                // Records of other sessions are skipped; the last start and end of this session
                // win.
                if (record.get("session").getAsLong() != session) continue;
                if ("session_start".equals(type)) start = record;
                if ("session_end".equals(type)) end = record;
            }
            check(start != null && end != null, "diagnostic session " + session + " is incomplete");
            Map<String, String> metadata = keyValues(text(start, "metadata"));
            // The metadata must match the fixture, with float values compared as their raw bit
            // integers written in decimal.
            check(source.toString().equals(metadata.get("source"))
                            && String.valueOf(source.asLong()).equals(metadata.get("sourceLong"))
                            && String.valueOf(initialMass).equals(metadata.get("initialMass"))
                            && String.valueOf(EXPECTED_FIXTURE_REVISION).equals(metadata.get("fixtureRevision"))
                            && Long.toUnsignedString(EXPECTED_FIXTURE_FINGERPRINT).equals(metadata.get("fixtureFingerprint"))
                            && String.valueOf(FIXED_DIGGING_LEVEL).equals(metadata.get("diggingLevel"))
                            && bits(metadata, "hitXBits", EXPECTED_FIXTURE_HIT_X) && bits(metadata, "hitYBits", EXPECTED_FIXTURE_HIT_Y)
                            && bits(metadata, "hitZBits", EXPECTED_FIXTURE_HIT_Z) && bits(metadata, "normalXBits", 0.0f)
                            && bits(metadata, "normalYBits", 0.0f) && bits(metadata, "normalZBits", 1.0f)
                            && bits(metadata, "radiusBits", EXPECTED_FIXTURE_RADIUS)
                            && bits(metadata, "depthBits", EXPECTED_FIXTURE_DEPTH),
                    "diagnostic metadata is not this fixture's: " + metadata);

            String owner = source.toString();
            // Compared with the same Vec3 text form that the client target and ray events carry.
            String hit = exactFixtureAim(source).toString();
            Map<Long, Integer> stages = new HashMap<>();
            Map<Long, Integer> removedByCorrelation = new HashMap<>();
            for (JsonObject record : events) {
                if (!"event".equals(text(record, "type")) || record.get("session").getAsLong() != session) continue;
                long correlation = record.get("correlation").getAsLong();
                String category = text(record, "category");
                String phase = text(record, "phase");
                Map<String, String> details = keyValues(text(record, "details"));
                boolean expected = expectedCorrelations.contains(correlation);
                // A SHOVEL excavation at the source under an unexpected correlation means a second
                // cut, which fails the proof before the chain is checked.
                if ("excavation".equals(category) && owner.equals(details.get("owner"))
                        && "SHOVEL".equals(details.get("kind")) && !expected) {
                    throw new IllegalStateException("unexpected extra Source+SHOVEL excavation correlation " + correlation);
                }
                if (!expected) continue;
                // Each expected correlation must pass stages 1 to 4 in order: client packet send,
                // accepted ray, changed excavation and changed mutation; a stage out of order
                // fails its check.
                int chainStage = stages.getOrDefault(correlation, 0);
                if ("client_target".equals(category) && "packet_send".equals(phase)) {
                    String target = details.getOrDefault("owner", "");
                    // A mutable position prints with a "Mutable" prefix; stripping it lets the
                    // text equal the owner's.
                    if (target.startsWith("Mutable")) target = target.substring("Mutable".length());
                    check(chainStage == 0 && owner.equals(target) && Direction.SOUTH.getName().equals(details.get("face"))
                                    && hit.equals(details.get("hit"))
                                    && new Vec3(0.0, 0.0, 1.0).toString().equals(details.get("normal")),
                            "client target is not the fixture's: " + details);
                    stages.put(correlation, 1);
                } else if ("shovel_packet".equals(category) && "ray_accepted".equals(phase)) {
                    check(chainStage == 1 && owner.equals(details.get("hint")) && owner.equals(details.get("target"))
                            && hit.equals(details.get("hit")), "accepted ray is not the fixture's: " + details);
                    stages.put(correlation, 2);
                } else if ("excavation".equals(category)) {
                    // The removed amount is kept per correlation, so the mutation stage can check
                    // that it reports the same number.
                    int removed = Integer.parseInt(details.getOrDefault("removed", "0"));
                    check(chainStage == 2 && "changed".equals(phase) && owner.equals(details.get("owner"))
                                    && "SHOVEL".equals(details.get("kind")) && "true".equals(details.get("changed"))
                                    && removed > 0 && floatBits(details, "radius", EXPECTED_FIXTURE_RADIUS)
                                    && floatBits(details, "depth", EXPECTED_FIXTURE_DEPTH),
                            "excavation is not one changed SHOVEL removal at the source: " + details);
                    removedByCorrelation.put(correlation, removed);
                    stages.put(correlation, 3);
                } else if ("shovel_packet".equals(category) && "mutation_changed".equals(phase)) {
                    Integer excavated = removedByCorrelation.get(correlation);
                    check(chainStage == 3 && owner.equals(details.get("owner")) && "false".equals(details.get("snow"))
                                    && excavated != null && String.valueOf(excavated).equals(details.get("removed"))
                                    && floatBits(details, "radius", EXPECTED_FIXTURE_RADIUS)
                                    && floatBits(details, "strength", EXPECTED_FIXTURE_DEPTH),
                            "mutation does not reconcile with the excavation: " + details);
                    stages.put(correlation, 4);
                } else if ("shovel_packet".equals(category) || "client_target".equals(category)) {
                    throw new IllegalStateException("stage " + category + "/" + phase + " breaks the chain of " + correlation);
                }
            }
            long removedMass = 0L;
            // Every expected correlation must end at stage 4; their removals are summed.
            for (Object correlation : expectedCorrelations) {
                int chainStage = stages.getOrDefault((Long) correlation, 0);
                if (chainStage != 4) {
                    throw new IllegalStateException("correlation " + correlation + " stopped at stage " + chainStage);
                }
                removedMass += removedByCorrelation.get((Long) correlation);
            }
            long droppedCritical = end.get("droppedCritical").getAsLong();
            long droppedOther = end.get("droppedOther").getAsLong();
            long droppedBulk = end.get("droppedBulk").getAsLong();
            // Dropped critical or other events mean the record is incomplete; dropped bulk events
            // are only reported.
            if (droppedCritical != 0L || droppedOther != 0L) {
                throw new IllegalStateException("diagnostic dropped events: critical=" + droppedCritical
                        + " other=" + droppedOther);
            }
            check(end.get("exportFailure").isJsonNull(), "diagnostic export failed: " + end.get("exportFailure"));
            check("runtime_detached_settled".equals(text(end, "reason")), "diagnostic stopped for " + text(end, "reason"));
            // correlationsSeen is the number of correlations that reached any stage.
            return new MassProof(removedMass, stages.size(), droppedCritical, droppedOther, droppedBulk);
        }

        private static List<JsonObject> readRecords(Path path) {
            try {
                List<JsonObject> records = new ArrayList<>();
                // One JSON object per non-blank line; a parse error or an unreadable file becomes
                // an IllegalStateException.
                for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                    if (!line.isBlank()) records.add(JsonParser.parseString(line).getAsJsonObject());
                }
                return records;
            } catch (java.io.IOException | RuntimeException failure) {
                throw new IllegalStateException("diagnostic capture unreadable: " + path, failure);
            }
        }

        private static String text(JsonObject record, String key) {
            JsonElement value = record.get(key);
            // A missing key and JSON null both read as null.
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }

        /**
         * Example: "source=a;x=1=2;bad;=v" gives source -> a and x -> 1=2; parts with no '=' or an
         * empty key are dropped.
         */
        private static Map<String, String> keyValues(String text) {
            Map<String, String> values = new LinkedHashMap<>();
            if (text == null) return values;
            for (String part : text.split(";")) {
                int equals = part.indexOf('=');
                if (equals > 0) values.put(part.substring(0, equals), part.substring(equals + 1));
            }
            return values;
        }

        private static boolean bits(Map<String, String> metadata, String key, float expected) {
            // Metadata stores raw bits as decimal integers, so the strings are compared.
            return String.valueOf(Float.floatToRawIntBits(expected)).equals(metadata.get(key));
        }

        private static boolean floatBits(Map<String, String> details, String key, float expected) {
            try {
                String value = details.get(key);
                // Details store decimal floats; parsing and comparing raw bits demands the exact
                // same float, and unparsable text counts as a mismatch.
                return value != null && Float.floatToRawIntBits(Float.parseFloat(value)) == Float.floatToRawIntBits(expected);
            } catch (NumberFormatException notANumber) {
                return false;
            }
        }

        private static void check(boolean condition, String message) {
            if (!condition) throw new IllegalStateException(message);
        }
    }
}
