/*
 * Adds two per-section fields to a compiled chunk section: pending exact-cutout object data and a
 * solid-section capability key. On construction it takes the rebuild transfer each of two helpers
 * holds and then clears it, so a new compiled section picks up state staged for it during its
 * rebuild. The remaining methods are the carrier interfaces' plain accessors.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.SolidSectionCapabilityAudit;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.SolidSectionCapabilityCarrier;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ExactCutoutObjRenderer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Carries the pending exact-cutout state and the solid-section capability
 * key on a compiled section.
 */
@Mixin(SectionRenderDispatcher.CompiledSection.class)
public abstract class CompiledSectionExactMixin
        implements ExactCutoutObjRenderer.PendingCarrier, SolidSectionCapabilityCarrier {
    @Unique private ExactCutoutObjRenderer.PendingSection vrrw$exactCutoutPending;
    /**
     * Holds -1 until a setter assigns a key.
     */
    @Unique private int vrrw$solidSectionCapabilityKey = -1;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void vrrw$takeRebuildTransfer(CallbackInfo ci) {
        // Attach before clear: clearing first would drop the staged state, and clearing afterward
        // stops the next section from taking the same transfer.
        ExactCutoutObjRenderer.attachRebuildTransfer(this);
        ExactCutoutObjRenderer.clearRebuildTransfer();
        // Cast through Object because the mixin class is not statically a CompiledSection.
        SolidSectionCapabilityAudit.attachRebuildTransfer((SectionRenderDispatcher.CompiledSection) (Object) this);
        SolidSectionCapabilityAudit.clearRebuildTransfer();
    }

    @Override
    public ExactCutoutObjRenderer.PendingSection vrrw$getExactCutoutPending() {
        return vrrw$exactCutoutPending;
    }

    @Override
    public void vrrw$setExactCutoutPending(ExactCutoutObjRenderer.PendingSection pending) {
        vrrw$exactCutoutPending = pending;
    }

    @Override
    public int vrrw$getSolidSectionCapabilityKey() {
        return vrrw$solidSectionCapabilityKey;
    }

    @Override
    public void vrrw$setSolidSectionCapabilityKey(int key) {
        vrrw$solidSectionCapabilityKey = key;
    }
}
