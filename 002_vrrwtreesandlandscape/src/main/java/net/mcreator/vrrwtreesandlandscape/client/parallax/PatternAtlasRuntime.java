/*
 * Loads up to five pattern-layer textures from the mod's textures/patterns resources into OpenGL
 * and hands their texture IDs to renderers. Initialization scans the resource manager for
 * available PNG names, then reads the five layer names from the client config and loads each one
 * through a cache keyed by name. The fixed arrays hold the current name and GL ID for each layer
 * slot 0–4, where ID 0 means no texture. Most getters initialize lazily on first call, and reset
 * deletes every cached GL texture and clears all state so the next access rebuilds it.
 */
package net.mcreator.vrrwtreesandlandscape.client.parallax;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

/**
 * Info:
 * 处理 textures/patterns 文件夹中图案纹理的读取
 */
public final class PatternAtlasRuntime {
	private static final String PATTERNS_PATH = "textures/patterns";
	private static final String MOD_ID = "vrrw_trees_and_landscape";

	
	/**
	 * GL texture ID per layer slot, index 0 for L1 through 4 for L5; 0 marks an empty or failed
	 * slot.
	 */
	private static final int[] layerTextures = new int[5];
	/**
	 * Config name last applied to each slot; null until the first load, which makes every slot
	 * load on that pass.
	 */
	private static final String[] layerTextureNames = new String[5];
	
	/**
	 * Sorted, duplicate-free base names of the PNG files found under the patterns folder.
	 */
	private static final List<String> availablePatterns = new ArrayList<>();
	private static boolean initialized = false;
	
	// key: texture name, value: GL texture ID
	private static final Map<String, Integer> textureCache = new HashMap<>();

	private PatternAtlasRuntime() {
	}

	// init
	public static void initialize() {
		if (initialized) return;
		scanPatterns();
		loadLayerTextures();
		initialized = true;
	}

	// reset
	public static void reset() {
		// delete exist texture
		for (int texId : textureCache.values()) {
			if (texId != 0) {
				GL11C.glDeleteTextures(texId);
			}
		}
		textureCache.clear();
		Arrays.fill(layerTextures, 0);
		Arrays.fill(layerTextureNames, null);
		availablePatterns.clear();
		initialized = false;
	}

	// reload layer textures from config
	public static void reloadLayerTextures() {
		loadLayerTextures();
	}

	// scan textures files with ResourceManager API
	private static void scanPatterns() {
		availablePatterns.clear();
		
		try {
			Minecraft mc = Minecraft.getInstance();
			// Returns with the list left empty when no client or resource manager is available;
			// initialize still marks the runtime initialized afterwards.
			if (mc == null || mc.getResourceManager() == null) return;
			
		Map<ResourceLocation, Resource> resources = mc.getResourceManager().listResources(
			PATTERNS_PATH,
			(ResourceLocation location) -> location.getNamespace().equals(MOD_ID) && location.getPath().endsWith(".png")
			);
			
			for (ResourceLocation loc : resources.keySet()) {
				String path = loc.getPath();
				int lastSlash = path.lastIndexOf('/');
				int lastDot = path.lastIndexOf('.');
				// Keeps only the file name without folders or extension, e.g.
				// textures/patterns/sub/moss.png gives moss, so same-named files in different
				// subfolders collapse to one entry.
				if (lastSlash >= 0 && lastDot > lastSlash) {
					String name = path.substring(lastSlash + 1, lastDot);
					if (!name.isEmpty() && !availablePatterns.contains(name)) {
						availablePatterns.add(name);
					}
				}
			}
			
			Collections.sort(availablePatterns);
			System.out.println("[PatternAtlasRuntime] Found " + availablePatterns.size() + " pattern textures");
		} catch (Exception e) {
			System.err.println("[PatternAtlasRuntime] Failed to scan patterns: " + e.getMessage());
		}
	}

	// load texture names from config and look up their textures
	private static void loadLayerTextures() {
		String[] configTextures = {
			ClientConfig.safeString(ClientConfig.PATTERN_L1_TEXTURE, "none"),
			ClientConfig.safeString(ClientConfig.PATTERN_L2_TEXTURE, "none"),
			ClientConfig.safeString(ClientConfig.PATTERN_L3_TEXTURE, "none"),
			ClientConfig.safeString(ClientConfig.PATTERN_L4_TEXTURE, "none"),
			ClientConfig.safeString(ClientConfig.PATTERN_L5_TEXTURE, "none")
		};
		
		for (int i = 0; i < 5; i++) {
			String texName = configTextures[i];
			
			// 如果纹理名称改变了，重新加载
			if (!texName.equals(layerTextureNames[i]) || layerTextures[i] == 0) {
				layerTextureNames[i] = texName;
				// The value none or an empty string sets the slot to 0 without touching the cache.
				if (!"none".equals(texName) && !texName.isEmpty()) {
					layerTextures[i] = getOrLoadTexture(texName);
				} else {
					layerTextures[i] = 0;
				}
			}
		}
	}

	// 获取或加载纹理
	private static int getOrLoadTexture(String name) {
		// 检查缓存
		if (textureCache.containsKey(name)) {
			// Failed loads are cached as 0 too, so the same name is not read again until reset
			// clears the cache.
			return textureCache.get(name);
		}
		
		// 加载新纹理
		int texId = loadPatternTexture(name);
		textureCache.put(name, texId);
		return texId;
	}

	// load single pattern texture using ResourceManager API
	private static int loadPatternTexture(String name) {
		try {
			Minecraft mc = Minecraft.getInstance();
			ResourceLocation loc = ResourceLocation.fromNamespaceAndPath(MOD_ID,
				PATTERNS_PATH + "/" + name + ".png");
			
			Optional<Resource> resourceOpt = mc.getResourceManager().getResource(loc);
			if (resourceOpt.isEmpty()) {
				System.err.println("[PatternAtlasRuntime] Pattern not found: " + name);
				return 0;
			}
			
			// Try-with-resources closes both the stream and the native image once the pixels have
			// been uploaded.
			try (InputStream is = resourceOpt.get().open(); NativeImage image = NativeImage.read(is)) {
				int textureId = TextureUtil.generateTextureId();
				TextureUtil.prepareImage(textureId, image.getWidth(), image.getHeight());
				image.upload(0, 0, 0, false);
				
				// 设置纹理参数
				GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, textureId);
				GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL11C.GL_REPEAT);
				GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL11C.GL_REPEAT);
				GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR_MIPMAP_LINEAR);
				GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
				// Mipmaps are needed because the minification filter samples mipmap levels.
				GL30C.glGenerateMipmap(GL11C.GL_TEXTURE_2D);
				
				System.out.println("[PatternAtlasRuntime] Loaded pattern: " + name + " (" + image.getWidth() + "x" + image.getHeight() + ")");
				return textureId;
			}
		} catch (Exception e) {
			System.err.println("[PatternAtlasRuntime] Failed to load pattern " + name + ": " + e.getMessage());
			// Any read or upload error yields 0, which callers treat as no texture.
			return 0;
		}
	}

	public static List<String> getAvailablePatterns() {
		if (!initialized) initialize();
		return Collections.unmodifiableList(availablePatterns);
	}

	public static boolean isInitialized() {
		return initialized;
	}

	// 获取启用层的位掩码
	public static int getEnabledLayerMask() {
		if (!initialized) initialize();
		
		// Bit n is set for layer n+1 only when that layer is enabled and loaded; e.g. L1 and L3
		// ready gives 1 | 4 = 5.
		int mask = 0;
		if (ClientConfig.safe(ClientConfig.PATTERN_L1_ENABLED, false) && layerTextures[0] != 0) mask |= 1;
		if (ClientConfig.safe(ClientConfig.PATTERN_L2_ENABLED, false) && layerTextures[1] != 0) mask |= 2;
		if (ClientConfig.safe(ClientConfig.PATTERN_L3_ENABLED, false) && layerTextures[2] != 0) mask |= 4;
		if (ClientConfig.safe(ClientConfig.PATTERN_L4_ENABLED, false) && layerTextures[3] != 0) mask |= 8;
		if (ClientConfig.safe(ClientConfig.PATTERN_L5_ENABLED, false) && layerTextures[4] != 0) mask |= 16;
		
		return mask;
	}

	public static int getLayerTexture(int layerIndex) {
		if (!initialized) initialize();
		if (layerIndex >= 0 && layerIndex < 5) {
			return layerTextures[layerIndex];
		}
		return 0;
	}

	public static String getLayerTextureName(int layerIndex) {
		// Does not trigger initialization, so before the first load it reports none for every
		// slot.
		if (layerIndex >= 0 && layerIndex < 5) {
			String name = layerTextureNames[layerIndex];
			return name != null ? name : "none";
		}
		return "none";
	}

	public static int getPatternTexture(int atlasIndex) {
		if (!initialized) initialize();
		// 索引0返回L1或L2
		if (atlasIndex == 0) {
			// Index 0 prefers L1 and falls back to L2, which may itself be 0; any other index
			// takes the first nonzero of L3, L4, L5 (L3 = 0, L4 = 7 gives 7) and returns L5's
			// value, possibly 0, when L3 and L4 are empty.
			return layerTextures[0] != 0 ? layerTextures[0] : layerTextures[1];
		} else {
			// 返回L3/L4/L5中第一个可用的
			if (layerTextures[2] != 0) return layerTextures[2];
			if (layerTextures[3] != 0) return layerTextures[3];
			return layerTextures[4];
		}
	}

	@Deprecated
	public static int getCurrentTextureId() {
		return layerTextures[0];
	}

	// force reload from config
	public static void loadFromConfig() {
		// On a first call initialize has already loaded the slots, so the following pass only
		// re-checks them against the config.
		if (!initialized) initialize();
		loadLayerTextures();
	}
}
