/*
 * After SectionCompiler.compile returns, replaces the solid, cutout_mipped and cutout meshes in
 * the results with versions from ExactChunkMeshCompactor, then runs SolidSectionCapabilityAudit on
 * the same results. Layers other than these three are left as compile produced them.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.List;

import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.SolidSectionCapabilityAudit;
import net.mcreator.vrrwtreesandlandscape.client.instancing.mesh.ExactChunkMeshCompactor;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.core.SectionPos;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Compacts the finished solid and cutout layer meshes in place when section compilation returns.
 * A replaced original MeshData is closed right after the compacted one takes its slot.
 */
@Mixin(SectionCompiler.class)
public abstract class SectionMeshCompactorMixin {
    @Inject(method = "compile(Lnet/minecraft/core/SectionPos;Lnet/minecraft/client/renderer/chunk/RenderChunkRegion;Lcom/mojang/blaze3d/vertex/VertexSorting;Lnet/minecraft/client/renderer/SectionBufferBuilderPack;Ljava/util/List;)Lnet/minecraft/client/renderer/chunk/SectionCompiler$Results;",
            at = @At("RETURN"))
    private void vrrw$compactFinishedChunkLayers(SectionPos sectionPos,
                                                  RenderChunkRegion region,
                                                  VertexSorting sorting,
                                                  SectionBufferBuilderPack buffers,
                                                  List<AddSectionGeometryEvent.AdditionalSectionRenderer> additionalRenderers,
                                                  CallbackInfoReturnable<SectionCompiler.Results> ci) {
        SectionCompiler.Results results = ci.getReturnValue();
        // A null result leaves the section untouched.
        if (results == null) return;
        compactLayer(results, RenderType.solid(), "solid");
        compactLayer(results, RenderType.cutoutMipped(), "cutout_mipped");
        compactLayer(results, RenderType.cutout(), "cutout");
        // Classification runs last so it sees the layer meshes after compaction.
        SolidSectionCapabilityAudit.classifyAndAttach(results);
    }

    /**
     * A layer absent from renderedLayers is skipped. When the compactor returns null or the same
     * instance, the original stays in the map and is not closed; only a distinct new mesh triggers
     * the swap, with the map updated before the original is closed so the results never point at a
     * closed mesh.
     */
    private static void compactLayer(SectionCompiler.Results results, RenderType layer, String layerName) {
        MeshData original = results.renderedLayers.get(layer);
        if (original == null) return;
        MeshData compacted = ExactChunkMeshCompactor.compact(original, layerName);
        if (compacted == null || compacted == original) return;
        results.renderedLayers.put(layer, compacted);
        original.close();
    }
}
