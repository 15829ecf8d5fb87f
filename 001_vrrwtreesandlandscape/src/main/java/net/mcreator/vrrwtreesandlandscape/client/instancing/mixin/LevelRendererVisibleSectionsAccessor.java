/*
 * Exposes LevelRenderer's private visibleSections list and viewArea through generated Mixin
 * accessors. Other code reads them by casting the renderer to this interface.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelRenderer.class)
public interface LevelRendererVisibleSectionsAccessor {

    @Accessor("visibleSections")
    ObjectArrayList<SectionRenderDispatcher.RenderSection> vrrw$getVisibleSections();

    @Accessor("viewArea")
    ViewArea vrrw$getViewArea();
}
