// Stand-in for Minecraft's class net.minecraft.client.renderer.texture.SpriteLoader: holds what a stitched atlas hands
// to its texture for upload.
package net.minecraft.client.renderer.texture;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class SpriteLoader {
    /** The atlas size, its mip levels, the missing sprite and every sprite by name. */
    public record Preparations(int width, int height, int mipLevel, TextureAtlasSprite missing,
            Map<ResourceLocation, TextureAtlasSprite> regions) {
    }
}
