// Stand-in for Minecraft's interface net.minecraft.network.chat.Component: a text: plain, or a translation key that
// reads as the language in use gives it (as its key when the language has no text for it).
package net.minecraft.network.chat;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    String getString();

    /** What the text is made of. */
    default ComponentContents getContents() {
        return new PlainTextContents(getString());
    }

    /** The text the language in use gives to {@code key}. */
    static Component translatable(String key) {
        TranslatableContents contents = new TranslatableContents(key);
        // These texts compare by identity. The game's components compare by contents, style and
        // siblings.
        return new Component() {
            @Override
            public String getString() {
                return Language.getInstance().getOrDefault(key);
            }

            @Override
            public ComponentContents getContents() {
                return contents;
            }

            @Override
            public String toString() {
                return getString();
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
