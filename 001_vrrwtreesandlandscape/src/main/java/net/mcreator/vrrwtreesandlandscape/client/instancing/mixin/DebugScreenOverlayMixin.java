/*
 * Extends the F3 debug screen's left column with profiler readouts while the render profiler is
 * enabled. After the vanilla method returns, it appends blocks in this order: CPU render-submit
 * totals with per-section lines, delayed GPU stage timings, chunk-layer draw counts, objanim
 * worker timings and events, other counters and timings, and resource lines. Each block appears
 * only when its source has something to show. Per-block line counts are capped, tiny values are
 * filtered out, and "!" flags values above fixed thresholds.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import java.util.List;
import java.util.Map;

import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ChunkLayerMetrics;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.GpuStageProfiler;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ObjanimProfilerBridge;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RenderProfiler;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ResourceStats;
import net.minecraft.client.gui.components.DebugScreenOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Append profiler lines to the F3 screen after vanilla's left column.
 * The returned list is extended in place.
 */
@Mixin(DebugScreenOverlay.class)
public class DebugScreenOverlayMixin {

    @Inject(method = "getSystemInformation", at = @At("RETURN"))
    private void vrrw$appendProfilerLines(
            CallbackInfoReturnable<List<String>> cir) {
        // Gate for the whole append; with the profiler off the vanilla lines are left untouched.
        if (!RenderProfiler.isEnabled()) return;
        List<String> lines = cir.getReturnValue();
        // Lines are appended to the returned list in place; a null or empty list is left alone.
        if (lines == null || lines.isEmpty()) return;

        // 0. Top-line summary: total render-submit CPU/driver cost/frame
        //    across all sections, followed by the per-section list.
        double renderTotalMicros = RenderProfiler.totalMicrosPerFrame();
        List<RenderProfiler.SectionStat> renderSnap = RenderProfiler.snapshot();
        if (!renderSnap.isEmpty() || renderTotalMicros > 0) {
            // Blank line separates these lines from the vanilla ones.
            lines.add("");
            // Marked with "!" when the total exceeds 4ms. Render-submit time is
            // roughly the CPU/driver cost of telling the GPU what to draw, not
            // GPU execution time itself.
            boolean renderHeavy = renderTotalMicros > 4000;
            // The 50 in the header is a literal label, not a value read from the profiler.
            lines.add(String.format("[VRRW]%s render submit (CPU/driver, %d-frame avg): %s/frame",
                    renderHeavy ? "!" : " ", 50,
                    vrrw$formatMicros(renderTotalMicros)));
            int shown = 0;
            for (RenderProfiler.SectionStat s : renderSnap) {
                if (s.microsPerFrame() < 1.0) continue; // hide noise < 1µs/frame
                String marker = s.microsPerFrame() > 500 ? "!" : " ";
                lines.add(String.format("[VRRW]%s   %-22s %s",
                        marker, s.name(), vrrw$formatMicros(s.microsPerFrame())));
                // At most 10 section lines; filtered sections are skipped before the count, so
                // they do not use up the cap.
                if (++shown >= 10) break;
            }
        }

        // Delayed GPU samples for the render stages.
        List<GpuStageProfiler.StageStat> gpuSnap = GpuStageProfiler.snapshot();
        // Requires both stage stats and at least one sample in the last window.
        if (!gpuSnap.isEmpty() && GpuStageProfiler.lastWindowSamples() > 0) {
            double worldGpuMillis = GpuStageProfiler.lastWorldMillis();
            // 16.67 ms is one frame at 60 fps.
            String gpuMarker = worldGpuMillis > 16.67 ? "!" : " ";
            // The 4 in the header is a literal label.
            lines.add(String.format("[VRRW]%s GPU world (%d samples, >=%df delayed): %.2fms",
                    gpuMarker, GpuStageProfiler.lastWindowSamples(),
                    4, worldGpuMillis));
            int shown = 0;
            for (GpuStageProfiler.StageStat stat : gpuSnap) {
                if (stat.millisPerFrame() < 0.005) continue;
                String marker = stat.millisPerFrame() > 2.0 ? "!" : " ";
                lines.add(String.format("[VRRW]%s   %-22s %5.2fms",
                        marker, stat.name(), stat.millisPerFrame()));
                // At most 8 GPU stage lines.
                if (++shown >= 8) break;
            }
            long skipped = GpuStageProfiler.skippedBusyFrames();
            long incomplete = GpuStageProfiler.incompleteFrames();
            if (skipped > 0 || incomplete > 0) {
                lines.add(String.format("[VRRW]    GPU samples skipped=%d incomplete=%d", skipped, incomplete));
            }
        }

        // Per-block-layer chunk-terrain VBO draws and indices.
        String chunkLayers = ChunkLayerMetrics.compactSummary();
        if (!chunkLayers.isEmpty()) {
            lines.add("[VRRW]   chunk layers (VBO draws/indices):");
            lines.add("[VRRW]     " + chunkLayers);
        }

        // OBJANIM / SurfaceNet worker counters, keyed by the "objanim." prefix;
        // all other keys render in the generic section after.
        List<Map.Entry<String, Double>> counters = ProfilerCounters.sortedCounters();
        List<Map.Entry<String, Double>> timings  = ProfilerCounters.sortedTimings();
        // The objanim block is shown only if some objanim timing reaches 1µs.
        boolean hasObjanim = timings.stream().anyMatch(e ->
                e.getKey().startsWith("objanim.") && e.getValue() >= 1.0);
        if (hasObjanim) {
            lines.add("[VRRW]   OBJANIM / SurfaceNet accumulated worker CPU:");
            int shown = 0;
            for (Map.Entry<String, Double> e : timings) {
                if (!e.getKey().startsWith("objanim.")) continue;
                if (e.getValue() < 1.0) continue;
                // The call rate is read from a companion counter named after the key plus
                // ".calls", e.g. "objanim.x" reads "objanim.x.calls".
                double calls = ProfilerCounters.perFrame(e.getKey() + ".calls");
                lines.add(String.format("[VRRW]     %-22s %s  %.2f/f",
                        e.getKey().substring("objanim.".length()),
                        vrrw$formatMicros(e.getValue()),
                        calls));
                if (++shown >= 8) break;
            }
        }
        // Far-direct events can be shown without any objanim timing lines; in that case they get
        // their own header.
        double objanimFarDirect = ProfilerCounters.perFrame(ObjanimProfilerBridge.MESH_CACHE_FAR_DIRECT);
        if (objanimFarDirect > 0.0) {
            if (!hasObjanim) {
                lines.add("[VRRW]   OBJANIM / SurfaceNet events:");
            }
            lines.add(String.format("[VRRW]     %-22s %.2f/f",
                    "meshcache.farDirect", objanimFarDirect));
        }

        // The generic block needs a non-objanim counter of at least 0.1 per frame or a non-objanim
        // timing of at least 1µs.
        boolean hasGenericCounters = counters.stream()
                .anyMatch(e -> !e.getKey().startsWith("objanim.")
                        && e.getValue() >= 0.1);
        boolean hasGenericTimings = timings.stream()
                .anyMatch(e -> !e.getKey().startsWith("objanim.")
                        && e.getValue() >= 1.0);
        if (hasGenericCounters || hasGenericTimings) {
            lines.add("[VRRW]   mixins / worker:");
            int shown = 0;
            for (Map.Entry<String, Double> e : counters) {
                if (e.getKey().startsWith("objanim.")) continue;
                if (e.getValue() < 0.1) continue;
                double perFrame = e.getValue();
                // Examples: 1234.5 prints as "1,235/f", 12.34 as "12.3/f", 0.456 as "0.46/f".
                String formatted = perFrame >= 100
                        ? String.format("%,.0f/f", perFrame)
                        : (perFrame >= 1 ? String.format("%.1f/f", perFrame)
                                : String.format("%.2f/f", perFrame));
                lines.add(String.format("[VRRW]     %-22s %s", e.getKey(), formatted));
                if (++shown >= 8) break;
            }
            // Timings have their own cap of 6 lines, separate from the 8-line counter cap.
            int tshown = 0;
            for (Map.Entry<String, Double> e : timings) {
                if (e.getKey().startsWith("objanim.")) continue;
                if (e.getValue() < 1.0) continue;
                double micros = e.getValue();
                // Same formatting as vrrw$formatMicros.
                String formatted = micros >= 1000.0
                        ? String.format("%,.1fms", micros / 1000.0)
                        : String.format("%.0fµs", micros);
                lines.add(String.format("[VRRW]     %-22s %s", e.getKey(), formatted));
                if (++tshown >= 6) break;
            }
        }

        // Resource state lines.
        List<ResourceStats.Line> resources = ResourceStats.snapshot();
        // Every resource line is printed, with no cap.
        if (!resources.isEmpty()) {
            lines.add("[VRRW]   resources:");
            for (ResourceStats.Line r : resources) {
                lines.add(String.format("[VRRW]     %-22s %s", r.key(), r.value()));
            }
        }
    }

    private static String vrrw$formatMicros(double micros) {
        // Examples: 1234.0µs prints as "1.2ms", and 850.4µs as "850µs".
        return micros >= 1000.0
                ? String.format("%,.1fms", micros / 1000.0)
                : String.format("%.0fµs", micros);
    }
}
