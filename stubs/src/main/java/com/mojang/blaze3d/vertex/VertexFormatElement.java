// Stand-in for Mojang's record com.mojang.blaze3d.vertex.VertexFormatElement: one vertex attribute (its type,
// use and component count), registered under a small id so formats can name it.
package com.mojang.blaze3d.vertex;

/**
 * Unlike Minecraft's record, this stub gives elements no mask() bit.
 */
public record VertexFormatElement(int id, int index, Type type, Usage usage, int count) {
    private static final int MAX_COUNT = 32;
    private static final VertexFormatElement[] BY_ID = new VertexFormatElement[MAX_COUNT];

    public static final VertexFormatElement POSITION = register(0, 0, Type.FLOAT, Usage.POSITION, 3);
    public static final VertexFormatElement COLOR = register(1, 0, Type.UBYTE, Usage.COLOR, 4);
    public static final VertexFormatElement UV0 = register(2, 0, Type.FLOAT, Usage.UV, 2);
    public static final VertexFormatElement UV1 = register(3, 1, Type.SHORT, Usage.UV, 2);
    public static final VertexFormatElement UV2 = register(4, 2, Type.SHORT, Usage.UV, 2);
    public static final VertexFormatElement NORMAL = register(5, 0, Type.BYTE, Usage.NORMAL, 3);

    public static synchronized VertexFormatElement register(int id, int index, Type type, Usage usage, int count) {
        if (id < 0 || id >= MAX_COUNT) {
            throw new IllegalArgumentException("Element id out of range: " + id);
        }
        if (BY_ID[id] != null) {
            throw new IllegalArgumentException("Element id " + id + " is taken");
        }
        VertexFormatElement element = new VertexFormatElement(id, index, type, usage, count);
        BY_ID[id] = element;
        return element;
    }

    public static synchronized int findNextId() {
        for (int id = 0; id < MAX_COUNT; id++) {
            if (BY_ID[id] == null) {
                return id;
            }
        }
        throw new IllegalStateException("Too many vertex format elements");
    }

    public int byteSize() {
        return type.size() * count;
    }

    /**
     * This stub's Type lacks Minecraft's USHORT, UINT and INT entries.
     */
    public enum Type {
        FLOAT(4),
        UBYTE(1),
        BYTE(1),
        SHORT(2);

        private final int size;

        Type(int size) {
            this.size = size;
        }

        public int size() {
            return size;
        }
    }

    public enum Usage {
        POSITION,
        NORMAL,
        COLOR,
        UV,
        GENERIC
    }
}
