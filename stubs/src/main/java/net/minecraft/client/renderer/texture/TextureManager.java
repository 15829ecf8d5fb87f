// Stand-in for Minecraft's class net.minecraft.client.renderer.texture.TextureManager: the textures the game knows, by
// location; registering loads a texture through the resource manager.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextureManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(TextureManager.class);
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final ResourceManager resourceManager;

    public TextureManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** A texture that fails to load is left out (the game would put its missing texture there; this host has none). */
    public void register(ResourceLocation path, AbstractTexture texture) {
        try {
            texture.load(resourceManager);
        } catch (IOException e) {
            LOGGER.warn("Failed to load texture {}", path, e);
            return;
        }
        AbstractTexture old = byPath.put(path, texture);
        if (old != null && old != texture) old.close();
    }

    public AbstractTexture getTexture(ResourceLocation path, AbstractTexture defaultTexture) {
        return byPath.getOrDefault(path, defaultTexture);
    }

    public void release(ResourceLocation path) {
        AbstractTexture texture = byPath.remove(path);
        if (texture != null) texture.releaseId();
    }
}
