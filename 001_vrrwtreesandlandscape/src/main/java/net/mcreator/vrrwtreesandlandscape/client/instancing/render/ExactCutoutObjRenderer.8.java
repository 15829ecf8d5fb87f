package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.mcreator.vrrwtreesandlandscape.client.instancing.HighPolyCutoutObjCatalog;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.system.MemoryUtil;

public final class ExactCutoutObjRenderer {
    public enum Pass {
        CUTOUT, CUTOUT_MIPPED, SOLID;

        static Pass of(HighPolyCutoutObjCatalog.RenderMode mode) {
            return switch (mode) {
                case SOLID -> SOLID;
                case CUTOUT_MIPPED -> CUTOUT_MIPPED;
                case CUTOUT -> CUTOUT;
            };
        }

        RenderType renderType() {
            return switch (this) {
                case CUTOUT -> RenderType.cutout();
                case CUTOUT_MIPPED -> RenderType.cutoutMipped();
                case SOLID -> RenderType.solid();
            };
        }
    }

    public static final class PendingSection {
        private final long sectionKey;
        private final long generation;
        private final int epoch;
        private final int worldEpoch;
        private final Map<StaticMesh, List<CpuInstance>> groups;

        private PendingSection(
                long sectionKey,
                long generation,
                int epoch,
                int worldEpoch,
                Map<StaticMesh, List<CpuInstance>> groups
        ) {
            this.sectionKey = sectionKey;
            this.generation = generation;
            this.epoch = epoch;
            this.worldEpoch = worldEpoch;
            this.groups = groups;
        }
    }

    private static final class SectionCapture {
        final long sectionKey;
        final long generation;
        final int epoch;
        final int worldEpoch;
        final Map<StaticMesh, List<CpuInstance>> groups = new IdentityHashMap<>();

        SectionCapture(long sectionKey, long generation, int epoch, int worldEpoch) {
            this.sectionKey = sectionKey;
            this.generation = generation;
            this.epoch = epoch;
            this.worldEpoch = worldEpoch;
        }

        PendingSection freeze() {
            final var immutable = new IdentityHashMap<StaticMesh, List<CpuInstance>>();
            this.groups.forEach((mesh, instances) -> immutable.put(mesh, List.copyOf(instances)));
            return new PendingSection(
                    this.sectionKey,
                    this.generation,
                    this.epoch,
                    this.worldEpoch,
                    Collections.unmodifiableMap(immutable)
            );
        }
    }

    private static final class BlockCapture {
        final SectionCapture section;
        final StaticMesh mesh;
        final int x;
        final int y;
        final int z;
        final float offsetX;
        final float offsetY;
        final float offsetZ;
        final int[] appearance;
        final long[] captured;
        int capturedQuads;
        long capturedIndices;
        boolean failed;

        BlockCapture(
                SectionCapture section,
                StaticMesh mesh,
                BlockPos position,
                float offsetX,
                float offsetY,
                float offsetZ,
                BlockScratch scratch
        ) {
            this.section = section;
            this.mesh = mesh;
            this.x = position.getX();
            this.y = position.getY();
            this.z = position.getZ();
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.offsetZ = offsetZ;
            this.appearance = scratch.appearance;
            this.captured = scratch.captured;
        }
    }

    private static final class BlockScratch {
        final int[] appearance;
        final long[] captured;

        BlockScratch(StaticMesh mesh) {
            this.appearance = new int[mesh.vertexCount * 1];
            // One bit per quad.
            this.captured = new long[(mesh.quadCount + Long.SIZE - 1) >>> 6];
        }
    }

    private static final class BlockScratchCache {
        int epoch = Integer.MIN_VALUE;
        final IdentityHashMap<StaticMesh, BlockScratch> byMesh = new IdentityHashMap<>();

        BlockScratch acquire(StaticMesh mesh) {
            if (this.epoch != mesh.epoch) {
                this.byMesh.clear();
                this.epoch = mesh.epoch;
            }
            return this.byMesh.computeIfAbsent(mesh, BlockScratch::new);
        }
    }

    private record CpuInstance(
            int x,
            int y,
            int z,
            float offsetX,
            float offsetY,
            float offsetZ,
            int[] appearance) {}

    private record CollectedQuads(List<BakedQuad> quads, boolean hasCulledQuads) {}

    private record CpuSection(
            long sectionKey,
            long generation,
            int epoch,
            int worldEpoch,
            Map<StaticMesh, List<CpuInstance>> groups) {}

    private static final class StaticGeometryKey {
        final ResourceLocation objModel;
        final Pass pass;
        final boolean distanceManaged;
        final int[] vertices;
        final int[] indices;
        final int hash;

        StaticGeometryKey(StaticMesh mesh) {
            this.objModel = mesh.objModel;
            this.pass = mesh.pass;
            this.distanceManaged = mesh.distanceManaged;
            this.vertices = mesh.vertices;
            this.indices = mesh.indices;
            this.hash = 31 * (31 * mesh.staticGeometryHash + this.objModel.hashCode())
                    + Boolean.hashCode(this.distanceManaged);
        }

        @Override
        public int hashCode() {
            return this.hash;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof StaticGeometryKey key)) return false;
            return this.objModel.equals(key.objModel)
                    && this.pass == key.pass
                    && this.distanceManaged == key.distanceManaged
                    && Arrays.equals(this.vertices, key.vertices)
                    && Arrays.equals(this.indices, key.indices);
        }
    }

    private static final class UploadBatch {
        final List<List<CpuInstance>> groups = new ArrayList<>();
        int instanceCount;

        void add(List<CpuInstance> instances) {
            if (instances.isEmpty()) return;
            this.groups.add(instances);
            this.instanceCount = Math.addExact(this.instanceCount, instances.size());
        }
    }

    private static final class StaticMesh {
        final ResourceLocation blockId;
        final ResourceLocation objModel;
        final Pass pass;
        final boolean distanceManaged;
        final int epoch;
        final BakedModel model;
        final IdentityHashMap<BakedQuad, Integer> quadIndices;
        final int[] vertices;
        final int[] indices;
        final byte[] indicesPerQuad;
        final int vertexCount;
        final int quadCount;
        final boolean fullyOpaque;
        final int staticGeometryHash;
        volatile AppearanceInterner appearanceInterner = new AppearanceInterner();
        volatile MeshGpu gpu;
        volatile IdentityHashMap<BakedModel, StaticMesh> stateVariants;

        StaticMesh variantFor(BakedModel candidate) {
            final var variants = this.stateVariants;
            return variants == null ? null : variants.get(candidate);
        }

        StaticMesh(
                ResourceLocation blockId,
                ResourceLocation objModel,
                Pass pass,
                boolean distanceManaged,
                int epoch,
                BakedModel model,
                IdentityHashMap<BakedQuad, Integer> quadIndices,
                int[] vertices,
                int[] indices,
                byte[] indicesPerQuad,
                int vertexCount,
                int quadCount,
                boolean fullyOpaque
        ) {
            this.blockId = blockId;
            this.objModel = objModel;
            this.pass = pass;
            this.distanceManaged = distanceManaged;
            this.epoch = epoch;
            this.model = model;
            this.quadIndices = quadIndices;
            this.vertices = vertices;
            this.indices = indices;
            this.indicesPerQuad = indicesPerQuad;
            this.vertexCount = vertexCount;
            this.quadCount = quadCount;
            this.fullyOpaque = fullyOpaque;
            int geometryHash = 31 + pass.hashCode();
            geometryHash = 31 * geometryHash + Arrays.hashCode(vertices);
            this.staticGeometryHash = 31 * geometryHash + Arrays.hashCode(indices);
        }

        int[] internAppearance(int[] scratch) {
            return this.appearanceInterner.intern(scratch);
        }

        void shareAppearanceInterner(StaticMesh canonical) {
            this.appearanceInterner = canonical.appearanceInterner;
        }

        void clearInternedAppearances() {
            this.appearanceInterner.clear();
        }
    }

    private static final class AppearanceInterner {
        final Map<Long, List<WeakReference<int[]>>> patterns = new HashMap<>();

        int[] intern(int[] scratch) {
            final long hash = hashAppearance(scratch);
            synchronized (this.patterns) {
                List<WeakReference<int[]>> bucket = this.patterns.get(hash);
                if (bucket != null) {
                    final Iterator<WeakReference<int[]>> iterator = bucket.iterator();
                    while (iterator.hasNext()) {
                        final int[] candidate = iterator.next().get();
                        if (candidate == null) {
                            iterator.remove();
                        } else if (Arrays.equals(candidate, scratch)) {
                            return candidate;
                        }
                    }
                } else {
                    bucket = new ArrayList<>();
                    this.patterns.put(hash, bucket);
                }

                final int[] canonical = Arrays.copyOf(scratch, scratch.length);
                bucket.add(new WeakReference<>(canonical));
                return canonical;
            }
        }

        void clear() {
            synchronized (this.patterns) {
                this.patterns.clear();
            }
        }
    }

    private static final class GpuSection {
        final long sectionKey;
        final long generation;
        final int epoch;
        final int worldEpoch;
        final AABB bounds;
        final Map<MeshGpu, Allocation> allocations;
        final boolean hasFullDistanceAllocations;

        GpuSection(
                long sectionKey,
                long generation,
                int epoch,
                int worldEpoch,
                Map<MeshGpu, Allocation> allocations
        ) {
            this.sectionKey = sectionKey;
            this.generation = generation;
            this.epoch = epoch;
            this.worldEpoch = worldEpoch;
            final int x = SectionPos.x(sectionKey) << 4;
            final int y = SectionPos.y(sectionKey) << 4;
            final int z = SectionPos.z(sectionKey) << 4;
            this.bounds = new AABB(x, y, z, x + 16, y + 16, z + 16);
            this.allocations = Collections.unmodifiableMap(new IdentityHashMap<>(allocations));
            boolean fullDistance = false;
            for (final MeshGpu gpu : allocations.keySet()) {
                if (!gpu.mesh.distanceManaged) {
                    fullDistance = true;
                    break;
                }
            }
            this.hasFullDistanceAllocations = fullDistance;
        }

        void release() {
            this.allocations.forEach(MeshGpu::release);
        }
    }

    private static final class Allocation {
        final int count;
        final int[] patternSlots;
        final int[] packedInstances;
        int persistentBase = -1;

        Allocation(int count, int[] patternSlots, int[] packedInstances) {
            this.count = count;
            this.patternSlots = patternSlots;
            this.packedInstances = packedInstances;
        }
    }

    private static final class Pattern {
        final int slot;
        final int[] data;
        int references;

        Pattern(int slot, int[] data) {
            this.slot = slot;
            this.data = data;
            this.references = 1;
        }
    }

    private static final class MeshGpu implements AutoCloseable {
        private static final class FreeRange {
            final int base;
            final int count;

            FreeRange(int base, int count) {
                this.base = base;
                this.count = count;
            }
        }
        final StaticMesh mesh;
        final int vao;
        final int staticVbo;
        final int ebo;
        int instanceVbo;
        int appearanceBuffer;
        final int appearanceTexture;
        final int positionLocation;
        final int uv0Location;
        final int instanceBlockLocation;
        final int instanceOffsetLocation;
        final int appearanceBaseLocation;
        final ArrayDeque<Integer> freePatternSlots = new ArrayDeque<>();
        final IdentityHashMap<int[], Pattern> patternsByIdentity = new IdentityHashMap<>();
        final Map<Integer, Pattern> patternsBySlot = new HashMap<>();
        final List<Allocation> visibleAllocations = new ArrayList<>();
        final IntArrayList visibleAllocationBins = new IntArrayList();
        final int[] visibleBinBaseInstances = new int[4];
        final int[] visibleBinInstanceCounts = new int[4];
        final int[] visibleBinRangeCounts = new int[4];
        int instanceCapacity;
        int patternCapacity;
        int nextPatternSlot;
        int patternCount;
        int visibleInstanceCount;
        boolean fullyOpaque;
        boolean opaqueShaderCompatible;
        long uploadedVisibleGeneration = Long.MIN_VALUE;
        IntBuffer visibleInstanceScratch;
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

        MeshGpu(StaticMesh mesh, ShaderInstance shader) {
            this.mesh = mesh;
            this.vao = GL30C.glGenVertexArrays();
            this.staticVbo = GL15C.glGenBuffers();
            this.ebo = GL15C.glGenBuffers();
            this.instanceVbo = 0;
            this.appearanceBuffer = 0;
            this.appearanceTexture = GL11C.glGenTextures();

            this.positionLocation = GL20C.glGetAttribLocation(shader.getId(), "Position");
            this.uv0Location = GL20C.glGetAttribLocation(shader.getId(), "UV0");
            this.instanceBlockLocation = GL20C.glGetAttribLocation(shader.getId(), "InstanceBlock");
            this.instanceOffsetLocation = GL20C.glGetAttribLocation(shader.getId(), "InstanceOffset");
            this.appearanceBaseLocation = GL20C.glGetAttribLocation(shader.getId(), "AppearanceBase");
            if (this.positionLocation < 0
                    || this.uv0Location < 0
                    || this.instanceBlockLocation < 0
                    || this.instanceOffsetLocation < 0
                    || this.appearanceBaseLocation < 0) {
                throw new IllegalStateException(
                        "Exact instance attributes missing in " + shader.getName());
            }
            this.fullyOpaque = mesh.fullyOpaque;
            if (mesh.vertexCount > 0xffff) {
                throw new IllegalStateException(
                        "Exact mesh exceeds unsigned-short index range: "
                                + mesh.vertexCount + " vertices in " + mesh.blockId);
            }
            final IntBuffer vertexData = MemoryUtil.memAllocInt(mesh.vertices.length);
            final ShortBuffer indexData = MemoryUtil.memAllocShort(mesh.indices.length);
            try {
                vertexData.put(mesh.vertices).flip();
                for (final int index : mesh.indices) {
                    indexData.put((short) index);
                }
                indexData.flip();

                GL30C.glBindVertexArray(this.vao);
                GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, this.staticVbo);
                GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, vertexData, GL15C.GL_STATIC_DRAW);
                GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, this.ebo);
                GL15C.glBufferData(GL15C.GL_ELEMENT_ARRAY_BUFFER, indexData, GL15C.GL_STATIC_DRAW);
                GL30C.glBindVertexArray(0);
            } finally {
                MemoryUtil.memFree(vertexData);
                MemoryUtil.memFree(indexData);
            }

            growInstanceBuffer(4);
            growPatternBuffer(2);
            configureVao(shader);
            refreshOpaqueShaderCompatibility();
        }

        void includeDescriptor(StaticMesh descriptor) {
            this.fullyOpaque &= descriptor.fullyOpaque;
            refreshOpaqueShaderCompatibility();
        }

        void refreshOpaqueShaderCompatibility() {
            final var opaque = opaqueShader(this.mesh.pass);
            this.opaqueShaderCompatible = this.fullyOpaque
                    && opaque != null
                    && this.positionLocation == GL20C.glGetAttribLocation(opaque.getId(), "Position")
                    && this.uv0Location == GL20C.glGetAttribLocation(opaque.getId(), "UV0")
                    && this.instanceBlockLocation == GL20C.glGetAttribLocation(opaque.getId(), "InstanceBlock")
                    && this.instanceOffsetLocation == GL20C.glGetAttribLocation(opaque.getId(), "InstanceOffset")
                    && this.appearanceBaseLocation == GL20C.glGetAttribLocation(opaque.getId(), "AppearanceBase")
                    && appearanceLocation(this.mesh.pass, true) >= 0;
        }

        Allocation upload(UploadBatch batch) {
            if (batch.instanceCount == 0) return null;

            final var patternSlots = new int[batch.instanceCount];
            int retained = 0;
            try {
                int patternIndex = 0;
                for (final var instances : batch.groups) {
                    for (final var instance : instances) {
                        patternSlots[patternIndex++] = internPattern(instance.appearance);
                        retained++;
                    }
                }

                final var packedInstances = packInstances(batch, patternSlots);
                return new Allocation(batch.instanceCount, patternSlots, packedInstances);
            } catch (final Throwable failure) {
                for (int i = 0; i < retained; i++) {
                    releasePattern(patternSlots[i]);
                }
                throw failure;
            }
        }

        void release(Allocation allocation) {
            for (final int slot : allocation.patternSlots) {
                releasePattern(slot);
            }

            if (allocation.persistentBase >= 0) {
                persistentFree(allocation.persistentBase, allocation.count);
                allocation.persistentBase = -1;
                this.persistentResident.remove(allocation);
            }
        }

        // Seven ints per instance: block x, y, z, raw float offset x, y, z, appearance base.
        private int[] packInstances(UploadBatch batch, int[] patternSlots) {
            final var packed = new int[Math.multiplyExact(batch.instanceCount, 7)];
            int cursor = 0;
            int patternIndex = 0;
            for (final var instances : batch.groups) {
                for (final var instance : instances) {
                    packed[cursor++] = instance.x;
                    packed[cursor++] = instance.y;
                    packed[cursor++] = instance.z;
                    packed[cursor++] = Float.floatToRawIntBits(instance.offsetX);
                    packed[cursor++] = Float.floatToRawIntBits(instance.offsetY);
                    packed[cursor++] = Float.floatToRawIntBits(instance.offsetZ);
                    packed[cursor++] = patternSlots[patternIndex++] * this.mesh.vertexCount;
                }
            }
            return packed;
        }

        private int internPattern(int[] appearance) {
            final var existing = this.patternsByIdentity.get(appearance);
            if (existing != null) {
                existing.references++;
                return existing.slot;
            }

            final int slot = this.freePatternSlots.isEmpty()
                    ? this.nextPatternSlot++
                    : this.freePatternSlots.removeFirst();
            ensurePatternCapacity(slot + 1);
            final var data = MemoryUtil.memAllocInt(appearance.length);
            try {
                data.put(appearance).flip();
                GL15C.glBindBuffer(GL31C.GL_TEXTURE_BUFFER, this.appearanceBuffer);
                GL15C.glBufferSubData(
                    GL31C.GL_TEXTURE_BUFFER,
                    (long)slot * this.mesh.vertexCount * 1L * Integer.BYTES,
                    data
                );
            } finally {
                MemoryUtil.memFree(data);
            }

            final var pattern = new Pattern(slot, appearance);
            this.patternsByIdentity.put(appearance, pattern);
            this.patternsBySlot.put(slot, pattern);
            this.patternCount++;
            return slot;
        }

        private void releasePattern(int slot) {
            final var pattern = this.patternsBySlot.get(slot);
            if (pattern == null || --pattern.references > 0) return;
            this.patternsBySlot.remove(slot);
            this.patternsByIdentity.remove(pattern.data);
            this.freePatternSlots.addLast(slot);
            this.patternCount--;
        }

        private void ensureInstanceCapacity(int required) {
            if (required <= this.instanceCapacity) return;
            int capacity = Math.max(4, this.instanceCapacity);
            while (capacity < required) {
                capacity = Math.multiplyExact(capacity, 2);
            }
            growInstanceBuffer(capacity);
        }

        private void growInstanceBuffer(int capacity) {
            final int replacement = GL15C.glGenBuffers();
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, replacement);
            GL15C.glBufferData(
                    GL15C.GL_ARRAY_BUFFER,
                    (long) capacity * 28L,
                    GL15C.GL_STREAM_DRAW);
            if (this.instanceVbo != 0) {
                GL15C.glDeleteBuffers(this.instanceVbo);
            }
            if (this.visibleInstanceScratch != null) {
                MemoryUtil.memFree(this.visibleInstanceScratch);
            }
            this.instanceVbo = replacement;
            this.instanceCapacity = capacity;
            this.visibleInstanceScratch = MemoryUtil.memAllocInt(
                    Math.multiplyExact(capacity, 7));
            if (this.vao != 0) {
                configureVao(shader(this.mesh.pass));
            }
            this.persistentDirty = true;
            this.streamDirty = true;
        }
    }

}
