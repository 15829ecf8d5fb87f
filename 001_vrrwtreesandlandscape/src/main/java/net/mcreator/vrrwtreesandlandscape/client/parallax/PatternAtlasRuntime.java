package net.mcreator.vrrwtreesandlandscape.client.parallax;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;

import java.io.InputStream;
import java.nio.ByteBuffer;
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
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PatternAtlasRuntime {
    private static final Logger LOGGER = LoggerFactory.getLogger("PatternAtlasRuntime");
    private static final String PATTERNS_PATH = "textures/patterns";
    private static final String MOD_ID = "vrrw_trees_and_landscape";
    private static final String[] BUILTIN_PATTERNS = new String[]{"blobs_soft", "blobs_cells", "waves", "veins", "speckles"};
    public static final int MAX_SLOTS = 16;
    private static final int CONFIGURED_SLOTS = 5;
    private static final int INNER_SIZE = 256;
    private static final int PADDING = 8;
    private static final int TILE_SIZE = 272;
    private static final int ATLAS_WIDTH = 4352;
    private static final int ATLAS_HEIGHT = 272;
    private static final String[] layerTextureNames = new String[16];
    private static final int[] layerTextures = new int[16];
    private static final List<String> availablePatterns = new ArrayList<>();
    private static final Map<String, Integer> textureCache = new HashMap<>();

    public static final class MaterialAtlasSnapshot {
        private final int textureId;
        private final int occupiedSlotMask;

        private MaterialAtlasSnapshot(int textureId, int occupiedSlotMask) {
            this.textureId = textureId;
            this.occupiedSlotMask = occupiedSlotMask & '\uffff';
        }

        public int textureId() {
            return this.textureId;
        }

        public int occupiedSlotMask() {
            return this.occupiedSlotMask;
        }
    }

    private static final MaterialAtlasSnapshot EMPTY_MATERIAL_ATLAS = new MaterialAtlasSnapshot(0, 0);
    private static volatile MaterialAtlasSnapshot materialAtlas = EMPTY_MATERIAL_ATLAS;
    private static String materialAtlasKey = "";
    private static long loadedConfigRevision = Long.MIN_VALUE;
    private static volatile boolean initialized = false;

    private PatternAtlasRuntime() {
    }

    private static long bindTexture0ForEdit(int texture) {
        int previousActiveTexture = GL11C.glGetInteger(34016);
        GL13C.glActiveTexture(33984);
        GlStateManager._activeTexture(33984);
        int previousTexture0 = GL11C.glGetInteger(32873);
        GL11C.glBindTexture(3553, texture);
        GlStateManager._bindTexture(texture);
        return ((long) previousActiveTexture << 32) | (long) previousTexture0 & 0xffffffffL;
    }

    private static void restoreTexture0AfterEdit(long packedState) {
        int previousActiveTexture = (int) (packedState >>> 32);
        int previousTexture0 = (int) packedState;
        GL13C.glActiveTexture(33984);
        GlStateManager._activeTexture(33984);
        GL11C.glBindTexture(3553, previousTexture0);
        GlStateManager._bindTexture(previousTexture0);
        GL13C.glActiveTexture(previousActiveTexture);
        GlStateManager._activeTexture(previousActiveTexture);
    }

    private static final class PixelUnpackState {
        private final int alignment;
        private final int rowLength;
        private final int skipRows;
        private final int skipPixels;
        private final int imageHeight;
        private final int skipImages;
        private final int swapBytes;

        private PixelUnpackState(int alignment, int rowLength, int skipRows, int skipPixels,
                int imageHeight, int skipImages, int swapBytes) {
            this.alignment = alignment;
            this.rowLength = rowLength;
            this.skipRows = skipRows;
            this.skipPixels = skipPixels;
            this.imageHeight = imageHeight;
            this.skipImages = skipImages;
            this.swapBytes = swapBytes;
        }

        private static PixelUnpackState captureAndReset() {
            PixelUnpackState state = new PixelUnpackState(
                    GL11C.glGetInteger(3317),
                    GL11C.glGetInteger(3314),
                    GL11C.glGetInteger(3315),
                    GL11C.glGetInteger(3316),
                    GL11C.glGetInteger(32878),
                    GL11C.glGetInteger(32877),
                    GL11C.glGetInteger(3312));
            GL11C.glPixelStorei(3317, 4);
            GL11C.glPixelStorei(3314, 0);
            GL11C.glPixelStorei(3315, 0);
            GL11C.glPixelStorei(3316, 0);
            GL11C.glPixelStorei(32878, 0);
            GL11C.glPixelStorei(32877, 0);
            GL11C.glPixelStorei(3312, 0);
            return state;
        }

        private void restore() {
            GL11C.glPixelStorei(3317, this.alignment);
            GL11C.glPixelStorei(3314, this.rowLength);
            GL11C.glPixelStorei(3315, this.skipRows);
            GL11C.glPixelStorei(3316, this.skipPixels);
            GL11C.glPixelStorei(32878, this.imageHeight);
            GL11C.glPixelStorei(32877, this.skipImages);
            GL11C.glPixelStorei(3312, this.swapBytes);
        }
    }

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        try {
            scanPatterns();
            initialized = true;
            loadLayerTextures(true);
            LOGGER.debug("[PatternAtlasRuntime] Initialized {} padded material slots", 16);
        } catch (Throwable failure) {
            initialized = true;
            LOGGER.warn("[PatternAtlasRuntime] Initialization failed", failure);
        }
    }

    public static synchronized void reset() {
        MaterialAtlasSnapshot retiredAtlas = materialAtlas;
        materialAtlas = EMPTY_MATERIAL_ATLAS;
        initialized = false;
        if (retiredAtlas.textureId() != 0) {
            GlStateManager._deleteTexture(retiredAtlas.textureId());
        }

        for (int texture : textureCache.values()) {
            if (texture != 0) {
                GlStateManager._deleteTexture(texture);
            }
        }
        textureCache.clear();
        java.util.Arrays.fill(layerTextures, 0);
        java.util.Arrays.fill(layerTextureNames, null);
        availablePatterns.clear();
        materialAtlasKey = "";
        loadedConfigRevision = Long.MIN_VALUE;
    }

    public static synchronized void reloadLayerTextures() {
        if (!initialized) {
            initialize();
        } else {
            loadLayerTextures(true);
        }
    }

    public static synchronized void loadFromConfig() {
        if (!initialized) {
            initialize();
            return;
        }
        long revision = net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.revision();
        if (revision == loadedConfigRevision) {
            return;
        }
        loadLayerTextures(false);
    }

    private static void scanPatterns() {
        availablePatterns.clear();
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getResourceManager() == null) {
            availablePatterns.addAll(Arrays.asList(BUILTIN_PATTERNS));
            Collections.sort(availablePatterns);
            return;
        }
        try {
            Map<ResourceLocation, Resource> resources = mc.getResourceManager().listResources(
                    PATTERNS_PATH, loc -> loc.getNamespace().equals(MOD_ID) && loc.getPath().endsWith(".png"));
            for (ResourceLocation loc : resources.keySet()) {
                String path = loc.getPath();
                int slash = path.lastIndexOf('/');
                int dot = path.lastIndexOf('.');
                if (slash >= 0 && dot > slash) {
                    String name = path.substring(slash + 1, dot);
                    if (!name.isEmpty() && !availablePatterns.contains(name)) {
                        availablePatterns.add(name);
                    }
                }
            }
            for (String builtin : BUILTIN_PATTERNS) {
                if (!availablePatterns.contains(builtin)) {
                    availablePatterns.add(builtin);
                }
            }
            Collections.sort(availablePatterns);
        } catch (RuntimeException failure) {
            for (String builtin : BUILTIN_PATTERNS) {
                if (!availablePatterns.contains(builtin)) {
                    availablePatterns.add(builtin);
                }
            }
            Collections.sort(availablePatterns);
            LOGGER.warn("[PatternAtlasRuntime] Pattern scan failed: {}", failure.getMessage());
        }
    }

    private static String[] configuredNames() {
        String[] names = new String[16];
        names[0] = normalized(net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.safeString(net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.PATTERN_L1_TEXTURE, "none"));
        names[1] = normalized(net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.safeString(net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.PATTERN_L2_TEXTURE, "none"));
        names[2] = normalized(net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.safeString(net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.PATTERN_L3_TEXTURE, "none"));
        names[3] = normalized(net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.safeString(net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.PATTERN_L4_TEXTURE, "none"));
        names[4] = normalized(net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.safeString(net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.PATTERN_L5_TEXTURE, "none"));
        for (int slot = 5; slot < MAX_SLOTS; slot++) {
            names[slot] = "none";
        }
        if (availablePatterns.isEmpty()) {
            scanPatterns();
        }
        java.util.List<String> pending = new java.util.ArrayList<>(availablePatterns);
        for (int slot = 0; slot < CONFIGURED_SLOTS; slot++) {
            pending.remove(names[slot]);
        }
        int next = CONFIGURED_SLOTS;
        for (String pattern : pending) {
            if (next >= MAX_SLOTS) {
                break;
            }
            names[next++] = pattern;
        }
        return names;
    }

    public static int slotOf(String patternName) {
        if (patternName == null || patternName.isBlank()) {
            return 0;
        }
        for (int slot = 0; slot < MAX_SLOTS; slot++) {
            if (patternName.equals(layerTextureNames[slot])) {
                return slot + 1;
            }
        }
        return 0;
    }

    private static String normalized(String value) {
        return value == null || value.isBlank() ? "none" : value;
    }

    private static void loadLayerTextures(boolean force) {
        final String[] names = configuredNames();
        final String key = String.join("\u0001", names);
        if (!force && key.equals(materialAtlasKey)) {
            loadedConfigRevision = ClientConfig.revision();
            return;
        }

        int[] stagedLayerTextures = new int[MAX_SLOTS];
        for (int slot = 0; slot < MAX_SLOTS; slot++) {
            stagedLayerTextures[slot] = "none".equals(names[slot]) ? 0 : getOrLoadTexture(names[slot]);
        }
        MaterialAtlasSnapshot stagedAtlas = buildMaterialAtlas(names);
        if (stagedAtlas == null) {
            return;
        }

        System.arraycopy(names, 0, layerTextureNames, 0, MAX_SLOTS);
        System.arraycopy(stagedLayerTextures, 0, layerTextures, 0, MAX_SLOTS);
        materialAtlasKey = key;
        loadedConfigRevision = ClientConfig.revision();
        MaterialAtlasSnapshot retiredAtlas = materialAtlas;
        materialAtlas = stagedAtlas;
        if (retiredAtlas.textureId() != 0 && retiredAtlas.textureId() != stagedAtlas.textureId()) {
            GlStateManager._deleteTexture(retiredAtlas.textureId());
        }
    }

    private static MaterialAtlasSnapshot buildMaterialAtlas(String[] names) {
        boolean any = java.util.Arrays.stream(names).anyMatch(name -> !"none".equals(name));
        if (!any) {
            return EMPTY_MATERIAL_ATLAS;
        }
        NativeImage[] images = new NativeImage[MAX_SLOTS];
        ByteBuffer pixels = null;
        int stagedTexture = 0;
        int occupiedSlotMask = 0;
        try {
            for (int slot = 0; slot < MAX_SLOTS; slot++) {
                if (!"none".equals(names[slot])) {
                    images[slot] = readPattern(names[slot]);
                    if (images[slot] != null) {
                        occupiedSlotMask |= 1 << slot;
                    }
                }
            }

            pixels = org.lwjgl.system.MemoryUtil.memAlloc(ATLAS_WIDTH * ATLAS_HEIGHT * 4);
            for (int i = 0; i < ATLAS_WIDTH * ATLAS_HEIGHT; i++) {
                pixels.put((byte) 0x80).put((byte) 0x80).put((byte) 0x80).put((byte) 0xff);
            }

            for (int slot = 0; slot < MAX_SLOTS; slot++) {
                NativeImage image = images[slot];
                if (image == null) {
                    continue;
                }
                int width = Math.max(1, image.getWidth());
                int height = Math.max(1, image.getHeight());
                int tileX = slot * TILE_SIZE;
                for (int y = 0; y < TILE_SIZE; y++) {
                    int localY = Math.max(0, Math.min(INNER_SIZE - 1, y - PADDING));
                    int srcY = Math.min(height - 1, (localY * height) / INNER_SIZE);
                    for (int x = 0; x < TILE_SIZE; x++) {
                        int localX = Math.max(0, Math.min(INNER_SIZE - 1, x - PADDING));
                        int srcX = Math.min(width - 1, (localX * width) / INNER_SIZE);
                        int rgba = image.getPixelRGBA(srcX, srcY);
                        int index = (y * ATLAS_WIDTH + tileX + x) * 4;
                        pixels.put(index, (byte) (rgba & 0xff));
                        pixels.put(index + 1, (byte) ((rgba >>> 8) & 0xff));
                        pixels.put(index + 2, (byte) ((rgba >>> 16) & 0xff));
                        pixels.put(index + 3, (byte) ((rgba >>> 24) & 0xff));
                    }
                }
            }
            pixels.flip();

            stagedTexture = TextureUtil.generateTextureId();
            boolean success = false;
            long textureState = bindTexture0ForEdit(stagedTexture);
            PixelUnpackState unpackState = PixelUnpackState.captureAndReset();
            try {
                GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8,
                        ATLAS_WIDTH, ATLAS_HEIGHT, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, pixels);
                GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
                GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
                GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR_MIPMAP_LINEAR);
                GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
                GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 4);
                GL30C.glGenerateMipmap(GL11C.GL_TEXTURE_2D);
                success = true;
            } finally {
                unpackState.restore();
                restoreTexture0AfterEdit(textureState);
                if (!success) {
                    GlStateManager._deleteTexture(stagedTexture);
                    stagedTexture = 0;
                }
            }
            return new MaterialAtlasSnapshot(stagedTexture, occupiedSlotMask);
        } catch (Throwable failure) {
            LOGGER.warn("[PatternAtlasRuntime] Material atlas build failed", failure);
            if (stagedTexture != 0) {
                GlStateManager._deleteTexture(stagedTexture);
            }
            return null;
        } finally {
            for (NativeImage image : images) {
                if (image != null) {
                    image.close();
                }
            }
            if (pixels != null) {
                org.lwjgl.system.MemoryUtil.memFree(pixels);
            }
        }
    }

    private static NativeImage readPattern(String name) {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null && mc.getResourceManager() != null) {
                ResourceLocation loc = ResourceLocation.fromNamespaceAndPath(MOD_ID, PATTERNS_PATH + "/" + name + ".png");
                Optional<Resource> resource = mc.getResourceManager().getResource(loc);
                if (resource.isPresent()) {
                    try (InputStream input = resource.get().open()) {
                        return NativeImage.read(input);
                    }
                }
            }
            return generateBuiltinPattern(name);
        } catch (Exception failure) {
            LOGGER.warn("[PatternAtlasRuntime] Failed to read pattern {}: {}", name, failure.getMessage());
            return generateBuiltinPattern(name);
        }
    }

    /** Creates deterministic procedural fallback textures for the default pattern-name set. */
    private static NativeImage generateBuiltinPattern(String requestedName) {
        String name = normalized(requestedName);
        int kind = switch (name) {
            case "blobs_cells" -> 1;
            case "waves" -> 2;
            case "veins" -> 3;
            case "speckles" -> 4;
            default -> 0;
        };
        NativeImage image = new NativeImage(INNER_SIZE, INNER_SIZE, false);
        int seed = name.hashCode() * 0x9E3779B9;
        for (int y = 0; y < INNER_SIZE; y++) {
            double fy = (y + 0.5D) / INNER_SIZE;
            for (int x = 0; x < INNER_SIZE; x++) {
                double fx = (x + 0.5D) / INNER_SIZE;
                double value;
                if (kind == 2) {
                    double wave = Math.sin((fx * 7.0D + Math.sin(fy * 12.0D) * 0.18D) * Math.PI * 2.0D);
                    value = 0.5D + wave * 0.42D;
                } else if (kind == 3) {
                    double a = Math.sin((fx * 5.0D + fy * 2.0D) * Math.PI * 2.0D);
                    double b = Math.sin((fy * 8.0D - fx * 1.5D) * Math.PI * 2.0D);
                    value = Math.pow(Math.max(0.0D, 1.0D - Math.abs(a + b) * 0.55D), 2.0D);
                } else if (kind == 4) {
                    int h = hash2(x, y, seed);
                    double point = (h & 65535) / 65535.0D;
                    value = point > 0.90D ? 1.0D : point < 0.12D ? 0.12D : 0.45D;
                } else {
                    double nearest = 10.0D;
                    int cells = kind == 1 ? 7 : 5;
                    double gx = fx * cells;
                    double gy = fy * cells;
                    int ix = (int) Math.floor(gx);
                    int iy = (int) Math.floor(gy);
                    for (int oy = -1; oy <= 1; oy++) {
                        for (int ox = -1; ox <= 1; ox++) {
                            int cx = ix + ox;
                            int cy = iy + oy;
                            int h = hash2(cx, cy, seed);
                            double jx = ((h >>> 8) & 255) / 255.0D;
                            double jy = ((h >>> 16) & 255) / 255.0D;
                            double dx = gx - (cx + 0.15D + jx * 0.70D);
                            double dy = gy - (cy + 0.15D + jy * 0.70D);
                            nearest = Math.min(nearest, dx * dx + dy * dy);
                        }
                    }
                    double radius = kind == 1 ? 0.34D : 0.52D;
                    value = 1.0D - smoothstep(radius * 0.35D, radius, Math.sqrt(nearest));
                    if (kind == 1) {
                        value = value > 0.46D ? 0.92D : 0.16D;
                    } else {
                        value = 0.12D + value * 0.83D;
                    }
                }
                int channel = (int) Math.round(Math.max(0.0D, Math.min(1.0D, value)) * 255.0D);
                int rgba = 0xFF000000 | (channel << 16) | (channel << 8) | channel;
                image.setPixelRGBA(x, y, rgba);
            }
        }
        return image;
    }

    private static int hash2(int x, int y, int seed) {
        int h = seed ^ (x * 0x1F1F1F1F) ^ (y * 0x5F356495);
        h ^= h >>> 16;
        h *= 0x7feb352d;
        h ^= h >>> 15;
        h *= 0x846ca68b;
        return h ^ (h >>> 16);
    }

    private static double smoothstep(double edge0, double edge1, double value) {
        double t = Math.max(0.0D, Math.min(1.0D, (value - edge0) / Math.max(1.0e-9D, edge1 - edge0)));
        return t * t * (3.0D - 2.0D * t);
    }

    private static int getOrLoadTexture(String name) {
        Integer cached = textureCache.get(name);
        if (cached != null) {
            return cached.intValue();
        }
        int loaded = loadPatternTexture(name);
        textureCache.put(name, Integer.valueOf(loaded));
        return loaded;
    }

    private static int loadPatternTexture(String name) {
        NativeImage image = readPattern(name);
        if (image == null) {
            return 0;
        }
        try (image) {
            int textureId = TextureUtil.generateTextureId();
            boolean success = false;
            long textureState = bindTexture0ForEdit(textureId);
            try {
                TextureUtil.prepareImage(textureId, image.getWidth(), image.getHeight());
                image.upload(0, 0, 0, false);
                GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL11C.GL_REPEAT);
                GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL11C.GL_REPEAT);
                GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR_MIPMAP_LINEAR);
                GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
                GL30C.glGenerateMipmap(GL11C.GL_TEXTURE_2D);
                success = true;
                return textureId;
            } finally {
                restoreTexture0AfterEdit(textureState);
                if (!success) {
                    GlStateManager._deleteTexture(textureId);
                }
            }
        } catch (Throwable failure) {
            LOGGER.warn("[PatternAtlasRuntime] Failed to upload pattern {}: {}", name, failure.getMessage());
            return 0;
        }
    }

    public static List<String> getAvailablePatterns() {
        if (!initialized) {
            initialize();
        }
        return Collections.unmodifiableList(availablePatterns);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static int getEnabledLayerMask() {
        if (!initialized || !net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.safe(net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.PATTERN_LEGACY_OVERLAY_ENABLED, false)) {
            return 0;
        }
        int mask = 0;
        if (net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.safe(net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.PATTERN_L1_ENABLED, false) && layerTextures[0] != 0) mask |= 1;
        if (net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.safe(net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.PATTERN_L2_ENABLED, false) && layerTextures[1] != 0) mask |= 2;
        if (net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.safe(net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.PATTERN_L3_ENABLED, false) && layerTextures[2] != 0) mask |= 4;
        if (net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.safe(net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.PATTERN_L4_ENABLED, false) && layerTextures[3] != 0) mask |= 8;
        if (net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.safe(net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig.PATTERN_L5_ENABLED, false) && layerTextures[4] != 0) mask |= 16;
        return mask;
    }

    public static int getLayerTexture(int layerIndex) {
        return initialized && layerIndex >= 0 && layerIndex < MAX_SLOTS ? layerTextures[layerIndex] : 0;
    }

    public static String getLayerTextureName(int layerIndex) {
        if (layerIndex >= 0 && layerIndex < MAX_SLOTS) {
            String name = layerTextureNames[layerIndex];
            return name == null ? "none" : name;
        }
        return "none";
    }

    public static int getMaterialTexture() {
        return getMaterialAtlasSnapshot().textureId();
    }

    public static MaterialAtlasSnapshot getMaterialAtlasSnapshot() {
        return materialAtlas;
    }

    public static int getOccupiedSlotMask() {
        return getMaterialAtlasSnapshot().occupiedSlotMask();
    }

    public static String getMaterialTextureName() {
        return materialAtlasKey.isEmpty() ? "none" : materialAtlasKey;
    }

    public static boolean hasMaterialTexture() {
        return getMaterialAtlasSnapshot().textureId() != 0;
    }

    /** Compatibility accessor returning individual layer textures; see {@link #getMaterialTexture()} for the atlas. */
    @Deprecated
    public static int getPatternTexture(int atlasIndex) {
        if (!initialized) {
            initialize();
        }
        if (atlasIndex == 0) {
            return layerTextures[0] != 0 ? layerTextures[0] : layerTextures[1];
        }
        if (layerTextures[2] != 0) {
            return layerTextures[2];
        }
        if (layerTextures[3] != 0) {
            return layerTextures[3];
        }
        return layerTextures[4];
    }

    public static int getPatternArrayTexture() {
        return 0;
    }

    public static boolean hasTextureArray() {
        return false;
    }

    /** @deprecated returns the first layer's texture only */
    @Deprecated
    public static int getCurrentTextureId() {
        return layerTextures[0];
    }
}
