// The debug screen (F3) of the client: its system column, built as the game builds it each frame it shows.
package hostlauncher;

import net.minecraft.client.Minecraft;

final class DebugCommands {
    private DebugCommands() {
    }

    static void add(HostLauncher launcher) {
        launcher.command("f3", "f3   the debug screen's (F3) system column, as the game builds it for a frame",
                args -> Minecraft.getInstance().gui.getDebugOverlay().getSystemInformation().forEach(launcher.out()::println));
    }
}
