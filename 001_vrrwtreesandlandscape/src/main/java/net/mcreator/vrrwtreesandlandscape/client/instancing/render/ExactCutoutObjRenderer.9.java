package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.minecraft.client.renderer.ShaderInstance;
import org.lwjgl.opengl.ARBBaseInstance;
import org.lwjgl.opengl.ARBInstancedArrays;
import org.lwjgl.opengl.ARBMultiDrawIndirect;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GL40C;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;

public final class ExactCutoutObjRenderer {
    private static int visibleDepthBinCount = 1;

    private static long visibleStreamGeneration;

    private static final class Allocation {
        final int count;
        final int[] patternSlots;
        final int[] packedInstances;
        int persistentBase = -1;

        Allocation(final int count, final int[] patternSlots, final int[] packedInstances) {
            this.count = count;
            this.patternSlots = patternSlots;
            this.packedInstances = packedInstances;
        }
    }

    private static final class MeshGpu implements AutoCloseable {
        final StaticMesh mesh;
        final int vao;
        final int staticVbo;
        final int ebo;
        int instanceVbo;
        int appearanceBuffer;
        final int appearanceTexture;
        final int instanceBlockLocation;
        final int instanceOffsetLocation;
        final int appearanceBaseLocation;
        final IdentityHashMap<int[], Pattern> patternsByIdentity = new IdentityHashMap<>();
        final Map<Integer, Pattern> patternsBySlot = new HashMap<>();

        final List<Allocation> visibleAllocations = new ArrayList<>();
        final IntArrayList visibleAllocationBins = new IntArrayList();
        final int[] visibleBinBaseInstances = new int[4];
        final int[] visibleBinInstanceCounts = new int[4];
        final int[] visibleBinRangeCounts = new int[4];

        int instanceCapacity;
        int patternCapacity;
        int visibleInstanceCount;
        long uploadedVisibleGeneration = Long.MIN_VALUE;

        IntBuffer visibleInstanceScratch;

        // 持久流：按 allocation 固定槽位，新可见的 allocation 才上传，整体可见合批为一条 indirect
        final LinkedHashSet<Allocation> persistentResident = new LinkedHashSet<>();
        final TreeMap<Integer, FreeRange> persistentFreeByBase = new TreeMap<>();
        final TreeMap<Integer, LinkedHashSet<FreeRange>> persistentFreeBySize = new TreeMap<>();
        int persistentTail;
        int persistentFreed;
        int persistentCommandBuffer;
        IntBuffer persistentCommandScratch;
        int persistentCommandCount;
        int persistentVisibleInstances;
        int persistentVisibleRanges;
        long persistentPreparedGeneration = Long.MIN_VALUE;
        boolean persistentDirty = true;
        boolean streamDirty;

        void prepareVisiblePersistent() {
            if (persistentDirty) {
                // 实例缓冲已被流式路径覆盖，丢弃全部 resident 槽位从头重排
                for (final Allocation resident : persistentResident) {
                    resident.persistentBase = -1;
                }
                persistentResident.clear();
                persistentFreeByBase.clear();
                persistentFreeBySize.clear();
                persistentTail = 0;
                persistentFreed = 0;
                persistentDirty = false;
                persistentPreparedGeneration = Long.MIN_VALUE;
            }
            if (persistentPreparedGeneration == visibleStreamGeneration) {
                return;
            }
            final long prepareStarted = ProfilerCounters.isEnabled() ? System.nanoTime() : 0L;
            persistentPreparedGeneration = visibleStreamGeneration;
            for (final Allocation allocation : visibleAllocations) {
                if (allocation.persistentBase < 0) {
                    persistentInstall(allocation);
                }
            }
            ensurePersistentCommandScratch(visibleAllocations.size() * 5);
            persistentCommandScratch.clear();
            int commands = 0;
            int instances = 0;

            // base 连续的 range 合并为一条命令，顺序遍历以连续性作唯一判据
            int runBase = -1;
            int runCount = 0;
            for (final Allocation allocation : visibleAllocations) {
                if (runCount > 0 && allocation.persistentBase == runBase + runCount) {
                    runCount += allocation.count;
                } else {
                    if (runCount > 0) {
                        putPersistentCommand(runBase, runCount);
                        commands++;
                    }
                    runBase = allocation.persistentBase;
                    runCount = allocation.count;
                }
                instances += allocation.count;
            }
            if (runCount > 0) {
                putPersistentCommand(runBase, runCount);
                commands++;
            }
            persistentCommandCount = commands;
            persistentVisibleInstances = instances;
            persistentVisibleRanges = visibleAllocations.size();
            if (commands > 0) {
                persistentCommandScratch.flip();
                if (persistentCommandBuffer == 0) {
                    persistentCommandBuffer = GL15C.glGenBuffers();
                }
                GL15C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, persistentCommandBuffer);
                GL15C.glBufferData(GL40C.GL_DRAW_INDIRECT_BUFFER, persistentCommandScratch, GL15C.GL_STREAM_DRAW);
                GL15C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, 0);
                if (ProfilerCounters.isEnabled()) {
                    ProfilerCounters.add("exactCutout.persistentCommandBytes", commands * 5L * Integer.BYTES);
                }
            }
            if (prepareStarted != 0L) {
                ProfilerCounters.addTime("exact.phase.persistentPrepare", System.nanoTime() - prepareStarted);
            }
        }

        private void putPersistentCommand(final int baseInstance, final int instanceCount) {
            persistentCommandScratch.put(mesh.indices.length);
            persistentCommandScratch.put(instanceCount);
            persistentCommandScratch.put(0);
            persistentCommandScratch.put(0);
            persistentCommandScratch.put(baseInstance);
        }

        private void persistentInstall(final Allocation allocation) {
            final int freeBase = persistentTakeBestFit(allocation.count);
            if (freeBase >= 0) {
                allocation.persistentBase = freeBase;
            } else {
                if (persistentTail + allocation.count > instanceCapacity) {
                    persistentRebuild(allocation.count);
                }
                allocation.persistentBase = persistentTail;
                persistentTail += allocation.count;
            }
            persistentResident.add(allocation);
            persistentUploadRegion(allocation);
        }

        private void persistentFree(final int base, final int count) {
            int mergedBase = base;
            int mergedCount = count;
            persistentFreed += count;
            final Map.Entry<Integer, FreeRange> lowerEntry = persistentFreeByBase.floorEntry(base);
            if (lowerEntry != null) {
                final FreeRange lower = lowerEntry.getValue();
                if (lower.base + lower.count == base) {
                    removePersistentFreeRange(lower);
                    mergedBase = lower.base;
                    mergedCount += lower.count;
                }
            }
            final Map.Entry<Integer, FreeRange> upperEntry = persistentFreeByBase.ceilingEntry(mergedBase);
            if (upperEntry != null) {
                final FreeRange upper = upperEntry.getValue();
                if (mergedBase + mergedCount == upper.base) {
                    removePersistentFreeRange(upper);
                    mergedCount += upper.count;
                }
            }
            if (mergedBase + mergedCount == persistentTail) {
                persistentTail = mergedBase;
                persistentFreed -= mergedCount;
            } else {
                addPersistentFreeRange(new FreeRange(mergedBase, mergedCount));
            }
        }

        private int persistentTakeBestFit(final int required) {
            final Map.Entry<Integer, LinkedHashSet<FreeRange>> sizeEntry = persistentFreeBySize.ceilingEntry(required);
            if (sizeEntry == null) {
                return -1;
            }
            final FreeRange range = sizeEntry.getValue().iterator().next();
            removePersistentFreeRange(range);
            persistentFreed -= required;
            if (range.count > required) {
                addPersistentFreeRange(new FreeRange(range.base + required, range.count - required));
            }
            return range.base;
        }

        private void addPersistentFreeRange(final FreeRange range) {
            persistentFreeByBase.put(range.base, range);
            persistentFreeBySize.computeIfAbsent(range.count, ignored -> new LinkedHashSet<>()).add(range);
        }

        private void removePersistentFreeRange(final FreeRange range) {
            persistentFreeByBase.remove(range.base);
            final LinkedHashSet<FreeRange> sameSize = persistentFreeBySize.get(range.count);
            if (sameSize != null) {
                sameSize.remove(range);
                if (sameSize.isEmpty()) {
                    persistentFreeBySize.remove(range.count);
                }
            }
        }

        private void persistentUploadRegion(final Allocation allocation) {
            visibleInstanceScratch.clear();
            visibleInstanceScratch.put(allocation.packedInstances);
            visibleInstanceScratch.flip();
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceVbo);
            GL15C.glBufferSubData(GL15C.GL_ARRAY_BUFFER, allocation.persistentBase * 28L, visibleInstanceScratch);
            streamDirty = true;
            if (ProfilerCounters.isEnabled()) {
                ProfilerCounters.add("exactCutout.persistentBytesUploaded", allocation.count * 28L);
            }
        }

        // 必要时先扩容，然后清空 free list，从 0 重排现有 resident 并重新上传
        private void persistentRebuild(final int extraInstances) {
            int live = 0;
            for (final Allocation resident : persistentResident) {
                live += resident.count;
            }
            final int required = Math.max(1, Math.addExact(live, extraInstances));
            if (required > instanceCapacity) {
                ensureInstanceCapacity(required);
                persistentDirty = false;
            }
            persistentTail = 0;
            persistentFreed = 0;
            persistentFreeByBase.clear();
            persistentFreeBySize.clear();
            for (final Allocation resident : persistentResident) {
                resident.persistentBase = persistentTail;
                persistentTail += resident.count;
                persistentUploadRegion(resident);
            }
        }

        private static final class FreeRange {
            final int base;
            final int count;

            FreeRange(final int base, final int count) {
                this.base = base;
                this.count = count;
            }
        }

        private void ensurePersistentCommandScratch(final int requiredInts) {
            final int required = Math.max(64, requiredInts);
            if (persistentCommandScratch == null || persistentCommandScratch.capacity() < required) {
                if (persistentCommandScratch != null) {
                    MemoryUtil.memFree(persistentCommandScratch);
                }
                persistentCommandScratch = MemoryUtil.memAllocInt(Integer.highestOneBit(Math.max(1, required - 1)) * 2);
            }
        }

        void drawPersistentWhole() {
            if (persistentCommandCount == 0) {
                return;
            }
            bindForDraw();
            GL15C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, persistentCommandBuffer);
            if (GL.getCapabilities().OpenGL43) {
                GL43C.glMultiDrawElementsIndirect(GL11C.GL_TRIANGLES, GL11C.GL_UNSIGNED_SHORT, 0L, persistentCommandCount, 0);
            } else {
                ARBMultiDrawIndirect.glMultiDrawElementsIndirect(GL11C.GL_TRIANGLES, GL11C.GL_UNSIGNED_SHORT, 0L, persistentCommandCount, 0);
            }
            GL15C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, 0);
            recordDraw(persistentVisibleInstances, persistentVisibleRanges);
        }

        private void ensurePatternCapacity(final int required) {
            if (required <= patternCapacity) {
                return;
            }
            int capacity = Math.max(2, patternCapacity);
            while (capacity < required) {
                capacity = Math.multiplyExact(capacity, 2);
            }
            growPatternBuffer(capacity);
        }

        private void growPatternBuffer(final int capacity) {
            final long texels = (long) capacity * mesh.vertexCount;
            final int maximum = GL11C.glGetInteger(GL31C.GL_MAX_TEXTURE_BUFFER_SIZE);
            if (texels > maximum) {
                throw new IllegalStateException("Appearance TBO exceeds GL_MAX_TEXTURE_BUFFER_SIZE: " + texels + " > " + maximum);
            }
            final int replacement = GL15C.glGenBuffers();
            GL15C.glBindBuffer(GL31C.GL_TEXTURE_BUFFER, replacement);
            final long bytes = texels * 1L * 4L;
            GL15C.glBufferData(GL31C.GL_TEXTURE_BUFFER, bytes, GL15C.GL_DYNAMIC_DRAW);
            if (patternCapacity > 0) {
                final long oldBytes = (long) patternCapacity * mesh.vertexCount * 1L * 4L;
                GL15C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, appearanceBuffer);
                GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, replacement);
                GL31C.glCopyBufferSubData(GL31C.GL_COPY_READ_BUFFER, GL31C.GL_COPY_WRITE_BUFFER, 0L, 0L, oldBytes);
                GL15C.glDeleteBuffers(appearanceBuffer);
            }
            appearanceBuffer = replacement;
            patternCapacity = capacity;
            GL11C.glBindTexture(GL31C.GL_TEXTURE_BUFFER, appearanceTexture);
            GL31C.glTexBuffer(GL31C.GL_TEXTURE_BUFFER, GL30C.GL_R32UI, appearanceBuffer);
            GL11C.glBindTexture(GL31C.GL_TEXTURE_BUFFER, 0);
        }

        private void configureVao(final ShaderInstance shader) {
            GL30C.glBindVertexArray(vao);
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, staticVbo);
            GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, ebo);
            bindFloat(shader, "Position", 3, GL11C.GL_FLOAT, false,
                    20, 0L);
            bindFloat(shader, "UV0", 2, GL11C.GL_FLOAT, false,
                    20, 12L);

            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceVbo);
            GL20C.glEnableVertexAttribArray(instanceBlockLocation);
            GL30C.glVertexAttribIPointer(instanceBlockLocation, 3, GL11C.GL_INT,
                    28, 0L);
            setVertexAttribDivisor(instanceBlockLocation, 1);
            GL20C.glEnableVertexAttribArray(instanceOffsetLocation);
            GL20C.glVertexAttribPointer(instanceOffsetLocation, 3, GL11C.GL_FLOAT, false,
                    28, 12L);
            setVertexAttribDivisor(instanceOffsetLocation, 1);
            GL20C.glEnableVertexAttribArray(appearanceBaseLocation);
            GL30C.glVertexAttribIPointer(appearanceBaseLocation, 1, GL11C.GL_UNSIGNED_INT,
                    28, 24L);
            setVertexAttribDivisor(appearanceBaseLocation, 1);
            GL30C.glBindVertexArray(0);
        }

        private static void setVertexAttribDivisor(int location, int divisor) {
            final GLCapabilities capabilities = GL.getCapabilities();
            if (capabilities.OpenGL33) {
                GL33C.glVertexAttribDivisor(location, divisor);
            } else if (capabilities.GL_ARB_instanced_arrays) {
                ARBInstancedArrays.glVertexAttribDivisorARB(location, divisor);
            } else {
                throw new IllegalStateException("Instanced vertex attributes are unavailable");
            }
        }

        private static void bindFloat(final ShaderInstance shader, final String name, final int size, final int type,
                                      final boolean normalized, final int stride, final long offset) {
            final int location = GL20C.glGetAttribLocation(shader.getId(), name);
            if (location < 0) {
                return;
            }
            GL20C.glEnableVertexAttribArray(location);
            GL20C.glVertexAttribPointer(location, size, type, normalized, stride, offset);
        }

        void clearVisibleAllocations() {
            visibleAllocations.clear();
            visibleAllocationBins.clear();
        }

        void addVisibleAllocation(final Allocation allocation, final int depthBin) {
            visibleAllocations.add(allocation);
            visibleAllocationBins.add(depthBin);
        }

        // 流式路径：可见集合 generation 变化或实例缓冲被持久路径改写后，按 bin 整体重传实例缓冲
        void prepareVisibleStream() {
            if (uploadedVisibleGeneration != visibleStreamGeneration || streamDirty) {
                final long prepareStarted = ProfilerCounters.isEnabled() ? System.nanoTime() : 0L;
                streamDirty = false;
                // 这里会覆盖实例缓冲，持久路径的槽位随之失效
                persistentDirty = true;
                Arrays.fill(visibleBinBaseInstances, 0);
                Arrays.fill(visibleBinInstanceCounts, 0);
                Arrays.fill(visibleBinRangeCounts, 0);
                final int streamBins = Math.max(1, Math.min(4, visibleDepthBinCount));
                boolean binsMonotonic = true;
                int previousBin = 0;
                for (int i = 0; i < visibleAllocations.size(); i++) {
                    final int bin = Math.max(0, Math.min(streamBins - 1, visibleAllocationBins.getInt(i)));
                    if (bin < previousBin) {
                        binsMonotonic = false;
                    }
                    previousBin = bin;
                    final Allocation allocation = visibleAllocations.get(i);
                    visibleBinInstanceCounts[bin] = Math.addExact(visibleBinInstanceCounts[bin], allocation.count);
                    visibleBinRangeCounts[bin]++;
                }
                int visibleInstances = 0;
                for (int bin = 0; bin < streamBins; bin++) {
                    visibleBinBaseInstances[bin] = visibleInstances;
                    visibleInstances = Math.addExact(visibleInstances, visibleBinInstanceCounts[bin]);
                }
                visibleInstanceCount = visibleInstances;
                if (visibleInstances > 0) {
                    ensureInstanceCapacity(visibleInstances);
                    visibleInstanceScratch.clear();
                    if (binsMonotonic) {
                        for (final Allocation allocation : visibleAllocations) {
                            visibleInstanceScratch.put(allocation.packedInstances);
                        }
                    } else {
                        // bin 必须是实例缓冲里单调不减的分区，线性输入不能满足这点时才退回稳定分桶
                        for (int bin = 0; bin < streamBins; bin++) {
                            for (int i = 0; i < visibleAllocations.size(); i++) {
                                final int allocationBin = Math.max(0, Math.min(streamBins - 1, visibleAllocationBins.getInt(i)));
                                if (allocationBin == bin) {
                                    visibleInstanceScratch.put(visibleAllocations.get(i).packedInstances);
                                }
                            }
                        }
                    }
                    visibleInstanceScratch.flip();
                    // 先用 glBufferData(NULL) 孤儿化旧存储，再写入新数据
                    GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceVbo);
                    GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, instanceCapacity * 28L, GL15C.GL_STREAM_DRAW);
                    GL15C.glBufferSubData(GL15C.GL_ARRAY_BUFFER, 0L, visibleInstanceScratch);
                    if (ProfilerCounters.isEnabled()) {
                        ProfilerCounters.add("exactCutout.visibleBytesUploaded", visibleInstances * 28L);
                    }
                }
                uploadedVisibleGeneration = visibleStreamGeneration;
                if (prepareStarted != 0L) {
                    ProfilerCounters.addTime("exact.phase.streamPrepare", System.nanoTime() - prepareStarted);
                }
            }
        }

        void drawPreparedWhole() {
            if (visibleInstanceCount == 0) {
                return;
            }
            bindForDraw();
            GL31C.glDrawElementsInstanced(GL11C.GL_TRIANGLES, mesh.indices.length, GL11C.GL_UNSIGNED_SHORT,
                    0L, visibleInstanceCount);
            recordDraw(visibleInstanceCount, visibleAllocations.size());
        }

        boolean hasPreparedWhole() {
            return visibleInstanceCount > 0;
        }

        void drawPreparedBin(final int bin) {
            if (bin < 0 || bin >= 4) {
                return;
            }
            final int instanceCount = visibleBinInstanceCounts[bin];
            if (instanceCount == 0) {
                return;
            }
            bindForDraw();
            final int baseInstance = visibleBinBaseInstances[bin];
            if (GL.getCapabilities().OpenGL42) {
                GL42C.glDrawElementsInstancedBaseInstance(GL11C.GL_TRIANGLES, mesh.indices.length,
                        GL11C.GL_UNSIGNED_SHORT, 0L, instanceCount, baseInstance);
            } else {
                ARBBaseInstance.glDrawElementsInstancedBaseInstance(GL11C.GL_TRIANGLES, mesh.indices.length,
                        GL11C.GL_UNSIGNED_SHORT, 0L, instanceCount, baseInstance);
            }
            recordDraw(instanceCount, visibleBinRangeCounts[bin]);
        }

        boolean hasPreparedBin(final int bin) {
            return bin >= 0 && bin < 4 && visibleBinInstanceCounts[bin] > 0;
        }

        private void bindForDraw() {
            // appearance TBO 挂在纹理单元 3，之后恢复活动单元 0
            GL13C.glActiveTexture(GL13C.GL_TEXTURE3);
            GL11C.glBindTexture(GL31C.GL_TEXTURE_BUFFER, appearanceTexture);
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
            GL30C.glBindVertexArray(vao);
        }

        private static void recordDraw(final int instanceCount, final int sectionRanges) {
            if (ProfilerCounters.isEnabled()) {
                ProfilerCounters.inc("exactCutout.drawCalls");
                ProfilerCounters.add("exactCutout.visibleInstances", instanceCount);
                ProfilerCounters.add("exactCutout.visibleSectionRanges", sectionRanges);
            }
        }

        long vramBytes() {
            return mesh.vertices.length * 4L
                    + mesh.indices.length * (long) Short.BYTES
                    + instanceCapacity * 28L
                    + (long) patternCapacity * mesh.vertexCount * 1L * 4L;
        }

        @Override
        public void close() {
            if (visibleInstanceScratch != null) {
                MemoryUtil.memFree(visibleInstanceScratch);
                visibleInstanceScratch = null;
            }
            if (persistentCommandScratch != null) {
                MemoryUtil.memFree(persistentCommandScratch);
                persistentCommandScratch = null;
            }
            if (persistentCommandBuffer != 0) {
                GL15C.glDeleteBuffers(persistentCommandBuffer);
                persistentCommandBuffer = 0;
            }
            persistentResident.clear();
            GL30C.glDeleteVertexArrays(vao);
            GL15C.glDeleteBuffers(staticVbo);
            GL15C.glDeleteBuffers(ebo);
            GL15C.glDeleteBuffers(instanceVbo);
            GL15C.glDeleteBuffers(appearanceBuffer);
            GL11C.glDeleteTextures(appearanceTexture);
            patternsByIdentity.clear();
            patternsBySlot.clear();
        }
    }
}
