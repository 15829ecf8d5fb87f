package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.List;

import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.SolidSectionCapabilityAudit;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ExactCutoutObjRenderer;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.core.SectionPos;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Opens the exact-OBJ capture for the section a compile builds, freezes it onto the compile's results when it
 * returns (or drops it when the compile fails), and readies the results' carried state for the compiled section
 * the rebuild makes next on this thread.
 */
@Mixin(SectionCompiler.class)
public abstract class SectionCompilerExactCaptureMixin {
    @WrapMethod(method = "compile")
    private SectionCompiler.Results vrrw$captureExactSection(SectionPos sectionPos, RenderChunkRegion region,
                                                             VertexSorting sorting, SectionBufferBuilderPack buffers,
                                                             List<AddSectionGeometryEvent.AdditionalSectionRenderer> additionalRenderers,
                                                             Operation<SectionCompiler.Results> original) {
        // Opened on this thread before the original compile, so geometry emitted during the
        // compile is captured for sectionPos.
        ExactCutoutObjRenderer.beginSection(sectionPos);
        SectionCompiler.Results results;
        try {
            results = original.call(sectionPos, region, sorting, buffers, additionalRenderers);
        } catch (Throwable failure) {
            ExactCutoutObjRenderer.abortSectionCapture();
            throw failure;
        }
        // Reached only after a successful compile. The capture is frozen onto the results first,
        // then the carried state is readied for the compiled section built next on this thread.
        ExactCutoutObjRenderer.finishSection(results);
        ExactCutoutObjRenderer.prepareRebuildTransfer(results);
        SolidSectionCapabilityAudit.prepareRebuildTransfer(results);
        return results;
    }
}
