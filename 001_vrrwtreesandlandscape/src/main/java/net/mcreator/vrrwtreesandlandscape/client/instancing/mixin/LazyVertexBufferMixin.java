package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Defers the generation of GL names in the {@link VertexBuffer} constructor
 * until the buffer is first bound or uploaded.
 */
@Mixin(VertexBuffer.class)
public abstract class LazyVertexBufferMixin {

    /**
     * Sentinel stored in the three shadowed GL-name fields until the names
     * are generated. It keeps "allocate on first use" distinguishable from
     * "closed" ({@code -1}) and from a live name ({@code >= 0}).
     */
    @Unique
    private static final int VRRW_UNALLOCATED = -2;

    /**
     * These three fields hold -2 from construction until the first bind or upload.
     */
    @Shadow private int vertexBufferId;
    @Shadow private int indexBufferId;
    @Shadow private int arrayObjectId;

    /**
     * Redirect the render-thread assertion in the constructor,
     * because lazy allocation keeps construction safe off the render thread.
     */
    @Redirect(
            method = "<init>",
            at = @At(value = "INVOKE",
                     target = "Lcom/mojang/blaze3d/systems/RenderSystem;assertOnRenderThread()V"))
    private void vrrw$deferRenderThreadAssertion() {
        // Intentionally empty: lazy allocation is safe off the render thread.
    }

    /** Defer the GL buffer names. */
    @Redirect(
            method = "<init>",
            at = @At(value = "INVOKE",
                     target = "Lcom/mojang/blaze3d/platform/GlStateManager;_glGenBuffers()I"))
    private int vrrw$deferBufferName() {
        // Both _glGenBuffers calls in the constructor hit this redirect, so vertex and index ids
        // both start at -2.
        return VRRW_UNALLOCATED;
    }

    /** Defer the vertex-array (VAO) GL name. */
    @Redirect(
            method = "<init>",
            at = @At(value = "INVOKE",
                     target = "Lcom/mojang/blaze3d/platform/GlStateManager;_glGenVertexArrays()I"))
    private int vrrw$deferVertexArrayName() {
        return VRRW_UNALLOCATED;
    }

    /**
     * Generate the names immediately before their first use, at {@code HEAD}
     * of each entry point. After the first call, {@code vrrw$ensureAllocated}
     * returns early.
     */
    @Inject(method = "bind", at = @At("HEAD"))
    private void vrrw$allocateBeforeBind(CallbackInfo ci) {
        vrrw$ensureAllocated();
    }

    @Inject(method = "upload", at = @At("HEAD"))
    private void vrrw$allocateBeforeUpload(MeshData meshData, CallbackInfo ci) {
        vrrw$ensureAllocated();
    }

    @Inject(method = "uploadIndexBuffer", at = @At("HEAD"))
    private void vrrw$allocateBeforeIndexUpload(ByteBufferBuilder.Result sortState, CallbackInfo ci) {
        vrrw$ensureAllocated();
    }

    /**
     * Never-allocated buffers hold the {@code -2} sentinel names. Map them to
     * {@code -1} before vanilla's close logic runs, so closing a buffer that
     * never got GL names does not hand the sentinel to the driver.
     */
    @Inject(method = "close", at = @At("HEAD"))
    private void vrrw$closeUnallocatedBuffer(CallbackInfo ci) {
        // Checking arrayObjectId alone is enough, because allocation sets or restores all three
        // together.
        if (this.arrayObjectId == VRRW_UNALLOCATED) {
            this.vertexBufferId = -1;
            this.indexBufferId = -1;
            this.arrayObjectId = -1;
        }
    }

    /**
     * Generate the three GL names if they have not yet been created.
     *
     * <p>On any throw, delete the names generated so far and roll the fields
     * back to {@code VRRW_UNALLOCATED} before rethrowing.
     */
    @Unique
    private void vrrw$ensureAllocated() {
        // Sentinel check on one field; see the note on close.
        if (this.arrayObjectId != VRRW_UNALLOCATED) {
            return;
        }
        // Name generation needs the render thread; the assertion removed from the constructor
        // applies here instead.
        RenderSystem.assertOnRenderThread();
        // Starting at -2 means the catch deletes only names that were actually generated (>= 0).
        int vba = VRRW_UNALLOCATED;
        int iba = VRRW_UNALLOCATED;
        int vaobj = VRRW_UNALLOCATED;
        try {
            vba = GlStateManager._glGenBuffers();
            iba = GlStateManager._glGenBuffers();
            vaobj = GlStateManager._glGenVertexArrays();
            // Publish only after all three names were generated.
            this.vertexBufferId = vba;
            this.indexBufferId = iba;
            // arrayObjectId is written last; it is the field both checks use to see whether
            // allocation happened.
            this.arrayObjectId = vaobj;
        } catch (Throwable t) {
            // Free any names already generated and restore the sentinel,
            // then let the cause propagate.
            if (vba >= 0) RenderSystem.glDeleteBuffers(vba);
            if (iba >= 0) RenderSystem.glDeleteBuffers(iba);
            if (vaobj >= 0) RenderSystem.glDeleteVertexArrays(vaobj);
            this.vertexBufferId = VRRW_UNALLOCATED;
            this.indexBufferId = VRRW_UNALLOCATED;
            this.arrayObjectId = VRRW_UNALLOCATED;
            // The fields are back at -2, so the next bind or upload tries allocation again.
            throw t;
        }
    }
}
