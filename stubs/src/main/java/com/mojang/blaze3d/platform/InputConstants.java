// Stand-in for Mojang's class com.mojang.blaze3d.platform.InputConstants: the kinds of input a key mapping reads.
package com.mojang.blaze3d.platform;

public class InputConstants {
    /**
     * Minecraft also has SCANCODE and MOUSE.
     */
    public enum Type {
        /** A keyboard key named by its GLFW key code. */
        KEYSYM
    }
}
