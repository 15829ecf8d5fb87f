// Stand-in for Minecraft's class net.minecraft.client.renderer.texture.TextureAtlas: a stitched atlas of sprites, looked
// up by name once its preparations have been uploaded; a name it does not hold gives its missing sprite.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.TextureUtil;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    private final ResourceLocation location;
    private Map<ResourceLocation, TextureAtlasSprite> texturesByName = Map.of();
    private TextureAtlasSprite missingSprite;

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    @Override
    public void load(ResourceManager resourceManager) {
    }

    public void upload(SpriteLoader.Preparations preparations) {
        TextureUtil.prepareImage(getId(), preparations.mipLevel(), preparations.width(), preparations.height());
        texturesByName = Map.copyOf(preparations.regions());
        missingSprite = preparations.missing();
        for (TextureAtlasSprite sprite : texturesByName.values()) sprite.uploadFirstFrame();
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        TextureAtlasSprite sprite = texturesByName.get(name);
        return sprite != null ? sprite : missingSprite;
    }

    public ResourceLocation location() {
        return location;
    }
}
