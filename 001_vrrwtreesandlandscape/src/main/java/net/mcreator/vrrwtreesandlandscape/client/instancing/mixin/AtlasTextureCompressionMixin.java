package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import com.mojang.blaze3d.platform.TextureUtil;

import java.nio.IntBuffer;

import net.mcreator.vrrwtreesandlandscape.client.instancing.util.AtlasBc7UploadPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Routes the level allocations of {@link TextureUtil#prepareImage} through
 * {@link AtlasBc7UploadPipeline#allocate}, which gives the block atlas BC7 storage while its
 * upload scope is active and forwards every other allocation unchanged.
 */
@Mixin(TextureUtil.class)
public abstract class AtlasTextureCompressionMixin {

    /**
     * Replaces every _texImage2D call in prepareImage, one per mip level, with the pipeline call.
     * The original call no longer runs, so the pipeline has to make the allocation itself,
     * including for every texture that is not the atlas.
     */
    @Redirect(
            method = "prepareImage",
            at = @At(value = "INVOKE",
                     target = "Lcom/mojang/blaze3d/platform/GlStateManager;_texImage2D(IIIIIIIILjava/nio/IntBuffer;)V"))
    private static void vrrw$allocateAtlasLevel(int target, int mipLevel, int internalFormat, int width, int height,
                                                int border, int format, int type, IntBuffer pixels) {
        AtlasBc7UploadPipeline.allocate(target, mipLevel, internalFormat, width, height, border, format, type, pixels);
    }
}
