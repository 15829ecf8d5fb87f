// Stand-in for Mojang's class com.mojang.blaze3d.vertex.VertexBuffer: a GPU mesh slot. It takes GL object names
// from GlStateManager and keeps the index count of what was uploaded; binding is recorded and drawing draws
// nothing, there is no GL.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private int vertexBufferId;
    private int indexBufferId;
    private int arrayObjectId;
    private int indexCount;

    /**
     * The usage is ignored here; Minecraft gives it to GL as the buffer's hint.
     */
    public VertexBuffer(Usage usage) {
        RenderSystem.assertOnRenderThread();
        this.vertexBufferId = GlStateManager._glGenBuffers();
        this.indexBufferId = GlStateManager._glGenBuffers();
        this.arrayObjectId = GlStateManager._glGenVertexArrays();
    }

    /** Takes the mesh (its index count is kept) and closes it, as the game does once a mesh is on the GPU. */
    public void upload(MeshData meshData) {
        try (meshData) {
            if (isInvalid()) {
                return;
            }
            RenderSystem.assertOnRenderThread();
            this.indexCount = meshData.drawState().indexCount();
        }
    }

    /** Takes a new order of the same indices (a re-sorted translucent mesh) and closes the result. */
    public void uploadIndexBuffer(ByteBufferBuilder.Result result) {
        try (result) {
            if (isInvalid()) {
                return;
            }
            RenderSystem.assertOnRenderThread();
        }
    }

    public void bind() {
        GlStateManager._glBindVertexArray(arrayObjectId);
    }

    public static void unbind() {
        GlStateManager._glBindVertexArray(0);
    }

    /** Would draw the uploaded indices; with no GL nothing is drawn. */
    public void draw() {
    }

    /**
     * Matrices and shader are ignored; Minecraft applies the shader before drawing.
     */
    public void drawWithShader(Matrix4f modelViewMatrix, Matrix4f projectionMatrix, ShaderInstance shader) {
        draw();
    }

    public boolean isInvalid() {
        return arrayObjectId == -1;
    }

    @Override
    public void close() {
        if (vertexBufferId != -1) {
            RenderSystem.glDeleteBuffers(vertexBufferId);
            vertexBufferId = -1;
        }
        if (indexBufferId != -1) {
            RenderSystem.glDeleteBuffers(indexBufferId);
            indexBufferId = -1;
        }
        if (arrayObjectId != -1) {
            RenderSystem.glDeleteVertexArrays(arrayObjectId);
            arrayObjectId = -1;
        }
    }

    public enum Usage {
        STATIC,
        DYNAMIC
    }
}
