// Stand-in for Minecraft's class net.minecraft.client.renderer.texture.SpriteContents: a sprite's name, frame size and
// source image; the image holds the animation frames side by side, row after row.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.stream.IntStream;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    private final ResourceLocation name;
    private final int width;
    private final int height;
    private final NativeImage originalImage;
    private final int frameCount;

    public SpriteContents(ResourceLocation name, int width, int height, NativeImage originalImage) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.originalImage = originalImage;
        this.frameCount = (originalImage.getWidth() / width) * (originalImage.getHeight() / height);
    }

    public ResourceLocation name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public IntStream getUniqueFrames() {
        return IntStream.range(0, frameCount);
    }

    /** Steps through the frames of an animated sprite; a sprite of one frame has no ticker. */
    public SpriteTicker createTicker() {
        if (frameCount <= 1) return null;
        return new SpriteTicker() {
            private int frame;

            @Override
            public void tickAndUpload(int x, int y) {
                // Steps a frame each tick, uploading nothing; the game waits each frame's time,
                // then uploads at (x, y).
                frame = (frame + 1) % frameCount;
            }

            @Override
            public void close() {
            }
        };
    }

    int getPixelRGBA(int frame, int x, int y) {
        int framesPerRow = originalImage.getWidth() / width;
        return originalImage.getPixelRGBA(x + frame % framesPerRow * width, y + frame / framesPerRow * height);
    }
}
