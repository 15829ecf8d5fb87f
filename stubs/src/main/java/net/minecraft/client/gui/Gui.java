// Stand-in for Minecraft's class net.minecraft.client.gui.Gui: the in-game overlay's state (boss bars, chat and the
// action-bar message); it draws nothing.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui {
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();
    private final ChatComponent chat = new ChatComponent();
    private Component overlayMessage;

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    public ChatComponent getChat() {
        return chat;
    }

    /** Shows the message above the hotbar (in changing colours when animated). */
    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessage = message;
    }

    /** The message shown above the hotbar, or null. */
    public Component getOverlayMessage() {
        return overlayMessage;
    }
}
