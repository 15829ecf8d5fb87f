/*
 * Declares two client key mappings, registers them during mod loading and reacts to their presses
 * during play. The mappings are created lazily, and the same instances are handed to the
 * registration event and later polled in the key handler. When no screen is open, the options key
 * opens the options screen. The debug key advances the stored debug mode by one, wrapping after
 * the last name, and shows the new mode's number and name on the player's action bar.
 */
package net.mcreator.vrrwtreesandlandscape.client.gui;

import com.mojang.blaze3d.platform.InputConstants;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.util.Lazy;

/**
 * Key bindings for VRRW client features.
 *
 * F7 -> VRRW Options  (key.vrrw.options)
 * F8 -> Cycle debug mode (key.vrrw.debug_mode)
 */
public class ParallaxKeyHandler {

    /** VRRW Options key - F7 by default. */
    public static final Lazy<KeyMapping> VRRW_OPTIONS_KEY = Lazy.of(() ->
        new KeyMapping(
            "key.vrrw.options",
            InputConstants.Type.KEYSYM,
            296,   // F7
            "key.categories.vrrw"
        ));

    /** F8 - cycles through debug modes. */
    public static final Lazy<KeyMapping> DEBUG_MODE_KEY = Lazy.of(() ->
        new KeyMapping(
            "key.vrrw.debug_mode",
            InputConstants.Type.KEYSYM,
            297,   // F8
            "key.categories.vrrw"
        ));

    /**
     * Subscribes on the mod event bus, where the key registration event is delivered. Registering
     * both mappings here makes them known to the game's key settings.
     */
    @EventBusSubscriber(modid = "vrrw_trees_and_landscape", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static class ModEvents {
        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            event.register(VRRW_OPTIONS_KEY.get());
            event.register(DEBUG_MODE_KEY.get());
        }
    }

    /**
     * Each index equals a stored debug mode value, so the array length sets the wrap point and
     * adding a name adds one mode to the cycle.
     */
    private static final String[] DEBUG_MODE_NAMES = {
        "OFF", "PBR Alpha", "Luminance", "Glitter Mode", "PBR Values",
        "Solid RED (shader test)", "UV Coordinates", "Vertex Color", "Light Map", "Raw Texture"
    };

    @EventBusSubscriber(modid = "vrrw_trees_and_landscape", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
    public static class GameEvents {
        @SubscribeEvent
        public static void onKeyInput(InputEvent.Key event) {
            Minecraft mc = Minecraft.getInstance();
            // Both keys are ignored while any screen is open, including the options screen this
            // handler opens itself.
            if (mc.screen != null) return;

            if (VRRW_OPTIONS_KEY.get().consumeClick()) {
                mc.setScreen(new VRRWOptionsScreen(null));
            }

            if (DEBUG_MODE_KEY.get().consumeClick()) {
                // The setting is read with a default of 0. For example, a stored 9 gives (9 + 1) %
                // 10 = 0, which wraps back to OFF.
                int current = ClientConfig.safeInt(ClientConfig.DEBUG_MODE, 0);
                int next = (current + 1) % DEBUG_MODE_NAMES.length;
                ClientConfig.set(ClientConfig.DEBUG_MODE, next);
                String msg = "[Debug] " + next + ": " + DEBUG_MODE_NAMES[next];
                // The new mode is saved even when there is no player; only the message is skipped
                // then.
                if (mc.player != null) {
                    mc.player.displayClientMessage(Component.literal(msg), true);
                }
            }
        }
    }
}
