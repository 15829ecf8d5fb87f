// Stand-in for Minecraft's class net.minecraft.client.renderer.texture.DynamicTexture: a texture whose pixels the game
// writes itself. Uploading keeps the pixels on the CPU (the host has no GPU).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.server.packs.resources.ResourceManager;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        upload();
    }

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
    }

    @Override
    public void load(ResourceManager resourceManager) {
    }

    public void upload() {
        bind();
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
        releaseId();
    }
}
