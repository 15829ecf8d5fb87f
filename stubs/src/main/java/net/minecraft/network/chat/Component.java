// Stand-in for Minecraft's interface net.minecraft.network.chat.Component: a text: plain, or a translation key (this
// host has no language files, so a translated text reads as its key).
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    String getString();

    /** What the text is made of. */
    default ComponentContents getContents() {
        return new PlainTextContents(getString());
    }

    /** The text the language file gives to {@code key}; this host shows the key itself. */
    static Component translatable(String key) {
        TranslatableContents contents = new TranslatableContents(key);
        return new Component() {
            @Override
            public String getString() {
                return key;
            }

            @Override
            public ComponentContents getContents() {
                return contents;
            }

            @Override
            public String toString() {
                return key;
            }
        };
    }

    static Component literal(String text) {
        return new Component() {
            @Override
            public String getString() {
                return text;
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }

    static Component empty() {
        return literal("");
    }
}
