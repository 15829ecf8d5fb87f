// Stand-in for Mojang's class com.mojang.blaze3d.platform.GlStateManager: records the GL state the game asks for
// and hands out fresh object names; it calls no GL.
package com.mojang.blaze3d.platform;

import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class GlStateManager {
    private static final int GL_TEXTURE0 = 0x84C0;
    /**
     * One counter hands out the names for textures, framebuffers, buffers and vertex arrays alike,
     * counting up from 1. No two objects of any kind share a name and a deleted name never comes
     * back, whereas OpenGL keeps a separate name space per object kind and may hand out a deleted
     * name again.
     */
    private static final AtomicInteger NEXT_NAME = new AtomicInteger(1);

    private static int activeTexture;
    private static final int[] BOUND_TEXTURES = new int[12];
    private static boolean blend;
    private static final int[] BLEND_FUNC = { SourceFactor.ONE.value, DestFactor.ZERO.value, SourceFactor.ONE.value, DestFactor.ZERO.value };
    private static final boolean[] COLOR_MASK = { true, true, true, true };
    private static boolean cull;
    private static boolean depthTest;
    private static boolean depthMask = true;
    private static int depthFunc = 0x0201;
    private static boolean scissorTest;
    private static final int[] SCISSOR_BOX = new int[4];
    private static final int[] VIEWPORT = new int[4];
    private static int framebuffer;
    private static int vertexArray;

    public static void _activeTexture(int texture) {
        activeTexture = texture - GL_TEXTURE0;
    }

    public static void _bindTexture(int texture) {
        BOUND_TEXTURES[activeTexture] = texture;
    }

    public static int _genTexture() {
        return NEXT_NAME.getAndIncrement();
    }

    public static void _deleteTexture(int texture) {
        for (int unit = 0; unit < BOUND_TEXTURES.length; unit++) {
            if (BOUND_TEXTURES[unit] == texture) BOUND_TEXTURES[unit] = 0;
        }
    }

    public static void _texImage2D(int target, int level, int internalFormat, int width, int height, int border,
            int format, int type, IntBuffer pixels) {
        // No GL: the texture's storage is not made anywhere.
    }

    public static void _texSubImage2D(int target, int level, int xOffset, int yOffset, int width, int height,
            int format, int type, long pixels) {
        // No GL: the pixels are not sent anywhere.
    }

    public static void _enableBlend() {
        blend = true;
    }

    public static void _disableBlend() {
        blend = false;
    }

    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        BLEND_FUNC[0] = srcRgb;
        BLEND_FUNC[1] = dstRgb;
        BLEND_FUNC[2] = srcAlpha;
        BLEND_FUNC[3] = dstAlpha;
    }

    public static void _colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        COLOR_MASK[0] = red;
        COLOR_MASK[1] = green;
        COLOR_MASK[2] = blue;
        COLOR_MASK[3] = alpha;
    }

    public static void _enableCull() {
        cull = true;
    }

    public static void _disableCull() {
        cull = false;
    }

    public static void _enableDepthTest() {
        depthTest = true;
    }

    public static void _disableDepthTest() {
        depthTest = false;
    }

    public static void _depthMask(boolean mask) {
        depthMask = mask;
    }

    public static void _depthFunc(int func) {
        depthFunc = func;
    }

    public static void _enableScissorTest() {
        scissorTest = true;
    }

    public static void _disableScissorTest() {
        scissorTest = false;
    }

    public static void _scissorBox(int x, int y, int width, int height) {
        SCISSOR_BOX[0] = x;
        SCISSOR_BOX[1] = y;
        SCISSOR_BOX[2] = width;
        SCISSOR_BOX[3] = height;
    }

    public static void _viewport(int x, int y, int width, int height) {
        VIEWPORT[0] = x;
        VIEWPORT[1] = y;
        VIEWPORT[2] = width;
        VIEWPORT[3] = height;
    }

    public static int glGenFramebuffers() {
        return NEXT_NAME.getAndIncrement();
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        GlStateManager.framebuffer = framebuffer;
    }

    public static int _glGenBuffers() {
        return NEXT_NAME.getAndIncrement();
    }

    public static void _glDeleteBuffers(int buffer) {
        // No GL: nothing holds the buffer's storage.
    }

    public static int _glGenVertexArrays() {
        return NEXT_NAME.getAndIncrement();
    }

    public static void _glBindVertexArray(int array) {
        vertexArray = array;
    }

    public static void _glDeleteVertexArrays(int array) {
        if (vertexArray == array) vertexArray = 0;
    }

    /** The recorded blend, depth, cull, colour-mask and scissor state, for NeoForge's GL state backups. */
    public static SavedState _backupGlState() {
        return new SavedState(blend, BLEND_FUNC.clone(), depthTest, depthMask, depthFunc, cull, COLOR_MASK.clone(), scissorTest);
    }

    public static void _restoreGlState(SavedState state) {
        blend = state.blend();
        System.arraycopy(state.blendFunc(), 0, BLEND_FUNC, 0, 4);
        depthTest = state.depthTest();
        depthMask = state.depthMask();
        depthFunc = state.depthFunc();
        cull = state.cull();
        System.arraycopy(state.colorMask(), 0, COLOR_MASK, 0, 4);
        scissorTest = state.scissorTest();
    }

    public record SavedState(boolean blend, int[] blendFunc, boolean depthTest, boolean depthMask, int depthFunc,
            boolean cull, boolean[] colorMask, boolean scissorTest) {
    }

    public enum SourceFactor {
        ONE(1),
        SRC_ALPHA(0x0302);

        public final int value;

        SourceFactor(int value) {
            this.value = value;
        }
    }

    public enum DestFactor {
        ZERO(0),
        ONE(1),
        ONE_MINUS_SRC_ALPHA(0x0303);

        public final int value;

        DestFactor(int value) {
            this.value = value;
        }
    }
}
