/*
 * Runs before the level renderer takes in a freshly compiled section, and hands the exact cutout
 * OBJ renderer that section's compiled data together with a key packed from the section origin, so
 * the capture is installed with the compile it belongs to.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ExactCutoutObjRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Installs the exact-OBJ capture a rebuilt section carries once its new compile is in place. */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererExactSectionInstallMixin {
    /**
     * HEAD placement makes the install happen before any of the method's own code uses the
     * section.
     */
    @Inject(method = "addRecentlyCompiledSection", at = @At("HEAD"))
    private void vrrw$installExactSection(SectionRenderDispatcher.RenderSection section, CallbackInfo ci) {
        // The origin is in block coordinates; blockToSectionCoord shifts each axis right by four,
        // so block x 37 gives section 2 and block x -1 gives section -1.
        BlockPos origin = section.getOrigin();
        // The three section coordinates are packed into the single long that SectionPos.asLong
        // produces, which serves as the installed section's key.
        ExactCutoutObjRenderer.installCompiledSection(SectionPos.asLong(SectionPos.blockToSectionCoord(origin.getX()),
                SectionPos.blockToSectionCoord(origin.getY()), SectionPos.blockToSectionCoord(origin.getZ())),
                section.getCompiled());
    }
}
