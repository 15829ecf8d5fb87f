// Stand-in for Minecraft's class net.minecraft.client.gui.Font: the GUI font; it draws nothing.
package net.minecraft.client.gui;

public class Font {
}
