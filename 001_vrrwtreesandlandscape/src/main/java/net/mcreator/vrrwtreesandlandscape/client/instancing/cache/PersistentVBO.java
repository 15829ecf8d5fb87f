/*
 * Batches vertices in a growable native FloatBuffer and draws them from a GL buffer tied to a
 * vertex array object, both created by the first upload or draw. Callers fill a batch with begin()
 * and the vertex methods, then call end() and draw; a draw uploads first if the batch is dirty.
 * Each draw places a fence sync, and the next upload waits on it before replacing the GPU data.
 * cleanup() releases the GL objects and the native memory.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.cache;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.system.MemoryUtil;

public class PersistentVBO {

    public enum VertexFormat {
        /**
         * Counts are floats per vertex: 3 position, 2 texture, 4 colour and 3 normal, e.g. 3 + 4 =
         * 7 for POSITION_COLOR.
         */
        POSITION_COLOR(7),
        POSITION_COLOR_TEX(9),
        POSITION_TEX_COLOR(9),
        POSITION_TEX_COLOR_NORMAL(12);

        final int floats;

        VertexFormat(int f) {
            this.floats = f;
        }
    }

    private int vao;
    private int vbo;
    private int vertexCount;
    /**
     * capacity and gpuCapacity count floats, not vertices or bytes, and a fence of 0 means no sync
     * is outstanding.
     */
    private int capacity;
    private int gpuCapacity = 0;
    private boolean dirty = true;
    private boolean initialized = false;
    private FloatBuffer stagingBuffer;
    private long fence = 0;

    private final VertexFormat format;
    private final int floatsPerVertex;

    public PersistentVBO(VertexFormat fmt, int initCapacity) {
        this.format = fmt;
        this.floatsPerVertex = fmt.floats;
        // initCapacity is in vertices, e.g. 100 with POSITION_COLOR reserves 700 floats.
        this.capacity = initCapacity * floatsPerVertex;
        this.stagingBuffer = MemoryUtil.memAllocFloat(this.capacity);
    }

    private void initGL() {
        if (initialized) return;

        vao = GL30.glGenVertexArrays();
        vbo = GL15.glGenBuffers();

        // The VAO is bound while the buffer and attribute pointers are set, so it records them.
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, (long) capacity * 4, GL15.GL_DYNAMIC_DRAW);
        gpuCapacity = capacity;

        setupVertexAttribs();

        GL30.glBindVertexArray(0);
        initialized = true;
    }

    private void setupVertexAttribs() {
        int stride = floatsPerVertex * 4;

        switch (format) {
            case POSITION_COLOR -> {
                GL20.glEnableVertexAttribArray(0);
                GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0);
                GL20.glEnableVertexAttribArray(1);
                GL20.glVertexAttribPointer(1, 4, GL11.GL_FLOAT, false, stride, 12);
            }
            // Both names share one layout, with texture at byte 12 and colour at byte 20, matching
            // the argument order of the nine-float vertex overload.
            case POSITION_COLOR_TEX, POSITION_TEX_COLOR -> {
                GL20.glEnableVertexAttribArray(0);
                GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0);
                GL20.glEnableVertexAttribArray(1);
                GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, stride, 12);
                GL20.glEnableVertexAttribArray(2);
                GL20.glVertexAttribPointer(2, 4, GL11.GL_FLOAT, false, stride, 20);
            }
            case POSITION_TEX_COLOR_NORMAL -> {
                GL20.glEnableVertexAttribArray(0);
                GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, 0);
                GL20.glEnableVertexAttribArray(1);
                GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, stride, 12);
                GL20.glEnableVertexAttribArray(2);
                GL20.glVertexAttribPointer(2, 4, GL11.GL_FLOAT, false, stride, 20);
                GL20.glEnableVertexAttribArray(3);
                GL20.glVertexAttribPointer(3, 3, GL11.GL_FLOAT, false, stride, 36);
            }
        }
    }

    public void begin() {
        stagingBuffer.clear();
        vertexCount = 0;
    }

    public void vertex(float x, float y, float z, float r, float g, float b, float a) {
        ensureCapacity(floatsPerVertex);
        stagingBuffer.put(x).put(y).put(z).put(r).put(g).put(b).put(a);
        vertexCount++;
    }

    public void vertex(float x, float y, float z, float u, float v, float r, float g, float b, float a) {
        ensureCapacity(floatsPerVertex);
        stagingBuffer.put(x).put(y).put(z).put(u).put(v).put(r).put(g).put(b).put(a);
        vertexCount++;
    }

    public void vertex(float x, float y, float z,
                       float u, float v,
                       float r, float g, float b, float a,
                       float nx, float ny, float nz) {
        ensureCapacity(floatsPerVertex);
        stagingBuffer.put(x).put(y).put(z)
                .put(u).put(v)
                .put(r).put(g).put(b).put(a)
                .put(nx).put(ny).put(nz);
        vertexCount++;
    }

    public void vertexRaw(float... data) {
        ensureCapacity(data.length);
        for (float f : data) {
            stagingBuffer.put(f);
        }
        // Integer division counts whole vertices only, e.g. 20 floats with a 9-float format adds
        // 2.
        vertexCount += (data.length / floatsPerVertex);
    }

    private void ensureCapacity(int needed) {
        if (stagingBuffer.position() + needed > capacity) {
            // Grows to at least double, or to the need plus 1024 spare floats, e.g. capacity 700,
            // position 700 and needed 7 give max(1400, 1731) = 1731.
            int newCap = Math.max(capacity * 2, stagingBuffer.position() + needed + 1024);
            FloatBuffer newBuf = MemoryUtil.memAllocFloat(newCap);
            // flip() then put() copies exactly the written floats, so writing resumes at the same
            // position.
            stagingBuffer.flip();
            newBuf.put(stagingBuffer);
            MemoryUtil.memFree(stagingBuffer);
            stagingBuffer = newBuf;
            capacity = newCap;
        }
    }

    public void end() {
        dirty = true;
    }

    public void markDirty() {
        this.dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void upload() {
        // An empty batch is not uploaded and stays dirty.
        if (!dirty || vertexCount == 0) return;

        initGL();
        // Waits for the previous draw's fence before the buffer contents are replaced.
        waitForFence();

        stagingBuffer.flip();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);

        int neededFloats = stagingBuffer.remaining();
        if (neededFloats > gpuCapacity) {
            // glBufferData reallocates to twice the need and discards the old contents, which the
            // sub-upload from offset 0 then fills.
            int newGpuCapacity = neededFloats * 2;
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, (long) newGpuCapacity * 4, GL15.GL_DYNAMIC_DRAW);
            gpuCapacity = newGpuCapacity;
        }

        GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0, stagingBuffer);
        // The staged floats are dropped once uploaded, while vertexCount is kept so later draws
        // still cover the uploaded vertices.
        stagingBuffer.clear();
        dirty = false;
    }

    public void draw(int glMode) {
        if (vertexCount == 0) return;

        initGL();
        if (dirty) upload();

        GL30.glBindVertexArray(vao);
        GL11.glDrawArrays(glMode, 0, vertexCount);
        GL30.glBindVertexArray(0);

        placeFence();
    }

    public void drawTriangles() {
        draw(GL11.GL_TRIANGLES);
    }

    public void drawQuads() {
        if (vertexCount == 0) return;

        initGL();
        if (dirty) upload();

        GL30.glBindVertexArray(vao);

        // Each group of four vertices is drawn as its own triangle fan, and leftovers are skipped,
        // e.g. 10 vertices draw 2 quads.
        int quadCount = vertexCount / 4;
        for (int q = 0; q < quadCount; q++) {
            int base = q * 4;
            GL11.glDrawArrays(GL11.GL_TRIANGLE_FAN, base, 4);
        }

        GL30.glBindVertexArray(0);
        placeFence();
    }

    private void waitForFence() {
        if (fence != 0) {
            // A zero-timeout poll comes first; only an unsignalled fence gets a flush and a wait
            // of up to 10,000,000 ns, and the sync is deleted either way.
            int result = GL32.glClientWaitSync(fence, 0, 0);
            if (result == GL32.GL_ALREADY_SIGNALED || result == GL32.GL_CONDITION_SATISFIED) {
                // already done
            } else {
                GL32.glClientWaitSync(fence, GL32.GL_SYNC_FLUSH_COMMANDS_BIT, 10_000_000);
            }
            GL32.glDeleteSync(fence);
            fence = 0;
        }
    }

    private void placeFence() {
        // Only the newest fence is kept, and an older one is deleted without waiting on it.
        if (fence != 0) {
            GL32.glDeleteSync(fence);
        }
        fence = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
    }

    public int getVertexCount() {
        return vertexCount;
    }

    public boolean hasData() {
        return vertexCount > 0;
    }

    public void clear() {
        stagingBuffer.clear();
        vertexCount = 0;
        dirty = true;
    }

    public void cleanup() {
        // After this the staging buffer is null, so the object can't take vertices again.
        waitForFence();
        if (initialized) {
            GL30.glDeleteVertexArrays(vao);
            GL15.glDeleteBuffers(vbo);
            initialized = false;
        }
        if (stagingBuffer != null) {
            MemoryUtil.memFree(stagingBuffer);
            stagingBuffer = null;
        }
    }
}
