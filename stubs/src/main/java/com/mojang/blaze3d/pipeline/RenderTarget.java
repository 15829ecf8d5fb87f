// Stand-in for Mojang's class com.mojang.blaze3d.pipeline.RenderTarget: a framebuffer's size; binding it for
// writing records it (and its viewport) in GlStateManager, with no GL.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;

public class RenderTarget {
    private static final int GL_FRAMEBUFFER = 0x8D40;

    public int viewWidth;
    public int viewHeight;
    private final int frameBufferId;

    public RenderTarget(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.frameBufferId = GlStateManager.glGenFramebuffers();
    }

    public void bindWrite(boolean setViewport) {
        GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, frameBufferId);
        if (setViewport) {
            GlStateManager._viewport(0, 0, viewWidth, viewHeight);
        }
    }
}
