// Stand-in for Minecraft's class net.minecraft.util.Mth: its math helpers.
package net.minecraft.util;

public class Mth {
    public static int floor(double value) {
        return (int) Math.floor(value);
    }
}
