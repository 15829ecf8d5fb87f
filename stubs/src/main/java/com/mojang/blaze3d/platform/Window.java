// Stand-in for Mojang's class com.mojang.blaze3d.platform.Window: the game window's size in pixels and its GUI
// scale (the largest that keeps at least 320x240 GUI pixels); no GLFW window is opened, the handle is 0.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width;
    private final int height;
    private final int guiScale;
    private final int framerateLimit;

    public Window(int width, int height, int framerateLimit) {
        this.width = width;
        this.height = height;
        this.framerateLimit = framerateLimit;
        // Always the automatic scale; Minecraft follows the GUI Scale option.
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        this.guiScale = scale;
    }

    public long getWindow() {
        return 0L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }

    public int getFramerateLimit() {
        return framerateLimit;
    }
}
