/*
 * Classifies the solid-layer mesh of a compiled section into a capability key (see
 * SolidSectionCapabilityKey) and stores it on objects that implement
 * SolidSectionCapabilityCarrier. classifyAndAttach inspects the compile results directly. The
 * rebuild path instead copies the key already on the results into a thread-local with
 * prepareRebuildTransfer, moves it onto the compiled section with attachRebuildTransfer, and drops
 * it with clearRebuildTransfer, all on one thread and in that order. Classification and
 * preparation only run when the JVM system property vrrw.dev.plainSolidCapabilityAudit is "true".
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.debug;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

/**
 * Off-by-default, QUADS-only audit that classifies the solid layer of compiled
 * sections by capability key.
 */
public final class SolidSectionCapabilityAudit {
    public static final boolean ENABLED =
            Boolean.getBoolean("vrrw.dev.plainSolidCapabilityAudit");

    /**
     * Block vertex layout: position fills bytes 0-11 and the RGBA colour fills 12-15, so alpha is
     * byte 15 and the two UV0 floats sit at 16 and 20 of each 32-byte vertex.
     */
    private static final int BLOCK_STRIDE = 32;
    private static final int COLOR_ALPHA_OFFSET = 15;
    private static final int UV0_X_OFFSET = 16;
    private static final int UV0_Y_OFFSET = 20;
    // Carries the key from the compile results to the compiled section on the same thread.
    private static final ThreadLocal<Integer> REBUILD_TRANSFER =
            ThreadLocal.withInitial(() -> -1);

    private SolidSectionCapabilityAudit() {}

    public static void classifyAndAttach(SectionCompiler.Results results) {
        // Casting to Object lets the instanceof compile against the carrier interface; results
        // that don't carry it are left untouched.
        if (!ENABLED || !((Object) results instanceof SolidSectionCapabilityCarrier carrier)) return;
        MeshData solid = results.renderedLayers.get(RenderType.solid());
        carrier.vrrw$setSolidSectionCapabilityKey(classify(solid));
    }

    public static void prepareRebuildTransfer(SectionCompiler.Results results) {
        int key = -1;
        if (ENABLED && (Object) results instanceof SolidSectionCapabilityCarrier carrier) {
            key = carrier.vrrw$getSolidSectionCapabilityKey();
        }
        // Always set, even to -1 when disabled or not a carrier, so a key from an earlier rebuild
        // on this thread is not carried into this one.
        REBUILD_TRANSFER.set(key);
    }

    public static void attachRebuildTransfer(SectionRenderDispatcher.CompiledSection compiled) {
        // Not gated by ENABLED: without a prior prepare on this thread, the thread-local's initial
        // value -1 (UNKNOWN) is written.
        if (!(compiled instanceof SolidSectionCapabilityCarrier carrier)) return;
        carrier.vrrw$setSolidSectionCapabilityKey(REBUILD_TRANSFER.get());
    }

    public static void clearRebuildTransfer() {
        REBUILD_TRANSFER.remove();
    }

    public static int key(SectionRenderDispatcher.CompiledSection compiled) {
        return compiled instanceof SolidSectionCapabilityCarrier carrier
                ? carrier.vrrw$getSolidSectionCapabilityKey()
                : -1;
    }

    static int classify(MeshData mesh) {
        if (mesh == null) return SolidSectionCapabilityKey.UNKNOWN;
        MeshData.DrawState state = mesh.drawState();
        if (state.format() != DefaultVertexFormat.BLOCK
                || state.format().getVertexSize() != BLOCK_STRIDE) {
            return SolidSectionCapabilityKey.NON_BLOCK_FORMAT;
        }
        if (state.mode() != VertexFormat.Mode.QUADS) {
            return SolidSectionCapabilityKey.NON_QUAD_MODE;
        }

        int vertexCount = state.vertexCount();
        int indexCount = state.indexCount();
        ByteBuffer vertices = mesh.vertexBuffer();
        // Computed in long so a huge vertex count cannot overflow; for example, 70,000,000
        // vertices need 2,240,000,000 bytes, which is above Integer.MAX_VALUE, so such a mesh is
        // rejected.
        long expectedVertexBytes = vertexCount * (long) BLOCK_STRIDE;
        if (vertexCount <= 0 || indexCount <= 0 || vertices == null || !vertices.isDirect()
                || expectedVertexBytes > Integer.MAX_VALUE
                || vertices.remaining() != (int) expectedVertexBytes) {
            return SolidSectionCapabilityKey.INVALID_VERTEX_BUFFER;
        }

        int key = 0;
        ByteBuffer indices = mesh.indexBuffer();
        if (state.indexType() == VertexFormat.IndexType.INT) {
            key |= SolidSectionCapabilityKey.INDEX_U32;
        }
        if (indices == null) {
            // With no index buffer, the indices are implied by the mode; for QUADS, 400 vertices
            // imply 600 indices (six per quad).
            if (indexCount != state.mode().indexCount(vertexCount)) {
                return SolidSectionCapabilityKey.INVALID_INDEX_BUFFER;
            }
        } else {
            long expectedIndexBytes = (long) indexCount * state.indexType().bytes;
            if (!indices.isDirect() || expectedIndexBytes > Integer.MAX_VALUE
                    || indices.remaining() != (int) expectedIndexBytes) {
                return SolidSectionCapabilityKey.INVALID_INDEX_BUFFER;
            }
            key |= SolidSectionCapabilityKey.EXPLICIT_INDEX;
        }

        // duplicate() gives this view its own position and byte order, and only absolute reads
        // follow, so the mesh's buffer is left unchanged.
        ByteBuffer view = vertices.duplicate().order(ByteOrder.nativeOrder());
        int base = view.position();
        for (int vertex = 0; vertex < vertexCount; vertex++) {
            int offset = base + vertex * BLOCK_STRIDE;
            key = SolidSectionCapabilityKey.includeVertex(
                    key,
                    view.getInt(offset + UV0_X_OFFSET),
                    view.getInt(offset + UV0_Y_OFFSET),
                    Byte.toUnsignedInt(view.get(offset + COLOR_ALPHA_OFFSET)));
        }
        return key;
    }
}
