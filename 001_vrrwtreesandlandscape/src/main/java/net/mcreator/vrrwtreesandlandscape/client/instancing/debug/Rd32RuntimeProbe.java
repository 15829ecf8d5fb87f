/*
 * Runs a scripted frame-time benchmark at render distance 32 in a single-player world, driven once
 * per rendered frame through onFrame. A phase machine in State waits for the scene to settle, then
 * samples stationary, turning, fast-travel and post-travel frames, and finally restores the player
 * and stops the client. It moves the player with tasks queued on the integrated server; those
 * tasks report back through volatile flags, and at most one teleport or restore is queued at a
 * time. FrameSampler records frame intervals between start and publish and logs average FPS,
 * 1%-low FPS, p99 and maximum frame times. All state is static and is reset whenever the client
 * level object changes.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.debug;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeChunkScanner;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeImpostorRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controlled render-distance-32 runtime benchmark. It is compiled into client
 * code but remains dormant unless vrrw.dev.rd32RuntimeTest is true at JVM start.
 */
public final class Rd32RuntimeProbe {

    /**
     * Read once when the class is initialised; State is only touched when this is true, so the JVM
     * never initialises State or its sampler when the property is unset.
     */
    public static final boolean ENABLED = readEnabled();

    private Rd32RuntimeProbe() {}

    /**
     * Called once per frame; renderLevel false means no world was drawn this frame, which breaks
     * the chain of frame intervals.
     */
    public static void onFrame(boolean renderLevel) {
        if (ENABLED) {
            State.onFrame(renderLevel);
        }
    }

    private static boolean readEnabled() {
        try {
            // Boolean.getBoolean is true only when the system property equals "true", ignoring
            // case; if a security manager denies property access, the probe stays disabled.
            return Boolean.getBoolean("vrrw.dev.rd32RuntimeTest");
        } catch (SecurityException ignored) {
            return false;
        }
    }

    /**
     * A normal run advances from top to bottom; any failure jumps to RESTORE_HOME so the player is
     * put back, and FINISHED lasts until the level object changes.
     */
    private enum Phase {
        WAIT_INITIAL_SETTLE,
        SAMPLE_STATIONARY,
        SAMPLE_TURNING,
        PREPARE_TRAVEL,
        SAMPLE_TRAVEL,
        WAIT_DESTINATION_SETTLE,
        SAMPLE_DESTINATION,
        RESTORE_HOME,
        WAIT_HOME,
        FINISHED
    }

    private static final class State {
        private static final Logger LOGGER = LoggerFactory.getLogger("VrrwRd32Runtime");
        private static final String PREFIX = "[VRRW-RD32-RT]";
        /**
         * Timeouts are measured from phaseStarted by timedOut, so each phase gets its own budget.
         */
        private static final long INITIAL_TIMEOUT_NANOS = 240L * 1_000_000_000L;
        private static final long SETTLE_TIMEOUT_NANOS = 240L * 1_000_000_000L;
        private static final long INITIAL_WARMUP_NANOS = 60L * 1_000_000_000L;
        private static final long STABLE_HOLD_NANOS = 8L * 1_000_000_000L;
        private static final long PREPARE_HOLD_NANOS = 2L * 1_000_000_000L;
        private static final long HOME_HOLD_NANOS = 2L * 1_000_000_000L;
        private static final long STOP_DELAY_NANOS = 3L * 1_000_000_000L;

        /**
         * Clamped to 3 to 30 seconds, defaulting to 8.
         */
        private static final long SAMPLE_NANOS = readSampleNanos();
        /**
         * At most one teleport per 125 ms over 12 s, which gives about 97 steps when each server
         * task finishes before the next step is due.
         */
        private static final long TRAVEL_STEP_NANOS = 125_000_000L;
        private static final long TRAVEL_DURATION_NANOS = 12L * 1_000_000_000L;

        /**
         * Offsets of the destination from cruiseStart: a straight line of about 809.5 blocks,
         * covered in 12 s, or roughly 67 blocks per second.
         */
        private static final double TRAVEL_X = 768.0;
        private static final double TRAVEL_Z = 256.0;
        private static final double CRUISE_LIFT = 64.0;
        private static final double TRAVEL_VERTICAL_SWING = 28.0;
        /**
         * With the default 8 s sample, this makes four full turns.
         */
        private static final double TURN_DEGREES_PER_SECOND = 180.0;

        private static final FrameSampler SAMPLER = new FrameSampler();
        private static ClientLevel level;
        private static Phase phase = Phase.WAIT_INITIAL_SETTLE;
        private static long phaseStarted;
        private static long stableSince;
        /**
         * Integer.MIN_VALUE means no chunk count has been recorded yet; loaded counts are never
         * negative, so the first ready frame always sees a change.
         */
        private static int stableChunks = Integer.MIN_VALUE;
        private static long nextTravelStep;
        private static double travelProgress;
        private static boolean destinationScheduled;
        /**
         * Loaded chunk count when the home scene settled; the destination needs at least 90% of
         * it.
         */
        private static int homeSettledChunks;

        private static Vec3 home;
        private static Vec3 cruiseStart;
        private static Vec3 destination;
        private static float homeYaw;
        private static float homePitch;
        /**
         * The fields marked volatile are written by tasks on the integrated server thread and read
         * on the client thread.
         */
        private static volatile GameType originalGameType;
        private static volatile boolean serverActionInFlight;
        private static volatile String serverFailure = "";
        private static volatile boolean aiIntroSkipInFlight;
        private static volatile boolean aiIntroSkipComplete;
        /**
         * Holds the last closed screen class so that each setup screen is logged once, not on
         * every frame it reappears.
         */
        private static String lastClosedScreen = "";
        private static boolean passed;
        private static boolean failed;
        private static String failureReason = "";

        private static void onFrame(boolean renderLevel) {
            final Minecraft minecraft = Minecraft.getInstance();
            final long now = System.nanoTime();
            // A frame without a world render, level or player marks a discontinuity, so the gap is
            // not counted as one long frame.
            if (!renderLevel || minecraft.level == null || minecraft.player == null) {
                SAMPLER.discontinuity();
                return;
            }
            // A new level object, such as a world join or a dimension change, restarts the whole
            // run from the player's current position.
            if (minecraft.level != level) {
                resetForLevel(minecraft, now);
            }
            // After a result, the client waits STOP_DELAY_NANOS (3 s) and then stops; zeroing
            // phaseStarted makes stop run only once.
            if (phase == Phase.FINISHED) {
                if (phaseStarted != 0L && now - phaseStarted >= STOP_DELAY_NANOS) {
                    phaseStarted = 0L;
                    minecraft.stop();
                }
                return;
            }
            // A failure reported by a server task is read here on the client thread; it is cleared
            // first so it is reported only once.
            if (!serverFailure.isEmpty()) {
                final String failure = serverFailure;
                serverFailure = "";
                fail(minecraft, "server action failed: " + failure, now);
                return;
            }
            // While a screen is open, no frame is sampled and the stability hold restarts. During
            // initial settle, known setup screens are closed and other screens are tolerated until
            // the initial timeout; in any later phase, any screen fails the run.
            if (minecraft.screen != null) {
                final String screenName = minecraft.screen.getClass().getName();
                if (phase == Phase.WAIT_INITIAL_SETTLE
                        && isKnownSetupScreen(screenName)) {
                    if (!screenName.equals(lastClosedScreen)) {
                        LOGGER.warn("{} closing known setup screen={} phase={}",
                                PREFIX, screenName, phase);
                        lastClosedScreen = screenName;
                    }
                    if ("com.modperfai.iv.client.screen.IntroOverlayScreen".equals(screenName)) {
                        scheduleSkipAiIntro(minecraft);
                    }
                    minecraft.setScreen(null);
                } else if (phase != Phase.WAIT_INITIAL_SETTLE) {
                    minecraft.setScreen(null);
                    fail(minecraft, "screen opened during measurement: " + screenName, now);
                } else if (timedOut(now, INITIAL_TIMEOUT_NANOS)) {
                    minecraft.setScreen(null);
                    fail(minecraft,
                            "unexpected setup screen did not close: " + screenName, now);
                }
                SAMPLER.discontinuity();
                stableSince = 0L;
                return;
            }
            final MinecraftServer server = minecraft.getSingleplayerServer();
            // A pause is tolerated only before measurement starts; after that, it fails the run.
            if (minecraft.isPaused() || server != null && server.isPaused()) {
                if (phase != Phase.WAIT_INITIAL_SETTLE) {
                    fail(minecraft, "game or integrated server paused during measurement",
                            now);
                }
                SAMPLER.discontinuity();
                stableSince = 0L;
                return;
            }
            // The sampler is fed before the phase handler, so a sample started in this frame takes
            // its first interval from the next frame.
            SAMPLER.onFrame(now);

            switch (phase) {
                case WAIT_INITIAL_SETTLE -> waitInitialSettle(minecraft, now);
                case SAMPLE_STATIONARY -> sampleStationary(minecraft, now);
                case SAMPLE_TURNING -> sampleTurning(minecraft, now);
                case PREPARE_TRAVEL -> prepareTravel(minecraft, now);
                case SAMPLE_TRAVEL -> sampleTravel(minecraft, now);
                case WAIT_DESTINATION_SETTLE -> waitDestinationSettle(minecraft, now);
                case SAMPLE_DESTINATION -> sampleDestination(minecraft, now);
                case RESTORE_HOME -> restoreHome(minecraft, now);
                case WAIT_HOME -> waitHome(minecraft, now);
                default -> {}
            }
        }

        /**
         * Takes the player's position and look as home. cruiseStart is 64 blocks above home,
         * capped at y 300: home y 70 gives 134, and home y 260 gives 300. The destination is
         * cruiseStart shifted by +768 x and +256 z at the same height.
         */
        private static void resetForLevel(Minecraft minecraft, long now) {
            level = minecraft.level;
            phase = Phase.WAIT_INITIAL_SETTLE;
            phaseStarted = now;
            stableSince = 0L;
            stableChunks = Integer.MIN_VALUE;
            nextTravelStep = 0L;
            travelProgress = 0.0;
            destinationScheduled = false;
            homeSettledChunks = 0;
            home = minecraft.player.position();
            homeYaw = minecraft.player.getYRot();
            homePitch = minecraft.player.getXRot();
            cruiseStart = new Vec3(home.x, Math.min(300.0, home.y + CRUISE_LIFT), home.z);
            destination = new Vec3(cruiseStart.x + TRAVEL_X, cruiseStart.y,
                    cruiseStart.z + TRAVEL_Z);
            originalGameType = null;
            serverActionInFlight = false;
            serverFailure = "";
            aiIntroSkipInFlight = false;
            aiIntroSkipComplete = false;
            lastClosedScreen = "";
            passed = false;
            failed = false;
            failureReason = "";
            // Stopping the sampler discards any partial sample left over from the previous level.
            SAMPLER.stop();

            LOGGER.info("{} started: dimension={}, RD={}, sample={}s, "
                            + "home={}, destination={}, window={}x{}, "
                            + "framebuffer={}x{}, fpsLimit={}, vsync={}, windowActive={}, "
                            + "screen={}",
                    PREFIX, level.dimension().location(),
                    minecraft.options.renderDistance().get(),
                    round2(SAMPLE_NANOS / 1_000_000_000.0),
                    formatPosition(home), formatPosition(destination),
                    minecraft.getWindow().getScreenWidth(),
                    minecraft.getWindow().getScreenHeight(),
                    minecraft.getWindow().getWidth(),
                    minecraft.getWindow().getHeight(),
                    minecraft.getWindow().getFramerateLimit(),
                    minecraft.options.enableVsync().get(),
                    minecraft.isWindowActive(),
                    minecraft.screen == null ? "none"
                            : minecraft.screen.getClass().getName());
        }

        private static void waitInitialSettle(Minecraft minecraft, long now) {
            if (minecraft.getSingleplayerServer() == null) {
                // A run without an integrated server gets a 10 s grace period before it fails,
                // because every teleport runs as a server task.
                if (timedOut(now, 10L * 1_000_000_000L)) {
                    fail(minecraft, "singleplayer integrated server required", now);
                }
                return;
            }
            // Waits while the intro skip task is still running on the server, so the timing is not
            // affected by that scene.
            if (aiIntroSkipInFlight) {
                return;
            }
            // A wrong render distance fails at once, with no retry.
            if (minecraft.options.renderDistance().get() != 32) {
                fail(minecraft, "benchmark requires RD=32, actual="
                        + minecraft.options.renderDistance().get(), now);
                return;
            }
            // A fixed 60 s warm-up comes before any stability check; the 240 s initial timeout
            // counts from the same phaseStarted.
            if (now - phaseStarted < INITIAL_WARMUP_NANOS) {
                return;
            }
            if (!holdStableScene(minecraft, now, true)) {
                if (timedOut(now, INITIAL_TIMEOUT_NANOS)) {
                    fail(minecraft, "initial RD32 scene did not settle; "
                            + snapshot(minecraft), now);
                }
                return;
            }
            // This count sets the 90% chunk minimum later used by the destination stability check.
            homeSettledChunks = minecraft.level.getChunkSource().getLoadedChunksCount();
            LOGGER.info("{} phase-ready=stationary {}", PREFIX, snapshot(minecraft));
            SAMPLER.start("stationary", now);
            enter(Phase.SAMPLE_STATIONARY, now);
        }

        /**
         * After SAMPLE_NANOS, the result is published and the turning sample starts in the same
         * frame, with no settle between them.
         */
        private static void sampleStationary(Minecraft minecraft, long now) {
            if (now - phaseStarted < SAMPLE_NANOS) {
                return;
            }
            SAMPLER.publish(LOGGER, PREFIX, minecraft);
            SAMPLER.start("continuous-turn", now);
            enter(Phase.SAMPLE_TURNING, now);
        }

        private static void sampleTurning(Minecraft minecraft, long now) {
            // Yaw grows linearly from homeYaw: after 2.5 s it is homeYaw + 450 degrees. Pitch
            // stays at homePitch. Only the client player's rotation is set.
            final double seconds = (now - phaseStarted) / 1_000_000_000.0;
            final float yaw = homeYaw + (float) (seconds * TURN_DEGREES_PER_SECOND);
            minecraft.player.setYRot(yaw);
            minecraft.player.setYHeadRot(yaw);
            minecraft.player.setXRot(homePitch);
            if (now - phaseStarted < SAMPLE_NANOS) {
                return;
            }
            SAMPLER.publish(LOGGER, PREFIX, minecraft);
            // captureMode true makes the server task record the original game mode before it first
            // switches the player to spectator.
            scheduleTeleport(minecraft, cruiseStart, homeYaw, homePitch, true);
            enter(Phase.PREPARE_TRAVEL, now);
        }

        private static void prepareTravel(Minecraft minecraft, long now) {
            // Ready means the teleport task has finished and the player is within 2 blocks
            // (squared distance 4.0); this must hold for 2 s, tracked through stableSince, which
            // enter has reset.
            final boolean ready = !serverActionInFlight
                    && closeTo(minecraft.player.position(), cruiseStart, 4.0);
            if (!held(ready, now, PREPARE_HOLD_NANOS)) {
                if (timedOut(now, 30L * 1_000_000_000L)) {
                    fail(minecraft, "travel preparation timed out", now);
                }
                return;
            }
            travelProgress = 0.0;
            destinationScheduled = false;
            // Setting the next step to now makes the first travel teleport go out on the next
            // sampled frame.
            nextTravelStep = now;
            SAMPLER.start("fast-travel", now);
            enter(Phase.SAMPLE_TRAVEL, now);
        }

        private static void sampleTravel(Minecraft minecraft, long now) {
            // t is the elapsed share of the 12 s run, clamped to 1. At t = 0.25 the target is
            // x+192, z+64 and y = cruise+28; at t = 0.5 it is x+384, z+128 and y = cruise.
            final long elapsed = Math.max(0L, now - phaseStarted);
            final double t = Math.min(1.0,
                    (double) elapsed / (double) TRAVEL_DURATION_NANOS);
            // A new step is issued only when the previous server task has finished and the final
            // point has not been sent yet; this keeps the teleport queue at depth one.
            if (!destinationScheduled && now >= nextTravelStep && !serverActionInFlight) {
                final double y = cruiseStart.y
                        + Math.sin(t * Math.PI * 2.0) * TRAVEL_VERTICAL_SWING;
                final Vec3 point = new Vec3(cruiseStart.x + TRAVEL_X * t, y,
                        cruiseStart.z + TRAVEL_Z * t);
                // The yaw is constant: atan2(-768, 256) is about -71.6 degrees, which faces along
                // the travel direction +x, +z under the game's yaw convention.
                final float yaw = (float) Math.toDegrees(
                        Math.atan2(-TRAVEL_X, TRAVEL_Z));
                // Pitch is -12 at the start and end and +12 at the midpoint, following the
                // vertical swing.
                final float pitch = (float) (-Math.cos(t * Math.PI * 2.0) * 12.0);
                scheduleTeleport(minecraft, point, yaw, pitch, false);
                travelProgress = t;
                // Only the step where t reaches 1.0 sends the destination itself, because the sine
                // term returns to about zero there.
                destinationScheduled = t >= 1.0;
                nextTravelStep = now + TRAVEL_STEP_NANOS;
            }
            // The travel sample ends once the final teleport has been applied and the player is
            // within 2 blocks of the destination.
            if (destinationScheduled && !serverActionInFlight
                    && closeTo(minecraft.player.position(), destination, 4.0)) {
                SAMPLER.publish(LOGGER, PREFIX, minecraft);
                enter(Phase.WAIT_DESTINATION_SETTLE, now);
                return;
            }
            // The total travel budget is 12 s of motion plus 45 s of slack, 57 s in all, measured
            // from the start of the phase.
            if (timedOut(now, TRAVEL_DURATION_NANOS + 45L * 1_000_000_000L)) {
                fail(minecraft, String.format(Locale.ROOT,
                        "fast travel timed out at %.1f%%", travelProgress * 100.0), now);
            }
        }

        private static void waitDestinationSettle(Minecraft minecraft, long now) {
            // The destination scene uses looser rules than home: it needs no all-sections-built
            // check, only 90% of the home chunk count, and it allows up to 0.25 mesh builds per
            // frame.
            if (!holdStableScene(minecraft, now, false)) {
                if (timedOut(now, SETTLE_TIMEOUT_NANOS)) {
                    fail(minecraft, "destination RD32 scene did not settle; "
                            + snapshot(minecraft), now);
                }
                return;
            }
            LOGGER.info("{} phase-ready=destination {}", PREFIX, snapshot(minecraft));
            SAMPLER.start("post-travel-stationary", now);
            enter(Phase.SAMPLE_DESTINATION, now);
        }

        private static void sampleDestination(Minecraft minecraft, long now) {
            if (now - phaseStarted < SAMPLE_NANOS) {
                return;
            }
            SAMPLER.publish(LOGGER, PREFIX, minecraft);
            enter(Phase.RESTORE_HOME, now);
        }

        private static void restoreHome(Minecraft minecraft, long now) {
            // Waits for any in-flight teleport, so that the restore is not dropped by
            // scheduleRestore's in-flight guard.
            if (serverActionInFlight) {
                return;
            }
            scheduleRestore(minecraft);
            enter(Phase.WAIT_HOME, now);
        }

        private static void waitHome(Minecraft minecraft, long now) {
            // The player must stay within 1 block of home (squared distance 1.0) for 2 s. The
            // result is PASS only if no earlier fail was recorded, and it then reports the first
            // failure reason.
            final boolean ready = !serverActionInFlight
                    && closeTo(minecraft.player.position(), home, 1.0);
            if (!held(ready, now, HOME_HOLD_NANOS)) {
                if (timedOut(now, 30L * 1_000_000_000L)) {
                    finish(minecraft, false, "home restore timed out", now);
                }
                return;
            }
            finish(minecraft, !failed,
                    failed ? failureReason : "all phases completed and player restored", now);
        }

        /**
         * Returns true only after every readiness condition holds and the loaded chunk count stays
         * unchanged for STABLE_HOLD_NANOS (8 s). Any failed condition resets the hold, and any
         * change in the count restarts it.
         */
        private static boolean holdStableScene(Minecraft minecraft, long now,
                boolean requireVanillaAllBuilt) {
            final double allowedMeshBuildsPerFrame =
                    requireVanillaAllBuilt ? 0.001 : 0.25;
            final int chunks = minecraft.level.getChunkSource().getLoadedChunksCount();
            // The initial minimum at RD 32 is 3 * 32 * 32 = 3072 chunks. The destination minimum
            // is 90% of the home count, at least 1: a home count of 4000 gives 3600.
            final int minimumChunks = requireVanillaAllBuilt
                    ? minimumRd32Chunks(minecraft.options.renderDistance().get())
                    : Math.max(1, homeSettledChunks * 9 / 10);
            final MinecraftServer integrated = minecraft.getSingleplayerServer();
            final boolean ready = minecraft.screen == null
                    && !minecraft.isPaused()
                    && (integrated == null || !integrated.isPaused())
                    && chunks >= minimumChunks
                    && (!requireVanillaAllBuilt
                    || minecraft.levelRenderer.hasRenderedAllSections())
                    && TreeChunkScanner.isSettledForDebug()
                    && grassBacklog() == 0L
                    && !(ProfilerCounters.perFrame(ObjanimProfilerBridge.MESH_BUILD_CALLS)
                    > allowedMeshBuildsPerFrame);
            // Resetting both fields makes the next ready frame restart the 8 s hold from scratch.
            if (!ready) {
                stableSince = 0L;
                stableChunks = Integer.MIN_VALUE;
                return false;
            }
            // The count must match the previous ready frame; a new value restarts the timer, so
            // chunks still loading or unloading keep the hold from completing.
            if (chunks != stableChunks) {
                stableChunks = chunks;
                stableSince = now;
                return false;
            }
            if (stableSince == 0L) {
                stableSince = now;
            }
            return now - stableSince >= STABLE_HOLD_NANOS;
        }

        /**
         * This is the most recent value of the grass scan queue gauge; a stable scene needs it to
         * be exactly zero.
         */
        private static long grassBacklog() {
            return ProfilerCounters.lastValue("gauge.grass.scanQueue");
        }

        /**
         * Builds a one-line diagnostic of chunk, grass, visibility, FPS, pause and screen state,
         * plus tree debug stats, for use in logs and failure reasons.
         */
        private static String snapshot(Minecraft minecraft) {
            final MinecraftServer integrated = minecraft.getSingleplayerServer();
            return String.format(Locale.ROOT,
                    "chunks=%d grassBacklog=%d grassResident=%d grassVisible=%d "
                            + "solidVisible=%d mcFps=%d profilerFps=%.1f "
                            + "vanillaAllBuilt=%s paused=%s serverPaused=%s "
                            + "screen=%s %s %s",
                    minecraft.level.getChunkSource().getLoadedChunksCount(),
                    grassBacklog(),
                    ProfilerCounters.lastValue("gauge.grass.residentInstances"),
                    ProfilerCounters.lastValue("gauge.grass.visibleInstances"),
                    ProfilerCounters.lastValue("gauge.exact.vanillaVisibleSections"),
                    minecraft.getFps(),
                    RenderProfiler.lastMeasuredFps(),
                    minecraft.levelRenderer.hasRenderedAllSections(),
                    minecraft.isPaused(),
                    integrated != null && integrated.isPaused(),
                    minecraft.screen == null
                            ? "none" : minecraft.screen.getClass().getName(),
                    TreeChunkScanner.getDebugStats(),
                    TreeImpostorRenderer.getDebugStats());
        }

        private static boolean isKnownSetupScreen(String screenName) {
            return "net.mcreator.vrrwtreesandlandscape.client.gui.EarlyGameNoticeScreen"
                    .equals(screenName)
                    || "com.modperfai.iv.client.screen.IntroOverlayScreen"
                    .equals(screenName);
        }

        /**
         * The radius is floored at 2, so any render distance needs at least 12 chunks; RD 32 needs
         * 3072.
         */
        private static int minimumRd32Chunks(int renderDistance) {
            final int radius = Math.max(2, renderDistance);
            return Math.max(1, 3 * radius * radius);
        }

        /**
         * Does nothing when there is no server or player, or when an action is already in flight.
         * The flag is set on the client before the task is queued and cleared in finally on the
         * server thread, so the waiting phases see when the task has completed, even if it failed.
         */
        private static void scheduleTeleport(Minecraft minecraft, Vec3 destination,
                float yaw, float pitch, boolean captureMode) {
            final MinecraftServer server = minecraft.getSingleplayerServer();
            if (server == null || minecraft.player == null || serverActionInFlight) {
                return;
            }
            final UUID playerId = minecraft.player.getUUID();
            serverActionInFlight = true;
            server.execute(() -> {
                try {
                    final ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    if (player == null) {
                        throw new IllegalStateException("server player missing");
                    }
                    // The original game mode is captured only once per run, because resetForLevel
                    // clears it.
                    if (captureMode && originalGameType == null) {
                        originalGameType = player.gameMode.getGameModeForPlayer();
                    }
                    player.setGameMode(GameType.SPECTATOR);
                    player.teleportTo(player.serverLevel(), destination.x,
                            destination.y, destination.z, yaw, pitch);
                    // Velocity and fall distance are zeroed after each teleport, so a jump from a
                    // height does not carry motion or fall damage into the next step.
                    player.setDeltaMovement(Vec3.ZERO);
                    player.fallDistance = 0.0f;
                } catch (Throwable failure) {
                    serverFailure = failure.toString();
                } finally {
                    serverActionInFlight = false;
                }
            });
        }

        /**
         * Queues at most one skip at a time and none after it has completed. If the skip class is
         * absent, the skip counts as complete, so waitInitialSettle is not blocked; any other
         * error is sent through serverFailure and fails the run on the next frame.
         */
        private static void scheduleSkipAiIntro(Minecraft minecraft) {
            final MinecraftServer server = minecraft.getSingleplayerServer();
            if (server == null || minecraft.player == null
                    || aiIntroSkipInFlight || aiIntroSkipComplete) {
                return;
            }
            final UUID playerId = minecraft.player.getUUID();
            aiIntroSkipInFlight = true;
            server.execute(() -> {
                try {
                    final ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    if (player == null) {
                        throw new IllegalStateException("server player missing");
                    }
                    // Loads the class without initialising it; the methods are then looked up by
                    // name and called with reflection.
                    final Class<?> managerClass = Class.forName(
                            "com.modperfai.iv.intro.IntroSceneManager",
                            false, Rd32RuntimeProbe.class.getClassLoader());
                    final Method get = managerClass.getMethod("get", ServerLevel.class);
                    final Object manager = get.invoke(null, player.serverLevel());
                    final Method skip = managerClass.getMethod(
                            "skipIntroScene", ServerPlayer.class);
                    skip.invoke(manager, player);
                    aiIntroSkipComplete = true;
                    LOGGER.info("{} completed AI intro through its public skip path",
                            PREFIX);
                } catch (ClassNotFoundException ignored) {
                    aiIntroSkipComplete = true;
                    LOGGER.info("{} AI intro bridge absent; continuing", PREFIX);
                } catch (Throwable failure) {
                    serverFailure = "AI intro skip failed: " + failure;
                } finally {
                    aiIntroSkipInFlight = false;
                }
            });
        }

        /**
         * Sends the player back to home with the home yaw and pitch. The game mode is restored
         * only if a capture teleport recorded it.
         */
        private static void scheduleRestore(Minecraft minecraft) {
            final MinecraftServer server = minecraft.getSingleplayerServer();
            if (server == null || minecraft.player == null || serverActionInFlight) {
                return;
            }
            final UUID playerId = minecraft.player.getUUID();
            serverActionInFlight = true;
            server.execute(() -> {
                try {
                    final ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                    if (player == null) {
                        throw new IllegalStateException("server player missing");
                    }
                    player.teleportTo(player.serverLevel(), home.x, home.y, home.z,
                            homeYaw, homePitch);
                    player.setDeltaMovement(Vec3.ZERO);
                    player.fallDistance = 0.0f;
                    final GameType restore = originalGameType;
                    if (restore != null) {
                        player.setGameMode(restore);
                    }
                } catch (Throwable failure) {
                    serverFailure = failure.toString();
                } finally {
                    serverActionInFlight = false;
                }
            });
        }

        /**
         * Only the first reason is kept. The sampler is stopped, so any partial sample is
         * discarded. If the player can still be restored, the run goes to RESTORE_HOME; waitHome
         * then ends with FAIL and that first reason. Otherwise it finishes at once.
         */
        private static void fail(Minecraft minecraft, String reason, long now) {
            LOGGER.error("{} FAIL phase={}: {}", PREFIX, phase, reason);
            failed = true;
            if (failureReason.isEmpty()) {
                failureReason = reason;
            }
            SAMPLER.stop();
            if (home != null && minecraft.getSingleplayerServer() != null
                    && phase != Phase.WAIT_HOME && phase != Phase.RESTORE_HOME) {
                enter(Phase.RESTORE_HOME, now);
            } else {
                finish(minecraft, false, reason, now);
            }
        }

        /**
         * Setting phaseStarted to now starts the stop delay checked at the top of the per-frame
         * handler.
         */
        private static void finish(Minecraft minecraft, boolean success, String reason, long now) {
            passed = success;
            LOGGER.info("{} RESULT={} reason={} final=[{}]",
                    PREFIX, passed ? "PASS" : "FAIL", reason, snapshot(minecraft));
            phase = Phase.FINISHED;
            phaseStarted = now;
            SAMPLER.stop();
        }

        /**
         * Resets the shared hold tracking, so each phase measures its stability and hold times
         * afresh.
         */
        private static void enter(Phase next, long now) {
            phase = next;
            phaseStarted = now;
            stableSince = 0L;
            stableChunks = Integer.MIN_VALUE;
        }

        /**
         * A zero phaseStarted, set only after the stop is issued, never counts as timed out.
         */
        private static boolean timedOut(long now, long timeout) {
            return phaseStarted != 0L && now - phaseStarted >= timeout;
        }

        /**
         * Shares stableSince with holdStableScene. The condition must be true on every frame for
         * the whole duration; one false frame restarts it.
         */
        private static boolean held(boolean condition, long now, long duration) {
            if (!condition) {
                stableSince = 0L;
                return false;
            }
            if (stableSince == 0L) {
                stableSince = now;
            }
            return now - stableSince >= duration;
        }

        /**
         * Compares squared distances, so 4.0 means 2 blocks and 1.0 means 1 block; a null position
         * never counts as close.
         */
        private static boolean closeTo(Vec3 actual, Vec3 expected, double maxDistanceSq) {
            return actual != null && expected != null
                    && actual.distanceToSqr(expected) <= maxDistanceSq;
        }

        private static String formatPosition(Vec3 position) {
            return String.format(Locale.ROOT, "%.2f,%.2f,%.2f",
                    position.x, position.y, position.z);
        }

        /**
         * An unparsable value keeps 8 s. The result is clamped: "60" gives 30 s and "1" gives 3 s.
         */
        private static long readSampleNanos() {
            double seconds = 8.0;
            try {
                seconds = Double.parseDouble(
                        System.getProperty("vrrw.dev.rd32RuntimeTest.sampleSeconds", "8"));
            } catch (RuntimeException ignored) {}
            return (long) (Math.max(3.0, Math.min(30.0, seconds)) * 1_000_000_000.0);
        }

        /**
         * Math.rint rounds halves to even, so values come out to two decimals.
         */
        private static double round2(double value) {
            return Math.rint(value * 100.0) / 100.0;
        }
    }

    /**
     * Collects nanosecond intervals between consecutive sampled frames for one labelled sample at
     * a time; it is used only from the client frame path.
     */
    private static final class FrameSampler {
        /**
         * The buffer starts at 2048 entries and doubles when full, so long samples at high FPS are
         * not truncated.
         */
        private long[] samples = new long[2048];
        private int count;
        private long previousFrame;
        private String label = "";
        private boolean running;

        private void start(String nextLabel, long now) {
            label = nextLabel;
            count = 0;
            previousFrame = now;
            running = true;
        }

        private void onFrame(long now) {
            if (!running) {
                return;
            }
            // The first frame after start or after a discontinuity only sets the baseline.
            // Intervals that are not positive are dropped.
            if (previousFrame == 0L) {
                previousFrame = now;
                return;
            }
            final long elapsed = now - previousFrame;
            previousFrame = now;
            if (elapsed <= 0L) {
                return;
            }
            if (count == samples.length) {
                samples = Arrays.copyOf(samples, samples.length << 1);
            }
            samples[count++] = elapsed;
        }

        private void discontinuity() {
            previousFrame = 0L;
        }

        /**
         * A missing or empty sample is logged as a warning rather than as figures. The 1%-low is
         * the FPS of the mean of the slowest ceil(count / 100) intervals. Example: 480 frames over
         * 8 s give an average of 16.67 ms and 60 FPS, the 5 slowest frames for the 1%-low, and a
         * p99 index of ceil(475.2) - 1 = 475.
         */
        private void publish(Logger logger, String prefix, Minecraft minecraft) {
            if (!running || count == 0) {
                logger.warn("{} sample={} had no frames", prefix, label);
                stop();
                return;
            }
            long total = 0L;
            long maximum = 0L;
            for (int i = 0; i < count; i++) {
                total += samples[i];
                maximum = Math.max(maximum, samples[i]);
            }
            // Sorts a copy trimmed to count, so unused buffer slots do not enter the percentiles.
            final long[] sorted = Arrays.copyOf(samples, count);
            Arrays.sort(sorted);
            final int worstCount = Math.max(1, (count + 99) / 100);
            long worst = 0L;
            for (int i = count - worstCount; i < count; i++) {
                worst += sorted[i];
            }
            // The index is clamped to the range 0 to count - 1, so a single frame makes p99 equal
            // to that frame.
            final int p99Index = Math.min(count - 1,
                    Math.max(0, (int) Math.ceil(count * 0.99) - 1));
            final double averageNanos = (double) total / count;
            final double worstAverage = (double) worst / worstCount;
            logger.info("{} sample={} frames={} avg={} FPS 1%-low={} FPS frameAvg={}ms p99={}ms max={}ms mcFps={} position={} {}",
                    prefix, label, count,
                    round1(1_000_000_000.0 / averageNanos),
                    round1(1_000_000_000.0 / worstAverage),
                    round2(averageNanos / 1_000_000.0),
                    round2(sorted[p99Index] / 1_000_000.0),
                    round2(maximum / 1_000_000.0),
                    minecraft.getFps(),
                    formatPosition(minecraft.player.position()),
                    State.snapshot(minecraft));
            // The sampler stops after publishing; each phase must call start again before any
            // frames are recorded.
            stop();
        }

        /**
         * Clearing previousFrame and count lets the next start or onFrame begin from an empty
         * sample.
         */
        private void stop() {
            running = false;
            count = 0;
            previousFrame = 0L;
            label = "";
        }

        private static double round1(double value) {
            return Math.rint(value * 10.0) / 10.0;
        }

        private static double round2(double value) {
            return Math.rint(value * 100.0) / 100.0;
        }

        private static String formatPosition(Vec3 position) {
            return String.format(Locale.ROOT, "%.2f,%.2f,%.2f",
                    position.x, position.y, position.z);
        }
    }
}
