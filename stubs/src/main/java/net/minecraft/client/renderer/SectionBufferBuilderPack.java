// Stand-in for Minecraft's class net.minecraft.client.renderer.SectionBufferBuilderPack: one byte buffer per chunk
// layer, sized for that layer, reused by each section compile.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import java.util.HashMap;
import java.util.Map;

public class SectionBufferBuilderPack implements AutoCloseable {
    private final Map<RenderType, ByteBufferBuilder> buffers = new HashMap<>();

    public SectionBufferBuilderPack() {
        for (RenderType type : RenderType.chunkBufferLayers()) buffers.put(type, new ByteBufferBuilder(type.bufferSize()));
    }

    public ByteBufferBuilder buffer(RenderType type) {
        return buffers.get(type);
    }

    @Override
    public void close() {
        buffers.values().forEach(ByteBufferBuilder::close);
    }
}
