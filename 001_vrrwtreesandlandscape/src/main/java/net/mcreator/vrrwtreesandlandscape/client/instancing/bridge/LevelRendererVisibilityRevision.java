/*
 * Exposes a renderer's visible-section revision and an optional view-area layout revision, which
 * defaults to UNTRACKED.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.bridge;

public interface LevelRendererVisibilityRevision {
    long UNTRACKED = Long.MIN_VALUE;

    long vrrw$getVisibleSectionsRevision();

    default long vrrw$getViewAreaLayoutRevision() {
        return UNTRACKED;
    }
}
