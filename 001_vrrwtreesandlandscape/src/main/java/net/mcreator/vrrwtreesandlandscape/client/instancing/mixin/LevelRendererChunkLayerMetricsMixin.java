/*
 * Samples per-frame draw statistics for the four chunk layers and times the CPU cost of the solid
 * layer, both from LevelRenderer.renderSectionLayer. At the head of each call it walks the visible
 * section list once, counts the sections whose buffer would actually be drawn and totals their
 * indices, then reports these to ChunkLayerMetrics. At return it closes the solid-layer timing
 * that the head hook started. The start-timestamp field is the only state the two hooks share.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import com.mojang.blaze3d.vertex.VertexBuffer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ChunkLayerMetrics;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RenderProfiler;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.SolidSectionCapabilityAudit;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.SolidSectionCapabilityKey;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererChunkLayerMetricsMixin {
    @Shadow
    @Final
    public ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections;

    /**
     * Zero means no timing is running. The head hook writes this on every call, so a call for a
     * non-solid layer clears any stale value.
     */
    @Unique
    private long vrrw$solidLayerStartNanos;

    @Inject(method = "renderSectionLayer", at = @At("HEAD"))
    private void vrrw$sampleVisibleChunkLayer(RenderType renderType, double cameraX, double cameraY, double cameraZ,
                                              Matrix4f frustumMatrix, Matrix4f projectionMatrix, CallbackInfo ci) {
        // The solid layer is timed only while profiling is enabled.
        if (renderType == RenderType.solid() && ProfilerCounters.isEnabled())
            vrrw$solidLayerStartNanos = System.nanoTime();
        else vrrw$solidLayerStartNanos = 0L;

        // The four chunk layers map to 0..3, and any other render type gets -1 and is not sampled.
        // Solid timing has already been decided above, so it is unaffected by this early return.
        int layer = vrrw$layerIndex(renderType);
        if (layer < 0)
            return;

        long renderFrameId = RenderProfiler.getRenderFrameId();
        // Each layer is sampled at most once per render frame.
        if (!ChunkLayerMetrics.claimLayerSample(layer, renderFrameId))
            return;

        int draws = 0;
        long indices = 0L;
        // The per-cohort arrays exist only for the solid layer and only while the audit is on.
        // They are sized 34, so every bucket index must fall in 0..33.
        int[] solidCohortDraws = layer == 0 && SolidSectionCapabilityAudit.ENABLED
                ? new int[34]
                : null;
        long[] solidCohortIndices = solidCohortDraws != null
                ? new long[34]
                : null;
        int visibleCount = visibleSections.size();
        for (int i = 0; i < visibleCount; i++) {
            SectionRenderDispatcher.RenderSection section = visibleSections.get(i);
            SectionRenderDispatcher.CompiledSection compiled = section.getCompiled();
            // Count the current vanilla draw decision, not the list membership.
            if (compiled.isEmpty(renderType))
                continue;
            VertexBuffer buffer = section.getBuffer(renderType);
            // Invalid/unbound buffers cannot be drawn.
            if (buffer == null || buffer.isInvalid())
                continue;
            // The index count is read through the VertexBufferAccessor mixin. A buffer with zero
            // or negative indices adds no draw.
            int bufferIndexCount = ((VertexBufferAccessor) buffer).vrrw$getIndexCount();
            if (bufferIndexCount <= 0)
                continue;
            // Example: three surviving sections with index counts 6, 0 and 12 give draws = 2 and
            // indices = 18.
            draws++;
            indices += bufferIndexCount;
            if (solidCohortDraws != null) {
                int bucket = SolidSectionCapabilityKey.bucket(SolidSectionCapabilityAudit.key(compiled));
                solidCohortDraws[bucket]++;
                solidCohortIndices[bucket] += bufferIndexCount;
            }
        }
        // visibleCount is the raw list size, so unlike draws it includes empty and skipped
        // sections.
        ChunkLayerMetrics.recordLayer(layer, visibleCount, draws, indices);
        if (solidCohortDraws != null)
            ChunkLayerMetrics.recordSolidCapabilityCohorts(solidCohortDraws, solidCohortIndices);
    }

    @Inject(method = "renderSectionLayer", at = @At("RETURN"))
    private void vrrw$timeSolidChunkLayer(RenderType renderType, double cameraX, double cameraY, double cameraZ,
                                          Matrix4f frustumMatrix, Matrix4f projectionMatrix, CallbackInfo ci) {
        long started = vrrw$solidLayerStartNanos;
        // A zero start means profiling was off at head. The render-type check stops a non-solid
        // call from consuming the solid timestamp.
        if (started == 0L || renderType != RenderType.solid())
            return;
        // Clearing the field means one head timestamp yields at most one time sample.
        vrrw$solidLayerStartNanos = 0L;
        ProfilerCounters.addTime("world.solid.cpu", System.nanoTime() - started);
    }

    private static int vrrw$layerIndex(RenderType renderType) {
        if (renderType == RenderType.solid())
            return 0;
        if (renderType == RenderType.cutoutMipped())
            return 1;
        if (renderType == RenderType.cutout())
            return 2;
        if (renderType == RenderType.translucent())
            return 3;
        return -1;
    }
}
