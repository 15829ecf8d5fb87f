/*
 * Lets a MeshData take over a compacted index buffer, a new draw state and the ByteBufferBuilder
 * objects behind the compacted data, and closes those builders once MeshData.close() has returned.
 * vrrw$adoptCompactedBuffers is meant to run at most once, on a mesh that has no index buffer,
 * before close; the close hook then releases whatever builders were adopted.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;

import net.mcreator.vrrwtreesandlandscape.client.instancing.mesh.CompactedMeshData;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MeshData.class)
public abstract class MeshDataOwnershipMixin implements CompactedMeshData {
    @Shadow @Nullable private ByteBufferBuilder.Result indexBuffer;
    @Shadow @Final @Mutable private MeshData.DrawState drawState;
    /**
     * Builders held so they are closed together with the mesh; the vertex owner may be null, in
     * which case only the index owner is closed.
     */
    @Unique @Nullable private ByteBufferBuilder vrrw$compactedVertexOwner;
    @Unique @Nullable private ByteBufferBuilder vrrw$compactedIndexOwner;

    @Override
    public void vrrw$adoptCompactedBuffers(@Nullable ByteBufferBuilder vertexOwner, ByteBufferBuilder.Result newIndexBuffer,
            ByteBufferBuilder indexOwner, MeshData.DrawState newDrawState) {
        // Adoption is only allowed once, and only on a mesh without its own index buffer.
        if (indexBuffer != null || vrrw$compactedVertexOwner != null || vrrw$compactedIndexOwner != null) {
            throw new IllegalStateException("MeshData already owns an index or compacted buffer");
        }
        vrrw$compactedVertexOwner = vertexOwner;
        vrrw$compactedIndexOwner = indexOwner;
        indexBuffer = newIndexBuffer;
        drawState = newDrawState;
    }

    @Inject(method = "close()V", at = @At("RETURN"))
    private void vrrw$closeCompactedNativeOwners(CallbackInfo ci) {
        ByteBufferBuilder vertexOwner = vrrw$compactedVertexOwner;
        ByteBufferBuilder indexOwner = vrrw$compactedIndexOwner;
        // Fields are cleared before closing, so a later close() call on the same mesh finds
        // nothing left to close.
        vrrw$compactedVertexOwner = null;
        vrrw$compactedIndexOwner = null;
        if (indexOwner != null) indexOwner.close();
        if (vertexOwner != null) vertexOwner.close();
    }
}
