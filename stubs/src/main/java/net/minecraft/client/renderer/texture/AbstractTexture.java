// Stand-in for Minecraft's class net.minecraft.client.renderer.texture.AbstractTexture: a texture with a name (id) and
// filter settings. The host has no GPU, so ids are handed out by counting instead of by OpenGL.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public int getId() {
        if (id == -1) id = NEXT_ID.getAndIncrement();
        return id;
    }

    public void releaseId() {
        id = -1;
    }

    public abstract void load(ResourceManager resourceManager) throws IOException;

    public void bind() {
        RenderSystem.bindTexture(getId());
    }

    @Override
    public void close() {
    }
}
