package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.List;

import net.mcreator.vrrwtreesandlandscape.client.instancing.InstancedRegistry;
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
 * Hooks the vanilla section compiler to clear any previous instanced
 * data for the section this compile pass will write.
 * Injects at HEAD of `compile(...)` to clear before new data.
 */
@Mixin(SectionCompiler.class)
public abstract class SectionCompilerMixin {

    @Inject(
        method = "compile",
        at = @At("HEAD")
    )
    private void vrrw$clearSectionBeforeCompile(
            SectionPos secPos,
            RenderChunkRegion region,
            VertexSorting sorting,
            SectionBufferBuilderPack buffers,
            List<AddSectionGeometryEvent.AdditionalSectionRenderer> additionalRenderers,
            CallbackInfoReturnable<?> cir
    ) {
        try {
            // Packed with SectionPos.asLong from section coordinates, the same key that
            // LevelRendererExactSectionInstallMixin builds from the section origin.
            long sec = SectionPos.asLong(secPos.x(), secPos.y(), secPos.z());
            // If this throws, the section's old instanced data stays in place, and the vanilla
            // compile still runs.
            InstancedRegistry.clearSection(sec);
        } catch (Throwable ignored) {
            // Never let instancing disrupt core compiling.
        }
    }
}
