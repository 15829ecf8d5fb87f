/*
 * Replaces the whole body of TextureAtlas.upload with a wrapper that opens an
 * AtlasBc7UploadPipeline session for this atlas and its preparations, runs the original upload,
 * then closes the session.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.mcreator.vrrwtreesandlandscape.client.instancing.util.AtlasBc7UploadPipeline;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Wraps {@link TextureAtlas#upload(SpriteLoader.Preparations)} in a BC7 upload session that is always finished,
 * reporting whether the original upload completed.
 */
@Mixin(TextureAtlas.class)
public abstract class TextureAtlasBc7ScopeMixin {

    @WrapMethod(method = "upload")
    private void vrrw$transactionalBc7Upload(SpriteLoader.Preparations preparations, Operation<Void> original) {
        TextureAtlas self = (TextureAtlas) (Object) this;
        AtlasBc7UploadPipeline.UploadSession session = AtlasBc7UploadPipeline.begin(self, preparations);
        boolean completed = false;
        try {
            original.call(preparations);
            // Set only after the original returns; if it throws, finish receives false and the
            // exception still propagates once the finally block ends.
            completed = true;
        } finally {
            AtlasBc7UploadPipeline.finish(session, completed);
        }
    }

}
