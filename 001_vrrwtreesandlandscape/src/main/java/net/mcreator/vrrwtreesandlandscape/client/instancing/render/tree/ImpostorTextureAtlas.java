/*
 * Builds one mipmapped GPU texture holding cropped tree impostor views, and answers UV lookups
 * into it. `buildIfNeeded` is polled until it succeeds. It follows the locked tree mode (1 means
 * Bezier, anything else OBJ) and waits for the matching generator to finish writing its
 * per-variant PNGs. Then `collectImposterImages` crops views 0 and 2 out of each PNG,
 * `packAndRegisterAtlas` shelf-packs the crops into a power-of-two texture and publishes
 * `regions`, and `getRegion` resolves string keys against that snapshot. Retry, backoff and pause
 * state is shared static state, and `cleanup` resets all of it.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL30C;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Packs cropped impostor views of the generated source atlases into one
 * mipmapped client texture.
 */
public final class ImpostorTextureAtlas {
    private static final Logger LOGGER = LoggerFactory.getLogger("ImpostorTextureAtlas");
    /**
     * Pixels of edge-clamped, zero-alpha border around every crop in the packed atlas, so
     * filtering and lower mip levels near a crop edge read its own edge colour rather than a
     * neighbouring crop.
     */
    private static final int ATLAS_PADDING = 4;
    /**
     * Margin handed to `centeredUnion` and also the radius used by `dilateTransparentRgb`.
     */
    private static final int CROP_SAFETY = 2;
    /**
     * Only these two views are extracted: view 0 comes from the left half of a source PNG and view
     * 2 from the right half.
     */
    private static final int[] CROSS_VIEWS = {0, 2};
    /**
     * Poll interval while the source generator has not finished: 250 ms.
     */
    private static final long INCOMPLETE_RETRY_NANOS = 250_000_000L;
    /**
     * Base delay after a failed build: 1 s, shifted left by up to two bits in
     * `handleBuildFailure`.
     */
    private static final long ERROR_RETRY_NANOS = 1_000_000_000L;
    /**
     * Reaching this many consecutive failures pauses building until `cleanup` runs or the locked
     * mode changes.
     */
    private static final int MAX_BUILD_ATTEMPTS = 3;

    private static final String[] OBJ_TYPES = {
            "oak", "birch", "spruce", "jungle", "dark_oak", "acacia",
    };
    private static final String[] BEZIER_TYPES = {
            "oak", "birch", "spruce", "jungle", "dark_oak", "acacia", "cherry", "mangrove",
    };

    /**
     * Fallback type tried by `getRegion` when a type has no region of its own, e.g. "cherry" falls
     * back to "oak" crops.
     */
    private static final Map<String, String> ALIAS_KEYS = Map.of(
            "cherry", "oak",
            "mangrove", "jungle");

    /**
     * Set only after the texture is registered and its mip chain verified; null until then and
     * after `cleanup`.
     */
    private static ResourceLocation atlasTextureLocation;
    private static DynamicTexture atlasDynamicTexture;
    /**
     * Immutable snapshot that is replaced as a whole, so a caller holding the old reference still
     * sees a consistent map.
     */
    private static volatile Map<String, AtlasRegion> regions = Map.of();
    private static volatile boolean built = false;
    /**
     * 0 for OBJ, 1 for Bezier, -1 while nothing is built.
     */
    private static volatile int builtMode = -1;
    private static boolean loggedIncomplete = false;
    private static boolean loggedTerminalFailure = false;
    /**
     * `Long.MAX_VALUE` here means paused: no later `nanoTime` reading passes the check in
     * `buildIfNeeded`.
     */
    private static long nextBuildAttemptNanos = 0L;
    private static int buildAttempts = 0;
    /**
     * Mode the retry counters belong to; when the requested mode differs, the counters restart.
     */
    private static int attemptedMode = -1;

    /**
     * `u0`/`v0` are the top-left UV of the crop itself, inside its padding. `scaleU`/`scaleV` are
     * the crop size as fractions of the atlas. `aspectRatio` is crop width over height. The
     * projection sizes are `pixelFraction` values of the crop against the locked impostor
     * resolution.
     */
    public record AtlasRegion(float u0, float v0,
                              float scaleU, float scaleV,
                              float aspectRatio,
                              float projectionWidth,
                              float projectionHeight) {}

    private record TypeVariant(String type, int variant) {}

    private ImpostorTextureAtlas() {}

    public static boolean isBuilt() {
        return built;
    }

    /**
     * Same as asking for view 0.
     */
    public static AtlasRegion getRegion(String typeVariantKey) {
        return getRegion(typeVariantKey, 0);
    }

    public static AtlasRegion getRegion(String typeVariantKey, int viewIndex) {
        // Once an atlas exists its own mode decides the key prefix, so lookups match the stored
        // regions even if the config now reports another mode.
        int mode = builtMode >= 0 ? builtMode : ClientConfig.getLockedTreeMode();
        return getRegion(typeVariantKey, viewIndex, mode == 0);
    }

    /**
     * Tries four keys in order: the exact variant, then variant 0 of the type, then the alias's
     * variant, then the alias's variant 0. It returns null if none is present, including before
     * any build. For example, "cherry_2" in Bezier mode, with no cherry crops, ends at
     * "bezier:oak_2_view0" or "bezier:oak_0_view0".
     */
    public static AtlasRegion getRegion(String typeVariantKey, int viewIndex, boolean objMode) {
        TypeVariant parsed = parseTypeVariant(typeVariantKey);
        Map<String, AtlasRegion> snapshot = regions;
        boolean bezierMode = !objMode;
        int variant = parsed.variant;
        // OBJ types have their own variant counts, so the variant wraps: "oak_5" with 3 OBJ
        // variants looks up variant 2. Bezier variants are not wrapped.
        if (objMode) {
            int variantCount = Math.max(1,
                    ObjImposterTextureGenerator.getVariantCount(parsed.type));
            variant = Math.floorMod(variant, variantCount);
        }
        AtlasRegion region = snapshot.get(
                regionKey(bezierMode, parsed.type, variant, viewIndex));
        if (region != null) return region;
        region = snapshot.get(regionKey(bezierMode, parsed.type, 0, viewIndex));
        if (region != null) return region;

        String alias = ALIAS_KEYS.get(parsed.type);
        if (alias == null) return null;
        region = snapshot.get(regionKey(bezierMode, alias, variant, viewIndex));
        return region != null ? region
                : snapshot.get(regionKey(bezierMode, alias, 0, viewIndex));
    }

    /**
     * Splits at the last underscore only when the suffix is all digits: "dark_oak_3" gives
     * ("dark_oak", 3), while "dark_oak" gives ("dark_oak", 0) because "oak" is not numeric.
     * `underscore > 0` rejects an empty type and the length test leaves "oak_" whole. A null key
     * becomes "oak".
     */
    private static TypeVariant parseTypeVariant(String key) {
        String normalized = key == null ? "oak" : key.toLowerCase();
        int underscore = normalized.lastIndexOf('_');
        if (underscore > 0 && underscore + 1 < normalized.length()) {
            String suffix = normalized.substring(underscore + 1);
            if (suffix.chars().allMatch(Character::isDigit)) {
                try {
                    return new TypeVariant(
                            normalized.substring(0, underscore),
                            Integer.parseInt(suffix));
                } catch (NumberFormatException ignored) {
                    // Keep the complete key as an exact string.
                }
            }
        }
        return new TypeVariant(normalized, 0);
    }

    /**
     * Used both to store crops and to look them up, so both sides always agree: (true, "oak", 1,
     * 2) gives "bezier:oak_1_view2". Negative variants map to 0.
     */
    private static String regionKey(boolean bezierMode, String type, int variant, int view) {
        return (bezierMode ? "bezier:" : "obj:") + type.toLowerCase()
                + "_" + Math.max(0, variant) + "_view" + view;
    }

    public static ResourceLocation getAtlasTexture() {
        return atlasTextureLocation;
    }

    public static int getAtlasTextureId() {
        // 0 means no texture has been built.
        return atlasDynamicTexture != null ? atlasDynamicTexture.getId() : 0;
    }

    /**
     * Gating order: return if already built, reset retry state on a mode change, honour the
     * backoff deadline, start the generator, and wait until its output is complete. Only then are
     * images read and packed.
     */
    public static void buildIfNeeded() {
        if (built) return;
        int requestedMode = ClientConfig.getLockedTreeMode();
        if (attemptedMode != requestedMode) {
            attemptedMode = requestedMode;
            buildAttempts = 0;
            nextBuildAttemptNanos = 0L;
            loggedIncomplete = false;
            loggedTerminalFailure = false;
        }
        long now = System.nanoTime();
        if (now < nextBuildAttemptNanos) return;

        // Any mode value other than 1 is treated as OBJ.
        boolean bezierMode = requestedMode == 1;
        if (bezierMode) {
            if (!ImposterTextureGenerator.isInitialized()) {
                ImposterTextureGenerator.initialize();
            }
        } else {
            if (!ObjImposterTextureGenerator.isInitialized()) {
                ObjImposterTextureGenerator.initialize();
            }
        }

        boolean generationComplete = bezierMode
                ? ImposterTextureGenerator.isGenerated()
                : ObjImposterTextureGenerator.isGenerated();
        // An unfinished but still-running generator is polled again in 250 ms. A terminally failed
        // one pauses the build without consuming any of the three attempts.
        if (!generationComplete) {
            boolean generatorFailed = bezierMode
                    ? ImposterTextureGenerator.isTerminalFailure()
                    : ObjImposterTextureGenerator.isTerminalFailure();
            if (generatorFailed) {
                nextBuildAttemptNanos = Long.MAX_VALUE;
                if (!loggedTerminalFailure) {
                    loggedTerminalFailure = true;
                    LOGGER.error("[ImpostorTextureAtlas] Source generation failed terminally; atlas build is paused until resource reload/reset");
                }
            } else {
                nextBuildAttemptNanos = now + INCOMPLETE_RETRY_NANOS;
                if (!loggedIncomplete) {
                    loggedIncomplete = true;
                    LOGGER.info("[ImpostorTextureAtlas] Waiting for the source atlas producer");
                }
            }
            return;
        }
        loggedIncomplete = false;

        // Insertion order fixes the packing order: type, then variant, then view.
        Map<String, NativeImage> images = new LinkedHashMap<>();
        try {
            if (!collectImposterImages(images, bezierMode)) {
                handleBuildFailure("expected variant/view image set is incomplete", null);
                return;
            }

            // Counters are reset only after a full success.
            packAndRegisterAtlas(images, bezierMode);
            nextBuildAttemptNanos = 0L;
            buildAttempts = 0;
            loggedIncomplete = false;
            loggedTerminalFailure = false;
            LOGGER.info("[ImpostorTextureAtlas] Atlas ready with {} variant/view regions",
                    regions.size());
        } catch (Exception e) {
            handleBuildFailure("atlas construction failed", e);
        } finally {
            // Runs on success and failure alike; the atlas holds copies of these pixels, so the
            // crops are no longer needed.
            closeImages(images);
        }
    }

    /**
     * The first failure waits 1 s and the second waits 2 s. The third reaches `MAX_BUILD_ATTEMPTS`
     * and pauses. Passing `failure` as the last logger argument makes SLF4J print its stack trace.
     */
    private static void handleBuildFailure(String reason, Exception failure) {
        buildAttempts++;
        if (buildAttempts >= MAX_BUILD_ATTEMPTS) {
            nextBuildAttemptNanos = Long.MAX_VALUE;
            loggedTerminalFailure = true;
            if (failure == null) {
                LOGGER.error(
                        "[ImpostorTextureAtlas] {} after {}/{} attempts; paused until resource reload/reset",
                        reason, buildAttempts, MAX_BUILD_ATTEMPTS);
            } else {
                LOGGER.error(
                        "[ImpostorTextureAtlas] {} after {}/{} attempts; paused until resource reload/reset",
                        reason, buildAttempts, MAX_BUILD_ATTEMPTS, failure);
            }
            return;
        }
        // Exponential backoff, capped at four times the base delay.
        int shift = Math.max(0, Math.min(2, buildAttempts - 1));
        nextBuildAttemptNanos =
                System.nanoTime() + (ERROR_RETRY_NANOS << shift);
        if (failure == null) {
            LOGGER.warn(
                    "[ImpostorTextureAtlas] {} (attempt {}/{}); retrying with backoff",
                    reason, buildAttempts, MAX_BUILD_ATTEMPTS);
        } else {
            LOGGER.warn(
                    "[ImpostorTextureAtlas] {} (attempt {}/{}); retrying with backoff",
                    reason, buildAttempts, MAX_BUILD_ATTEMPTS, failure);
        }
    }

    /**
     * Each source PNG must be exactly two cells wide and one cell high; at resolution 128 that is
     * 256×128. Missing, mismatched, unreadable or fully transparent inputs mark the set
     * incomplete, but the loop carries on. Crops already placed in `out` are still closed by the
     * caller.
     */
    private static boolean collectImposterImages(Map<String, NativeImage> out, boolean bezierMode) {
        int viewCellSize = ClientConfig.getLockedTreeImpostorResolution();
        int sourceAtlasWidth = viewCellSize * 2;
        int sourceAtlasHeight = viewCellSize;

        int bezierVariants = 1;
        String[] treeTypes;
        if (bezierMode) {
            if (!ImposterTextureGenerator.isInitialized()) {
                ImposterTextureGenerator.initialize();
            }
            if (ImposterTextureGenerator.getOutputDir() == null) {
                return false;
            }
            treeTypes = BEZIER_TYPES;
            // Bezier variant count is one shared value for all types, while OBJ counts are looked
            // up per type.
            bezierVariants = Math.max(1, TreeVariantRegistry.getVariantsPerType());
        } else {
            if (!ObjImposterTextureGenerator.isInitialized()) {
                ObjImposterTextureGenerator.initialize();
            }
            if (ObjImposterTextureGenerator.getOutputDir() == null) {
                return false;
            }
            treeTypes = OBJ_TYPES;
        }

        boolean complete = true;
        for (String type : treeTypes) {
            int variantCount = bezierMode ? bezierVariants
                    : Math.max(1, ObjImposterTextureGenerator.getVariantCount(type));
            for (int variant = 0; variant < variantCount; variant++) {
                Path png = bezierMode
                        ? ImposterTextureGenerator.getAtlasPath(type, variant)
                        : ObjImposterTextureGenerator.getAtlasPath(type, variant);
                if (!Files.exists(png)) {
                    complete = false;
                    continue;
                }
                // The full grid is closed by the try-with-resources block; the cropped images are
                // separate objects owned by `out`.
                try (InputStream input = Files.newInputStream(png);
                     NativeImage fullGrid = NativeImage.read(input)) {
                    if (fullGrid.getWidth() != sourceAtlasWidth
                            || fullGrid.getHeight() != sourceAtlasHeight) {
                        complete = false;
                        continue;
                    }
                    for (int view : CROSS_VIEWS) {
                        ImpostorProjection.CropBounds visible =
                                findVisibleBounds(fullGrid, view, viewCellSize);
                        ImpostorProjection.CropBounds centeredCrop =
                                ImpostorProjection.centeredUnion(
                                        viewCellSize, CROP_SAFETY, visible);
                        NativeImage cropped = extractView(
                                fullGrid, view, viewCellSize, centeredCrop);
                        // `extractView` gives null when the visible bounds were null or the crop
                        // reaches outside the cell.
                        if (cropped == null) {
                            complete = false;
                        } else {
                            out.put(regionKey(bezierMode, type, variant, view), cropped);
                        }
                    }
                } catch (Exception e) {
                    complete = false;
                    LOGGER.debug("[ImpostorTextureAtlas] Could not read {}: {}",
                            png, e.getMessage());
                }
            }

            // Every variant of the type must provide every view.
            for (int variant = 0; variant < variantCount; variant++) {
                for (int view : CROSS_VIEWS) {
                    if (!out.containsKey(regionKey(bezierMode, type, variant, view))) {
                        complete = false;
                    }
                }
            }
        }

        return complete;
    }

    /**
     * Scans one cell for pixels whose alpha exceeds 8 and returns their inclusive bounding box in
     * cell-local coordinates. For example, a trunk covering cell columns 60–67 and rows 10–127
     * gives (60, 10, 67, 127). It returns null for views other than 0 and 2, for a wrongly sized
     * grid, or when no pixel passes.
     */
    private static ImpostorProjection.CropBounds findVisibleBounds(
            NativeImage fullGrid, int viewIndex, int viewCellSize) {
        int slot = viewIndex == 0 ? 0 : viewIndex == 2 ? 1 : -1;
        if (slot < 0
                || fullGrid.getWidth() != viewCellSize * 2
                || fullGrid.getHeight() != viewCellSize) {
            return null;
        }
        int sourceX = slot * viewCellSize;
        int sourceY = 0;
        int viewW = Math.min(viewCellSize, fullGrid.getWidth() - sourceX);
        int viewH = Math.min(viewCellSize, fullGrid.getHeight() - sourceY);
        if (viewW <= 0 || viewH <= 0) return null;

        int minX = viewW;
        int minY = viewH;
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < viewH; y++) {
            for (int x = 0; x < viewW; x++) {
                int alpha = (fullGrid.getPixelRGBA(sourceX + x, sourceY + y) >>> 24) & 0xFF;
                if (alpha > 8) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        // With no qualifying pixel the minima keep their start values and the maxima stay -1.
        if (maxX < minX || maxY < minY) return null;
        return new ImpostorProjection.CropBounds(minX, minY, maxX, maxY);
    }

    /**
     * Copies the cropped rectangle out of the chosen half of the grid, then bleeds edge colours
     * into its transparent pixels.
     */
    private static NativeImage extractView(NativeImage fullGrid, int viewIndex,
                                           int viewCellSize,
                                           ImpostorProjection.CropBounds crop) {
        int slot = viewIndex == 0 ? 0 : viewIndex == 2 ? 1 : -1;
        if (slot < 0 || crop == null) {
            return null;
        }
        if (fullGrid.getWidth() != viewCellSize * 2
                || fullGrid.getHeight() != viewCellSize
                || crop.maxX() >= viewCellSize
                || crop.maxY() >= viewCellSize) {
            return null;
        }
        int sourceX = slot * viewCellSize;
        NativeImage cropped = new NativeImage(crop.width(), crop.height(), true);
        for (int y = 0; y < cropped.getHeight(); y++) {
            for (int x = 0; x < cropped.getWidth(); x++) {
                cropped.setPixelRGBA(x, y,
                        fullGrid.getPixelRGBA(sourceX + crop.minX() + x, crop.minY() + y));
            }
        }
        dilateTransparentRgb(cropped, CROP_SAFETY);
        return cropped;
    }

    /**
     * Each pixel with alpha exactly 0 takes the RGB of the closest pixel within a square of
     * `radius` whose alpha exceeds 16. Closeness is by squared distance, and the pixel keeps alpha
     * 0. This stops filtering along the silhouette from blending in the colour that fully
     * transparent pixels carry. With radius 2, a pixel one step right of a leaf (distance 1) takes
     * that leaf's colour over a diagonal one (distance 2).
     */
    private static void dilateTransparentRgb(NativeImage image, int radius) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Reads come from this copy, so colours written in this pass never spread further than
        // `radius`.
        int[] source = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                source[y * width + x] = image.getPixelRGBA(x, y);
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int current = source[y * width + x];
                if (((current >>> 24) & 0xFF) != 0) continue;
                int best = 0;
                int bestDistance = Integer.MAX_VALUE;
                for (int oy = -radius; oy <= radius; oy++) {
                    int sy = y + oy;
                    if (sy < 0 || sy >= height) continue;
                    for (int ox = -radius; ox <= radius; ox++) {
                        int sx = x + ox;
                        if (sx < 0 || sx >= width) continue;
                        int distance = ox * ox + oy * oy;
                        // Strict comparison means the first candidate in scan order wins ties.
                        if (distance == 0 || distance >= bestDistance) continue;
                        int candidate = source[sy * width + sx];
                        if (((candidate >>> 24) & 0xFF) > 16) {
                            best = candidate;
                            bestDistance = distance;
                        }
                    }
                }
                if (bestDistance != Integer.MAX_VALUE) {
                    image.setPixelRGBA(x, y, best & 0x00FFFFFF);
                }
            }
        }
    }

    /**
     * Atlas width is the next power of two at or above both the widest padded crop and the square
     * root of the total padded area. For example, 24 crops of 100×120 pad to 108×128, giving area
     * 331776 and a square root of 576, so the width is 1024. Nine crops fit per shelf, so three
     * shelves of 128 give height 384, rounded up to 512.
     */
    private static void packAndRegisterAtlas(Map<String, NativeImage> images, boolean bezierMode) {
        int maxPaddedWidth = 1;
        long paddedArea = 0L;
        for (NativeImage image : images.values()) {
            int paddedW = image.getWidth() + ATLAS_PADDING * 2;
            int paddedH = image.getHeight() + ATLAS_PADDING * 2;
            maxPaddedWidth = Math.max(maxPaddedWidth, paddedW);
            paddedArea += (long) paddedW * paddedH;
        }

        int atlasW = nextPowerOfTwo(Math.max(maxPaddedWidth,
                (int) Math.ceil(Math.sqrt(paddedArea))));
        Map<String, int[]> placements = new LinkedHashMap<>();
        int cursorX = 0;
        int cursorY = 0;
        int shelfHeight = 0;
        for (var entry : images.entrySet()) {
            NativeImage image = entry.getValue();
            int paddedW = image.getWidth() + ATLAS_PADDING * 2;
            int paddedH = image.getHeight() + ATLAS_PADDING * 2;
            // A new shelf starts only when the current one already holds something, so a crop
            // never leaves an empty shelf behind.
            if (cursorX > 0 && cursorX + paddedW > atlasW) {
                cursorX = 0;
                cursorY += shelfHeight;
                shelfHeight = 0;
            }
            // The stored position is the crop's own top-left corner, inside its padding.
            placements.put(entry.getKey(),
                    new int[]{cursorX + ATLAS_PADDING, cursorY + ATLAS_PADDING});
            cursorX += paddedW;
            shelfHeight = Math.max(shelfHeight, paddedH);
        }
        int atlasH = nextPowerOfTwo(Math.max(1, cursorY + shelfHeight));
        LOGGER.info(
                "[ImpostorTextureAtlas] Shelf-packing {} aligned variable crops into {}x{}",
                images.size(), atlasW, atlasH);

        // Ownership of `atlas` moves on: `DynamicTexture` wraps it and then the texture manager
        // holds that texture. The catch block frees whichever object owns it at the moment of
        // failure.
        NativeImage atlas = new NativeImage(atlasW, atlasH, true);
        Map<String, AtlasRegion> builtRegions = new LinkedHashMap<>();
        DynamicTexture candidateTexture = null;
        ResourceLocation candidateLocation = ResourceLocation.fromNamespaceAndPath(
                "vrrw_trees_and_landscape",
                "dynamic/impostor_texture_atlas");
        boolean registered = false;
        try {
            // Projection sizes are measured against the full cell size, not against the atlas.
            int projectionFrameSize = ClientConfig.getLockedTreeImpostorResolution();
            for (var entry : images.entrySet()) {
                NativeImage image = entry.getValue();
                int[] placement = placements.get(entry.getKey());
                int cellPx = placement[0];
                int cellPy = placement[1];
                copyWithPadding(atlas, image, cellPx, cellPy, ATLAS_PADDING);
                builtRegions.put(entry.getKey(), new AtlasRegion(
                        (float) cellPx / atlasW,
                        (float) cellPy / atlasH,
                        (float) image.getWidth() / atlasW,
                        (float) image.getHeight() / atlasH,
                        (float) image.getWidth() / Math.max(1, image.getHeight()),
                        ImpostorProjection.pixelFraction(
                                image.getWidth(), projectionFrameSize),
                        ImpostorProjection.pixelFraction(
                                image.getHeight(), projectionFrameSize)));
            }

            candidateTexture = new DynamicTexture(atlas);
            Minecraft.getInstance().getTextureManager()
                    .register(candidateLocation, candidateTexture);
            registered = true;
            // Limits the chain to levels 0–2, generates them, and checks that levels 1 and 2
            // report a positive width. Otherwise it throws so the failure path releases the
            // texture.
            candidateTexture.bind();
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D,
                    GL12C.GL_TEXTURE_MAX_LEVEL, 2);
            GL30C.glGenerateMipmap(GL11C.GL_TEXTURE_2D);
            int mip1Width = GL11C.glGetTexLevelParameteri(
                    GL11C.GL_TEXTURE_2D, 1, GL11C.GL_TEXTURE_WIDTH);
            int mip2Width = GL11C.glGetTexLevelParameteri(
                    GL11C.GL_TEXTURE_2D, 2, GL11C.GL_TEXTURE_WIDTH);
            if (mip1Width <= 0 || mip2Width <= 0) {
                throw new IllegalStateException(
                        "Impostor atlas mip generation failed: level1="
                                + mip1Width + ", level2=" + mip2Width);
            }
            candidateTexture.setFilter(true, true);
            LOGGER.info("Impostor atlas mip chain verified: level1={}px, level2={}px",
                    mip1Width, mip2Width);

            // Published only after everything above succeeded. `built` is written last, so once it
            // reads true the regions and mode are already set.
            atlasDynamicTexture = candidateTexture;
            atlasTextureLocation = candidateLocation;
            regions = Map.copyOf(builtRegions);
            builtMode = bezierMode ? 1 : 0;
            built = true;
        } catch (RuntimeException | Error e) {
            if (registered) {
                Minecraft.getInstance().getTextureManager()
                        .release(candidateLocation);
            } else if (candidateTexture != null) {
                candidateTexture.close();
            } else {
                atlas.close();
            }
            throw e;
        }
    }

    /**
     * Fills a border of `padding` pixels around the copy by clamping to the nearest edge pixel and
     * zeroing its alpha. With padding 4, atlas column `innerX - 4` gets source column 0's RGB at
     * alpha 0.
     */
    private static void copyWithPadding(NativeImage atlas, NativeImage source,
                                        int innerX, int innerY, int padding) {
        for (int y = -padding; y < source.getHeight() + padding; y++) {
            int sourceY = Math.max(0, Math.min(source.getHeight() - 1, y));
            for (int x = -padding; x < source.getWidth() + padding; x++) {
                int sourceX = Math.max(0, Math.min(source.getWidth() - 1, x));
                int pixel = source.getPixelRGBA(sourceX, sourceY);
                if (x < 0 || y < 0 || x >= source.getWidth() || y >= source.getHeight()) {
                    pixel &= 0x00FFFFFF;
                }
                atlas.setPixelRGBA(innerX + x, innerY + y, pixel);
            }
        }
    }

    /**
     * Close failures are ignored so one bad image does not stop the others from being freed; the
     * map is then emptied.
     */
    private static void closeImages(Map<String, NativeImage> images) {
        for (NativeImage image : images.values()) {
            try {
                image.close();
            } catch (Exception ignored) {
            }
        }
        images.clear();
    }

    /**
     * 576 gives 1024, and values of 1 or below give 1.
     */
    private static int nextPowerOfTwo(int value) {
        int result = 1;
        while (result < value) result <<= 1;
        return result;
    }

    /**
     * Releases the registered texture and resets every piece of build, retry and pause state, so
     * the next `buildIfNeeded` starts from scratch even after a terminal pause. It also clears the
     * impostor bounds caches in `TreeGhostChunkBuilder`.
     */
    public static void cleanup() {
        built = false;
        builtMode = -1;
        regions = Map.of();
        if (atlasTextureLocation != null) {
            try {
                Minecraft.getInstance().getTextureManager().release(atlasTextureLocation);
            } catch (Throwable ignored) {
            }
            atlasTextureLocation = null;
        }
        atlasDynamicTexture = null;
        loggedIncomplete = false;
        loggedTerminalFailure = false;
        nextBuildAttemptNanos = 0L;
        buildAttempts = 0;
        attemptedMode = -1;
        TreeGhostChunkBuilder.clearImpostorBoundsCaches();
    }

    public static int getRegionCount() {
        return regions.size();
    }
}
