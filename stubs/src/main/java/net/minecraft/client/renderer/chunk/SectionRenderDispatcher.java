// Stand-in for Minecraft's class net.minecraft.client.renderer.chunk.SectionRenderDispatcher: compiles render sections
// and uploads their layer meshes into the sections' vertex buffers, then tells the level renderer the section is
// compiled. The game compiles on worker threads; here a dirty section is compiled on the render thread when asked.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexSorting;

import it.unimi.dsi.fastutil.objects.ObjectArraySet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SectionRenderDispatcher {
    private final LevelRenderer renderer;
    private final SectionCompiler sectionCompiler;
    private final SectionBufferBuilderPack fixedBuffers = new SectionBufferBuilderPack();

    public SectionRenderDispatcher(LevelRenderer renderer, BlockRenderDispatcher blockRenderer) {
        this.renderer = renderer;
        this.sectionCompiler = new SectionCompiler(blockRenderer);
    }

    public void rebuildSectionSync(RenderSection section, Level level, Vec3 camera) {
        BlockPos origin = section.getOrigin();
        SectionCompiler.Results results = sectionCompiler.compile(
                SectionPos.of(SectionPos.asLong(SectionPos.blockToSectionCoord(origin.getX()),
                        SectionPos.blockToSectionCoord(origin.getY()), SectionPos.blockToSectionCoord(origin.getZ()))),
                new RenderChunkRegion(level),
                VertexSorting.byDistance((float) (camera.x - origin.getX()), (float) (camera.y - origin.getY()),
                        (float) (camera.z - origin.getZ())),
                fixedBuffers, List.of());
        CompiledSection compiled = new CompiledSection();
        results.renderedLayers.forEach((layer, mesh) -> {
            VertexBuffer buffer = section.getBuffer(layer);
            buffer.bind();
            buffer.upload(mesh);
            compiled.hasBlocks.add(layer);
        });
        VertexBuffer.unbind();
        section.compiled = compiled;
        section.dirty = false;
        renderer.addRecentlyCompiledSection(section);
    }

    public void close() {
        fixedBuffers.close();
    }

    /** The layers a section was compiled with meshes in. */
    public static class CompiledSection {
        public static final CompiledSection UNCOMPILED = new CompiledSection();

        final Set<RenderType> hasBlocks = new ObjectArraySet<>(4);

        public boolean hasNoRenderableLayers() {
            return hasBlocks.isEmpty();
        }

        public boolean isEmpty(RenderType renderType) {
            return !hasBlocks.contains(renderType);
        }
    }

    /** One slot of the view area: the section at its origin, its compiled layers and a vertex buffer per layer. */
    public static class RenderSection {
        public final int index;
        private BlockPos origin;
        private AABB bb;
        private final Map<RenderType, VertexBuffer> buffers = new HashMap<>();
        CompiledSection compiled = CompiledSection.UNCOMPILED;
        boolean dirty = true;

        public RenderSection(int index, int x, int y, int z) {
            this.index = index;
            setOrigin(x, y, z);
        }

        /** A section moved to another origin holds nothing yet and must be compiled again. */
        public void setOrigin(int x, int y, int z) {
            if (origin != null && origin.getX() == x && origin.getY() == y && origin.getZ() == z) return;
            origin = new BlockPos(x, y, z);
            bb = new AABB(x, y, z, x + 16, y + 16, z + 16);
            compiled = CompiledSection.UNCOMPILED;
            dirty = true;
        }

        public BlockPos getOrigin() {
            return origin;
        }

        public AABB getBoundingBox() {
            return bb;
        }

        public CompiledSection getCompiled() {
            return compiled;
        }

        public VertexBuffer getBuffer(RenderType renderType) {
            return buffers.computeIfAbsent(renderType, type -> new VertexBuffer(VertexBuffer.Usage.STATIC));
        }

        public void setDirty() {
            dirty = true;
        }

        public boolean isDirty() {
            return dirty;
        }

        public void releaseBuffers() {
            buffers.values().forEach(VertexBuffer::close);
            buffers.clear();
            compiled = CompiledSection.UNCOMPILED;
            dirty = true;
        }
    }
}
