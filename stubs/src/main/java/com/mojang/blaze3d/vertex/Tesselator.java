// Stand-in for Mojang's class com.mojang.blaze3d.vertex.Tesselator: the shared buffer immediate-mode drawing
// builds its vertices in.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final int DEFAULT_BYTES = 786432;
    private static Tesselator instance;

    private final ByteBufferBuilder buffer;

    public Tesselator(int bytes) {
        this.buffer = new ByteBufferBuilder(bytes);
    }

    public static synchronized Tesselator getInstance() {
        if (instance == null) {
            instance = new Tesselator(DEFAULT_BYTES);
        }
        return instance;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        return new BufferBuilder(buffer, mode, format);
    }
}
