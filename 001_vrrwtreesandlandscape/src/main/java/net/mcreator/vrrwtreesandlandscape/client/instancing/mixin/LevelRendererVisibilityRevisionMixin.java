/*
 * Gives LevelRenderer two revision numbers through the LevelRendererVisibilityRevision interface,
 * so callers can tell cheaply whether the visible section list or the ViewArea layout changed
 * since they last looked. Hooks on applyFrustum, setupRender, allChanged, setLevel and close
 * advance the revisions. New values come from static counters shared by every LevelRenderer
 * instance, so each issued value is larger than any issued before. A visible-list revision can
 * also be marked untracked, and the getter then reports Long.MIN_VALUE instead of the number.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.mcreator.vrrwtreesandlandscape.client.instancing.bridge.LevelRendererVisibilityRevision;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererVisibilityRevisionMixin implements LevelRendererVisibilityRevision {
    @Shadow @Final private ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections;

    /**
     * Static, so revisions stay distinct across renderer instances. Both counters start at 0, so
     * the first value issued is 1.
     */
    @Unique private static long vrrw$nextVisibleSectionsRevision;
    @Unique private static long vrrw$nextViewAreaLayoutRevision;
    @Unique private long vrrw$visibleSectionsRevision;
    /**
     * False on a fresh renderer, so the getter returns Long.MIN_VALUE until the first recorded
     * mutation.
     */
    @Unique private boolean vrrw$visibleSectionsRevisionTracked;
    @Unique private long vrrw$viewAreaLayoutRevision;
    @Unique private int vrrw$visibleSectionsSizeBeforeSetup;
    /**
     * An arithmetic shift by 4 can never produce Integer.MIN_VALUE, so this sentinel makes the
     * first reposition always count as a section change.
     */
    @Unique private int vrrw$lastViewAreaCameraSectionX = Integer.MIN_VALUE;
    @Unique private int vrrw$lastViewAreaCameraSectionZ = Integer.MIN_VALUE;

    @Unique
    private void vrrw$recordVisibleSectionsMutation() {
        // Issues a new revision and exposes it to callers through the getter.
        vrrw$visibleSectionsRevision = ++vrrw$nextVisibleSectionsRevision;
        vrrw$visibleSectionsRevisionTracked = true;
    }

    @Unique
    private void vrrw$invalidateVisibleSectionsRevision() {
        // Still issues a new revision, but the getter hides it until a later recorded mutation
        // marks the list tracked again.
        vrrw$visibleSectionsRevision = ++vrrw$nextVisibleSectionsRevision;
        vrrw$visibleSectionsRevisionTracked = false;
    }

    /// Advances the revision of the ViewArea's loaded-section layout.
    @Unique
    private void vrrw$recordViewAreaLayoutMutation() {
        vrrw$viewAreaLayoutRevision = ++vrrw$nextViewAreaLayoutRevision;
    }

    /// applyFrustum replaces the whole visible list, so the visible set may have changed.
    @Inject(method = "applyFrustum(Lnet/minecraft/client/renderer/culling/Frustum;)V",
            at = @At("RETURN"), require = 1)
    private void vrrw$recordVisibleSectionsRebuild(Frustum frustum, CallbackInfo ci) {
        vrrw$recordVisibleSectionsMutation();
    }

    /// setupRender can change the visible list in place. Its size is used as a cheap proxy
    /// for membership change without adding per-section work to a hot vanilla loop.
    @Inject(method = "setupRender", at = @At("HEAD"), require = 1)
    private void vrrw$captureVisibleSectionsSizeBeforePartialUpdate(CallbackInfo ci) {
        // Captured at HEAD so the RETURN hook can compare sizes across the whole setupRender call.
        vrrw$visibleSectionsSizeBeforeSetup = visibleSections.size();
    }

    /// After the ViewArea is repositioned, the layout changes once the camera has entered
    /// another section.
    @Inject(method = "setupRender", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/ViewArea;repositionCamera(DD)V", shift = At.Shift.AFTER),
            require = 1)
    private void vrrw$recordViewAreaReposition(CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        // The player position is preferred, and the main camera position is used when there is no
        // player. Example: x = -1.5 floors to -2, and -2 >> 4 gives section -1.
        double cameraX = minecraft.player != null ? minecraft.player.getX() : minecraft.gameRenderer.getMainCamera().getPosition().x;
        double cameraZ = minecraft.player != null ? minecraft.player.getZ() : minecraft.gameRenderer.getMainCamera().getPosition().z;
        int sectionX = Mth.floor(cameraX) >> 4;
        int sectionZ = Mth.floor(cameraZ) >> 4;
        // While the camera stays in the same section, no layout change is recorded, even though
        // repositionCamera ran.
        if (sectionX == vrrw$lastViewAreaCameraSectionX && sectionZ == vrrw$lastViewAreaCameraSectionZ)
            return;
        vrrw$lastViewAreaCameraSectionX = sectionX;
        vrrw$lastViewAreaCameraSectionZ = sectionZ;
        vrrw$recordViewAreaLayoutMutation();
        // A layout change also makes the visible-list revision untracked, until applyFrustum or a
        // size change records a new one.
        vrrw$invalidateVisibleSectionsRevision();
    }

    @Inject(method = "setupRender", at = @At("RETURN"), require = 1)
    private void vrrw$recordPartialVisibleSectionsUpdate(CallbackInfo ci) {
        // Only a size change counts. An update that swaps sections but keeps the same count leaves
        // the revision unchanged.
        if (visibleSections.size() != vrrw$visibleSectionsSizeBeforeSetup)
            vrrw$recordVisibleSectionsMutation();
    }

    /// allChanged resets the view, so both the layout and the visible list are invalidated.
    @Inject(method = "allChanged", at = @At("HEAD"), require = 0)
    private void vrrw$invalidateVisibleSectionsOnViewReset(CallbackInfo ci) {
        vrrw$recordViewAreaLayoutMutation();
        vrrw$invalidateVisibleSectionsRevision();
    }

    /// Resetting the cached camera section forces the next setupRender to record a new
    /// layout for the new level.
    @Inject(method = "setLevel(Lnet/minecraft/client/multiplayer/ClientLevel;)V",
            at = @At("HEAD"), require = 0)
    private void vrrw$invalidateVisibleSectionsOnLevelChange(ClientLevel level, CallbackInfo ci) {
        vrrw$lastViewAreaCameraSectionX = Integer.MIN_VALUE;
        vrrw$lastViewAreaCameraSectionZ = Integer.MIN_VALUE;
        vrrw$recordViewAreaLayoutMutation();
        vrrw$invalidateVisibleSectionsRevision();
    }

    /// On close the layout advances and the visible-list revision is left untracked.
    @Inject(method = "close", at = @At("HEAD"), require = 0)
    private void vrrw$invalidateVisibleSectionsOnClose(CallbackInfo ci) {
        vrrw$lastViewAreaCameraSectionX = Integer.MIN_VALUE;
        vrrw$lastViewAreaCameraSectionZ = Integer.MIN_VALUE;
        vrrw$recordViewAreaLayoutMutation();
        // These two lines do the same as vrrw$invalidateVisibleSectionsRevision, written inline.
        vrrw$visibleSectionsRevision = ++vrrw$nextVisibleSectionsRevision;
        vrrw$visibleSectionsRevisionTracked = false;
    }

    @Override
    public long vrrw$getVisibleSectionsRevision() {
        // Long.MIN_VALUE marks an untracked list. Counter increments only produce positive values,
        // so it never equals a real revision.
        return vrrw$visibleSectionsRevisionTracked ? vrrw$visibleSectionsRevision : Long.MIN_VALUE;
    }

    @Override
    public long vrrw$getViewAreaLayoutRevision() {
        return vrrw$viewAreaLayoutRevision;
    }
}
