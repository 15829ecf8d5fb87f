// Stand-in for Minecraft's class net.minecraft.util.Mth: its math helpers.
package net.minecraft.util;

public class Mth {
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);
    public static final float PI = (float) Math.PI;
    public static final float TWO_PI = (float) (Math.PI * 2.0);
    public static final float SQRT_OF_TWO = (float) Math.sqrt(2.0);

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    /**
     * Gives the exact Math.sin, unlike Minecraft's Mth.sin, which reads a table of 65536
     * precomputed values and so is slightly approximate.
     */
    public static float sin(float radians) {
        return (float) Math.sin(radians);
    }

    /**
     * Exact here too, unlike Minecraft's table-based Mth.cos.
     */
    public static float cos(float radians) {
        return (float) Math.cos(radians);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** The angle in degrees brought into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    public static int ceil(double value) {
        return (int) Math.ceil(value);
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }

    /** The value {@code delta} of the way from start to end. */
    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }
}
