// Stand-in for Mojang's class com.mojang.blaze3d.vertex.BufferBuilder: writes each vertex into a ByteBufferBuilder
// in the byte layout of its format (floats for position and UV, bytes for colour and normal, shorts for light)
// and hands the result out as MeshData.
package com.mojang.blaze3d.vertex;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private long vertexPointer = -1L;
    private int vertices;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
    }

    /** The mesh built so far, or null when no vertex was added; the builder is done afterwards. */
    @Nullable
    public MeshData build() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        building = false;
        vertexPointer = -1L;
        if (vertices == 0) {
            return null;
        }
        ByteBufferBuilder.Result result = buffer.build();
        if (result == null) {
            return null;
        }
        MeshData.DrawState state = new MeshData.DrawState(format, vertices, mode.indexCount(vertices), mode,
                VertexFormat.IndexType.least(vertices));
        return new MeshData(result, state);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        vertexPointer = buffer.reserve(format.getVertexSize());
        // This stub zeroes each new vertex, so an element that is never set stays zero;
        // Minecraft's builder instead throws when a vertex is ended with any element of its format
        // unset.
        MemoryUtil.memSet(vertexPointer, 0, format.getVertexSize());
        vertices++;
        long at = elementPointer(VertexFormatElement.POSITION);
        if (at != -1L) {
            MemoryUtil.memPutFloat(at, x);
            MemoryUtil.memPutFloat(at + 4, y);
            MemoryUtil.memPutFloat(at + 8, z);
        }
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        long at = elementPointer(VertexFormatElement.COLOR);
        if (at != -1L) {
            MemoryUtil.memPutByte(at, (byte) red);
            MemoryUtil.memPutByte(at + 1, (byte) green);
            MemoryUtil.memPutByte(at + 2, (byte) blue);
            MemoryUtil.memPutByte(at + 3, (byte) alpha);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        long at = elementPointer(VertexFormatElement.UV0);
        if (at != -1L) {
            MemoryUtil.memPutFloat(at, u);
            MemoryUtil.memPutFloat(at + 4, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        long at = elementPointer(VertexFormatElement.UV1);
        if (at != -1L) {
            MemoryUtil.memPutShort(at, (short) u);
            MemoryUtil.memPutShort(at + 2, (short) v);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        long at = elementPointer(VertexFormatElement.UV2);
        if (at != -1L) {
            MemoryUtil.memPutShort(at, (short) u);
            MemoryUtil.memPutShort(at + 2, (short) v);
        }
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        long at = elementPointer(VertexFormatElement.NORMAL);
        if (at != -1L) {
            MemoryUtil.memPutByte(at, normalByte(x));
            MemoryUtil.memPutByte(at + 1, normalByte(y));
            MemoryUtil.memPutByte(at + 2, normalByte(z));
        }
        return this;
    }

    private static byte normalByte(float value) {
        return (byte) (int) (Math.max(-1.0F, Math.min(1.0F, value)) * 127.0F);
    }

    /** Where the element of the current vertex lies, or -1 when the format lacks it. */
    private long elementPointer(VertexFormatElement element) {
        // This stub throws for any setter when no vertex is open; Minecraft's builder returns -1
        // for an element it is not waiting for, as before the first vertex, and ignores a second
        // set of the same element.
        if (vertexPointer == -1L) {
            throw new IllegalStateException("Not building!");
        }
        int offset = format.getOffset(element);
        return offset == -1 ? -1L : vertexPointer + offset;
    }
}
