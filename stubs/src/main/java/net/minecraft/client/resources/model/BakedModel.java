// Stand-in for Minecraft's interface net.minecraft.client.resources.model.BakedModel: a baked block or item model, its
// quads per face and the render layers it is drawn in (with NeoForge's model-data and layer arguments).
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

public interface BakedModel {
    /** The quads facing {@code direction} (culled when that neighbour hides them), or the unculled ones for null. */
    List<BakedQuad> getQuads(BlockState state, Direction direction, RandomSource random);

    default List<BakedQuad> getQuads(BlockState state, Direction direction, RandomSource random, ModelData data,
            RenderType renderType) {
        return getQuads(state, direction, random);
    }

    default ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        return ChunkRenderTypeSet.of(ItemBlockRenderTypes.getChunkRenderType(state));
    }

    TextureAtlasSprite getParticleIcon();
}
