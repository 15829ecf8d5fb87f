// Stand-in for Mojang's class com.mojang.blaze3d.vertex.ByteBufferBuilder: a growable block of native memory
// (through LWJGL's MemoryUtil) that is written in place and cut into results; once every result is closed the
// block is reused from its start, and closing the builder frees it.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

public class ByteBufferBuilder implements AutoCloseable {
    private long pointer;
    private int capacity;
    private int writeOffset;
    private int nextResultOffset;
    private int openResults;
    private int generation;

    public ByteBufferBuilder(int capacity) {
        this.capacity = Math.max(1, capacity);
        this.pointer = MemoryUtil.nmemAlloc(this.capacity);
        if (pointer == MemoryUtil.NULL) {
            throw new OutOfMemoryError("Failed to allocate " + this.capacity + " bytes");
        }
    }

    /** Makes room for the given bytes at the end and returns their address. */
    public long reserve(int bytes) {
        int offset = writeOffset;
        int end = Math.addExact(offset, bytes);
        if (end > capacity) {
            int grown = (int) Math.min(Integer.MAX_VALUE, Math.max(end, capacity * 2L));
            long moved = MemoryUtil.nmemRealloc(pointer, grown);
            if (moved == MemoryUtil.NULL) {
                throw new OutOfMemoryError("Failed to grow buffer to " + grown + " bytes");
            }
            pointer = moved;
            capacity = grown;
        }
        writeOffset = end;
        return pointer + offset;
    }

    /** The bytes written since the last result, or null when there are none. */
    @Nullable
    public Result build() {
        if (pointer == MemoryUtil.NULL) {
            throw new IllegalStateException("Buffer is closed");
        }
        int offset = nextResultOffset;
        int size = writeOffset - offset;
        if (size == 0) {
            return null;
        }
        nextResultOffset = writeOffset;
        openResults++;
        return new Result(offset, size, generation);
    }

    private void resultClosed(int resultGeneration) {
        if (resultGeneration != generation) {
            return;
        }
        if (--openResults == 0 && nextResultOffset == writeOffset) {
            writeOffset = 0;
            nextResultOffset = 0;
            generation++;
        }
    }

    @Override
    public void close() {
        if (pointer != MemoryUtil.NULL) {
            MemoryUtil.nmemFree(pointer);
            pointer = MemoryUtil.NULL;
            generation++;
        }
    }

    public class Result implements AutoCloseable {
        private final int offset;
        private final int size;
        private final int resultGeneration;
        private boolean closed;

        private Result(int offset, int size, int resultGeneration) {
            this.offset = offset;
            this.size = size;
            this.resultGeneration = resultGeneration;
        }

        public ByteBuffer byteBuffer() {
            if (closed || resultGeneration != generation) {
                throw new IllegalStateException("Buffer result is no longer valid");
            }
            return MemoryUtil.memByteBuffer(pointer + offset, size);
        }

        @Override
        public void close() {
            if (!closed) {
                closed = true;
                resultClosed(resultGeneration);
            }
        }
    }
}
