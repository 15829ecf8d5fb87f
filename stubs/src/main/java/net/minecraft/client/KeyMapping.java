// Stand-in for Minecraft's class net.minecraft.client.KeyMapping: a named control bound to a key; it counts the
// presses not yet consumed and knows whether its key is held.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final String category;
    private final InputConstants.Type type;
    private final int key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.type = type;
        this.key = key;
        this.category = category;
        ALL.add(this);
    }

    /** A press of the keyboard key with this GLFW key code, as the keyboard handler reports it. */
    public static void click(int keyCode) {
        for (KeyMapping mapping : ALL) {
            if (mapping.matches(keyCode, -1)) {
                mapping.clickCount++;
            }
        }
    }

    /** The keyboard key with this GLFW key code went down or up. */
    public static void set(int keyCode, boolean held) {
        for (KeyMapping mapping : ALL) {
            if (mapping.matches(keyCode, -1)) {
                mapping.setDown(held);
            }
        }
    }

    /** Lets go of every key and drops the presses not consumed (the game does so when a screen opens). */
    public static void releaseAll() {
        for (KeyMapping mapping : ALL) {
            mapping.setDown(false);
            mapping.clickCount = 0;
        }
    }

    /** The key code a mapping with this name is bound to (the game's controls list by name). */
    public static int keyOf(String name) {
        return ALL.stream().filter(mapping -> mapping.name.equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no key or key mapping " + name)).key;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    /** Takes one press that was not consumed yet. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    /** Whether a key event with this key code and scan code is this mapping's key. */
    public boolean matches(int keyCode, int scanCode) {
        // Unlike the game, an unknown key code (-1) does not make the scan code the one compared.
        return type == InputConstants.Type.KEYSYM ? key == keyCode : key == scanCode;
    }
}
