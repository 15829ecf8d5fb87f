// The client's input and ticks, as the game's keyboard handler and client loop drive them: a key press goes to the
// open screen, or else to the key mappings bound to that key; NeoForge's key event follows, then the release; each
// client tick posts the client tick event; the HUD posts its layers' events.
package hostlauncher;

import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

final class ClientCommands {
    private static final int PRESS = 1;
    private static final int RELEASE = 0;
    private static final Map<String, Integer> NAMED_KEYS = Map.ofEntries(Map.entry("SPACE", 32), Map.entry("ESCAPE", 256),
            Map.entry("ENTER", 257), Map.entry("TAB", 258), Map.entry("BACKSPACE", 259), Map.entry("RIGHT", 262),
            Map.entry("LEFT", 263), Map.entry("DOWN", 264), Map.entry("UP", 265), Map.entry("LEFT_SHIFT", 340),
            Map.entry("RIGHT_SHIFT", 344));

    private ClientCommands() {
    }

    static void add(HostLauncher launcher) {
        launcher.command("key", "key <name>   the player presses and releases a key (F1..F12, A..Z, 0..9, SPACE, ESCAPE, ENTER, "
                + "TAB, BACKSPACE, arrows, LEFT_SHIFT, RIGHT_SHIFT, a GLFW key code, or a key mapping's name such as key.vrrw.options), then a client tick",
                args -> key(launcher, args[0]));
        launcher.command("hud", "hud   the client draws its HUD once, as a frame does: each HUD layer's Pre event, then, unless it was cancelled,"
                + " the layer (this host draws nothing) and its Post event", args -> hud(launcher));
    }

    private static void hud(HostLauncher launcher) {
        GuiGraphics graphics = new GuiGraphics(Minecraft.getInstance());
        // Only these two layers get events here; the game posts them for every layer.
        for (ResourceLocation layer : new ResourceLocation[] {VanillaGuiLayers.CROSSHAIR, ResourceLocation.withDefaultNamespace("hotbar")}) {
            if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(layer, graphics)).isCanceled()) {
                launcher.out().println("layer " + layer + ": cancelled, not drawn");
                continue;
            }
            NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(layer, graphics));
            launcher.out().println("layer " + layer + ": drawn");
        }
    }

    /** The GLFW key code of a key's name. */
    static int keyCode(String name) {
        String key = name.toUpperCase(java.util.Locale.ROOT);
        if (key.matches("F([1-9]|1[0-2])")) {
            return 289 + Integer.parseInt(key.substring(1));
        }
        if (key.matches("[A-Z0-9]")) {
            return key.charAt(0);
        }
        if (NAMED_KEYS.containsKey(key)) {
            return NAMED_KEYS.get(key);
        }
        if (key.matches("\\d+")) {
            return Integer.parseInt(key);
        }
        return KeyMapping.keyOf(name);
    }

    private static void key(HostLauncher launcher, String name) {
        int code = keyCode(name);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null) {
            String screen = minecraft.screen.getClass().getSimpleName();
            // Unlike the game, a screen gets no keyReleased for the release.
            boolean used = minecraft.screen.keyPressed(code, 0, 0);
            launcher.out().println("key " + name + " (" + code + ") went to the screen " + screen + (used ? "" : ", which did not use it"));
        } else {
            KeyMapping.click(code);
            KeyMapping.set(code, true);
            launcher.out().println("key " + name + " (" + code + ") pressed");
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(code, PRESS));
        KeyMapping.set(code, false);
        NeoForge.EVENT_BUS.post(new InputEvent.Key(code, RELEASE));
        clientTick();
        NetworkRegistry.drainTraffic().forEach(line -> launcher.out().println("network: " + line));
        launcher.out().println("screen: " + (minecraft.screen == null ? "none" : minecraft.screen.getClass().getSimpleName()));
    }

    /** One client tick: the tasks queued for the client, then the client tick event. */
    static void clientTick() {
        Minecraft.getInstance().runAllTasks();
        // Only Post is posted here; the game also posts ClientTickEvent.Pre before each tick.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
