// Stand-in for Minecraft's class net.minecraft.client.gui.components.ChatComponent: the chat's messages; it draws
// nothing.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        // Kept without limit, unlike the game, which keeps only the newest 100.
        messages.add(message);
    }
}
