/*
 * Registers two client key mappings on the mod bus and reacts to them on the game bus. F7 opens
 * the options screen. F8 steps the PARALLAX_DEBUG config value through the seven named modes and
 * reports the new one in the action bar. Key presses are ignored while any screen is open.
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
import org.lwjgl.glfw.GLFW;

public class ParallaxKeyHandler {

    /**
     * The index into this array is the stored debug value, so its length sets the wrap point of
     * the cycle.
     */
    private static final String[] DEBUG_MODE_NAMES = {"OFF", "Height (gray)", "Height (color)", "Raw Height", "Normal RGB", "View Direction", "Sprite Bounds"};

    /**
     * Lazy defers creating the KeyMapping until registration first asks for it, and later calls
     * reuse that same instance.
     */
    public static final Lazy<KeyMapping> VRRW_OPTIONS_KEY = Lazy.of(() -> 
        new KeyMapping("key.vrrw.options", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F7, "key.categories.vrrw"));

    public static final Lazy<KeyMapping> PARALLAX_DEBUG_KEY = Lazy.of(() ->
        new KeyMapping("key.vrrw.parallax_debug", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F8, "key.categories.vrrw"));

    @EventBusSubscriber(modid = "vrrw_trees_and_landscape", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ModEvents {
        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            event.register(VRRW_OPTIONS_KEY.get());
            event.register(PARALLAX_DEBUG_KEY.get());
        }
    }

    @EventBusSubscriber(modid = "vrrw_trees_and_landscape", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
    public static class GameEvents {
        @SubscribeEvent
        public static void onKeyInput(InputEvent.Key event) {
            Minecraft mc = Minecraft.getInstance();
            // Returns before consumeClick, so presses made while a screen is open are not handled
            // here.
            if (mc.screen != null) return;
            
            if (VRRW_OPTIONS_KEY.get().consumeClick()) {
                mc.setScreen(new VRRWOptionsScreen(null));
            }
            
            if (PARALLAX_DEBUG_KEY.get().consumeClick()) {
                int current = ClientConfig.safeInt(ClientConfig.PARALLAX_DEBUG, 0);
                // Wraps around: from 6, (6 + 1) % 7 gives 0, "OFF". A stored value of 9 would give
                // 3.
                int next = (current + 1) % DEBUG_MODE_NAMES.length;
                ClientConfig.set(ClientConfig.PARALLAX_DEBUG, next);
                String msg = "[Parallax Debug] " + next + ": " + DEBUG_MODE_NAMES[next];
                if (mc.player != null) {
                    // The true flag shows the message in the action bar rather than in chat; with
                    // no player, the config still changes silently.
                    mc.player.displayClientMessage(Component.literal(msg), true);
                }
            }
        }
    }
}
