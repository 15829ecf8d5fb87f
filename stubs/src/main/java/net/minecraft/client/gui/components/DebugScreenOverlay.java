// Stand-in for Minecraft's class net.minecraft.client.gui.components.DebugScreenOverlay: the F3 screen; it draws
// nothing and gathers its system column from the running JVM and the window.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

public class DebugScreenOverlay {
    private static final long MEGABYTE = 1024L * 1024L;

    private final Minecraft minecraft;

    public DebugScreenOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The right column of the F3 screen: Java, memory, CPU and display. */
    public List<String> getSystemInformation() {
        Runtime runtime = Runtime.getRuntime();
        long max = runtime.maxMemory();
        long total = runtime.totalMemory();
        long used = total - runtime.freeMemory();
        List<String> lines = new ArrayList<>();
        lines.add(String.format(Locale.ROOT, "Java: %s", System.getProperty("java.version")));
        lines.add(String.format(Locale.ROOT, "Mem: %2d%% %03d/%03dMB", used * 100L / max, used / MEGABYTE, max / MEGABYTE));
        lines.add(String.format(Locale.ROOT, "Allocated: %2d%% %03dMB", total * 100L / max, total / MEGABYTE));
        lines.add("");
        lines.add(String.format(Locale.ROOT, "CPU: %d cores", runtime.availableProcessors()));
        lines.add("");
        lines.add(String.format(Locale.ROOT, "Display: %dx%d", minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight()));
        return lines;
    }
}
