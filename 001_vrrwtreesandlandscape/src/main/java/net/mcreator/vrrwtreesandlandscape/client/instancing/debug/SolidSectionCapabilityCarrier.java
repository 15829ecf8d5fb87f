package net.mcreator.vrrwtreesandlandscape.client.instancing.debug;

/** Carries the solid-section capability key from section compilation to the compiled section. */
public interface SolidSectionCapabilityCarrier {
    /**
     * Returns -1 when no key was recorded; other negatives are classification failures.
     */
    int vrrw$getSolidSectionCapabilityKey();

    void vrrw$setSolidSectionCapabilityKey(int key);
}
