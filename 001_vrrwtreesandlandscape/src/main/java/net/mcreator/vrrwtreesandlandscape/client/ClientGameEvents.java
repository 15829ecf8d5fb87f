/*
 * Client-side game-bus handlers that load PBR/metallic and per-model depth settings from config
 * when the player logs into a world, flush queued section rebuilds and advance boss-stun state
 * after each client tick, draw the boss-stun prompt once per frame after the hotbar layer, and
 * pass key presses to the boss-stun client only while a stun is active and the key matches the
 * required one.
 */
package net.mcreator.vrrwtreesandlandscape.client;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ObjDepthManager;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "vrrw_trees_and_landscape", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public class ClientGameEvents {

    @SubscribeEvent
    public static void onPlayerJoinWorld(ClientPlayerNetworkEvent.LoggingIn e) {
        // Load PBR/metallic data from config when the player joins a world.
        PbrMetallicManager.loadFromConfig();
        // Load saved per-model depth-offset values from config.
        ObjDepthManager.loadFromConfig();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        // Runs in the Post phase, so every rebuild request raised anywhere during this tick is
        // merged into at most one renderer invalidation here.
        SectionRebuildCoordinator.applyPending();
        BossStunClient.clientTick();
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiLayerEvent.Post e) {
        // Render the boss-stun key prompt after the hotbar layer.
        if (!e.getName().getPath().equals("hotbar")) {
            return;
        }
        GuiGraphics guiGraphics = e.getGuiGraphics();
        // Width and height are the scaled GUI size, which is the coordinate space the overlay is
        // drawn in.
        int w = guiGraphics.guiWidth();
        int h = guiGraphics.guiHeight();
        BossStunClient.renderOverlay(guiGraphics, w, h);
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key e) {
        if (!BossStunClient.isActive()) {
            return;
        }
        // Release and repeat actions are dropped, so holding the key sends one press rather than
        // one per repeat.
        if (e.getAction() != GLFW.GLFW_PRESS) {
            return;
        }
        int keyId = BossStunClient.getRequiredKey();
        if (BossStunClient.matchesKey(e.getKey(), keyId)) {
            BossStunClient.sendPressed(keyId);
        }
    }
}
