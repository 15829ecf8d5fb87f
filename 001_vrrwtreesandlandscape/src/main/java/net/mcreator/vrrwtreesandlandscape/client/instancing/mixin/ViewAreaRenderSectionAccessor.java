/*
 * Invoker interface mixed into ViewArea; casting a ViewArea to it lets code call that class's
 * getRenderSectionAt for a BlockPos.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ViewArea.class)
public interface ViewAreaRenderSectionAccessor {

    @Invoker("getRenderSectionAt")
    SectionRenderDispatcher.RenderSection vrrw$getRenderSectionAt(BlockPos pos);

}
