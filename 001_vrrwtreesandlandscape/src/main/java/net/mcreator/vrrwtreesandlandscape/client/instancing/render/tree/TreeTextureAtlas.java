/*
 * Builds a single GPU texture atlas from the material textures of the tree meshes for six fixed
 * wood types, and gives each texture a UV region inside it. buildIfNeeded collects the texture
 * locations from ObjTreeMeshCache and loads and shrinks each PNG, using a one-pixel fallback when
 * a texture is missing, too large or unreadable. It then packs them into a padded power-of-two
 * grid and registers the result as a mipmapped DynamicTexture. Only after all of that succeeds
 * does it swap the published location, texture and region map. A source epoch ties the published
 * atlas to the resources it came from: reset and cleanup advance or settle it, and isBuilt is true
 * only for an atlas matching the current epoch or one kept after retries ran out.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ObjMesh;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL30C;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tree texture atlas system - packs multiple wood textures into a single atlas.
 */
public class TreeTextureAtlas {
    private static final Logger LOGGER = LoggerFactory.getLogger("TreeTextureAtlas");

    // Texture region in atlas (UV coordinates)
    public record AtlasRegion(float u0, float v0, float scaleU, float scaleV) {}

    /**
     * A packed and registered atlas that is not yet visible to readers; buildIfNeeded either swaps
     * its parts into the static fields or passes it to releaseCandidate so the registered texture
     * is freed.
     */
    private record AtlasCandidate(
            ResourceLocation location,
            DynamicTexture texture,
            Map<ResourceLocation, AtlasRegion> regions) {}

    /**
     * Texture-manager location of the published atlas; null until the first successful build.
     */
    private static volatile ResourceLocation atlasTextureLocation;
    private static volatile DynamicTexture atlasDynamicTexture;
    /**
     * Replaced as a whole by an immutable map on each publish, so lock-free readers see either the
     * old or the new set of regions; empty before the first build, so getRegion returns null.
     */
    private static volatile Map<ResourceLocation, AtlasRegion> regions = Map.of();
    /**
     * Stays true once any atlas was published, even after the epoch moves on, so a failed rebuild
     * can keep serving the previous atlas.
     */
    private static volatile boolean built = false;
    /**
     * Incremented by beginNewSourceEpochLocked; a build counts as current only when
     * builtSourceEpoch equals this value.
     */
    private static volatile long sourceEpoch = 0L;
    /**
     * Starts at -1 so no epoch matches before the first build.
     */
    private static volatile long builtSourceEpoch = -1L;
    /**
     * Set to the current epoch when retries are exhausted while an older atlas exists, letting
     * isBuilt report true for that stale atlas; -1 otherwise.
     */
    private static volatile long terminalFallbackEpoch = -1L;

    /**
     * Guards the non-volatile fields below and every epoch change.
     */
    private static final Object BUILD_LOCK = new Object();
    /**
     * buildIfNeeded holds BUILD_LOCK for the whole build, so other threads never see this true; it
     * only turns away a reentrant call on the thread that holds the lock.
     */
    private static boolean building = false;

    /**
     * Epoch the retry counters belong to; when sourceEpoch differs, the counters are reset before
     * the next attempt.
     */
    private static long attemptedSourceEpoch = -1L;
    /**
     * 0 means build now, Long.MAX_VALUE means paused until the epoch changes, and any other value
     * is a System.nanoTime deadline.
     */
    private static long nextBuildAttemptNanos = 0L;
    private static int buildAttempts = 0;
    private static boolean loggedTerminalFailure = false;
    private static boolean reloadInvalidatedByCleanup = false;
    /**
     * Incremented on every packing attempt so each candidate registers under its own name and
     * never overwrites the location still in use.
     */
    private static long buildAttemptCounter = 0L;

    /**
     * One second base delay, doubled per failed attempt in handleBuildFailureLocked.
     */
    private static final long ERROR_RETRY_NANOS = 1_000_000_000L;
    private static final int MAX_BUILD_ATTEMPTS = 3;

    /**
     * Border in pixels around each texture, filled with clamped edge texels so filtering and mip
     * sampling near a region edge read the texture's own colors rather than its neighbor's.
     */
    private static final int ATLAS_PADDING = 4;
    /**
     * Upper bound on width and height read from the PNG header, checked before any pixel data is
     * decoded.
     */
    private static final int MAX_SOURCE_TEXTURE_SIZE = 4096;
    /**
     * Search radius in pixels used to give fully transparent texels the color of a nearby visible
     * texel.
     */
    private static final int RGB_DILATION_RADIUS = 2;

    /**
     * Clamps the configured per-texture size to 64..1024, with 256 as the default passed to the
     * config; for example 2048 becomes 1024 and 32 becomes 64.
     */
    private static int configuredTreeTextureSize() {
        return Math.max(64, Math.min(1024, ClientConfig.safeInt(ClientConfig.TREE_TEXTURE_RESOLUTION, 256)));
    }

    /**
     * Read once per texture during packing, so a change only affects atlases built afterwards.
     */
    private static boolean configuredFlipV() {
        return ClientConfig.safe(ClientConfig.TREE_TEXTURE_FLIP_V, false);
    }

    public static boolean isBuilt() {
        // Reads the epoch once so both comparisons use the same value even if another thread
        // advances it in between.
        long currentEpoch = sourceEpoch;
        return built && (builtSourceEpoch == currentEpoch || terminalFallbackEpoch == currentEpoch);
    }

    public static void reset() {
        Runnable invalidate = () -> {
            synchronized (BUILD_LOCK) {
                // cleanup already advanced the epoch, so the reset that follows only clears the
                // flag and the retry state instead of advancing a second time; any other reset
                // starts a new epoch.
                if (reloadInvalidatedByCleanup) {
                    reloadInvalidatedByCleanup = false;
                    clearRetryStateLocked(sourceEpoch);
                } else {
                    beginNewSourceEpochLocked();
                }
            }
        };
        // Runs the invalidation on the render thread, where the GL work of a build also happens,
        // and defers it there otherwise.
        if (RenderSystem.isOnRenderThread()) {
            invalidate.run();
        } else {
            RenderSystem.recordRenderCall(invalidate::run);
        }
    }

    public static AtlasRegion getRegion(ResourceLocation texture) {
        // Lock-free read of the volatile map; null for textures that are not in the atlas or
        // before the first build.
        return regions.get(texture);
    }

    public static ResourceLocation getAtlasTexture() {
        return atlasTextureLocation;
    }

    public static int getAtlasTextureId() {
        // 0 while no atlas texture exists.
        return atlasDynamicTexture != null ? atlasDynamicTexture.getId() : 0;
    }

    /**
     * Builds the atlas once per source epoch, retrying with backoff on failure. A failed
     * replacement keeps the previously published atlas.
     */
    public static void buildIfNeeded() {
        synchronized (BUILD_LOCK) {
            // Captured once so the success bookkeeping and the failure handler both refer to the
            // epoch this build started for.
            long targetEpoch = sourceEpoch;
            // Nothing to do when the current epoch is already built or a build is in progress on
            // this thread.
            if ((built && builtSourceEpoch == targetEpoch) || building) return;
            // A new epoch gets a fresh attempt budget and no pending backoff.
            if (attemptedSourceEpoch != targetEpoch) clearRetryStateLocked(targetEpoch);
            long now = System.nanoTime();
            // Skips while paused or before the backoff deadline; comparing by subtraction keeps
            // the test right across System.nanoTime wraparound.
            if (nextBuildAttemptNanos == Long.MAX_VALUE ||
                    (nextBuildAttemptNanos != 0L && now - nextBuildAttemptNanos < 0L)) return;

            building = true;
            // Insertion order follows the collection order, which fixes each texture's grid cell;
            // the decoded sources are always closed in the finally block because the atlas holds
            // its own copy of the pixels.
            Map<ResourceLocation, NativeImage> images = new LinkedHashMap<>();
            AtlasCandidate candidate = null;
            try {
                Set<ResourceLocation> allTextures = collectAllTreeTextures();
                // An empty texture set is treated as a failure, so it goes through the same retry
                // and backoff path.
                if (allTextures.isEmpty()) throw new IllegalStateException("No tree textures found");

                LOGGER.info("[TreeTextureAtlas] Found {} unique tree textures", allTextures.size());
                loadTextures(allTextures, images);
                if (images.isEmpty()) throw new IllegalStateException("Failed to load any tree textures");

                // The candidate is fully registered and mipmapped here but not yet published.
                candidate = packAndRegisterAtlas(images, ++buildAttemptCounter);
                // The old values are kept so they can be released only after the new atlas has
                // taken their place.
                ResourceLocation oldLocation = atlasTextureLocation;
                DynamicTexture oldTexture = atlasDynamicTexture;
                atlasTextureLocation = candidate.location();
                atlasDynamicTexture = candidate.texture();
                regions = candidate.regions();
                built = true;
                terminalFallbackEpoch = -1L;
                nextBuildAttemptNanos = 0L;
                buildAttempts = 0;
                loggedTerminalFailure = false;
                builtSourceEpoch = targetEpoch;
                // The render type is told about the new and old location before the old texture is
                // released.
                TreeStaticRenderType.onAtlasPublished(atlasTextureLocation, oldLocation);
                // Cleared so the catch block does not release the now-published texture if a later
                // step throws.
                candidate = null;

                // Each attempt has a unique name, so a differing location means the old registered
                // atlas can be released through the texture manager; a leftover texture with no
                // location is closed directly.
                if (oldLocation != null && !oldLocation.equals(atlasTextureLocation)) {
                    cleanupCandidateResources(oldLocation, oldTexture, null, true, null);
                } else if (oldLocation == null && oldTexture != null && oldTexture != atlasDynamicTexture) {
                    try {
                        oldTexture.close();
                    } catch (Throwable closeFailure) {
                        LOGGER.warn("[TreeTextureAtlas] Failed to close replaced atlas texture", closeFailure);
                    }
                }
                LOGGER.info("[TreeTextureAtlas] Atlas ready with {} texture regions", regions.size());
            } catch (Throwable failure) {
                // Frees an unpublished candidate and attaches any release failure to the original
                // error as suppressed.
                if (candidate != null) releaseCandidate(candidate, failure);
                // Non-Error failures end here after bookkeeping and logging; Errors are rethrown
                // below once the state is updated.
                handleBuildFailureLocked(targetEpoch, failure);
                if (failure instanceof Error error) throw error;
            } finally {
                // Closes every decoded source image whether the build succeeded or failed.
                for (NativeImage img : images.values()) {
                    try {
                        img.close();
                    } catch (Throwable closeFailure) {
                        LOGGER.warn("[TreeTextureAtlas] Failed to close source texture", closeFailure);
                    }
                }
                building = false;
            }
        }
    }

    private static void handleBuildFailureLocked(long targetEpoch, Throwable failure) {
        // A failure for an epoch that has been replaced does not count against the new epoch's
        // budget.
        if (targetEpoch != sourceEpoch) return;
        buildAttempts++;
        // Traced: the first failure waits 1000 ms, the second 2000 ms, and the third pauses
        // building until the epoch changes.
        if (buildAttempts >= MAX_BUILD_ATTEMPTS) {
            nextBuildAttemptNanos = Long.MAX_VALUE;
            // A pause keeps the old atlas reported as built only if one exists.
            terminalFallbackEpoch = built ? targetEpoch : -1L;
            // Logs the terminal failure once per epoch.
            if (!loggedTerminalFailure) {
                loggedTerminalFailure = true;
                if (built) {
                    LOGGER.error("[TreeTextureAtlas] Atlas replacement failed after {}/{} attempts; keeping the last complete atlas until resource reload/reset",
                            buildAttempts, MAX_BUILD_ATTEMPTS, failure);
                } else {
                    LOGGER.error("[TreeTextureAtlas] Initial atlas build failed after {}/{} attempts; paused until resource reload/reset",
                            buildAttempts, MAX_BUILD_ATTEMPTS, failure);
                }
            }
            return;
        }
        int shift = Math.max(0, Math.min(2, buildAttempts - 1));
        long delay = ERROR_RETRY_NANOS << shift;
        nextBuildAttemptNanos = System.nanoTime() + delay;
        LOGGER.warn("[TreeTextureAtlas] Atlas build failed (attempt {}/{}); retrying in {} ms",
                buildAttempts, MAX_BUILD_ATTEMPTS, delay / 1_000_000L, failure);
    }

    /**
     * Starts a new epoch with a cleared attempt budget, so the next buildIfNeeded call tries
     * immediately.
     */
    private static void beginNewSourceEpochLocked() {
        sourceEpoch++;
        clearRetryStateLocked(sourceEpoch);
    }

    private static void clearRetryStateLocked(long epoch) {
        attemptedSourceEpoch = epoch;
        nextBuildAttemptNanos = 0L;
        buildAttempts = 0;
        loggedTerminalFailure = false;
        terminalFallbackEpoch = -1L;
    }

    /**
     * Skips variants whose mesh fails to load; the LinkedHashSet removes textures shared between
     * meshes and keeps first-seen order.
     */
    private static Set<ResourceLocation> collectAllTreeTextures() {
        Set<ResourceLocation> textures = new LinkedHashSet<>();
        String[] woodTypes = {"oak", "birch", "spruce", "jungle", "dark_oak", "acacia"};
        for (String woodType : woodTypes) {
            int variants = ObjTreeMeshCache.getVariantCount(woodType);
            for (int v = 0; v < variants; v++) {
                ObjMesh mesh = ObjTreeMeshCache.getTreeMesh(woodType, v);
                if (mesh == null) {
                    LOGGER.warn("[TreeTextureAtlas] Failed to load mesh for {}_{}", woodType, v);
                    continue;
                }
                if (mesh.materialTextures != null && !mesh.materialTextures.isEmpty()) {
                    LOGGER.info("[TreeTextureAtlas] Mesh {}_{} provides {} textures: {}",
                            woodType, v, mesh.materialTextures.size(), mesh.materialTextures.values());
                    textures.addAll(mesh.materialTextures.values());
                } else {
                    LOGGER.warn("[TreeTextureAtlas] Mesh {}_{} has NO material textures (materialNames={})",
                            woodType, v, mesh.materialNames != null ? mesh.materialNames.size() : 0);
                }
            }
        }
        LOGGER.info("[TreeTextureAtlas] Total unique textures collected: {}", textures.size());
        return textures;
    }

    /**
     * Puts exactly one image in out for each location: the decoded and resized texture or a
     * fallback pixel, so packing never has a gap. The resource is opened twice, once to read the
     * header and once to decode.
     */
    private static void loadTextures(Set<ResourceLocation> textureLocs, Map<ResourceLocation, NativeImage> out) {
        ResourceManager rm = Minecraft.getInstance().getResourceManager();
        for (ResourceLocation loc : textureLocs) {
            try {
                Optional<Resource> opt = rm.getResource(loc);
                if (opt.isEmpty()) {
                    LOGGER.warn("[TreeTextureAtlas] Texture not found: {}; using neutral material fallback", loc);
                    out.put(loc, createFallbackPixel(loc));
                    continue;
                }
                // Read dimensions from PNG header (24 bytes) without decoding pixel data.
                // This prevents decompression bombs from consuming excessive heap memory.
                int[] dims;
                // The header stream is closed before the decoding stream is opened.
                try (InputStream headerStream = opt.get().open()) {
                    dims = readPngDimensions(headerStream);
                }
                if (dims == null) {
                    LOGGER.warn("[TreeTextureAtlas] Invalid PNG header for {}; using neutral material fallback", loc);
                    out.put(loc, createFallbackPixel(loc));
                    continue;
                }
                int srcW = dims[0];
                int srcH = dims[1];
                // Rejects, for example, an 8192x8192 header, and also widths or heights whose top
                // bit was set, which read as negative.
                if (srcW <= 0 || srcH <= 0 || srcW > MAX_SOURCE_TEXTURE_SIZE || srcH > MAX_SOURCE_TEXTURE_SIZE) {
                    LOGGER.warn("[TreeTextureAtlas] Texture {}x{} for {} exceeds safe decode bounds; using neutral material fallback", srcW, srcH, loc);
                    out.put(loc, createFallbackPixel(loc));
                    continue;
                }
                try (InputStream decodeStream = opt.get().open()) {
                    NativeImage img = NativeImage.read(decodeStream);
                    int decodedW = img.getWidth();
                    int decodedH = img.getHeight();
                    // downsampleToFitOwned takes ownership of img: it either returns it or closes
                    // it.
                    NativeImage atlasImage = downsampleToFitOwned(img, configuredTreeTextureSize());
                    // The flag frees atlasImage if it never reached the map.
                    boolean transferred = false;
                    try {
                        out.put(loc, atlasImage);
                        transferred = true;
                        LOGGER.debug("[TreeTextureAtlas] Loaded {}x{} -> {}x{}: {}",
                                decodedW, decodedH, atlasImage.getWidth(), atlasImage.getHeight(), loc);
                    } finally {
                        if (!transferred) atlasImage.close();
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("[TreeTextureAtlas] Failed to load texture {}; using neutral material fallback", loc, e);
                // If the texture was already stored before the exception, the replaced image is
                // closed so its native memory is not kept.
                NativeImage previous = out.put(loc, createFallbackPixel(loc));
                if (previous != null) previous.close();
            }
        }
    }

    /**
     * Reads width/height from a PNG input stream without decoding pixel data.
     * The IHDR chunk is always the first chunk in a PNG file per the specification.
     * Returns {width, height} or null on invalid/truncated data.
     */
    private static int[] readPngDimensions(InputStream is) {
        try {
            // readNBytes returns fewer than 24 bytes only at end of stream, which counts as a
            // truncated file.
            byte[] header = is.readNBytes(24);
            if (header.length < 24) return null;
            // Validate PNG signature: 0x89 P N G \r \n 0x1A \n
            if (header[0] != (byte) 0x89 || header[1] != 0x50 || header[2] != 0x4E || header[3] != 0x47 ||
                    header[4] != 0x0D || header[5] != 0x0A || header[6] != 0x1A || header[7] != 0x0A) {
                return null;
            }
            // Bytes 8-11: IHDR chunk data length
            // Bytes 12-15: IHDR chunk type (should be "IHDR")
            if (header[12] != 0x49 || header[13] != 0x48 || header[14] != 0x44 || header[15] != 0x52) {
                return null; // not IHDR
            }
            // Big-endian unsigned 32-bit values; for example bytes 00 00 01 00 give 256.
            int w = ((header[16] & 0xFF) << 24) | ((header[17] & 0xFF) << 16) |
                    ((header[18] & 0xFF) << 8) | (header[19] & 0xFF);
            int h = ((header[20] & 0xFF) << 24) | ((header[21] & 0xFF) << 16) |
                    ((header[22] & 0xFF) << 8) | (header[23] & 0xFF);
            return new int[]{w, h};
        } catch (Exception e) {
            return null;
        }
    }

    private static NativeImage createFallbackPixel(ResourceLocation location) {
        // A single opaque pixel, with one color for paths containing "leaf" and another for all
        // others.
        NativeImage img = new NativeImage(1, 1, true);
        String path = location.getPath().toLowerCase(Locale.ROOT);
        int abgr = path.contains("leaf") ? 0xFF3D844E : 0xFF345270;
        img.setPixelRGBA(0, 0, abgr);
        return img;
    }

    /**
     * Downsample a full source image to fit within {@code maxDimension} while keeping the
     * ENTIRE texture (never crops). Aspect ratio is preserved; source larger than the cap
     * is shrunk uniformly. Each target pixel averages overlapping source pixels with their
     * alpha coverage, so transparent texels never leak black into filtered edges. Closes
     * the input. Textures already within budget are dilated in place and returned.
     */
    private static NativeImage downsampleToFitOwned(NativeImage source, int maxDimension) {
        int sourceW = source.getWidth();
        int sourceH = source.getHeight();
        // Within budget, the image is dilated in place and the same object is returned; if that
        // fails it is closed so the caller owns nothing.
        if (sourceW <= maxDimension && sourceH <= maxDimension) {
            try {
                dilateTransparentRgb(source, RGB_DILATION_RADIUS);
                return source;
            } catch (RuntimeException | Error error) {
                source.close();
                throw error;
            }
        }

        // Uniform scale set by the longer side: 2048x1024 with a 256 cap gives scale 0.125 and
        // 256x128.
        double scale = Math.min((double) maxDimension / sourceW, (double) maxDimension / sourceH);
        // The floor of 1 keeps very thin images valid: 4096x1 at 256 would otherwise round to a
        // height of 0.
        int targetW = Math.max(1, (int) Math.round(sourceW * scale));
        int targetH = Math.max(1, (int) Math.round(sourceH * scale));

        NativeImage target = new NativeImage(targetW, targetH, true);
        try {
            for (int y = 0; y < targetH; y++) {
                // Each target row covers a fractional source span; with sourceH 1000 and targetH
                // 256, row 1 covers 3.90625..7.8125, so rows 3..7 are read, with row 3 weighted
                // 0.09375 and row 7 weighted 0.8125.
                double sourceY0 = (double) y * sourceH / targetH;
                double sourceY1 = (double) (y + 1) * sourceH / targetH;
                int minY = (int) Math.floor(sourceY0);
                // Clamped so the last span never reads past the final source row.
                int maxY = Math.min(sourceH - 1, (int) Math.ceil(sourceY1) - 1);
                for (int x = 0; x < targetW; x++) {
                    double sourceX0 = (double) x * sourceW / targetW;
                    double sourceX1 = (double) (x + 1) * sourceW / targetW;
                    int minX = (int) Math.floor(sourceX0);
                    int maxX = Math.min(sourceW - 1, (int) Math.ceil(sourceX1) - 1);

                    double coverage = 0.0;
                    double alphaCoverage = 0.0;
                    double red = 0.0;
                    double green = 0.0;
                    double blue = 0.0;
                    for (int sy = minY; sy <= maxY; sy++) {
                        // Overlap length of this source row with the span, which gives partial
                        // weights at both ends.
                        double weightY = Math.min(sourceY1, sy + 1.0) - Math.max(sourceY0, sy);
                        if (weightY <= 0.0) continue;
                        for (int sx = minX; sx <= maxX; sx++) {
                            double weightX = Math.min(sourceX1, sx + 1.0) - Math.max(sourceX0, sx);
                            double weight = weightX * weightY;
                            if (weight <= 0.0) continue;
                            int abgr = source.getPixelRGBA(sx, sy);
                            int alpha = (abgr >>> 24) & 0xFF;
                            // Color is weighted by alpha, so fully transparent texels add area but
                            // no color.
                            double alphaWeight = alpha * weight;
                            coverage += weight;
                            alphaCoverage += alphaWeight;
                            red += (abgr & 0xFF) * alphaWeight;
                            green += ((abgr >>> 8) & 0xFF) * alphaWeight;
                            blue += ((abgr >>> 16) & 0xFF) * alphaWeight;
                        }
                    }

                    // Alpha is the area average and RGB the alpha-weighted average: half
                    // transparent black and half opaque red give alpha 128 and red 255, not a
                    // darkened red.
                    int alpha = coverage > 0.0 ? Math.max(0, Math.min(255, (int) Math.round(alphaCoverage / coverage))) : 0;
                    int r = 0;
                    int g = 0;
                    int b = 0;
                    if (alphaCoverage > 0.0) {
                        r = Math.max(0, Math.min(255, (int) Math.round(red / alphaCoverage)));
                        g = Math.max(0, Math.min(255, (int) Math.round(green / alphaCoverage)));
                        b = Math.max(0, Math.min(255, (int) Math.round(blue / alphaCoverage)));
                    }
                    // Repacks in the same layout read by getPixelRGBA above, with alpha in the
                    // high byte and red in the low byte.
                    target.setPixelRGBA(x, y, (alpha << 24) | (b << 16) | (g << 8) | r);
                }
            }
            // Dilation runs after the resize so the new transparent edges also get neighbor
            // colors.
            dilateTransparentRgb(target, RGB_DILATION_RADIUS);
            LOGGER.info("[TreeTextureAtlas] Downsampled full texture {}x{} -> {}x{}",
                    sourceW, sourceH, targetW, targetH);
            return target;
        } catch (RuntimeException | Error error) {
            // The target is closed only on failure; the source is closed in every case by the
            // finally block.
            target.close();
            throw error;
        } finally {
            source.close();
        }
    }

    private static void dilateTransparentRgb(NativeImage image, int radius) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Reads come from this snapshot, so texels filled in this pass never feed other fills.
        // Each alpha-0 texel takes the RGB of the nearest texel within the radius whose alpha
        // exceeds 8; with radius 2 that is a 5x5 window without its center.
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
                        // Squared distance; the strict comparison keeps the first candidate found
                        // in scan order when distances tie.
                        if (distance == 0 || distance >= bestDistance) continue;
                        int candidate = source[sy * width + sx];
                        // Texels with alpha of 8 or less are not used as donors.
                        if (((candidate >>> 24) & 0xFF) > 8) {
                            best = candidate;
                            bestDistance = distance;
                        }
                    }
                }
                // Texels with no donor in range are left unchanged.
                if (bestDistance != Integer.MAX_VALUE) {
                    // Keep alpha transparent while removing black/white texels from filtering.
                    image.setPixelRGBA(x, y, best & 0x00FFFFFF);
                }
            }
        }
    }

    /**
     * Packs all textures into a registered candidate atlas without publishing it. The caller must
     * release the candidate if any later build stage fails.
     */
    private static AtlasCandidate packAndRegisterAtlas(Map<ResourceLocation, NativeImage> images, long attemptId) {
        // Calculate atlas layout (simple grid with padding)
        int maxW = 0, maxH = 0;
        // Every cell is sized for the largest image, so smaller textures leave unused space in
        // their cell.
        for (NativeImage img : images.values()) {
            maxW = Math.max(maxW, img.getWidth());
            maxH = Math.max(maxH, img.getHeight());
        }

        // Add padding to each texture cell
        int count = images.size();
        // Near-square grid: 7 textures give 3 columns and 3 rows; with 256x256 images each cell is
        // 264 pixels, so 792 rounds up to a 1024x1024 atlas.
        int cols = (int) Math.ceil(Math.sqrt(count));
        int rows = (int) Math.ceil((double) count / cols);
        int cellW = maxW + ATLAS_PADDING * 2;
        int cellH = maxH + ATLAS_PADDING * 2;
        int atlasW = nextPowerOfTwo(cols * cellW);
        int atlasH = nextPowerOfTwo(rows * cellH);

        LOGGER.info("[TreeTextureAtlas] Packing {} textures into {}x{} atlas (grid {}x{}, cell {}x{})",
                count, atlasW, atlasH, cols, rows, cellW, cellH);

        // Create atlas image
        Map<ResourceLocation, AtlasRegion> candidateRegions = new HashMap<>();
        // Unique per attempt, so a replacement atlas never collides with the published one.
        ResourceLocation candidateLocation =
                ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "dynamic/tree_texture_atlas_" + attemptId);
        NativeImage atlas = null;
        DynamicTexture candidateTexture = null;
        boolean registered = false;
        try {
            atlas = new NativeImage(atlasW, atlasH, true);

            int col = 0, row = 0;
            for (Map.Entry<ResourceLocation, NativeImage> entry : images.entrySet()) {
                ResourceLocation texLoc = entry.getKey();
                NativeImage img = entry.getValue();

                // Copy texture pixels into atlas
                int px = col * cellW + ATLAS_PADDING;
                // px and py mark the texture's top-left inside its cell, past the padding border.
                int py = row * cellH + ATLAS_PADDING;
                // Writes the texture plus a border of repeated edge texels into the cell.
                copyWithPadding(atlas, img, px, py, ATLAS_PADDING);

                // Calculate UV region
                boolean flipV = configuredFlipV();
                // Example: the second column with 264-pixel cells has px 268, so in a 1024 atlas
                // u0 is about 0.262 and scaleU is 0.25 for a 256-wide texture.
                float u0 = (float) px / atlasW;
                float scaleU = (float) img.getWidth() / atlasW;
                // When flipV=true, negate scaleV and set v0 to the bottom of the region
                // so meshV * scaleV + v0 traverses the region in reverse
                float v0 = flipV ? (float) (py + img.getHeight()) / atlasH : (float) py / atlasH;
                float scaleV = flipV ? -(float) img.getHeight() / atlasH : (float) img.getHeight() / atlasH;

                candidateRegions.put(texLoc, new AtlasRegion(u0, v0, scaleU, scaleV));

                // Fills the grid row by row.
                col++;
                if (col >= cols) {
                    col = 0;
                    row++;
                }
            }

            // The DynamicTexture now owns the pixel data, and clearing atlas keeps cleanup from
            // closing it a second time.
            candidateTexture = new DynamicTexture(atlas);
            atlas = null; // Ownership transferred before registration can publish the texture.
            Minecraft.getInstance().getTextureManager().register(candidateLocation, candidateTexture);
            // From here on the texture is freed through the texture manager rather than closed
            // directly.
            registered = true;
            candidateTexture.bind();
            // Limits the chain to mip levels 0..2 before generating them.
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 2);
            // Generate all required levels before the sampler can retrieve this texture.
            GL30C.glGenerateMipmap(GL11C.GL_TEXTURE_2D);
            // A width of 0 means the level does not exist, so the candidate is rejected before it
            // can be published.
            int mip1Width = GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 1, GL11C.GL_TEXTURE_WIDTH);
            int mip2Width = GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 2, GL11C.GL_TEXTURE_WIDTH);
            if (mip1Width <= 0 || mip2Width <= 0) {
                throw new IllegalStateException("Tree atlas mip generation failed: level1=" + mip1Width
                        + ", level2=" + mip2Width);
            }
            // Enables filtering with mipmaps only after the chain is known to exist.
            candidateTexture.setFilter(true, true);
            LOGGER.info("Tree atlas mip chain verified: level1={}px, level2={}px", mip1Width, mip2Width);
            // The immutable copy is what readers later share without locking.
            return new AtlasCandidate(candidateLocation, candidateTexture, Map.copyOf(candidateRegions));
        } catch (Throwable failure) {
            // Frees whatever this attempt created so far; checked throwables are wrapped so
            // callers only see unchecked ones.
            cleanupCandidateResources(candidateLocation, candidateTexture, atlas, registered, failure);
            if (failure instanceof RuntimeException runtime) throw runtime;
            if (failure instanceof Error error) throw error;
            throw new IllegalStateException(failure);
        }
    }

    private static void releaseCandidate(AtlasCandidate candidate, Throwable primaryFailure) {
        // A finished candidate is always registered, so it is released through the texture
        // manager.
        cleanupCandidateResources(candidate.location(), candidate.texture(), null, true, primaryFailure);
    }

    private static void cleanupCandidateResources(ResourceLocation location, DynamicTexture texture, NativeImage image,
            boolean registered, Throwable primaryFailure) {
        // Takes exactly one release path, depending on how far setup got: registered location,
        // created texture, or bare image. Secondary failures are attached to the primary one when
        // there is one, and logged otherwise.
        if (registered) {
            try {
                Minecraft.getInstance().getTextureManager().release(location);
            } catch (Throwable releaseFailure) {
                if (primaryFailure != null) primaryFailure.addSuppressed(releaseFailure);
                else LOGGER.warn("[TreeTextureAtlas] Failed to release candidate texture {}", location, releaseFailure);
            }
        } else if (texture != null) {
            try {
                texture.close();
            } catch (Throwable closeFailure) {
                if (primaryFailure != null) primaryFailure.addSuppressed(closeFailure);
                else LOGGER.warn("[TreeTextureAtlas] Failed to close candidate texture {}", location, closeFailure);
            }
        } else if (image != null) {
            try {
                image.close();
            } catch (Throwable closeFailure) {
                if (primaryFailure != null) primaryFailure.addSuppressed(closeFailure);
                else LOGGER.warn("[TreeTextureAtlas] Failed to close candidate atlas image", closeFailure);
            }
        }
    }

    private static void copyWithPadding(NativeImage atlas, NativeImage source, int innerX, int innerY, int padding) {
        // Coordinates are clamped into the source, so the border repeats edge pixels; a 256x256
        // source with padding 4 writes 264x264 pixels starting 4 pixels before innerX and innerY.
        for (int y = -padding; y < source.getHeight() + padding; y++) {
            int sourceY = Math.max(0, Math.min(source.getHeight() - 1, y));
            for (int x = -padding; x < source.getWidth() + padding; x++) {
                int sourceX = Math.max(0, Math.min(source.getWidth() - 1, x));
                atlas.setPixelRGBA(innerX + x, innerY + y, source.getPixelRGBA(sourceX, sourceY));
            }
        }
    }

    private static int nextPowerOfTwo(int value) {
        // Smallest power of two not below value: 792 gives 1024, and 1 or less gives 1.
        int result = 1;
        while (result < value) result <<= 1;
        return result;
    }

    /**
     * Invalidates the current atlas source and clears the static render type.
     */
    public static void cleanup() {
        synchronized (BUILD_LOCK) {
            // Advances the epoch at once and marks that the next reset should not advance it
            // again.
            beginNewSourceEpochLocked();
            reloadInvalidatedByCleanup = true;
        }
        // Cleared outside the lock, after the epoch change.
        TreeStaticRenderType.clear();
    }
}
