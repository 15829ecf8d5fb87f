// Stand-in for Minecraft's class net.minecraft.client.resources.model.ModelManager: owns the block atlas (registered
// with the texture manager) and the baked models. This host has no model loader, so no block or item model is baked:
// every model asked for is the missing model, a white cube with one face on each side.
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
                return direction == null ? List.of() : List.of(face(direction, getParticleIcon()));
            }

            @Override
            public TextureAtlasSprite getParticleIcon() {
                return blocks.getSprite(MISSING_SPRITE);
            }
        };
    }

    /** The cube's face on that side: four white corners at that side of the block, UV 0..1. */
    private static BakedQuad face(Direction side, TextureAtlasSprite sprite) {
        int[] vertices = new int[32];
        for (int i = 0; i < 4; i++) {
            float a = i / 2, b = (i == 1 || i == 2) ? 1 : 0;
            float[] corner = switch (side.getAxis()) {
                case X -> new float[] { side.getStepX() > 0 ? 1 : 0, a, b };
                case Y -> new float[] { a, side.getStepY() > 0 ? 1 : 0, b };
                case Z -> new float[] { a, b, side.getStepZ() > 0 ? 1 : 0 };
            };
            for (int k = 0; k < 3; k++) vertices[i * 8 + k] = Float.floatToRawIntBits(corner[k]);
            vertices[i * 8 + 3] = -1;
            // UV here runs 0..1, while the game's baked quads hold the sprite's range in the
            // atlas.
            vertices[i * 8 + 4] = Float.floatToRawIntBits(a);
            vertices[i * 8 + 5] = Float.floatToRawIntBits(b);
        }
        return new BakedQuad(vertices, -1, side, sprite);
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
