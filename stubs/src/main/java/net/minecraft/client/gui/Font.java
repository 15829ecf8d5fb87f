// Stand-in for Minecraft's class net.minecraft.client.gui.Font: the GUI font's measures, a plain 6 pixels a
// character and 9 a line; it draws nothing.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * 6;
    }

    public int width(Component text) {
        return width(text.getString());
    }
}
