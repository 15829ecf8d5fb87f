// Stand-in for Mojang's class com.mojang.blaze3d.vertex.MeshData: the vertices (and, when given, indices) a
// builder produced, with how to draw them; closing it gives the memory back to its builder.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import org.jetbrains.annotations.Nullable;

public class MeshData implements AutoCloseable {
    private final ByteBufferBuilder.Result vertexBuffer;
    @Nullable
    private ByteBufferBuilder.Result indexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBufferBuilder.Result vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer.byteBuffer();
    }

    @Nullable
    public ByteBuffer indexBuffer() {
        // Always null in this stub, which never sets indexBuffer.
        return indexBuffer != null ? indexBuffer.byteBuffer() : null;
    }

    public DrawState drawState() {
        return drawState;
    }

    @Override
    public void close() {
        vertexBuffer.close();
        if (indexBuffer != null) {
            indexBuffer.close();
        }
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode,
            VertexFormat.IndexType indexType) {
    }
}
