// Stand-in for Mojang's class com.mojang.blaze3d.platform.TextureUtil: makes texture names and sets up their
// mip levels through GlStateManager, which records them and calls no GL.
package com.mojang.blaze3d.platform;

public class TextureUtil {
    private static final int GL_TEXTURE_2D = 0x0DE1;
    private static final int GL_RGBA = 0x1908;
    private static final int GL_UNSIGNED_BYTE = 0x1401;

    public static int generateTextureId() {
        return GlStateManager._genTexture();
    }

    public static void prepareImage(int textureId, int maxMipLevel, int width, int height) {
        // Sets no mip-level or LOD parameters, unlike Minecraft.
        GlStateManager._bindTexture(textureId);
        for (int level = 0; level <= maxMipLevel; level++) {
            GlStateManager._texImage2D(GL_TEXTURE_2D, level, GL_RGBA, width >> level, height >> level, 0, GL_RGBA,
                    GL_UNSIGNED_BYTE, null);
        }
    }

    public static void prepareImage(int textureId, int width, int height) {
        prepareImage(textureId, 0, width, height);
    }
}
