// Stand-in for Minecraft's class net.minecraft.client.renderer.RenderType: a named way of drawing (vertex format, mode,
// buffer size and the state shards it sets up and clears); the four chunk layers and the types the mod makes itself. Render types draw nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

public class RenderType extends RenderStateShard {
    private static final RenderType SOLID = create("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304,
            true, false, CompositeState.builder().setLightmapState(LIGHTMAP).setShaderState(RENDERTYPE_SOLID_SHADER)
                    .setTextureState(BLOCK_SHEET_MIPPED).createCompositeState(true));
    private static final RenderType CUTOUT_MIPPED = create("cutout_mipped", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
            4194304, true, false, CompositeState.builder().setLightmapState(LIGHTMAP)
                    .setShaderState(RENDERTYPE_CUTOUT_MIPPED_SHADER).setTextureState(BLOCK_SHEET_MIPPED).createCompositeState(true));
    private static final RenderType CUTOUT = create("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432,
            true, false, CompositeState.builder().setLightmapState(LIGHTMAP).setShaderState(RENDERTYPE_CUTOUT_SHADER)
                    .setTextureState(BLOCK_SHEET).createCompositeState(true));
    private static final RenderType TRANSLUCENT = create("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
            786432, true, true, CompositeState.builder().setLightmapState(LIGHTMAP)
                    .setShaderState(RENDERTYPE_TRANSLUCENT_SHADER).setTextureState(BLOCK_SHEET_MIPPED)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY).createCompositeState(true));

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    private RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, CompositeState state) {
        // Shards are set up in the order the builder got them and cleared in reverse; the game
        // sets a composite's shards in one fixed order of kinds, texture first.
        super(name, () -> state.shards.forEach(RenderStateShard::setupRenderState), () -> {
            for (int i = state.shards.size() - 1; i >= 0; i--) state.shards.get(i).clearRenderState();
        });
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    /** Block-breaking overlays and translucent sorting are not drawn here, so their two flags change nothing. */
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize, state);
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    /** An entity's model with the texture, cut out where the texture is clear, both sides drawn. */
    public static RenderType entityCutoutNoCull(net.minecraft.resources.ResourceLocation texture) {
        // Each call makes a new render type, whereas the game reuses one per texture; it also
        // lacks the game's shader, transparency and overlay shards.
        return create("entity_cutout_no_cull", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, false,
                CompositeState.builder().setTextureState(new TextureStateShard(texture, false, false)).setCullState(NO_CULL)
                        .setLightmapState(LIGHTMAP).createCompositeState(true));
    }

    /** The layers a chunk section is compiled into, in drawing order. */
    public static List<RenderType> chunkBufferLayers() {
        // The game's list ends with a fifth layer, tripwire.
        return List.of(SOLID, CUTOUT_MIPPED, CUTOUT, TRANSLUCENT);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public static final class CompositeState {
        private final List<RenderStateShard> shards;

        private CompositeState(List<RenderStateShard> shards) {
            this.shards = List.copyOf(shards);
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }
    }

    public static final class CompositeStateBuilder {
        private final List<RenderStateShard> shards = new ArrayList<>();

        /**
         * Appends, so a kind set twice gives two shards; the game's builder keeps one shard of
         * each kind, and a second call replaces it.
         */
        private CompositeStateBuilder add(RenderStateShard shard) {
            shards.add(shard);
            return this;
        }

        public CompositeStateBuilder setShaderState(ShaderStateShard shader) {
            return add(shader);
        }

        public CompositeStateBuilder setTextureState(TextureStateShard texture) {
            return add(texture);
        }

        public CompositeStateBuilder setCullState(CullStateShard cull) {
            return add(cull);
        }

        public CompositeStateBuilder setLightmapState(LightmapStateShard lightmap) {
            return add(lightmap);
        }

        public CompositeStateBuilder setTransparencyState(TransparencyStateShard transparency) {
            return add(transparency);
        }

        /** Outlines are not drawn in this host, so the flag changes nothing. */
        public CompositeState createCompositeState(boolean outline) {
            return new CompositeState(shards);
        }
    }
}
