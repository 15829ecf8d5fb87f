// Stand-in for Minecraft's interface net.minecraft.client.renderer.texture.SpriteTicker: advances an animated sprite by
// one tick.
package net.minecraft.client.renderer.texture;

public interface SpriteTicker extends AutoCloseable {
    void tickAndUpload(int x, int y);

    @Override
    void close();
}
