/*
 * Hooks the start of a texture's GL name release so that BC7 upload state kept for that texture's
 * integer id is dropped at the same time.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import net.mcreator.vrrwtreesandlandscape.client.instancing.util.AtlasBc7UploadPipeline;
import net.minecraft.client.renderer.texture.AbstractTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Releases retained BC7 resources when AbstractTexture releases its GL name. */
@Mixin(AbstractTexture.class)
public abstract class AbstractTextureBc7ReleaseMixin {
    @Shadow protected int id;

    @Inject(method = "releaseId", at = @At("HEAD"))
    private void vrrw$releaseBc7State(CallbackInfo ci) {
        // At HEAD the shadowed field still holds the id the texture was using before releaseId
        // runs its own body.
        AtlasBc7UploadPipeline.releaseTextureId(this.id);
    }
}
