// Stand-in for Mojang's class com.mojang.blaze3d.platform.NativeImage: an RGBA image held as an int array
// (each pixel packed as ABGR, red in the low byte), read from and written to PNG through javax.imageio;
// uploading hands a native copy of the pixels to GlStateManager, which sends nothing (there is no GL).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.lwjgl.system.MemoryUtil;

public final class NativeImage implements AutoCloseable {
    private static final int GL_TEXTURE_2D = 0x0DE1;
    private static final int GL_RGBA = 0x1908;
    private static final int GL_UNSIGNED_BYTE = 0x1401;
    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.format = Format.RGBA;
        this.width = width;
        this.height = height;
        // useCalloc is ignored: a Java array always starts zeroed, while Minecraft's image made
        // with useCalloc false holds uninitialised native memory.
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream input) throws IOException {
        BufferedImage decoded = ImageIO.read(input);
        if (decoded == null) {
            throw new IOException("Could not load image: not a readable PNG");
        }
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                image.pixels[y * image.width + x] = swapRedBlue(decoded.getRGB(x, y));
            }
        }
        return image;
    }

    public void writeToFile(Path file) throws IOException {
        checkAllocated();
        BufferedImage encoded = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                encoded.setRGB(x, y, swapRedBlue(pixels[y * width + x]));
            }
        }
        if (!ImageIO.write(encoded, "png", file.toFile())) {
            throw new IOException("No PNG writer for " + file);
        }
    }

    /** ARGB and ABGR differ only in where red and blue sit. */
    private static int swapRedBlue(int color) {
        return (color & 0xFF00FF00) | (color >> 16 & 0xFF) | (color & 0xFF) << 16;
    }

    public Format format() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        return pixels[index(x, y)];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[index(x, y)] = abgr;
    }

    private int index(int x, int y) {
        checkAllocated();
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return y * width + x;
    }

    public void upload(int level, int xOffset, int yOffset, boolean mipmap) {
        upload(level, xOffset, yOffset, 0, 0, width, height, false, false, mipmap, false);
    }

    public void upload(int level, int xOffset, int yOffset, int unpackSkipPixels, int unpackSkipRows, int width,
            int height, boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
        checkAllocated();
        // blur, clamp and mipmap reach _upload but nothing reads them, whereas Minecraft's upload
        // sets the bound texture's filtering and wrapping from them.
        _upload(level, xOffset, yOffset, unpackSkipPixels, unpackSkipRows, width, height, blur, clamp, mipmap, autoClose);
    }

    /** Hands the pixels (copied to native memory, rows as wide as the image) to the texture upload call. */
    private void _upload(int level, int xOffset, int yOffset, int unpackSkipPixels, int unpackSkipRows, int width,
            int height, boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
        IntBuffer copy = MemoryUtil.memAllocInt(pixels.length);
        try {
            copy.put(pixels).flip();
            // The skipped rows and pixels move the start address rather than going to GL unpack
            // settings: with width 16, two rows and three pixels skipped give (2 * 16 + 3) * 4 =
            // 140 bytes in.
            long first = MemoryUtil.memAddress(copy) + (long) (unpackSkipRows * this.width + unpackSkipPixels) * 4L;
            GlStateManager._texSubImage2D(GL_TEXTURE_2D, level, xOffset, yOffset, width, height, GL_RGBA,
                    GL_UNSIGNED_BYTE, first);
        } finally {
            MemoryUtil.memFree(copy);
        }
        if (autoClose) {
            close();
        }
    }

    private void checkAllocated() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
    }

    @Override
    public void close() {
        pixels = null;
    }

    public enum Format {
        RGBA
    }
}
