/*
 * Client-only game-bus handlers. On login they reload the PBR settings and rebuild chunk meshes.
 * Each client tick advances BossStunClient. After the hotbar layer is drawn, they draw the stun
 * overlay at full GUI size. While a stun prompt is active, they forward presses of its required
 * key.
 */
package net.mcreator.vrrwtreesandlandscape.client;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(
        modid = "vrrw_trees_and_landscape",
        bus = EventBusSubscriber.Bus.GAME,
        value = Dist.CLIENT
)
public class ClientGameEvents {

    @SubscribeEvent
    public static void onPlayerJoinWorld(ClientPlayerNetworkEvent.LoggingIn e) {
        PbrMetallicManager.loadFromConfig();

        // Force world renderer reload (rebuilds all chunk meshes with new PBR settings)
        Minecraft mc = Minecraft.getInstance();
        // Settings are loaded before the rebuild so that the new meshes read the new values;
        // without a level renderer the rebuild is skipped.
        if (mc.levelRenderer != null) {
            mc.levelRenderer.allChanged();
        }
    }

    // ============== QTE CLIENT ==============

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        BossStunClient.clientTick();
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiLayerEvent.Post e) {

        // Tying the overlay to the single hotbar layer draws it once per frame rather than after
        // every GUI layer.
        if ((e.getName()).getPath().equals("hotbar")) {
            GuiGraphics guiGraphics = e.getGuiGraphics();
            int w = guiGraphics.guiWidth();
            int h = guiGraphics.guiHeight();
            BossStunClient.renderOverlay(guiGraphics, w, h);
        }
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key e) {
        if (!BossStunClient.isActive()) return;
        // Repeat and release actions are ignored, so holding the key sends only one press.
        if (e.getAction() != GLFW.GLFW_PRESS) return;

        int keyId = BossStunClient.getRequiredKey();

        if (BossStunClient.matchesKey(e.getKey(), keyId)) {
            BossStunClient.sendPressed(keyId);
        }
    }
}
