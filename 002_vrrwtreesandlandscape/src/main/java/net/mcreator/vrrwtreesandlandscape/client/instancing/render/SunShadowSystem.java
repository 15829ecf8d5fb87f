package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.joml.Vector3f;

/**
 * Sun-based shadow system
 * Shadows follow the sun position - appear during day, disappear at night
 */
public final class SunShadowSystem {
    
    // Sun direction (updated from game time)
    private static final Vector3f SUN_DIR = new Vector3f(0.0f, 1.0f, 0.0f);
    private static final Vector3f MOON_DIR = new Vector3f(0.0f, -1.0f, 0.0f);
    
    // Ground height
    private static float groundY = 64.0f;
    
    // Enable/disable shadows
    private static boolean shadowsEnabled = true;
    
    // Shadow intensity (0-1)
    private static float shadowIntensity = 0.4f;
    
    // Track last update frame to prevent double-updates
    private static long lastUpdateFrame = -1;
    
    private SunShadowSystem() {}
    
    /**
     * Update sun/moon direction from game time
     * IMPORTANT: This is the SINGLE source of truth for sun direction
     */
    public static void update() {
        // Prevent calling twice in the same frame
        long frame = Minecraft.getInstance().getFrameTimeNs();
        // Frame time in nanoseconds serves as the frame key. An equal value means this frame
        // already updated, so later calls return before reading the level.
        if (frame == lastUpdateFrame) {
            return;
        }
        lastUpdateFrame = frame;
        
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        
        // Get celestial angle (0.0 - 1.0)
        float celestialAngle = level.getTimeOfDay(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true));
        
        // Calculate sun position
        // At angle 0.0, sun is at zenith (up)
        // At angle 0.5, sun is at nadir (down)
        float angleRad = celestialAngle * 2.0f * (float) Math.PI;
        
        // Sun rotates around the Z axis
        float sunY = (float) Math.cos(angleRad);
        // Worked example: celestial angle 0.25 gives angleRad = pi/2, sunX = 1 and sunY = 0, so
        // SUN_DIR becomes (-1, 0, 0), on the horizon.
        float sunX = (float) Math.sin(angleRad);
        
        // Direction toward the sun
        SUN_DIR.set(-sunX, sunY, 0.0f).normalize();
        
        // Moon is opposite to sun
        MOON_DIR.set(sunX, -sunY, 0.0f).normalize();
        
        // Update ground Y based on player position
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            // This overwrites any value from setGroundY on every update while a player exists,
            // placing the ground 0.02 above the player's feet height.
            groundY = (float) player.getY() + 0.02f;
        }
    }
    
    /**
     * Get current light/shadow direction (towards light source)
     */
    public static Vector3f getSunDirection() {
        // Returns the shared vector itself, as getLightDirection does. Writing into it changes the
        // direction every caller sees until the next update.
        return SUN_DIR;
    }
    
    /**
     * Get the light direction for shadows
     * Use sun during day, moon at night
     */
    public static Vector3f getLightDirection() {
        // Use sun if it's above horizon, otherwise moon
        return SUN_DIR.y > 0 ? SUN_DIR : MOON_DIR;
    }
    
    /**
     * Is it currently daytime? (sun is mostly above horizon)
     */
    public static boolean isDaytime() {
        // The threshold sits below zero, so dawn and dusk still count as daytime while the sun is
        // just under the horizon. areShadowsEnabled instead needs y above 0.05.
        return SUN_DIR.y > -0.1f;
    }
    
    public static float getGroundY() {
        return groundY;
    }
    
    public static void setGroundY(float y) {
        groundY = y;
    }
    
    public static boolean areShadowsEnabled() {
        // Shadows only during/near daytime
        return shadowsEnabled && SUN_DIR.y > 0.05f;
    }
    
    public static void setShadowsEnabled(boolean enabled) {
        shadowsEnabled = enabled;
    }
    
    public static float getShadowIntensity() {
        // Reduce intensity near sunset/sunrise
        float dayFactor = Math.max(0.0f, Math.min(1.0f, SUN_DIR.y * 5.0f));
        // dayFactor ramps linearly from 0 at sun y = 0 to 1 at y = 0.2. At y = 0.1 with the
        // default 0.4 intensity this yields 0.2.
        return shadowIntensity * dayFactor;
    }
    
    /**
     * Clamped to 0..1 so the scaled intensity stays in the same range.
     */
    public static void setShadowIntensity(float intensity) {
        shadowIntensity = Math.max(0.0f, Math.min(1.0f, intensity));
    }
}
