/*
 * Shrinks an already-built chunk-layer quad mesh by rebuilding it with its own index buffer, or
 * returns null so the caller keeps the original. compact first checks that the mesh is a plain
 * BLOCK-format quad list. It then tries a fast pass, which drops triangles with two byte-identical
 * corners and copies only the vertices still used. Next comes a deduplicating pass, which hashes
 * every vertex, keeps one copy of each distinct vertex and rewrites indices to point at it. A pass
 * is kept only when its output bytes stay under a percentage of the input bytes, and cheap samples
 * decide beforehand whether a full pass is worth running. The solid layer uses its own spread-out
 * sample and tighter limits, and all hashing shares a per-thread Workspace that later calls
 * overwrite.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mesh;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;

import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/** Exact and safe represented-mesh compaction for already-generated chunk layers. */
public final class ExactChunkMeshCompactor {
private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Both format checks require this vertex size, and every vertex address below is base + index
     * * 32, computed in long arithmetic.
     */
    private static final int BLOCK_STRIDE = 32;
    /**
     * Minimum for non-solid layers: 4096 vertices is 1024 quads.
     */
    private static final int MIN_VERTICES = 4096;
    /**
     * Solid layers need four times as many vertices before any pass is attempted.
     */
    private static final int SOLID_MIN_VERTICES = 16_384;
    private static final int MAX_SOURCE_VERTICES = 2_000_000;
    /**
     * Upper bound for the hash-based paths, which also caps how large a Workspace can grow.
     */
    private static final int MAX_DEDUP_VERTICES = 262_144;
    private static final int SAMPLE_VERTICES = 4096;
    private static final int SOLID_SAMPLE_QUADS = 256;
    /**
     * The non-solid fast path needs at least this share of triangles removed, not a byte saving.
     */
    private static final int FAST_MIN_REMOVED_PERCENT = 12;
    /**
     * Each *_OUTPUT_PERCENT limit caps output bytes (vertices plus indices) as a percentage of
     * input vertex bytes, checked as output * 100 <= input * percent in long arithmetic.
     */
    private static final int DEDUP_MAX_OUTPUT_PERCENT = 87;
    private static final int SOLID_MAX_OUTPUT_PERCENT = 90;
    private static final int SOLID_DEDUP_MAX_OUTPUT_PERCENT = 80;
    /**
     * Sample limits for the solid fast path depend on index width: 93 percent when the scaled
     * estimate gives SHORT indices, 94 percent for INT.
     */
    private static final int SOLID_SAMPLE_FAST_SHORT_MAX_OUTPUT_PERCENT = 93;
    private static final int SOLID_SAMPLE_FAST_INT_MAX_OUTPUT_PERCENT = 94;
    private static final int SOLID_SAMPLE_DEDUP_MAX_OUTPUT_PERCENT = 85;
    /**
     * Bits of the mask returned by sampleSolid, so both paths can be flagged at once.
     */
    private static final int SOLID_CHANCE_FAST = 1;
    private static final int SOLID_CHANCE_DEDUP = 1 << 1;
    /**
     * Read once at class load; setting the system property to true turns every compact call into
     * an immediate null.
     */
    private static final boolean ENABLED = !Boolean.getBoolean("vrrw.disableExactChunkMeshCompactor");
    /**
     * solid = true routes a layer through compactSolid and the higher minimum; the strings are the
     * profiler counter names for this layer.
     */
    private static final LayerPolicy SOLID = new LayerPolicy(true,
        "meshCompact.solid.attempts", "meshCompact.solid.noGain",
        "meshCompact.solid.success", "meshCompact.solid.sourceVertices",
        "meshCompact.solid.packedVertices", "meshCompact.solid.sourceIndices",
        "meshCompact.solid.keptIndices", "meshCompact.solid.build");

    private static final LayerPolicy CUTOUT_MIPPED = new LayerPolicy(false,
        "meshCompact.cutout_mipped.attempts",
        "meshCompact.cutout_mipped.noGain",
        "meshCompact.cutout_mipped.success",
        "meshCompact.cutout_mipped.sourceVertices",
        "meshCompact.cutout_mipped.packedVertices",
        "meshCompact.cutout_mipped.sourceIndices",
        "meshCompact.cutout_mipped.keptIndices",
        "meshCompact.cutout_mipped.build");

    /**
     * Also used for any layer name that is neither solid nor cutout_mipped.
     */
    private static final LayerPolicy CUTOUT = new LayerPolicy(false,
        "meshCompact.cutout.attempts", "meshCompact.cutout.noGain",
        "meshCompact.cutout.success", "meshCompact.cutout.sourceVertices",
        "meshCompact.cutout.packedVertices", "meshCompact.cutout.sourceIndices",
        "meshCompact.cutout.keptIndices", "meshCompact.cutout.build");
/**
 * Each thread gets its own Workspace, so concurrent builds never share hash tables; one compact
 * call may prepare it several times, each time discarding the previous contents.
 */
private static final ThreadLocal<Workspace> WORKSPACE = ThreadLocal.withInitial(Workspace::new);
private ExactChunkMeshCompactor() {
}
/**
 * Returns a new MeshData that draws the same non-degenerate triangles as original in fewer bytes.
 * It returns null when compaction is disabled, the mesh does not qualify, the saving is too small,
 * or a step failed. original is only read here and never closed, so on null the caller's mesh is
 * still usable.
 */
public static MeshData compact(MeshData original, String layerName) {
        if (!ENABLED || original == null) {
            return null;
        }

        LayerPolicy policy = policyFor(layerName);
        MeshData.DrawState state = original.drawState();
        int vertexCount = state.vertexCount();
        // Every pass reads vertices as four-vertex quads at fixed 32-byte offsets and assumes the
        // shared quad pattern of 6 indices per 4 vertices. So only an exact BLOCK layout in QUADS
        // mode, with no index buffer of its own, a count that is a multiple of 4 inside the
        // layer's range, and indexCount equal to vertexCount / 4 * 6 (4096 vertices, 6144 indices)
        // qualifies.
        if (state.format() != DefaultVertexFormat.BLOCK
                || state.format().getVertexSize() != BLOCK_STRIDE
                || state.mode() != VertexFormat.Mode.QUADS
                || original.indexBuffer() != null
                || vertexCount < (policy.solid() ? SOLID_MIN_VERTICES : MIN_VERTICES)
                || vertexCount > MAX_SOURCE_VERTICES
                || (vertexCount & 3) != 0
                || state.indexCount() != VertexFormat.Mode.QUADS.indexCount(vertexCount)) {
            return null;
        }

        ByteBuffer source = original.vertexBuffer();
        // Widened to long before multiplying; 4096 vertices need exactly 131,072 bytes.
        long expectedBytes = vertexCount * (long) BLOCK_STRIDE;
        // memAddress needs a direct buffer, and an exact byte match keeps every raw read from
        // sourceAddress inside the buffer; a mismatch leaves before any counter is touched.
        if (!source.isDirect() || source.remaining() != expectedBytes) {
            return null;
        }

        // Read once so counters and timing stay consistent for the whole call; when off, started
        // stays 0 and the record helpers return at once.
        boolean profileStats = ProfilerCounters.isEnabled();
        long started = profileStats ? System.nanoTime() : 0L;

        recordAttempt(profileStats, policy);

        try {
            // The address is taken at the buffer's current position, so all offsets below count
            // from the first remaining vertex.
            long sourceAddress = MemoryUtil.memAddress(source);
            // Solid meshes go through their own sampling gate and budgets and never reach the
            // non-solid code below.
            if (policy.solid()) {
                return compactSolid(
                        state,
                        sourceAddress,
                        vertexCount,
                        policy,
                        profileStats,
                        started);
            }

            // Counting pass only; the fast build sizes its buffers from these numbers before
            // writing anything.
            PackedCounts triangles = countPackedQuadTriangles(sourceAddress, vertexCount);
            // Every source quad holds two triangles, so 4096 vertices give 6144 / 3 = 2048
            // triangles.
            int originalTriangles = state.indexCount() / 3;
            int removedTriangles = originalTriangles - triangles.triangles();

            // With 2048 triangles, removed * 100 >= 2048 * 12 = 24,576 needs at least 246
            // triangles removed. The packed vertex count must also drop, and at least one triangle
            // must remain.
            if (removedTriangles > 0
                    && triangles.triangles() > 0
                    && triangles.vertexCount() > 0
                    && triangles.vertexCount() < vertexCount
                    && removedTriangles * 100L >= originalTriangles * (long) FAST_MIN_REMOVED_PERCENT) {
                MeshData packed = buildReferencedMesh(state, sourceAddress, vertexCount, triangles);
                if (packed != null) {
                    recordSuccess(
                            profileStats,
                            policy,
                            "fast",
                            vertexCount,
                            packed.drawState().vertexCount(),
                            state.indexCount(),
                            packed.drawState().indexCount(),
                            removedTriangles,
                            profileStats ? System.nanoTime() - started : 0L);
                    return packed;
                }
            }

            // Meshes above 262,144 vertices that missed the fast path skip hashing entirely and
            // end as no gain.
            if (vertexCount <= MAX_DEDUP_VERTICES) {
                Workspace workspace = WORKSPACE.get();
                // Samples only the leading vertices, rounded down to whole quads; since non-solid
                // meshes reach here with at least 4096 vertices, this is always 4096.
                int sampleCount = Math.min(vertexCount, SAMPLE_VERTICES) & ~3;
                workspace.prepare(sampleCount);
                int sampleUnique = mapVertices(sourceAddress, sampleCount, workspace);
                VertexFormat.IndexType sampleIndexType = VertexFormat.IndexType.least(sampleUnique);
                // The estimate charges the sample's full 6144 quad indices, since degenerate
                // triangles are not removed in it. With SHORT indices that is 12,288 bytes against
                // 131,072 input bytes, so the 87 percent budget (114,032 bytes) passes only when
                // at most 3179 of the 4096 sampled vertices are distinct.
                long sampleOutputBytes = sampleUnique * (long) BLOCK_STRIDE
                        + (long) VertexFormat.Mode.QUADS.indexCount(sampleCount)
                        * sampleIndexType.bytes;
                long sampleInputBytes = sampleCount * (long) BLOCK_STRIDE;
                if (sampleOutputBytes * 100L <= sampleInputBytes * (long) DEDUP_MAX_OUTPUT_PERCENT) {
                    // The full pass re-maps every vertex and checks the same 87 percent limit on
                    // exact counts, so a promising sample can still end in null.
                    MeshData deduplicated = buildDeduplicatedMesh(
                            state,
                            sourceAddress,
                            vertexCount,
                            DEDUP_MAX_OUTPUT_PERCENT,
                            profileStats);
                    if (deduplicated != null) {
                        int compactedIndexCount = deduplicated.drawState().indexCount();
                        // Counts triangles dropped as degenerate; merging identical vertices by
                        // itself removes no triangle.
                        int removed = state.indexCount() / 3 - compactedIndexCount / 3;
                        recordSuccess(
                                profileStats,
                                policy,
                                "dedup",
                                vertexCount,
                                deduplicated.drawState().vertexCount(),
                                state.indexCount(),
                                compactedIndexCount,
                                removed,
                                profileStats ? System.nanoTime() - started : 0L);
                        return deduplicated;
                    }
                } else if (profileStats) {
                    ProfilerCounters.inc("meshCompact.sampleReject");
                }
            }

            // Reached when no path produced a mesh, including a rejected fast path on a mesh too
            // large to deduplicate.
            recordNoGain(profileStats, policy, started);
            return null;
        } catch (Throwable failure) {
            // Errors other than OutOfMemoryError propagate. Exceptions, such as
            // ArithmeticException from the exact multiplications or IllegalStateException from the
            // pass checks, and out-of-memory failures fall through to return null.
            if (failure instanceof Error error && !(failure instanceof OutOfMemoryError)) {
                throw error;
            }
            if (profileStats) {
                // The counter is shared by all threads and advances only while profiling is on;
                // only the first three counted failures produce a log line.
                long failures = FailureStats.TOTAL_FAILURES.incrementAndGet();
                ProfilerCounters.inc("meshCompact.fallback");
                recordNoGain(true, policy, started);
                if (failures <= 3L) {
                    LOGGER.warn("[ChunkMeshCompactor] Safe fallback kept the original {} mesh: {}",
                        layerName, failure.toString());
                }
            }
            return null;
        }
    }

    /**
     * Solid-layer pass selection. One spread-out sample over the whole mesh reports which passes
     * look worthwhile. The fast pass is then tried under a 90 percent byte budget, and if it is
     * not taken, deduplication is tried under 80 percent. Returns null, recording no gain, when
     * neither yields a mesh.
     */
    private static MeshData compactSolid(
            MeshData.DrawState state,
            long sourceAddress,
            int vertexCount,
            LayerPolicy policy,
            boolean profileStats,
            long started) {
        // Sampling by hash and full deduplication share the 262,144-vertex cap; above it only the
        // fast path can be flagged.
        boolean hashEligible = vertexCount <= MAX_DEDUP_VERTICES;
        // Bit 1 flags the fast path and bit 2 deduplication, so 3 means both may run in that
        // order, and 0 ends the call at once.
        int sampleChances = sampleSolid(sourceAddress, vertexCount, hashEligible);
        if (sampleChances == 0) {
            if (profileStats) {
                ProfilerCounters.inc("meshCompact.sampleReject");
                ProfilerCounters.inc("meshCompact.solid.sampleReject");
            }
            recordNoGain(profileStats, policy, started);
            return null;
        }

        if ((sampleChances & SOLID_CHANCE_FAST) != 0) {
            PackedCounts triangles = countPackedQuadTriangles(sourceAddress, vertexCount);
            int originalTriangles = state.indexCount() / 3;
            int removedTriangles = originalTriangles - triangles.triangles();
            // Solid meshes are judged on bytes rather than removed triangles: packed vertex bytes
            // plus new index bytes must stay within 90 percent of the source vertex bytes.
            if (removedTriangles > 0
                    && triangles.triangles() > 0
                    && triangles.vertexCount() > 0
                    && triangles.vertexCount() < vertexCount
                    && withinByteBudget(
                    vertexCount,
                    triangles.vertexCount(),
                    triangles.indexCount(),
                    SOLID_MAX_OUTPUT_PERCENT)) {
                MeshData packed = buildReferencedMesh(state, sourceAddress, vertexCount, triangles);
                if (packed != null) {
                    recordSuccess(
                            profileStats,
                            policy,
                            "fast",
                            vertexCount,
                            packed.drawState().vertexCount(),
                            state.indexCount(),
                            packed.drawState().indexCount(),
                            removedTriangles,
                            profileStats ? System.nanoTime() - started : 0L);
                    return packed;
                }
            } else if (profileStats) {
                ProfilerCounters.inc("meshCompact.solid.fastReject");
            }
        }

        // sampleSolid only sets the dedup bit for meshes under the cap; the extra test keeps
        // buildDeduplicatedMesh from running above it.
        if ((sampleChances & SOLID_CHANCE_DEDUP) != 0 && hashEligible) {
            MeshData deduplicated = buildDeduplicatedMesh(
                    state,
                    sourceAddress,
                    vertexCount,
                    SOLID_DEDUP_MAX_OUTPUT_PERCENT,
                    profileStats);
            if (deduplicated != null) {
                int compactedIndexCount = deduplicated.drawState().indexCount();
                int removed = state.indexCount() / 3 - compactedIndexCount / 3;
                recordSuccess(
                        profileStats,
                        policy,
                        "dedup",
                        vertexCount,
                        deduplicated.drawState().vertexCount(),
                        state.indexCount(),
                        compactedIndexCount,
                        removed,
                        profileStats ? System.nanoTime() - started : 0L);
                return deduplicated;
            }
        }

        recordNoGain(profileStats, policy, started);
        return null;
    }

    /**
     * Writing half of the fast path. It allocates vertex and index buffers sized exactly from the
     * countPackedQuadTriangles result, copies the kept vertices in source order and writes fresh
     * indices. It then wraps both in a MeshData using its own index type. It throws rather than
     * returning a partial mesh, and compact turns that into a fallback.
     */
    private static MeshData buildReferencedMesh(
            MeshData.DrawState originalState,
            long sourceAddress,
            int vertexCount,
            PackedCounts expected) {
        int packedVertexCount = expected.vertexCount();
        int keptIndexCount = expected.indexCount();
        // least picks SHORT while the count fits in 16 bits and INT otherwise, so a 50,000-vertex
        // result uses 2-byte indices.
        VertexFormat.IndexType indexType = VertexFormat.IndexType.least(packedVertexCount);
        // multiplyExact throws on int overflow, which compact's catch turns into a fallback.
        int vertexBytes = Math.multiplyExact(packedVertexCount, BLOCK_STRIDE);
        int indexBytes = Math.multiplyExact(keptIndexCount, indexType.bytes);

        // These record what has been created so far, so the finally block can release exactly
        // those pieces if a later step throws.
        ByteBufferBuilder vertexOwner = null;
        ByteBufferBuilder indexOwner = null;
        ByteBufferBuilder.Result vertexResult = null;
        ByteBufferBuilder.Result indexResult = null;
        MeshData compacted = null;
        boolean adopted = false;
        try {
            vertexOwner = new ByteBufferBuilder(vertexBytes);
            long vertexDestination = vertexOwner.reserve(vertexBytes);
            indexOwner = new ByteBufferBuilder(indexBytes);
            long indexDestination = indexOwner.reserve(indexBytes);
            PackedCounts written = writePackedQuadTriangles(
                    sourceAddress,
                    vertexCount,
                    vertexDestination,
                    indexDestination,
                    indexType);
            // The write pass re-derives each quad's decision from the same source bytes. Any
            // disagreement with the counting pass means the buffers were sized for different
            // output, so it becomes an exception.
            if (written.vertexCount() != packedVertexCount || written.indexCount() != keptIndexCount) {
                throw new IllegalStateException(
                        "Packed mesh counts changed between passes: vertices "
                                + packedVertexCount + " -> " + written.vertexCount()
                                + ", indices " + keptIndexCount + " -> " + written.indexCount());
            }

            vertexResult = vertexOwner.build();
            // A built buffer must hold exactly the reserved bytes; null or a different size
            // aborts.
            if (vertexResult == null || vertexResult.byteBuffer().remaining() != vertexBytes) {
                throw new IllegalStateException("Failed to build packed chunk vertex buffer");
            }
            indexResult = indexOwner.build();
            if (indexResult == null || indexResult.byteBuffer().remaining() != indexBytes) {
                throw new IllegalStateException("Failed to build compacted chunk index buffer");
            }

            MeshData.DrawState compactedState = new MeshData.DrawState(
                    originalState.format(),
                    packedVertexCount,
                    keptIndexCount,
                    originalState.mode(),
                    indexType);
            // The mesh is built on the vertex result; the index result and both builders are then
            // handed to it through its CompactedMeshData interface, after which this method no
            // longer closes them.
            compacted = new MeshData(vertexResult, compactedState);
            ((CompactedMeshData) compacted).vrrw$adoptCompactedBuffers(
                    vertexOwner,
                    indexResult,
                    indexOwner,
                    compactedState);
            // Set only after the hand-over returns, so a throw from it still reaches the cleanup
            // below.
            adopted = true;
            return compacted;
        } finally {
            // Closing compacted also releases the vertex result it wraps, so vertexResult is
            // closed directly only when no MeshData was made; the builders are closed last.
            if (!adopted) {
                if (compacted != null) {
                    compacted.close();
                } else if (vertexResult != null) {
                    vertexResult.close();
                }
                if (indexResult != null) {
                    indexResult.close();
                }
                if (indexOwner != null) {
                    indexOwner.close();
                }
                if (vertexOwner != null) {
                    vertexOwner.close();
                }
            }
        }
    }

    /**
     * Full deduplication pass. It maps every source vertex to the first earlier vertex with
     * identical bytes and counts triangles whose three corners map to distinct vertices. It builds
     * only if unique vertex bytes plus index bytes fit within maxOutputPercent of the source
     * bytes. Unique vertices keep first-seen order; returns null on rejection and throws on
     * internal mismatches.
     */
    private static MeshData buildDeduplicatedMesh(
            MeshData.DrawState originalState,
            long sourceAddress,
            int vertexCount,
            int maxOutputPercent,
            boolean profileStats) {
        Workspace workspace = WORKSPACE.get();
        // Resets the shared per-thread table for the whole mesh, discarding any sample mapping
        // made earlier in the same call.
        workspace.prepare(vertexCount);
        int uniqueCount = mapVertices(sourceAddress, vertexCount, workspace);
        VertexFormat.IndexType indexType = VertexFormat.IndexType.least(uniqueCount);

        // A triangle survives when its corners have three distinct ids, which matches the
        // byte-equality rule of the fast path.
        TriangleCount triangles = countMappedTriangles(workspace.mapping, vertexCount);
        long inputBytes = vertexCount * (long) BLOCK_STRIDE;
        long outputBytes = uniqueCount * (long) BLOCK_STRIDE
                + (long) triangles.indexCount() * indexType.bytes;
        // For the solid 80 percent limit and 16,384 source vertices (524,288 bytes), output may
        // reach 419,430 bytes. For example, 10,000 unique vertices (320,000 bytes) with 24,000
        // SHORT indices (48,000 bytes) pass at 368,000.
        if (triangles.indexCount() <= 0 || outputBytes * 100L > inputBytes * (long) maxOutputPercent) {
            if (profileStats) {
                ProfilerCounters.inc("meshCompact.dedupReject");
            }
            return null;
        }

        int vertexBytes = Math.multiplyExact(uniqueCount, BLOCK_STRIDE);
        int indexBytes = Math.multiplyExact(triangles.indexCount(), indexType.bytes);
        ByteBufferBuilder vertexOwner = null;
        ByteBufferBuilder indexOwner = null;
        ByteBufferBuilder.Result vertexResult = null;
        ByteBufferBuilder.Result indexResult = null;
        MeshData compacted = null;
        boolean adopted = false;

        try {
            vertexOwner = new ByteBufferBuilder(vertexBytes);
            long vertexDestination = vertexOwner.reserve(vertexBytes);
            // Compact id i receives the bytes of source vertex uniqueSources[i], its first
            // occurrence.
            for (int compactIndex = 0; compactIndex < uniqueCount; compactIndex++) {
                int sourceIndex = workspace.uniqueSources[compactIndex];
                MemoryUtil.memCopy(
                        sourceAddress + sourceIndex * (long) BLOCK_STRIDE,
                        vertexDestination + compactIndex * (long) BLOCK_STRIDE,
                        BLOCK_STRIDE);
            }
            vertexResult = vertexOwner.build();
            if (vertexResult == null || vertexResult.byteBuffer().remaining() != vertexBytes) {
                throw new IllegalStateException("Failed to build compacted chunk vertex buffer");
            }

            // The index builder is created only after the vertex buffer is built; the cleanup
            // below handles failure at either stage.
            indexOwner = new ByteBufferBuilder(indexBytes);
            long indexDestination = indexOwner.reserve(indexBytes);
            // Passing the mapping makes the indices refer to compact ids rather than source
            // positions.
            int written = writeQuadTriangleIndices(
                    sourceAddress,
                    vertexCount,
                    indexDestination,
                    indexType,
                    workspace.mapping);
            if (written != triangles.indexCount()) {
                throw new IllegalStateException("Mapped index count changed between passes: "
                        + triangles.indexCount() + " -> " + written);
            }
            indexResult = indexOwner.build();
            if (indexResult == null || indexResult.byteBuffer().remaining() != indexBytes) {
                throw new IllegalStateException("Failed to build deduplicated chunk index buffer");
            }

            MeshData.DrawState compactedState = new MeshData.DrawState(
                    originalState.format(),
                    uniqueCount,
                    triangles.indexCount(),
                    originalState.mode(),
                    indexType);
            compacted = new MeshData(vertexResult, compactedState);
            ((CompactedMeshData) compacted).vrrw$adoptCompactedBuffers(
                    vertexOwner,
                    indexResult,
                    indexOwner,
                    compactedState);
            adopted = true;
            return compacted;
        } finally {
            if (!adopted) {
                if (compacted != null) {
                    compacted.close();
                } else if (vertexResult != null) {
                    vertexResult.close();
                }
                if (indexResult != null) {
                    indexResult.close();
                }
                if (indexOwner != null) {
                    indexOwner.close();
                }
                if (vertexOwner != null) {
                    vertexOwner.close();
                }
            }
        }
    }

    /**
     * Gives each source vertex a compact id by open-addressing lookup. The table stores source
     * vertex + 1; a hit with identical bytes reuses that vertex's id, and an empty slot registers
     * a new id. Returns the number of distinct vertices, having filled mapping for every vertex
     * and uniqueSources for every id. prepare must have been called with at least vertexCount
     * first.
     */
    private static int mapVertices(long sourceAddress, int vertexCount, Workspace workspace) {
        int uniqueCount = 0;
        int mask = workspace.tableMask;

        for (int vertex = 0; vertex < vertexCount; vertex++) {
            long address = sourceAddress + vertex * (long) BLOCK_STRIDE;
            // Only the low bits kept by the power-of-two mask choose the start slot, so the hash
            // must spread its entropy into them.
            int slot = (int) mixVertexHash(address) & mask;
            while (true) {
                int entry = workspace.hashTable[slot];
                if (entry == 0) {
                    workspace.hashTable[slot] = vertex + 1;
                    workspace.mapping[vertex] = uniqueCount;
                    workspace.uniqueSources[uniqueCount++] = vertex;
                    break;
                }

                int candidate = entry - 1;
                // Equal slots do not imply equal vertices, so the candidate is confirmed byte by
                // byte before its id is reused.
                if (sameVisibleBlockVertex(address, sourceAddress + candidate * (long) BLOCK_STRIDE)) {
                    workspace.mapping[vertex] = workspace.mapping[candidate];
                    break;
                }
                // Linear probing wraps through the mask; the table has at least twice as many
                // slots as vertices, so an empty slot always exists and the loop ends.
                slot = (slot + 1) & mask;
            }
        }
        return uniqueCount;
    }

    /**
     * Checks up to 256 evenly spread quads against the sample budgets of the fast and dedup paths
     * and returns the bitmask of those that pass. The fast estimate reuses the per-quad degeneracy
     * test. The dedup estimate maps only the sampled vertices, so duplicates shared with unsampled
     * quads do not count.
     */
    private static int sampleSolid(long sourceAddress, int vertexCount, boolean hashEligible) {
        int totalQuads = vertexCount >>> 2;
        int sampleQuads = Math.min(SOLID_SAMPLE_QUADS, totalQuads);
        int sampleVertices = sampleQuads << 2;
        Workspace workspace = null;
        if (hashEligible) {
            workspace = WORKSPACE.get();
            workspace.prepare(sampleVertices);
        }

        int packedVertices = 0;
        int keptIndices = 0;
        int uniqueVertices = 0;
        int deduplicatedIndices = 0;
        for (int sample = 0; sample < sampleQuads; sample++) {
            // Takes the middle quad of each of sampleQuads equal strata: with 4096 quads and 256
            // samples this is (2s + 1) * 8, giving quads 8, 24, ..., 4088. Long arithmetic keeps
            // the product from overflowing.
            int quad = (int) (((2L * sample + 1L) * totalQuads) / (2L * sampleQuads));
            int sourceBase = quad << 2;
            long v0 = sourceAddress + sourceBase * (long) BLOCK_STRIDE;
            long v1 = v0 + BLOCK_STRIDE;
            long v2 = v1 + BLOCK_STRIDE;
            long v3 = v2 + BLOCK_STRIDE;

            // The v0-v2 diagonal belongs to both triangles of the quad, so it is compared once and
            // reused.
            boolean v0v2 = sameVisibleBlockVertex(v0, v2);
            boolean first = !v0v2
                    && !sameVisibleBlockVertex(v0, v1)
                    && !sameVisibleBlockVertex(v1, v2);
            boolean second = !sameVisibleBlockVertex(v2, v3)
                    && !sameVisibleBlockVertex(v3, v0)
                    && !v0v2;
            // A fully kept quad adds four vertices and six indices, a half-kept one three and
            // three, a fully degenerate one nothing.
            if (first && second) {
                packedVertices += 4;
                keptIndices += 6;
            } else if (first || second) {
                packedVertices += 3;
                keptIndices += 3;
            }

            if (workspace != null) {
                // Sampled vertices are numbered densely from 0, which is why the workspace was
                // prepared for sampleVertices only.
                int localBase = sample << 2;
                uniqueVertices = mapSampledVertex(
                        sourceAddress,
                        sourceBase,
                        localBase,
                        workspace,
                        uniqueVertices);
                uniqueVertices = mapSampledVertex(
                        sourceAddress,
                        sourceBase + 1,
                        localBase + 1,
                        workspace,
                        uniqueVertices);
                uniqueVertices = mapSampledVertex(
                        sourceAddress,
                        sourceBase + 2,
                        localBase + 2,
                        workspace,
                        uniqueVertices);
                uniqueVertices = mapSampledVertex(
                        sourceAddress,
                        sourceBase + 3,
                        localBase + 3,
                        workspace,
                        uniqueVertices);

                // Within the sample, a triangle survives deduplication only if its corners
                // received three different ids.
                int a = workspace.mapping[localBase];
                int b = workspace.mapping[localBase + 1];
                int c = workspace.mapping[localBase + 2];
                int d = workspace.mapping[localBase + 3];
                if (a != b && b != c && c != a) {
                    deduplicatedIndices += 3;
                }
                if (c != d && d != a && a != c) {
                    deduplicatedIndices += 3;
                }
            }
        }

        // At most 256 quads, so at most 32,768 input bytes.
        long sampledInputBytes = sampleVertices * (long) BLOCK_STRIDE;
        // Scaled to the whole mesh only to choose the index width the real build would use; the
        // byte comparison stays at sample scale.
        int estimatedPackedVertices = scaleSampleCount(
                packedVertices, totalQuads, sampleQuads, vertexCount);
        VertexFormat.IndexType fastIndexType = VertexFormat.IndexType.least(estimatedPackedVertices);
        long sampledFastBytes = packedVertices * (long) BLOCK_STRIDE
                + (long) keptIndices * fastIndexType.bytes;
        int fastSampleBudget = fastIndexType.bytes <= Short.BYTES
                ? SOLID_SAMPLE_FAST_SHORT_MAX_OUTPUT_PERCENT
                : SOLID_SAMPLE_FAST_INT_MAX_OUTPUT_PERCENT;
        // A passing fast estimate needs some kept triangle and some dropped vertex. For example,
        // 125 full and 100 half quads give 800 vertices and 1050 SHORT indices: 25,600 + 2,100 =
        // 27,700 bytes, within 93 percent of 32,768 (30,474).
        boolean fastChance = keptIndices > 0
                && packedVertices < sampleVertices
                && sampledFastBytes * 100L <= sampledInputBytes * fastSampleBudget;

        boolean dedupChance = false;
        // Only runs when hashing was done, some sampled triangle survives and some sampled vertex
        // was merged.
        if (workspace != null && deduplicatedIndices > 0 && uniqueVertices < sampleVertices) {
            int estimatedUniqueVertices = scaleSampleCount(
                    uniqueVertices, totalQuads, sampleQuads, vertexCount);
            VertexFormat.IndexType dedupIndexType =
                    VertexFormat.IndexType.least(estimatedUniqueVertices);
            // Against the 85 percent limit, 700 unique ids and 1500 SHORT indices give 22,400 +
            // 3,000 = 25,400 bytes, under 27,852 for 32,768 input bytes.
            long sampledDedupBytes = uniqueVertices * (long) BLOCK_STRIDE
                    + (long) deduplicatedIndices * dedupIndexType.bytes;
            dedupChance = sampledDedupBytes * 100L
                    <= sampledInputBytes * SOLID_SAMPLE_DEDUP_MAX_OUTPUT_PERCENT;
        }
        return (fastChance ? SOLID_CHANCE_FAST : 0)
                | (dedupChance ? SOLID_CHANCE_DEDUP : 0);
    }

    /**
     * Sample-sized variant of mapVertices. Sample positions differ from source positions, so the
     * table stores unique id + 1 and uniqueSources turns an id back into its source vertex. Writes
     * the id for sampleVertex into mapping and returns the updated distinct count.
     */
    private static int mapSampledVertex(
            long sourceAddress,
            int sourceVertex,
            int sampleVertex,
            Workspace workspace,
            int uniqueCount) {
        long address = sourceAddress + sourceVertex * (long) BLOCK_STRIDE;
        int slot = (int) mixVertexHash(address) & workspace.tableMask;
        while (true) {
            int entry = workspace.hashTable[slot];
            if (entry == 0) {
                workspace.hashTable[slot] = uniqueCount + 1;
                workspace.uniqueSources[uniqueCount] = sourceVertex;
                workspace.mapping[sampleVertex] = uniqueCount;
                return uniqueCount + 1;
            }
            int candidateUnique = entry - 1;
            int candidateSource = workspace.uniqueSources[candidateUnique];
            if (sameVisibleBlockVertex(
                    address,
                    sourceAddress + candidateSource * (long) BLOCK_STRIDE)) {
                workspace.mapping[sampleVertex] = candidateUnique;
                return uniqueCount;
            }
            slot = (slot + 1) & workspace.tableMask;
        }
    }

    /**
     * Scales a per-sample count up to the whole mesh, rounding up and capping at maximum: 900
     * packed vertices over 256 of 4096 quads gives (900 * 4096 + 255) / 256 = 14,400.
     */
    private static int scaleSampleCount(
            int sampledCount, int totalQuads, int sampleQuads, int maximum) {
        long scaled = ((long) sampledCount * totalQuads + sampleQuads - 1L) / sampleQuads;
        return (int) Math.min(maximum, scaled);
    }

    /**
     * True when packed vertex bytes plus index bytes are at most maxOutputPercent of the source
     * vertex bytes. For example, 16,384 source vertices (524,288 bytes) against 12,000 vertices
     * and 18,000 SHORT indices (420,000 bytes) pass the 90 percent limit of 471,859.
     */
    private static boolean withinByteBudget(
            int sourceVertices,
            int packedVertices,
            int keptIndices,
            int maxOutputPercent) {
        VertexFormat.IndexType indexType = VertexFormat.IndexType.least(packedVertices);
        long sourceBytes = sourceVertices * (long) BLOCK_STRIDE;
        long packedBytes = packedVertices * (long) BLOCK_STRIDE
                + (long) keptIndices * indexType.bytes;
        return packedBytes * 100L <= sourceBytes * (long) maxOutputPercent;
    }

    /**
     * Counting pass of the fast path. Each quad splits into triangles v0-v1-v2 and v2-v3-v0, and a
     * triangle is kept unless two of its corners are byte-identical. Returns kept triangles, three
     * indices each, and the vertices the write pass will copy: four for a full quad, three for a
     * half.
     */
    private static PackedCounts countPackedQuadTriangles(long sourceAddress, int vertexCount) {
        int triangles = 0;
        int packedVertices = 0;
        for (int base = 0; base < vertexCount; base += 4) {
            long v0 = sourceAddress + base * (long) BLOCK_STRIDE;
            long v1 = v0 + BLOCK_STRIDE;
            long v2 = v1 + BLOCK_STRIDE;
            long v3 = v2 + BLOCK_STRIDE;

            boolean v0v2 = sameVisibleBlockVertex(v0, v2);
            boolean first = !v0v2
                    && !sameVisibleBlockVertex(v0, v1)
                    && !sameVisibleBlockVertex(v1, v2);
            boolean second = !sameVisibleBlockVertex(v2, v3)
                    && !sameVisibleBlockVertex(v3, v0)
                    && !v0v2;
            if (first && second) {
                triangles += 2;
                packedVertices += 4;
            } else if (first || second) {
                triangles += 1;
                packedVertices += 3;
            }
        }
        return new PackedCounts(triangles, Math.multiplyExact(triangles, 3), packedVertices);
    }

    /**
     * Write pass that repeats countPackedQuadTriangles decision for decision. It copies the kept
     * corners of each quad contiguously and writes indices relative to their packed position. Both
     * destinations must have been reserved from that count, since nothing here bounds the writes.
     */
    private static PackedCounts writePackedQuadTriangles(
            long sourceAddress,
            int vertexCount,
            long vertexDestination,
            long indexDestination,
            VertexFormat.IndexType indexType) {
        int packedVertices = 0;
        int writtenIndices = 0;
        int triangles = 0;
        for (int base = 0; base < vertexCount; base += 4) {
            long v0 = sourceAddress + base * (long) BLOCK_STRIDE;
            long v1 = v0 + BLOCK_STRIDE;
            long v2 = v1 + BLOCK_STRIDE;
            long v3 = v2 + BLOCK_STRIDE;

            boolean v0v2 = sameVisibleBlockVertex(v0, v2);
            boolean first = !v0v2
                    && !sameVisibleBlockVertex(v0, v1)
                    && !sameVisibleBlockVertex(v1, v2);
            boolean second = !sameVisibleBlockVertex(v2, v3)
                    && !sameVisibleBlockVertex(v3, v0)
                    && !v0v2;
            // This quad's indices are offsets from where its first copied vertex lands.
            int packedBase = packedVertices;
            if (first && second) {
                copyVertex(v0, vertexDestination, packedVertices++);
                copyVertex(v1, vertexDestination, packedVertices++);
                copyVertex(v2, vertexDestination, packedVertices++);
                copyVertex(v3, vertexDestination, packedVertices++);
                // Same order as the source quad pattern, 0-1-2 then 2-3-0, so winding is
                // preserved.
                putIndex(indexDestination, writtenIndices++, indexType, packedBase);
                putIndex(indexDestination, writtenIndices++, indexType, packedBase + 1);
                putIndex(indexDestination, writtenIndices++, indexType, packedBase + 2);
                putIndex(indexDestination, writtenIndices++, indexType, packedBase + 2);
                putIndex(indexDestination, writtenIndices++, indexType, packedBase + 3);
                putIndex(indexDestination, writtenIndices++, indexType, packedBase);
                triangles += 2;
            } else if (first) {
                copyVertex(v0, vertexDestination, packedVertices++);
                copyVertex(v1, vertexDestination, packedVertices++);
                copyVertex(v2, vertexDestination, packedVertices++);
                putIndex(indexDestination, writtenIndices++, indexType, packedBase);
                putIndex(indexDestination, writtenIndices++, indexType, packedBase + 1);
                putIndex(indexDestination, writtenIndices++, indexType, packedBase + 2);
                triangles += 1;
            } else if (second) {
                // When only the second triangle survives, v2, v3, v0 are copied in that order so
                // indices 0, 1, 2 keep its original winding.
                copyVertex(v2, vertexDestination, packedVertices++);
                copyVertex(v3, vertexDestination, packedVertices++);
                copyVertex(v0, vertexDestination, packedVertices++);
                putIndex(indexDestination, writtenIndices++, indexType, packedBase);
                putIndex(indexDestination, writtenIndices++, indexType, packedBase + 1);
                putIndex(indexDestination, writtenIndices++, indexType, packedBase + 2);
                triangles += 1;
            }
        }
        return new PackedCounts(triangles, writtenIndices, packedVertices);
    }

    private static void copyVertex(long source, long destination, int destinationIndex) {
        MemoryUtil.memCopy(source, destination + destinationIndex * (long) BLOCK_STRIDE, BLOCK_STRIDE);
    }

    /**
     * Counts triangles whose mapped corners are pairwise distinct, using the same a-b-c and c-d-a
     * split as the write pass so both passes agree.
     */
    private static TriangleCount countMappedTriangles(int[] mapping, int vertexCount) {
        int triangles = 0;
        for (int base = 0; base < vertexCount; base += 4) {
            int a = mapping[base];
            int b = mapping[base + 1];
            int c = mapping[base + 2];
            int d = mapping[base + 3];
            if (a != b && b != c && c != a) {
                triangles++;
            }
            if (c != d && d != a && a != c) {
                triangles++;
            }
        }
        return new TriangleCount(triangles, Math.multiplyExact(triangles, 3));
    }

    /**
     * Writes three indices per surviving triangle, in the order a, b, c then c, d, a, and returns
     * how many were written. With a mapping, corners are compact ids and a triangle is degenerate
     * when two ids are equal. The other branch compares source bytes and uses source positions as
     * indices.
     */
    private static int writeQuadTriangleIndices(
            long sourceAddress,
            int vertexCount,
            long destination,
            VertexFormat.IndexType indexType,
            int[] mapping) {
        int written = 0;
        for (int base = 0; base < vertexCount; base += 4) {
            int a;
            int b;
            int c;
            int d;
            boolean firstDegenerate;
            boolean secondDegenerate;
            if (mapping != null) {
                a = mapping[base];
                b = mapping[base + 1];
                c = mapping[base + 2];
                d = mapping[base + 3];
                firstDegenerate = a == b || b == c || c == a;
                secondDegenerate = c == d || d == a || a == c;
            } else {
                a = base;
                b = base + 1;
                c = base + 2;
                d = base + 3;
                long v0 = sourceAddress + base * (long) BLOCK_STRIDE;
                long v1 = v0 + BLOCK_STRIDE;
                long v2 = v1 + BLOCK_STRIDE;
                long v3 = v2 + BLOCK_STRIDE;
                boolean v0v2 = sameVisibleBlockVertex(v0, v2);
                firstDegenerate = v0v2
                        || sameVisibleBlockVertex(v0, v1)
                        || sameVisibleBlockVertex(v1, v2);
                secondDegenerate = sameVisibleBlockVertex(v2, v3)
                        || sameVisibleBlockVertex(v3, v0)
                        || v0v2;
            }

            if (!firstDegenerate) {
                putIndex(destination, written++, indexType, a);
                putIndex(destination, written++, indexType, b);
                putIndex(destination, written++, indexType, c);
            }
            if (!secondDegenerate) {
                putIndex(destination, written++, indexType, c);
                putIndex(destination, written++, indexType, d);
                putIndex(destination, written++, indexType, a);
            }
        }
        return written;
    }

    private static void putIndex(
            long destination,
            int indexOffset,
            VertexFormat.IndexType indexType,
            int value) {
        // Whenever least chose SHORT, values are below 65,536, so the mask only narrows the type.
        if (indexType == VertexFormat.IndexType.SHORT) {
            MemoryUtil.memPutShort(
                    destination + indexOffset * (long) Short.BYTES,
                    (short) (value & 0xFFFF));
        } else {
            MemoryUtil.memPutInt(destination + indexOffset * (long) Integer.BYTES, value);
        }
    }

    /**
     * Used for both degeneracy and deduplication, so two vertices that differ only in the last
     * byte count as one vertex.
     */
    private static boolean sameVisibleBlockVertex(long a, long b) {
        // Compares bytes 0..30 of the 32-byte BLOCK vertex exactly;
        // the last byte is padding and is ignored.
        return MemoryUtil.memGetLong(a) == MemoryUtil.memGetLong(b)
                && MemoryUtil.memGetLong(a + 8) == MemoryUtil.memGetLong(b + 8)
                && MemoryUtil.memGetLong(a + 16) == MemoryUtil.memGetLong(b + 16)
                && MemoryUtil.memGetInt(a + 24) == MemoryUtil.memGetInt(b + 24)
                && MemoryUtil.memGetShort(a + 28) == MemoryUtil.memGetShort(b + 28)
                && MemoryUtil.memGetByte(a + 30) == MemoryUtil.memGetByte(b + 30);
    }

    /**
     * Hashes exactly the bytes sameVisibleBlockVertex compares, so equal vertices always start at
     * the same slot. The closing shift-multiply steps mix high bits down into the low bits the
     * table mask uses.
     */
    private static long mixVertexHash(long address) {
        long a = MemoryUtil.memGetLong(address);
        long b = MemoryUtil.memGetLong(address + 8);
        long c = MemoryUtil.memGetLong(address + 16);
        // Packs bytes 24..30 into bits 0..55: four bytes, then two shifted by 32, then one shifted
        // by 48.
        long tail = Integer.toUnsignedLong(MemoryUtil.memGetInt(address + 24))
                | ((long) Short.toUnsignedInt(MemoryUtil.memGetShort(address + 28)) << 32)
                | ((long) Byte.toUnsignedInt(MemoryUtil.memGetByte(address + 30)) << 48);

        long hash = a
                ^ Long.rotateLeft(b, 17)
                ^ Long.rotateLeft(c, 33)
                ^ Long.rotateLeft(tail, 49);
        hash ^= hash >>> 30;
        hash *= 0xbf58476d1ce4e5b9L;
        hash ^= hash >>> 27;
        hash *= 0x94d049bb133111ebL;
        return hash ^ (hash >>> 31);
    }

    /**
     * Adds success counters for the whole compactor and for the layer. Any path string other than
     * fast counts as dedup. Does nothing when profiling is off.
     */
    private static void recordSuccess(
            boolean profileStats,
            LayerPolicy policy,
            String path,
            int originalVertices,
            int compactedVertices,
            int originalIndices,
            int compactedIndices,
            int removedTriangles,
            long elapsedNanos) {
        if (!profileStats) {
            return;
        }
        // Counter failures of these kinds are swallowed, so statistics cannot turn a built mesh
        // into a fallback.
        try {
            ProfilerCounters.inc("meshCompact.compacted");
            if ("fast".equals(path)) {
                ProfilerCounters.inc("meshCompact.fast");
            } else {
                ProfilerCounters.inc("meshCompact.dedup");
            }
            ProfilerCounters.add("meshCompact.origVertices", originalVertices);
            ProfilerCounters.add("meshCompact.vertices", compactedVertices);
            ProfilerCounters.add("meshCompact.origIndices", originalIndices);
            ProfilerCounters.add("meshCompact.indices", compactedIndices);
            ProfilerCounters.add("meshCompact.degenerate", removedTriangles);
            ProfilerCounters.inc(policy.successKey());
            ProfilerCounters.add(policy.sourceVerticesKey(), originalVertices);
            ProfilerCounters.add(policy.packedVerticesKey(), compactedVertices);
            ProfilerCounters.add(policy.sourceIndicesKey(), originalIndices);
            ProfilerCounters.add(policy.keptIndicesKey(), compactedIndices);
            // Callers pass 0 when profiling is off, so zero means no timing was taken.
            if (elapsedNanos > 0L) {
                ProfilerCounters.addTime("meshCompact.build", elapsedNanos);
                ProfilerCounters.addTime(policy.buildTimeKey(), elapsedNanos);
            }
        } catch (RuntimeException | OutOfMemoryError ignored) {
        }
    }

    private static void recordAttempt(boolean profileStats, LayerPolicy policy) {
        if (!profileStats) {
            return;
        }
        try {
            ProfilerCounters.inc("meshCompact.attempts");
            ProfilerCounters.inc(policy.attemptsKey());
        } catch (RuntimeException | OutOfMemoryError ignored) {
        }
    }

    /**
     * Records a no-gain outcome and the time spent since started, both globally and for the layer.
     */
    private static void recordNoGain(
            boolean profileStats, LayerPolicy policy, long started) {
        if (!profileStats) {
            return;
        }
        try {
            long elapsedNanos = System.nanoTime() - started;
            ProfilerCounters.inc("meshCompact.noGain");
            ProfilerCounters.inc(policy.noGainKey());
            ProfilerCounters.addTime("meshCompact.build", elapsedNanos);
            ProfilerCounters.addTime(policy.buildTimeKey(), elapsedNanos);
        } catch (RuntimeException | OutOfMemoryError ignored) {
        }
    }

    /**
     * Only these exact lowercase names match; any other name, null included, is treated as cutout.
     */
    private static LayerPolicy policyFor(String layerName) {
        if ("solid".equals(layerName)) {
            return SOLID;
        }
        if ("cutout_mipped".equals(layerName)) {
            return CUTOUT_MIPPED;
        }
        return CUTOUT;
    }

    private record TriangleCount(int triangles, int indexCount) {
    }

    /**
     * vertexCount is the number of source vertices the fast write pass copies, not the source
     * count.
     */
    private record PackedCounts(int triangles, int indexCount, int vertexCount) {
    }

    /**
     * Per-layer settings: solid selects the solid path and minimum, and the other fields are
     * profiler counter names.
     */
    private record LayerPolicy(
            boolean solid,
            String attemptsKey,
            String noGainKey,
            String successKey,
            String sourceVerticesKey,
            String packedVerticesKey,
            String sourceIndicesKey,
            String keptIndicesKey,
            String buildTimeKey) {
    }

    /**
     * Holds a failure count shared by every thread, so it uses an atomic counter.
     */
    private static final class FailureStats {
        private static final AtomicLong TOTAL_FAILURES = new AtomicLong();
    }

    /**
     * Per-thread scratch arrays for vertex hashing; they only grow and are reused across calls on
     * the same thread.
     */
    private static final class Workspace {
        // Entries hold an index + 1, with zero marking an empty slot.
        private int[] hashTable = new int[0];
        /**
         * mapping[v] is the compact id of vertex v: a source index in mapVertices, a sample index
         * in mapSampledVertex.
         */
        private int[] mapping = new int[0];
        /**
         * uniqueSources[id] is the source vertex that first produced id.
         */
        private int[] uniqueSources = new int[0];
        /**
         * Table capacity minus one; the capacity is a power of two, so slot & tableMask wraps.
         */
        private int tableMask;

        /**
         * Must run before each mapping run: sizes the hash table to the next power of two at least
         * twice vertexCount and clears it.
         */
        private void prepare(int vertexCount) {
            int tableCapacity = 1;
            // For example, 4096 vertices need 8192 slots and 20,000 need 65,536; the minimum of 2
            // leaves an empty slot even for tiny inputs.
            int required = Math.max(2, Math.multiplyExact(vertexCount, 2));
            while (tableCapacity < required) {
                tableCapacity <<= 1;
            }
            if (hashTable.length < tableCapacity) {
                hashTable = new int[tableCapacity];
            } else {
                // Only the slots the new mask can reach are cleared. mapping and uniqueSources
                // need no clearing, because each run writes every entry before reading it.
                Arrays.fill(hashTable, 0, tableCapacity, 0);
            }
            if (mapping.length < vertexCount) {
                mapping = new int[vertexCount];
            }
            if (uniqueSources.length < vertexCount) {
                uniqueSources = new int[vertexCount];
            }
            tableMask = tableCapacity - 1;
        }
    }
}
