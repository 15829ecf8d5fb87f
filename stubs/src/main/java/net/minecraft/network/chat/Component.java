// Stand-in for Minecraft's interface net.minecraft.network.chat.Component: a text, here a translation key.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    /** The text the language file gives to {@code key}; this host shows the key itself. */
    static Component translatable(String key) {
        return () -> key;
    }
}
