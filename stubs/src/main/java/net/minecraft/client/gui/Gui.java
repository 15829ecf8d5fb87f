// Stand-in for Minecraft's class net.minecraft.client.gui.Gui: the in-game overlay's state (boss bars, chat and the
// action-bar message) and its debug screen (F3); it draws nothing.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.network.chat.Component;

public class Gui {
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();
    private final ChatComponent chat = new ChatComponent();
    private Component overlayMessage;
    private DebugScreenOverlay debugOverlay;

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    public ChatComponent getChat() {
        return chat;
    }

    /** Shows the message above the hotbar (in changing colours when animated). */
    public void setOverlayMessage(Component message, boolean animateColor) {
        // Drops animateColor and starts no display timer, unlike the game, which keeps both.
        this.overlayMessage = message;
    }

    /** The debug screen (F3) of the client this overlay belongs to. */
    public DebugScreenOverlay getDebugOverlay() {
        if (debugOverlay == null) {
            debugOverlay = new DebugScreenOverlay(Minecraft.getInstance());
        }
        return debugOverlay;
    }
}
