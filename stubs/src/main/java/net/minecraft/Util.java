// Stand-in for Minecraft's class net.minecraft.Util: the game's clock and the operating system's services.
package net.minecraft;

import java.awt.Desktop;
import java.net.URI;

public class Util {
    /** Milliseconds of a monotonic clock. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static OS getPlatform() {
        return OS.INSTANCE;
    }

    /** The operating system, which opens links in the user's browser. */
    public static final class OS {
        static final OS INSTANCE = new OS();

        public void openUri(String uri) {
            try {
                // Does nothing without AWT browse support, and throws where the game only logs.
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(URI.create(uri));
                }
            } catch (Exception e) {
                throw new IllegalStateException("Couldn't open " + uri, e);
            }
        }
    }
}
