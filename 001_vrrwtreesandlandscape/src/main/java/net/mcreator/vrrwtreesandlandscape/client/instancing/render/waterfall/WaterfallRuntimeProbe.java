/*
 * Runs a scripted, frame-driven check of the surface waterfall pipeline in a singleplayer world,
 * but only when a system property is set. On each rendered frame a phase machine picks a waterfall
 * from the section store. It teleports a spectator near that waterfall, inside it, far away and
 * back, then evicts its published chunks and waits for a fresh rebuild. At the key stops it
 * samples frame times and takes a screenshot. Teleports and home restores run on the integrated
 * server thread and report back through volatile fields that the client thread polls. Any failure
 * first sends the player home, and the client stops a few seconds after the result is logged.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.waterfall;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.FrameConfigCache;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime-only waterfall integration probe.  It teleports a singleplayer
 * spectator through near, inside, away, and restored locations only
 * when {@code -Dvrrw.dev.waterfallRuntimeTest=true}.
 */
public final class WaterfallRuntimeProbe {
    /**
     * Read once at class load. When false, onFrame never touches State, so State's logger, sampler
     * and static fields are never initialised.
     */
    public static final boolean ENABLED = readEnabled();

    private WaterfallRuntimeProbe() {}

    /** Advances the probe by one frame when it is enabled. */
    public static void onFrame(boolean renderLevel) {
        if (ENABLED) State.onFrame(renderLevel);
    }

    /**
     * Boolean.getBoolean yields true only for a property value equal to "true", ignoring case. A
     * security manager that denies property access leaves the probe off instead of failing class
     * initialisation.
     */
    private static boolean readEnabled() {
        try {
            return Boolean.getBoolean("vrrw.dev.waterfallRuntimeTest");
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /**
     * Holds all probe state as statics, one run per client level; resetForLevel wipes it whenever
     * the level object changes. Volatile fields are written by server-thread tasks, or by the
     * screenshot callback for the screenshot flags, and are read on the client thread.
     */
    private static final class State {
        private static final Logger LOGGER = LoggerFactory.getLogger("VrrwWaterfallRuntime");
        private static final String PREFIX = "[VRRW-WATERFALL-RT]";
        /**
         * Phase timeouts are measured from phaseStarted: 180 s to find a settled baseline, 150 s
         * per travel or restore phase, and 45 s for removal. STOP_DELAY_NANOS is the pause between
         * the final log and stopping the client.
         */
        private static final long INITIAL_TIMEOUT_NANOS = 180_000_000_000L;
        private static final long TRAVEL_TIMEOUT_NANOS = 150_000_000_000L;
        private static final long REMOVAL_TIMEOUT_NANOS = 45_000_000_000L;
        /**
         * A ready condition must hold for 2 s through held, and sceneIsStable needs 8 s of
         * unchanged counters before it can even be true. A settled phase therefore takes at least
         * about 10 s of steady frames after the last change.
         */
        private static final long SETTLE_HOLD_NANOS = 2_000_000_000L;
        private static final long SCENE_STABLE_NANOS = 8_000_000_000L;
        private static final long STOP_DELAY_NANOS = 3_000_000_000L;
        private static final long SAMPLE_NANOS = readSampleNanos();
        /**
         * When set, evaluateComponent can still accept components that fall outside the natural
         * size limits but inside its wider stress bounds.
         */
        private static final boolean ALLOW_STRESS_VISUAL =
                Boolean.getBoolean("vrrw.dev.waterfallRuntimeTest.allowStressVisual");
        /**
         * Natural target limits checked in evaluateComponent: 8 to 600 panels, 3 to 32 m tall and
         * 0.75 to 12 m wide. Width is the larger of the X and Z extents.
         */
        private static final int MIN_VISUAL_COMPONENT_PANELS = 8;
        private static final int MAX_VISUAL_COMPONENT_PANELS = 600;
        private static final double MIN_VISUAL_HEIGHT = 3.0;
        private static final double MAX_VISUAL_HEIGHT = 32.0;
        private static final double MIN_VISUAL_WIDTH = 0.75;
        private static final double MAX_VISUAL_WIDTH = 12.0;
        private static final double COMPONENT_LINK_DISTANCE = 1.9;
        /**
         * Grid cell edge for the spatial index, equal to the link distance. Two coordinates closer
         * than one cell size never land more than one cell apart, so a 3x3x3 neighbourhood reaches
         * them.
         */
        private static final double COMPONENT_CELL_SIZE = COMPONENT_LINK_DISTANCE;
        private static final double EDGE_LINK_DISTANCE = 0.18;
        /**
         * Sample points per panel for spatial bucketing: the centre, four corners and four edge
         * midpoints, as numbered in anchorX.
         */
        private static final int PANEL_ANCHORS = 9;
        private static final FrameSampler SAMPLER = new FrameSampler();

        private static ClientLevel level;
        /**
         * Current step of the run. It stays FINISHED once a result is logged, until the level
         * object changes.
         */
        private static Phase phase = Phase.WAIT_BASELINE;
        /**
         * Time the current phase began. Zero disables timedOut, and in FINISHED it means the
         * client stop has already been requested.
         */
        private static long phaseStarted;
        /**
         * Start of the current unbroken run of a true condition for held; zero means the condition
         * is not currently true.
         */
        private static long conditionSince;
        /**
         * Teleport targets and look points are computed once in waitBaseline. home is the player
         * position when the level was joined and is where scheduleHome returns the player.
         */
        private static Vec3 home, near, lookAt, mid, midLookAt, inside, insideLookAt, away;
        private static float homeYaw, homePitch, nearYaw, nearPitch, midYaw, midPitch, insideYaw, insidePitch;
        /**
         * targetSection is the section of the chosen impact panel and must stay resident during
         * the near and inside phases. targetKeys are all sections the chosen component touches.
         */
        private static long targetSection = Long.MIN_VALUE;
        private static long[] targetKeys = new long[0];
        /**
         * baselineKeys are the sorted target sections captured when near settles. removalKeys are
         * every store section captured just before eviction.
         */
        private static long[] baselineKeys = new long[0];
        private static long[] removalKeys = new long[0];
        private static SectionSnapshot baselineSnapshot = SectionSnapshot.EMPTY;
        private static SectionSnapshot removalSnapshot = SectionSnapshot.EMPTY;
        /**
         * Player mode, time of day and weather, captured by the first capturing teleport so that
         * scheduleHome can put them back.
         */
        private static volatile GameType originalGameType;
        private static volatile long originalDayTime;
        private static volatile int originalClearWeatherTime, originalRainTime, originalThunderTime;
        private static volatile boolean originalRaining, originalThundering, environmentCaptured;
        /**
         * Set by the server task only after the home restore has verified position, mode and
         * environment; waitHome waits for it.
         */
        private static volatile boolean homeRestoreComplete;
        /**
         * Non-empty when a server task threw. The next frame consumes it and fails the run.
         */
        private static volatile String serverFailure = "";

        private static volatile boolean screenshotComplete;
        private static volatile boolean screenshotSucceeded;
        private static volatile String screenshotFailure = "";
        private static String screenshotName = "";
        /**
         * Becomes true only after the final screenshot succeeds; fail and a home-restore timeout
         * set it back to false.
         */
        private static boolean pass;

        /**
         * Last observed counters for sceneIsStable. The MIN_VALUE sentinels guarantee that the
         * first comparison after a reset differs, so stability always has to be rebuilt.
         */
        private static long sceneStableSince;
        private static int stableChunks = Integer.MIN_VALUE;
        private static int stableSections = Integer.MIN_VALUE;
        private static int stablePanels = Integer.MIN_VALUE;
        private static long stableRevision = Long.MIN_VALUE;
        private static long stableDemandEpoch = Long.MIN_VALUE;
        private static long stableConfigSerial = Long.MIN_VALUE;
        private static int stableRendererSources = Integer.MIN_VALUE;
        private static int stableRendererAccents = Integer.MIN_VALUE;
        private static int stableRendererPages = Integer.MIN_VALUE;
        private static int stableDrawablePages = Integer.MIN_VALUE;

        private static void onFrame(boolean renderLevel) {
            Minecraft minecraft = Minecraft.getInstance();
            ClientLevel current = minecraft.level;
            long now = System.nanoTime();
            // Frames without a level render, without a level or without a player do nothing. A
            // level that vanishes mid-run only logs a warning; the state stays until a new level
            // appears and triggers resetForLevel.
            if (!renderLevel || current == null || minecraft.player == null) {
                if (current == null && level != null && phase != Phase.FINISHED) {
                    LOGGER.warn("{} world left before probe completed", PREFIX);
                }
                return;
            }
            // Any new level object, the first one included, restarts the probe from WAIT_BASELINE
            // with a new home position.
            if (current != level) resetForLevel(minecraft, current, now);
            if (phase == Phase.FINISHED) {
                // Waits STOP_DELAY_NANOS after the result, then stops the client once. Zeroing
                // phaseStarted keeps later frames from calling stop again.
                if (phaseStarted != 0L && now - phaseStarted >= STOP_DELAY_NANOS) {
                    phaseStarted = 0L;
                    minecraft.stop();
                }
                return;
            }
            // Server failures are checked before the phase step, so a failed teleport is never
            // waited out as if it were a slow one. Clearing the field reports each failure only
            // once.
            if (!serverFailure.isEmpty()) {
                String failure = serverFailure;
                serverFailure = "";
                fail(minecraft, "server action failed: " + failure, now);
                return;
            }
            // Records this frame's interval, but only while a sample window is running.
            SAMPLER.onFrame(now);

            switch (phase) {
                case WAIT_BASELINE -> waitBaseline(minecraft, now);
                case WAIT_NEAR -> waitNear(minecraft, now);
                case SAMPLE_NEAR -> sampleNear(minecraft, now);
                case WAIT_NEAR_SCREENSHOT -> waitNearScreenshot(minecraft, now);
                case WAIT_INSIDE -> waitInside(minecraft, now);
                case SAMPLE_INSIDE -> sampleInside(minecraft, now);
                case WAIT_INSIDE_SCREENSHOT -> waitInsideScreenshot(minecraft, now);
                case WAIT_AWAY -> waitAway(minecraft, now);
                case WAIT_RETURN -> waitReturn(minecraft, now);
                case SAMPLE_RETURN -> sampleReturn(minecraft, now);
                case WAIT_RETURN_SCREENSHOT -> waitReturnScreenshot(minecraft, now);
                case WAIT_REMOVAL -> waitRemoval(minecraft, now);
                case WAIT_REMOVAL_SCREENSHOT -> waitRemovalScreenshot(minecraft, now);
                case WAIT_RESTORE -> waitRestore(minecraft, now);
                case WAIT_RESTORE_SCREENSHOT -> waitRestoreScreenshot(minecraft, now);
                case WAIT_HOME -> waitHome(minecraft, now);
                default -> {}
            }
        }

        /**
         * Puts every per-run field back to its initial value. Missing one here would leak a
         * previous run's targets, snapshots or captured environment into the next run.
         */
        private static void resetForLevel(Minecraft minecraft, ClientLevel current, long now) {
            level = current;
            phase = Phase.WAIT_BASELINE;
            phaseStarted = now;
            conditionSince = 0L;
            home = minecraft.player.position();
            homeYaw = minecraft.player.getYRot();
            homePitch = minecraft.player.getXRot();
            near = null;
            lookAt = null;
            mid = null;
            midLookAt = null;
            inside = null;
            insideLookAt = null;
            away = null;
            targetSection = Long.MIN_VALUE;
            targetKeys = new long[0];
            baselineKeys = new long[0];
            removalKeys = new long[0];
            baselineSnapshot = SectionSnapshot.EMPTY;
            removalSnapshot = SectionSnapshot.EMPTY;
            originalGameType = null;
            originalDayTime = 0L;
            originalClearWeatherTime = 0;
            originalRainTime = 0;
            originalThunderTime = 0;
            originalRaining = false;
            originalThundering = false;
            environmentCaptured = false;
            homeRestoreComplete = false;
            serverFailure = "";
            screenshotComplete = false;
            screenshotSucceeded = false;
            screenshotFailure = "";
            screenshotName = "";
            pass = false;
            resetSceneStability();
            SAMPLER.stop();
            LOGGER.info("{} started: dimension={}, RD={}, sample={}s, home={}",
                    PREFIX, current.dimension().location(), minecraft.options.renderDistance().get(),
                    SAMPLE_NANOS / 1_000_000_000.0, formatPosition(home));
        }

        private static void waitBaseline(Minecraft minecraft, long now) {
            // Teleports need the integrated server; without one the run fails after 10 s.
            if (minecraft.getSingleplayerServer() == null) {
                if (timedOut(now, 10_000_000_000L)) fail(minecraft, "singleplayer integrated server required", now);
                return;
            }
            FrameConfigCache.WaterfallSnapshot settings = FrameConfigCache.waterfallSnapshot();
            // A zero config serial is tolerated for the first 2 s before the enabled flags are
            // trusted.
            if (settings.serial() == 0L && now - phaseStarted < 2_000_000_000L) return;
            if (!settings.enabled()) {
                fail(minecraft, "AAA waterfall config is disabled", now);
                return;
            }
            if (!settings.insideEnabled()) {
                fail(minecraft, "inside-waterfall config is disabled; the runtime probe cannot validate its mandatory inside phase", now);
                return;
            }
            WaterfallSectionStore store = SurfaceWaterfallSystem.store();
            // All of these must hold together, and then keep holding for SETTLE_HOLD_NANOS, before
            // a target is picked.
            boolean ready = SurfaceWaterfallSystem.isActive()
                    && SurfaceWaterfallBridge.runtimeStatus() == SurfaceWaterfallBridge.RuntimeStatus.READY
                    && store.panelCount() > 0
                    && SurfaceWaterfallSystem.isSettled()
                    && sceneIsStable(minecraft, now);
            if (!held(ready, now, SETTLE_HOLD_NANOS)) {
                if (timedOut(now, INITIAL_TIMEOUT_NANOS)) {
                    fail(minecraft, "no settled waterfall publication within 180s; " + WaterfallRenderer.getDebugStats(), now);
                }
                return;
            }
            // The target is scored against the camera position, and the player's eye height is
            // used to turn each chosen eye position into a feet position.
            Target target = nearestTarget(store, minecraft.gameRenderer.getMainCamera().getPosition(),
                    minecraft.player.getEyeHeight());
            if (target == null) {
                fail(minecraft, "store has panels but no " + (ALLOW_STRESS_VISUAL ? "bounded stress or natural" : "natural")
                        + " visual component (8-600 panels, 3-32m high, 0.75-12m wide, lip+impact) was available; "
                        + WaterfallRenderer.getDebugStats(), now);
                return;
            }
            targetSection = target.sectionKey;
            targetKeys = target.componentKeys;
            near = target.nearFeet;
            lookAt = target.nearLookAt;
            mid = target.midFeet;
            midLookAt = target.midLookAt;
            inside = target.insideFeet;
            insideLookAt = target.insideLookAt;
            // Yaw and pitch are aimed from the eye positions, because the player is teleported by
            // feet but sees from the eye.
            nearYaw = yawTo(target.nearEye, lookAt);
            nearPitch = pitchTo(target.nearEye, lookAt);
            midYaw = yawTo(target.midEye, midLookAt);
            midPitch = pitchTo(target.midEye, midLookAt);
            insideYaw = yawTo(target.insideEye, insideLookAt);
            insidePitch = pitchTo(target.insideEye, insideLookAt);
            // The away point lies along +X, far enough to leave render distance. With 12 chunks it
            // is (12*2+12)*16 = 576 blocks; a render distance below 2 counts as 2, giving 256
            // blocks. Y is raised to at least 192.
            int renderChunks = Math.max(2, minecraft.options.renderDistance().get());
            double awayBlocks = ((renderChunks * 2.0) + 12.0) * 16.0;
            away = new Vec3(near.x + awayBlocks, Math.max(near.y, 192.0), near.z);
            snapshot("baseline-ready", minecraft, new long[] { targetSection }, now - phaseStarted);
            // The first capturing teleport also stores the original mode, time and weather, then
            // forces clear noon.
            scheduleTeleport(minecraft, near, nearYaw, nearPitch, true);
            enter(Phase.WAIT_NEAR, now);
        }

        private static void waitNear(Minecraft minecraft, long now) {
            WaterfallSectionStore store = SurfaceWaterfallSystem.store();
            // The near position allows 8 blocks of slack through closeTo, and the target section
            // must still be resident.
            boolean ready = nearSceneReady(minecraft, store, near, false, now);
            if (!held(ready, now, SETTLE_HOLD_NANOS)) {
                if (timedOut(now, TRAVEL_TIMEOUT_NANOS)) fail(minecraft, "near target did not settle; " + WaterfallRenderer.getDebugStats(), now);
                return;
            }
            // Takes content hashes for all component sections. A null result means a section is
            // missing or duplicated, so the component changed since it was selected.
            SectionSnapshot captured = snapshotSections(store, targetKeys, false);
            if (captured == null || captured.keys.length == 0) {
                fail(minecraft, "natural target component changed before near capture", now);
                return;
            }
            baselineSnapshot = captured;
            baselineKeys = captured.keys;
            snapshot("near-settled", minecraft, baselineKeys, now - phaseStarted);
            // enterSampling keeps the stability window that just gated this phase, so sampling
            // starts at once instead of waiting another 8 s.
            SAMPLER.start("near-stationary", now);
            enterSampling(Phase.SAMPLE_NEAR, now);
        }

        private static void sampleNear(Minecraft minecraft, long now) {
            WaterfallSectionStore store = SurfaceWaterfallSystem.store();
            // Both the scene and the exact baseline hashes must hold on every sampled frame. Any
            // break throws away the partial sample and returns to waiting, which also resets
            // stability.
            if (!nearSceneReady(minecraft, store, near, false, now) || !matchesSnapshot(store, baselineSnapshot, false)) {
                restartSample("near", Phase.WAIT_NEAR, now);
                return;
            }
            // Keeps sampling until SAMPLE_NANOS have passed since the sample phase began.
            if (now - phaseStarted < SAMPLE_NANOS) return;
            SAMPLER.publish(LOGGER, PREFIX, minecraft);
            requestScreenshot(minecraft, "vrrw-waterfall-near.png");
            enter(Phase.WAIT_NEAR_SCREENSHOT, now);
        }

        private static void waitNearScreenshot(Minecraft minecraft, long now) {
            // Returns until the screenshot callback reports or 15 s pass since the request.
            if (!screenshotComplete && !timedOut(now, 15_000_000_000L)) return;
            if (!screenshotComplete) {
                fail(minecraft, "near screenshot timed out", now);
            } else if (!screenshotSucceeded) {
                fail(minecraft, "near screenshot failed: " + screenshotFailure, now);
            } else {
                // Moves to the inside feet position. Capture mode re-forces noon and clear
                // weather, but the originals captured earlier are kept.
                scheduleTeleport(minecraft, inside, insideYaw, insidePitch, true);
                enter(Phase.WAIT_INSIDE, now);
            }
        }

        private static void waitInside(Minecraft minecraft, long now) {
            WaterfallSectionStore store = SurfaceWaterfallSystem.store();
            // Inside needs the exact position within 0.5 block, the unchanged baseline hashes and
            // an inside strength of at least 0.80.
            boolean ready = closeToInside(minecraft.player.position(), inside) && nearSceneReady(minecraft, store, inside, true, now)
                    && matchesSnapshot(store, baselineSnapshot, false)
                    && WaterfallInsideController.strength() >= 0.80F;
            if (!held(ready, now, SETTLE_HOLD_NANOS)) {
                if (timedOut(now, TRAVEL_TIMEOUT_NANOS)) {
                    fail(minecraft, "inside target did not settle; strength="
                            + WaterfallInsideController.strength() + ", " + WaterfallRenderer.getDebugStats(), now);
                }
                return;
            }
            snapshot("inside-settled", minecraft, baselineKeys, now - phaseStarted);
            SAMPLER.start("inside-stationary", now);
            enterSampling(Phase.SAMPLE_INSIDE, now);
        }

        private static void sampleInside(Minecraft minecraft, long now) {
            // Uses the same test as waitInside, so any drift, hash change or strength drop during
            // the window restarts from WAIT_INSIDE.
            boolean ready = closeToInside(minecraft.player.position(), inside)
                    && nearSceneReady(minecraft, SurfaceWaterfallSystem.store(), inside, true, now)
                    && matchesSnapshot(SurfaceWaterfallSystem.store(), baselineSnapshot, false)
                    && WaterfallInsideController.strength() >= 0.80F;
            if (!ready) {
                restartSample("inside", Phase.WAIT_INSIDE, now);
                return;
            }
            if (now - phaseStarted < SAMPLE_NANOS) return;
            SAMPLER.publish(LOGGER, PREFIX, minecraft);
            requestScreenshot(minecraft, "vrrw-waterfall-inside.png");
            enter(Phase.WAIT_INSIDE_SCREENSHOT, now);
        }

        private static void waitInsideScreenshot(Minecraft minecraft, long now) {
            if (!screenshotComplete && !timedOut(now, 15_000_000_000L)) return;
            if (!screenshotComplete) {
                fail(minecraft, "inside screenshot timed out", now);
            } else if (!screenshotSucceeded) {
                fail(minecraft, "inside screenshot failed: " + screenshotFailure, now);
            } else {
                // The travel-away sample spans the teleport and the culling wait and is published
                // when away settles. This teleport does not capture, so time and weather are left
                // as they are.
                SAMPLER.start("travel-away", now);
                scheduleTeleport(minecraft, away, nearYaw, nearPitch, false);
                enter(Phase.WAIT_AWAY, now);
            }
        }

        private static void waitAway(Minecraft minecraft, long now) {
            // The resident count is only reported on timeout. Success is judged by zero drawable
            // pages at the away point, no inside state, no audio voices and a stable scene.
            int resident = countResident(SurfaceWaterfallSystem.store(), baselineKeys);
            int drawablePages = WaterfallRenderer.drawableAccentPageCountForDebug(minecraft.player.position());
            boolean ready = closeTo(minecraft.player.position(), away) && drawablePages == 0
                    && SurfaceWaterfallSystem.isSettled() && !WaterfallInsideController.isInside()
                    && WaterfallAudioController.activeVoices() == 0 && sceneIsStable(minecraft, now);
            if (!held(ready, now, SETTLE_HOLD_NANOS)) {
                if (timedOut(now, TRAVEL_TIMEOUT_NANOS)) {
                    fail(minecraft, "travel cull/settle timed out; baseline resident=" + resident + "/" + baselineKeys.length
                            + ", drawablePages=" + drawablePages + "; " + WaterfallRenderer.getDebugStats(), now);
                }
                return;
            }
            SAMPLER.publish(LOGGER, PREFIX, minecraft);
            snapshot("away-culled", minecraft, baselineKeys, now - phaseStarted);
            SAMPLER.start("travel-return", now);
            // The return goes to the mid point rather than the near point, with its own yaw and
            // pitch.
            scheduleTeleport(minecraft, mid, midYaw, midPitch, true);
            enter(Phase.WAIT_RETURN, now);
        }

        private static void waitReturn(Minecraft minecraft, long now) {
            WaterfallSectionStore store = SurfaceWaterfallSystem.store();
            int resident = countResident(store, baselineKeys);
            // The baseline hashes must reappear unchanged and accent pages must be drawable again,
            // so the waterfall is shown to rebuild identically after being culled.
            boolean ready = closeTo(minecraft.player.position(), mid)
                    && matchesSnapshot(store, baselineSnapshot, false)
                    && WaterfallRenderer.drawableAccentPageCountForDebug(minecraft.player.position()) > 0
                    && SurfaceWaterfallSystem.isSettled() && sceneIsStable(minecraft, now);
            if (!held(ready, now, SETTLE_HOLD_NANOS)) {
                if (timedOut(now, TRAVEL_TIMEOUT_NANOS)) {
                    fail(minecraft, "return restore timed out; baseline resident=" + resident + "/" + baselineKeys.length
                            + "; " + WaterfallRenderer.getDebugStats(), now);
                }
                return;
            }
            SAMPLER.publish(LOGGER, PREFIX, minecraft);
            snapshot("return-settled", minecraft, baselineKeys, now - phaseStarted);
            SAMPLER.start("return-stationary", now);
            enterSampling(Phase.SAMPLE_RETURN, now);
        }

        private static void sampleReturn(Minecraft minecraft, long now) {
            WaterfallSectionStore store = SurfaceWaterfallSystem.store();
            // Uses the same test as waitReturn, so any change during sampling sends the probe back
            // to WAIT_RETURN.
            boolean ready = closeTo(minecraft.player.position(), mid)
                    && matchesSnapshot(store, baselineSnapshot, false)
                    && WaterfallRenderer.drawableAccentPageCountForDebug(minecraft.player.position()) > 0
                    && SurfaceWaterfallSystem.isSettled() && sceneIsStable(minecraft, now);
            if (!ready) {
                restartSample("return", Phase.WAIT_RETURN, now);
                return;
            }
            if (now - phaseStarted < SAMPLE_NANOS) return;
            SAMPLER.publish(LOGGER, PREFIX, minecraft);
            requestScreenshot(minecraft, "vrrw-waterfall-return.png");
            enter(Phase.WAIT_RETURN_SCREENSHOT, now);
        }

        private static void waitReturnScreenshot(Minecraft minecraft, long now) {
            if (!screenshotComplete && !timedOut(now, 15_000_000_000L)) return;
            if (!screenshotComplete) {
                fail(minecraft, "return screenshot timed out", now);
            } else if (!screenshotSucceeded) {
                fail(minecraft, "return screenshot failed: " + screenshotFailure, now);
            } else {
                // Captures every section in the store with requireExactSet, so the sorted keys and
                // hashes describe the full pre-removal store. These sorted keys are what
                // auditRestore binary-searches.
                removalSnapshot = snapshotSections(SurfaceWaterfallSystem.store(), SurfaceWaterfallSystem.store().snapshotKeys(), true);
                removalKeys = removalSnapshot == null ? new long[0] : removalSnapshot.keys;
                // An empty capture or a failed eviction call fails the run without starting
                // removal.
                if (removalKeys.length == 0 || !invalidatePublishedChunks(removalKeys)) {
                    fail(minecraft, "could not issue OBJANIM publication tombstones", now);
                } else {
                    SAMPLER.start("remove-publications", now);
                    enter(Phase.WAIT_REMOVAL, now);
                }
            }
        }

        private static void waitRemoval(Minecraft minecraft, long now) {
            WaterfallSectionStore store = SurfaceWaterfallSystem.store();
            // Removal counts as complete only when the store, renderer residency, drawable pages,
            // audio voices and inside state are all back to zero.
            boolean ready = store.sectionCount() == 0 && store.panelCount() == 0
                    && SurfaceWaterfallSystem.isSettled()
                    && WaterfallRenderer.drawableAccentPageCountForDebug(minecraft.player.position()) == 0
                    && WaterfallRenderer.residentPageCountForDebug() == 0
                    && WaterfallRenderer.residentAccentCountForDebug() == 0
                    && WaterfallRenderer.residentSourcePanelCountForDebug() == 0
                    && WaterfallAudioController.activeVoices() == 0 && !WaterfallInsideController.isInside();
            if (!held(ready, now, SETTLE_HOLD_NANOS)) {
                if (timedOut(now, REMOVAL_TIMEOUT_NANOS)) {
                    fail(minecraft, "tombstone removal timed out; " + WaterfallRenderer.getDebugStats()
                            + ", audio=" + WaterfallAudioController.activeVoices()
                            + ", inside=" + WaterfallInsideController.isInside(), now);
                }
                return;
            }
            SAMPLER.publish(LOGGER, PREFIX, minecraft);
            snapshot("removed-settled", minecraft, removalKeys, now - phaseStarted);
            requestScreenshot(minecraft, "vrrw-waterfall-removed.png");
            enter(Phase.WAIT_REMOVAL_SCREENSHOT, now);
        }

        private static void waitRemovalScreenshot(Minecraft minecraft, long now) {
            if (!screenshotComplete && !timedOut(now, 15_000_000_000L)) return;
            if (!screenshotComplete) {
                fail(minecraft, "removal screenshot timed out", now);
            } else if (!screenshotSucceeded) {
                fail(minecraft, "removal screenshot failed: " + screenshotFailure, now);
            } else {
                // Deactivate so the restore phase has to rebuild from fresh demand.
                SurfaceWaterfallSystem.deactivate();
                // The restore-demand sample covers the whole rebuild and is published when
                // waitRestore passes.
                SAMPLER.start("restore-demand", now);
                enter(Phase.WAIT_RESTORE, now);
            }
        }

        private static void waitRestore(Minecraft minecraft, long now) {
            WaterfallSectionStore store = SurfaceWaterfallSystem.store();
            // Restore passes when several conditions all hold. The target component must return
            // with identical hashes, and at least one old section must match. No returned old
            // section may differ, and no section outside the pre-removal set may appear. Old
            // sections still missing are tolerated and only logged as lazyMissing.
            RestoreAudit audit = auditRestore(store);
            boolean ready = audit.targetExact && audit.matching > 0
                    && audit.mismatched == 0 && audit.unexpected == 0
                    && WaterfallRenderer.drawableAccentPageCountForDebug(minecraft.player.position()) > 0
                    && WaterfallRenderer.residentPageCountForDebug() > 0
                    && WaterfallRenderer.residentAccentCountForDebug() > 0
                    && WaterfallRenderer.residentSourcePanelCountForDebug() > 0
                    && SurfaceWaterfallSystem.isSettled() && sceneIsStable(minecraft, now);
            if (!held(ready, now, SETTLE_HOLD_NANOS)) {
                if (timedOut(now, TRAVEL_TIMEOUT_NANOS)) {
                    fail(minecraft, "fresh demand restore timed out; targetExact=" + audit.targetExact
                            + ", matching=" + audit.matching + "/" + removalKeys.length
                            + ", lazyMissing=" + audit.missing + ", hashMismatch=" + audit.mismatched
                            + ", unexpected=" + audit.unexpected + "; "
                            + WaterfallRenderer.getDebugStats(), now);
                }
                return;
            }
            SAMPLER.publish(LOGGER, PREFIX, minecraft);
            LOGGER.info("{} restore audit passed: target={}/{} exact, oldMatching={}/{} lazyMissing={} hashMismatch={} unexpected={}",
                    PREFIX, countResident(store, baselineKeys), baselineKeys.length,
                    audit.matching, removalKeys.length, audit.missing, audit.mismatched, audit.unexpected);
            snapshot("restored-settled", minecraft, removalKeys, now - phaseStarted);
            requestScreenshot(minecraft, "vrrw-waterfall-restored.png");
            enter(Phase.WAIT_RESTORE_SCREENSHOT, now);
        }

        private static void waitRestoreScreenshot(Minecraft minecraft, long now) {
            if (!screenshotComplete && !timedOut(now, 15_000_000_000L)) return;
            if (!screenshotComplete) {
                fail(minecraft, "restore screenshot timed out", now);
            } else if (!screenshotSucceeded) {
                fail(minecraft, "restore screenshot failed: " + screenshotFailure, now);
            } else {
                // pass is set only here, after all five screenshots succeed; waitHome can still
                // clear it if the home restore does not stick.
                pass = true;
                scheduleHome(minecraft);
                enter(Phase.WAIT_HOME, now);
            }
        }

        private static void waitHome(Minecraft minecraft, long now) {
            // The client must see the player within 0.5 block of home and, when a mode was
            // captured, the same game mode. The server task must also report success.
            boolean positionRestored = closeToInside(minecraft.player.position(), home);
            boolean clientModeRestored = originalGameType == null
                    || minecraft.gameMode != null && minecraft.gameMode.getPlayerMode() == originalGameType;
            boolean restored = positionRestored
                    && clientModeRestored
                    && homeRestoreComplete;
            if (!restored) {
                // After 30 s without a confirmed restore the result becomes FAIL, but the run
                // still finishes and logs its result line.
                if (!timedOut(now, 30_000_000_000L)) return;
                pass = false;
                LOGGER.error("{} FAIL phase=WAIT_HOME: restore timed out; pos={} serverComplete={} clientMode={}/{}",
                        PREFIX, formatPosition(minecraft.player.position()), homeRestoreComplete,
                        minecraft.gameMode == null ? "missing" : minecraft.gameMode.getPlayerMode(), originalGameType);
            }
            snapshot(pass ? "PASS" : "FAIL-home-restore", minecraft, baselineKeys, now - phaseStarted);
            LOGGER.info("{} RESULT={} screenshots=[vrrw-waterfall-near.png, vrrw-waterfall-inside.png, "
                    + "vrrw-waterfall-return.png, vrrw-waterfall-removed.png, vrrw-waterfall-restored.png]",
                    PREFIX, pass ? "PASS" : "FAIL");
            // FINISHED with phaseStarted set starts the delay after which onFrame stops the
            // client.
            phase = Phase.FINISHED;
            phaseStarted = now;
            SAMPLER.stop();
        }

        /**
         * Ignored once FINISHED, so each run reports one failure path. In WAIT_HOME, or with no
         * home or server, the run finishes at once. Otherwise it schedules a home restore and
         * waits in WAIT_HOME, whose result stays FAIL because pass is already false.
         */
        private static void fail(Minecraft minecraft, String reason, long now) {
            if (phase == Phase.FINISHED) return;
            pass = false;
            LOGGER.error("{} FAIL phase={}: {}", PREFIX, phase, reason);
            if (phase == Phase.WAIT_HOME || home == null || minecraft.getSingleplayerServer() == null) {
                phase = Phase.FINISHED;
                phaseStarted = now;
            } else {
                scheduleHome(minecraft);
                enter(Phase.WAIT_HOME, now);
            }
            SAMPLER.stop();
        }

        /**
         * Starts a new phase timer and clears both the held window and the scene-stability
         * counters. The next phase must therefore rebuild its full 8 s window from scratch.
         */
        private static void enter(Phase next, long now) {
            phase = next;
            phaseStarted = now;
            conditionSince = 0L;
            resetSceneStability();
        }

        /**
         * Used only to move from a settled wait phase into its matching sample phase.
         */
        private static void enterSampling(Phase next, long now) {
            // Unlike enter, keeps the scene-stability window that gated settlement.
            phase = next;
            phaseStarted = now;
            conditionSince = 0L;
        }

        /**
         * Stopping the sampler drops the collected intervals. The wait phase starts a new window
         * when it settles again.
         */
        private static void restartSample(String label, Phase waitPhase, long now) {
            LOGGER.warn("{} {} sample invalidated by scene/publication instability; discarding frames and rebuilding the stability window",
                    PREFIX, label);
            SAMPLER.stop();
            enter(waitPhase, now);
        }

        /**
         * exactPosition selects the 0.5-block tolerance instead of the 8-block one. The target
         * section must be resident, and accent pages must be drawable from the player position.
         */
        private static boolean nearSceneReady(Minecraft minecraft, WaterfallSectionStore store,
                Vec3 expected, boolean exactPosition, long now) {
            boolean positioned = exactPosition
                    ? closeToInside(minecraft.player.position(), expected)
                    : closeTo(minecraft.player.position(), expected);
            return positioned && store.containsSection(targetSection)
                    && WaterfallRenderer.drawableAccentPageCountForDebug(minecraft.player.position()) > 0
                    && SurfaceWaterfallSystem.isSettled() && sceneIsStable(minecraft, now);
        }

        /**
         * The scene counts as stable once all ten tracked counters stay equal for
         * SCENE_STABLE_NANOS. It also needs every level section rendered, the system settled, and
         * renderer source panels equal to store panels. Any change records the new values and
         * restarts the window on that frame.
         */
        private static boolean sceneIsStable(Minecraft minecraft, long now) {
            if (minecraft.level == null || !minecraft.levelRenderer.hasRenderedAllSections()) {
                sceneStableSince = 0L;
                return false;
            }
            int chunks = minecraft.level.getChunkSource().getLoadedChunksCount();
            WaterfallSectionStore store = SurfaceWaterfallSystem.store();
            int sections = store.sectionCount();
            int panels = store.panelCount();
            long revision = store.revision();
            long demandEpoch = SurfaceWaterfallSystem.demandEpoch();
            long configSerial = FrameConfigCache.waterfallSnapshotSerial();
            int rendererSources = WaterfallRenderer.residentSourcePanelCountForDebug();
            int rendererAccents = WaterfallRenderer.residentAccentCountForDebug();
            int rendererPages = WaterfallRenderer.residentPageCountForDebug();
            int drawablePages = WaterfallRenderer.drawableAccentPageCountForDebug(minecraft.player.position());
            // A renderer that has not taken in every store panel resets the window even when the
            // counters are steady.
            if (!SurfaceWaterfallSystem.isSettled() || rendererSources != panels) {
                sceneStableSince = 0L;
                return false;
            }
            if (chunks != stableChunks || sections != stableSections || panels != stablePanels
                    || revision != stableRevision || demandEpoch != stableDemandEpoch
                    || configSerial != stableConfigSerial
                    || rendererSources != stableRendererSources
                    || rendererAccents != stableRendererAccents
                    || rendererPages != stableRendererPages
                    || drawablePages != stableDrawablePages) {
                stableChunks = chunks;
                stableSections = sections;
                stablePanels = panels;
                stableRevision = revision;
                stableDemandEpoch = demandEpoch;
                stableConfigSerial = configSerial;
                stableRendererSources = rendererSources;
                stableRendererAccents = rendererAccents;
                stableRendererPages = rendererPages;
                stableDrawablePages = drawablePages;
                sceneStableSince = now;
                return false;
            }
            // Only reached when the counters match; it re-arms the window after an earlier early
            // return left it at zero.
            if (sceneStableSince == 0L) sceneStableSince = now;
            return now - sceneStableSince >= SCENE_STABLE_NANOS;
        }

        private static void resetSceneStability() {
            sceneStableSince = 0L;
            stableChunks = Integer.MIN_VALUE;
            stableSections = Integer.MIN_VALUE;
            stablePanels = Integer.MIN_VALUE;
            stableRevision = Long.MIN_VALUE;
            stableDemandEpoch = Long.MIN_VALUE;
            stableConfigSerial = Long.MIN_VALUE;
            stableRendererSources = Integer.MIN_VALUE;
            stableRendererAccents = Integer.MIN_VALUE;
            stableRendererPages = Integer.MIN_VALUE;
            stableDrawablePages = Integer.MIN_VALUE;
        }

        /**
         * Measured from phase start, not from when the condition last held, so a flapping
         * condition still times out.
         */
        private static boolean timedOut(long now, long timeout) {
            return phaseStarted != 0L && now - phaseStarted >= timeout;
        }

        /**
         * The condition must be true on every call for the whole duration; one false frame
         * restarts it. Example: true from t=1.0 s with a 2 s duration returns false at t=2.5 s and
         * true at t=3.0 s.
         */
        private static boolean held(boolean condition, long now, long duration) {
            if (!condition) {
                conditionSince = 0L;
                return false;
            }
            if (conditionSince == 0L) conditionSince = now;
            return now - conditionSince >= duration;
        }

        /**
         * Queues the teleport on the server thread and returns at once. Wait phases detect arrival
         * by polling the client player position, and errors come back through serverFailure.
         */
        private static void scheduleTeleport(Minecraft minecraft, Vec3 destination, float yaw, float pitch,
                boolean captureMode) {
            MinecraftServer server = minecraft.getSingleplayerServer();
            UUID playerId = minecraft.player.getUUID();
            server.execute(() -> {
                try {
                    ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    if (player == null) throw new IllegalStateException("server player missing");
                    // Mode and environment are captured only once per run, so later capturing
                    // teleports never overwrite the originals with the forced noon and clear
                    // values.
                    if (captureMode && originalGameType == null) {
                        originalGameType = player.gameMode.getGameModeForPlayer();
                    }
                    if (captureMode && !environmentCaptured) {
                        ServerLevelData weather = (ServerLevelData) player.serverLevel().getLevelData();
                        originalDayTime = player.serverLevel().getDayTime();
                        originalClearWeatherTime = weather.getClearWeatherTime();
                        originalRainTime = weather.getRainTime();
                        originalThunderTime = weather.getThunderTime();
                        originalRaining = player.serverLevel().isRaining();
                        originalThundering = player.serverLevel().isThundering();
                        environmentCaptured = true;
                    }
                    if (captureMode) {
                        // Force clear weather at noon while capturing.
                        player.serverLevel().setDayTime(6_000L);
                        player.serverLevel().setWeatherParameters(6_000, 0, false, false);
                    }
                    // Spectator mode is set on every teleport so the player can be placed inside
                    // the waterfall and terrain.
                    player.setGameMode(GameType.SPECTATOR);
                    player.teleportTo(player.serverLevel(), destination.x, destination.y, destination.z, yaw, pitch);
                    // Clearing velocity and fall distance stops the player drifting away from the
                    // exact point after arrival.
                    player.setDeltaMovement(Vec3.ZERO);
                    player.fallDistance = 0.0F;
                } catch (Throwable failure) {
                    serverFailure = failure.toString();
                }
            });
        }

        private static void scheduleHome(Minecraft minecraft) {
            MinecraftServer server = minecraft.getSingleplayerServer();
            if (server == null || minecraft.player == null || home == null) return;
            UUID playerId = minecraft.player.getUUID();
            // Cleared before queuing so waitHome cannot see a success left by an earlier restore.
            homeRestoreComplete = false;
            server.execute(() -> {
                try {
                    ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    if (player == null) throw new IllegalStateException("server player missing");
                    if (environmentCaptured) {
                        ServerLevelData weather = (ServerLevelData) player.serverLevel().getLevelData();
                        player.serverLevel().setDayTime(originalDayTime);
                        // Weather parameters are reapplied first; each stored counter and the
                        // thunder flag are then written directly so all of them equal the captured
                        // values checked below.
                        player.serverLevel().setWeatherParameters(originalClearWeatherTime, originalRainTime,
                                originalRaining, originalThundering);
                        weather.setClearWeatherTime(originalClearWeatherTime);
                        weather.setRainTime(originalRainTime);
                        weather.setThunderTime(originalThunderTime);
                        weather.setThundering(originalThundering);
                    }
                    player.teleportTo(player.serverLevel(), home.x, home.y, home.z, homeYaw, homePitch);
                    player.setDeltaMovement(Vec3.ZERO);
                    player.fallDistance = 0.0F;
                    GameType restore = originalGameType;
                    if (restore != null) player.setGameMode(restore);
                    // 0.01 is 0.1 block squared. Any mismatch in position, mode or environment
                    // throws, and the next frame turns that into a failure through serverFailure.
                    boolean positionRestored = player.position().distanceToSqr(home) <= 0.01;
                    boolean modeRestored = restore == null || player.gameMode.getGameModeForPlayer() == restore;
                    boolean environmentRestored = true;
                    if (environmentCaptured) {
                        ServerLevelData weather = (ServerLevelData) player.serverLevel().getLevelData();
                        environmentRestored = player.serverLevel().getDayTime() == originalDayTime
                                && weather.getClearWeatherTime() == originalClearWeatherTime
                                && weather.getRainTime() == originalRainTime
                                && weather.getThunderTime() == originalThunderTime
                                && weather.isRaining() == originalRaining
                                && weather.isThundering() == originalThundering;
                    }
                    if (!positionRestored || !modeRestored || !environmentRestored) {
                        throw new IllegalStateException("server home restore did not stick");
                    }
                    homeRestoreComplete = true;
                } catch (Throwable failure) {
                    serverFailure = failure.toString();
                }
            });
        }

        /**
         * Loads the external publications class by name without initialising it and calls its
         * static evictChunk(int, int) once per distinct chunk column. The column comes from each
         * section key with its Y dropped, so three stacked sections lead to one call. A missing
         * class or method, or an exception from the call, is logged and returns false.
         */
        private static boolean invalidatePublishedChunks(long[] sectionKeys) {
            try {
                Class<?> publications = Class.forName(
                        "com.bastegk.objanim.client.waterfall.SurfaceWaterfallPublications", false,
                        WaterfallRuntimeProbe.class.getClassLoader());
                Method evictChunk = publications.getMethod("evictChunk", int.class, int.class);
                Set<ChunkPos> chunks = new HashSet<>();
                for (long key : sectionKeys) chunks.add(new ChunkPos(SectionPos.x(key), SectionPos.z(key)));
                for (ChunkPos chunk : chunks) evictChunk.invoke(null, chunk.x, chunk.z);
                LOGGER.info("{} issued exact producer tombstones for {} sections in {} chunks",
                        PREFIX, sectionKeys.length, chunks.size());
                return true;
            } catch (ReflectiveOperationException | LinkageError failure) {
                LOGGER.error("{} OBJANIM tombstone hook unavailable", PREFIX, failure);
                return false;
            }
        }

        /**
         * Resets the completion flags before grabbing, so the screenshot wait phase only reacts to
         * this capture. Success needs both the screenshot.success message key and a non-empty
         * file; otherwise screenshotFailure records why.
         */
        private static void requestScreenshot(Minecraft minecraft, String name) {
            screenshotComplete = false;
            screenshotSucceeded = false;
            screenshotFailure = "";
            screenshotName = name;
            // Screenshot.grab writes into the screenshots folder of the game directory, and the
            // existence check looks at that same path.
            Path expected = minecraft.gameDirectory.toPath().resolve("screenshots").resolve(name);
            Screenshot.grab(minecraft.gameDirectory, name, minecraft.getMainRenderTarget(), result -> {
                boolean apiSuccess = result.getContents() instanceof TranslatableContents translated
                        && "screenshot.success".equals(translated.getKey());
                boolean fileSuccess = false;
                try {
                    fileSuccess = Files.isRegularFile(expected) && Files.size(expected) > 0L;
                } catch (RuntimeException | IOException failure) {
                    screenshotFailure = failure.toString();
                }
                screenshotSucceeded = apiSuccess && fileSuccess;
                if (!screenshotSucceeded && screenshotFailure.isEmpty()) {
                    screenshotFailure = "callback='" + result.getString() + "', key="
                            + (result.getContents() instanceof TranslatableContents translated
                            ? translated.getKey() : "non-translatable")
                            + ", file=" + fileSuccess;
                }
                LOGGER.info("{} screenshot {} success={}: {}", PREFIX, name, screenshotSucceeded, result.getString());
                screenshotComplete = true;
            });
        }

        /**
         * Writes one status line: latency since phase start, position, FPS, bridge, system, store,
         * inside and audio state. It also shows how many of the given keys are resident.
         */
        private static void snapshot(String label, Minecraft minecraft, long[] keys, long elapsedNanos) {
            WaterfallSectionStore store = SurfaceWaterfallSystem.store();
            int resident = countResident(store, keys);
            LOGGER.info("{} {} latency={}ms pos={} mcFps={} RD={} chunks={} bridge={}/{} status='{}' active={} settled={} "
                            + "demand={} store={}/{} rev={} CPU={}KiB dirty={} keys={}/{} inside={}:{} audio={} renderer=[{}]",
                    PREFIX, label, elapsedNanos / 1_000_000L, formatPosition(minecraft.player.position()),
                    minecraft.getFps(), minecraft.options.renderDistance().get(),
                    minecraft.level.getChunkSource().getLoadedChunksCount(),
                    SurfaceWaterfallBridge.status(), SurfaceWaterfallBridge.runtimeStatus(),
                    SurfaceWaterfallBridge.statusText(), SurfaceWaterfallSystem.isActive(),
                    SurfaceWaterfallSystem.isSettled(), SurfaceWaterfallSystem.demandEpoch(),
                    store.sectionCount(), store.panelCount(), store.revision(),
                    store.cpuBytes() / 1024L, store.dirtyRegionCount(), resident, keys.length,
                    WaterfallInsideController.isInside(), WaterfallInsideController.sectionKey(),
                    WaterfallAudioController.activeVoices(), WaterfallRenderer.getDebugStats());
        }

        /**
         * Counts how many of the keys the store currently holds; an empty array gives zero.
         */
        private static int countResident(WaterfallSectionStore store, long[] keys) {
            int count = 0;
            for (long key : keys) if (store.containsSection(key)) count++;
            return count;
        }

        /**
         * Returns sorted keys with their content hashes, or null in any of four cases. Those cases
         * are empty input, a duplicate key, a key not in the store, or, with requireExactSet, a
         * count different from the store's. Sorting makes duplicates adjacent and lets
         * auditRestore binary-search the keys.
         */
        private static SectionSnapshot snapshotSections(WaterfallSectionStore store, long[] requestedKeys,
                boolean requireExactSet) {
            if (requestedKeys == null || requestedKeys.length == 0) return null;
            if (requireExactSet && store.sectionCount() != requestedKeys.length) return null;
            long[] keys = Arrays.copyOf(requestedKeys, requestedKeys.length);
            Arrays.sort(keys);
            int[] hashes = new int[keys.length];
            long previous = Long.MIN_VALUE;
            for (int index = 0; index < keys.length; index++) {
                long key = keys[index];
                if (index != 0 && key == previous) return null;
                WaterfallSectionStore.SectionEntry section = entry(store, key);
                if (section == null) return null;
                hashes[index] = section.contentHash;
                previous = key;
            }
            return new SectionSnapshot(keys, hashes);
        }

        /**
         * Compares each key's current content hash with the stored one; extra store sections are
         * allowed unless requireExactSet. A null or empty snapshot never matches, so the EMPTY
         * placeholder cannot pass a check.
         */
        private static boolean matchesSnapshot(WaterfallSectionStore store, SectionSnapshot snapshot,
                boolean requireExactSet) {
            if (snapshot == null || snapshot.keys.length == 0) return false;
            if (requireExactSet && store.sectionCount() != snapshot.keys.length) return false;
            for (int index = 0; index < snapshot.keys.length; index++) {
                WaterfallSectionStore.SectionEntry section = entry(store, snapshot.keys[index]);
                if (section == null || section.contentHash != snapshot.hashes[index]) return false;
            }
            return true;
        }

        /**
         * Sorts every pre-removal section into matching, missing or mismatched by hash, and counts
         * store sections outside the pre-removal set as unexpected. INVALID is returned before
         * both snapshots exist and never satisfies waitRestore, because targetExact is false.
         */
        private static RestoreAudit auditRestore(WaterfallSectionStore store) {
            if (removalSnapshot == null || removalSnapshot.keys.length == 0
                    || baselineSnapshot == null || baselineSnapshot.keys.length == 0) {
                return RestoreAudit.INVALID;
            }
            int matching = 0;
            int missing = 0;
            int mismatched = 0;
            for (int index = 0; index < removalSnapshot.keys.length; index++) {
                WaterfallSectionStore.SectionEntry section = entry(store, removalSnapshot.keys[index]);
                if (section == null) missing++;
                else if (section.contentHash != removalSnapshot.hashes[index]) mismatched++;
                else matching++;
            }
            int unexpected = 0;
            for (long key : store.snapshotKeys()) {
                if (Arrays.binarySearch(removalSnapshot.keys, key) < 0) unexpected++;
            }
            boolean targetExact = matchesSnapshot(store, baselineSnapshot, false);
            return new RestoreAudit(targetExact, matching, missing, mismatched, unexpected);
        }

        /**
         * Turns every stored instance into a world-space PanelSample and groups the panels into
         * edge-connected components. The grouping is a breadth-first search over a spatial grid.
         * The best-scoring acceptable component then gets near, mid and inside viewpoints.
         */
        private static Target nearestTarget(WaterfallSectionStore store, Vec3 camera, double eyeHeight) {
            ArrayList<PanelSample> panels = new ArrayList<>(store.panelCount());
            for (long key : store.snapshotKeys()) {
                WaterfallSectionStore.SectionEntry entry = entry(store, key);
                if (entry == null) continue;
                // Instance coordinates are relative to the minimum block corner of their section.
                int baseX = SectionPos.sectionToBlockCoord(SectionPos.x(key));
                int baseY = SectionPos.sectionToBlockCoord(SectionPos.y(key));
                int baseZ = SectionPos.sectionToBlockCoord(SectionPos.z(key));
                float[] data = entry.instances;
                // Each instance takes 16 floats: origin at 0-2, span at 4-6, fall at 8-10, warp at
                // 12-14 and flags at 15. Slots 3, 7 and 11 are not read here.
                for (int offset = 0; offset < data.length; offset += 16) {
                    Vec3 origin = new Vec3(baseX + data[offset], baseY + data[offset + 1], baseZ + data[offset + 2]);
                    Vec3 span = new Vec3(data[offset + 4], data[offset + 5], data[offset + 6]);
                    Vec3 fall = new Vec3(data[offset + 8], data[offset + 9], data[offset + 10]);
                    Vec3 warp = new Vec3(data[offset + 12], data[offset + 13], data[offset + 14]);
                    // Corners: v0 is the origin, v1 lies along span, v2 along fall, and v3 is the
                    // far corner, the only one that takes the full warp.
                    Vec3 v1 = origin.add(span);
                    Vec3 v2 = origin.add(fall);
                    Vec3 v3 = origin.add(span).add(fall).add(warp);
                    // The centre takes a quarter of the warp. The impact point is the bottom
                    // middle of the panel, past the fall and half the span, with half the warp.
                    Vec3 center = origin.add(span.scale(0.5)).add(fall.scale(0.5)).add(warp.scale(0.25));
                    Vec3 impact = origin.add(fall).add(span.scale(0.5)).add(warp.scale(0.5));
                    Vec3 flow = fall.add(warp.scale(0.5));
                    // The normal is the warped span crossed with the flow. A degenerate result
                    // falls back to +Z, and the normal is flipped to face the camera so later
                    // facing choices point toward the viewer.
                    Vec3 normal = span.add(warp.scale(0.5)).cross(flow);
                    normal = normal.lengthSqr() < 1.0e-8 ? new Vec3(0.0, 0.0, 1.0) : normal.normalize();
                    if (normal.dot(camera.subtract(center)) < 0.0) normal = normal.scale(-1.0);
                    // Flags are stored as a float; adding 0.5 before the cast rounds to the
                    // nearest integer.
                    int flags = (int) (data[offset + 15] + 0.5F);
                    panels.add(new PanelSample(key, center, impact, normal, flow, origin, v1, v2, v3, flags));
                }
            }
            if (panels.isEmpty()) return null;

            SpatialPanelIndex spatial = new SpatialPanelIndex(panels);
            int panelCount = panels.size();
            // The queue is reused for each component, with members in queue[0..tail). Each panel
            // is marked visited only once overall, so panelCount entries always suffice.
            boolean[] visited = new boolean[panelCount];
            int[] queue = new int[panelCount];
            int[] candidateMarks = new int[panelCount];
            // candidateMarks records which dequeued panel last tested a candidate. A panel reached
            // through several anchors or overlapping cells is therefore tested once per current
            // panel. The marks are cleared before the token could overflow.
            int scanToken = 1;
            int componentCount = 0;
            int stressComponents = 0;
            int naturalComponents = 0;
            VisualComponent selected = null;
            for (int start = 0; start < panelCount; start++) {
                if (visited[start]) continue;
                int head = 0;
                int tail = 1;
                queue[0] = start;
                visited[start] = true;
                while (head < tail) {
                    int currentIndex = queue[head++];
                    PanelSample currentPanel = panels.get(currentIndex);
                    int token = scanToken++;
                    if (scanToken == Integer.MAX_VALUE) {
                        Arrays.fill(candidateMarks, 0);
                        scanToken = 1;
                    }
                    // A candidate is tested only when one of its anchors falls in the 3x3x3 cell
                    // block around one of the current panel's anchors.
                    for (int anchor = 0; anchor < PANEL_ANCHORS; anchor++) {
                        int cellX = cellCoordinate(anchorX(currentPanel, anchor));
                        int cellY = cellCoordinate(anchorY(currentPanel, anchor));
                        int cellZ = cellCoordinate(anchorZ(currentPanel, anchor));
                        for (int x = cellX - 1; x <= cellX + 1; x++) {
                            for (int y = cellY - 1; y <= cellY + 1; y++) {
                                for (int z = cellZ - 1; z <= cellZ + 1; z++) {
                                    IntBucket bucket = spatial.bucket(x, y, z);
                                    if (bucket == null) continue;
                                    for (int value = 0; value < bucket.size; value++) {
                                        int candidateIndex = bucket.values[value];
                                        if (visited[candidateIndex] || candidateMarks[candidateIndex] == token) continue;
                                        candidateMarks[candidateIndex] = token;
                                        if (panelsAdjacent(currentPanel, panels.get(candidateIndex))) {
                                            visited[candidateIndex] = true;
                                            queue[tail++] = candidateIndex;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                componentCount++;
                // Only accepted components return a candidate; rejected ones are counted as stress
                // when they exceed an upper limit.
                ComponentEvaluation evaluation = evaluateComponent(panels, queue, tail, camera, componentCount);
                VisualComponent candidate = evaluation.candidate;
                if (candidate == null) {
                    if (evaluation.stressOrLarge) stressComponents++;
                    continue;
                }
                naturalComponents++;
                // The lowest score wins, which favours a close impact point.
                if (selected == null || candidate.score < selected.score) selected = candidate;
            }
            if (selected == null) {
                LOGGER.error("{} visual target rejected: panels={} components={} stressOrLarge={} natural={}",
                        PREFIX, panelCount, componentCount, stressComponents, naturalComponents);
                return null;
            }

            PanelSample seed = selected.impactPanel;
            // The near view aims at 40% of the component height. It backs off along the horizontal
            // facing by 1.3 times the height, or 1.35 times the width plus 6, clamped to 14-60
            // blocks. It then lifts by 16% of height, clamped to 3-8. Example: height 20 and width
            // 4 give max(26, 11.4) = 26 blocks back and 3.2 up.
            Vec3 nearLook = new Vec3((selected.minX + selected.maxX) * 0.5,
                    selected.minY + selected.height * 0.40,
                    (selected.minZ + selected.maxZ) * 0.5);
            Vec3 facing = horizontalFacing(selected.lowerNormal, seed.normal, camera, nearLook);
            double nearDistance = clamp(Math.max(selected.height * 1.30,
                    selected.width * 1.35 + 6.0), 14.0, 60.0);
            double nearLift = clamp(selected.height * 0.16, 3.0, 8.0);
            Vec3 nearEye = nearLook.add(facing.scale(nearDistance)).add(0.0, nearLift, 0.0);
            Vec3 nearFeet = nearEye.add(0.0, -eyeHeight, 0.0);
            // The mid view sits closer: 0.92 times the height, or 1.35 times the width plus 5,
            // clamped to 12-36. It aims at 46% height from 0.6 block above that aim height.
            // Example: height 20 and width 4 give 18.4 blocks.
            double midDistance = clamp(Math.max(selected.height * 0.92,
                    selected.width * 1.35 + 5.0), 12.0, 36.0);
            Vec3 fittedLook = new Vec3((selected.minX + selected.maxX) * 0.5,
                    selected.minY + selected.height * 0.46,
                    (selected.minZ + selected.maxZ) * 0.5);
            Vec3 midEye = fittedLook.add(facing.scale(midDistance)).add(0.0, 0.60, 0.0);
            Vec3 midFeet = midEye.add(0.0, -eyeHeight, 0.0);

            // Splits the impact panel into triangles v0-v1-v3 and v0-v3-v2 and keeps the one with
            // the lower centroid, so the inside point sits in the lower half of the sheet.
            Vec3 firstCentroid = seed.v0.add(seed.v1).add(seed.v3).scale(1.0 / 3.0);
            Vec3 secondCentroid = seed.v0.add(seed.v3).add(seed.v2).scale(1.0 / 3.0);
            boolean useSecondTriangle = secondCentroid.y <= firstCentroid.y;
            Vec3 triangleA = seed.v0;
            Vec3 triangleB = useSecondTriangle ? seed.v3 : seed.v1;
            Vec3 triangleC = useSecondTriangle ? seed.v2 : seed.v3;
            Vec3 insideCentroid = useSecondTriangle ? secondCentroid : firstCentroid;
            // The triangle normal is turned toward the facing side. The eye sits 0.08 block off
            // the sheet on that side and looks 2 blocks back through it, shifted half a block
            // along the flow.
            Vec3 insideNormal = triangleB.subtract(triangleA).cross(triangleC.subtract(triangleA));
            insideNormal = insideNormal.lengthSqr() < 1.0e-8 ? facing : insideNormal.normalize();
            if (insideNormal.dot(facing) < 0.0) insideNormal = insideNormal.scale(-1.0);
            Vec3 insideEye = insideCentroid.add(insideNormal.scale(0.08));
            Vec3 insideFeet = insideEye.add(0.0, -eyeHeight, 0.0);
            Vec3 flowDirection = seed.flow.lengthSqr() > 1.0e-8 ? seed.flow.normalize()
                    : new Vec3(0.0, -1.0, 0.0);
            Vec3 insideLook = insideCentroid.subtract(insideNormal.scale(2.0)).add(flowDirection.scale(0.5));
            LOGGER.info("{} {} visual target: component={}/{} panels={} lip={} impact={} size={}x{}m near={}m mid={}m lowestImpact={}",
                    PREFIX, selected.stressVisual ? "stress" : "natural", naturalComponents, componentCount,
                    selected.panelCount, selected.lipCount, selected.impactCount,
                    round1(selected.width), round1(selected.height), round1(nearDistance), round1(midDistance),
                    formatPosition(seed.impact));
            // The impact panel's section becomes targetSection, which nearSceneReady requires to
            // stay resident.
            return new Target(seed.sectionKey, nearFeet, nearEye, nearLook,
                    midFeet, midEye, fittedLook, insideFeet, insideEye, insideLook, selected.componentKeys);
        }

        /**
         * Takes the axis-aligned bounds of all corners and counts lip panels (flag bit 1) and
         * impact panels (flag bit 2). It keeps the lowest impact, with ties going to the one
         * nearer the camera. The first failing limit names the rejection reason.
         */
        private static ComponentEvaluation evaluateComponent(ArrayList<PanelSample> panels, int[] members, int count,
                Vec3 camera, int componentIndex) {
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double minZ = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            double maxZ = Double.NEGATIVE_INFINITY;
            int lipCount = 0;
            int impactCount = 0;
            PanelSample deepestImpact = null;
            Set<Long> sectionKeys = new HashSet<>();
            for (int member = 0; member < count; member++) {
                PanelSample panel = panels.get(members[member]);
                sectionKeys.add(panel.sectionKey);
                minX = Math.min(minX, Math.min(Math.min(panel.v0.x, panel.v1.x), Math.min(panel.v2.x, panel.v3.x)));
                minY = Math.min(minY, Math.min(Math.min(panel.v0.y, panel.v1.y), Math.min(panel.v2.y, panel.v3.y)));
                minZ = Math.min(minZ, Math.min(Math.min(panel.v0.z, panel.v1.z), Math.min(panel.v2.z, panel.v3.z)));
                maxX = Math.max(maxX, Math.max(Math.max(panel.v0.x, panel.v1.x), Math.max(panel.v2.x, panel.v3.x)));
                maxY = Math.max(maxY, Math.max(Math.max(panel.v0.y, panel.v1.y), Math.max(panel.v2.y, panel.v3.y)));
                maxZ = Math.max(maxZ, Math.max(Math.max(panel.v0.z, panel.v1.z), Math.max(panel.v2.z, panel.v3.z)));
                if ((panel.flags & 1) != 0) lipCount++;
                if ((panel.flags & 2) != 0) {
                    impactCount++;
                    if (deepestImpact == null || panel.impact.y < deepestImpact.impact.y
                            || panel.impact.y == deepestImpact.impact.y
                            && panel.impact.distanceToSqr(camera) < deepestImpact.impact.distanceToSqr(camera)) {
                        deepestImpact = panel;
                    }
                }
            }
            double height = maxY - minY;
            double spanX = maxX - minX;
            double spanZ = maxZ - minZ;
            double width = Math.max(spanX, spanZ);
            // stressOrLarge only feeds the caller's count of rejected components that exceed an
            // upper limit.
            boolean stressOrLarge = count > MAX_VISUAL_COMPONENT_PANELS || height > MAX_VISUAL_HEIGHT
                    || width > MAX_VISUAL_WIDTH;
            String reason = null;
            if (count < MIN_VISUAL_COMPONENT_PANELS) reason = "too-few-panels";
            else if (count > MAX_VISUAL_COMPONENT_PANELS) reason = "stress-panel-count";
            else if (height < MIN_VISUAL_HEIGHT) reason = "too-short";
            else if (height > MAX_VISUAL_HEIGHT) reason = "stress-height";
            else if (width < MIN_VISUAL_WIDTH) reason = "too-narrow";
            else if (width > MAX_VISUAL_WIDTH) reason = "stress-width";
            else if (lipCount == 0) reason = "missing-lip";
            else if (impactCount == 0 || deepestImpact == null) reason = "missing-impact";
            // With the stress property set, components of up to 1500 panels, 48 m high and 20 m
            // wide that have a lip and an impact are accepted despite a reason. Components that
            // pass the natural limits are then also tagged as stress.
            boolean boundedStressVisual = ALLOW_STRESS_VISUAL
                    && count >= MIN_VISUAL_COMPONENT_PANELS && count <= 1500
                    && height >= MIN_VISUAL_HEIGHT && height <= 48.0
                    && width >= MIN_VISUAL_WIDTH && width <= 20.0
                    && lipCount != 0 && impactCount != 0 && deepestImpact != null;
            if (reason != null && !boundedStressVisual) {
                LOGGER.warn("{} component rejected: id={} reason={} panels={} bounds={}x{}x{}m lip={} impact={} sections={}",
                        PREFIX, componentIndex, reason, count, round1(spanX), round1(height),
                        round1(spanZ), lipCount, impactCount, sectionKeys.size());
                return new ComponentEvaluation(null, stressOrLarge);
            }

            // Averages the normals of panels in the bottom band near the deepest impact. The band
            // is 28% of height clamped to 2-5 blocks, and the horizontal radius is 5 blocks (25
            // squared). Example: height 20 gives 5.6, clamped to 5.
            double lowerBand = Math.max(2.0, Math.min(5.0, height * 0.28));
            Vec3 normalSum = Vec3.ZERO;
            int normalCount = 0;
            for (int member = 0; member < count; member++) {
                PanelSample panel = panels.get(members[member]);
                double dx = panel.center.x - deepestImpact.impact.x;
                double dz = panel.center.z - deepestImpact.impact.z;
                if (panel.center.y > minY + lowerBand || dx * dx + dz * dz > 25.0) continue;
                // Normals are flipped to agree with the deepest impact's normal, so panels facing
                // the other way add to the sum instead of cancelling it.
                Vec3 normal = panel.normal.dot(deepestImpact.normal) < 0.0 ? panel.normal.scale(-1.0) : panel.normal;
                normalSum = normalSum.add(normal);
                normalCount++;
            }
            Vec3 lowerNormal = normalCount == 0 || normalSum.lengthSqr() <= 1.0e-8
                    ? deepestImpact.normal : normalSum.normalize();
            // The score is the squared camera distance to the deepest impact, minus 0.03 per panel
            // up to 200. For example, 200 panels subtract 6, so size only breaks near-ties in
            // distance.
            double score = deepestImpact.impact.distanceToSqr(camera) - Math.min(count, 200) * 0.03;
            long[] componentKeys = new long[sectionKeys.size()];
            int keyIndex = 0;
            for (long sectionKey : sectionKeys) componentKeys[keyIndex++] = sectionKey;
            // Sorted so the key array has the same ascending order that snapshotSections produces.
            Arrays.sort(componentKeys);
            VisualComponent component = new VisualComponent(deepestImpact, lowerNormal, count, lipCount,
                    impactCount, minX, minY, minZ, maxX, maxY, maxZ, width, height, score, componentKeys,
                    boundedStressVisual);
            LOGGER.info("{} component accepted: id={} class={} panels={} bounds={}x{}x{}m lip={} impact={} sections={}",
                    PREFIX, componentIndex, boundedStressVisual ? "stress" : "natural", count,
                    round1(spanX), round1(height), round1(spanZ), lipCount, impactCount, componentKeys.length);
            return new ComponentEvaluation(component, false);
        }

        /** True only when an edge of one panel runs along an edge of the other. */
        private static boolean panelsAdjacent(PanelSample first, PanelSample second) {
            // 0.0324 is 0.18 squared, the tolerance for a point lying on the other edge. 0.0036 is
            // 0.06 squared, how close an endpoint must come before coverage is checked.
            double edgeDistanceSq = 0.0324;
            double seamDistanceSq = 0.0036;
            // Each of the first panel's four perimeter edges is compared with each of the second
            // panel's, 16 pairs in all.
            for (int firstEdge = 0; firstEdge < 4; firstEdge++) {
                Vec3 firstStart = edgeStart(first, firstEdge);
                Vec3 firstEnd = edgeEnd(first, firstEdge);
                for (int secondEdge = 0; secondEdge < 4; secondEdge++) {
                    Vec3 secondStart = edgeStart(second, secondEdge);
                    Vec3 secondEnd = edgeEnd(second, secondEdge);
                    double seamSq = Math.min(pointSegmentDistanceSq(firstStart, secondStart, secondEnd),
                            Math.min(pointSegmentDistanceSq(firstEnd, secondStart, secondEnd),
                            Math.min(pointSegmentDistanceSq(secondStart, firstStart, firstEnd),
                            pointSegmentDistanceSq(secondEnd, firstStart, firstEnd))));
                    if (seamSq > seamDistanceSq) continue;
                    int firstCoverage = edgeCoverage(firstStart, firstEnd, secondStart, secondEnd, edgeDistanceSq);
                    int secondCoverage = edgeCoverage(secondStart, secondEnd, firstStart, firstEnd, edgeDistanceSq);
                    // At least two of start, middle and end must lie on the other
                    // edge, so panels touching at a single point are not linked.
                    if (firstCoverage >= 2 || secondCoverage >= 2) return true;
                }
            }
            return false;
        }

        /**
         * Counts how many of start, midpoint and end lie within the tolerance of the other
         * segment, from 0 to 3. Example: edge 0-1 against edge 0.5-1.5 on one axis gives the
         * midpoint and end, so 2.
         */
        private static int edgeCoverage(Vec3 start, Vec3 end, Vec3 otherStart, Vec3 otherEnd,
                double maximumDistanceSq) {
            int hits = pointSegmentDistanceSq(start, otherStart, otherEnd) <= maximumDistanceSq ? 1 : 0;
            if (pointSegmentDistanceSq((start.x + end.x) * 0.5, (start.y + end.y) * 0.5,
                    (start.z + end.z) * 0.5, otherStart, otherEnd) <= maximumDistanceSq) hits++;
            if (pointSegmentDistanceSq(end, otherStart, otherEnd) <= maximumDistanceSq) hits++;
            return hits;
        }

        private static double pointSegmentDistanceSq(Vec3 point, Vec3 start, Vec3 end) {
            return pointSegmentDistanceSq(point.x, point.y, point.z, start, end);
        }

        /**
         * Projects the point onto the segment and clamps the parameter to [0,1] to stay between
         * the endpoints. A segment shorter than about 1e-8 counts as its start point. Example:
         * point (3,0,0) against (0,0,0)-(2,0,0) clamps t=1.5 to 1 and returns 1.
         */
        private static double pointSegmentDistanceSq(double pointX, double pointY, double pointZ,
                Vec3 start, Vec3 end) {
            double dx = end.x - start.x;
            double dy = end.y - start.y;
            double dz = end.z - start.z;
            double lengthSq = dx * dx + dy * dy + dz * dz;
            double t = lengthSq > 1.0e-16
                    ? ((pointX - start.x) * dx + (pointY - start.y) * dy + (pointZ - start.z) * dz) / lengthSq
                    : 0.0;
            t = Math.max(0.0, Math.min(1.0, t));
            double closestX = start.x + dx * t;
            double closestY = start.y + dy * t;
            double closestZ = start.z + dz * t;
            double px = pointX - closestX;
            double py = pointY - closestY;
            double pz = pointZ - closestZ;
            return px * px + py * py + pz * pz;
        }

        /**
         * Edges run v0 to v1, v1 to v3, v3 to v2 and v2 to v0, which walks the perimeter because
         * v3 is opposite v0.
         */
        private static Vec3 edgeStart(PanelSample panel, int edge) {
            return switch (edge) {
                case 0 -> panel.v0;
                case 1 -> panel.v1;
                case 2 -> panel.v3;
                default -> panel.v2;
            };
        }

        private static Vec3 edgeEnd(PanelSample panel, int edge) {
            return switch (edge) {
                case 0 -> panel.v1;
                case 1 -> panel.v3;
                case 2 -> panel.v2;
                default -> panel.v0;
            };
        }

        /**
         * floor keeps negative coordinates in the right cell: -0.5 maps to cell -1, not 0.
         */
        private static int cellCoordinate(double coordinate) {
            return (int) Math.floor(coordinate / COMPONENT_CELL_SIZE);
        }

        /**
         * Anchor 0 is the centre, 1-4 are the corners and 5-8 are the midpoints of the four
         * perimeter edges. anchorY and anchorZ use the same numbering.
         */
        private static double anchorX(PanelSample panel, int anchor) {
            return switch (anchor) {
                case 0 -> panel.center.x;
                case 1 -> panel.v0.x;
                case 2 -> panel.v1.x;
                case 3 -> panel.v2.x;
                case 4 -> panel.v3.x;
                case 5 -> (panel.v0.x + panel.v1.x) * 0.5;
                case 6 -> (panel.v1.x + panel.v3.x) * 0.5;
                case 7 -> (panel.v3.x + panel.v2.x) * 0.5;
                default -> (panel.v2.x + panel.v0.x) * 0.5;
            };
        }

        private static double anchorY(PanelSample panel, int anchor) {
            return switch (anchor) {
                case 0 -> panel.center.y;
                case 1 -> panel.v0.y;
                case 2 -> panel.v1.y;
                case 3 -> panel.v2.y;
                case 4 -> panel.v3.y;
                case 5 -> (panel.v0.y + panel.v1.y) * 0.5;
                case 6 -> (panel.v1.y + panel.v3.y) * 0.5;
                case 7 -> (panel.v3.y + panel.v2.y) * 0.5;
                default -> (panel.v2.y + panel.v0.y) * 0.5;
            };
        }

        private static double anchorZ(PanelSample panel, int anchor) {
            return switch (anchor) {
                case 0 -> panel.center.z;
                case 1 -> panel.v0.z;
                case 2 -> panel.v1.z;
                case 3 -> panel.v2.z;
                case 4 -> panel.v3.z;
                case 5 -> (panel.v0.z + panel.v1.z) * 0.5;
                case 6 -> (panel.v1.z + panel.v3.z) * 0.5;
                case 7 -> (panel.v3.z + panel.v2.z) * 0.5;
                default -> (panel.v2.z + panel.v0.z) * 0.5;
            };
        }

        /**
         * Tries the preferred normal, then the fallback, then the direction to the camera, each
         * flattened to horizontal, and finally +Z. The result is flipped toward the camera side of
         * the target.
         */
        private static Vec3 horizontalFacing(Vec3 preferred, Vec3 fallback, Vec3 camera, Vec3 target) {
            Vec3 facing = new Vec3(preferred.x, 0.0, preferred.z);
            if (facing.lengthSqr() < 1.0e-8) facing = new Vec3(fallback.x, 0.0, fallback.z);
            if (facing.lengthSqr() < 1.0e-8) facing = new Vec3(camera.x - target.x, 0.0, camera.z - target.z);
            facing = facing.lengthSqr() < 1.0e-8 ? new Vec3(0.0, 0.0, 1.0) : facing.normalize();
            Vec3 toCamera = camera.subtract(target);
            if (facing.dot(toCamera) < 0.0) facing = facing.scale(-1.0);
            return facing;
        }

        private static double clamp(double value, double minimum, double maximum) {
            return Math.max(minimum, Math.min(maximum, value));
        }

        private static double round1(double value) {
            return Math.rint(value * 10.0) / 10.0;
        }

        /**
         * Finds the section by scanning its region's snapshot list and returns null when it is
         * absent.
         */
        private static WaterfallSectionStore.SectionEntry entry(WaterfallSectionStore store, long sectionKey) {
            long regionKey = WaterfallSectionStore.regionKeyForSection(sectionKey);
            for (WaterfallSectionStore.SectionEntry entry : store.snapshotRegion(regionKey)) {
                if (entry.sectionKey == sectionKey) return entry;
            }
            return null;
        }

        /**
         * 64 is 8 blocks squared; a null position never counts as close.
         */
        private static boolean closeTo(Vec3 actual, Vec3 expected) {
            return actual != null && expected != null && actual.distanceToSqr(expected) <= 64.0;
        }

        /**
         * 0.25 is half a block squared.
         */
        private static boolean closeToInside(Vec3 actual, Vec3 expected) {
            return actual != null && expected != null && actual.distanceToSqr(expected) <= 0.25;
        }

        /**
         * Follows Minecraft's yaw convention, where 0 faces +Z: a delta of (1,0,0) gives
         * atan2(-1,0), which is -90 degrees.
         */
        private static float yawTo(Vec3 from, Vec3 to) {
            Vec3 delta = to.subtract(from);
            return (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
        }

        /**
         * Negative pitch looks up: a target 1 block up and 1 block across gives -45 degrees.
         */
        private static float pitchTo(Vec3 from, Vec3 to) {
            Vec3 delta = to.subtract(from);
            double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
            return (float) -Math.toDegrees(Math.atan2(delta.y, horizontal));
        }

        private static String formatPosition(Vec3 position) {
            return String.format(Locale.ROOT, "%.2f,%.2f,%.2f", position.x, position.y, position.z);
        }

        /**
         * Unparseable values keep 10 seconds, and the result is clamped to 5-30 s. For example,
         * "3" becomes 5 s, which is 5,000,000,000 ns.
         */
        private static long readSampleNanos() {
            double seconds = 10.0;
            try {
                seconds = Double.parseDouble(System.getProperty(
                        "vrrw.dev.waterfallRuntimeTest.sampleSeconds", "10"));
            } catch (RuntimeException ignored) {}
            seconds = Math.max(5.0, Math.min(30.0, seconds));
            return (long) (seconds * 1_000_000_000.0);
        }

        /**
         * Feet positions are the teleport targets, each an eye position minus the eye height. Eye
         * positions are used only to aim yaw and pitch at the look points.
         */
        private record Target(long sectionKey, Vec3 nearFeet, Vec3 nearEye, Vec3 nearLookAt,
                              Vec3 midFeet, Vec3 midEye, Vec3 midLookAt, Vec3 insideFeet,
                              Vec3 insideEye, Vec3 insideLookAt, long[] componentKeys) {}
        private record PanelSample(long sectionKey, Vec3 center, Vec3 impact, Vec3 normal, Vec3 flow,
                                   Vec3 v0, Vec3 v1, Vec3 v2, Vec3 v3, int flags) {}
        /**
         * Value record, so equal cell coordinates hash to the same bucket.
         */
        private record CellKey(int x, int y, int z) {}

        /**
         * Maps each grid cell to the indices of panels that have at least one anchor in it.
         */
        private static final class SpatialPanelIndex {
            private final Map<CellKey, IntBucket> buckets = new HashMap<>();

            SpatialPanelIndex(ArrayList<PanelSample> panels) {
                for (int panelIndex = 0; panelIndex < panels.size(); panelIndex++) {
                    PanelSample panel = panels.get(panelIndex);
                    for (int anchor = 0; anchor < PANEL_ANCHORS; anchor++) {
                        CellKey key = new CellKey(cellCoordinate(anchorX(panel, anchor)),
                                cellCoordinate(anchorY(panel, anchor)), cellCoordinate(anchorZ(panel, anchor)));
                        buckets.computeIfAbsent(key, ignored -> new IntBucket()).addUniqueTail(panelIndex);
                    }
                }
            }

            IntBucket bucket(int x, int y, int z) {
                return buckets.get(new CellKey(x, y, z));
            }
        }

        /**
         * Growable int list. addUniqueTail drops only a value equal to the last one, which removes
         * every duplicate because all anchors of one panel are inserted before the next panel.
         */
        private static final class IntBucket {
            private int[] values = new int[4];
            private int size;

            void addUniqueTail(int value) {
                if (size != 0 && values[size - 1] == value) return;
                if (size == values.length) values = Arrays.copyOf(values, values.length << 1);
                values[size++] = value;
            }
        }

        private record VisualComponent(PanelSample impactPanel, Vec3 lowerNormal, int panelCount,
                                       int lipCount, int impactCount, double minX, double minY,
                                       double minZ, double maxX, double maxY, double maxZ,
                                       double width, double height, double score, long[] componentKeys,
                                       boolean stressVisual) {}
        private record ComponentEvaluation(VisualComponent candidate, boolean stressOrLarge) {}
        /**
         * Keys sorted ascending, with each content hash at the same index as its key.
         */
        private record SectionSnapshot(long[] keys, int[] hashes) {
            private static final SectionSnapshot EMPTY = new SectionSnapshot(new long[0], new int[0]);
        }
        private record RestoreAudit(boolean targetExact, int matching, int missing, int mismatched,
                                    int unexpected) {
            /**
             * Returned before both snapshots exist; with targetExact false it can never satisfy
             * waitRestore.
             */
            private static final RestoreAudit INVALID = new RestoreAudit(false, 0, 0, 0, 0);
        }
    }

    /**
     * In a passing run the phases follow declaration order; fail can jump from any phase to
     * WAIT_HOME or FINISHED.
     */
    private enum Phase {
        WAIT_BASELINE, WAIT_NEAR, SAMPLE_NEAR, WAIT_NEAR_SCREENSHOT,
        WAIT_INSIDE, SAMPLE_INSIDE, WAIT_INSIDE_SCREENSHOT,
        WAIT_AWAY, WAIT_RETURN, SAMPLE_RETURN, WAIT_RETURN_SCREENSHOT,
        WAIT_REMOVAL, WAIT_REMOVAL_SCREENSHOT,
        WAIT_RESTORE, WAIT_RESTORE_SCREENSHOT, WAIT_HOME, FINISHED
    }

    /** Frame-time distribution sampler; logs once per sample window. */
    private static final class FrameSampler {
        /**
         * Frame intervals in nanoseconds. The array starts at 2048 entries and doubles when full,
         * and count marks the filled prefix.
         */
        private long[] samples = new long[2048];
        private int count;
        private long previousFrame;
        private String label = "";
        private boolean running;

        void start(String nextLabel, long now) {
            label = nextLabel;
            count = 0;
            // Setting previousFrame to now makes the first recorded interval run from the start
            // call.
            previousFrame = now;
            running = true;
        }

        void onFrame(long now) {
            if (!running) return;
            long elapsed = now - previousFrame;
            previousFrame = now;
            // Non-positive intervals, such as two calls with the same nanoTime reading, are
            // skipped.
            if (elapsed <= 0L) return;
            if (count == samples.length) samples = Arrays.copyOf(samples, samples.length << 1);
            samples[count++] = elapsed;
        }

        /**
         * Average FPS comes from the mean interval, and 1%-low FPS from the mean of the slowest
         * ceil(count/100) intervals. p99 is the nearest-rank 99th percentile. Example: 250 frames
         * use the 3 slowest intervals and sorted index ceil(247.5)-1 = 247. Both the warning path
         * and the log path stop the sampler.
         */
        void publish(Logger logger, String prefix, Minecraft minecraft) {
            if (!running || count == 0) {
                logger.warn("{} sample {} had no frames", prefix, label);
                stop();
                return;
            }
            long total = 0L;
            for (int i = 0; i < count; i++) total += samples[i];
            long[] sorted = Arrays.copyOf(samples, count);
            Arrays.sort(sorted);
            int worstCount = Math.max(1, (count + 99) / 100);
            long worst = 0L;
            for (int i = count - worstCount; i < count; i++) worst += sorted[i];
            int p99Index = Math.min(count - 1, Math.max(0, (int) Math.ceil(count * 0.99) - 1));
            double averageNanos = (double) total / count;
            double worstAverage = (double) worst / worstCount;
            logger.info("{} sample={} frames={} avg={} FPS 1%-low={} FPS frameAvg={}ms p99={}ms mcFps={} renderer=[{}]",
                    prefix, label, count, round1(1_000_000_000.0 / averageNanos),
                    round1(1_000_000_000.0 / worstAverage), round2(averageNanos / 1_000_000.0),
                    round2(sorted[p99Index] / 1_000_000.0), minecraft.getFps(),
                    WaterfallRenderer.getDebugStats());
            stop();
        }

        /**
         * Clears the window so a later publish without a new start only warns.
         */
        void stop() {
            running = false;
            count = 0;
            previousFrame = 0L;
            label = "";
        }

        private static double round1(double value) { return Math.rint(value * 10.0) / 10.0; }
        private static double round2(double value) { return Math.rint(value * 100.0) / 100.0; }
    }
}
