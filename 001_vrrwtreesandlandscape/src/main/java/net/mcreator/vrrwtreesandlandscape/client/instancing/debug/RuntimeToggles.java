package net.mcreator.vrrwtreesandlandscape.client.instancing.debug;

/**
 * Live renderer kill-switches.
 *
 * <p>Flags default to {@code false} (subsystem active).
 */
public final class RuntimeToggles {
    /**
     * Static flag holder only.
     */
    private RuntimeToggles() {}

    // ---- Vegetation / world dressing ----
    /** Custom tree rendering. */
    public static volatile boolean DISABLE_TREES = false;
    /** Tree impostors. */
    public static volatile boolean DISABLE_IMPOSTORS = false;
    /** Grass rendering. */
    public static volatile boolean DISABLE_GRASS = false;
    /** Custom clouds. */
    public static volatile boolean DISABLE_CLOUDS = false;

    // ---- Particles / effects ----
    public static volatile boolean DISABLE_FIRE = false;
    /**
     * Each flag is volatile so a change made on one thread is seen by other threads reading it,
     * without locking.
     */
    public static volatile boolean DISABLE_SMOKE = false;
    public static volatile boolean DISABLE_COBWEBS = false;
    public static volatile boolean DISABLE_WATERFALLS = false;

    // ---- Lighting / shadow ----
    /** Shadow rendering. */
    public static volatile boolean DISABLE_SHADOWS = false;
    /** Light-shaft rendering. */
    public static volatile boolean DISABLE_LIGHTSHAFTS = false;

    // ---- Renderer path ----
    /** Turns off the instanced rendering path. */
    public static volatile boolean DISABLE_INSTANCING = false;
    /** Skips the per-draw shader-uniform writes. */
    public static volatile boolean DISABLE_SHADER_UNIFORMS = false;
}
