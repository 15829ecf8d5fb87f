/*
 * Adds two fields to SectionCompiler.Results, exposed through the PendingCarrier and
 * SolidSectionCapabilityCarrier interfaces: a section's pending exact-OBJ capture and an int
 * capability key. When the results are released, the pending capture is handed to
 * ExactCutoutObjRenderer.discardCarrier first.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.SolidSectionCapabilityCarrier;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ExactCutoutObjRenderer;
import net.minecraft.client.renderer.chunk.SectionCompiler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Carries deferred exact-OBJ capture state and the solid-section capability key on section results. */
@Mixin(SectionCompiler.Results.class)
public abstract class SectionCompilerResultsMixin implements ExactCutoutObjRenderer.PendingCarrier, SolidSectionCapabilityCarrier {
    @Unique private ExactCutoutObjRenderer.PendingSection vrrw$exactCutoutPending;
    /**
     * -1 until a setter call stores a key.
     */
    @Unique private int vrrw$solidSectionCapabilityKey = -1;

    @Override public ExactCutoutObjRenderer.PendingSection vrrw$getExactCutoutPending() { return vrrw$exactCutoutPending; }
    @Override public void vrrw$setExactCutoutPending(ExactCutoutObjRenderer.PendingSection pending) { vrrw$exactCutoutPending = pending; }
    @Override public int vrrw$getSolidSectionCapabilityKey() { return vrrw$solidSectionCapabilityKey; }
    @Override public void vrrw$setSolidSectionCapabilityKey(int key) { vrrw$solidSectionCapabilityKey = key; }

    /**
     * HEAD runs before vanilla release(), so the pending capture is discarded while the results
     * are still intact.
     */
    @Inject(method = "release()V", at = @At("HEAD"))
    private void vrrw$discardCancelledExactCapture(CallbackInfo ci) {
        ExactCutoutObjRenderer.discardCarrier(this);
    }
}
