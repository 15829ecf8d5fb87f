// Stand-in for Minecraft's enum net.minecraft.client.gui.narration.NarratedElementType: the parts of a narration.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    /**
     * Only TITLE here; Minecraft's enum has more.
     */
    TITLE
}
