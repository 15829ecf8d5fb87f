// Stand-in for Minecraft's class net.minecraft.client.gui.components.EditBox: a one-line text field with a cursor,
// a maximum length, a filter the text must pass and a responder told of each change; typing reaches it while it has
// the focus. It draws nothing but its text or hint.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = text -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursorPos = Math.min(cursorPos, length);
            onValueChange();
        }
    }

    public String getValue() {
        return value;
    }

    /** Replaces the text if the filter takes it (cut to the maximum length); the cursor goes to its end. */
    public void setValue(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
            cursorPos = value.length();
            onValueChange();
        }
    }

    /** Types the text at the cursor, as far as the maximum length allows, if the filter takes the result. */
    public void insertText(String text) {
        // Unlike the game, the text is not first stripped of control characters and section signs
        // before inserting.
        String typed = text.substring(0, Math.min(text.length(), Math.max(0, maxLength - value.length())));
        String next = value.substring(0, cursorPos) + typed + value.substring(cursorPos);
        if (filter.test(next)) {
            value = next;
            cursorPos += typed.length();
            onValueChange();
        }
    }

    /** Deletes characters before (negative) or after the cursor. */
    private void deleteChars(int count) {
        int end = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(cursorPos, end);
        int stop = Math.max(cursorPos, end);
        String next = value.substring(0, start) + value.substring(stop);
        if (start != stop && filter.test(next)) {
            value = next;
            cursorPos = start;
            onValueChange();
        }
    }

    private void onValueChange() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    private boolean canConsumeInput() {
        return visible && isFocused();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // The game also handles selection, copy, cut, paste and word jumps with Ctrl and Shift;
        // this stub handles none of them.
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> deleteChars(-1);
            case GLFW.GLFW_KEY_DELETE -> deleteChars(1);
            case GLFW.GLFW_KEY_LEFT -> cursorPos = Math.max(0, cursorPos - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursorPos = Math.min(value.length(), cursorPos + 1);
            case GLFW.GLFW_KEY_HOME -> cursorPos = 0;
            case GLFW.GLFW_KEY_END -> cursorPos = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Printable characters are typed; control characters, DEL and the section sign are not. */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7') {
            return false;
        }
        insertText(String.valueOf(codePoint));
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int textY = getY() + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.drawString(font, hint, getX() + 4, textY, 0xFF707070, true);
        } else {
            graphics.drawString(font, value, getX() + 4, textY, 0xFFE0E0E0);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
