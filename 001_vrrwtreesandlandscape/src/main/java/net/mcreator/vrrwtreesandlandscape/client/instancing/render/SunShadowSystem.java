package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RenderProfiler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.joml.Vector3f;

/**
 * Shared sky-direction state for tree shadows and lighting.
 * <p>
 * No client-side sun/moon geometry is rendered here.
 */
public final class SunShadowSystem {

    /**
     * Sun direction derived from the celestial angle. A negative Y means the sun
     * is below the horizon.
     */
    private static final Vector3f SUN_DIR = new Vector3f(0f, 1f, 0f);

    /**
     * Opposite celestial direction, used as the light direction while the sun
     * is below the horizon.
     */
    private static final Vector3f MOON_DIR = new Vector3f(0f, -1f, 0f);

    /** Height used as the shadow-receiving plane. Follows the player's Y on update. */
    private static float groundY = 64f;

    private static boolean shadowsEnabled = true;
    private static boolean directionalSkyAvailable = false;
    private static boolean vrrwOwnsSkyPipeline = false;
    private static float shadowIntensity = 0.40f;

    private static long lastUpdateFrame = -1;

    private SunShadowSystem() {}

    /**
     * Updates the directional-sky state at most once per render frame.
     *
     * @param directionalSky false resets the directions to straight up/down and
     *                       disables directional-sky effects and shadows.
     */
    public static void update(boolean directionalSky, boolean ownsSkyPipeline) {
        // The ownership flag is recomputed before any early return, so a repeated call in the same
        // frame still updates it.
        long frame = RenderProfiler.getRenderFrameId();
        vrrwOwnsSkyPipeline = directionalSky && ownsSkyPipeline;
        if (!directionalSky) {
            directionalSkyAvailable = false;
            vrrwOwnsSkyPipeline = false;
            SUN_DIR.set(0f, 1f, 0f);
            MOON_DIR.set(0f, -1f, 0f);
            lastUpdateFrame = frame;
            return;
        }
        // Skip the recompute if this frame already produced a direction. If an earlier call this
        // frame found no level, the availability check lets a later call retry.
        if (frame == lastUpdateFrame && directionalSkyAvailable) return;
        lastUpdateFrame = frame;
        directionalSkyAvailable = true;

        ClientLevel level = Minecraft.getInstance().level;
        // Without a level, fall back to vertical directions. Availability stays false, so another
        // call in this frame tries again.
        if (level == null) {
            directionalSkyAvailable = false;
            vrrwOwnsSkyPipeline = false;
            SUN_DIR.set(0f, 1f, 0f);
            MOON_DIR.set(0f, -1f, 0f);
            return;
        }

        // MC celestial angle: 0.0 = noon (sun overhead), 0.5 = midnight.
        float celestialAngle = level.getTimeOfDay(
            Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true));

        // One full day is one turn. Angle 0.25 gives sunAngle π/2, sunY 0 and SUN_DIR (-1, 0, 0):
        // the sun on the horizon.
        float sunAngle = celestialAngle * 2f * (float) Math.PI;

        float sunY = (float) Math.cos(sunAngle);
        float sunXZ = (float) Math.sin(sunAngle);

        // SUN_DIR: circular arc from horizon to zenith and back.
        SUN_DIR.set(-sunXZ, sunY, 0f).normalize();

        // MOON_DIR is the opposite sky-light direction.
        MOON_DIR.set(sunXZ, -sunY, 0f).normalize();

        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            // The plane sits 0.02 above the player's feet. When no player exists, the last value,
            // or one set through setGroundY, is kept.
            groundY = (float) player.getY() + 0.02f;
        }
    }

    /**
     * This returns the shared static vector itself. Mutating it changes the direction for every
     * caller until the next update.
     */
    public static Vector3f getSunDirection() {
        return SUN_DIR;
    }

    public static Vector3f getLightDirection() {
        // The sun lights only while strictly above the horizon. At y exactly 0 the moon direction
        // is used.
        return SUN_DIR.y > 0f ? SUN_DIR : MOON_DIR;
    }

    public static boolean hasDirectionalSky() {
        return directionalSkyAvailable;
    }

    public static boolean mayRenderVrrwSkyEffects() {
        return directionalSkyAvailable && vrrwOwnsSkyPipeline;
    }

    public static boolean isDaytime() {
        // Counts as day down to 0.1 below the horizon, which is looser than the shadow cutoff.
        return directionalSkyAvailable && SUN_DIR.y > -0.1f;
    }

    public static float getGroundY() {
        return groundY;
    }

    public static void setGroundY(float y) {
        groundY = y;
    }

    public static boolean areShadowsEnabled() {
        // Shadows need the sun at least 0.05 up, a stricter test than isDaytime.
        return directionalSkyAvailable && shadowsEnabled && SUN_DIR.y > 0.05f;
    }

    public static void setShadowsEnabled(boolean enabled) {
        shadowsEnabled = enabled;
    }

    public static float getShadowIntensity() {
        if (!directionalSkyAvailable) return 0f;
        // With the default 0.40 and a day factor of 0.5, the result is 0.20.
        return shadowIntensity * getDayFactor();
    }

    /**
     * Returns a factor 0..1 driven by vanilla celestial angle.
     * 1.0 = noon (sun at max), 0.0 = midnight (sun below horizon).
     * Dimensions without sky light always return 1.0.
     */
    public static float getDayFactor() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !level.dimensionType().hasSkyLight()) return 1.0f;
        float celestialAngle = level.getTimeOfDay(
            Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true));
        // cos(2*PI*angle) maps noon=1, midnight=-1.
        float sunAngle = celestialAngle * 2f * (float) Math.PI;
        float sunStrength = (float) Math.cos(sunAngle);
        // Clamp to 0 at night, ramp through sunrise/sunset
        return Math.max(0f, Math.min(1f, sunStrength * 5f));
    }

    public static void setShadowIntensity(float intensity) {
        // Stored clamped to 0..1.
        shadowIntensity = Math.max(0f, Math.min(1f, intensity));
    }
}
