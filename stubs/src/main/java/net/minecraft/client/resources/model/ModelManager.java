// Stand-in for Minecraft's class net.minecraft.client.resources.model.ModelManager: owns the block atlas (registered
// with the texture manager) and the baked models. This host has no model loader, so no block or item model is baked:
// every model asked for is the missing model, which has no faces.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    private static final ResourceLocation MISSING_SPRITE = ResourceLocation.withDefaultNamespace("missingno");

    private final Map<ResourceLocation, TextureAtlas> atlases;
    private final BakedModel missingModel;

    public ModelManager(TextureManager textureManager) {
        TextureAtlas blocks = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS);
        textureManager.register(TextureAtlas.LOCATION_BLOCKS, blocks);
        atlases = Map.of(TextureAtlas.LOCATION_BLOCKS, blocks);
        missingModel = new BakedModel() {
            @Override
            public List<BakedQuad> getQuads(BlockState state, Direction direction, RandomSource random) {
                return List.of();
            }

            @Override
            public TextureAtlasSprite getParticleIcon() {
                return blocks.getSprite(MISSING_SPRITE);
            }
        };
    }

    public BakedModel getModel(ModelResourceLocation location) {
        return missingModel;
    }

    public BakedModel getBlockModel(BlockState state) {
        return missingModel;
    }

    public BakedModel getMissingModel() {
        return missingModel;
    }

    public TextureAtlas getAtlas(ResourceLocation location) {
        return atlases.get(location);
    }
}
