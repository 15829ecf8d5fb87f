package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.systems.RenderSystem;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.mcreator.vrrwtreesandlandscape.client.instancing.mixin.LevelRendererVisibleSectionsAccessor;
import net.mcreator.vrrwtreesandlandscape.client.instancing.mixin.ViewAreaRenderSectionAccessor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

// This file shows part of the class ExactCutoutObjRenderer. This part handles per-frame visibility:
// it picks the GPU sections and allocations to draw, rebuilds the view index, and refreshes telemetry.
// Members of the class used here that are declared in other parts:
//   public static void endRenderFrame()
//   private static int activeDepthBinCount()
//   private static final class StaticMesh
//   private static final class GpuSection
//   private static final class MeshGpu implements AutoCloseable
//   final StaticMesh mesh
//   int patternCount
//   void clearVisibleAllocations()
//   void addVisibleAllocation(Allocation allocation, int depthBin)
//   long vramBytes()
//   public void close()
public final class ExactCutoutObjRenderer {
    private static final AtomicInteger RESOURCE_EPOCH = new AtomicInteger(1);
    private static final AtomicInteger WORLD_EPOCH = new AtomicInteger(1);
    private static final Set<Long> OWNED_SECTION_KEYS = ConcurrentHashMap.newKeySet();
    private static LongArrayList vanillaVisibleSectionKeys = new LongArrayList(8192);
    private static LongArrayList nextVanillaVisibleSectionKeys = new LongArrayList(8192);
    private static ObjectArrayList<SectionRenderDispatcher.RenderSection> frameVanillaVisibleSections;
    private static long frameVanillaVisibleSectionsToken = Long.MIN_VALUE;
    private static long trackedVanillaVisibilitySourceRevision = Long.MIN_VALUE;
    private static long frameViewAreaLayoutRevision = Long.MIN_VALUE;
    private static final Long2ObjectOpenHashMap<GpuSection> GPU_SECTIONS = new Long2ObjectOpenHashMap<>();
    private static GpuSection[] gpuSectionsByViewIndex = new GpuSection[0];
    private static final it.unimi.dsi.fastutil.ints.IntArrayList GPU_VIEW_INDICES = new it.unimi.dsi.fastutil.ints.IntArrayList();
    private static ViewArea indexedViewArea;
    private static Object indexedViewAreaSections;
    private static long indexedViewAreaLayoutRevision = Long.MIN_VALUE;
    private static long indexedGpuLayoutGeneration = Long.MIN_VALUE;
    private static final net.minecraft.core.BlockPos.MutableBlockPos VIEW_SECTION_POS = new net.minecraft.core.BlockPos.MutableBlockPos();
    private static final LongOpenHashSet FULL_DISTANCE_SECTION_KEYS = new LongOpenHashSet();
    private static final List<MeshGpu> GPU_MESHES = new ArrayList<>();
    private static volatile List<StaticMesh> allMeshes = List.of();
    private static boolean failureLogged;
    private static int visibleDepthBinCount = 1;
    private static long gpuLayoutGeneration;
    private static long lastTelemetryFrameToken = Long.MIN_VALUE;
    private static long visibleLayoutGeneration = Long.MIN_VALUE;
    private static long vanillaVisibilityRevision;
    private static long preparedVisibilityRevision = Long.MIN_VALUE;
    private static long preparedExactCullSerial = Long.MIN_VALUE;
    private static int preparedRingCameraBucketX = Integer.MIN_VALUE;
    private static int preparedRingCameraBucketZ = Integer.MIN_VALUE;
    private static long visibleStreamGeneration;
    private static long renderFrameToken;
    private static long visibleFrameToken = Long.MIN_VALUE;
    private static long vanillaVisibilityFrameToken = Long.MIN_VALUE;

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

    private static void prepareVisibleAllocations(net.minecraft.client.renderer.culling.Frustum frustum) {
        ObjectArrayList<SectionRenderDispatcher.RenderSection> vanillaVisibleSections = frameVanillaVisibleSectionsToken == renderFrameToken
                ? frameVanillaVisibleSections : null;
        boolean validTraversalContract = vanillaVisibilityFrameToken == renderFrameToken;
        int visibleSectionCount = !validTraversalContract ? 0
                : vanillaVisibleSections != null ? vanillaVisibleSections.size() : vanillaVisibleSectionKeys.size();
        ViewArea viewArea = vanillaVisibleSections != null ? ((LevelRendererVisibleSectionsAccessor) Minecraft.getInstance().levelRenderer).vrrw$getViewArea() : null;
        boolean indexedVisibility = validTraversalContract && vanillaVisibleSections != null
                && viewArea != null && visibleSectionCount > 0
                && GPU_SECTIONS.size() * 3L < visibleSectionCount;
        Vec3 camera = null;
        double camX = 0.0;
        double camZ = 0.0;
        double ringSq = FrameConfigCache.exactFlowerCullEnabled ? FrameConfigCache.exactSectionRingSq : Double.MAX_VALUE;
        int ringBucketX = Integer.MIN_VALUE;
        int ringBucketZ = Integer.MIN_VALUE;
        if (ringSq != Double.MAX_VALUE) {
            camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            camX = camera.x;
            camZ = camera.z;
        }
        if (ringSq != Double.MAX_VALUE) {
            ringBucketX = floorToInt(camX) >> 3;
            ringBucketZ = floorToInt(camZ) >> 3;
        }
        if (validTraversalContract && preparedVisibilityRevision == vanillaVisibilityRevision
                && visibleLayoutGeneration == gpuLayoutGeneration
                && preparedExactCullSerial == FrameConfigCache.exactCutoutSnapshotSerial()
                && preparedRingCameraBucketX == ringBucketX && preparedRingCameraBucketZ == ringBucketZ) {
            return;
        }
        long prepareStart = ProfilerCounters.isEnabled() ? System.nanoTime() : 0L;
        if (prepareStart != 0L) {
            ProfilerCounters.inc("exact.visibilityRebuilds");
        }
        visibleFrameToken = renderFrameToken;
        visibleLayoutGeneration = gpuLayoutGeneration;
        preparedVisibilityRevision = validTraversalContract ? vanillaVisibilityRevision : Long.MIN_VALUE;
        preparedExactCullSerial = FrameConfigCache.exactCutoutSnapshotSerial();
        preparedRingCameraBucketX = ringBucketX;
        preparedRingCameraBucketZ = ringBucketZ;
        visibleDepthBinCount = validTraversalContract ? activeDepthBinCount() : 1;
        for (MeshGpu meshGpu : GPU_MESHES) {
            meshGpu.clearVisibleAllocations();
        }
        int resourceEpoch = RESOURCE_EPOCH.get();
        int worldEpoch = WORLD_EPOCH.get();
        if (indexedVisibility) {
            int acceptedSections = 0;
            int viewSectionCount = viewArea.sections.length;
            Object viewAreaSections = viewArea.sections;
            boolean viewChanged = indexedViewArea != viewArea
                    || indexedViewAreaSections != viewAreaSections
                    || indexedViewAreaLayoutRevision != frameViewAreaLayoutRevision
                    || indexedGpuLayoutGeneration != gpuLayoutGeneration
                    || gpuSectionsByViewIndex.length != viewSectionCount;
            if (viewChanged) {
                if (gpuSectionsByViewIndex.length != viewSectionCount) {
                    gpuSectionsByViewIndex = new GpuSection[viewSectionCount];
                    GPU_VIEW_INDICES.clear();
                } else {
                    for (int i = 0; i < GPU_VIEW_INDICES.size(); ++i) {
                        gpuSectionsByViewIndex[GPU_VIEW_INDICES.getInt(i)] = null;
                    }
                    GPU_VIEW_INDICES.clear();
                }
                ViewAreaRenderSectionAccessor viewAccessor = (ViewAreaRenderSectionAccessor) viewArea;
                for (GpuSection gpuSection : GPU_SECTIONS.values()) {
                    if (gpuSection.epoch != resourceEpoch || gpuSection.worldEpoch != worldEpoch) {
                        continue;
                    }
                    int blockX = net.minecraft.core.SectionPos.sectionToBlockCoord(net.minecraft.core.SectionPos.x(gpuSection.sectionKey));
                    int blockY = net.minecraft.core.SectionPos.sectionToBlockCoord(net.minecraft.core.SectionPos.y(gpuSection.sectionKey));
                    int blockZ = net.minecraft.core.SectionPos.sectionToBlockCoord(net.minecraft.core.SectionPos.z(gpuSection.sectionKey));
                    VIEW_SECTION_POS.set(blockX, blockY, blockZ);
                    SectionRenderDispatcher.RenderSection vanillaSection = viewAccessor.vrrw$getRenderSectionAt(VIEW_SECTION_POS);
                    if (vanillaSection != null) {
                        BlockPos origin = vanillaSection.getOrigin();
                        if (origin.getX() != blockX || origin.getY() != blockY || origin.getZ() != blockZ) {
                            continue;
                        }
                        int viewIndex = vanillaSection.index;
                        if (viewIndex >= 0 && viewIndex < gpuSectionsByViewIndex.length) {
                            gpuSectionsByViewIndex[viewIndex] = gpuSection;
                            GPU_VIEW_INDICES.add(viewIndex);
                        }
                    }
                }
                indexedViewArea = viewArea;
                indexedViewAreaSections = viewAreaSections;
                indexedViewAreaLayoutRevision = frameViewAreaLayoutRevision;
                indexedGpuLayoutGeneration = gpuLayoutGeneration;
                if (prepareStart != 0L) {
                    ProfilerCounters.inc("exact.visibilityIndexMapRebuilds");
                }
            } else if (prepareStart != 0L) {
                ProfilerCounters.inc("exact.visibilityIndexMapReuses");
            }
            int visibleCount = vanillaVisibleSections.size();
            for (int i = 0; i < visibleCount; ++i) {
                SectionRenderDispatcher.RenderSection vanillaSection = vanillaVisibleSections.get(i);
                int viewIndex = vanillaSection.index;
                if (viewIndex < 0 || viewIndex >= gpuSectionsByViewIndex.length) {
                    continue;
                }
                GpuSection gpuSection = gpuSectionsByViewIndex[viewIndex];
                if (gpuSection == null) {
                    continue;
                }
                BlockPos origin = vanillaSection.getOrigin();
                boolean beyondRing = beyondRing(origin, camX, camZ, ringSq);
                if (beyondRing && !gpuSection.hasFullDistanceAllocations) {
                    continue;
                }
                int binIndex = visibleDepthBinCount == 1 ? 0 : Math.min(visibleDepthBinCount - 1,
                        (int) ((long) i * visibleDepthBinCount / Math.max(1, visibleCount)));
                appendVisibleAllocations(gpuSection, binIndex, beyondRing);
                ++acceptedSections;
            }
            ++visibleStreamGeneration;
            if (prepareStart != 0L) {
                ProfilerCounters.inc("exact.visibilityIndexedRebuilds");
                ProfilerCounters.add("exact.visibilityIndexedCandidates", GPU_SECTIONS.size());
                ProfilerCounters.add("exact.visibilityIndexedAccepted", acceptedSections);
                ProfilerCounters.addTime("exact.phase.visibilityRebuild", System.nanoTime() - prepareStart);
            }
            return;
        }
        if (validTraversalContract) {
            if (vanillaVisibleSections != null) {
                int visibleCount = vanillaVisibleSections.size();
                for (int i = 0; i < visibleCount; ++i) {
                    BlockPos origin = vanillaVisibleSections.get(i).getOrigin();
                    boolean beyondRing = beyondRing(origin, camX, camZ, ringSq);
                    long sectionKey = net.minecraft.core.SectionPos.asLong(net.minecraft.core.SectionPos.blockToSectionCoord(origin.getX()),
                            net.minecraft.core.SectionPos.blockToSectionCoord(origin.getY()),
                            net.minecraft.core.SectionPos.blockToSectionCoord(origin.getZ()));
                    if (beyondRing && !FULL_DISTANCE_SECTION_KEYS.contains(sectionKey)) {
                        continue;
                    }
                    GpuSection gpuSection = GPU_SECTIONS.get(sectionKey);
                    if (gpuSection == null || gpuSection.epoch != resourceEpoch || gpuSection.worldEpoch != worldEpoch) {
                        continue;
                    }
                    int binIndex = visibleDepthBinCount == 1 ? 0 : Math.min(visibleDepthBinCount - 1,
                            (int) ((long) i * visibleDepthBinCount / Math.max(1, visibleCount)));
                    appendVisibleAllocations(gpuSection, binIndex, beyondRing);
                }
            } else {
                int visibleCount = vanillaVisibleSectionKeys.size();
                for (int i = 0; i < visibleCount; ++i) {
                    long sectionKey = vanillaVisibleSectionKeys.getLong(i);
                    boolean beyondRing = beyondRing(sectionKey, camX, camZ, ringSq);
                    if (beyondRing && !FULL_DISTANCE_SECTION_KEYS.contains(sectionKey)) {
                        continue;
                    }
                    GpuSection gpuSection = GPU_SECTIONS.get(sectionKey);
                    if (gpuSection == null || gpuSection.epoch != resourceEpoch || gpuSection.worldEpoch != worldEpoch) {
                        continue;
                    }
                    int binIndex = visibleDepthBinCount == 1 ? 0 : Math.min(visibleDepthBinCount - 1,
                            (int) ((long) i * visibleDepthBinCount / Math.max(1, visibleCount)));
                    appendVisibleAllocations(gpuSection, binIndex, beyondRing);
                }
            }
            ++visibleStreamGeneration;
            if (prepareStart != 0L) ProfilerCounters.addTime("exact.phase.visibilityRebuild", System.nanoTime() - prepareStart);
            return;
        }
        for (GpuSection gpuSection : GPU_SECTIONS.values()) {
            if (gpuSection.epoch != resourceEpoch || gpuSection.worldEpoch != worldEpoch) continue;
            boolean beyondRing = beyondRing(gpuSection.sectionKey, camX, camZ, ringSq);
            if ((beyondRing && !gpuSection.hasFullDistanceAllocations)
                    || frustum != null && !frustum.isVisible(gpuSection.bounds)) {
                continue;
            }
            appendVisibleAllocations(gpuSection, 0, beyondRing);
        }
        ++visibleStreamGeneration;
        if (prepareStart != 0L) ProfilerCounters.addTime("exact.phase.visibilityRebuild", System.nanoTime() - prepareStart);
    }

    private static boolean beyondRing(long sectionKey, double camX, double camZ, double ringSq) {
        if (ringSq == Double.MAX_VALUE) return false;
        double cx = (double) (net.minecraft.core.SectionPos.x(sectionKey) << 4) + 8.0;
        double cz = (double) (net.minecraft.core.SectionPos.z(sectionKey) << 4) + 8.0;
        double dx = cx - camX, dz = cz - camZ;
        return dx * dx + dz * dz > ringSq;
    }

    private static boolean beyondRing(BlockPos origin, double camX, double camZ, double ringSq) {
        if (ringSq == Double.MAX_VALUE) return false;
        double cx = (double) origin.getX() + 8.0;
        double cz = (double) origin.getZ() + 8.0;
        double dx = cx - camX, dz = cz - camZ;
        return dx * dx + dz * dz > ringSq;
    }

    private static int ownedSectionDepthBin(long sectionKey, int cameraSectionX, int cameraSectionY, int cameraSectionZ,
                                            int renderDistance, int binCount) {
        if (binCount <= 1) return 0;
        int dx = Math.abs(net.minecraft.core.SectionPos.x(sectionKey) - cameraSectionX);
        int dy = Math.abs(net.minecraft.core.SectionPos.y(sectionKey) - cameraSectionY);
        int dz = Math.abs(net.minecraft.core.SectionPos.z(sectionKey) - cameraSectionZ);
        int horizontalOrVertical = Math.max(dx, Math.max(dy, dz));
        return Math.min(binCount - 1, (int) ((long) horizontalOrVertical * binCount / renderDistance));
    }

    private static void appendVisibleAllocations(GpuSection gpuSection, int binIndex, boolean beyondRing) {
        for (Map.Entry<MeshGpu, Allocation> entry : gpuSection.allocations.entrySet()) {
            if (beyondRing && entry.getKey().mesh.distanceManaged) continue;
            entry.getKey().addVisibleAllocation(entry.getValue(), binIndex);
        }
    }

    private static void cleanupGpuSectionsOnly() {
        RenderSystem.assertOnRenderThread();
        for (GpuSection gpuSection : GPU_SECTIONS.values()) gpuSection.release();
        GPU_SECTIONS.clear();
        FULL_DISTANCE_SECTION_KEYS.clear();
        for (MeshGpu meshGpu : GPU_MESHES) meshGpu.clearVisibleAllocations();
        for (StaticMesh mesh : allMeshes) mesh.clearInternedAppearances();
        OWNED_SECTION_KEYS.clear();
        vanillaVisibleSectionKeys.clear();
        nextVanillaVisibleSectionKeys.clear();
        Arrays.fill(gpuSectionsByViewIndex, null);
        gpuSectionsByViewIndex = new GpuSection[0];
        GPU_VIEW_INDICES.clear();
        indexedViewArea = null;
        indexedViewAreaSections = null;
        indexedViewAreaLayoutRevision = Long.MIN_VALUE;
        indexedGpuLayoutGeneration = Long.MIN_VALUE;
        endRenderFrame();
        trackedVanillaVisibilitySourceRevision = Long.MIN_VALUE;
        vanillaVisibilityFrameToken = Long.MIN_VALUE;
        preparedVisibilityRevision = Long.MIN_VALUE;
        preparedRingCameraBucketX = Integer.MIN_VALUE;
        preparedRingCameraBucketZ = Integer.MIN_VALUE;
        visibleDepthBinCount = 1;
        ++vanillaVisibilityRevision;
        ++visibleStreamGeneration;
        ++gpuLayoutGeneration;
        lastTelemetryFrameToken = Long.MIN_VALUE;
        updateTelemetry();
    }

    private static void cleanupGpu() {
        RenderSystem.assertOnRenderThread();
        GPU_SECTIONS.clear();
        FULL_DISTANCE_SECTION_KEYS.clear();
        OWNED_SECTION_KEYS.clear();
        vanillaVisibleSectionKeys.clear();
        nextVanillaVisibleSectionKeys.clear();
        Arrays.fill(gpuSectionsByViewIndex, null);
        gpuSectionsByViewIndex = new GpuSection[0];
        GPU_VIEW_INDICES.clear();
        indexedViewArea = null;
        indexedViewAreaSections = null;
        indexedViewAreaLayoutRevision = Long.MIN_VALUE;
        indexedGpuLayoutGeneration = Long.MIN_VALUE;
        endRenderFrame();
        trackedVanillaVisibilitySourceRevision = Long.MIN_VALUE;
        vanillaVisibilityFrameToken = Long.MIN_VALUE;
        preparedVisibilityRevision = Long.MIN_VALUE;
        preparedRingCameraBucketX = Integer.MIN_VALUE;
        preparedRingCameraBucketZ = Integer.MIN_VALUE;
        visibleDepthBinCount = 1;
        ++vanillaVisibilityRevision;
        ++visibleStreamGeneration;
        ++gpuLayoutGeneration;
        for (MeshGpu meshGpu : GPU_MESHES) meshGpu.close();
        GPU_MESHES.clear();
        for (StaticMesh mesh : allMeshes) mesh.gpu = null;
        failureLogged = false;
        lastTelemetryFrameToken = Long.MIN_VALUE;
        updateTelemetry();
    }

    private static void updateTelemetry() {
        if (!ProfilerCounters.isEnabled()) {
            lastTelemetryFrameToken = Long.MIN_VALUE;
            return;
        }
        if (lastTelemetryFrameToken != Long.MIN_VALUE && renderFrameToken - lastTelemetryFrameToken < 50L) {
            return;
        }
        lastTelemetryFrameToken = renderFrameToken;
        long vram = 0L;
        long patterns = 0L;
        long instances = 0L;
        for (MeshGpu meshGpu : GPU_MESHES) {
            vram += meshGpu.vramBytes();
            patterns += meshGpu.patternCount;
        }
        for (GpuSection gpuSection : GPU_SECTIONS.values()) {
            for (Allocation allocation : gpuSection.allocations.values()) {
                instances += allocation.count;
            }
        }
        ProfilerCounters.set("gauge.exactCutout.vramBytes", vram);
        ProfilerCounters.set("gauge.exactCutout.patterns", patterns);
        ProfilerCounters.set("gauge.exactCutout.instances", instances);
        long descriptors = 0L;
        for (StaticMesh mesh : allMeshes) {
            if (mesh.gpu != null) ++descriptors;
        }
        ProfilerCounters.set("gauge.exactCutout.meshDescriptors", descriptors);
        ProfilerCounters.set("gauge.exactCutout.uniqueGpuMeshes", GPU_MESHES.size());
        ProfilerCounters.set("gauge.exactCutout.sharedMeshDescriptors", descriptors - GPU_MESHES.size());
        ProfilerCounters.set("gauge.exactCutout.depthBins", activeDepthBinCount());
    }

    private static int floorToInt(double value) {
        int i = (int) value;
        return value < (double) i ? i - 1 : i;
    }

    private static long hashAppearance(int[] values) {
        long h = 0xcbf29ce484222325L;
        for (int value : values) {
            h ^= value & 0xffffffffL;
            h *= 0x100000001b3L;
            h ^= value >>> 16;
            h *= 0x100000001b3L;
        }
        return h;
    }
}
