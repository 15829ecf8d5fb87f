// Stand-in for Mojang's class com.mojang.blaze3d.systems.RenderSystem: keeps the render state the game sets
// (shader, shader colour, fog, texture per unit, matrices; blend, depth and cull through GlStateManager), queues
// work for the render thread, and draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.GlStateBackup;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public class RenderSystem {
    private static final Queue<RenderCall> RECORDING_QUEUE = new ConcurrentLinkedQueue<>();
    private static final Map<GlStateBackup, GlStateManager.SavedState> BACKUPS = new IdentityHashMap<>();
    private static final int[] SHADER_TEXTURES = new int[12];
    private static final float[] SHADER_COLOR = { 1.0F, 1.0F, 1.0F, 1.0F };
    private static final float[] SHADER_FOG_COLOR = { 0.0F, 0.0F, 0.0F, 0.0F };
    private static final Matrix4f MODEL_VIEW_MATRIX = new Matrix4f();
    private static final Matrix4f PROJECTION_MATRIX = new Matrix4f();
    private static float shaderFogStart;
    private static float shaderFogEnd = 1.0F;
    private static FogShape shaderFogShape = FogShape.SPHERE;
    @Nullable
    private static ShaderInstance shader;

    /** The stand-in host renders on the JVM's main thread, where the launcher runs the game. */
    public static boolean isOnRenderThread() {
        return "main".equals(Thread.currentThread().getName());
    }

    /** The stand-in host has no separate init phase: its start also runs on the render thread. */
    public static boolean isOnRenderThreadOrInit() {
        return isOnRenderThread();
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) {
            throw new IllegalStateException("Rendersystem called from wrong thread " + Thread.currentThread().getName());
        }
    }

    public static void assertOnRenderThreadOrInit() {
        if (!isOnRenderThreadOrInit()) {
            throw new IllegalStateException("Rendersystem called from wrong thread " + Thread.currentThread().getName());
        }
    }

    /** Queues the call for the render thread's next frame, which this host never renders. */
    public static void recordRenderCall(RenderCall call) {
        RECORDING_QUEUE.add(call);
    }

    /** How many render calls wait in the queue for a frame. */
    public static int queuedRenderCalls() {
        return RECORDING_QUEUE.size();
    }

    public static void enableBlend() {
        // Unlike Minecraft's RenderSystem, which asserts the render thread first, this and the
        // other blend, depth and cull setters here check no thread.
        GlStateManager._enableBlend();
    }

    public static void disableBlend() {
        GlStateManager._disableBlend();
    }

    public static void defaultBlendFunc() {
        blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor srcRgb, GlStateManager.DestFactor dstRgb,
            GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
        GlStateManager._blendFuncSeparate(srcRgb.value, dstRgb.value, srcAlpha.value, dstAlpha.value);
    }

    public static void enableCull() {
        GlStateManager._enableCull();
    }

    public static void disableCull() {
        GlStateManager._disableCull();
    }

    public static void enableDepthTest() {
        GlStateManager._enableDepthTest();
    }

    public static void disableDepthTest() {
        GlStateManager._disableDepthTest();
    }

    public static void depthMask(boolean mask) {
        GlStateManager._depthMask(mask);
    }

    public static void depthFunc(int func) {
        GlStateManager._depthFunc(func);
    }

    public static void backupGlState(GlStateBackup state) {
        BACKUPS.put(state, GlStateManager._backupGlState());
    }

    public static void restoreGlState(GlStateBackup state) {
        GlStateManager.SavedState saved = BACKUPS.get(state);
        if (saved == null) {
            throw new IllegalStateException("No GL state was backed up into this backup");
        }
        GlStateManager._restoreGlState(saved);
    }

    public static void activeTexture(int texture) {
        GlStateManager._activeTexture(texture);
    }

    public static void bindTexture(int texture) {
        GlStateManager._bindTexture(texture);
    }

    public static void glDeleteBuffers(int buffer) {
        GlStateManager._glDeleteBuffers(buffer);
    }

    public static void glDeleteVertexArrays(int array) {
        GlStateManager._glDeleteVertexArrays(array);
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        // Sets the shader at once from any thread. Off the render thread, Minecraft's version of
        // this method, like its setShaderColor, queues the change as a render call instead.
        shader = supplier.get();
    }

    @Nullable
    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShaderTexture(int unit, int texture) {
        SHADER_TEXTURES[unit] = texture;
    }

    /** Binds the texture registered under the location, or none (0) when nothing is registered there. */
    public static void setShaderTexture(int unit, ResourceLocation location) {
        // Minecraft's version loads and registers a texture not yet registered, where this stub
        // leaves 0.
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(location, null);
        SHADER_TEXTURES[unit] = texture != null ? texture.getId() : 0;
    }

    public static int getShaderTexture(int unit) {
        return SHADER_TEXTURES[unit];
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static void setShaderFogStart(float start) {
        shaderFogStart = start;
    }

    public static float getShaderFogStart() {
        return shaderFogStart;
    }

    public static void setShaderFogEnd(float end) {
        shaderFogEnd = end;
    }

    public static float getShaderFogEnd() {
        return shaderFogEnd;
    }

    public static float[] getShaderFogColor() {
        return SHADER_FOG_COLOR;
    }

    public static FogShape getShaderFogShape() {
        return shaderFogShape;
    }

    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW_MATRIX;
    }

    public static Matrix4f getProjectionMatrix() {
        return PROJECTION_MATRIX;
    }
}
