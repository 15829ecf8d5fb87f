/*
 * Loads one or more grass cutout images and turns each into a mip chain whose covered-texel
 * fraction tracks the base image. It packs the chains into a four-column atlas uploaded as this
 * texture's own GL texture, and also uploads the first variant's chain as a separate texture. load
 * drives the path: loadVariants picks either the numbered set or the base image, readVariant
 * validates and pads each image, and buildCoverageMipChain and buildAtlasMips build the levels.
 * Results are published through static volatile fields read by the static getters, so every
 * instance shares one set of state, which releaseIfRegistered and close reset or delete.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** RGBA atlas of the production grass canopy variants. */
public final class GrassCoverageTexture extends AbstractTexture {
    private static final Logger LOGGER = LoggerFactory.getLogger("GrassCoverageTexture");
    /** Up to sixteen variants fit the 4×4 atlas grid. */
    public static final int MAX_VARIANTS = 16;
    /**
     * Grid width in tiles. Rows grow with the variant count, so the atlas is four tiles wide even
     * for a single variant.
     */
    public static final int ATLAS_COLUMNS = 4;
    // Alpha at or above this byte counts as covered.
    private static final int COVERAGE_CUTOFF_BYTE = 21;
    /**
     * Mip levels stop once the smaller side would drop below this size; see maximumUsefulMip.
     */
    private static final int MIN_LAST_MIP_DIMENSION = 1;
    /**
     * Bisection steps in coverageScale after its upper bound has been found.
     */
    private static final int COVERAGE_SCALE_STEPS = 14;

    /**
     * Metadata of the last successful load, static and volatile so render code on other threads
     * can read it without an instance; every instance writes to these same fields.
     */
    private static volatile int loadedWidth;
    private static volatile int loadedHeight;
    private static volatile int loadedMipLevels;
    /**
     * Defaults of one match the getters, which clamp variant count and rows to at least one.
     */
    private static volatile int loadedVariantCount = 1;
    private static volatile int loadedAtlasRows = 1;
    // Standalone texture holding the first variant's mip chain, kept for legacy consumers.
    private static volatile int loadedLegacyTextureId;
    private static volatile long loadedGpuBytes;
    /**
     * Maps atlas layer (tile index) to the file suffix it came from: 0 for the base texture,
     * otherwise the _N number. Gaps are kept, so files _1 and _3 give {1, 3}.
     */
    private static volatile int[] loadedSuffixByLayer = { 0 };
    /**
     * Bumped by publishSuffixLayout only when the layout contents change, so readers can detect a
     * new layer mapping by comparing serials.
     */
    private static volatile long loadedLayoutSerial;
    /**
     * Hash of loadedPack with the sign bit masked off, so it is never negative.
     */
    private static volatile int loadedPackHash;
    /**
     * Comma-joined source pack ids of the loaded variants, in variant order and without
     * duplicates.
     */
    private static volatile String loadedPack = "unloaded";

    /**
     * Base texture location; numbered variants are derived from it by numberedLocation.
     */
    private final ResourceLocation source;

    private GrassCoverageTexture(ResourceLocation source) {
        this.source = source;
    }

    /**
     * Registers a new instance unless one of this class already sits at the location; the null
     * argument is getTexture's default when nothing is registered there.
     */
    public static void ensureRegistered(ResourceLocation location) {
        RenderSystem.assertOnRenderThreadOrInit();
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        AbstractTexture current = textures.getTexture(location, null);
        if (!(current instanceof GrassCoverageTexture)) textures.register(location, new GrassCoverageTexture(location));
    }

    /**
     * Releases the registered texture, then resets every published field to its unloaded default.
     * The suffix layout goes through publishSuffixLayout, so the serial advances if a real layout
     * was active.
     */
    public static void releaseIfRegistered(ResourceLocation location) {
        RenderSystem.assertOnRenderThreadOrInit();
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        if (textures.getTexture(location, null) instanceof GrassCoverageTexture) textures.release(location);
        loadedWidth = 0; loadedHeight = 0; loadedMipLevels = 0; loadedVariantCount = 1; loadedAtlasRows = 1; loadedLegacyTextureId = 0; loadedGpuBytes = 0; publishSuffixLayout(new int[] { 0 }); loadedPackHash = 0; loadedPack = "unloaded";
    }

    /**
     * Runs on the render thread or during init. Steps run in order: validate sizes, build chains,
     * upload the standalone texture, build and upload the atlas, then publish metadata. Because
     * publishing comes after every upload, a load that fails earlier leaves the previous published
     * values in place.
     */
    @Override
    public void load(ResourceManager resourceManager) throws IOException {
        RenderSystem.assertOnRenderThreadOrInit();
        // loadVariants returns at least one image or throws, so index 0 below is present.
        List<LoadedVariant> variants = loadVariants(resourceManager);
        NativeImage[][] variantMips = new NativeImage[variants.size()][];
        NativeImage[] atlasMips = null;
        int stagedLegacyTextureId = 0;
        // The current texture unit and binding are captured so the finally block can restore them
        // after the uploads rebind textures.
        int previousActiveTexture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
        int previousTexture = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
        try {
            int width = variants.get(0).image.getWidth(), height = variants.get(0).image.getHeight();
            // Checked before anything is uploaded; with power-of-two sides each mip level halves
            // exactly.
            if (!isPowerOfTwo(width) || !isPowerOfTwo(height)) throw new IOException("Grass RGBA variants must use power-of-two dimensions for isolated manual mips; got " + width + "x" + height);
            for (int i = 0; i < variants.size(); i++) {
                LoadedVariant variant = variants.get(i);
                // Every variant must match the first variant's size, since they share one tile
                // size in the atlas.
                if (variant.image.getWidth() != width || variant.image.getHeight() != height) throw new IOException("Grass variant " + variant.location + " is " + variant.image.getWidth() + "x" + variant.image.getHeight() + "; expected " + width + "x" + height);
                // Level 0 of the chain is the variant image itself, so from here on the chain owns
                // it and closing the chain closes the image.
                variantMips[i] = buildCoverageMipChain(variant.image);
            }
            // The standalone texture is uploaded first. prepareImage on the atlas id then rebinds,
            // so the filter and wrap calls that follow act on the atlas.
            stagedLegacyTextureId = uploadStandaloneMips(variantMips[0]);
            atlasMips = buildAtlasMips(variantMips);
            // All chains have the same length because all variants share one size, so the first
            // chain's level count serves for the atlas.
            int maxMip = atlasMips.length - 1;
            TextureUtil.prepareImage(getId(), maxMip, atlasMips[0].getWidth(), atlasMips[0].getHeight());
            for (int level = 0; level < atlasMips.length; level++) {
                NativeImage image = atlasMips[level];
                // The final false keeps the image open; every image is closed in the finally
                // block.
                image.upload(level, 0, 0, 0, 0, image.getWidth(), image.getHeight(), true, true, maxMip > 0, false);
            }
            // Linear filtering, with mipmapped minification only when there is more than one
            // level.
            setFilter(true, maxMip > 0);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
            Set<String> packs = new LinkedHashSet<>();
            for (LoadedVariant variant : variants) packs.add(variant.resource.sourcePackId());
            // Rows round up: five variants give (5 + 3) / 4 = 2 rows.
            loadedWidth = width; loadedHeight = height; loadedMipLevels = atlasMips.length; loadedVariantCount = variants.size(); int[] suffixes = new int[variants.size()]; for (int i = 0; i < variants.size(); i++) suffixes[i] = variants.get(i).suffix; publishSuffixLayout(suffixes); loadedAtlasRows = (variants.size() + ATLAS_COLUMNS - 1) / ATLAS_COLUMNS;
            long gpuBytes = 0L;
            // Counts four bytes per texel over all atlas levels plus the standalone chain.
            // Example: one 16x16 variant gives atlas levels 64x16 down to 4x1 (1364 texels) and
            // standalone levels 16x16 down to 1x1 (341 texels), so 1705 × 4 = 6820 bytes.
            for (NativeImage mip : atlasMips) gpuBytes += (long) mip.getWidth() * mip.getHeight() * 4L;
            for (NativeImage mip : variantMips[0]) gpuBytes += (long) mip.getWidth() * mip.getHeight() * 4L;
            loadedGpuBytes = gpuBytes; loadedPack = String.join(",", packs); loadedPackHash = loadedPack.hashCode() & 0x7FFFFFFF;
            // The new standalone id is published before the old one is deleted. Zeroing the staged
            // id hands over ownership, so the finally block does not delete it.
            int retiredLegacyTextureId = loadedLegacyTextureId;
            loadedLegacyTextureId = stagedLegacyTextureId; stagedLegacyTextureId = 0;
            if (retiredLegacyTextureId != 0 && retiredLegacyTextureId != loadedLegacyTextureId) GlStateManager._deleteTexture(retiredLegacyTextureId);
            LOGGER.info("[Grass] RGBA atlas tile={}x{}, grid={}x{}, variants={}, mipLevels={}, gpuBytesIncludingLegacy={}, legacyTexture=true, packs={}", loadedWidth, loadedHeight, ATLAS_COLUMNS, loadedAtlasRows, loadedVariantCount, loadedMipLevels, loadedGpuBytes, loadedPack);
        } catch (RuntimeException | Error failure) {
            releaseId();
            throw failure;
        } finally {
            // Cleanup runs on success and on failure. It closes the atlas images, deletes a
            // standalone texture that was never published, and closes every built chain, which
            // includes its variant image.
            if (atlasMips != null) for (NativeImage image : atlasMips) image.close();
            if (stagedLegacyTextureId != 0) GlStateManager._deleteTexture(stagedLegacyTextureId);
            for (NativeImage[] chain : variantMips) if (chain != null) for (NativeImage image : chain) image.close();
            // Variants whose chain was never built still own their raw image, so it is closed here
            // instead.
            for (int i = 0; i < variants.size(); i++) if (variantMips[i] == null) variants.get(i).image.close();
            RenderSystem.activeTexture(previousActiveTexture);
            RenderSystem.bindTexture(previousTexture);
        }
    }

    /**
     * Numbered variants keep their index as suffix; the base texture gets suffix 0.
     */
    private List<LoadedVariant> loadVariants(ResourceManager manager) throws IOException {
        List<LoadedVariant> variants = new ArrayList<>(MAX_VARIANTS);
        Optional<Resource> baseResource = manager.getResource(source);
        // Pack ranks are positions in listPacks order, compared below to decide which set wins.
        Map<String, Integer> packRanks = activePackRanks(manager);
        List<VariantResource> numbered = new ArrayList<>(MAX_VARIANTS);
        // Stays at MIN_VALUE when no numbered file exists; useNumbered checks emptiness before
        // using it.
        int highestNumberedRank = Integer.MIN_VALUE;
        // Numbered variants are probed directly by their derived paths.
        for (int index = 1; index <= MAX_VARIANTS; index++) {
            ResourceLocation location = numberedLocation(source, index); Optional<Resource> resource = manager.getResource(location);
            if (resource.isEmpty()) continue;
            numbered.add(new VariantResource(index, location, resource.get()));
            // Only the highest-ranked numbered file is compared with the base, so a single
            // numbered file from a later pack selects the whole numbered set.
            highestNumberedRank = Math.max(highestNumberedRank, packRank(packRanks, resource.get()));
        }
        // Probes one index past the limit only to warn; files beyond the limit are never read.
        if (manager.getResource(numberedLocation(source, MAX_VARIANTS + 1)).isPresent()) LOGGER.warn("[Grass] More than {} numbered variants found; extras are ignored by the 4-bit instance ABI", MAX_VARIANTS);
        // Use one complete variant set: the numbered set when its highest pack ranks at or
        // above the base texture's pack, otherwise the base texture alone.
        boolean useNumbered = !numbered.isEmpty() && (baseResource.isEmpty() || highestNumberedRank >= packRank(packRanks, baseResource.get()));
        try {
            if (useNumbered) {
                // Reads in index order, so layer order follows the suffix numbers.
                for (VariantResource candidate : numbered) variants.add(readVariant(candidate.location, candidate.resource, false, candidate.suffix));
            } else {
                // Throws when neither a numbered variant nor the base texture exists.
                Resource resource = baseResource.orElseThrow(() -> new IOException("Missing grass RGBA texture " + source));
                // Only the base texture may fall back to the red-mask conversion.
                variants.add(readVariant(source, resource, true, 0));
            }
            return variants;
        } catch (IOException | RuntimeException failure) {
            // Images already decoded are closed before the failure propagates, since the caller
            // never receives them.
            for (LoadedVariant variant : variants) variant.image.close();
            throw failure;
        }
    }

    /**
     * Assigns increasing ranks from 0 in listPacks order; a repeated pack id keeps the later rank.
     */
    private static Map<String, Integer> activePackRanks(ResourceManager manager) {
        Map<String, Integer> result = new HashMap<>(); int rank = 0;
        try (Stream<PackResources> packs = manager.listPacks()) { for (PackResources pack : packs.toList()) result.put(pack.packId(), rank++); }
        return result;
    }

    /**
     * Resources from a pack missing from the map rank lowest, at MIN_VALUE.
     */
    private static int packRank(Map<String, Integer> ranks, Resource resource) { return ranks.getOrDefault(resource.sourcePackId(), Integer.MIN_VALUE); }

    /**
     * Decodes one image, rejects empty sizes, requires an alpha cutout (a fully opaque base image
     * is converted through its red channel instead), then pads edge colour. The stream is closed
     * by the try block; the returned image is open and owned by the caller.
     */
    private static LoadedVariant readVariant(ResourceLocation location, Resource resource, boolean allowLegacyRedMask, int suffix) throws IOException {
        try (InputStream stream = resource.open()) {
            NativeImage image = NativeImage.read(stream);
            if (image.getWidth() <= 0 || image.getHeight() <= 0) { image.close(); throw new IOException("Invalid grass texture dimensions for " + location); }
            // An image counts as cut out when any texel has alpha below 255.
            if (!hasCutoutAlpha(image)) {
                if (!allowLegacyRedMask) { image.close(); throw new IOException("Numbered grass variant " + location + " has no alpha cutout; RGB is colour/design and alpha must contain the silhouette"); }
                NativeImage converted = convertLegacyRedMask(image); image.close(); image = converted;
                LOGGER.warn("[Grass] Converted legacy opaque R-mask {} to RGBA for this reload; resource packs should supply real alpha", location);
            }
            int padded = padTransparentEdgeRgb(image);
            if (padded > 0) LOGGER.debug("[Grass] Padded {} transparent-black edge texels in {}", padded, location);
            return new LoadedVariant(suffix, location, resource, image);
        }
    }

    /**
     * Returns at the first texel with alpha below 255, so only fully opaque images are scanned to
     * the end.
     */
    private static boolean hasCutoutAlpha(NativeImage image) {
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) if ((image.getPixelRGBA(x, y) >>> 24 & 0xFF) < 255) return true;
        return false;
    }

    /**
     * Builds a new image; the caller closes the source.
     */
    private static NativeImage convertLegacyRedMask(NativeImage source) {
        NativeImage converted = new NativeImage(source.getWidth(), source.getHeight(), false);
        for (int y = 0; y < source.getHeight(); y++) for (int x = 0; x < source.getWidth(); x++) {
            // Low byte of the packed value, which this code treats as red throughout.
            int alpha = source.getPixelRGBA(x, y) & 0xFF;
            // Alpha comes solely from the red channel; the colour becomes white.
            converted.setPixelRGBA(x, y, alpha << 24 | 0x00FFFFFF);
        }
        return converted;
    }

    /** Fills transparent black texels with the alpha-weighted RGB of their covered neighbours; returns the number changed. */
    static int padTransparentEdgeRgb(NativeImage image) {
        // Example: a transparent black texel beside one covered texel with alpha 255 and red 200
        // and one with alpha 85 and red 100 gets red (51000 + 8500 + 170) / 340 = 175. Its own
        // alpha is kept.
        int width = image.getWidth(), height = image.getHeight();
        int[] sourcePixels = new int[width * height];
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) sourcePixels[x + y * width] = image.getPixelRGBA(x, y);
        // Reads come from sourcePixels and writes go to paddedPixels, so only texels that were
        // covered originally serve as sources.
        int[] paddedPixels = sourcePixels.clone(); int changed = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = x + y * width, pixel = sourcePixels[index], alpha = pixel >>> 24 & 0xFF;
                // Only texels below the cutoff whose RGB is exactly zero are filled; transparent
                // texels that already carry colour are left alone.
                if (alpha >= COVERAGE_CUTOFF_BYTE || (pixel & 0xFFFFFF) != 0) continue;
                long red = 0L, green = 0L, blue = 0L; int weight = 0;
                for (int yy = -1; yy <= 1; yy++) {
                    int sy = y + yy; if (sy < 0 || sy >= height) continue;
                    for (int xx = -1; xx <= 1; xx++) {
                        if (xx == 0 && yy == 0) continue;
                        int sx = x + xx; if (sx < 0 || sx >= width) continue;
                        int neighbour = sourcePixels[sx + sy * width], neighbourAlpha = neighbour >>> 24 & 0xFF;
                        // Neighbours below the cutoff contribute nothing, and the 3x3 window is
                        // clipped at the image edges.
                        if (neighbourAlpha < COVERAGE_CUTOFF_BYTE) continue;
                        weight += neighbourAlpha; red += (long) (neighbour & 0xFF) * neighbourAlpha; green += (long) (neighbour >>> 8 & 0xFF) * neighbourAlpha; blue += (long) (neighbour >>> 16 & 0xFF) * neighbourAlpha;
                    }
                }
                // A transparent texel with no covered neighbour stays black.
                if (weight == 0) continue;
                // Adding half the weight rounds the weighted average to nearest.
                int paddedRed = (int) ((red + weight / 2L) / weight), paddedGreen = (int) ((green + weight / 2L) / weight), paddedBlue = (int) ((blue + weight / 2L) / weight);
                paddedPixels[index] = alpha << 24 | paddedBlue << 16 | paddedGreen << 8 | paddedRed; changed++;
            }
        }
        // The image is not written at all when nothing qualified.
        if (changed == 0) return 0;
        // Apply after classification so scan order cannot let padded invisible edges
        // become sources for padding their still-transparent neighbours.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) { int index = x + y * width; if (paddedPixels[index] != sourcePixels[index]) image.setPixelRGBA(x, y, paddedPixels[index]); }
        return changed;
    }

    /**
     * Inserts _index before the last dot, so textures/grass.png with 3 becomes
     * textures/grass_3.png; a path without a dot gets the suffix appended.
     */
    static ResourceLocation numberedLocation(ResourceLocation base, int index) {
        String path = base.getPath(); int extension = path.lastIndexOf('.');
        String numbered = extension < 0 ? path + "_" + index : path.substring(0, extension) + "_" + index + path.substring(extension);
        return ResourceLocation.fromNamespaceAndPath(base.getNamespace(), numbered);
    }

    /**
     * Deletes the shared standalone texture and clears its published id before releasing this
     * texture's own id.
     */
    @Override public void close() { int id = loadedLegacyTextureId; loadedLegacyTextureId = 0; if (id != 0) GlStateManager._deleteTexture(id); releaseId(); }

    public static int loadedWidth() { return loadedWidth; }
    public static int loadedHeight() { return loadedHeight; }
    public static int loadedMipLevels() { return loadedMipLevels; }
    public static int loadedVariantCount() { return Math.max(1, loadedVariantCount); }
    public static int loadedAtlasRows() { return Math.max(1, loadedAtlasRows); }
    public static int loadedLegacyTextureId() { return loadedLegacyTextureId; }
    public static long loadedGpuBytes() { return loadedGpuBytes; }
    /** Layer/suffix contract for the currently active production atlas. */
    public static int[] loadedSuffixByLayer() { return loadedSuffixByLayer.clone(); }
    /** Incremented whenever the published suffix layout changes. */
    public static long loadedLayoutSerial() { return loadedLayoutSerial; }
    public static int loadedPackHash() { return loadedPackHash; }
    public static String loadedPack() { return loadedPack; }
    /**
     * Stores a private copy, and loadedSuffixByLayer hands out clones, so the stored array is
     * never exposed. The serial moves only when contents differ, so republishing the same layout
     * leaves it unchanged.
     */
    static void publishSuffixLayout(int[] suffixes) { int[] immutable = suffixes.clone(); if (!java.util.Arrays.equals(loadedSuffixByLayer, immutable)) { loadedSuffixByLayer = immutable; loadedLayoutSerial++; } else { loadedSuffixByLayer = immutable; } }

    /** Builds the mip chain with base as level 0, keeping each level's alpha coverage close to the base's. */
    static NativeImage[] buildCoverageMipChain(NativeImage base) {
        // The chain stops when the smaller side reaches 1; 64x16 gives levels 0 to 4.
        int maxMip = maximumUsefulMip(base.getWidth(), base.getHeight());
        NativeImage[] chain = new NativeImage[maxMip + 1]; chain[0] = base;
        // Coverage is measured once on the base, so every level aims at the base fraction rather
        // than drifting from level to level.
        double baseCoverage = alphaCoverage(base);
        for (int level = 1; level <= maxMip; level++) {
            NativeImage previous = chain[level - 1];
            // Each level downsamples the previous level, not the base.
            int width = Math.max(1, base.getWidth() >> level), height = Math.max(1, base.getHeight() >> level);
            int[] averaged = downsamplePremultiplied(previous, width, height); int pixels = width * height;
            // Target count of covered texels: 0.25 coverage on an 8x8 level gives 16. Any nonzero
            // base coverage keeps at least one covered texel, so tiny levels do not vanish.
            int target = (int) Math.round(baseCoverage * pixels); if (baseCoverage > 0) target = Math.max(1, target);
            double scale = coverageScale(averaged, target, COVERAGE_CUTOFF_BYTE);
            // Alphas come back as either 255 or a value below the cutoff, with exactly target
            // texels at 255.
            int[] alphas = coveragePreservedAlphas(averaged, scale, target, COVERAGE_CUTOFF_BYTE);
            NativeImage mip = new NativeImage(width, height, false);
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
                int packed = averaged[x + y * width], alpha = alphas[x + y * width];
                // Colour comes from the averaged value; only alpha is replaced.
                mip.setPixelRGBA(x, y, alpha << 24 | packed & 0x00FFFFFF);
            }
            chain[level] = mip;
        }
        return chain;
    }

    private static NativeImage[] buildAtlasMips(NativeImage[][] variants) {
        // Chains share the first chain's length and sizes because load checks that all base sizes
        // are equal.
        int levels = variants[0].length; NativeImage[] atlas = new NativeImage[levels];
        for (int level = 0; level < levels; level++) {
            // Example: six variants give two rows, and variant 5 starts at column 1, row 1.
            int tileWidth = variants[0][level].getWidth(), tileHeight = variants[0][level].getHeight(), rows = (variants.length + ATLAS_COLUMNS - 1) / ATLAS_COLUMNS;
            // The true flag allocates zeroed memory, so grid cells with no variant stay
            // transparent black.
            NativeImage image = new NativeImage(tileWidth * ATLAS_COLUMNS, tileHeight * rows, true);
            for (int variant = 0; variant < variants.length; variant++) {
                NativeImage tile = variants[variant][level]; int originX = variant % ATLAS_COLUMNS * tileWidth, originY = variant / ATLAS_COLUMNS * tileHeight;
                for (int y = 0; y < tileHeight; y++) for (int x = 0; x < tileWidth; x++) image.setPixelRGBA(originX + x, originY + y, tile.getPixelRGBA(x, y));
            }
            atlas[level] = image;
        }
        return atlas;
    }

    /**
     * Creates a separate GL texture for one chain and deletes it if any upload step throws; the
     * caller owns the returned id.
     */
    private static int uploadStandaloneMips(NativeImage[] mips) {
        int textureId = TextureUtil.generateTextureId(); boolean succeeded = false; try {
            // prepareImage binds the new id, so the uploads and wrap settings below apply to it.
            int maxMip = mips.length - 1; TextureUtil.prepareImage(textureId, maxMip, mips[0].getWidth(), mips[0].getHeight());
            for (int level = 0; level < mips.length; level++) { NativeImage image = mips[level]; image.upload(level, 0, 0, 0, 0, image.getWidth(), image.getHeight(), true, true, maxMip > 0, false); }
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE); succeeded = true; return textureId;
        } finally { if (!succeeded) GlStateManager._deleteTexture(textureId); }
    }

    /**
     * Counts halvings of the smaller side: 16 gives 8, 4, 2, 1, so 4.
     */
    private static int maximumUsefulMip(int width, int height) {
        int levels = 0, smallest = Math.min(width, height);
        while ((smallest >> 1) >= MIN_LAST_MIP_DIMENSION) { smallest >>= 1; levels++; }
        return levels;
    }

    private static boolean isPowerOfTwo(int value) { return value > 0 && (value & (value - 1)) == 0; }

    /**
     * Fraction of texels at or above the cutoff; 64 covered texels in a 16x16 image give 0.25.
     */
    private static double alphaCoverage(NativeImage image) {
        long covered = 0; long pixels = (long) image.getWidth() * image.getHeight();
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) if ((image.getPixelRGBA(x, y) >>> 24 & 0xFF) >= COVERAGE_CUTOFF_BYTE) covered++;
        return (double) covered / pixels;
    }

    /**
     * Weighted averages premultiplied colour per source pixel, so arbitrary alpha patterns do not
     * produce dark haloes when RGB and transparency are averaged independently.
     */
    private static int[] downsamplePremultiplied(NativeImage source, int width, int height) {
        int[] result = new int[width * height]; int sourceWidth = source.getWidth(), sourceHeight = source.getHeight();
        for (int y = 0; y < height; y++) {
            // Each output texel averages a 2x2 block; the min clamps keep reads inside the source
            // when a side is already 1.
            int y0 = Math.min(sourceHeight - 1, y * 2), y1 = Math.min(sourceHeight - 1, y0 + 1);
            for (int x = 0; x < width; x++) {
                int x0 = Math.min(sourceWidth - 1, x * 2), x1 = Math.min(sourceWidth - 1, x0 + 1);
                int a = source.getPixelRGBA(x0, y0), b = source.getPixelRGBA(x1, y0), c = source.getPixelRGBA(x0, y1), d = source.getPixelRGBA(x1, y1);
                int alphaSum = channel(a,24) + channel(b,24) + channel(c,24) + channel(d,24);
                // Rounded mean of the four alphas.
                int alpha = (alphaSum + 2) >> 2;
                // Example: one texel with alpha 255 and red 200 plus three fully transparent ones
                // gives alpha (255 + 2) >> 2 = 64 and red 200, where a plain mean would give red
                // 50.
                int red = weightedColor(a,b,c,d,0,alphaSum), green = weightedColor(a,b,c,d,8,alphaSum), blue = weightedColor(a,b,c,d,16,alphaSum);
                result[x + y * width] = alpha << 24 | blue << 16 | green << 8 | red;
            }
        }
        return result;
    }

    private static int weightedColor(int a,int b,int c,int d,int shift,int alphaSum) {
        // When all four texels are transparent the colour falls back to black.
        if (alphaSum == 0) return 0;
        long weighted = (long) channel(a,shift) * channel(a,24) + (long) channel(b,shift) * channel(b,24) + (long) channel(c,shift) * channel(c,24) + (long) channel(d,shift) * channel(d,24);
        // Rounded alpha-weighted mean, capped at 255.
        return (int) Math.min(255, (weighted + alphaSum / 2L) / alphaSum);
    }

    private static int channel(int packed, int shift) { return packed >>> shift & 0xFF; }

    /** Binary-searches the alpha multiplier that reaches the target coverage. */
    private static double coverageScale(int[] pixels, int target, int cutoff) {
        // A zero target needs scale 0, which drives every alpha to 0.
        if (target <= 0) return 0.0;
        // The upper bound doubles from 1 until enough texels pass the cutoff or it reaches 32.
        // Bisection then narrows it, and high stays a scale that meets the target whenever one was
        // reachable.
        double low = 0.0, high = 1.0;
        while (coveredAfterScale(pixels, high, cutoff) < target && high < 32.0) high *= 2.0;
        for (int i = 0; i < COVERAGE_SCALE_STEPS; i++) { double middle = (low + high) * 0.5; if (coveredAfterScale(pixels, middle, cutoff) >= target) high = middle; else low = middle; }
        return high;
    }

    private static int coveredAfterScale(int[] pixels, double scale, int cutoff) {
        // The covered count grows with scale, which the bisection relies on.
        int covered = 0; for (int packed : pixels) if (scaledAlpha(packed >>> 24 & 0xFF, scale) >= cutoff) covered++;
        return covered;
    }

    /**
     * Turns scaled alphas into exactly target covered texels. Texels above the boundary alpha
     * become 255, the rest are clamped below the cutoff, and the shortfall is made up from texels
     * sitting at the boundary.
     */
    private static int[] coveragePreservedAlphas(int[] pixels, double scale, int target, int cutoff) {
        int[] result = new int[pixels.length]; int[] histogram = new int[256];
        for (int i = 0; i < pixels.length; i++) { int alpha = scaledAlpha(pixels[i] >>> 24 & 0xFF, scale); result[i] = alpha; histogram[alpha]++; }
        target = Math.max(0, Math.min(target, pixels.length));
        int above = 0, boundary = 255;
        // Walks down from 255 until adding the next bucket would reach target. Example with cutoff
        // 21: scaled alphas 255, 128, 128, 0 and target 2 stop at boundary 128 with one texel
        // above, so one of the two 128 texels is promoted; the other drops to 20 and the 0 stays
        // 0.
        while (boundary >= 0 && above + histogram[boundary] < target) { above += histogram[boundary]; boundary--; }
        if (boundary < 0) boundary = 0;
        int keepFromBoundary = target - above;
        for (int i = 0; i < result.length; i++) {
            if (result[i] > boundary) result[i] = 255;
            else result[i] = Math.min(cutoff - 1, result[i]);
        }
        if (keepFromBoundary <= 0) return result;
        long[] ordered = new long[histogram[boundary]]; int cursor = 0;
        for (int i = 0; i < pixels.length; i++) {
            int alpha = scaledAlpha(pixels[i] >>> 24 & 0xFF, scale);
            // Sort key: a hash of the index in the high half, with the sign bit flipped so signed
            // sorting follows unsigned hash order, and the index in the low half, recovered by the
            // int cast below. The pick is deterministic but not in scan order.
            if (alpha == boundary) { int hash = i * 0x9E3779B9; hash ^= hash >>> 16; ordered[cursor++] = (long) (hash ^ Integer.MIN_VALUE) << 32 | (i & 0xFFFFFFFFL); }
        }
        Arrays.sort(ordered);
        for (int i = 0; i < keepFromBoundary; i++) result[(int) ordered[i]] = 255;
        return result;
    }

    /**
     * Rounds and clamps to the 0 to 255 byte range.
     */
    private static int scaledAlpha(int value, double scale) { return Math.max(0, Math.min(255, (int) Math.round(value * scale))); }

    /**
     * Numbered resource found during probing, before decoding.
     */
    private record VariantResource(int suffix, ResourceLocation location, Resource resource) {}
    /**
     * Decoded variant whose image is open and owned by whoever holds this record.
     */
    private record LoadedVariant(int suffix, ResourceLocation location, Resource resource, NativeImage image) {}
}
