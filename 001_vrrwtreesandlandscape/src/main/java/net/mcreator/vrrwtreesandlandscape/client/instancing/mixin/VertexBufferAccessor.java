/*
 * Accessor interface mixed into VertexBuffer, exposing its indexCount field through a getter.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import com.mojang.blaze3d.vertex.VertexBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(VertexBuffer.class)
public interface VertexBufferAccessor {

    @Accessor("indexCount")
    int vrrw$getIndexCount();

}
