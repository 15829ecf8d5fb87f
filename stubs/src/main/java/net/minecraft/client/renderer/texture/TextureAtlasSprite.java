// Stand-in for Minecraft's class net.minecraft.client.renderer.texture.TextureAtlasSprite: a sprite's place in its atlas
// and its u/v bounds there (pixel position over atlas size).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final SpriteContents contents;
    private final int x;
    private final int y;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(ResourceLocation atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight,
            int x, int y) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.x = x;
        this.y = y;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + contents.width()) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + contents.height()) / atlasHeight;
    }

    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    public SpriteContents contents() {
        return contents;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }

    /** The colour of pixel (x, y) of one animation frame, read from the sprite's source image. */
    public int getPixelRGBA(int frame, int x, int y) {
        return contents.getPixelRGBA(frame, x, y);
    }

    /** The host has no GPU, so there is nothing to upload. */
    public void uploadFirstFrame() {
    }
}
