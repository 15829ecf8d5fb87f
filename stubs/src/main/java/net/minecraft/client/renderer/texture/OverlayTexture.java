// Stand-in for Minecraft's class net.minecraft.client.renderer.texture.OverlayTexture: packs the overlay coordinates
// (hurt flash and white flash) of a vertex.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
