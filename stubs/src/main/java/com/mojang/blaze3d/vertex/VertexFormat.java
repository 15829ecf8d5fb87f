// Stand-in for Mojang's class com.mojang.blaze3d.vertex.VertexFormat: named vertex attributes laid out one after
// another, with the byte offset of each and the vertex size; also the primitive modes and index types.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VertexFormat {
    private final List<String> names;
    private final int[] offsetsById;
    private final int vertexSize;

    private VertexFormat(List<String> names, int[] offsetsById, int vertexSize) {
        this.names = List.copyOf(names);
        this.offsetsById = offsetsById;
        this.vertexSize = vertexSize;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getVertexSize() {
        return vertexSize;
    }

    /** The byte offset of the element inside a vertex, or -1 when the format lacks it. */
    public int getOffset(VertexFormatElement element) {
        return offsetsById[element.id()];
    }

    @Override
    public String toString() {
        return "VertexFormat" + names;
    }

    public static class Builder {
        private final List<String> names = new ArrayList<>();
        private final int[] offsetsById = new int[32];
        private int offset;

        Builder() {
            Arrays.fill(offsetsById, -1);
        }

        public Builder add(String name, VertexFormatElement element) {
            if (offsetsById[element.id()] != -1) {
                throw new IllegalStateException("Duplicate element " + element + " in vertex format");
            }
            names.add(name);
            offsetsById[element.id()] = offset;
            offset += element.byteSize();
            return this;
        }

        public Builder padding(int bytes) {
            offset += bytes;
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(names, offsetsById.clone(), offset);
        }
    }

    public enum Mode {
        TRIANGLES,
        TRIANGLE_STRIP,
        QUADS;

        /** How many indices draw this many vertices: quads are drawn as two triangles each. */
        public int indexCount(int vertices) {
            return this == QUADS ? vertices / 4 * 6 : vertices;
        }
    }

    public enum IndexType {
        SHORT(2),
        INT(4);

        public final int bytes;

        IndexType(int bytes) {
            this.bytes = bytes;
        }

        public static IndexType least(int indexCount) {
            return (indexCount & 0xFFFF0000) != 0 ? INT : SHORT;
        }
    }
}
