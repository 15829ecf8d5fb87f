/*
 * Defines the mod's client settings as one NeoForge ModConfigSpec and offers override-aware reads
 * and writes of them. A single static block runs every define call on the shared builder, nests
 * all sections inside one outer vrrw_instancing table, and builds SPEC last, so each public handle
 * is assigned only there. The safe readers return a value stored by a set call for that exact
 * handle, else the spec value, else the caller's default on null or any throwable. The set
 * overloads store that override, write the spec and save, and applyPreset runs fixed batches of
 * them for three presets.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.config;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static members. Reading through the safe readers further down is what makes runtime
 * overrides visible, because a direct get() on a handle sees only the spec value and never the
 * override map.
 */
public final class ClientConfig {

    /**
     * Public and shared: each define call in the static block adds to it, and the order of push,
     * define and pop calls there fixes the layout of the saved file, not the order in which the
     * fields are declared.
     */
    public static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    /**
     * Assigned once, as the last step of the static block, from everything defined on BUILDER.
     * saveConfig writes through it, and any failure of that write is logged instead of thrown.
     */
    public static final ModConfigSpec SPEC;

    // Config override system - stores values that were changed at runtime
    private static final Map<Object, Object> OVERRIDES = new IdentityHashMap<>();

    // Core instancing toggles
    public static final ModConfigSpec.BooleanValue ENABLE_INSTANCING;
    /**
     * Like every handle in this class, this field is final but has no initializer, so the language
     * requires the static block to assign it exactly once. A new handle declared here without a
     * matching define call there will not compile.
     */
    public static final ModConfigSpec.BooleanValue ENABLE_OBJ_INSTANCING;
    public static final ModConfigSpec.BooleanValue ENABLE_UV_TABLE;
    public static final ModConfigSpec.BooleanValue ENABLE_LAMBERT;
    public static final ModConfigSpec.BooleanValue ENABLE_SPECULAR;
    public static final ModConfigSpec.BooleanValue ENABLE_PERSISTENT_BUFFERS;
    public static final ModConfigSpec.BooleanValue ENABLE_MDI;
    public static final ModConfigSpec.BooleanValue ENABLE_FRUSTUM_CULL;
    public static final ModConfigSpec.BooleanValue ENABLE_OCCLUSION;
    public static final ModConfigSpec.BooleanValue ENABLE_MESH_LOD;
    public static final ModConfigSpec.BooleanValue ENABLE_TEXTURE_LOD;
    public static final ModConfigSpec.BooleanValue ENABLE_PASS_SEPARATION;
    public static final ModConfigSpec.BooleanValue ENABLE_VANILLA_SUPPRESSION;
    public static final ModConfigSpec.BooleanValue ENABLE_STATE_TRANSFORM;
    public static final ModConfigSpec.BooleanValue ENABLE_TRANSLUCENT_SORT;
    public static final ModConfigSpec.BooleanValue ENABLE_CUTOUT_ALPHA_TEST;
    public static final ModConfigSpec.BooleanValue ENABLE_SECTION_DISTANCE_CAP;
    /**
     * Range 0 to 4096 blocks, default 64, in the outer table. The Low, Medium and High presets
     * overwrite it with 128, 192 and 256.
     */
    public static final ModConfigSpec.IntValue MAX_SECTION_DISTANCE_BLOCKS;
    public static final ModConfigSpec.IntValue QUERY_EVICT_AFTER_FRAMES;
    public static final ModConfigSpec.IntValue OCCLUSION_VIS_HYSTERESIS_FRAMES;

    // Movement / velocity cone & LOD scaling
    public static final ModConfigSpec.BooleanValue ENABLE_VELOCITY_CONE;
    /**
     * Front cap 64 to 1024 blocks, default 384; side and back cap 32 to 512, default 160. Both sit
     * directly in the outer table under the keys coneFront and coneSide.
     */
    public static final ModConfigSpec.IntValue VELOCITY_CONE_FRONT_CAP;
    public static final ModConfigSpec.IntValue VELOCITY_CONE_SIDE_CAP;
    public static final ModConfigSpec.BooleanValue ENABLE_SPEED_AWARE_LOD;
    /**
     * Minimum scale 0.5 to 1.0, default 0.85; maximum 1.0 to 2.5, default 1.70. The two ranges
     * meet only at 1.0, so any pair the spec accepts has the minimum no greater than the maximum.
     */
    public static final ModConfigSpec.DoubleValue  LOD_SPEED_SCALE_MIN;
    public static final ModConfigSpec.DoubleValue  LOD_SPEED_SCALE_MAX;

    // Occlusion budgets
    public static final ModConfigSpec.IntValue OCCLUSION_NEW_PER_FRAME;
    /**
     * Stored under the dotted keys occlusion.newPerFrame, occlusion.pollPerFrame and
     * occlusion.disableAboveSpeed. Zero is inside both integer ranges; the defaults are 64 new
     * queries and 128 polled results per frame.
     */
    public static final ModConfigSpec.IntValue OCCLUSION_POLL_PER_FRAME;
    public static final ModConfigSpec.DoubleValue SPEED_DISABLE_OCCLUSION;

    // Tables budgets
    public static final ModConfigSpec.IntValue TABLE_CACHE_CAP;
    /**
     * Cache capacity 32 to 4096, default 256. The minimum interval between builds is in
     * milliseconds, 0 to 10000, default 200.
     */
    public static final ModConfigSpec.IntValue TABLE_BUILD_MIN_INTERVAL_MS;

    // Translucent sorting
    public static final ModConfigSpec.IntValue TRANSLUCENT_SORT_LIMIT;
    /**
     * Sort limit 0 to 200000 instances, default 2000. The speed limit is a double from 0.0 to 10.0
     * with default 0.12, lower than the 0.25 default of the occlusion speed cut-off.
     */
    public static final ModConfigSpec.DoubleValue TRANSLUCENT_SORT_SPEED_MAX;

    // FPS safety net
    public static final ModConfigSpec.IntValue FPS_TARGET_MS;

    // Optional: solid depth-only prepass feature flag
    public static final ModConfigSpec.BooleanValue ENABLE_SOLID_PREPASS;

    // LOD bucket thresholds (distance in blocks)
    public static final ModConfigSpec.DoubleValue LOD_T1;
    /**
     * Defaults 16, 32 and 48 blocks, with ranges 8 to 512, 16 to 768 and 24 to 1024. By their own
     * descriptions these three points split distance into the NEAR, MID, FAR and ULTRA bands.
     */
    public static final ModConfigSpec.DoubleValue LOD_T2;
    public static final ModConfigSpec.DoubleValue LOD_T3;

    // Distance-based density culling (skip some blocks at distance for performance)
    public static final ModConfigSpec.BooleanValue ENABLE_DENSITY_CULL;
    /**
     * The defaults rise with distance: NEAR 0.0, MID 0.15, FAR 0.35, ULTRA 0.50. The Low preset
     * raises MID, FAR and ULTRA to 0.30, 0.50 and 0.70 and leaves NEAR alone. High switches the
     * feature off and leaves all four chances as they were.
     */
    public static final ModConfigSpec.DoubleValue DENSITY_CULL_NEAR;  // Cull chance for NEAR (0.0-1.0)
    public static final ModConfigSpec.DoubleValue DENSITY_CULL_MID;   // Cull chance for MID (0.0-1.0)
    public static final ModConfigSpec.DoubleValue DENSITY_CULL_FAR;   // Cull chance for FAR (0.0-1.0)
    public static final ModConfigSpec.DoubleValue DENSITY_CULL_ULTRA; // Cull chance for ULTRA (0.0-1.0)

    // Tree impostors (billboard trees at distance)
    public static final ModConfigSpec.BooleanValue ENABLE_TREE_IMPOSTORS;
    /**
     * Range 8 to 128 blocks, with the default at the lower bound 8. Every impostor key sits in the
     * impostors sub-table of vrrw_instancing.
     */
    public static final ModConfigSpec.IntValue IMPOSTOR_START_DISTANCE;
    public static final ModConfigSpec.IntValue IMPOSTOR_ATLAS_SIZE;    // 256, 512, 1024
    public static final ModConfigSpec.IntValue IMPOSTOR_VIEW_COUNT;    // 4, 8, 16
    public static final ModConfigSpec.DoubleValue IMPOSTOR_SCALE;      // Size multiplier

    // ===== VRRW Parallax Mapping =====
    public static final ModConfigSpec.BooleanValue ENABLE_PARALLAX;
    public static final ModConfigSpec.DoubleValue PARALLAX_SCALE;      // Depth strength (0.0-5.0)
    public static final ModConfigSpec.DoubleValue PARALLAX_RADIUS;     // Distance in blocks where parallax is active (0 = disabled)
    public static final ModConfigSpec.IntValue PARALLAX_DEBUG;         // 0=off, 1=grayscale height, 2=color-coded, 3=raw height, 4=heightmap coverage, 5=view direction, 6=sprite bounds, 7=radius zone

    // ===== VRRW Sky Effects =====
    public static final ModConfigSpec.BooleanValue ENABLE_PROCEDURAL_SUN;
    /**
     * Size defaults to 10, the lower bound of its 10 to 100 range, and intensity defaults to 1.0
     * within 0.5 to 2.0. The High preset sets size 30 and rays intensity 0.50.
     */
    public static final ModConfigSpec.DoubleValue SUN_SIZE;           // Sun size
    public static final ModConfigSpec.DoubleValue SUN_INTENSITY;      // Sun brightness
    public static final ModConfigSpec.BooleanValue ENABLE_SUN_RAYS;
    public static final ModConfigSpec.DoubleValue SUN_RAYS_INTENSITY;

    // ===== Lava Texture =====
    public static final ModConfigSpec.DoubleValue LAVA_FLOW_SPEED;        // Lava flow animation speed (0.1-3.0)
    /**
     * All lava entries are defined in the lava sub-table. Glow defaults to its upper bound 2.0,
     * and flow speed defaults to 0.42.
     */
    public static final ModConfigSpec.DoubleValue LAVA_GLOW_INTENSITY;    // Lava emission/glow (0.0-2.0)
    public static final ModConfigSpec.DoubleValue LAVA_CRUST_AMOUNT;      // Dark crust amount (0.0-1.0)
    public static final ModConfigSpec.DoubleValue LAVA_CRACK_WIDTH;       // Crack glow width (0.1-1.0)
    public static final ModConfigSpec.BooleanValue LAVA_EMBERS_ENABLED;   // Floating embers
    public static final ModConfigSpec.DoubleValue LAVA_EMBERS_INTENSITY;
    public static final ModConfigSpec.BooleanValue LAVA_SPARKS_ENABLED;   // Rising spark particles
    public static final ModConfigSpec.DoubleValue LAVA_SPARKS_INTENSITY;

    // ===== Sun Rays (Enhanced) =====
    public static final ModConfigSpec.DoubleValue SUN_RAYS_SIZE;           // Ray length/size (0.1-2.0)
    /**
     * These entries are defined in the lighting sub-table, while ENABLE_SUN_RAYS and
     * SUN_RAYS_INTENSITY live in sun. No preset writes any of them.
     */
    public static final ModConfigSpec.DoubleValue SUN_RAYS_DENSITY;        // Ray count/density (0.1-1.0)
    public static final ModConfigSpec.BooleanValue SUN_RAYS_BIOME_AWARE;   // Adjust for biome (desert = stronger)
    public static final ModConfigSpec.DoubleValue SUN_RAYS_DESERT_BOOST;   // Extra intensity in deserts
    public static final ModConfigSpec.BooleanValue SUN_RAYS_WEATHER_AWARE; // Reduce in rain/storms
    public static final ModConfigSpec.DoubleValue SUN_GLARE_INTENSITY;     // Sun bloom/glare when looking at sun
    public static final ModConfigSpec.DoubleValue SUN_GLARE_SIZE;          // Glare size (0.1-2.0)

    // ===== Light Shafts =====
    public static final ModConfigSpec.BooleanValue ENABLE_LIGHT_SHAFTS;
    /**
     * Defined in lighting. The intensity default is 0.0, the bottom of its range, while
     * ENABLE_LIGHT_SHAFTS defaults to true.
     */
    public static final ModConfigSpec.DoubleValue LIGHT_SHAFTS_INTENSITY;  // Overall intensity (0.0-1.0)
    public static final ModConfigSpec.DoubleValue LIGHT_SHAFTS_DENSITY;    // Ray count (0.1-1.0)
    public static final ModConfigSpec.DoubleValue LIGHT_SHAFTS_RADIUS;     // Cone width on ground (1.0-10.0 blocks)
    public static final ModConfigSpec.DoubleValue LIGHT_SHAFTS_LENGTH;     // Shaft length in blocks (10-80)
    public static final ModConfigSpec.IntValue LIGHT_SHAFTS_MAX_COUNT;     // Max shafts (4-32)
    public static final ModConfigSpec.BooleanValue LIGHT_SHAFTS_TERRAIN_OCCLUSION; // Block by terrain

    // ===== VRRW Water Wave System =====
    public static final ModConfigSpec.BooleanValue ENABLE_WATER_WAVES;
    /**
     * Speed and height default to their upper bounds, 3.0 and 2.0. Medium and High lower the
     * height to 0.30 and 0.50, and no preset touches the speed.
     */
    public static final ModConfigSpec.DoubleValue WATER_WAVE_SPEED;
    public static final ModConfigSpec.DoubleValue WATER_WAVE_HEIGHT;
    public static final ModConfigSpec.BooleanValue ENABLE_WATER_FOAM;
    public static final ModConfigSpec.IntValue WATER_FOAM_TYPE;  // 0=Blobs, 1=Waves
    public static final ModConfigSpec.DoubleValue WATER_FOAM_INTENSITY;  // 0.0-1.0 blending intensity
    public static final ModConfigSpec.DoubleValue WATER_FOAM_SCALE;  // 0.2-4.0 multi-scale
    public static final ModConfigSpec.DoubleValue WATER_FOAM_FREQUENCY;  // 0.1-3.0 foam appearance rate
    public static final ModConfigSpec.DoubleValue WATER_FOAM_DENSITY;  // 0.0-1.0 foam coverage
    /**
     * Range 1 to 4, default 1. The intensity and async entries for all four layers are defined
     * whatever this count is.
     */
    public static final ModConfigSpec.IntValue WATER_FOAM_LAYERS;  // 1-4 number of foam layers

    // Enhanced foam controls (multi-layer)
    public static final ModConfigSpec.DoubleValue WATER_FOAM_SPEED;  // Animation speed 0.0-3.0
    public static final ModConfigSpec.DoubleValue WATER_FOAM_EDGE_SHARPNESS;  // 0=soft, 1=sharp
    public static final ModConfigSpec.DoubleValue WATER_FOAM_LAYER1_INTENSITY;  // 0.0-1.0
    public static final ModConfigSpec.DoubleValue WATER_FOAM_LAYER2_INTENSITY;
    public static final ModConfigSpec.DoubleValue WATER_FOAM_LAYER3_INTENSITY;
    public static final ModConfigSpec.DoubleValue WATER_FOAM_LAYER4_INTENSITY;
    /**
     * Async offsets default to 0.83, 0.88, 0.22 and 0.89 and layer intensities to 0.79, 0.71, 0.83
     * and 0.71, all within 0.0 to 1.0.
     */
    public static final ModConfigSpec.DoubleValue WATER_FOAM_LAYER1_ASYNC;  // Async offset 0.0-1.0
    public static final ModConfigSpec.DoubleValue WATER_FOAM_LAYER2_ASYNC;
    public static final ModConfigSpec.DoubleValue WATER_FOAM_LAYER3_ASYNC;
    public static final ModConfigSpec.DoubleValue WATER_FOAM_LAYER4_ASYNC;

    /**
     * Range 0 to 3, default 1. Clarity defaults to 1.0, the top of its range.
     */
    public static final ModConfigSpec.IntValue WATER_COLOR_MODE;     // 0=VanillaBlue, 1=Clear, 2=Ocean, 3=Natural
    public static final ModConfigSpec.DoubleValue WATER_CLARITY;     // 0=murky, 1=clear
    public static final ModConfigSpec.BooleanValue ENABLE_WATER_REFLECTIONS;

    // ===== TAA (texture sharpening) =====
    public static final ModConfigSpec.BooleanValue ENABLE_TAA;
    /**
     * Both TAA entries are in the taa sub-table. Sharpness defaults to its maximum 1.0, and by its
     * own description 0 means off even while ENABLE_TAA is true.
     */
    public static final ModConfigSpec.DoubleValue TAA_SHARPNESS;     // 0.0=disabled, 0.1-1.0=sharpening

    // ===== PBR Metallic Effect =====
    public static final ModConfigSpec.BooleanValue ENABLE_PBR_METALLIC;
    public static final ModConfigSpec.IntValue PBR_METALLIC_COLOR;    // 0=Gold, 1=Silver, 2=Copper, 3=Bronze, 4=Iron
    public static final ModConfigSpec.DoubleValue PBR_METALLIC_INTENSITY;  // 0.0-1.0 blend strength
    public static final ModConfigSpec.DoubleValue PBR_METALLIC_BLOB_SCALE; // 0.1-2.0 blob size
    public static final ModConfigSpec.DoubleValue PBR_METALLIC_ANIMATION_SPEED; // 0.0-3.0 animation speed
    /**
     * A list entry rather than a scalar, so no safe reader or setter in this class accepts it.
     * Each default entry pairs a block id and an '@' with a run of '|'-separated fields whose
     * meaning is left to whatever parses them.
     */
    public static final ModConfigSpec.ConfigValue<java.util.List<? extends String>> PBR_METALLIC_BLOCKS;  // Blocks that get metallic effect

    // ===== PBR Glitter Mode =====
    public static final ModConfigSpec.BooleanValue ENABLE_PBR_GLITTER;
    public static final ModConfigSpec.DoubleValue PBR_GLITTER_INTENSITY;  // 0.0-2.0 glitter brightness
    public static final ModConfigSpec.DoubleValue PBR_GLITTER_SCALE;      // 0.1-3.0 particle size
    public static final ModConfigSpec.DoubleValue PBR_GLITTER_SPEED;      // 0.0-3.0 animation speed

    // ===== 5-Layer Pattern Overlay System =====
    public static final ModConfigSpec.BooleanValue PATTERN_L1_ENABLED;
    /**
     * Each of the five layers repeats the same five entries in the patternOverlay sub-table: a
     * flag, intensity 0.0 to 1.0, scale 0.1 to 4.0, blend 0 to 3 and a texture name.
     */
    public static final ModConfigSpec.DoubleValue PATTERN_L1_INTENSITY;   // 0.0-1.0
    public static final ModConfigSpec.DoubleValue PATTERN_L1_SCALE;       // 0.1-4.0
    public static final ModConfigSpec.IntValue PATTERN_L1_BLEND;          // 0=Overlay, 1=Multiply, 2=Add, 3=Subtract
    /**
     * Read with safeString and written with the string set overload. The spec accepts any string
     * for the texture name.
     */
    public static final ModConfigSpec.ConfigValue<String> PATTERN_L1_TEXTURE;

    public static final ModConfigSpec.BooleanValue PATTERN_L2_ENABLED;
    public static final ModConfigSpec.DoubleValue PATTERN_L2_INTENSITY;
    public static final ModConfigSpec.DoubleValue PATTERN_L2_SCALE;
    public static final ModConfigSpec.IntValue PATTERN_L2_BLEND;
    public static final ModConfigSpec.ConfigValue<String> PATTERN_L2_TEXTURE;

    public static final ModConfigSpec.BooleanValue PATTERN_L3_ENABLED;
    public static final ModConfigSpec.DoubleValue PATTERN_L3_INTENSITY;
    public static final ModConfigSpec.DoubleValue PATTERN_L3_SCALE;
    public static final ModConfigSpec.IntValue PATTERN_L3_BLEND;
    public static final ModConfigSpec.ConfigValue<String> PATTERN_L3_TEXTURE;

    public static final ModConfigSpec.BooleanValue PATTERN_L4_ENABLED;
    public static final ModConfigSpec.DoubleValue PATTERN_L4_INTENSITY;
    public static final ModConfigSpec.DoubleValue PATTERN_L4_SCALE;
    public static final ModConfigSpec.IntValue PATTERN_L4_BLEND;
    public static final ModConfigSpec.ConfigValue<String> PATTERN_L4_TEXTURE;

    public static final ModConfigSpec.BooleanValue PATTERN_L5_ENABLED;
    public static final ModConfigSpec.DoubleValue PATTERN_L5_INTENSITY;
    public static final ModConfigSpec.DoubleValue PATTERN_L5_SCALE;
    public static final ModConfigSpec.IntValue PATTERN_L5_BLEND;
    public static final ModConfigSpec.ConfigValue<String> PATTERN_L5_TEXTURE;

    // ===== Custom Crosshair =====
    public static final ModConfigSpec.BooleanValue ENABLE_CUSTOM_CROSSHAIR;
    /**
     * Type defaults to 2 and colour to 1. The outline colour is an index in the same 0 to 5 range,
     * default 0.
     */
    public static final ModConfigSpec.IntValue CROSSHAIR_TYPE;        // 0=Cross, 1=X, 2=Dot, 3=Circle, 4=CircleX
    public static final ModConfigSpec.DoubleValue CROSSHAIR_SIZE;     // Size in pixels
    public static final ModConfigSpec.DoubleValue CROSSHAIR_THICKNESS;// Line thickness
    public static final ModConfigSpec.DoubleValue CROSSHAIR_GAP;      // Gap in center (0 = no gap)
    public static final ModConfigSpec.IntValue CROSSHAIR_COLOR;       // 0=White, 1=Green, 2=Red, 3=Cyan, 4=Yellow, 5=Magenta
    public static final ModConfigSpec.IntValue CROSSHAIR_OUTLINE_COLOR;
    public static final ModConfigSpec.BooleanValue CROSSHAIR_OUTLINE; // Enable outline

    // ===== Blob Shadows =====
    public static final ModConfigSpec.BooleanValue ENABLE_BLOB_SHADOWS;
    public static final ModConfigSpec.BooleanValue ENABLE_TREE_SHADOWS;
    public static final ModConfigSpec.BooleanValue ENABLE_BLOCK_SHADOWS;
    public static final ModConfigSpec.BooleanValue ENABLE_ENTITY_SHADOWS;
    /**
     * Intensity defaults to the full 1.0. The blob master switch and the tree and block switches
     * default to false, entity shadows to true, and all of them sit in the shadows sub-table.
     */
    public static final ModConfigSpec.DoubleValue SHADOW_INTENSITY;      // 0.0-1.0 (darkness)
    public static final ModConfigSpec.DoubleValue TREE_SHADOW_SIZE;      // Size multiplier
    public static final ModConfigSpec.DoubleValue BLOCK_SHADOW_SIZE;     // Size multiplier
    public static final ModConfigSpec.DoubleValue SHADOW_OFFSET_SCALE;   // How far shadows move with sun
    public static final ModConfigSpec.BooleanValue ENABLE_SHADOW_SUN_MOVEMENT;  // Move with sun

    // ===== Object Darkening (shadow on objects) =====
    public static final ModConfigSpec.BooleanValue ENABLE_OBJECT_DARKENING;
    /**
     * Object darkening is defined in the shadows sub-table, with a default strength of 0.07.
     */
    public static final ModConfigSpec.DoubleValue OBJECT_DARKENING_STRENGTH;  // 0.0-1.0

    // ===== Shadow Rendering Radius (FPS optimization) =====
    public static final ModConfigSpec.IntValue SHADOW_MAX_DISTANCE;  // Max render distance for shadows (default 16, 256 = view distance)
    
    // ===== VRRW Clouds =====
    public static final ModConfigSpec.BooleanValue ENABLE_CLOUDS;           // Enable VRRW custom clouds
    /**
     * Amount 20 to 200, default 50; height 100 to 300 blocks, default 192. The High preset forces
     * weather awareness on and leaves the other cloud entries unchanged.
     */
    public static final ModConfigSpec.IntValue CLOUD_AMOUNT;                 // Number of cloud instances
    public static final ModConfigSpec.DoubleValue CLOUD_SPEED;               // Movement speed multiplier
    public static final ModConfigSpec.DoubleValue CLOUD_HEIGHT;              // Height above player (blocks)
    public static final ModConfigSpec.DoubleValue CLOUD_SCALE;               // Size scale
    public static final ModConfigSpec.DoubleValue CLOUD_OPACITY;             // Cloud opacity (0.2-1.0)
    public static final ModConfigSpec.BooleanValue CLOUD_WEATHER_AWARE;      // React to weather (faster in storms)
    public static final ModConfigSpec.DoubleValue CLOUD_STORM_SPEED_MULT;    // Speed multiplier during storms
    public static final ModConfigSpec.DoubleValue CLOUD_STORM_DARKNESS;      // How dark during storms (0=none, 1=very dark)
    public static final ModConfigSpec.IntValue CLOUD_QUALITY;                // 0=Low, 1=Medium, 2=High, 3=Ultra

    // ===== Volumetric Effects =====
    // Fire
    public static final ModConfigSpec.BooleanValue ENABLE_VOLUMETRIC_FIRE;
    /**
     * Quality 0 to 8, default 5. Bridging 0 to 2 defaults to 2, the widest gap listed.
     */
    public static final ModConfigSpec.IntValue FIRE_QUALITY;              // 0=Minimal, 1-2=Low, 3-4=Medium, 5-6=High, 7-8=Ultra
    public static final ModConfigSpec.IntValue FIRE_CLUSTER_BRIDGING;     // 0=Off(normal), 1=bridge 1-block gaps, 2=bridge 2-block gaps
    public static final ModConfigSpec.DoubleValue FIRE_INTENSITY;         // Fire brightness/glow intensity
    public static final ModConfigSpec.DoubleValue FIRE_HEIGHT;            // Flame height multiplier
    public static final ModConfigSpec.DoubleValue FIRE_THICKNESS;         // Flame spike thickness
    public static final ModConfigSpec.DoubleValue FIRE_EMISSION;          // Emission/glow strength
    public static final ModConfigSpec.BooleanValue FIRE_DITHER_ALPHA;     // Dithered alpha (VR-friendly)
    /**
     * Range 8 to 64 blocks, with the default 64 at the top.
     */
    public static final ModConfigSpec.IntValue FIRE_ANIM_DISTANCE;        // Fire is static beyond this distance
    public static final ModConfigSpec.DoubleValue FIRE_FLICKER_SPEED;     // Flame dance speed (0.3-3.0)
    public static final ModConfigSpec.IntValue FIRE_SPIKE_COUNT;          // Number of flame spikes (3-16)
    public static final ModConfigSpec.DoubleValue FIRE_ANIM_SPEED;        // Animation/dance speed multiplier
    public static final ModConfigSpec.DoubleValue FIRE_EMBER_SPEED;       // Ember rise speed multiplier
    public static final ModConfigSpec.IntValue FIRE_EMBER_COUNT;          // Number of embers per cluster (0 = off)

    // Smoke
    public static final ModConfigSpec.BooleanValue ENABLE_VOLUMETRIC_SMOKE;
    /**
     * Intensity, rise speed and spread default to their upper bounds 1.0, 3.0 and 2.0. Max height
     * allows 0 to 100 blocks but defaults to 4.0.
     */
    public static final ModConfigSpec.DoubleValue SMOKE_INTENSITY;        // Smoke opacity
    public static final ModConfigSpec.DoubleValue SMOKE_RISE_SPEED;       // How fast smoke rises
    public static final ModConfigSpec.DoubleValue SMOKE_SPREAD;           // How much smoke spreads
    public static final ModConfigSpec.DoubleValue SMOKE_MAX_HEIGHT;       // Maximum smoke height

    // Explosions
    public static final ModConfigSpec.BooleanValue ENABLE_VOLUMETRIC_EXPLOSIONS;
    /**
     * Intensity defaults to its upper bound 2.0. Size runs 0.5 to 3.0 with default 1.31.
     */
    public static final ModConfigSpec.DoubleValue EXPLOSION_INTENSITY;    // Explosion brightness
    public static final ModConfigSpec.DoubleValue EXPLOSION_SIZE;         // Explosion size multiplier

    // Performance
    public static final ModConfigSpec.IntValue EFFECTS_MAX_DISTANCE;      // Max distance for volumetric effects

    // ===== Cluster-Based Volumetric Cobweb System =====
    public static final ModConfigSpec.BooleanValue ENABLE_CLUSTER_WEBS;   // Enable cluster web rendering
    /**
     * Quality 0 to 2 defaults to 2, and strand thickness defaults to its lower bound 0.005.
     */
    public static final ModConfigSpec.IntValue WEB_QUALITY;               // 0=Low, 1=Medium, 2=High
    public static final ModConfigSpec.DoubleValue WEB_STRAND_THICKNESS;   // SDF strand thickness (0.005-0.1)
    public static final ModConfigSpec.DoubleValue WEB_VARIETY;            // Pattern variety (0=uniform, 1=chaos)
    public static final ModConfigSpec.IntValue WEB_VOLUMETRIC_LAYERS;     // Depth layers (1-3)
    public static final ModConfigSpec.IntValue WEB_SWAY;                 // Sway: 0=Off, 1=Low, 2=High
    /**
     * Fade start is 8 to 64 with default 64, and fade end is 16 to 128 with default 128. Both are
     * in blocks, in the cobwebs sub-table.
     */
    public static final ModConfigSpec.IntValue WEB_FADE_START;            // Fade start distance
    public static final ModConfigSpec.IntValue WEB_FADE_END;              // Fade end distance
    public static final ModConfigSpec.BooleanValue WEB_DITHERED_ALPHA;    // Dither alpha (VR-friendly) vs transparency
    public static final ModConfigSpec.IntValue WEB_RADIAL_COUNT;          // Number of radial strands (8-24)
    public static final ModConfigSpec.DoubleValue WEB_SPIRAL_DENSITY;     // Spiral/capture thread density (0.3-2.0)

    // ===== Performance Presets =====
    public static final ModConfigSpec.IntValue GRAPHICS_PRESET;           // 0=Low, 1=Medium, 2=High, 3=Custom

    static {
        // Opens the outer table in which every later section is nested. Its matching pop is the
        // last one before build, so each water entry, for example, ends up at a path such as
        // vrrw_instancing.water.waveSpeed.
        BUILDER.push("vrrw_instancing");

        // Default false. Each of the three presets sets it to true, so applying any preset other
        // than Custom turns it on.
        ENABLE_INSTANCING = BUILDER.comment(
                "Master switch: enable instancing at all"
        ).define("enableInstancing", false);

        ENABLE_OBJ_INSTANCING = BUILDER.comment(
                "Use OBJ meshes for instancing (auto-detects blocks with normal maps)"
        ).define("enableOBJInstancing", false);

        ENABLE_UV_TABLE = BUILDER.comment(
                "Use UV-Table + SpriteID per instance"
        ).define("enableUVTable", true);

        ENABLE_LAMBERT = BUILDER.comment(
                "Lambert lighting term"
        ).define("enableLambert", true);

        ENABLE_SPECULAR = BUILDER.comment(
                "Add simple Phong specular"
        ).define("enableSpecular", true);

        ENABLE_PERSISTENT_BUFFERS = BUILDER.comment(
                "Persistent mapped instance buffers (GL4.4)"
        ).define("enablePersistentBuffers", true);

        ENABLE_MDI = BUILDER.comment(
                "Use Multi-Draw Indirect when available"
        ).define("enableMDI", true);

        ENABLE_FRUSTUM_CULL = BUILDER.comment(
                "CPU frustum culling by section"
        ).define("enableFrustumCulling", true);

        ENABLE_OCCLUSION = BUILDER.comment(
                "Occlusion culling by section"
        ).define("enableOcclusionCulling", true);

        ENABLE_MESH_LOD = BUILDER.comment(
                "Use mesh LODs per distance band"
        ).define("enableMeshLOD", true);

        ENABLE_TEXTURE_LOD = BUILDER.comment(
                "Use texture LOD sprites per distance band"
        ).define("enableTextureLOD", true);

        ENABLE_PASS_SEPARATION = BUILDER.comment(
                "Separate render passes"
        ).define("enablePassSeparation", true);

        // No preset writes this entry, so it keeps its default true unless changed some other way.
        ENABLE_VANILLA_SUPPRESSION = BUILDER.comment(
                "Suppress vanilla quads for instanced blocks (MUST be true when instancing is enabled!)"
        ).define("enableVanillaSuppression", true);

        ENABLE_STATE_TRANSFORM = BUILDER.comment(
                "Apply per-block state transform"
        ).define("enablePerBlockTransform", true);

        ENABLE_TRANSLUCENT_SORT = BUILDER.comment(
                "Sort translucent back-to-front"
        ).define("enableTranslucentSorting", true);

        ENABLE_CUTOUT_ALPHA_TEST = BUILDER.comment(
                "Enable alpha cutoff discard in cutout pass"
        ).define("enableCutoutAlphaTest", true);

        ENABLE_SECTION_DISTANCE_CAP = BUILDER.comment(
                "Skip sections farther than max distance"
        ).define("enableSectionDistanceCap", true);
        // These keys carry no section push of their own, so they sit directly in vrrw_instancing.
        MAX_SECTION_DISTANCE_BLOCKS = BUILDER.comment(
                "Max distance in blocks"
        ).defineInRange("maxSectionDistanceBlocks", 64, 0, 4096);

        // Range 30 to 10000 frames, default 360. Unlike most integer entries here, zero is not
        // accepted.
        QUERY_EVICT_AFTER_FRAMES = BUILDER.comment(
                "Evict occlusion queries after N frames"
        ).defineInRange("queryEvictAfterFrames", 360, 30, 10000);

        // Zero frames is accepted, and the default is 12.
        OCCLUSION_VIS_HYSTERESIS_FRAMES = BUILDER.comment(
                "Hysteresis frames for occlusion"
        ).defineInRange("occlusionVisHysteresisFrames", 12, 0, 1000);

        // velocityCone, coneFront and coneSide are plain keys in the outer table, unlike the
        // dotted occlusion keys that follow.
        ENABLE_VELOCITY_CONE = BUILDER.comment(
                "Use velocity cone distance caps"
        ).define("velocityCone", true);
        VELOCITY_CONE_FRONT_CAP = BUILDER.comment(
                "Front cap (blocks)"
        ).defineInRange("coneFront", 384, 64, 1024);
        VELOCITY_CONE_SIDE_CAP = BUILDER.comment(
                "Side/back cap (blocks)"
        ).defineInRange("coneSide", 160, 32, 512);

        ENABLE_SPEED_AWARE_LOD = BUILDER.comment(
                "Adapt LOD to camera speed"
        ).define("speedAwareLod", true);
        LOD_SPEED_SCALE_MIN = BUILDER.comment(
                "LOD scale min"
        ).defineInRange("lodScaleMin", 0.85, 0.5, 1.0);
        LOD_SPEED_SCALE_MAX = BUILDER.comment(
                "LOD scale max"
        ).defineInRange("lodScaleMax", 1.70, 1.0, 2.5);

        // The builder splits the dotted names into a path, so these three entries land in an
        // occlusion sub-table of vrrw_instancing without a push. The tables, translucent and fps
        // keys below follow the same pattern.
        OCCLUSION_NEW_PER_FRAME = BUILDER.comment(
                "Max new occlusion queries per frame"
        ).defineInRange("occlusion.newPerFrame", 64, 0, 4096);
        OCCLUSION_POLL_PER_FRAME = BUILDER.comment(
                "Max occlusion results polled per frame"
        ).defineInRange("occlusion.pollPerFrame", 128, 0, 8192);
        SPEED_DISABLE_OCCLUSION = BUILDER.comment(
                "Disable occlusion above this camera speed"
        ).defineInRange("occlusion.disableAboveSpeed", 0.25, 0.0, 10.0);

        TABLE_CACHE_CAP = BUILDER.comment(
                "UV/Material table cache capacity"
        ).defineInRange("tables.cacheCap", 256, 32, 4096);
        TABLE_BUILD_MIN_INTERVAL_MS = BUILDER.comment(
                "Min interval between new table builds (ms)"
        ).defineInRange("tables.minIntervalMs", 200, 0, 10000);

        TRANSLUCENT_SORT_LIMIT = BUILDER.comment(
                "Max translucent instances to sort"
        ).defineInRange("translucent.sortLimit", 2000, 0, 200000);
        TRANSLUCENT_SORT_SPEED_MAX = BUILDER.comment(
                "Sort translucent only below this speed"
        ).defineInRange("translucent.sortBelowSpeed", 0.12, 0.0, 10.0);

        // Frame-time target from 8 to 100 ms, default 16, stored as fps.targetMs.
        FPS_TARGET_MS = BUILDER.comment(
                "Target frametime (ms)"
        ).defineInRange("fps.targetMs", 16, 8, 100);

        ENABLE_SOLID_PREPASS = BUILDER.comment(
                "Enable solid depth-only prepass"
        ).define("enableSolidPrepass", false);

        LOD_T1 = BUILDER.comment(
                "LOD threshold 1 (NEAR->MID) in blocks"
        ).defineInRange("lodT1", 16.0, 8.0, 512.0);
        LOD_T2 = BUILDER.comment(
                "LOD threshold 2 (MID->FAR) in blocks"
        ).defineInRange("lodT2", 32.0, 16.0, 768.0);
        LOD_T3 = BUILDER.comment(
                "LOD threshold 3 (FAR->ULTRA) in blocks"
        ).defineInRange("lodT3", 48.0, 24.0, 1024.0);

        ENABLE_DENSITY_CULL = BUILDER.comment(
                "Enable distance-based density culling (skip some blocks at distance)"
        ).define("enableDensityCull", true);
        DENSITY_CULL_NEAR = BUILDER.comment(
                "Cull chance for NEAR band (0.0 = show all, 1.0 = hide all)"
        ).defineInRange("densityCullNear", 0.0, 0.0, 1.0);
        DENSITY_CULL_MID = BUILDER.comment(
                "Cull chance for MID band"
        ).defineInRange("densityCullMid", 0.15, 0.0, 1.0);
        DENSITY_CULL_FAR = BUILDER.comment(
                "Cull chance for FAR band"
        ).defineInRange("densityCullFar", 0.35, 0.0, 1.0);
        DENSITY_CULL_ULTRA = BUILDER.comment(
                "Cull chance for ULTRA band"
        ).defineInRange("densityCullUltra", 0.50, 0.0, 1.0);

        // Tree impostors section
        BUILDER.push("impostors");
        // Defined inside impostors, which is pushed just above. Tree impostors default to off.
        ENABLE_TREE_IMPOSTORS = BUILDER.comment(
                "Enable billboard impostors for distant trees (better performance)"
        ).define("enableTreeImpostors", false);
        IMPOSTOR_START_DISTANCE = BUILDER.comment(
                "Distance in blocks where trees switch to impostor billboards (8-128)"
        ).defineInRange("impostorStartDistance", 8, 8, 128);
        IMPOSTOR_ATLAS_SIZE = BUILDER.comment(
                "Impostor atlas texture size (256, 512, 1024)"
        ).defineInRange("impostorAtlasSize", 512, 256, 1024);
        IMPOSTOR_VIEW_COUNT = BUILDER.comment(
                "Number of view angles per tree (4, 8, or 16)"
        ).defineInRange("impostorViewCount", 8, 4, 16);
        IMPOSTOR_SCALE = BUILDER.comment(
                "Impostor billboard size multiplier"
        ).defineInRange("impostorScale", 1.0, 0.5, 2.0);
        // Closes impostors so that the parallax push after it is again a direct child of
        // vrrw_instancing. Each later section is paired the same way; an unmatched push would nest
        // every following section one level deeper.
        BUILDER.pop();

        // ===== VRRW Parallax Mapping section =====
        BUILDER.push("parallax");
        ENABLE_PARALLAX = BUILDER.comment(
                "Enable parallax mapping using grayscale heightmaps (*_h.png)"
        ).define("enableParallax", true);
        // The default 5.0 is the upper bound of the 0.0 to 5.0 range. The High preset replaces it
        // with 0.08 and the radius with 16.0, while Low and Medium only switch parallax off.
        PARALLAX_SCALE = BUILDER.comment(
                "Parallax depth multiplier (0.0 = off, 0.1 = subtle, 0.5 = medium, 2.0+ = deep)"
        ).defineInRange("parallaxScale", 5.0, 0.0, 5.0);
        PARALLAX_RADIUS = BUILDER.comment(
                "Radius in blocks around player where parallax is active (0 = disabled, 8-16 recommended)"
        ).defineInRange("parallaxRadius", 6.33, 0.0, 64.0);
        // The range 0 to 7 matches the eight listed modes, and the default is 0.
        PARALLAX_DEBUG = BUILDER.comment(
                "Debug: 0=off, 1=height gray, 2=height color, 3=raw height, 4=heightmap, 5=viewDir, 6=sprite bounds, 7=radius zone (green=active)"
        ).defineInRange("parallaxDebug", 0, 0, 7);
        BUILDER.pop();

        // ===== VRRW Sky Effects section =====
        BUILDER.push("sun");
        // The sun sub-table holds only these five entries. The enhanced ray and glare entries are
        // defined later, under lighting.
        ENABLE_PROCEDURAL_SUN = BUILDER.comment(
                "Enable custom procedural sun rendering"
        ).define("enableProceduralSun", true);
        SUN_SIZE = BUILDER.comment(
                "Sun size (10-100)"
        ).defineInRange("sunSize", 10.0, 10.0, 100.0);
        SUN_INTENSITY = BUILDER.comment(
                "Sun brightness (0.5-2.0)"
        ).defineInRange("sunIntensity", 1.0, 0.5, 2.0);
        ENABLE_SUN_RAYS = BUILDER.comment(
                "Enable sun rays/god rays effect"
        ).define("enableSunRays", true);
        SUN_RAYS_INTENSITY = BUILDER.comment(
                "Sun rays intensity"
        ).defineInRange("sunRaysIntensity", 1.0, 0.0, 1.0);
        BUILDER.pop();

        // Water Wave Shader section
        BUILDER.push("water");
        // Everything from here to the next pop is stored under vrrw_instancing.water, with short
        // keys such as waveSpeed and enableFoam.
        ENABLE_WATER_WAVES = BUILDER.comment(
                "Enable water wave shader"
        ).define("enableWaterWaves", true);
        WATER_WAVE_SPEED = BUILDER.comment(
                "Wave animation speed"
        ).defineInRange("waveSpeed", 3.0, 0.0, 3.0);
        WATER_WAVE_HEIGHT = BUILDER.comment(
                "Wave height/amplitude"
        ).defineInRange("waveHeight", 2.0, 0.0, 2.0);
        ENABLE_WATER_FOAM = BUILDER.comment(
                "Enable foam at shore edges"
        ).define("enableFoam", true);
        WATER_FOAM_TYPE = BUILDER.comment(
                "Foam type: 0=Blobs, 1=Waves"
        ).defineInRange("foamType", 1, 0, 1);
        WATER_FOAM_INTENSITY = BUILDER.comment(
                "Foam visibility (0.0-1.0)"
        ).defineInRange("foamIntensity", 0.11, 0.0, 1.0);
        WATER_FOAM_SCALE = BUILDER.comment(
                "Foam blob size (smaller = larger blobs)"
        ).defineInRange("foamScale", 2.67, 0.2, 4.0);
        WATER_FOAM_FREQUENCY = BUILDER.comment(
                "How often foam appears (higher = more frequent)"
        ).defineInRange("foamFrequency", 2.6, 0.1, 3.0);
        WATER_FOAM_DENSITY = BUILDER.comment(
                "Foam density/coverage (0.0-1.0)"
        ).defineInRange("foamDensity", 0.99, 0.0, 1.0);
        WATER_FOAM_LAYERS = BUILDER.comment(
                "Number of foam layers (1-4)"
        ).defineInRange("foamLayers", 1, 1, 4);
        WATER_FOAM_SPEED = BUILDER.comment(
                "Foam animation speed"
        ).defineInRange("foamSpeed", 3.0, 0.0, 3.0);
        WATER_FOAM_EDGE_SHARPNESS = BUILDER.comment(
                "Foam edge sharpness (0 = soft, 1 = sharp)"
        ).defineInRange("foamEdgeSharpness", 1.0, 0.0, 1.0);
        WATER_FOAM_LAYER1_INTENSITY = BUILDER.comment(
                "Layer 1 intensity (0=off, 1=full)"
        ).defineInRange("foamLayer1Intensity", 0.79, 0.0, 1.0);
        WATER_FOAM_LAYER2_INTENSITY = BUILDER.comment(
                "Layer 2 intensity"
        ).defineInRange("foamLayer2Intensity", 0.71, 0.0, 1.0);
        WATER_FOAM_LAYER3_INTENSITY = BUILDER.comment(
                "Layer 3 intensity"
        ).defineInRange("foamLayer3Intensity", 0.83, 0.0, 1.0);
        WATER_FOAM_LAYER4_INTENSITY = BUILDER.comment(
                "Layer 4 intensity"
        ).defineInRange("foamLayer4Intensity", 0.71, 0.0, 1.0);
        WATER_FOAM_LAYER1_ASYNC = BUILDER.comment(
                "Layer 1 async offset (0-1)"
        ).defineInRange("foamLayer1Async", 0.83, 0.0, 1.0);
        WATER_FOAM_LAYER2_ASYNC = BUILDER.comment(
                "Layer 2 async offset"
        ).defineInRange("foamLayer2Async", 0.88, 0.0, 1.0);
        WATER_FOAM_LAYER3_ASYNC = BUILDER.comment(
                "Layer 3 async offset"
        ).defineInRange("foamLayer3Async", 0.22, 0.0, 1.0);
        WATER_FOAM_LAYER4_ASYNC = BUILDER.comment(
                "Layer 4 async offset"
        ).defineInRange("foamLayer4Async", 0.89, 0.0, 1.0);
        // Mode 0 to 3 with default 1. None of the presets writes colour mode or clarity.
        WATER_COLOR_MODE = BUILDER.comment(
                "Water color: 0=Vanilla Blue, 1=Clear, 2=Ocean, 3=Natural"
        ).defineInRange("waterColorMode", 1, 0, 3);
        WATER_CLARITY = BUILDER.comment(
                "Water clarity (0=murky, 1=crystal clear)"
        ).defineInRange("waterClarity", 1.0, 0.0, 1.0);
        ENABLE_WATER_REFLECTIONS = BUILDER.comment(
                "Enable water reflections"
        ).define("enableReflections", true);
        BUILDER.pop();

        // ===== TAA Section =====
        BUILDER.push("taa");
        // Defaults to true, with sharpness at its maximum 1.0.
        ENABLE_TAA = BUILDER.comment(
                "Enable texture sharpening for high-res OBJ textures"
        ).define("enableTaa", true);
        TAA_SHARPNESS = BUILDER.comment(
                "Sharpening strength: 0=off, 0.1-1.0=sharpen"
        ).defineInRange("sharpness", 1.0, 0.0, 1.0);
        BUILDER.pop();

        // ===== PBR Metallic Effect Section =====
        BUILDER.push("pbrMetallic");
        // The metallic and glitter entries share the pbrMetallic sub-table, because the pop comes
        // only after the glitter defines.
        ENABLE_PBR_METALLIC = BUILDER.comment(
                "Enable procedural metallic blob effect"
        ).define("enablePbrMetallic", true);
        PBR_METALLIC_COLOR = BUILDER.comment(
                "Metallic color: 0=Gold, 1=Silver, 2=Copper, 3=Bronze, 4=Iron"
        ).defineInRange("metallicColor", 0, 0, 4);
        PBR_METALLIC_INTENSITY = BUILDER.comment(
                "Effect intensity (0.0-1.0)"
        ).defineInRange("metallicIntensity", 0.33, 0.0, 1.0);
        PBR_METALLIC_BLOB_SCALE = BUILDER.comment(
                "Blob pattern scale (smaller = larger blobs)"
        ).defineInRange("blobScale", 2.00, 0.1, 2.0);
        PBR_METALLIC_ANIMATION_SPEED = BUILDER.comment(
                "Animation speed"
        ).defineInRange("animSpeed", 3.0, 0.0, 3.0);
        // defineListAllowEmpty accepts an empty list. The supplier gives an empty string for a new
        // element, and the validator accepts any String element. The seven default entries are
        // kept as written, and nothing here interprets their fields after '@'.
        PBR_METALLIC_BLOCKS = BUILDER.comment(
                "List of block IDs that receive the metallic effect (e.g. minecraft:gold_block)"
        ).defineListAllowEmpty("metallicBlocks",
                java.util.List.of(
                        "minecraft:acacia_planks@2|2|4|0.35051546|1.0|1.4515463|2.0|1.0|1.0|0",
                        "minecraft:acacia_fence@2|0|0|2.0|1.0|0.5|1.0|1.0|1.0|0",
                        "minecraft:glowstone@2|1|0|0.10309278|2.1494846|1.2164948|1.113402|1.0|1.0|7",
                        "minecraft:nether_portal@2|1|7|2.0|1.0|0.5|1.0|1.0|1.0|0",
                        "minecraft:obsidian@1|0|6|1.7525773|1.0|0.5|0.20618556|1.0|3.0|2",
                        "vrrw_trees_and_landscape:portal_1@1|1|0|1.5876288|1.0|0.5|1.0|1.0|1.0|0",
                        "minecraft:gold_block@1|2|0|0.15463917|1.0|0.5|1.0|1.0|1.0|0"
                ),
                () -> "", o -> o instanceof String);

        // Glitter mode sub-section
        ENABLE_PBR_GLITTER = BUILDER.comment(
                "Enable glitter mode: applies effect to matching color fragments for sparkle"
        ).define("enableGlitter", true);
        PBR_GLITTER_INTENSITY = BUILDER.comment(
                "Glitter effect intensity"
        ).defineInRange("glitterIntensity", 1.17, 0.0, 2.0);
        PBR_GLITTER_SCALE = BUILDER.comment(
                "Glitter particle size (higher = larger particles)"
        ).defineInRange("glitterScale", 3.00, 0.1, 3.0);
        PBR_GLITTER_SPEED = BUILDER.comment(
                "Glitter animation speed"
        ).defineInRange("glitterSpeed", 2.55, 0.0, 3.0);
        BUILDER.pop();

        // ===== Pattern Overlay System =====
        BUILDER.push("patternOverlay");
        BUILDER.comment("5 optional pattern overlay layers. Patterns are loaded from textures/patterns/");

        // Layer 1
        PATTERN_L1_ENABLED = BUILDER.comment("Enable pattern layer 1").define("layer1Enabled", true);
        // Layers 1 and 4 default to blend 0, and layers 2, 3 and 5 to blend 1. Scales default
        // between 2.76 and 4.00, the top of their 0.1 to 4.0 range.
        PATTERN_L1_INTENSITY = BUILDER.comment("Layer 1 intensity (0.0-1.0)").defineInRange("layer1Intensity", 0.47, 0.0, 1.0);
        PATTERN_L1_SCALE = BUILDER.comment("Layer 1 scale").defineInRange("layer1Scale", 3.96, 0.1, 4.0);
        PATTERN_L1_BLEND = BUILDER.comment("Layer 1 blend mode: 0=Overlay, 1=Multiply, 2=Add, 3=Subtract").defineInRange("layer1Blend", 0, 0, 3);
        PATTERN_L1_TEXTURE = BUILDER.comment("Layer 1 texture name").define("layer1Texture", "sparkle_fine");

        // Layer 2
        PATTERN_L2_ENABLED = BUILDER.comment("Enable pattern layer 2").define("layer2Enabled", true);
        PATTERN_L2_INTENSITY = BUILDER.comment("Layer 2 intensity").defineInRange("layer2Intensity", 1.00, 0.0, 1.0);
        PATTERN_L2_SCALE = BUILDER.comment("Layer 2 scale").defineInRange("layer2Scale", 3.93, 0.1, 4.0);
        PATTERN_L2_BLEND = BUILDER.comment("Layer 2 blend mode").defineInRange("layer2Blend", 1, 0, 3);
        PATTERN_L2_TEXTURE = BUILDER.comment("Layer 2 texture name").define("layer2Texture", "sparkle_rainbow");

        // Layer 3
        PATTERN_L3_ENABLED = BUILDER.comment("Enable pattern layer 3").define("layer3Enabled", true);
        PATTERN_L3_INTENSITY = BUILDER.comment("Layer 3 intensity").defineInRange("layer3Intensity", 0.99, 0.0, 1.0);
        PATTERN_L3_SCALE = BUILDER.comment("Layer 3 scale").defineInRange("layer3Scale", 4.00, 0.1, 4.0);
        PATTERN_L3_BLEND = BUILDER.comment("Layer 3 blend mode").defineInRange("layer3Blend", 1, 0, 3);
        PATTERN_L3_TEXTURE = BUILDER.comment("Layer 3 texture name").define("layer3Texture", "sparkle_fine");

        // Layer 4
        PATTERN_L4_ENABLED = BUILDER.comment("Enable pattern layer 4").define("layer4Enabled", true);
        PATTERN_L4_INTENSITY = BUILDER.comment("Layer 4 intensity").defineInRange("layer4Intensity", 0.88, 0.0, 1.0);
        PATTERN_L4_SCALE = BUILDER.comment("Layer 4 scale").defineInRange("layer4Scale", 3.63, 0.1, 4.0);
        PATTERN_L4_BLEND = BUILDER.comment("Layer 4 blend mode").defineInRange("layer4Blend", 0, 0, 3);
        PATTERN_L4_TEXTURE = BUILDER.comment("Layer 4 texture name").define("layer4Texture", "sparkle_glitter");

        // Layer 5
        PATTERN_L5_ENABLED = BUILDER.comment("Enable pattern layer 5").define("layer5Enabled", true);
        PATTERN_L5_INTENSITY = BUILDER.comment("Layer 5 intensity").defineInRange("layer5Intensity", 0.73, 0.0, 1.0);
        PATTERN_L5_SCALE = BUILDER.comment("Layer 5 scale").defineInRange("layer5Scale", 2.76, 0.1, 4.0);
        PATTERN_L5_BLEND = BUILDER.comment("Layer 5 blend mode").defineInRange("layer5Blend", 1, 0, 3);
        PATTERN_L5_TEXTURE = BUILDER.comment("Layer 5 texture name").define("layer5Texture", "sparkle_stars");
        BUILDER.pop();

        // ===== Custom Crosshair Section =====
        BUILDER.push("crosshair");
        ENABLE_CUSTOM_CROSSHAIR = BUILDER.comment(
                "Enable custom crosshair (disables vanilla crosshair)"
        ).define("enableCustomCrosshair", true);
        CROSSHAIR_TYPE = BUILDER.comment(
                "Crosshair type: 0=Cross(+), 1=X, 2=Dot, 3=Circle, 4=Circle with X"
        ).defineInRange("crosshairType", 2, 0, 4);
        CROSSHAIR_SIZE = BUILDER.comment(
                "Crosshair size in pixels (4-32)"
        ).defineInRange("crosshairSize", 7.79, 4.0, 32.0);
        CROSSHAIR_THICKNESS = BUILDER.comment(
                "Line thickness in pixels (1-4)"
        ).defineInRange("crosshairThickness", 1.03, 1.0, 4.0);
        // Gap defaults to 8.0, the top of its 0 to 8 range. Size runs 4 to 32 with default 7.79,
        // and thickness runs 1 to 4 with default 1.03.
        CROSSHAIR_GAP = BUILDER.comment(
                "Gap in center (0-8)"
        ).defineInRange("crosshairGap", 8.0, 0.0, 8.0);
        CROSSHAIR_COLOR = BUILDER.comment(
                "Crosshair color: 0=White, 1=Green, 2=Red, 3=Cyan, 4=Yellow, 5=Magenta"
        ).defineInRange("crosshairColor", 1, 0, 5);
        CROSSHAIR_OUTLINE_COLOR = BUILDER.comment(
                "Outline color (black by default)"
        ).defineInRange("outlineColor", 0, 0, 5);
        CROSSHAIR_OUTLINE = BUILDER.comment(
                "Enable outline for better visibility"
        ).define("enableOutline", true);
        BUILDER.pop();

        // ===== Blob Shadows Section =====
        BUILDER.push("shadows");
        ENABLE_BLOB_SHADOWS = BUILDER.comment(
                "Master switch: enable blob shadows"
        ).define("enableBlobShadows", false);
        ENABLE_TREE_SHADOWS = BUILDER.comment(
                "Enable blob shadows under trees/large plants"
        ).define("enableTreeShadows", false);
        ENABLE_BLOCK_SHADOWS = BUILDER.comment(
                "Enable blob shadows for elevated blocks"
        ).define("enableBlockShadows", false);
        ENABLE_ENTITY_SHADOWS = BUILDER.comment(
                "Enable blob shadows under players and mobs"
        ).define("enableEntityShadows", true);
        SHADOW_INTENSITY = BUILDER.comment(
                "Shadow darkness (0.0 = invisible, 1.0 = full black)"
        ).defineInRange("shadowIntensity", 1.0, 0.0, 1.0);
        TREE_SHADOW_SIZE = BUILDER.comment(
                "Tree shadow blob size multiplier"
        ).defineInRange("treeShadowSize", 1.02, 0.5, 3.0);
        BLOCK_SHADOW_SIZE = BUILDER.comment(
                "Block shadow blob size multiplier"
        ).defineInRange("blockShadowSize", 1.68, 0.5, 3.0);
        SHADOW_OFFSET_SCALE = BUILDER.comment(
                "How far shadows move with sun position"
        ).defineInRange("shadowOffsetScale", 0.82, 0.0, 3.0);
        ENABLE_SHADOW_SUN_MOVEMENT = BUILDER.comment(
                "Shadows move with sun position during day"
        ).define("enableSunMovement", true);
        ENABLE_OBJECT_DARKENING = BUILDER.comment(
                "Darken shaded side of objects (opposite to sun)"
        ).define("enableObjectDarkening", true);
        OBJECT_DARKENING_STRENGTH = BUILDER.comment(
                "How much to darken shaded side (0.0-1.0)"
        ).defineInRange("objectDarkeningStrength", 0.07, 0.0, 1.0);
        // Range 16 to 256, with the default at the lower bound. By its description, the top value
        // 256 stands for the view distance rather than a block count.
        SHADOW_MAX_DISTANCE = BUILDER.comment(
                "Max distance for shadow rendering in blocks (256 = use view distance)"
        ).defineInRange("shadowMaxDistance", 16, 16, 256);
        BUILDER.pop();

        // ===== Lava Texture Section =====
        BUILDER.push("lava");
        LAVA_FLOW_SPEED = BUILDER.comment(
                "Lava flow animation speed (0.1 = slow, 1.0 = default, 2.0 = fast)"
        ).defineInRange("flowSpeed", 0.42, 0.1, 3.0);
        LAVA_GLOW_INTENSITY = BUILDER.comment(
                "Lava glow/emission intensity"
        ).defineInRange("glowIntensity", 2.0, 0.0, 2.0);
        LAVA_CRUST_AMOUNT = BUILDER.comment(
                "Amount of dark crust on lava surface"
        ).defineInRange("crustAmount", 0.39, 0.0, 1.0);
        LAVA_CRACK_WIDTH = BUILDER.comment(
                "Width of glowing cracks between crust plates"
        ).defineInRange("crackWidth", 0.37, 0.1, 1.0);
        LAVA_EMBERS_ENABLED = BUILDER.comment(
                "Enable floating ember sparkles on lava"
        ).define("embersEnabled", true);
        LAVA_EMBERS_INTENSITY = BUILDER.comment(
                "Ember sparkle intensity"
        ).defineInRange("embersIntensity", 1.0, 0.0, 1.0);
        LAVA_SPARKS_ENABLED = BUILDER.comment(
                "Enable rising lava spark particles"
        ).define("sparksEnabled", true);
        LAVA_SPARKS_INTENSITY = BUILDER.comment(
                "Lava spark intensity"
        ).defineInRange("sparksIntensity", 0.6, 0.0, 1.0);
        BUILDER.pop();

        // ===== Lighting Section (Enhanced) =====
        BUILDER.push("lighting");
        
        // Sun Rays (enhanced)
        SUN_RAYS_SIZE = BUILDER.comment(
                "Sun rays length/size"
        ).defineInRange("sunRaysSize", 0.36, 0.1, 2.0);
        SUN_RAYS_DENSITY = BUILDER.comment(
                "Sun rays density (more rays)"
        ).defineInRange("sunRaysDensity", 1.0, 0.1, 1.0);
        SUN_RAYS_BIOME_AWARE = BUILDER.comment(
                "Adjust sun rays based on biome (stronger in deserts)"
        ).define("sunRaysBiomeAware", true);
        SUN_RAYS_DESERT_BOOST = BUILDER.comment(
                "Extra sun ray intensity in desert biomes"
        ).defineInRange("sunRaysDesertBoost", 1.0, 0.0, 1.0);
        SUN_RAYS_WEATHER_AWARE = BUILDER.comment(
                "Reduce sun rays in rain/storms"
        ).define("sunRaysWeatherAware", true);
        SUN_GLARE_INTENSITY = BUILDER.comment(
                "Sun glare/bloom intensity when looking toward sun"
        ).defineInRange("sunGlareIntensity", 1.0, 0.0, 1.0);
        SUN_GLARE_SIZE = BUILDER.comment(
                "Sun glare size"
        ).defineInRange("sunGlareSize", 2.0, 0.1, 2.0);
        
        // Light Shafts
        ENABLE_LIGHT_SHAFTS = BUILDER.comment(
                "Enable volumetric light shafts through foliage/blocks"
        ).define("enableLightShafts", true);
        LIGHT_SHAFTS_INTENSITY = BUILDER.comment(
                "Light shaft intensity"
        ).defineInRange("lightShaftsIntensity", 0.0, 0.0, 1.0);
        LIGHT_SHAFTS_DENSITY = BUILDER.comment(
                "Light shaft density (affects search area)"
        ).defineInRange("lightShaftsDensity", 1.0, 0.1, 1.0);
        LIGHT_SHAFTS_RADIUS = BUILDER.comment(
                "Light shaft cone radius on ground (blocks)"
        ).defineInRange("lightShaftsRadius", 3.0, 1.0, 10.0);
        LIGHT_SHAFTS_LENGTH = BUILDER.comment(
                "Light shaft length (blocks)"
        ).defineInRange("lightShaftsLength", 32.0, 10.0, 80.0);
        LIGHT_SHAFTS_MAX_COUNT = BUILDER.comment(
                "Maximum number of light shafts"
        ).defineInRange("lightShaftsMaxCount", 12, 4, 32);
        LIGHT_SHAFTS_TERRAIN_OCCLUSION = BUILDER.comment(
                "Block light shafts by terrain (mountains)"
        ).define("lightShaftsTerrainOcclusion", true);
        BUILDER.pop();

        // ===== Clouds Section =====
        BUILDER.push("clouds");
        // Defaults to true, and no preset changes it.
        ENABLE_CLOUDS = BUILDER.comment(
                "Enable VRRW custom clouds (disable to use Embeddium clouds)"
        ).define("enableClouds", true);
        CLOUD_AMOUNT = BUILDER.comment(
                "Number of cloud instances (20-200)"
        ).defineInRange("cloudAmount", 50, 20, 200);
        CLOUD_SPEED = BUILDER.comment(
                "Cloud movement speed multiplier"
        ).defineInRange("cloudSpeed", 3.35, 0.1, 5.0);
        CLOUD_HEIGHT = BUILDER.comment(
                "Cloud height above player (blocks)"
        ).defineInRange("cloudHeight", 192.0, 100.0, 300.0);
        CLOUD_SCALE = BUILDER.comment(
                "Cloud size scale"
        ).defineInRange("cloudScale", 2.27, 0.5, 3.0);
        CLOUD_OPACITY = BUILDER.comment(
                "Cloud opacity"
        ).defineInRange("cloudOpacity", 0.31, 0.2, 1.0);
        CLOUD_WEATHER_AWARE = BUILDER.comment(
                "Clouds react to weather (faster in storms, darker in rain)"
        ).define("cloudWeatherAware", true);
        CLOUD_STORM_SPEED_MULT = BUILDER.comment(
                "Speed multiplier during storms"
        ).defineInRange("cloudStormSpeedMult", 3.48, 1.0, 10.0);
        CLOUD_STORM_DARKNESS = BUILDER.comment(
                "How much darker clouds get in storms (0=none, 1=very dark)"
        ).defineInRange("cloudStormDarkness", 0.48, 0.0, 1.0);
        // Quality 0 to 3 defaults to 3, the highest level listed.
        CLOUD_QUALITY = BUILDER.comment(
                "Cloud geometry quality: 0=Low, 1=Medium, 2=High, 3=Ultra"
        ).defineInRange("cloudQuality", 3, 0, 3);
        BUILDER.pop();

        // ===== Volumetric Effects Section =====
        BUILDER.push("effects");
        
        // Fire
        ENABLE_VOLUMETRIC_FIRE = BUILDER.comment(
                "Enable volumetric 3D fire with low-poly cone spikes"
        ).define("enableVolumetricFire", true);
        // Quality 0 to 8 defaults to 5. By the description, adjacent pairs of values share one
        // named level, for example 5 and 6 are both High.
        FIRE_QUALITY = BUILDER.comment(
                "Fire quality: 0=Minimal, 1-2=Low, 3-4=Medium, 5-6=High, 7-8=Ultra realistic"
        ).defineInRange("fireQuality", 5, 0, 8);
        FIRE_CLUSTER_BRIDGING = BUILDER.comment(
                "Connect fires across air gaps: 0=Off, 1=1 block gap, 2=2 block gap"
        ).defineInRange("fireClusterBridging", 2, 0, 2);
        FIRE_INTENSITY = BUILDER.comment(
                "Fire brightness/glow intensity"
        ).defineInRange("fireIntensity", 0.57, 0.3, 2.0);
        FIRE_HEIGHT = BUILDER.comment(
                "Fire flame height multiplier"
        ).defineInRange("fireHeight", 1.98, 0.5, 2.0);
        FIRE_THICKNESS = BUILDER.comment(
                "Flame spike thickness"
        ).defineInRange("fireThickness", 1.24, 0.3, 2.0);
        FIRE_EMISSION = BUILDER.comment(
                "Fire emission/glow strength"
        ).defineInRange("fireEmission", 2.0, 0.5, 2.0);
        FIRE_DITHER_ALPHA = BUILDER.comment(
                "Use dithered alpha instead of blend (better for VR, less overdraw)"
        ).define("fireDitherAlpha", true);
        // Range 8 to 64, with the default 64 at the top.
        FIRE_ANIM_DISTANCE = BUILDER.comment(
                "Distance where fire animation stops (static beyond this)"
        ).defineInRange("fireAnimDistance", 64, 8, 64);
        FIRE_FLICKER_SPEED = BUILDER.comment(
                "How fast flames flicker and dance"
        ).defineInRange("fireFlickerSpeed", 1.8, 0.3, 3.0);
        FIRE_SPIKE_COUNT = BUILDER.comment(
                "Base number of flame spikes per fire block (scales with cluster)"
        ).defineInRange("fireSpikeCount", 12, 3, 16);
        FIRE_ANIM_SPEED = BUILDER.comment(
                "Fire animation/dance speed multiplier"
        ).defineInRange("fireAnimSpeed", 1.0, 0.1, 3.0);
        FIRE_EMBER_SPEED = BUILDER.comment(
                "Ember/spark rise speed multiplier"
        ).defineInRange("fireEmberSpeed", 1.0, 0.1, 3.0);
        // Zero is in range and, by the description, turns embers off. The default is 15, and the
        // maximum is 24.
        FIRE_EMBER_COUNT = BUILDER.comment(
                "Number of embers per fire cluster (0=off)"
        ).defineInRange("fireEmberCount", 15, 0, 24);
        
        // Smoke
        ENABLE_VOLUMETRIC_SMOKE = BUILDER.comment(
                "Enable volumetric 3D smoke rising from fire"
        ).define("enableVolumetricSmoke", true);
        SMOKE_INTENSITY = BUILDER.comment(
                "Smoke opacity/visibility"
        ).defineInRange("smokeIntensity", 1.0, 0.2, 1.0);
        SMOKE_RISE_SPEED = BUILDER.comment(
                "How fast smoke rises"
        ).defineInRange("smokeRiseSpeed", 3.0, 0.3, 3.0);
        SMOKE_SPREAD = BUILDER.comment(
                "How much smoke spreads horizontally"
        ).defineInRange("smokeSpread", 2.0, 0.5, 2.0);
        SMOKE_MAX_HEIGHT = BUILDER.comment(
                "Maximum height smoke rises (0-100 blocks)"
        ).defineInRange("smokeMaxHeight", 4.0, 0.0, 100.0);
        
        // Explosions
        ENABLE_VOLUMETRIC_EXPLOSIONS = BUILDER.comment(
                "Enable volumetric 3D explosion effects"
        ).define("enableVolumetricExplosions", true);
        EXPLOSION_INTENSITY = BUILDER.comment(
                "Explosion brightness"
        ).defineInRange("explosionIntensity", 2.0, 0.5, 2.0);
        EXPLOSION_SIZE = BUILDER.comment(
                "Explosion size multiplier"
        ).defineInRange("explosionSize", 1.31, 0.5, 3.0);
        
        // Performance
        EFFECTS_MAX_DISTANCE = BUILDER.comment(
                "Max distance for volumetric effects (blocks)"
        ).defineInRange("effectsMaxDistance", 128, 16, 128);
        
        BUILDER.pop();

        // ===== Cluster-Based Volumetric Cobweb Section =====
        BUILDER.push("cobwebs");

        // All cobweb entries live in the cobwebs sub-table, under short keys such as fadeStart and
        // radialCount.
        ENABLE_CLUSTER_WEBS = BUILDER.comment(
                "Enable cluster-based cobweb rendering with SDF strands"
        ).define("enableClusterWebs", true);
        WEB_QUALITY = BUILDER.comment(
                "Web quality: 0=Low, 1=Medium, 2=High (affects radial/spiral detail)"
        ).defineInRange("webQuality", 2, 0, 2);
        WEB_STRAND_THICKNESS = BUILDER.comment(
                "Strand/thread thickness (lower = finer threads)"
        ).defineInRange("strandThickness", 0.005, 0.005, 0.1);
        WEB_VARIETY = BUILDER.comment(
                "Pattern variety (0=uniform, 1=max variation)"
        ).defineInRange("variety", 1.0, 0.0, 1.0);
        WEB_VOLUMETRIC_LAYERS = BUILDER.comment(
                "Number of depth layers for 3D volume effect (1-3)"
        ).defineInRange("volumetricLayers", 1, 1, 3);
        WEB_SWAY = BUILDER.comment(
                "Web sway/wobble: 0=Off, 1=Low, 2=High"
        ).defineInRange("sway", 2, 0, 2);
        WEB_FADE_START = BUILDER.comment(
                "Distance where web fade begins (blocks)"
        ).defineInRange("fadeStart", 64, 8, 64);
        WEB_FADE_END = BUILDER.comment(
                "Distance where web fully fades (blocks)"
        ).defineInRange("fadeEnd", 128, 16, 128);
        WEB_DITHERED_ALPHA = BUILDER.comment(
                "Use dithered alpha instead of blend (better for VR, less overdraw)"
        ).define("ditheredAlpha", true);
        WEB_RADIAL_COUNT = BUILDER.comment(
                "Number of radial strands from hub (8-24)"
        ).defineInRange("radialCount", 21, 8, 24);
        WEB_SPIRAL_DENSITY = BUILDER.comment(
                "Spiral/capture thread density"
        ).defineInRange("spiralDensity", 1.64, 0.3, 2.0);

        BUILDER.pop();

        // ===== Presets Section =====
        BUILDER.push("presets");
        // Range 0 to 3, default 1. Writing this entry with set does not apply a preset;
        // applyPreset is a separate call, and each preset method finishes by storing its own
        // number here.
        GRAPHICS_PRESET = BUILDER.comment(
                "Graphics preset: 0=Low, 1=Medium, 2=High, 3=Custom"
        ).defineInRange("graphicsPreset", 1, 0, 3);
        BUILDER.pop();

        // Closes vrrw_instancing and returns the builder to its root just before build.
        BUILDER.pop();

        // By this point every handle field has been assigned, so the static block finishes with
        // SPEC and all handles set.
        SPEC = BUILDER.build();
    }

    /**
     * Initialised after the static block, in textual order. Only the set overloads and saveConfig
     * use it, and none of them runs during the static block, so it is never read while still null.
     */
    private static final Logger LOGGER = LogManager.getLogger("VRRW-Config");

    /**
     * Returns a Boolean override stored for this exact handle object if there is one, else the
     * spec value, else def. OVERRIDES is an identity map, so the lookup matches this handle
     * instance itself. Example: after applyPreset(0), safe(ENABLE_PARALLAX, true) returns false
     * from the override.
     */
    public static boolean safe(ModConfigSpec.BooleanValue value, boolean def) {
        try {
            if (value == null) return def;
            // Check override first
            Object ov = OVERRIDES.get(value);
            if (ov instanceof Boolean b) return b;
            // Reached only when no Boolean override exists, so the spec's current value is
            // returned.
            return value.get();
        } catch (Throwable t) {
            // Catches Throwable, errors included, so a read never fails outward and the caller's
            // fallback is returned instead.
            return def;
        }
    }

    /**
     * Same order as safe: override, then spec, then def. Only an Integer override is used, which
     * is what set(IntValue, int) stores by autoboxing. After applyPreset(1),
     * safeInt(MAX_SECTION_DISTANCE_BLOCKS, 64) returns 192 from the override.
     */
    public static int safeInt(ModConfigSpec.IntValue value, int def) {
        try {
            if (value == null) return def;
            // Check override first
            Object ov = OVERRIDES.get(value);
            if (ov instanceof Integer i) return i;
            return value.get();
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Override, then spec, then def. set(DoubleValue, double) boxes to Double, matching the check.
     * After applyPreset(2), safeDouble(PARALLAX_SCALE, 5.0) returns 0.08 even if the spec write
     * had failed.
     */
    public static double safeDouble(ModConfigSpec.DoubleValue value, double def) {
        try {
            if (value == null) return def;
            // Check override first
            Object ov = OVERRIDES.get(value);
            if (ov instanceof Double d) return d;
            return value.get();
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Safely set a config value and save the config file.
     * Stores the value as an override for immediate use and also saves to config file.
     */
    public static void set(ModConfigSpec.BooleanValue value, boolean v) {
        // A null handle is ignored silently, with no override stored and nothing logged.
        if (value == null) return;
        // The override is recorded before the spec write, so readers see the new value at once
        // even if the spec write or the save below throws. Nothing in this class removes an
        // override, so for the rest of the run the safe readers keep returning it over whatever
        // the spec later holds.
        OVERRIDES.put(value, v);
        try {
            // If this throws, saveConfig is skipped and only a warning is logged, while the
            // override stays in place.
            value.set(v);
            // Each set call saves on its own, so a preset performs one save per entry it writes.
            saveConfig();
        } catch (Throwable t) {
            // Only failures of value.set reach here, because saveConfig catches and logs its own
            // errors.
            LOGGER.warn("Failed to save boolean config: {}", t.getMessage());
        }
    }

    /**
     * Same order as the boolean overload: override, spec write, save. Java picks this overload
     * from the handle's static type, so set(GRAPHICS_PRESET, 0) lands here and stores an Integer.
     */
    public static void set(ModConfigSpec.IntValue value, int v) {
        if (value == null) return;
        OVERRIDES.put(value, v);
        try {
            value.set(v);
            saveConfig();
        } catch (Throwable t) {
            LOGGER.warn("Failed to save int config: {}", t.getMessage());
        }
    }

    /**
     * Same order as the other setters. A literal such as 0.30 passed with DENSITY_CULL_MID is
     * boxed to Double, which safeDouble then matches.
     */
    public static void set(ModConfigSpec.DoubleValue value, double v) {
        if (value == null) return;
        OVERRIDES.put(value, v);
        try {
            value.set(v);
            saveConfig();
        } catch (Throwable t) {
            LOGGER.warn("Failed to save double config: {}", t.getMessage());
        }
    }

    /**
     * Wraps SPEC.save so that a failing save is logged as an error instead of thrown into the
     * setter. The value already stored in OVERRIDES stays in effect either way.
     */
    private static void saveConfig() {
        try {
            SPEC.save();
        } catch (Throwable t) {
            LOGGER.error("Config save failed: {}", t.getMessage());
        }
    }

    /**
     * Override if it is a String, then spec, then def. The parameter type is ConfigValue<String>,
     * so it serves the five pattern texture names; the list-valued PBR_METALLIC_BLOCKS does not
     * fit it.
     */
    public static String safeString(ModConfigSpec.ConfigValue<String> value, String def) {
        try {
            if (value == null) return def;
            // Check override first
            Object ov = OVERRIDES.get(value);
            if (ov instanceof String s) return s;
            return value.get();
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Same order as the other setters. A null v put in the map fails the String check in
     * safeString, which then falls back to reading the spec.
     */
    public static void set(ModConfigSpec.ConfigValue<String> value, String v) {
        if (value == null) return;
        OVERRIDES.put(value, v);
        try {
            value.set(v);
            saveConfig();
        } catch (Throwable t) {
            LOGGER.warn("Failed to save string config: {}", t.getMessage());
        }
    }

    // Always reports enabled.
    public static boolean on(ModConfig cfg) { return true; }
    
    /**
     * Apply a graphics preset. Call this when the preset value changes.
     */
    public static void applyPreset(int preset) {
        // Dispatches on the preset number: 0, 1 and 2 run the Low, Medium and High methods. 3 and
        // every other value, negatives included, change nothing, and GRAPHICS_PRESET is not
        // written in that case.
        switch (preset) {
            case 0 -> applyLowPreset();
            case 1 -> applyMediumPreset();
            case 2 -> applyHighPreset();
            default -> { /* Custom - don't change anything */ }
        }
    }
    
    /**
     * Writes fifteen entries, each through set, so each one gets an override and its own save.
     * Entries it does not name, such as WATER_WAVE_HEIGHT or DENSITY_CULL_NEAR, keep their current
     * values. GRAPHICS_PRESET is written last, after every other entry.
     */
    private static void applyLowPreset() {
        // Performance-focused settings
        set(ENABLE_INSTANCING, true);
        set(ENABLE_PARALLAX, false);
        set(ENABLE_PROCEDURAL_SUN, true);
        set(ENABLE_SUN_RAYS, false);  // Disabled for Low preset
        set(ENABLE_WATER_WAVES, false);  // Disabled for Low preset
        set(ENABLE_WATER_FOAM, false);   // Disabled for Low preset
        set(ENABLE_WATER_REFLECTIONS, false);
        set(ENABLE_OCCLUSION, false);  // Disabled for Low preset
        set(ENABLE_MESH_LOD, true);
        set(ENABLE_DENSITY_CULL, true);
        set(DENSITY_CULL_MID, 0.30);
        set(DENSITY_CULL_FAR, 0.50);
        set(DENSITY_CULL_ULTRA, 0.70);
        set(MAX_SECTION_DISTANCE_BLOCKS, 128);
        set(GRAPHICS_PRESET, 0);
    }
    
    /**
     * Writes sixteen entries. Unlike Low, it turns waves, reflections and occlusion on and sets
     * wave height 0.30. It puts the MID, FAR and ULTRA cull chances back to the same numbers as
     * their spec defaults and caps sections at 192 blocks.
     */
    private static void applyMediumPreset() {
        // Balanced settings
        set(ENABLE_INSTANCING, true);
        set(ENABLE_PARALLAX, false);
        set(ENABLE_PROCEDURAL_SUN, true);
        set(ENABLE_SUN_RAYS, false);  // Disabled for Medium preset
        set(ENABLE_WATER_WAVES, true);
        set(WATER_WAVE_HEIGHT, 0.30);
        set(ENABLE_WATER_FOAM, false);  // Disabled for Medium preset
        set(ENABLE_WATER_REFLECTIONS, true);
        set(ENABLE_OCCLUSION, true);  // Enabled for Medium+ presets
        set(ENABLE_MESH_LOD, true);
        set(ENABLE_DENSITY_CULL, true);
        set(DENSITY_CULL_MID, 0.15);
        set(DENSITY_CULL_FAR, 0.35);
        set(DENSITY_CULL_ULTRA, 0.50);
        set(MAX_SECTION_DISTANCE_BLOCKS, 192);
        set(GRAPHICS_PRESET, 1);
    }
    
    /**
     * Writes nineteen entries and is the only preset that turns parallax, sun rays and foam on and
     * sets their strengths. It disables density culling but leaves the four cull chances
     * untouched, so a later Low or Medium rewrites MID, FAR and ULTRA but never NEAR.
     */
    private static void applyHighPreset() {
        // Quality-focused settings
        set(ENABLE_INSTANCING, true);
        set(ENABLE_PARALLAX, true);
        set(PARALLAX_SCALE, 0.08);
        set(PARALLAX_RADIUS, 16.0);
        set(ENABLE_PROCEDURAL_SUN, true);
        set(SUN_SIZE, 30.0);  // Larger sun
        set(ENABLE_SUN_RAYS, true);
        set(SUN_RAYS_INTENSITY, 0.50);
        set(ENABLE_WATER_WAVES, true);
        set(WATER_WAVE_HEIGHT, 0.50);
        set(ENABLE_WATER_FOAM, true);  // Enabled for High preset
        set(WATER_FOAM_INTENSITY, 0.70);
        set(ENABLE_WATER_REFLECTIONS, true);
        set(ENABLE_OCCLUSION, true);
        set(ENABLE_MESH_LOD, true);
        set(ENABLE_DENSITY_CULL, false);
        set(MAX_SECTION_DISTANCE_BLOCKS, 256);
        set(CLOUD_WEATHER_AWARE, true);
        set(GRAPHICS_PRESET, 2);
    }
}
