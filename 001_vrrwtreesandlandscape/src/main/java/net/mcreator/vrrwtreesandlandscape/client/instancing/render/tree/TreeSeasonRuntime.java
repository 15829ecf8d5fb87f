package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import com.mojang.blaze3d.shaders.Uniform;

import java.util.IdentityHashMap;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-owned retained cache for the optional tree-season integration.
 *
 * <p>The runtime stores one small immutable visual value, not the live season
 * API. Rendering reads only that value and a colour derived from it. Polling
 * happens on the client tick. {@code ServerLevel}/AI provider observation is
 * confined to the integrated server's thread; a remote client stays on the
 * day-time fallback.</p>
 */
public final class TreeSeasonRuntime {
    /**
     * All tree-season log lines share this logger and carry a "[TreeSeasons]" prefix.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("TreeSeasonRuntime");

    /** Ticks between source polls (five seconds at 20 ticks per second). */
    private static final int POLL_INTERVAL_TICKS = 100;

    /**
     * Volatile because the render thread reads it in prepareLeafTint and isRenderingEnabled while
     * the client thread writes it.
     */
    private static volatile boolean enabled;
    /** Null means uninitialised or inactive; the renderer treats it as OFF. */
    private static volatile VisualState visualState;

    /**
     * The fields from here down are read and written on the client thread only. syncFromConfig,
     * ticks and AI replies all reach them through Minecraft.execute or the tick event.
     */
    private static boolean registered;
    private static Events events;
    private static ClientLevel observedLevel;
    /**
     * Bumped for every newly observed level, so an equal snapshot revision in a different level
     * still rewrites the uniform.
     */
    private static long levelSerial;
    private static int pollCountdown;
    private static boolean aiRequestPending;
    /**
     * Bumped on every enable/disable toggle so that an AI reply requested before the toggle is
     * discarded.
     */
    private static long lifecycleGeneration;

    /** Null unless AI Reborn's visual ABI bound successfully. */
    private static TreeSeasonApiBridge aiBridge;
    /** Render-thread uniform-write dedupe state, keyed by shader identity. */
    private static IdentityHashMap<ShaderInstance, UniformStamp> uniformStamps;

    private TreeSeasonRuntime() {}

    /**
     * Reads the config on the calling thread (default false) and applies it on the client thread.
     */
    public static void syncFromConfig() {
        boolean requested = ClientConfig.safe(ClientConfig.ENABLE_TREE_SEASONS, false);
        Minecraft minecraft = Minecraft.getInstance();
        if (!minecraft.isSameThread()) {
            minecraft.execute(() -> setEnabled(requested));
        } else {
            setEnabled(requested);
        }
    }

    public static void setEnabled(boolean requested) {
        // Repeating the current value is a no-op: the generation is not bumped and nothing is
        // re-registered.
        if (requested == enabled) return;
        lifecycleGeneration++;

        if (requested) {
            enabled = true;
            // Null leaves the runtime on the day-time fallback until the next enable.
            aiBridge = TreeSeasonApiBridge.tryBind();
            // A fresh map makes every shader rewrite its tint once after re-enabling.
            uniformStamps = new IdentityHashMap<>(2);
            pollCountdown = 0;
            // Guards against registering the same handler twice on the bus.
            if (!registered) {
                events = new Events();
                NeoForge.EVENT_BUS.register(events);
                registered = true;
            }
            // Sample immediately rather than waiting for the first poll.
            sampleClientLevel(true);
            LOGGER.info("[TreeSeasons] Enabled; AI Reborn visual ABI v1 {}",
                    aiBridge == null ? "unavailable (365-day fallback)" : "bound");
            return;
        }

        enabled = false;
        if (registered) {
            NeoForge.EVENT_BUS.unregister(events);
            registered = false;
        }
        events = null;
        aiBridge = null;
        aiRequestPending = false;
        observedLevel = null;
        visualState = null;
        uniformStamps = null;
        pollCountdown = 0;

        // Release the seasonal shaders along with the state above.
        TreeCutoutShaders.cleanupSeasonal();
        LOGGER.info("[TreeSeasons] Disabled; optional shaders and state released");
    }

    /**
     * True only after a snapshot has been published for the current level.
     */
    static boolean isRenderingEnabled() {
        return enabled && visualState != null;
    }

    /**
     * Writes the current tint only when the level/snapshot stamp has changed
     * for this shader.
     */
    static boolean prepareLeafTint(ShaderInstance shader) {
        // Reads both volatiles once, so the checks and the write use one state even if the client
        // thread swaps it mid-call.
        VisualState state = visualState;
        IdentityHashMap<ShaderInstance, UniformStamp> stamps = uniformStamps;
        if (!enabled || state == null || stamps == null || shader == null) return false;

        // The uniform already holds this tint when both the revision and the level serial match,
        // so no write is needed.
        UniformStamp previous = stamps.get(shader);
        if (previous != null
                && previous.snapshotRevision == state.snapshot.revision()
                && previous.levelSerial == state.levelSerial) {
            return true;
        }

        Uniform tintUniform = shader.getUniform("SeasonLeafTint");
        // No stamp is stored here, so a shader lacking the uniform is checked again on every call.
        if (tintUniform == null) return false;
        TreeSeasonColors.LeafTint tint = state.tint;
        tintUniform.set(tint.red(), tint.green(), tint.blue());
        // The stamp is recorded only after a successful write.
        stamps.put(shader, new UniformStamp(state.snapshot.revision(), state.levelSerial));
        return true;
    }

    /** Recompiled shaders start without a cached stamp. */
    static void onShaderResourcesInvalidated() {
        IdentityHashMap<ShaderInstance, UniformStamp> stamps = uniformStamps;
        if (stamps != null) stamps.clear();
    }

    /** Label of the active season source, or "OFF" when nothing is published. */
    public static String activeSourceLabel() {
        VisualState state = visualState;
        if (!enabled || state == null) return "OFF";
        return state.snapshot.source() == TreeSeasonSnapshot.Source.AI_REBORN
                ? "AI Reborn"
                : "365-day";
    }

    /**
     * Runs every client tick. force skips the countdown.
     */
    private static void sampleClientLevel(boolean force) {
        if (!enabled) return;

        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            detachLevel();
            return;
        }

        // Identity comparison. Clearing the pending flag lets the new level request at once; an
        // in-flight reply for the old level fails the observedLevel check and is dropped.
        if (observedLevel != level) {
            observedLevel = level;
            levelSerial++;
            pollCountdown = 0;
            aiRequestPending = false;

            // Publish a fallback snapshot for the new level before any provider poll.
            publish(TreeSeasonDayTimeFallback.sample(level.dayTime()), level);
            force = true;
        }

        // After a poll the countdown is 100. Ticks 1 to 99 only decrement it, and tick 100 reaches
        // 0 and polls again. From 0 it drops to -1 and polls at once.
        if (!force && --pollCountdown > 0) return;
        pollCountdown = POLL_INTERVAL_TICKS;

        MinecraftServer integratedServer = minecraft.getSingleplayerServer();
        TreeSeasonSnapshot.Source source = TreeSeasonSourcePolicy.select(
                aiBridge != null, integratedServer != null);
        if (source == TreeSeasonSnapshot.Source.AI_REBORN) {
            requestAiSnapshot(integratedServer, level);
        } else {
            publish(TreeSeasonDayTimeFallback.sample(level.dayTime()), level);
        }
    }

    private static void requestAiSnapshot(MinecraftServer server, ClientLevel clientLevel) {
        // At most one request is in flight. Polls while it is pending keep the current snapshot.
        if (aiRequestPending || aiBridge == null || server == null) return;
        aiRequestPending = true;

        // Captured on the client thread so the server task reads no client-owned statics.
        long requestGeneration = lifecycleGeneration;
        TreeSeasonApiBridge bridge = aiBridge;
        ResourceKey<Level> dimension = clientLevel.dimension();
        try {
            // Observe only after entering the integrated server's own thread.
            server.execute(() -> {
                TreeSeasonSnapshot sampled = null;
                Throwable failure = null;
                try {
                    // An absent dimension leaves sampled null, which keeps the existing snapshot.
                    ServerLevel serverLevel = server.getLevel(dimension);
                    if (serverLevel != null) sampled = bridge.sample(serverLevel);
                } catch (Throwable brokenApi) {
                    // Keep the optional provider's failure out of the server tick.
                    failure = brokenApi;
                }

                TreeSeasonSnapshot result = sampled;
                Throwable resultFailure = failure;
                // The reply hops back to the client thread, where all runtime state is written.
                Minecraft.getInstance().execute(() -> {
                    if (!enabled || lifecycleGeneration != requestGeneration || observedLevel != clientLevel) {
                        return; // Disabled or changed worlds while the request was in flight.
                    }
                    // A discarded reply never reaches this line. Whatever changed the generation
                    // or the level already cleared the flag.
                    aiRequestPending = false;
                    if (resultFailure != null) {
                        // Stop using the provider after a runtime failure.
                        aiBridge = null;
                        LOGGER.warn("[TreeSeasons] AI Reborn visual ABI failed; using dayTime fallback: {}",
                                resultFailure.toString());
                        publish(TreeSeasonDayTimeFallback.sample(clientLevel.dayTime()), clientLevel);
                    } else if (result != null) {
                        publish(result, clientLevel);
                    }
                    // A null result keeps the existing snapshot.
                });
            });
        } catch (RuntimeException rejected) {
            // Cleared so the next poll may try again.
            aiRequestPending = false;
            // The server rejected the task; fall back to dayTime.
            publish(TreeSeasonDayTimeFallback.sample(clientLevel.dayTime()), clientLevel);
        }
    }

    /**
     * Drops results for a level that is no longer observed.
     */
    private static void publish(TreeSeasonSnapshot snapshot, ClientLevel level) {
        if (!enabled || observedLevel != level || snapshot == null) return;

        VisualState previous = visualState;
        // The revision is absoluteDay*2 plus the source bit. For example, day 10 is 20 from the
        // fallback and 21 from AI Reborn, so the tint is rebuilt at most once per day or on a
        // source change.
        if (previous != null
                && previous.levelSerial == levelSerial
                && previous.snapshot.revision() == snapshot.revision()) {
            return;
        }
        // One new immutable object in a single volatile write, so the render thread never sees a
        // mixed snapshot and tint.
        visualState = new VisualState(snapshot, TreeSeasonColors.tint(snapshot), levelSerial);
    }

    /**
     * Does not bump levelSerial. The next attached level does that.
     */
    private static void detachLevel() {
        observedLevel = null;
        visualState = null;
        aiRequestPending = false;
        pollCountdown = 0;
    }

    /** Registered on the event bus only while seasons are enabled. */
    private static final class Events {
        @SubscribeEvent
        public void onClientTick(ClientTickEvent.Post event) {
            sampleClientLevel(false);
        }

        @SubscribeEvent
        public void onLevelUnload(LevelEvent.Unload event) {
            // Identity match, so unloads of other levels, including server levels, are ignored.
            if (event.getLevel() == observedLevel) detachLevel();
        }
    }

    /** Immutable, so a state replacement is one volatile write. */
    private record VisualState(
        /** The published season snapshot. */
        TreeSeasonSnapshot snapshot,
        /** Colour derived once per published snapshot. */
        TreeSeasonColors.LeafTint tint,
        /** Serial of the observed level this state belongs to. */
        long levelSerial
    ) {}

    /**
     * The revision and level serial last written to one shader's uniform.
     */
    private record UniformStamp(long snapshotRevision, long levelSerial) {}
}
