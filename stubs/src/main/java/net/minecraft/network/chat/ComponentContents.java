// Stand-in for Minecraft's interface net.minecraft.network.chat.ComponentContents: what a text is made of.
package net.minecraft.network.chat;

public interface ComponentContents {
}
