/*
 * Caches client render settings in public static fields so renderers can read them each frame
 * without going back to ClientConfig. Each refresh method handles one group of settings: lava,
 * water with waterfalls, fire and smoke, exact flower cutout, grass, clouds, or sun and light
 * shafts. A refresh re-reads its group when ClientConfig.revision() differs from the revision it
 * last saw, or when one second has passed since its last read; otherwise it returns at once. Most
 * groups then bump a serial that consumers compare to detect new values, and waterfalls also
 * publish an immutable snapshot through a volatile field. A monotonic animation clock and a wrap
 * for shader world coordinates are provided as well.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.ref.WeakReference;
import java.util.List;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Holds only static state and static methods; every group's fields are written by its own refresh
 * method and read directly by callers.
 */
public final class FrameConfigCache {
    /**
     * One second in System.nanoTime units: the longest a refresh will skip re-reading its group
     * while the config revision stays the same.
     */
    private static final long EXTERNAL_RELOAD_AUDIT_NANOS = 1_000_000_000L;
    /**
     * The shader coordinate wrap repeats every 65536 blocks; the half period centres the band on
     * zero.
     */
    private static final double SHADER_COORDINATE_PERIOD = 65_536.0;
    private static final double SHADER_COORDINATE_HALF_PERIOD = 32_768.0;
    /**
     * Last revision seen by each group. Starting at Long.MIN_VALUE makes the first refresh read
     * the config unless the revision equals that value.
     */
    private static long solidRevision = Long.MIN_VALUE, waterRevision = Long.MIN_VALUE, effectsRevision = Long.MIN_VALUE, grassRevision = Long.MIN_VALUE, cloudRevision = Long.MIN_VALUE, lightingRevision = Long.MIN_VALUE;
    private static long exactCutoutRevision = Long.MIN_VALUE;
    /**
     * Deadlines in System.nanoTime units after which each group is re-read even without a revision
     * change; each starts at zero.
     */
    private static long nextSolidAuditNanos, nextWaterAuditNanos, nextEffectsAuditNanos, nextGrassAuditNanos, nextCloudAuditNanos, nextLightingAuditNanos;
    private static long nextExactCutoutAuditNanos;
    /**
     * Counters consumers compare against the value they last saw. The exact cutout counter bumps
     * only when a value changed; the solid and water counters bump on every read.
     */
    private static long exactCutoutSnapshotSerial, solidSnapshotSerial, waterSnapshotSerial, waterfallSnapshotSerial, waterfallTopologySerial;
    /**
     * Level the animation epoch belongs to. The weak reference does not keep that level from being
     * garbage collected.
     */
    private static WeakReference<ClientLevel> animationLevel = new WeakReference<>(null);
    /**
     * Game time at which the animation clock was started for the current level.
     */
    private static long animationEpochGameTime;
    /**
     * Highest tick value returned so far; it stops the clock from running backwards.
     */
    private static double lastAnimationTicks;
    /**
     * Cleared when no level is loaded, so the next level re-bases the epoch.
     */
    private static boolean animationClockInitialized;
    /**
     * The effects serial bumps on every read; the grass serial bumps only when a compared value
     * changed.
     */
    private static long effectsSnapshotSerial, grassSnapshotSerial;
    /**
     * Lava values are cast from config doubles without clamping.
     */
    public static float lavaFlowSpeed, lavaGlowIntensity, lavaCrustAmount, lavaCrackWidth, lavaEmbersIntensity, lavaSparksIntensity;
    public static boolean lavaEmbersEnabled, lavaSparksEnabled;
    public static boolean waterReflections, waterFoamEnabled;
    public static float waterFoamIntensity, waterFoamScale, waterFoamSpeed, waterFoamDensity;
    public static float waterFoamFrequency;
    /**
     * waterFoamLayers is clamped to 1..4 when read.
     */
    public static int waterFoamLayers, waterFoamType;
    public static float waterFoamEdgeSharpness;
    public static float waterFoamLayer1Intensity, waterFoamLayer2Intensity, waterFoamLayer3Intensity, waterFoamLayer4Intensity;
    public static float waterFoamLayer1Async, waterFoamLayer2Async, waterFoamLayer3Async, waterFoamLayer4Async;
    public static float waterWaveSpeed;
    public static float waterWaveHeight;
    public static int waterColorMode;
    public static float waterClarity;

    /**
     * Volatile, unlike the other public waterfall fields beside it, which are plain statics
     * written just before the snapshot is replaced.
     */
    public static volatile boolean waterfallEnabled;
    /**
     * Defaults match the initial snapshot below and are overwritten only when waterfalls are
     * enabled and a setting changed.
     */
    public static int waterfallQuality = 1;
    public static int waterfallMaxDistance = 192;
    public static float waterfallFlowSpeed = 1.0f;
    public static float waterfallFoamStrength = 0.75f;
    public static boolean waterfallMistEnabled = true;
    public static float waterfallMistStrength = 0.55f;
    public static boolean waterfallInsideEnabled = true;
    public static boolean waterfallAudioEnabled = true;
    /**
     * Initial snapshot: disabled, with the same defaults as the public fields and both serials
     * zero, so callers never read null.
     */
    private static volatile WaterfallSnapshot waterfallSnapshot = new WaterfallSnapshot(
            false,
            1,
            192,
            1.0f,
            0.75f,
            true,
            0.55f,
            true,
            true,
            0L,
            0L);

    /**
     * Read inside refreshWater, not in a group of its own.
     */
    public static boolean renderProfilerEnabled;
    public static boolean volumetricFireEnabled, volumetricSmokeEnabled;
    /**
     * effectsMaxDistance is at least 1, fireQuality is 0..5, fireClusterBridging is 0..2, and the
     * ember count and animation distance are at least 0.
     */
    public static int effectsMaxDistance, fireQuality, fireClusterBridging, fireEmberCount, fireAnimDistance;
    public static float fireIntensity, fireHeight, fireThickness, fireEmission, fireFlickerSpeed;
    public static boolean fireRealisticAlpha;
    public static float smokeIntensity, smokeRiseSpeed, smokeSpread, smokeMaxHeight;
    public static boolean exactFlowerCullEnabled;
    public static boolean exactPersistentInstances;
    /**
     * The four distances are squared block distances, ordered full detail, then mid, then far,
     * then max, with each at least the one before; exactMaxSq is 0 when flower distance culling is
     * off.
     */
    public static float exactFullDetailSq;
    public static float exactMidSq;
    public static float exactFarSq;
    public static float exactMaxSq;
    /** Squared renderer section ring radius; Double.MAX_VALUE when distance culling is off. */
    public static double exactSectionRingSq;
    /**
     * Density cull fractions in [0,1], kept non-decreasing from mid to far to ultra.
     */
    public static float exactCullMid;
    public static float exactCullFar;
    public static float exactCullUltra;

    /** Whether the procedural grass renderer is active; refreshed from config below. */
    public static boolean proceduralGrassEnabled;
    /** Grass cutout quad width / height (world blocks). */
    public static float grassWidth;
    /**
     * Read from config without clamping.
     */
    public static float grassHeight;
    /**
     * Camera-distance breakpoints, all stored as squared distances. Convert with
     * Math.sqrt(...) where a linear distance is needed. Each is clamped to the current
     * render distance below.
     */
    public static int grassViewDistanceSq;
    /**
     * The waving distance may be 0; the view and LOD distances are at least 100 before clamping to
     * render distance.
     */
    public static int grassWavingDistanceSq;
    public static int grassLodDistanceSq;
    /** Grass density level (0..2). */
    public static int grassDensity;
    /** Visual grass amount scale (0.25..5). */
    public static float grassAmountMultiplier = 1.0f;
    /** Clumping strength in permille (0..1000). */
    public static int grassClumpingPermille;
    /**
     * Clamped to 2..64 when read; it only counts as a change while clumping is non-zero.
     */
    public static int grassClumpSize = 12;
    /**
     * Wind values are cast from config without clamping.
     */
    public static float grassWindStrength;
    public static float grassWindSpeed;

    /** Whether the far-field colour variation is applied; refreshed from config below. */
    public static boolean grassColorVariation;
    /** Extent in [0..1] of the far-field colour variation: 1 = full patches, 0 = none. */
    public static float grassColorSpread;
    /** Colour warmth in [0..1]: 0 = cool, 1 = warm. */
    public static float grassColorWarmth;
    /** Tip warmth in [0..1]: how far up the blade the base colour holds toward the tips. */
    public static float grassTipWarmth;

    /** Crossed-blade count per block ({1..3}). */
    public static int grassBladesPerBlock;
    /** When false, grass reverts to a hard on/off cutoff (no LOD fade bands). */
    public static boolean grassSmoothLod;
    /**
     * Squared-distance start of each fade band. Render draws at full opacity below this and
     * fades to 0 at that field's cutoff. Never beyond its cutoff, so a band is never inverted.
     */
    public static float grassLodFadeStartSq;
    public static float grassWaveFadeStartSq;
    public static float grassViewFadeStartSq;
    /**
     * Equals grassLodDistanceSq when the configured far-texture distance is 0 or less.
     */
    public static float grassFarTexDistanceSq;
    public static float grassFarTexFadeStartSq;
    /**
     * A change to either flag bumps grassScanSerial as well as the grass serial.
     */
    public static boolean grassFollowSmoothTerrain;
    public static boolean grassSourceSurfaceNet;
    /** Slope influence in [0..1]: 0 upright, 1 fully conforming. */
    public static float grassSlopeTilt;
    /**
     * A change to this flag or to the override list bumps grassBiomeProfileConfigSerial.
     */
    public static boolean grassBiomeProfilesEnabled;
    /**
     * Replaced, never mutated here, with each list ClientConfig returns; compared with equals to
     * detect changes.
     */
    private static List<String> grassBiomeProfileOverrides = List.of();

    /**
     * Bumped only when the biome profile flag or its override list changed.
     */
    private static long grassBiomeProfileConfigSerial;
    /**
     * Bumped when a setting that changes which grass is generated, rather than only how it is
     * drawn, has changed.
     */
    private static long grassScanSerial;
    /**
     * Config values after their lower bounds but before clamping to render distance.
     */
    private static int configuredGrassViewDistanceSq, configuredGrassWavingDistanceSq;
    private static int configuredGrassLodDistanceSq, configuredGrassFarTexDistanceSq;
    /**
     * Starts at -1 so the first grass refresh always counts the render distance as changed.
     */
    private static int lastGrassRenderDistanceChunks = -1;

    /**
     * A fade band may take at most half of its end distance, so at least half of the range stays
     * at full opacity.
     */
    private static final double MIN_GRASS_FADE_INTERIOR_FRACTION = 0.50d;

    /**
     * Cloud values are clamped by finiteFloat when read; no serial is kept for clouds or lighting.
     */
    public static float cloudHeight;
    public static float cloudScale;
    public static float cloudOpacity;
    public static float cloudSpeed;
    public static int cloudAmount;
    public static int cloudQuality;
    public static boolean cloudWeatherAware;
    public static float cloudStormSpeedMultiplier;
    public static float cloudStormDarkness;
    public static boolean proceduralSunEnabled;
    public static float sunSize;
    public static float sunIntensity;
    public static boolean sunRaysEnabled;
    public static float sunRaySize, sunRayDensity, sunRayIntensity, sunRaysDesertBoost;
    public static boolean sunRaysBiomeAware, sunRaysWeatherAware;
    public static float sunGlareIntensity, sunGlareSize;
    public static boolean lightShaftsEnabled;
    public static float lightShaftIntensity, lightShaftDensity, lightShaftRadius, lightShaftLength;
    /**
     * Clamped to 4..32 when read.
     */
    public static int lightShaftMaxCount;
    public static boolean lightShaftTerrainOcclusion;

    /**
     * Animation phase in ticks since the current level was first seen: game time plus the
     * partial tick, never decreasing. Render thread only; returns 0 without a level.
     */
    public static float animationTicks() {
        // Throws outside the render thread, which keeps the unsynchronized clock fields on one
        // thread.
        RenderSystem.assertOnRenderThread();
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // With no level loaded the clock is reset fully, so the next level starts again from zero.
        if (level == null) {
            animationLevel.clear();
            animationClockInitialized = false;
            animationEpochGameTime = 0L;
            lastAnimationTicks = 0.0d;
            return 0.0f;
        }

        long gameTime = level.getGameTime();
        ClientLevel previousLevel = animationLevel.get();
        // A different level instance, or a cleared reference, restarts the epoch at that level's
        // current game time.
        if (!animationClockInitialized || previousLevel != level) {
            animationLevel = new WeakReference<>(level);
            animationEpochGameTime = gameTime;
            lastAnimationTicks = 0.0d;
            animationClockInitialized = true;
        }

        // Ticks since the epoch plus the partial tick; for example, game time 1000, epoch 940 and
        // partial tick 0.25 give 60.25.
        double ticks = (double) (gameTime - animationEpochGameTime)
                + minecraft.getTimer().getGameTimeDeltaPartialTick(true);
        // Holds the last value when the result is NaN, infinite or lower than before, for example
        // after the game time jumps back, so animations never reverse.
        if (!Double.isFinite(ticks) || ticks < lastAnimationTicks) {
            ticks = lastAnimationTicks;
        } else {
            lastAnimationTicks = ticks;
        }
        return (float) ticks;
    }

    /**
     * Wraps an absolute world coordinate into a band centred on zero with a period of 65536
     * blocks, so it keeps precision when passed to a shader as a float.
     */
    public static float centeredShaderCoordinate(double coordinate) {
        // Subtracts whole periods so the result falls in [-32768, 32768). For example, 40000 gives
        // floor(72768 / 65536) = 1, so 40000 - 65536 = -25536; 32768 wraps to -32768.
        double wrapped = coordinate - Math.floor((coordinate + SHADER_COORDINATE_HALF_PERIOD) / SHADER_COORDINATE_PERIOD) * SHADER_COORDINATE_PERIOD;
        return (float) wrapped;
    }
    /**
     * Reads the lava settings; the serial bumps on every read, even when no value changed.
     */
    public static void refreshSolid() {
        long revision = ClientConfig.revision(); long now = System.nanoTime();
        // Skips the read while the revision is unchanged and the one-second audit deadline has not
        // passed.
        if (revision == solidRevision && now < nextSolidAuditNanos) return;
        solidRevision = revision;
        // Re-read periodically even without a revision change, in case the config was reloaded externally.
        nextSolidAuditNanos = now + EXTERNAL_RELOAD_AUDIT_NANOS;
        lavaFlowSpeed = (float) ClientConfig.safeDouble(ClientConfig.LAVA_FLOW_SPEED, 0.42d);
        lavaGlowIntensity = (float) ClientConfig.safeDouble(ClientConfig.LAVA_GLOW_INTENSITY, 2.0d);
        lavaCrustAmount = (float) ClientConfig.safeDouble(ClientConfig.LAVA_CRUST_AMOUNT, 0.39d);
        lavaCrackWidth = (float) ClientConfig.safeDouble(ClientConfig.LAVA_CRACK_WIDTH, 0.37d);
        lavaEmbersEnabled = ClientConfig.safe(ClientConfig.LAVA_EMBERS_ENABLED, true);
        lavaEmbersIntensity = (float) ClientConfig.safeDouble(ClientConfig.LAVA_EMBERS_INTENSITY, 1.0d);
        lavaSparksEnabled = ClientConfig.safe(ClientConfig.LAVA_SPARKS_ENABLED, true);
        lavaSparksIntensity = (float) ClientConfig.safeDouble(ClientConfig.LAVA_SPARKS_INTENSITY, 0.60d);
        solidSnapshotSerial++;
    }    public static long solidSnapshotSerial() { return solidSnapshotSerial; }


    /**
     * Reads the water settings, the waterfall snapshot and the profiler flag, all behind the same
     * revision and audit gate.
     */
    public static void refreshWater() {
        long revision = ClientConfig.revision(); long now = System.nanoTime();
        if (revision == waterRevision && now < nextWaterAuditNanos) return;
        waterRevision = revision;
        nextWaterAuditNanos = now + EXTERNAL_RELOAD_AUDIT_NANOS;
        // Waterfall settings, including the maximum distance that depends on render distance, are
        // only refreshed when this water gate lets a read through.
        refreshWaterfallSnapshot();
        renderProfilerEnabled = ClientConfig.safe(ClientConfig.ENABLE_RENDER_PROFILER, false);
        waterWaveSpeed = (float) ClientConfig.safeDouble(ClientConfig.WATER_WAVE_SPEED, 3.0);
        waterWaveHeight = (float) ClientConfig.safeDouble(ClientConfig.WATER_WAVE_HEIGHT, 2.0);
        waterColorMode = ClientConfig.safeInt(ClientConfig.WATER_COLOR_MODE, 1);
        waterClarity = (float) ClientConfig.safeDouble(ClientConfig.WATER_CLARITY, 1.0);
        waterReflections = ClientConfig.safe(ClientConfig.ENABLE_WATER_REFLECTIONS, true);
        waterFoamEnabled = ClientConfig.safe(ClientConfig.ENABLE_WATER_FOAM, true);
        // With foam off, only the intensity is zeroed; the other foam fields keep their last
        // values. The serial still bumps before the early return.
        if (!waterFoamEnabled) { waterFoamIntensity = 0.0f; waterSnapshotSerial++; return; }
        waterFoamIntensity = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_INTENSITY, 0.11);
        waterFoamScale = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_SCALE, 2.67);
        waterFoamSpeed = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_SPEED, 3.0);
        waterFoamDensity = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_DENSITY, 0.99);
        waterFoamFrequency = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_FREQUENCY, 2.6);
        // Clamped to 1..4; for example, 0 becomes 1 and 7 becomes 4.
        waterFoamLayers = Math.max(1, Math.min(ClientConfig.safeInt(ClientConfig.WATER_FOAM_LAYERS, 1), 4));
        waterFoamType = ClientConfig.safeInt(ClientConfig.WATER_FOAM_TYPE, 1);
        waterFoamEdgeSharpness = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_EDGE_SHARPNESS, 1.0);
        waterFoamLayer1Intensity = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_LAYER1_INTENSITY, 0.79);
        waterFoamLayer2Intensity = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_LAYER2_INTENSITY, 0.71);
        waterFoamLayer3Intensity = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_LAYER3_INTENSITY, 0.83);
        waterFoamLayer4Intensity = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_LAYER4_INTENSITY, 0.71);
        waterFoamLayer1Async = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_LAYER1_ASYNC, 0.83);
        waterFoamLayer2Async = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_LAYER2_ASYNC, 0.88);
        waterFoamLayer3Async = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_LAYER3_ASYNC, 0.22);
        waterFoamLayer4Async = (float) ClientConfig.safeDouble(ClientConfig.WATER_FOAM_LAYER4_ASYNC, 0.89);
        // Bumps on every read that passes the gate, whether or not a value changed.
        waterSnapshotSerial++;
    }    public static long waterSnapshotSerial() { return waterSnapshotSerial; }


    /**
     * Returns the current immutable snapshot; reading it once gives one consistent set of
     * waterfall values.
     */
    public static WaterfallSnapshot waterfallSnapshot() { return waterfallSnapshot; }

    /**
     * Bumps whenever a new snapshot is published.
     */
    public static long waterfallSnapshotSerial() { return waterfallSnapshotSerial; }

    /**
     * Bumps only when waterfalls turn on or off, not when a setting changes while they stay on.
     */
    public static long waterfallTopologySerial() { return waterfallTopologySerial; }

    /**
     * Rebuilds the waterfall snapshot only when a value differs from the previous one, and then
     * bumps the serials and copies the values into the public fields.
     */
    private static void refreshWaterfallSnapshot() {
        boolean enabled = ClientConfig.safe(ClientConfig.ENABLE_AAA_WATERFALLS, false);
        WaterfallSnapshot previous = waterfallSnapshot;
        // While disabled, only the transition from enabled does anything: both serials bump and a
        // disabled snapshot keeps the previous settings. The other public fields are left as they
        // were.
        if (!enabled) {
            if (previous.enabled()) {
                waterfallTopologySerial++;
                waterfallSnapshotSerial++;
                waterfallEnabled = false;
                waterfallSnapshot = new WaterfallSnapshot(false, previous.quality(), previous.maxDistance(),
                        previous.flowSpeed(), previous.foamStrength(), previous.mistEnabled(), previous.mistStrength(),
                        previous.insideEnabled(), previous.audioEnabled(), waterfallSnapshotSerial, waterfallTopologySerial);
            }
            return;
        }

        // Quality is 0 or 1.
        int quality = Math.max(0,
                Math.min(1,
                        ClientConfig.safeInt(ClientConfig.WATERFALL_QUALITY, 1)));
        // Configured distance is clamped to 32..256 blocks.
        int configuredDistance = Math.max(32,
                Math.min(256,
                        ClientConfig.safeInt(ClientConfig.WATERFALL_MAX_DISTANCE, 192)));
        // Render distance in blocks, at least 32. For example, 8 chunks give 128, so a configured
        // 192 becomes 128.
        int viewDistance = Math.max(32, currentRenderDistanceChunks() * 16);
        int maxDistance = Math.min(configuredDistance, viewDistance);
        // Non-finite values fall back to the default, and others are clamped to 0.1..3.
        float flowSpeed = finiteFloat(ClientConfig.safeDouble(ClientConfig.WATERFALL_FLOW_SPEED,
                1.0), 1.0f,
                0.1f, 3.0f);
        float foamStrength = finiteFloat(ClientConfig.safeDouble(ClientConfig.WATERFALL_FOAM_STRENGTH,
                0.75), 0.75f,
                0.0f, 1.0f);
        boolean mistEnabled = ClientConfig.safe(ClientConfig.WATERFALL_MIST_ENABLED, true);
        float mistStrength = finiteFloat(ClientConfig.safeDouble(ClientConfig.WATERFALL_MIST_STRENGTH,
                0.55), 0.55f,
                0.0f, 1.0f);
        boolean insideEnabled = ClientConfig.safe(ClientConfig.WATERFALL_INSIDE_ENABLED, true);
        boolean audioEnabled = ClientConfig.safe(ClientConfig.WATERFALL_AUDIO_ENABLED, true);

        // Only a switch from disabled to enabled counts as a topology change.
        boolean topologyChanged = !previous.enabled();
        // Float.compare is used so that any change in bit pattern, including -0.0 against 0.0,
        // counts as changed.
        boolean changed = topologyChanged
                || previous.quality() != quality
                || previous.maxDistance() != maxDistance
                || Float.compare(previous.flowSpeed(), flowSpeed) != 0
                || Float.compare(previous.foamStrength(), foamStrength) != 0
                || previous.mistEnabled() != mistEnabled
                || Float.compare(previous.mistStrength(), mistStrength) != 0
                || previous.insideEnabled() != insideEnabled
                || previous.audioEnabled() != audioEnabled;
        // Nothing is published when the values match, so the serials stay unchanged.
        if (!changed) {
            return;
        }
        // Bumped before the snapshot is built, so the new snapshot carries the new topology
        // serial.
        if (topologyChanged) {
            waterfallTopologySerial++;
        }
        waterfallSnapshotSerial++;
        // Public fields are written before the snapshot is replaced, so the snapshot is published
        // last.
        waterfallEnabled = true;
        waterfallQuality = quality;
        waterfallMaxDistance = maxDistance;
        waterfallFlowSpeed = flowSpeed;
        waterfallFoamStrength = foamStrength;
        waterfallMistEnabled = mistEnabled;
        waterfallMistStrength = mistStrength;
        waterfallInsideEnabled = insideEnabled;
        waterfallAudioEnabled = audioEnabled;
        waterfallSnapshot = new WaterfallSnapshot(true, quality, maxDistance, flowSpeed, foamStrength,
                mistEnabled, mistStrength, insideEnabled, audioEnabled, waterfallSnapshotSerial, waterfallTopologySerial);
    }

    /** Immutable snapshot of the waterfall settings. */
    public record WaterfallSnapshot(boolean enabled, int quality, int maxDistance, float flowSpeed,
                                    float foamStrength, boolean mistEnabled, float mistStrength,
                                    boolean insideEnabled, boolean audioEnabled, long serial,
                                    long topologySerial) {
        /**
         * True only for quality 1; quality 0 returns false.
         */
        public boolean aaaQuality() { return quality == 1; }
    }


    /**
     * Reads the fire and smoke settings; the serial bumps on every read.
     */
    public static void refreshEffects() {
        long revision = ClientConfig.revision(); long now = System.nanoTime();
        if (revision == effectsRevision && now < nextEffectsAuditNanos) return;
        effectsRevision = revision;
        nextEffectsAuditNanos = now + EXTERNAL_RELOAD_AUDIT_NANOS;
        volumetricFireEnabled = ClientConfig.safe(ClientConfig.ENABLE_VOLUMETRIC_FIRE, true);
        volumetricSmokeEnabled = ClientConfig.safe(ClientConfig.ENABLE_VOLUMETRIC_SMOKE, true);
        // Distances and counts have lower bounds only, while quality and bridging are clamped on
        // both sides.
        effectsMaxDistance = Math.max(1, ClientConfig.safeInt(ClientConfig.EFFECTS_MAX_DISTANCE, 128));
        fireQuality = Math.max(0, Math.min(5, ClientConfig.safeInt(ClientConfig.FIRE_QUALITY, 3)));
        fireClusterBridging = Math.max(0, Math.min(2, ClientConfig.safeInt(ClientConfig.FIRE_CLUSTER_BRIDGING, 0)));
        fireEmberCount = Math.max(0, ClientConfig.safeInt(ClientConfig.FIRE_EMBER_COUNT, 8));
        fireAnimDistance = Math.max(0, ClientConfig.safeInt(ClientConfig.FIRE_ANIM_DISTANCE, 64));
        // Intensities, sizes and speeds are cast without clamping.
        fireIntensity = (float) ClientConfig.safeDouble(ClientConfig.FIRE_INTENSITY, 1.0);
        fireHeight = (float) ClientConfig.safeDouble(ClientConfig.FIRE_HEIGHT, 1.0);
        fireThickness = (float) ClientConfig.safeDouble(ClientConfig.FIRE_THICKNESS, 1.0);
        fireEmission = (float) ClientConfig.safeDouble(ClientConfig.FIRE_EMISSION, 1.0);
        fireFlickerSpeed = (float) ClientConfig.safeDouble(ClientConfig.FIRE_FLICKER_SPEED, 1.8);
        fireRealisticAlpha = ClientConfig.safe(ClientConfig.FIRE_DITHER_ALPHA, true);
        smokeIntensity = (float) ClientConfig.safeDouble(ClientConfig.SMOKE_INTENSITY, 1.0);
        smokeRiseSpeed = (float) ClientConfig.safeDouble(ClientConfig.SMOKE_RISE_SPEED, 3.0);
        smokeSpread = (float) ClientConfig.safeDouble(ClientConfig.SMOKE_SPREAD, 2.0);
        smokeMaxHeight = (float) ClientConfig.safeDouble(ClientConfig.SMOKE_MAX_HEIGHT, 4.0);
        effectsSnapshotSerial++;
    }
    public static long effectsSnapshotSerial() { return effectsSnapshotSerial; }

    /**
     * Reads the exact flower cutout settings and always stores them, but bumps its serial only
     * when a compared value changed.
     */
    public static void refreshExactCutout() {
        long revision = ClientConfig.revision();
        long now = System.nanoTime();
        if (revision == exactCutoutRevision && now < nextExactCutoutAuditNanos) return;
        exactCutoutRevision = revision;
        nextExactCutoutAuditNanos = now + EXTERNAL_RELOAD_AUDIT_NANOS;

        boolean newEnabled = ClientConfig.safe(
                ClientConfig.EXACT_FLOWER_DISTANCE_CULL,
                true);
        boolean newPersistent = ClientConfig.safe(
                ClientConfig.EXACT_PERSISTENT_INSTANCES,
                true);
        // Each distance is at least the one before it, starting from 16. For example, a configured
        // mid of 100 with full detail 112 becomes 112.
        int fullDetail = Math.max(16, ClientConfig.safeInt(
                ClientConfig.EXACT_FLOWER_FULL_DETAIL_DISTANCE,
                112));
        int mid = Math.max(fullDetail, ClientConfig.safeInt(
                ClientConfig.EXACT_FLOWER_MID_DISTANCE,
                160));
        int far = Math.max(mid, ClientConfig.safeInt(
                ClientConfig.EXACT_FLOWER_FAR_DISTANCE,
                224));
        int max = Math.max(far, ClientConfig.safeInt(
                ClientConfig.EXACT_FLOWER_MAX_DISTANCE,
                256));

        // Fractions are clamped to [0,1], and non-finite values become 0. Each later fraction is
        // at least the one before.
        float cullMid = clamp01(ClientConfig.safeDouble(
                ClientConfig.DENSITY_CULL_MID, 0.15));
        float cullFar = Math.max(cullMid, clamp01(ClientConfig.safeDouble(
                ClientConfig.DENSITY_CULL_FAR, 0.35)));
        float cullUltra = Math.max(cullFar, clamp01(ClientConfig.safeDouble(
                ClientConfig.DENSITY_CULL_ULTRA, 0.5)));

        // The int is cast to float before multiplying, so the square is computed in float and
        // cannot overflow an int.
        float newFullDetailSq = (float) fullDetail * fullDetail;
        float newMidSq = (float) mid * mid;
        float newFarSq = (float) far * far;
        // 0 when culling is off, matching the field's documented off state.
        float newMaxSq = newEnabled ? (float) max * max : 0.0f;
        // For example, max 256 gives sqrt(1.06) * 256 + 24 ≈ 287.6 blocks, which squares to about
        // 82,695.
        double ringRadius = Math.sqrt(1.06d) * max + 24.0d;
        // Double.MAX_VALUE when culling is off, so no section falls outside the ring.
        double newRingSq = newEnabled ? ringRadius * ringRadius : Double.MAX_VALUE;
        // The ring radius is not compared on its own because it depends only on the enabled flag
        // and max, and a change to either of those changes the compared values.
        boolean changed = exactFlowerCullEnabled != newEnabled
                || exactPersistentInstances != newPersistent
                || Float.compare(exactFullDetailSq, newFullDetailSq) != 0
                || Float.compare(exactMidSq, newMidSq) != 0
                || Float.compare(exactFarSq, newFarSq) != 0
                || Float.compare(exactMaxSq, newMaxSq) != 0
                || Float.compare(exactCullMid, cullMid) != 0
                || Float.compare(exactCullFar, cullFar) != 0
                || Float.compare(exactCullUltra, cullUltra) != 0;
        // Fields are assigned even when unchanged; only the serial depends on the comparison.
        exactFlowerCullEnabled = newEnabled;
        exactPersistentInstances = newPersistent;
        exactFullDetailSq = newFullDetailSq;
        exactMidSq = newMidSq;
        exactFarSq = newFarSq;
        exactMaxSq = newMaxSq;
        exactSectionRingSq = newRingSq;
        exactCullMid = cullMid;
        exactCullFar = cullFar;
        exactCullUltra = cullUltra;
        if (changed) {
            exactCutoutSnapshotSerial++;
        }
    }

    public static long exactCutoutSnapshotSerial() { return exactCutoutSnapshotSerial; }


    /**
     * Unlike finiteFloat, a non-finite input maps to 0 instead of a per-setting fallback.
     */
    private static float clamp01(double value) {
        if (!Double.isFinite(value)) return 0.0f;
        return Math.max(0.0f, Math.min(1.0f, (float) value));
    }
    /**
     * Reads the grass settings, clamps the distances to the current render distance and works out
     * fade bands. It also re-reads whenever the render distance changes, without waiting for the
     * audit deadline.
     */
    public static void refreshGrass() {
        long revision = ClientConfig.revision(); long now = System.nanoTime();
        int renderDistanceChunks = currentRenderDistanceChunks();
        // Compared with the last render distance the grass fields were built for, so changing the
        // video setting takes effect on the next call.
        boolean renderDistanceChanged = renderDistanceChunks != lastGrassRenderDistanceChunks;
        if (revision == grassRevision && now < nextGrassAuditNanos && !renderDistanceChanged) return;
        grassRevision = revision;
        nextGrassAuditNanos = now + EXTERNAL_RELOAD_AUDIT_NANOS;
        lastGrassRenderDistanceChunks = renderDistanceChunks;
        boolean newProceduralGrassEnabled = ClientConfig.safe(ClientConfig.ENABLE_PROCEDURAL_GRASS, true);
        float newGrassWidth = (float) ClientConfig.safeDouble(ClientConfig.GRASS_WIDTH, 0.8);
        float newGrassHeight = (float) ClientConfig.safeDouble(ClientConfig.GRASS_HEIGHT, 0.6);
        // Config values are used as squared distances: the default 10000 is 100 blocks, and the
        // floor 100 is 10 blocks.
        configuredGrassViewDistanceSq = Math.max(100, ClientConfig.safeInt(ClientConfig.GRASS_VIEW_DISTANCE, 10000));
        configuredGrassWavingDistanceSq = Math.max(0, ClientConfig.safeInt(ClientConfig.GRASS_WAVING_DISTANCE, 2000));
        configuredGrassLodDistanceSq = Math.max(100, ClientConfig.safeInt(ClientConfig.GRASS_LOD_DISTANCE, 5000));
        // 0 or less means the far-texture distance follows the LOD distance.
        configuredGrassFarTexDistanceSq = Math.max(0, ClientConfig.safeInt(ClientConfig.GRASS_FAR_TEX_DISTANCE, 0));
        int newGrassDensity = Math.max(0, Math.min(2, ClientConfig.safeInt(ClientConfig.GRASS_DENSITY, 1)));
        float newGrassAmountMultiplier = finiteFloat(
                ClientConfig.safeDouble(ClientConfig.GRASS_AMOUNT_MULTIPLIER, 1.0d),
                1.0f, 0.25f, 5.0f);
        // The clumping fraction becomes an integer permille; for example, 0.37 gives 370, and a
        // non-finite value gives 0.
        int newGrassClumpingPermille = Math.max(0, Math.min(1000, Math.round(finiteFloat(
                ClientConfig.safeDouble(ClientConfig.GRASS_CLUMPING, 0.0d), 0.0f, 0.0f, 1.0f) * 1000.0f)));
        int newGrassClumpSize = Math.max(2,
                Math.min(64, ClientConfig.safeInt(ClientConfig.GRASS_CLUMP_SIZE, 12)));
        float newGrassWindStrength = (float) ClientConfig.safeDouble(ClientConfig.GRASS_WIND_STRENGTH, 1.0);
        float newGrassWindSpeed = (float) ClientConfig.safeDouble(ClientConfig.GRASS_WIND_SPEED, 1.0);
        boolean newGrassColorVariation = ClientConfig.safe(ClientConfig.GRASS_COLOR_VARIATION, true);
        float newGrassColorSpread = finiteFloat(
                ClientConfig.safeDouble(ClientConfig.GRASS_COLOR_SPREAD, 1.0), 1.0f, 0.0f, 1.0f);
        float newGrassColorWarmth = finiteFloat(
                ClientConfig.safeDouble(ClientConfig.GRASS_COLOR_WARMTH, 0.5),
                0.5f, 0.0f, 1.0f);
        float newGrassTipWarmth = finiteFloat(
                ClientConfig.safeDouble(ClientConfig.GRASS_TIP_WARMTH, 1.0),
                1.0f, 0.0f, 1.0f);
        int newGrassBladesPerBlock = Math.max(1, Math.min(3, ClientConfig.safeInt(ClientConfig.GRASS_BLADES_PER_BLOCK, 2)));
        boolean newGrassSmoothLod = ClientConfig.safe(ClientConfig.GRASS_SMOOTH_LOD, true);
        // Fade band widths are in blocks, not squared; negative values become 0, which gives a
        // hard cutoff.
        int lodFadeBandBlocks = Math.max(0, ClientConfig.safeInt(
                ClientConfig.GRASS_LOD_FADE_BAND, 16));
        int waveFadeBandBlocks = Math.max(0, ClientConfig.safeInt(
                ClientConfig.GRASS_WAVE_FADE_BAND, 24));
        boolean newFollowSmoothTerrain = ClientConfig.safe(ClientConfig.GRASS_FOLLOW_SMOOTH_TERRAIN, true);
        boolean newSourceSurfaceNet = ClientConfig.safe(ClientConfig.GRASS_SOURCE_SURFACE_NET, true);
        boolean newBiomeProfilesEnabled = ClientConfig.safe(ClientConfig.GRASS_BIOME_PROFILES_ENABLED, true);
        List<String> newBiomeProfileOverrides = ClientConfig.safeStringList(ClientConfig.GRASS_BIOME_PROFILE_OVERRIDES);
        float newSlopeTilt = (float) Math.max(0.0d, Math.min(1.0d, ClientConfig.safeDouble(ClientConfig.GRASS_SLOPE_TILT, 0.35d)));
        // Render distance in blocks, at least 2 chunks, in long so the square cannot overflow
        // before it is capped at Integer.MAX_VALUE. For example, 12 chunks give 192 blocks, so
        // 36864.
        long renderDistanceBlocks = Math.max(2L, (long)renderDistanceChunks) * 16L;
        int renderDistanceSq = (int) Math.min(Integer.MAX_VALUE, renderDistanceBlocks * renderDistanceBlocks);
        // Each breakpoint is capped at the render distance; with 4 chunks (4096), the default view
        // distance of 10000 becomes 4096.
        int newGrassViewDistanceSq = Math.min(configuredGrassViewDistanceSq, renderDistanceSq);
        int newGrassWavingDistanceSq = Math.min(configuredGrassWavingDistanceSq, renderDistanceSq);
        int newGrassLodDistanceSq = Math.min(configuredGrassLodDistanceSq, renderDistanceSq);
        int farTexSq = configuredGrassFarTexDistanceSq <= 0
                ? newGrassLodDistanceSq
                : Math.min(configuredGrassFarTexDistanceSq, renderDistanceSq);
        // The view and far-texture fades reuse the LOD band width; only waving has its own band.
        float newLodFadeStartSq = fadeStartSq(newGrassLodDistanceSq, lodFadeBandBlocks, newGrassSmoothLod);
        float newWaveFadeStartSq = fadeStartSq(newGrassWavingDistanceSq, waveFadeBandBlocks, newGrassSmoothLod);
        float newViewFadeStartSq = fadeStartSq(newGrassViewDistanceSq, lodFadeBandBlocks, newGrassSmoothLod);
        float newFarTexFadeStartSq = fadeStartSq(farTexSq, lodFadeBandBlocks, newGrassSmoothLod);
        // Clump size counts as changed only while clumping is non-zero before or after, so editing
        // it with clumping off does not bump the serial.
        boolean changed = proceduralGrassEnabled != newProceduralGrassEnabled
                || Float.compare(grassWidth, newGrassWidth) != 0
                || Float.compare(grassHeight, newGrassHeight) != 0
                || grassViewDistanceSq != newGrassViewDistanceSq
                || grassWavingDistanceSq != newGrassWavingDistanceSq
                || grassLodDistanceSq != newGrassLodDistanceSq
                || grassDensity != newGrassDensity
                || Float.compare(grassAmountMultiplier, newGrassAmountMultiplier) != 0
                || grassClumpingPermille != newGrassClumpingPermille
                || ((grassClumpingPermille > 0 || newGrassClumpingPermille > 0)
                    && grassClumpSize != newGrassClumpSize)
                || Float.compare(grassWindStrength, newGrassWindStrength) != 0
                || Float.compare(grassWindSpeed, newGrassWindSpeed) != 0
                || grassColorVariation != newGrassColorVariation
                || Float.compare(grassColorSpread, newGrassColorSpread) != 0
                || Float.compare(grassColorWarmth, newGrassColorWarmth) != 0
                || Float.compare(grassTipWarmth, newGrassTipWarmth) != 0
                || grassBladesPerBlock != newGrassBladesPerBlock
                || grassSmoothLod != newGrassSmoothLod
                || Float.compare(grassLodFadeStartSq, newLodFadeStartSq) != 0
                || Float.compare(grassWaveFadeStartSq, newWaveFadeStartSq) != 0
                || Float.compare(grassViewFadeStartSq, newViewFadeStartSq) != 0
                || Float.compare(grassFarTexDistanceSq, (float)farTexSq) != 0
                || Float.compare(grassFarTexFadeStartSq, newFarTexFadeStartSq) != 0
                || grassFollowSmoothTerrain != newFollowSmoothTerrain
                || grassSourceSurfaceNet != newSourceSurfaceNet
                || grassBiomeProfilesEnabled != newBiomeProfilesEnabled
                || !grassBiomeProfileOverrides.equals(newBiomeProfileOverrides)
                || Float.compare(grassSlopeTilt, newSlopeTilt) != 0;
        // Computed before the fields are overwritten, since it compares the old values with the
        // new ones.
        boolean biomeProfileConfigChanged = grassBiomeProfilesEnabled != newBiomeProfilesEnabled
                || !grassBiomeProfileOverrides.equals(newBiomeProfileOverrides);
        // These settings change which grass is generated, so they bump the scan serial. Slope tilt
        // counts only when terrain following is on and the tilt crosses zero; for example, 0.35 to
        // 0.5 does not count, but 0.35 to 0 does.
        if (grassFollowSmoothTerrain != newFollowSmoothTerrain
                || grassSourceSurfaceNet != newSourceSurfaceNet
                || grassClumpingPermille != newGrassClumpingPermille
                || ((grassClumpingPermille > 0 || newGrassClumpingPermille > 0)
                    && grassClumpSize != newGrassClumpSize)
                || (newFollowSmoothTerrain && (grassSlopeTilt > 0.0f) != (newSlopeTilt > 0.0f))) {
            grassScanSerial++;
        }
        // All fields are assigned after every comparison, so the comparisons above always see the
        // previous values.
        proceduralGrassEnabled = newProceduralGrassEnabled;
        grassWidth = newGrassWidth;
        grassHeight = newGrassHeight;
        grassViewDistanceSq = newGrassViewDistanceSq;
        grassWavingDistanceSq = newGrassWavingDistanceSq;
        grassLodDistanceSq = newGrassLodDistanceSq;
        grassDensity = newGrassDensity;
        grassAmountMultiplier = newGrassAmountMultiplier;
        grassClumpingPermille = newGrassClumpingPermille;
        grassClumpSize = newGrassClumpSize;
        grassWindStrength = newGrassWindStrength;
        grassWindSpeed = newGrassWindSpeed;
        grassColorVariation = newGrassColorVariation;
        grassColorSpread = newGrassColorSpread;
        grassColorWarmth = newGrassColorWarmth;
        grassTipWarmth = newGrassTipWarmth;
        grassBladesPerBlock = newGrassBladesPerBlock;
        grassSmoothLod = newGrassSmoothLod;
        grassLodFadeStartSq = newLodFadeStartSq;
        grassWaveFadeStartSq = newWaveFadeStartSq;
        grassViewFadeStartSq = newViewFadeStartSq;
        grassFarTexDistanceSq = farTexSq;
        grassFarTexFadeStartSq = newFarTexFadeStartSq;
        grassFollowSmoothTerrain = newFollowSmoothTerrain;
        grassSourceSurfaceNet = newSourceSurfaceNet;
        grassBiomeProfilesEnabled = newBiomeProfilesEnabled;
        grassBiomeProfileOverrides = newBiomeProfileOverrides;
        grassSlopeTilt = newSlopeTilt;
        if (biomeProfileConfigChanged) grassBiomeProfileConfigSerial++;
        // The serial bumps after the fields are written, so a consumer that sees the new serial
        // also sees the new values.
        if (changed) grassSnapshotSerial++;
    }    public static long grassScanSerial() { return grassScanSerial; }
    /**
     * Consumers can rebuild biome profiles only when this value moves.
     */
    public static long grassBiomeProfileConfigSerial() { return grassBiomeProfileConfigSerial; }
    /**
     * Returns the stored list itself.
     */
    public static List<String> grassBiomeProfileOverrides() { return grassBiomeProfileOverrides; }
    /**
     * Reads the client's render distance option in chunks; any Throwable while reading it, such as
     * the client or its options not being ready, returns 32.
     */
    private static int currentRenderDistanceChunks() {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            return minecraft.options.renderDistance().get();
        } catch (Throwable unavailable) {
            // Fall back when the client or its options are not available.
            return 32;
        }
    }

    /**
     * Converts the end to blocks, takes the band off (capped at half the end distance) and squares
     * the result. For example, endSq 10000 with band 16 gives 84 blocks, or 7056; endSq 400 with
     * band 16 caps the band at 10, giving 100. With smoothing off or no band, the start equals the
     * end.
     */
    private static float fadeStartSq(int endSq, int bandBlocks, boolean smooth) {
        if (!smooth || bandBlocks <= 0) return endSq;
        double endBlocks = Math.sqrt(Math.max(0, endSq));
        double maximumBandBlocks = endBlocks * MIN_GRASS_FADE_INTERIOR_FRACTION;
        double effectiveBandBlocks = Math.min((double) bandBlocks, maximumBandBlocks);
        double startBlocks = endBlocks - effectiveBandBlocks;
        return (float) (startBlocks * startBlocks);
    }

    /**
     * Bumps only when a compared grass value changed.
     */
    public static long grassSnapshotSerial() { return grassSnapshotSerial; }


    /**
     * Reads the cloud settings with clamping. No serial is kept, so consumers read the fields
     * directly.
     */
    public static void refreshClouds() {
        long revision = ClientConfig.revision(); long now = System.nanoTime();
        if (revision == cloudRevision && now < nextCloudAuditNanos) return;
        cloudRevision = revision;
        nextCloudAuditNanos = now + EXTERNAL_RELOAD_AUDIT_NANOS;
        cloudHeight = finiteFloat(ClientConfig.safeDouble(
                ClientConfig.CLOUD_HEIGHT, 192.0), 192.0f, 100.0f, 300.0f);
        cloudScale = finiteFloat(ClientConfig.safeDouble(
                ClientConfig.CLOUD_SCALE, 1.0), 1.0f, 0.5f, 3.0f);
        cloudOpacity = finiteFloat(ClientConfig.safeDouble(
                ClientConfig.CLOUD_OPACITY, 0.72), 0.72f, 0.0f, 1.0f);
        cloudSpeed = finiteFloat(ClientConfig.safeDouble(
                ClientConfig.CLOUD_SPEED, 1.0), 1.0f, 0.0f, 10.0f);
        // Amount is clamped to 20..200, and quality to 0..3.
        cloudAmount = Math.max(20, Math.min(200, ClientConfig.safeInt(
                ClientConfig.CLOUD_AMOUNT, 80)));
        cloudQuality = Math.max(0, Math.min(3, ClientConfig.safeInt(
                ClientConfig.CLOUD_QUALITY, 1)));
        cloudWeatherAware = ClientConfig.safe(
                ClientConfig.CLOUD_WEATHER_AWARE, true);
        cloudStormSpeedMultiplier = finiteFloat(ClientConfig.safeDouble(
                ClientConfig.CLOUD_STORM_SPEED_MULT,
                3.0), 3.0f, 1.0f, 10.0f);
        cloudStormDarkness = finiteFloat(ClientConfig.safeDouble(
                ClientConfig.CLOUD_STORM_DARKNESS,
                0.48), 0.48f, 0.0f, 1.0f);
    }

    /**
     * Reads the procedural sun, sun ray, glare and light shaft settings, each clamped to its
     * range; no serial is kept.
     */
    public static void refreshLighting() {
        long revision = ClientConfig.revision(); long now = System.nanoTime();
        if (revision == lightingRevision && now < nextLightingAuditNanos) return;
        lightingRevision = revision;
        nextLightingAuditNanos = now + EXTERNAL_RELOAD_AUDIT_NANOS;
        proceduralSunEnabled = ClientConfig.safe(
                ClientConfig.ENABLE_PROCEDURAL_SUN, true);
        // The lower bound equals the default, so a configured sun size below 10 becomes 10.
        sunSize = finiteFloat(ClientConfig.safeDouble(ClientConfig.SUN_SIZE, 10.0), 10.0f, 10.0f, 100.0f);
        sunIntensity = finiteFloat(ClientConfig.safeDouble(ClientConfig.SUN_INTENSITY, 1.0), 1.0f, 0.5f, 2.0f);
        sunRaysEnabled = ClientConfig.safe(ClientConfig.ENABLE_SUN_RAYS, true);
        sunRaySize = finiteFloat(ClientConfig.safeDouble(ClientConfig.SUN_RAYS_SIZE, 0.36), 0.36f, 0.1f, 2.0f);
        sunRayDensity = finiteFloat(ClientConfig.safeDouble(ClientConfig.SUN_RAYS_DENSITY, 1.0), 1.0f, 0.1f, 1.0f);
        sunRayIntensity = finiteFloat(ClientConfig.safeDouble(ClientConfig.SUN_RAYS_INTENSITY, 1.0), 1.0f, 0.0f, 1.0f);
        sunRaysBiomeAware = ClientConfig.safe(ClientConfig.SUN_RAYS_BIOME_AWARE, true);
        sunRaysDesertBoost = finiteFloat(ClientConfig.safeDouble(ClientConfig.SUN_RAYS_DESERT_BOOST, 1.0), 1.0f, 0.0f, 1.0f);
        sunRaysWeatherAware = ClientConfig.safe(ClientConfig.SUN_RAYS_WEATHER_AWARE, true);
        sunGlareIntensity = finiteFloat(ClientConfig.safeDouble(ClientConfig.SUN_GLARE_INTENSITY, 1.0), 1.0f, 0.0f, 1.0f);
        // The default equals the upper bound of 2.0.
        sunGlareSize = finiteFloat(ClientConfig.safeDouble(ClientConfig.SUN_GLARE_SIZE, 2.0), 2.0f, 0.1f, 2.0f);
        lightShaftsEnabled = ClientConfig.safe(ClientConfig.ENABLE_LIGHT_SHAFTS, false);
        // Defaults to 0 intensity, and the shafts themselves default to off.
        lightShaftIntensity = finiteFloat(ClientConfig.safeDouble(ClientConfig.LIGHT_SHAFTS_INTENSITY, 0.0), 0.0f, 0.0f, 1.0f);
        lightShaftDensity = finiteFloat(ClientConfig.safeDouble(ClientConfig.LIGHT_SHAFTS_DENSITY, 1.0), 1.0f, 0.1f, 1.0f);
        lightShaftRadius = finiteFloat(ClientConfig.safeDouble(ClientConfig.LIGHT_SHAFTS_RADIUS, 3.0), 3.0f, 1.0f, 10.0f);
        lightShaftLength = finiteFloat(ClientConfig.safeDouble(ClientConfig.LIGHT_SHAFTS_LENGTH, 32.0), 32.0f, 10.0f, 80.0f);
        lightShaftMaxCount = Math.max(4, Math.min(32, ClientConfig.safeInt(ClientConfig.LIGHT_SHAFTS_MAX_COUNT, 12)));
        lightShaftTerrainOcclusion = ClientConfig.safe(ClientConfig.LIGHT_SHAFTS_TERRAIN_OCCLUSION, true);
    }

    /**
     * Returns the fallback unclamped for NaN or infinite input, and otherwise the value clamped to
     * [minimum, maximum]. For example, (5.0, 1.0, 0.1, 3.0) gives 3.0, and (NaN, 1.0, 0.1, 3.0)
     * gives 1.0.
     */
    private static float finiteFloat(double value, float fallback, float minimum, float maximum) {
        if (!Double.isFinite(value)) return fallback;
        return Math.max(minimum, Math.min(maximum, (float) value));
    }

}
