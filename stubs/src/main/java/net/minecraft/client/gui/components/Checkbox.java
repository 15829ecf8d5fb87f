// Stand-in for Minecraft's class net.minecraft.client.gui.components.Checkbox: a box with a label, ticked or not;
// a press flips it.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractButton {
    private boolean selected;

    private Checkbox(int x, int y, int width, int boxSize, Component message, boolean selected) {
        super(x, y, width, boxSize, message);
        this.selected = selected;
    }

    public static Builder builder(Component message, Font font) {
        return new Builder(message, font);
    }

    public boolean selected() {
        return selected;
    }

    @Override
    public void onPress() {
        selected = !selected;
    }

    public static class Builder {
        private final Component message;
        private final Font font;
        private int x;
        private int y;
        private boolean selected;

        Builder(Component message, Font font) {
            this.message = message;
            this.font = font;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        /** The box is a line and 8 pixels square; the label follows it after 4 pixels. */
        public Checkbox build() {
            int boxSize = font.lineHeight + 8;
            return new Checkbox(x, y, boxSize + 4 + font.width(message), boxSize, message, selected);
        }
    }
}
