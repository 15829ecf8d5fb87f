package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.mcreator.vrrwtreesandlandscape.client.instancing.util.AtlasBc7UploadPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Routes the texel upload of {@link NativeImage} (a sprite's initial upload and each animation
 * frame) through {@link AtlasBc7UploadPipeline#upload}, which encodes it into a BC7 block atlas
 * and forwards uploads to any other texture unchanged.
 */
@Mixin(NativeImage.class)
public abstract class NativeImageAtlasUploadMixin {

    /**
     * This replaces the texSubImage2D call outright, so the pipeline must perform the upload for
     * every texture, not only the atlas. pixels is a native memory address, not a Java buffer.
     */
    @Redirect(
            method = "_upload",
            at = @At(value = "INVOKE",
                     target = "Lcom/mojang/blaze3d/platform/GlStateManager;_texSubImage2D(IIIIIIIIJ)V"))
    private void vrrw$uploadThroughAtlasPipeline(int target, int mipLevel, int xOffset, int yOffset, int width,
                                                 int height, int format, int type, long pixels) {
        AtlasBc7UploadPipeline.upload(target, mipLevel, xOffset, yOffset, width, height, format, type, pixels);
    }
}
