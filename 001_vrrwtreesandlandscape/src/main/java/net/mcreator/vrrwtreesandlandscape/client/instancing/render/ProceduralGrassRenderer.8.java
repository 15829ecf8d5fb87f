package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.shaders.Uniform;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.opengl.ARBBaseInstance;
import org.lwjgl.opengl.ARBMultiDrawIndirect;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL43C;
import org.lwjgl.opengl.GL45C;
import org.lwjgl.opengl.GLCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProceduralGrassRenderer {
	private static final Logger LOGGER = LoggerFactory.getLogger("ProceduralGrassRenderer");
	private static int residentChunkCapacity = 1024;
	private static final Long2ObjectOpenHashMap<GrassChunkEntry> CHUNK_CACHE =
			new Long2ObjectOpenHashMap<>();
	private static final List<GrassChunkEntry> VISIBLE_CHUNKS = new ArrayList<>();
	private static final Comparator<GrassChunkEntry> NEAR_TO_FAR =
			Comparator.comparingDouble(e -> e.sortDistanceSq);
	/** Visible chunk count per physical-plane band. Reused to stay allocation-light. */
	private static final int[] PLANE_BAND_COUNTS = new int[16];

	private static volatile boolean shaderAmountCapable;
	private static int instanceVbo;
	/** Rotating draw-argument buffers; each indirect submission writes the next one. */
	private static final int[] indirectBuffers = new int[3];
	private static int indirectBufferCursor;
	private static IntBuffer indirectStaging;
	private static int residentInstanceCount;
	private static int cachedSurfaceChunkCount;
	private static int cachedFallbackChunkCount;
	private static int cachedMixedChunkCount;
	private static int lastPlaneDivisor = -1;
	private static boolean drawPathLogged;
	private static int cachedCoverageMode = -1;
	private static int cachedCoverageSamples;
	private static int coverageWindowWidth = -1;
	private static int coverageWindowHeight = -1;
	private static BiomeProfileRuntime biomeProfileRuntime = BiomeProfileRuntime.disabled();

	// Resident chunks with instances, ordered near to far from the reference position.
	// A full sort rebuilds it; single changes are applied incrementally until marked dirty.
	private static GrassChunkEntry[] SORTED_RESIDENT = new GrassChunkEntry[1024];
	private static int sortedResidentCount;
	private static boolean sortedResidentDirty = true;
	private static double sortedResidentReferenceX;
	private static double sortedResidentReferenceZ;

	private static void rebuildSortedResident(Vec3 camera) {
		boolean profilerCounters = ProfilerCounters.isEnabled();
		long start = profilerCounters ? System.nanoTime() : 0L;
		ensureSortedResidentCapacity(CHUNK_CACHE.size());
		sortedResidentReferenceX = camera.x;
		sortedResidentReferenceZ = camera.z;
		int count = 0;
		for (ObjectIterator<GrassChunkEntry> iterator = CHUNK_CACHE.values().iterator(); iterator.hasNext(); ) {
			GrassChunkEntry entry = iterator.next();
			if (!hasInstances(entry))
				continue;
			entry.sortDistanceSq = edgeDistanceSq(entry, camera.x, camera.z);
			SORTED_RESIDENT[count++] = entry;
		}
		for (int i = count; i < sortedResidentCount; i++)
			SORTED_RESIDENT[i] = null;
		sortedResidentCount = count;
		Arrays.sort(SORTED_RESIDENT, 0, count, NEAR_TO_FAR);
		sortedResidentDirty = false;
		if (profilerCounters) {
			ProfilerCounters.addTime("grass.phase.residentSort", System.nanoTime() - start);
			ProfilerCounters.inc("grass.sort.calls");
			ProfilerCounters.add("grass.sort.entries", count);
		}
	}

	private static void updateSortedResident(GrassChunkEntry oldEntry, GrassChunkEntry newEntry) {
		if (sortedResidentDirty)
			return;
		boolean profilerCounters = ProfilerCounters.isEnabled();
		long start = profilerCounters ? System.nanoTime() : 0L;
		int shifted = 0;
		if (hasInstances(oldEntry)) {
			int index = indexOfSortedResident(oldEntry);
			if (index < 0) {
				sortedResidentDirty = true;
				return;
			}
			newEntry.sortDistanceSq = oldEntry.sortDistanceSq;
			newEntry.frustumEverTested = false;
			SORTED_RESIDENT[index] = newEntry;
		} else {
			newEntry.sortDistanceSq = edgeDistanceSq(newEntry,
					sortedResidentReferenceX, sortedResidentReferenceZ);
			ensureSortedResidentCapacity(sortedResidentCount + 1);
			int low = 0;
			int high = sortedResidentCount;
			while (low < high) {
				int middle = (low + high) >>> 1;
				if (SORTED_RESIDENT[middle].sortDistanceSq <= newEntry.sortDistanceSq)
					low = middle + 1;
				else
					high = middle;
			}
			shifted = sortedResidentCount - low;
			if (shifted > 0)
				System.arraycopy(SORTED_RESIDENT, low, SORTED_RESIDENT, low + 1, shifted);
			SORTED_RESIDENT[low] = newEntry;
			sortedResidentCount++;
		}
		recordSortedDelta(profilerCounters, start, shifted);
	}

	private static void removeSortedResident(GrassChunkEntry entry) {
		if (sortedResidentDirty || !hasInstances(entry))
			return;
		boolean profilerCounters = ProfilerCounters.isEnabled();
		long start = profilerCounters ? System.nanoTime() : 0L;
		int index = indexOfSortedResident(entry);
		if (index < 0) {
			sortedResidentDirty = true;
			return;
		}
		int shifted = sortedResidentCount - index - 1;
		if (shifted > 0)
			System.arraycopy(SORTED_RESIDENT, index + 1, SORTED_RESIDENT, index, shifted);
		SORTED_RESIDENT[--sortedResidentCount] = null;
		recordSortedDelta(profilerCounters, start, shifted);
	}

	private static void compactReleasedSortedResidents() {
		if (sortedResidentDirty || sortedResidentCount == 0)
			return;
		boolean profilerCounters = ProfilerCounters.isEnabled();
		long start = profilerCounters ? System.nanoTime() : 0L;
		int write = 0;
		int oldCount = sortedResidentCount;
		for (int read = 0; read < oldCount; read++) {
			GrassChunkEntry entry = SORTED_RESIDENT[read];
			if (entry == null || entry.gpuSlot < 0)
				continue;
			SORTED_RESIDENT[write++] = entry;
		}
		Arrays.fill(SORTED_RESIDENT, write, oldCount, null);
		sortedResidentCount = write;
		recordSortedDelta(profilerCounters, start, oldCount - write);
	}

	private static int indexOfSortedResident(GrassChunkEntry entry) {
		for (int i = 0; i < sortedResidentCount; i++) {
			if (SORTED_RESIDENT[i] == entry)
				return i;
		}
		return -1;
	}

	private static void ensureSortedResidentCapacity(int required) {
		if (SORTED_RESIDENT.length >= required)
			return;
		int capacity = Math.max(required, Math.max(256, SORTED_RESIDENT.length * 2));
		SORTED_RESIDENT = Arrays.copyOf(SORTED_RESIDENT, capacity);
	}

	private static void recordSortedDelta(boolean profilerCounters, long start, int shifted) {
		if (!profilerCounters)
			return;
		ProfilerCounters.addTime("grass.phase.sortedDelta", System.nanoTime() - start);
		ProfilerCounters.inc("grass.sortedDelta.operations");
		ProfilerCounters.add("grass.sortedDelta.shifted", shifted);
	}

	/** Squared XZ distance from the camera to the chunk's nearest edge (0 when inside it). */
	private static double edgeDistanceSq(GrassChunkEntry entry, double camX, double camZ) {
		return edgeDistanceSq(entry.chunkX, entry.chunkZ, camX, camZ);
	}

	/** Same distance computed from chunk coordinates. */
	private static double edgeDistanceSq(int chunkX, int chunkZ,
			double camX, double camZ) {
		double minX = chunkX << 4;
		double minZ = chunkZ << 4;
		double maxX = minX + 16;
		double maxZ = minZ + 16;
		double dx = camX < minX ? minX - camX : (camX > maxX ? camX - maxX : 0);
		double dz = camZ < minZ ? minZ - camZ : (camZ > maxZ ? camZ - maxZ : 0);
		return dx * dx + dz * dz;
	}

	private static int submitVisibleChunks(int physicalPlanes, ShaderBindings bindings) {
		GLCapabilities caps = GL.getCapabilities();
		boolean multiDraw = caps.OpenGL43 || (caps.GL_ARB_multi_draw_indirect && caps.GL_ARB_base_instance);
		boolean bandedThisFrame = physicalPlanes > 1
				&& bindings.smoothCapable() && bindings.planeBandContract >= 0
				&& FrameConfigCache.grassSmoothLod;
		int[] bandCounts = PLANE_BAND_COUNTS;
		Arrays.fill(bandCounts, 0);
		for (GrassChunkEntry entry : VISIBLE_CHUNKS)
			bandCounts[physicalPlanesForEntry(entry, physicalPlanes, bandedThisFrame)]++;

		if (multiDraw && indirectBuffers[0] != 0) {
			indirectStaging.clear();
			for (int band = physicalPlanes; band >= 1; band--) {
				if (bandCounts[band] == 0)
					continue;
				for (GrassChunkEntry entry : VISIBLE_CHUNKS) {
					if (physicalPlanesForEntry(entry, physicalPlanes, bandedThisFrame) != band)
						continue;
					int submittedCount = submittedCellCount(entry);
					indirectStaging.put(4);
					indirectStaging.put(submittedCount * band);
					indirectStaging.put(0);
					indirectStaging.put(entry.gpuSlot * 256);
				}
			}
			indirectStaging.flip();
			int indirectBuffer = indirectBuffers[indirectBufferCursor];
			indirectBufferCursor = (indirectBufferCursor + 1) % indirectBuffers.length;
			GL15C.glBindBuffer(GL43C.GL_DRAW_INDIRECT_BUFFER, indirectBuffer);
			if (caps.OpenGL45)
				GL45C.glNamedBufferSubData(indirectBuffer, 0L, indirectStaging);
			else
				GL15C.glBufferSubData(GL43C.GL_DRAW_INDIRECT_BUFFER, 0L, indirectStaging);
			int offsetIndex = 0;
			int drawCalls = 0;
			for (int band = physicalPlanes; band >= 1; band--) {
				int count = bandCounts[band];
				if (count == 0)
					continue;
				configurePhysicalPlanes(bindings, band);
				long indirectOffset = (long) offsetIndex * 4 * Integer.BYTES;
				if (caps.OpenGL43)
					GL43C.glMultiDrawArraysIndirect(GL11C.GL_TRIANGLE_STRIP, indirectOffset, count, 0);
				else
					ARBMultiDrawIndirect.glMultiDrawArraysIndirect(GL11C.GL_TRIANGLE_STRIP, indirectOffset, count, 0);
				offsetIndex += count;
				drawCalls++;
			}
			GL15C.glBindBuffer(GL43C.GL_DRAW_INDIRECT_BUFFER, 0);
			publishPlaneBandStats(bandCounts, physicalPlanes);
			logDrawPath(caps.OpenGL43 ? "MDI core" : "MDI ARB", drawCalls);
			return drawCalls;
		}
		if (!caps.OpenGL42 && !caps.GL_ARB_base_instance) {
			GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceVbo);
			int drawCalls = 0;
			for (int band = physicalPlanes; band >= 1; band--) {
				if (bandCounts[band] == 0)
					continue;
				configurePhysicalPlanes(bindings, band);
				for (GrassChunkEntry entry : VISIBLE_CHUNKS) {
					if (physicalPlanesForEntry(entry, physicalPlanes, bandedThisFrame) != band)
						continue;
					int submittedCount = submittedCellCount(entry);
					bindInstancePointers((long) entry.gpuSlot * 256 * 16);
					GL31C.glDrawArraysInstanced(GL11C.GL_TRIANGLE_STRIP, 0, 4, submittedCount * band);
					drawCalls++;
				}
			}
			bindInstancePointers(0L);
			publishPlaneBandStats(bandCounts, physicalPlanes);
			logDrawPath("OpenGL 3.3 slot fallback", drawCalls);
			return drawCalls;
		}
		int drawCalls = 0;
		for (int band = physicalPlanes; band >= 1; band--) {
			if (bandCounts[band] == 0)
				continue;
			configurePhysicalPlanes(bindings, band);
			for (GrassChunkEntry entry : VISIBLE_CHUNKS) {
				if (physicalPlanesForEntry(entry, physicalPlanes, bandedThisFrame) != band)
					continue;
				int submittedCount = submittedCellCount(entry);
				if (caps.OpenGL42)
					GL42C.glDrawArraysInstancedBaseInstance(GL11C.GL_TRIANGLE_STRIP, 0, 4,
							submittedCount * band, entry.gpuSlot * 256);
				else
					ARBBaseInstance.glDrawArraysInstancedBaseInstance(GL11C.GL_TRIANGLE_STRIP, 0, 4,
							submittedCount * band, entry.gpuSlot * 256);
				drawCalls++;
			}
		}
		publishPlaneBandStats(bandCounts, physicalPlanes);
		logDrawPath(caps.OpenGL42 ? "base-instance core fallback" : "base-instance ARB fallback", drawCalls);
		return drawCalls;
	}

	private static int physicalPlanesForEntry(GrassChunkEntry entry, int maximum,
			boolean bandingAvailable) {
		if (!bandingAvailable)
			return maximum;
		double distanceSq = entry.drawDistanceSq;
		double nearSq = FrameConfigCache.grassLodDistanceSq;
		if (maximum >= 2 && distanceSq > nearSq * 1.06)
			return 1;
		if (maximum >= 3 && distanceSq > nearSq * 1.06 * 0.85)
			return 2;
		return maximum;
	}

	private static void configurePhysicalPlanes(ShaderBindings bindings, int count) {
		GL20C.glUniform1i(bindings.physicalPlanes, count);
		if (bindings.planeBandContract >= 0)
			GL20C.glUniform1i(bindings.planeBandContract, 1);
		if (lastPlaneDivisor != count) {
			setVertexAttribDivisor(1, count);
			setVertexAttribDivisor(2, count);
			lastPlaneDivisor = count;
		}
	}

	private static void publishPlaneBandStats(int[] bandCounts, int maximum) {
		if (!ProfilerCounters.isEnabled())
			return;
		long submittedUnits = 0;
		for (int band = 1; band <= maximum; band++) {
			ProfilerCounters.set("gauge.grass.band" + band + "Chunks", bandCounts[band]);
			submittedUnits += (long) bandCounts[band] * band;
		}
		// Visible chunks weighted by the number of planes they were drawn with.
		ProfilerCounters.set("gauge.grass.submittedPlaneChunkUnits", submittedUnits);
	}

	/** Instance layout: 16-byte stride, three ints at attribute 1, one unsigned int at attribute 2. */
	private static void bindInstancePointers(long offset) {
		GL30C.glVertexAttribIPointer(1, 3, GL11C.GL_INT, 16, offset);
		GL30C.glVertexAttribIPointer(2, 1, GL11C.GL_UNSIGNED_INT, 16, offset + 12L);
	}

	private static int submittedCellCount(GrassChunkEntry entry) {
		int cellCount = entry.count;
		return cellCount;
	}

	private static void publishDrawStats(int drawCalls, int visibleInstances) {
		ProfilerCounters.set("gauge.grass.residentInstances", residentInstanceCount);
		ProfilerCounters.set("gauge.grass.visibleInstances", visibleInstances);
		ProfilerCounters.set("gauge.grass.visibleChunks", VISIBLE_CHUNKS.size());
		ProfilerCounters.set("gauge.grass.drawCalls", drawCalls);
		ProfilerCounters.set("gauge.grass.coverageMode", Math.max(0, cachedCoverageMode));
		ProfilerCounters.set("gauge.grass.msaaSamples", cachedCoverageSamples);
		ProfilerCounters.set("gauge.grass.textureWidth", GrassCoverageTexture.loadedWidth());
		ProfilerCounters.set("gauge.grass.textureHeight", GrassCoverageTexture.loadedHeight());
		ProfilerCounters.set("gauge.grass.textureMipLevels", GrassCoverageTexture.loadedMipLevels());
		ProfilerCounters.set("gauge.grass.textureVariants", GrassCoverageTexture.loadedVariantCount());
		ProfilerCounters.set("gauge.grass.texturePackHash", GrassCoverageTexture.loadedPackHash());
		ProfilerCounters.set("gauge.grass.textureAtlasRows", GrassCoverageTexture.loadedAtlasRows());
		ProfilerCounters.set("gauge.grass.activeBiomeProfiles", biomeProfileRuntime.activeProfiles());
		ProfilerCounters.set("gauge.grass.textureGpuBytes", GrassCoverageTexture.loadedGpuBytes());
		ProfilerCounters.set("gauge.grass.amountPermille", Math.round(FrameConfigCache.grassAmountMultiplier * 1000.0f));
		ProfilerCounters.set("gauge.grass.amountShaderCapable", shaderAmountCapable ? 1L : 0L);
		ProfilerCounters.set("gauge.grass.clumpingPermille", FrameConfigCache.grassClumpingPermille);
		ProfilerCounters.set("gauge.grass.sampleSurfaceChunks", cachedSurfaceChunkCount);
		ProfilerCounters.set("gauge.grass.sampleFallbackChunks", cachedFallbackChunkCount);
		ProfilerCounters.set("gauge.grass.sampleMixedChunks", cachedMixedChunkCount);
		int sampleMode = cachedMixedChunkCount > 0
				|| (cachedSurfaceChunkCount > 0 && cachedFallbackChunkCount > 0)
				? 3
				: cachedSurfaceChunkCount > 0 ? 2
				: cachedFallbackChunkCount > 0 ? 1 : 0;
		ProfilerCounters.set("gauge.grass.sampleMode", sampleMode);
	}

	private static void accountSampleMode(GrassChunkEntry entry) {
		if (entry == null)
			return;
		if (entry.surfaceNetSource && entry.blockFallbackSource) {
			cachedMixedChunkCount++;
		} else if (entry.surfaceNetSource) {
			cachedSurfaceChunkCount++;
		} else if (entry.blockFallbackSource) {
			cachedFallbackChunkCount++;
		}
	}

	private static void unaccountSampleMode(GrassChunkEntry entry) {
		if (entry == null)
			return;
		if (entry.surfaceNetSource && entry.blockFallbackSource) {
			cachedMixedChunkCount = Math.max(0, cachedMixedChunkCount - 1);
		} else if (entry.surfaceNetSource) {
			cachedSurfaceChunkCount = Math.max(0, cachedSurfaceChunkCount - 1);
		} else if (entry.blockFallbackSource) {
			cachedFallbackChunkCount = Math.max(0, cachedFallbackChunkCount - 1);
		}
	}

	/** Returns 2 when the framebuffer is multisampled, otherwise 1; cached per window size. */
	private static int coverageMode(Minecraft client) {
		int width = client.getWindow().getWidth();
		int height = client.getWindow().getHeight();
		if (cachedCoverageMode >= 0 && coverageWindowWidth == width && coverageWindowHeight == height)
			return cachedCoverageMode;
		int sampleBuffers = GL11C.glGetInteger(GL13C.GL_SAMPLE_BUFFERS);
		int samples = GL11C.glGetInteger(GL13C.GL_SAMPLES);
		coverageWindowWidth = width;
		coverageWindowHeight = height;
		cachedCoverageSamples = sampleBuffers > 0 ? Math.max(1, samples) : 0;
		cachedCoverageMode = sampleBuffers > 0 && samples > 1 ? 2 : 1;
		return cachedCoverageMode;
	}

	private static void invalidateCoverageMode() {
		cachedCoverageMode = -1;
		cachedCoverageSamples = 0;
		coverageWindowWidth = -1;
		coverageWindowHeight = -1;
	}

	private static void logDrawPath(String path, int calls) {
		if (drawPathLogged)
			return;
		drawPathLogged = true;
		LOGGER.info("[Grass] draw path={} (initial calls={}, chunk slots={})",
				path, calls, residentChunkCapacity);
	}

	private static void set1(Uniform uniform, float value) {
		if (uniform != null)
			uniform.set(value);
	}

	private static void set1i(Uniform uniform, int value) {
		if (uniform != null)
			uniform.set(value);
	}

	private static void set3(Uniform uniform, float x, float y, float z) {
		if (uniform != null)
			uniform.set(x, y, z);
	}
}
