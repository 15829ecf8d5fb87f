/*
 * Builds a single-channel OpenGL texture atlas of relief masks derived from block sprite
 * luminance, one tile per material ID, and publishes it with a 256-entry table that maps material
 * IDs to 1-based tile indices. Render-thread callers use prepare or prepareForShaderApply, which
 * compare the config snapshot revision and a resource revision (bumped by the reload and stitch
 * hooks) with the last published pair and rebuild only when either differs. A build gathers
 * candidate sprites, turns each into a gated height mask at one shared power-of-two side, writes
 * every tile as a 3x3 block of copies, derives a mip chain and uploads it. The texture, layout and
 * mapping are then swapped in together as one Published record through a volatile field. Failed
 * builds pass through a per-revision retry gate with backoff and a cap, while an empty result is
 * published as a committed inert state.
 */
package net.mcreator.vrrwtreesandlandscape.client.parallax;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteTicker;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Block;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SurfaceNetReliefAtlas {
	private static final Logger LOGGER = LoggerFactory.getLogger("SurfaceNetReliefAtlas");
	/**
	 * Material IDs run 1..255 so each has a slot in a 256-entry byte table; ID 0 is never mapped.
	 */
	public static final int MAX_MATERIAL_ID = 255;
	/**
	 * Tile indices are stored as unsigned bytes with 0 meaning no tile, which allows at most 255
	 * tiles; both resolve loops stop at this count.
	 */
	public static final int MAX_TILES = 255;
	/**
	 * Each tile fills a cell of 3x3 copies of itself, and only the centre copy is addressed by the
	 * AtlasInfo coordinates.
	 */
	public static final int REPEAT_COPIES = 3;
	public static final String SAMPLER_NAME = "SurfaceNetReliefAtlas";
	public static final String INFO_UNIFORM_NAME = "uSurfaceNetReliefAtlasInfo";
	private static final int MIN_TILE_SIDE = 8;
	private static final int MAX_TILE_SIDE = 128;
	/**
	 * Radius of the wrapping box blur that estimates each pixel's local average; the window spans
	 * 9 pixels per axis.
	 */
	private static final int PERIODIC_BLUR_RADIUS = 4;
	/**
	 * Once this many builds fail for one resource revision, retries stop until the resource
	 * revision changes.
	 */
	private static final int MAX_FAILED_BUILDS_PER_RESOURCE_REVISION = 8;
	/**
	 * 5 MiB budget for all mip levels together, as computed by storageBytes; buildAtlas halves the
	 * tile side until the grid fits.
	 */
	public static final long MAX_R8_STORAGE_BYTES = 5L * 1024L * 1024L;
	/**
	 * Bumped by every reload and stitch hook; prepareInternal compares it with the revision it
	 * built against to detect stale results.
	 */
	private static final AtomicLong RESOURCE_REVISION = new AtomicLong(1L);
	/**
	 * Gives each published state, empty or built, a fresh mapping revision so consumers can tell
	 * when the material-to-tile table changed.
	 */
	private static final AtomicLong NEXT_MAPPING_REVISION = new AtomicLong();
	/**
	 * Block atlas captured at stitch time; null before a stitch and after clearForReload, in which
	 * case prepareInternal asks the model manager.
	 */
	private static volatile TextureAtlas stitchedBlockAtlas;
	/**
	 * While true, prepareInternal does no work and reports the last published state.
	 */
	private static volatile boolean reloadInProgress;
	/**
	 * Replaced as a whole record, so a reader that loads it once gets a texture, info and mapping
	 * that belong together.
	 */
	private static volatile Published published = Published.empty();
	/**
	 * Revision pair of the last committed publish, empty or built; the Long.MIN_VALUE start means
	 * the first prepare call normally builds.
	 */
	private static volatile long uploadedConfigRevision = Long.MIN_VALUE;
	private static volatile long uploadedResourceRevision = Long.MIN_VALUE;
	/**
	 * Retry gate state: revisions of the last failed attempt, the earliest time for another
	 * attempt, and the failure count for that resource revision.
	 */
	private static long failedConfigRevision = Long.MIN_VALUE;
	private static long failedResourceRevision = Long.MIN_VALUE;
	private static long nextRetryNanos;
	private static int failureCount;
	/**
	 * The bridge lookup runs at most once; a failed lookup stays cached as null.
	 */
	private static boolean materialBridgeLookupDone;
	private static Method materialIdForMethod;
	private static boolean missingBridgeLogged;
	private SurfaceNetReliefAtlas() {
	}
	/**
	 * Layout of the published atlas; the empty form has every dimension at 0, so ready() is false
	 * and every coordinate method returns 0.
	 */
	public record AtlasInfo(int widthPixels, int heightPixels, int gridColumns, int gridRows, int tileSidePixels,
			int tileCount, int mipLevels, long storageBytes, long configRevision, long resourceRevision,
			long mappingRevision) {
		private static AtlasInfo empty(long configRevision, long resourceRevision, long mappingRevision) {
			return new AtlasInfo(0, 0, 0, 0, 0, 0, 0, 0L, configRevision, resourceRevision, mappingRevision);
		}
		public boolean ready() {
			return widthPixels > 0 && heightPixels > 0 && gridColumns > 0 && gridRows > 0
					&& tileSidePixels > 0 && tileCount > 0;
		}
		public int maxMipLevel() {
			// An empty info has 0 mip levels, which yields 0 here rather than -1.
			return Math.max(0, mipLevels - 1);
		}
		// Each tile is stored as a 3x3 repeat; the centre copy is the one sampled.
		public float centerU0(int tileIndex) {
			// Tile indices are 1-based. Example with 2 columns and 2 rows: tile 3 has column 0 and
			// row 1, so U0 = 1/6, V0 = 4/6, and the centre copy spans one sixth of each axis.
			if (!contains(tileIndex)) return 0.0F;
			int column = (tileIndex - 1) % gridColumns;
			return (column * REPEAT_COPIES + 1.0F) / (gridColumns * REPEAT_COPIES);
		}
		public float centerV0(int tileIndex) {
			if (!contains(tileIndex)) return 0.0F;
			int row = (tileIndex - 1) / gridColumns;
			return (row * REPEAT_COPIES + 1.0F) / (gridRows * REPEAT_COPIES);
		}
		public float centerU1(int tileIndex) {
			if (!contains(tileIndex)) return 0.0F;
			return centerU0(tileIndex) + 1.0F / (gridColumns * REPEAT_COPIES);
		}
		public float centerV1(int tileIndex) {
			if (!contains(tileIndex)) return 0.0F;
			return centerV0(tileIndex) + 1.0F / (gridRows * REPEAT_COPIES);
		}
		/**
		 * Valid indices run 1..tileCount; 0 and anything past tileCount fail this check.
		 */
		private boolean contains(int tileIndex) { return ready() && tileIndex > 0 && tileIndex <= tileCount; }
	}
	/**
	 * Revision-tagged material-to-tile table; the constructor clones the array, so the mapping
	 * holds its own copy.
	 */
	public static final class MaterialTileMapping {
		private final long revision;
		private final byte[] tileByMaterialId;
		private MaterialTileMapping(long revision, byte[] tileByMaterialId) {
			this.revision = revision;
			this.tileByMaterialId = tileByMaterialId.clone();
		}
		public long revision() { return revision; }
		public int tileIndexForMaterialId(int materialId) {
			// Slot 0 and IDs above 255 report 0, meaning no tile.
			if (materialId <= 0 || materialId > MAX_MATERIAL_ID) return 0;
			return Byte.toUnsignedInt(tileByMaterialId[materialId]);
		}
		/**
		 * Encoded form: the byte at index materialId holds the unsigned tile index.
		 */
		public byte[] copyEncodedTileIndices() { return tileByMaterialId.clone(); }
	}
	/**
	 * The unit swapped into published; a textureId of 0 means no GL texture is owned.
	 */
	private record Published(int textureId, AtlasInfo info, byte[] tileByMaterialId) {
		private static Published empty() {
			// 256 zero bytes, so every material ID 0..255 is addressable and maps to no tile.
			return new Published(0, AtlasInfo.empty(Long.MIN_VALUE, Long.MIN_VALUE, 0L), new byte[256]);
		}
	}
	/**
	 * Caller-supplied pairing of a material ID with a sprite and the PBR type whose pattern
	 * settings gate it.
	 */
	public record Target(int materialId, TextureAtlasSprite sprite, PbrMetallicManager.PbrType type) {}
	/**
	 * Quantized Height-Gate settings; record equality detects sprites configured with conflicting
	 * values.
	 */
	private record GateProfile(float contrast, float bias, float maskLow, float maskHigh) {}
	private record ConfiguredTarget(Block block, GateProfile gate) {}
	/**
	 * Mutable per-sprite accumulator; ambiguous is set when another target names the same sprite
	 * with different gate settings or, on the supplied path, a different material ID.
	 */
	private static final class SpriteTarget {
		private final TextureAtlasSprite sprite;
		private final GateProfile gate;
		private final int materialId;
		private boolean ambiguous;
		private SpriteTarget(TextureAtlasSprite sprite, GateProfile gate, int materialId) {
			this.sprite = sprite;
			this.gate = gate;
			this.materialId = materialId;
		}
	}
	/**
	 * A sprite accepted for the atlas; its position in the candidate list decides its tile index.
	 */
	private record Candidate(ResourceLocation spriteId, TextureAtlasSprite sprite, int materialId, GateProfile gate) {}
	/**
	 * Grid size in tiles plus a power-of-two tile side; storageBytes is the mip-chain total from
	 * storageBytes().
	 */
	private record Grid(int columns, int rows, int tileSide, long storageBytes) {
		/**
		 * Level n divides the per-copy side by 2^n, never below 1; 3 columns at side 16 give
		 * widths 144, 72, 36, 18 and 9.
		 */
		int width(int level) { return columns * REPEAT_COPIES * Math.max(1, tileSide >> level); }
		int height(int level) { return rows * REPEAT_COPIES * Math.max(1, tileSide >> level); }
		/**
		 * For a power-of-two side the trailing zero count is log2, so side 16 gives 5 levels
		 * ending at 1 pixel per copy.
		 */
		int mipLevels() { return Integer.numberOfTrailingZeros(tileSide) + 1; }
	}
	/**
	 * levels holds one tightly packed R8 image per mip level; tileByMaterialId uses the same
	 * 256-entry encoding as Published.
	 */
	private record AtlasBuild(byte[][] levels, Grid grid, int tileCount, byte[] tileByMaterialId) {}
	/**
	 * Drops the captured atlas, bumps the resource revision and resets the retry gate; builds stay
	 * blocked until onResourceReloadApplied.
	 */
	public static void onResourceReloadStart() { reloadInProgress = true; clearForReload(); }
	public static void clearForReload() {
		stitchedBlockAtlas = null;
		RESOURCE_REVISION.incrementAndGet();
		clearRetryGate();
	}
	/**
	 * The second bump makes the resource revision differ from anything published before or during
	 * the reload, so the next prepare rebuilds.
	 */
	public static void onResourceReloadApplied() {
		reloadInProgress = false;
		RESOURCE_REVISION.incrementAndGet();
		clearRetryGate();
	}
	/**
	 * Only the block atlas is captured; any other atlas leaves revisions and state untouched.
	 */
	public static void onBlockAtlasStitched(TextureAtlas atlas) {
		if (atlas == null || !InventoryMenu.BLOCK_ATLAS.equals(atlas.location())) return;
		stitchedBlockAtlas = atlas;
		RESOURCE_REVISION.incrementAndGet();
		clearRetryGate();
	}
	/**
	 * Passing null targets selects the registry path, which derives targets from the current
	 * config snapshot and the reflected material-ID bridge.
	 */
	public static synchronized boolean prepareForShaderApply() {
		return prepareInternal(PbrMetallicManager.snapshot(), null);
	}
	public static synchronized boolean prepare(PbrMetallicManager.PbrBakeSnapshot snapshot,
			Collection<Target> targets) {
		// A null collection becomes an empty list, which publishes the empty state; the copy keeps
		// later changes to the caller's collection out of the build.
		return prepareInternal(snapshot, targets == null ? List.of() : List.copyOf(targets));
	}
	/**
	 * Returns true after a fresh upload, false after publishing the empty state, and otherwise
	 * whether the previously published info is ready.
	 */
	private static boolean prepareInternal(PbrMetallicManager.PbrBakeSnapshot snapshot,
			List<Target> suppliedTargets) {
		Published current = published;
		// Off the render thread or during a reload no GL or model work is done and the existing
		// state is reported.
		if (!RenderSystem.isOnRenderThreadOrInit() || reloadInProgress) return current.info().ready();
		if (snapshot == null) return current.info().ready();
		long configRevision = snapshot.revision();
		long resourceRevision = RESOURCE_REVISION.get();
		// Nothing changed since the last commit, so no work is needed.
		if (uploadedConfigRevision == configRevision && uploadedResourceRevision == resourceRevision) {
			return current.info().ready();
		}
		long now = System.nanoTime();
		// Failure cap reached for this resource revision; config changes alone do not lift it.
		if (failedResourceRevision == resourceRevision && failureCount >= MAX_FAILED_BUILDS_PER_RESOURCE_REVISION) {
			return current.info().ready();
		}
		// The same revision pair failed recently; wait until the backoff delay expires.
		if (failedConfigRevision == configRevision && failedResourceRevision == resourceRevision
				&& now < nextRetryNanos) {
			return current.info().ready();
		}
		// A new resource revision starts a fresh failure budget; a new config on the same
		// resources only clears the delay and keeps the count.
		if (failedResourceRevision != resourceRevision) {
			failureCount = 0;
			nextRetryNanos = 0L;
		} else if (failedConfigRevision != configRevision) {
			nextRetryNanos = 0L;
		}
		try {
			List<ConfiguredTarget> configuredTargets = null;
			Method materialIdFor = null;
			// Registry path: no targets or no bridge publishes the empty state, which commits the
			// revisions so it is not retried until one of them changes.
			if (suppliedTargets == null) {
				configuredTargets = collectTargets(snapshot);
				if (configuredTargets.isEmpty()) {
					publishEmpty(configRevision, resourceRevision);
					return false;
				}
				materialIdFor = resolveMaterialBridge();
				if (materialIdFor == null) {
					if (!missingBridgeLogged) {
						missingBridgeLogged = true;
						LOGGER.debug("[ReliefAtlas] OBJANIM material-ID bridge unavailable; SurfaceNet relief atlas stays inert");
					}
					publishEmpty(configRevision, resourceRevision);
					return false;
				}
			} else if (suppliedTargets.isEmpty()) {
				publishEmpty(configRevision, resourceRevision);
				return false;
			}
			Minecraft minecraft = Minecraft.getInstance();
			if (minecraft == null || minecraft.getBlockRenderer() == null
					|| minecraft.getModelManager() == null) {
				// Thrown rather than returned so the failure goes through the retry gate and is
				// attempted again after backoff.
				throw new IllegalStateException("Block models are not published yet");
			}
			TextureAtlas blockAtlas = stitchedBlockAtlas;
			// Falls back to the model manager when no stitch has been captured since the last
			// reload.
			if (blockAtlas == null) blockAtlas = minecraft.getModelManager().getAtlas(InventoryMenu.BLOCK_ATLAS);
			if (blockAtlas == null) throw new IllegalStateException("Block atlas is not published yet");
			List<Candidate> candidates = suppliedTargets == null
					? resolveCandidates(minecraft, blockAtlas, configuredTargets, materialIdFor)
					: resolveSuppliedCandidates(blockAtlas, suppliedTargets);
			if (candidates.isEmpty()) { publishEmpty(configRevision, resourceRevision); return false; }
			// Queried on each build; buildAtlas shrinks tiles until neither atlas side exceeds it.
			int maxTextureSize = Math.max(1, GL11C.glGetInteger(GL11C.GL_MAX_TEXTURE_SIZE));
			AtlasBuild build = buildAtlas(candidates, maxTextureSize);
			// upload deletes its own texture when it fails, so a returned ID must afterwards be
			// published or deleted here.
			int replacementTexture = upload(build);
			// Discard the result if the config or resources changed while building.
			if (PbrMetallicManager.snapshot().revision() != configRevision
					|| RESOURCE_REVISION.get() != resourceRevision) {
				// A stale result is dropped without committing, so the next prepare sees changed
				// revisions and rebuilds.
				GlStateManager._deleteTexture(replacementTexture);
				return current.info().ready();
			}
			// Incremented only for states that are actually published.
			long mappingRevision = NEXT_MAPPING_REVISION.incrementAndGet();
			Grid grid = build.grid();
			AtlasInfo info = new AtlasInfo(grid.width(0), grid.height(0), grid.columns(), grid.rows(),
					grid.tileSide(), build.tileCount(), grid.mipLevels(), grid.storageBytes(),
					configRevision, resourceRevision, mappingRevision);
			Published replacement = new Published(replacementTexture, info, build.tileByMaterialId());
			// The replacement becomes visible before the retired texture is deleted; deletion is
			// skipped when GL returned the same ID for both.
			Published retired = published;
			published = replacement;
			commitSuccessfulBuild(configRevision, resourceRevision);
			deleteRetiredTexture(retired.textureId(), replacementTexture);
			LOGGER.info("[ReliefAtlas] GL_R8 {}x{}, {} tile(s), {}px source, {} mip(s), {} KiB (config={}, resources={}, mapping={})",
					info.widthPixels(), info.heightPixels(), info.tileCount(), info.tileSidePixels(),
					info.mipLevels(), (info.storageBytes() + 1023L) / 1024L, configRevision,
					resourceRevision, mappingRevision);
			return true;
		} catch (Throwable failure) {
			// The count restarts when this failure belongs to a different resource revision than
			// the previous one.
			if (failedResourceRevision != resourceRevision) failureCount = 0;
			failedConfigRevision = configRevision;
			failedResourceRevision = resourceRevision;
			failureCount = Math.min(failureCount + 1, MAX_FAILED_BUILDS_PER_RESOURCE_REVISION);
			if (failureCount >= MAX_FAILED_BUILDS_PER_RESOURCE_REVISION) {
				// Together with the count check at the top of this method, this keeps the gate
				// closed until a resource hook resets it.
				nextRetryNanos = Long.MAX_VALUE;
				LOGGER.warn("[ReliefAtlas] Build failed for config/resource revisions {}/{} after {} attempt(s); retries are suspended until the next resource revision",
						configRevision, resourceRevision, failureCount, failure);
				return current.info().ready();
			}
			// Exponential backoff: 50 ms doubling, capped at 2 s.
			long delayMillis = Math.min(2_000L, 50L << Math.min(failureCount - 1, 5));
			// Worked delays: failures 1 to 7 wait 50, 100, 200, 400, 800, 1600 and 1600 ms because
			// the shift stops at 5; the eighth failure suspends retries instead.
			nextRetryNanos = System.nanoTime() + delayMillis * 1_000_000L;
			LOGGER.warn("[ReliefAtlas] Build failed for config/resource revisions {}/{}; attempt {}/{}; retrying in {} ms",
					configRevision, resourceRevision, failureCount,
					MAX_FAILED_BUILDS_PER_RESOURCE_REVISION, delayMillis, failure);
			return current.info().ready();
		}
	}
	/**
	 * Read from the volatile record; 0 while nothing is uploaded.
	 */
	public static int textureId() { return published.textureId(); }
	public static int getTextureId() { return textureId(); }
	public static AtlasInfo atlasInfo() { return published.info(); }
	public static AtlasInfo getAtlasInfo() { return atlasInfo(); }
	public static int columns() { return published.info().gridColumns(); }
	public static int rows() { return published.info().gridRows(); }
	public static int maxLod() { return published.info().maxMipLevel(); }
	/**
	 * Requires both an owned texture and a complete layout; the empty state meets neither.
	 */
	public static boolean isReady() { return published.textureId() != 0 && published.info().ready(); }
	/**
	 * True when the last commit, including an empty one, matches this snapshot's config revision
	 * and the current resource revision.
	 */
	public static boolean isCurrent(PbrMetallicManager.PbrBakeSnapshot snapshot) {
		return snapshot != null && uploadedConfigRevision == snapshot.revision()
				&& uploadedResourceRevision == RESOURCE_REVISION.get();
	}
	/**
	 * Reads the live table; unmapped or out-of-range IDs return 0.
	 */
	public static int tileIndexForMaterialId(int materialId) {
		if (materialId <= 0 || materialId > MAX_MATERIAL_ID) return 0;
		return Byte.toUnsignedInt(published.tileByMaterialId()[materialId]);
	}
	public static int getTileIndexForMaterialId(int materialId) {
		return tileIndexForMaterialId(materialId);
	}
	public static int tileIndexForMaterial(int materialId) {
		return tileIndexForMaterialId(materialId);
	}
	public static long mappingRevision() { return published.info().mappingRevision(); }
	public static long getMappingRevision() { return mappingRevision(); }
	/**
	 * Returns a copy so callers cannot alter the published table.
	 */
	public static byte[] copyMaterialTileIndices() { return published.tileByMaterialId().clone(); }
	public static MaterialTileMapping materialTileMapping() {
		// Reads published once so the revision and the table come from the same state.
		Published state = published;
		return new MaterialTileMapping(state.info().mappingRevision(), state.tileByMaterialId());
	}
	/**
	 * Builds targets from every registered block whose config type enables the pattern with field
	 * source 1 or 2, each with its quantized gate.
	 */
	private static List<ConfiguredTarget> collectTargets(PbrMetallicManager.PbrBakeSnapshot snapshot) {
		List<ConfiguredTarget> targets = new ArrayList<>();
		for (Block block : BuiltInRegistries.BLOCK) {
			// Type IDs are 1-based; 0 or less means the block has no type.
			int typeId = snapshot.typeId(block);
			if (typeId <= 0) continue;
			PbrMetallicManager.PbrType type = snapshot.type(typeId - 1);
			if (type == null || !type.patternEnabled()) continue;
			if (type.patternFieldSource() != 1 && type.patternFieldSource() != 2) continue;
			targets.add(new ConfiguredTarget(block, gateProfile(type)));
		}
		// Sorted by registry key for a stable order; a block without a key sorts under the empty
		// string.
		targets.sort(Comparator.comparing(target -> {
			ResourceLocation id = BuiltInRegistries.BLOCK.getKey(target.block());
			return id == null ? "" : id.toString();
		}));
		return targets;
	}
	/**
	 * Maps each target block to its default-state particle sprite, merges blocks sharing a sprite,
	 * then asks the bridge for each sprite's material ID.
	 */
	private static List<Candidate> resolveCandidates(Minecraft minecraft, TextureAtlas blockAtlas,
			List<ConfiguredTarget> targets, Method materialIdFor) throws ReflectiveOperationException {
		Map<ResourceLocation, SpriteTarget> sprites = new LinkedHashMap<>();
		for (ConfiguredTarget target : targets) {
			Block block = target.block();
			TextureAtlasSprite particle = minecraft.getBlockRenderer()
					.getBlockModel(block.defaultBlockState()).getParticleIcon();
			if (particle == null || particle.contents() == null) continue;
			ResourceLocation spriteId = particle.contents().name();
			// Missing-texture sprites are skipped.
			if (spriteId == null || "missingno".equals(spriteId.getPath())) continue;
			TextureAtlasSprite resolved = blockAtlas.getSprite(spriteId);
			// The sprite must resolve in this block atlas under the same name, which excludes
			// sprites the atlas does not hold under that name.
			if (resolved == null || resolved.contents() == null || !spriteId.equals(resolved.contents().name())) continue;
			SpriteTarget existing = sprites.get(spriteId);
			// Blocks sharing a sprite merge into one entry; a differing gate marks it ambiguous
			// rather than choosing one setting.
			if (existing == null) sprites.put(spriteId, new SpriteTarget(resolved, target.gate(), 0));
			else if (!existing.gate.equals(target.gate())) existing.ambiguous = true;
		}
		List<Map.Entry<ResourceLocation, SpriteTarget>> ordered = new ArrayList<>(sprites.entrySet());
		// Sorting by sprite ID fixes tile order, so equal inputs give the same tile indices.
		ordered.sort(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)));
		// The first sprite in sorted order to claim a material ID keeps it; later sprites with the
		// same ID are skipped without a warning.
		boolean[] occupiedMaterialIds = new boolean[MAX_MATERIAL_ID + 1];
		List<Candidate> result = new ArrayList<>(Math.min(ordered.size(), MAX_TILES));
		int ambiguous = 0;
		int animated = 0;
		for (Map.Entry<ResourceLocation, SpriteTarget> entry : ordered) {
			SpriteTarget source = entry.getValue();
			if (source.ambiguous) { ambiguous++; continue; }
			if (isAnimatedOrUnreadable(source.sprite)) { animated++; continue; }
			// Static call with a null receiver; a non-Integer result counts as 0 and is skipped,
			// and reflection exceptions propagate as a build failure.
			Object reflected = materialIdFor.invoke(null, source.sprite);
			int materialId = reflected instanceof Integer value ? value : 0;
			if (materialId <= 0 || materialId > MAX_MATERIAL_ID || occupiedMaterialIds[materialId]) continue;
			occupiedMaterialIds[materialId] = true;
			result.add(new Candidate(entry.getKey(), source.sprite, materialId, source.gate));
			// Stops at 255 tiles; remaining sprites get no tile.
			if (result.size() == MAX_TILES) break;
		}
		if (ambiguous > 0) {
			LOGGER.warn("[ReliefAtlas] {} particle sprite(s) have conflicting Height-Gate settings; their SurfaceNet relief mapping stays inert", ambiguous);
		}
		logAnimatedFallback(animated);
		return result;
	}
	/**
	 * Supplied path: takes each target's own material ID instead of the bridge, with the same
	 * pattern, missing-texture and atlas-name checks.
	 */
	private static List<Candidate> resolveSuppliedCandidates(TextureAtlas blockAtlas,
			List<Target> targets) {
		Map<ResourceLocation, SpriteTarget> sprites = new LinkedHashMap<>();
		for (Target target : targets) {
			PbrMetallicManager.PbrType type = target.type();
			TextureAtlasSprite supplied = target.sprite();
			int materialId = target.materialId();
			if (materialId <= 0 || materialId > MAX_MATERIAL_ID || supplied == null
					|| supplied.contents() == null || type == null || !type.patternEnabled()) {
				continue;
			}
			if (type.patternFieldSource() != 1 && type.patternFieldSource() != 2) {
				continue;
			}
			ResourceLocation spriteId = supplied.contents().name();
			if (spriteId == null || "missingno".equals(spriteId.getPath())) continue;
			TextureAtlasSprite resolved = blockAtlas.getSprite(spriteId);
			if (resolved == null || resolved.contents() == null || !spriteId.equals(resolved.contents().name())) {
				continue;
			}
			GateProfile gate = gateProfile(type);
			SpriteTarget existing = sprites.get(spriteId);
			if (existing == null) {
				sprites.put(spriteId, new SpriteTarget(resolved, gate, materialId));
			} else if (existing.materialId != materialId || !existing.gate.equals(gate)) {
				existing.ambiguous = true;
			}
		}
		List<Map.Entry<ResourceLocation, SpriteTarget>> ordered = new ArrayList<>(sprites.entrySet());
		ordered.sort(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)));
		// A material ID shared by several sprites cannot map to a single tile.
		int[] materialUseCount = new int[MAX_MATERIAL_ID + 1];
		// Counted before the animation check, so an animated sprite still blocks another sprite
		// sharing its material ID.
		for (Map.Entry<ResourceLocation, SpriteTarget> entry : ordered) {
			SpriteTarget source = entry.getValue();
			if (!source.ambiguous) materialUseCount[source.materialId]++;
		}
		List<Candidate> result = new ArrayList<>(Math.min(ordered.size(), MAX_TILES));
		int ambiguous = 0;
		int animated = 0;
		for (Map.Entry<ResourceLocation, SpriteTarget> entry : ordered) {
			SpriteTarget source = entry.getValue();
			// Example: two sprites both claiming ID 7 give a count of 2, so both are dropped and
			// counted as ambiguous.
			if (source.ambiguous || materialUseCount[source.materialId] != 1) {
				ambiguous++;
				continue;
			}
			if (isAnimatedOrUnreadable(source.sprite)) {
				animated++;
				continue;
			}
			result.add(new Candidate(entry.getKey(), source.sprite, source.materialId, source.gate));
			if (result.size() == MAX_TILES) break;
		}
		if (ambiguous > 0) {
			LOGGER.warn("[ReliefAtlas] {} supplied material mapping(s) are ambiguous; their relief tile stays zero",
					ambiguous);
		}
		logAnimatedFallback(animated);
		return result;
	}
	/**
	 * Reports true both for animated sprites, since only frame 0 is read, and for sprites whose
	 * animation data cannot be inspected.
	 */
	private static boolean isAnimatedOrUnreadable(TextureAtlasSprite sprite) {
		// A non-null ticker means the sprite animates; try-with-resources closes it at once.
		try (SpriteTicker ticker = sprite.contents().createTicker()) {
			return ticker != null;
		} catch (RuntimeException | LinkageError failure) {
			LOGGER.warn("[ReliefAtlas] Could not inspect animation metadata for {}; the relief mapping stays inert",
					sprite.contents().name(), failure);
			return true;
		}
	}
	private static void logAnimatedFallback(int count) {
		if (count > 0) {
			LOGGER.warn("[ReliefAtlas] {} animated sprite(s) skipped; their SurfaceNet relief tile stays zero instead of baking a stale frame 0", count);
		}
	}
	// Values are quantized to 8 bits so equal settings compare equal.
	private static GateProfile gateProfile(PbrMetallicManager.PbrType type) {
		// Contrast is quantized over 0..4, bias is shifted by 0.5 before and after so -0.5..0.5 is
		// covered, and mask bounds use 0..1. Example: contrast 1.0 becomes 64/255*4, about 1.004.
		return new GateProfile(
				quantizedUnsigned(type.patternHeightContrast(), 4.0F),
				quantizedUnsigned(type.patternHeightBias() + 0.5F, 1.0F) - 0.5F,
				quantizedUnsigned(type.patternMaskLow(), 1.0F),
				quantizedUnsigned(type.patternMaskHigh(), 1.0F));
	}
	/**
	 * Round-trips through a byte code so values within one step become equal floats.
	 */
	private static float quantizedUnsigned(float value, float range) {
		return normalizedByte(value, range) / 255.0F * range;
	}
	private static int normalizedByte(float value, float range) {
		// NaN, infinities and non-positive values map to 0; values at or above the range map to
		// 255.
		if (!Float.isFinite(value) || value <= 0.0F) return 0;
		if (value >= range) return 255;
		return Math.round(value * (255.0F / range));
	}
	/**
	 * Looks up the external material-ID method by class name without running static initializers;
	 * any lookup failure leaves it null.
	 */
	private static Method resolveMaterialBridge() {
		if (materialBridgeLookupDone) return materialIdForMethod;
		materialBridgeLookupDone = true;
		try {
			Class<?> table = Class.forName(
					"com.bastegk.objanim.client.sculpt.SurfaceBlobShaderTable",
					false, SurfaceNetReliefAtlas.class.getClassLoader());
			materialIdForMethod = table.getMethod("materialIdFor", TextureAtlasSprite.class);
		} catch (ReflectiveOperationException | LinkageError unavailable) {
			materialIdForMethod = null;
		}
		return materialIdForMethod;
	}
	/**
	 * Lays tiles out in a near-square grid, picks one power-of-two side for all, builds each gated
	 * mask, then derives the mip chain.
	 */
	private static AtlasBuild buildAtlas(List<Candidate> candidates, int maxTextureSize) {
		int tileCount = candidates.size();
		// Example: 5 tiles give 3 columns and 2 rows; a single tile gives a 1x1 grid.
		int columns = Math.max(1, (int) Math.ceil(Math.sqrt(tileCount)));
		int rows = (tileCount + columns - 1) / columns;
		// Starting at the minimum keeps the side at least 8 for tiny sprites.
		int largestSourceSide = MIN_TILE_SIDE;
		for (Candidate candidate : candidates) {
			int width = candidate.sprite().contents().width();
			int height = candidate.sprite().contents().height();
			largestSourceSide = Math.max(largestSourceSide, Math.max(width, height));
		}
		// Rounded up to a power of two so halving mips stays exact; a 20-pixel sprite gives 32 and
		// anything over 128 gives 128.
		int tileSide = powerOfTwoCeil(Math.min(MAX_TILE_SIDE, largestSourceSide));
		tileSide = Math.max(MIN_TILE_SIDE, Math.min(MAX_TILE_SIDE, tileSide));
		// Halve until both atlas sides fit GL_MAX_TEXTURE_SIZE and the storage budget; larger
		// sprites are then area-downsampled into the smaller tile.
		while (tileSide > MIN_TILE_SIDE && !gridFits(columns, rows, tileSide, maxTextureSize)) {
			tileSide >>= 1;
		}
		// Even at side 8 the grid can be too large; the exception goes to the retry gate.
		if (!gridFits(columns, rows, tileSide, maxTextureSize)) {
			throw new IllegalStateException("Relief atlas cannot fit " + tileCount
					+ " tiles under " + MAX_R8_STORAGE_BYTES + " bytes and GL_MAX_TEXTURE_SIZE="
					+ maxTextureSize);
		}
		long storageBytes = storageBytes(columns, rows, tileSide);
		Grid grid = new Grid(columns, rows, tileSide, storageBytes);
		List<byte[]> tileMasks = new ArrayList<>(tileCount);
		// Index 0 stays zero; stored tile indices are 1-based list positions.
		byte[] tileByMaterialId = new byte[256];
		for (int index = 0; index < candidates.size(); index++) {
			Candidate candidate = candidates.get(index);
			tileMasks.add(buildFinalHeightGate(candidate.sprite(), tileSide, candidate.gate()));
			// The cast wraps values above 127, but every reader decodes with Byte.toUnsignedInt,
			// and MAX_TILES keeps the index at most 255.
			tileByMaterialId[candidate.materialId()] = (byte) (index + 1);
		}
		byte[][] levels = new byte[grid.mipLevels()][];
		int side = tileSide;
		List<byte[]> currentTiles = tileMasks;
		// Each level is composed from tiles at that level's side, and the next level's tiles are
		// 2x2 means of the current tiles rather than of the composed image.
		for (int level = 0; level < levels.length; level++) {
			levels[level] = composeRepeatedLevel(currentTiles, columns, rows, side);
			// At side 1 there is no smaller level to produce.
			if (side <= 1) continue;
			List<byte[]> nextTiles = new ArrayList<>(currentTiles.size());
			for (byte[] mask : currentTiles) nextTiles.add(downsampleMean(mask, side));
			currentTiles = nextTiles;
			side >>= 1;
		}
		return new AtlasBuild(levels, grid, tileCount, tileByMaterialId);
	}
	/**
	 * Widening to long keeps large grids from overflowing before the comparison.
	 */
	private static boolean gridFits(int columns, int rows, int tileSide, int maxTextureSize) {
		long width = columns * (long) REPEAT_COPIES * tileSide;
		long height = rows * (long) REPEAT_COPIES * tileSide;
		return width <= maxTextureSize && height <= maxTextureSize
				&& storageBytes(columns, rows, tileSide) <= MAX_R8_STORAGE_BYTES;
	}
	// Sums all mip levels, with rows padded to 4-byte alignment.
	private static long storageBytes(int columns, int rows, int tileSide) {
		// Example for 3x2 tiles at side 16: 144x96, 72x48, 36x24, 18x12 and 9x6 padded to 12x6
		// total 18432 bytes; exact arithmetic throws rather than wrapping.
		long bytes = 0L;
		for (int side = tileSide; side >= 1; side >>= 1) {
			long width = columns * (long) REPEAT_COPIES * side;
			long height = rows * (long) REPEAT_COPIES * side;
			long alignedRowBytes = (width + 3L) & ~3L;
			bytes = Math.addExact(bytes, Math.multiplyExact(alignedRowBytes, height));
			if (side == 1) break;
		}
		return bytes;
	}
	/**
	 * Smallest power of two at or above the value, capped at 2^30; 16 stays 16 and 17 gives 32.
	 */
	private static int powerOfTwoCeil(int value) {
		if (value <= 1) return 1;
		int highest = Integer.highestOneBit(value - 1);
		return highest >= (1 << 30) ? 1 << 30 : highest << 1;
	}
	/**
	 * Converts frame 0 to luma, subtracts a wrapping local average, applies contrast, bias and
	 * mask, then resamples to a side x side byte tile.
	 */
	private static byte[] buildFinalHeightGate(TextureAtlasSprite sprite, int side,
			GateProfile profile) {
		int sourceWidth = sprite.contents().width();
		int sourceHeight = sprite.contents().height();
		// Bad dimensions fail the whole build rather than just this tile.
		if (sourceWidth <= 0 || sourceHeight <= 0) {
			throw new IllegalArgumentException("Invalid sprite dimensions for "
					+ sprite.contents().name() + ": " + sourceWidth + "x" + sourceHeight);
		}
		int sourcePixels = Math.multiplyExact(sourceWidth, sourceHeight);
		float[] luma = new float[sourcePixels];
		for (int y = 0; y < sourceHeight; y++) {
			int row = y * sourceWidth;
			for (int x = 0; x < sourceWidth; x++) {
				luma[row + x] = pixelLuma(sprite.getPixelRGBA(0, x, y));
			}
		}
		// Relief is the luma's deviation from its local (tiling) average.
		float[] average = periodicBoxBlur(luma, sourceWidth, sourceHeight, PERIODIC_BLUR_RADIUS);
		for (int index = 0; index < sourcePixels; index++) {
			// Example: luma 0.6 over an average of 0.5 with contrast 1 and bias 0 gives 0.8 before
			// masking.
			float relief = clamp((luma[index] - average[index]) * profile.contrast() * 8.0F
					+ profile.bias(), 0.0F, 1.0F);
			// The luma array is reused to hold the masked result.
			luma[index] = fieldMask(relief, profile.maskLow(), profile.maskHigh());
		}
		// Non-square sprites are stretched to the square tile.
		return resampleCoverageToR8(luma, sourceWidth, sourceHeight, side);
	}
	// Area-weighted resample, first horizontally, then vertically.
	private static byte[] resampleCoverageToR8(float[] source, int sourceWidth, int sourceHeight,
			int targetSide) {
		byte[] target = new byte[Math.multiplyExact(targetSide, targetSide)];
		// Same size: values are encoded directly without resampling.
		if (sourceWidth == targetSide && sourceHeight == targetSide) {
			for (int index = 0; index < target.length; index++) target[index] = encodeUnitByte(source[index]);
			return target;
		}
		// First pass keeps the source height and produces the target width.
		float[] horizontal = new float[Math.multiplyExact(targetSide, sourceHeight)];
		double sourcePerTargetX = (double) sourceWidth / targetSide;
		for (int y = 0; y < sourceHeight; y++) {
			int sourceRow = y * sourceWidth;
			int targetRow = y * targetSide;
			for (int x = 0; x < targetSide; x++) {
				// Each target pixel covers source interval [start, end), and edge pixels count by
				// overlap. Example: 16 to 8 averages source 6 and 7 into pixel 3; 8 to 16 copies
				// source 0 into pixel 1.
				double start = x * (double) sourceWidth / targetSide;
				double end = (x + 1) * (double) sourceWidth / targetSide;
				int first = Math.max(0, (int) Math.floor(start));
				int last = Math.min(sourceWidth - 1, (int) Math.ceil(end) - 1);
				double weighted = 0.0D;
				for (int sourceX = first; sourceX <= last; sourceX++) {
					double overlap = Math.min(end, sourceX + 1.0D) - Math.max(start, sourceX);
					if (overlap > 0.0D) weighted += source[sourceRow + sourceX] * overlap;
				}
				// Dividing by the interval width turns the weighted sum into an area average.
				horizontal[targetRow + x] = (float) (weighted / sourcePerTargetX);
			}
		}
		double sourcePerTargetY = (double) sourceHeight / targetSide;
		for (int y = 0; y < targetSide; y++) {
			double start = y * (double) sourceHeight / targetSide;
			double end = (y + 1) * (double) sourceHeight / targetSide;
			int first = Math.max(0, (int) Math.floor(start));
			int last = Math.min(sourceHeight - 1, (int) Math.ceil(end) - 1);
			int targetRow = y * targetSide;
			for (int x = 0; x < targetSide; x++) {
				double weighted = 0.0D;
				for (int sourceY = first; sourceY <= last; sourceY++) {
					double overlap = Math.min(end, sourceY + 1.0D) - Math.max(start, sourceY);
					if (overlap > 0.0D) weighted += horizontal[sourceY * targetSide + x] * overlap;
				}
				// Second pass applies the same interval weighting down each column and encodes to
				// bytes.
				target[targetRow + x] = encodeUnitByte((float) (weighted / sourcePerTargetY));
			}
		}
		return target;
	}
	/**
	 * Clamps to 0..1 and rounds to 0..255; bytes above 127 are negative in Java and are read back
	 * unsigned.
	 */
	private static byte encodeUnitByte(float value) {
		return (byte) Math.round(clamp(value, 0.0F, 1.0F) * 255.0F);
	}
	/**
	 * Takes the low byte as red, the next as green and the third as blue, ignores the top byte,
	 * and weights them with Rec. 709 luma coefficients.
	 */
	private static float pixelLuma(int rgba) {
		float red = (rgba & 255) * (1.0F / 255.0F);
		float green = ((rgba >>> 8) & 255) * (1.0F / 255.0F);
		float blue = ((rgba >>> 16) & 255) * (1.0F / 255.0F);
		return red * 0.2126F + green * 0.7152F + blue * 0.0722F;
	}
	/**
	 * Smoothstep between the two bounds, which may be given in either order.
	 */
	private static float fieldMask(float height, float maskLow, float maskHigh) {
		float low = Math.min(maskLow, maskHigh);
		float high = Math.max(maskLow, maskHigh);
		// Near-equal bounds become a hard threshold instead of dividing by a tiny range.
		if (high - low < 0.0005F) return height >= high ? 1.0F : 0.0F;
		float t = clamp((height - low) / (high - low), 0.0F, 1.0F);
		// Example: bounds 0.3 and 0.7 with height 0.5 give t 0.5 and mask 0.5; height 0.4 gives t
		// 0.25 and mask 0.15625.
		return t * t * (3.0F - 2.0F * t);
	}
	private static float clamp(float value, float minimum, float maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}
	// Separable box blur with wrap-around edges, so tiling textures blur seamlessly.
	private static float[] periodicBoxBlur(float[] source, int width, int height, int radius) {
		// Sliding sums add the entering sample and drop the leaving one, so cost per pixel does
		// not grow with the radius.
		int window = radius * 2 + 1;
		float inverseWindow = 1.0F / window;
		float[] horizontal = new float[source.length];
		float[] result = new float[source.length];
		for (int y = 0; y < height; y++) {
			int row = y * width;
			float sum = 0.0F;
			// floorMod wraps the first window, so at x = 0 it includes the last four pixels of the
			// row.
			for (int offset = -radius; offset <= radius; offset++) {
				sum += source[row + Math.floorMod(offset, width)];
			}
			for (int x = 0; x < width; x++) {
				horizontal[row + x] = sum * inverseWindow;
				// Advances the window one pixel: adds sample x+radius+1 and removes sample
				// x-radius.
				sum += source[row + Math.floorMod(x + radius + 1, width)]
						- source[row + Math.floorMod(x - radius, width)];
			}
		}
		// The vertical pass over the horizontal result completes the 2D box average.
		for (int x = 0; x < width; x++) {
			float sum = 0.0F;
			for (int offset = -radius; offset <= radius; offset++) {
				sum += horizontal[Math.floorMod(offset, height) * width + x];
			}
			for (int y = 0; y < height; y++) {
				result[y * width + x] = sum * inverseWindow;
				sum += horizontal[Math.floorMod(y + radius + 1, height) * width + x]
						- horizontal[Math.floorMod(y - radius, height) * width + x];
			}
		}
		return result;
	}
	/**
	 * Writes each tile as a 3x3 block of copies into its cell; cells beyond the tile count stay
	 * zero.
	 */
	private static byte[] composeRepeatedLevel(List<byte[]> tiles, int columns, int rows, int side) {
		int width = Math.multiplyExact(Math.multiplyExact(columns, REPEAT_COPIES), side);
		int height = Math.multiplyExact(Math.multiplyExact(rows, REPEAT_COPIES), side);
		byte[] atlas = new byte[Math.multiplyExact(width, height)];
		// Example: side 16 gives 48-pixel cells, so list position 4 in a 3-column grid starts at
		// pixel (48, 48).
		int cellSide = REPEAT_COPIES * side;
		for (int tileIndex = 0; tileIndex < tiles.size(); tileIndex++) {
			byte[] tile = tiles.get(tileIndex);
			int cellX = (tileIndex % columns) * cellSide;
			int cellY = (tileIndex / columns) * cellSide;
			for (int repeatY = 0; repeatY < REPEAT_COPIES; repeatY++) {
				for (int y = 0; y < side; y++) {
					int destinationY = cellY + repeatY * side + y;
					int sourceOffset = y * side;
					for (int repeatX = 0; repeatX < REPEAT_COPIES; repeatX++) {
						int destination = destinationY * width + cellX + repeatX * side;
						System.arraycopy(tile, sourceOffset, atlas, destination, side);
					}
				}
			}
		}
		return atlas;
	}
	/**
	 * Halves the side using a rounded mean of each 2x2 block; 10, 20, 30 and 41 give (101 + 2) >>
	 * 2 = 25.
	 */
	private static byte[] downsampleMean(byte[] source, int sourceSide) {
		int targetSide = Math.max(1, sourceSide >> 1);
		byte[] target = new byte[targetSide * targetSide];
		for (int y = 0; y < targetSide; y++) {
			int y0 = y * 2;
			// Clamping keeps the second row and column in range when sourceSide is 1 or odd.
			int y1 = Math.min(sourceSide - 1, y0 + 1);
			for (int x = 0; x < targetSide; x++) {
				int x0 = x * 2;
				int x1 = Math.min(sourceSide - 1, x0 + 1);
				int a = Byte.toUnsignedInt(source[y0 * sourceSide + x0]);
				int b = Byte.toUnsignedInt(source[y0 * sourceSide + x1]);
				int c = Byte.toUnsignedInt(source[y1 * sourceSide + x0]);
				int d = Byte.toUnsignedInt(source[y1 * sourceSide + x1]);
				int value = (a + b + c + d + 2) >> 2;
				target[y * targetSide + x] = (byte) value;
			}
		}
		return target;
	}
	/**
	 * Creates a texture, uploads every level as GL_R8 and checks GL errors; unit-0 binding, active
	 * unit and unpack state are restored however it exits, and the texture is deleted unless it
	 * succeeded.
	 */
	private static int upload(AtlasBuild build) {
		int replacement = TextureUtil.generateTextureId();
		boolean succeeded = false;
		// Binding through raw GL and GlStateManager keeps Minecraft's tracked state matching the
		// real binding.
		long textureState = bindTexture0ForEdit(replacement);
		// Resetting unpack state makes the tightly packed arrays upload correctly; a level 9
		// pixels wide has rows that are not 4-byte aligned.
		PixelUnpackState unpackState = PixelUnpackState.captureAndReset();
		try {
			// Drains earlier errors so the check after upload reflects only this upload's calls.
			clearQueuedGlErrors();
			Grid grid = build.grid();
			GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER,
					GL11C.GL_LINEAR_MIPMAP_LINEAR);
			GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
			// Edge clamping stops samples at the atlas border from wrapping to the opposite side.
			GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
			GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
			GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_BASE_LEVEL, 0);
			// Limits sampling to the uploaded levels, down to 1 pixel per copy.
			GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, grid.mipLevels() - 1);
			for (int level = 0; level < build.levels().length; level++) {
				byte[] pixels = build.levels()[level];
				// Off-heap buffer for LWJGL, freed after each level whether or not the call
				// succeeds.
				ByteBuffer buffer = MemoryUtil.memAlloc(pixels.length);
				try {
					buffer.put(pixels).flip();
					GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, level, GL30C.GL_R8,
							grid.width(level), grid.height(level), 0, GL11C.GL_RED,
							GL11C.GL_UNSIGNED_BYTE, buffer);
				} finally {
					MemoryUtil.memFree(buffer);
				}
			}
			// A single check after all levels reports a recorded error if any call failed.
			int error = GL11C.glGetError();
			if (error != GL11C.GL_NO_ERROR) {
				throw new IllegalStateException("OpenGL error 0x"
						+ Integer.toHexString(error) + " uploading SurfaceNet relief atlas");
			}
			succeeded = true;
			return replacement;
		} finally {
			unpackState.restore();
			restoreTexture0AfterEdit(textureState);
			if (!succeeded) GlStateManager._deleteTexture(replacement);
		}
	}
	/**
	 * The empty state still commits its revisions, so it is not rebuilt until a revision changes,
	 * and it frees any previously uploaded texture.
	 */
	private static void publishEmpty(long configRevision, long resourceRevision) {
		long mappingRevision = NEXT_MAPPING_REVISION.incrementAndGet();
		Published retired = published;
		published = new Published(0, AtlasInfo.empty(configRevision, resourceRevision, mappingRevision),
				new byte[256]);
		commitSuccessfulBuild(configRevision, resourceRevision);
		deleteRetiredTexture(retired.textureId(), 0);
	}
	/**
	 * Marks the revisions as current and resets the retry gate.
	 */
	private static void commitSuccessfulBuild(long configRevision, long resourceRevision) {
		uploadedConfigRevision = configRevision;
		uploadedResourceRevision = resourceRevision;
		failedConfigRevision = Long.MIN_VALUE;
		failedResourceRevision = Long.MIN_VALUE;
		nextRetryNanos = 0L;
		failureCount = 0;
	}
	/**
	 * Skips ID 0 and the case where the retired and replacement IDs are equal.
	 */
	private static void deleteRetiredTexture(int retired, int replacement) {
		if (retired != 0 && retired != replacement) GlStateManager._deleteTexture(retired);
	}
	/**
	 * Called by every reload and stitch hook, so a new resource state gets a full failure budget
	 * at once.
	 */
	private static void clearRetryGate() {
		failedConfigRevision = Long.MIN_VALUE;
		failedResourceRevision = Long.MIN_VALUE;
		nextRetryNanos = 0L;
		failureCount = 0;
	}
	// Returns the previous active unit (high 32 bits) and unit-0 binding (low 32 bits).
	private static long bindTexture0ForEdit(int texture) {
		// The active unit is read before switching to unit 0 so restoreTexture0AfterEdit can
		// return to it.
		int previousActiveTexture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
		GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
		GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
		int previousTexture0 = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
		GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
		GlStateManager._bindTexture(texture);
		return ((long) previousActiveTexture << 32) | Integer.toUnsignedLong(previousTexture0);
	}
	/**
	 * Restores in reverse order: unit 0's binding first, then the previously active unit.
	 */
	private static void restoreTexture0AfterEdit(long packedState) {
		int previousActiveTexture = (int) (packedState >>> 32);
		int previousTexture0 = (int) packedState;
		// Unit 0 must be active for the rebind to land on it.
		GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
		GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
		GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, previousTexture0);
		GlStateManager._bindTexture(previousTexture0);
		GL13C.glActiveTexture(previousActiveTexture);
		GlStateManager._activeTexture(previousActiveTexture);
	}
	/**
	 * Loops until every pending error flag is cleared.
	 */
	private static void clearQueuedGlErrors() {
		while (GL11C.glGetError() != GL11C.GL_NO_ERROR) {
		}
	}
	/**
	 * Snapshot of pixel unpack settings and the bound unpack buffer, taken before the upload and
	 * written back after it.
	 */
	private static final class PixelUnpackState {
		private final int pixelUnpackBuffer;
		private final int alignment;
		private final int rowLength;
		private final int skipRows;
		private final int skipPixels;
		private final int imageHeight;
		private final int skipImages;
		private final int swapBytes;
		private PixelUnpackState(int pixelUnpackBuffer, int alignment, int rowLength,
				int skipRows, int skipPixels, int imageHeight, int skipImages, int swapBytes) {
			this.pixelUnpackBuffer = pixelUnpackBuffer;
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
					GL11C.glGetInteger(GL21C.GL_PIXEL_UNPACK_BUFFER_BINDING),
					GL11C.glGetInteger(GL11C.GL_UNPACK_ALIGNMENT),
					GL11C.glGetInteger(GL11C.GL_UNPACK_ROW_LENGTH),
					GL11C.glGetInteger(GL11C.GL_UNPACK_SKIP_ROWS),
					GL11C.glGetInteger(GL11C.GL_UNPACK_SKIP_PIXELS),
					GL11C.glGetInteger(GL12C.GL_UNPACK_IMAGE_HEIGHT),
					GL11C.glGetInteger(GL12C.GL_UNPACK_SKIP_IMAGES),
					GL11C.glGetInteger(GL11C.GL_UNPACK_SWAP_BYTES));
			// With no unpack buffer bound, glTexImage2D reads pixels from the client buffer
			// instead of treating it as a buffer offset.
			GL15C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, 0);
			// Alignment 1 with zero row length and skips matches the tightly packed arrays from
			// composeRepeatedLevel.
			GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 1);
			GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, 0);
			GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, 0);
			GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, 0);
			GL11C.glPixelStorei(GL12C.GL_UNPACK_IMAGE_HEIGHT, 0);
			GL11C.glPixelStorei(GL12C.GL_UNPACK_SKIP_IMAGES, 0);
			GL11C.glPixelStorei(GL11C.GL_UNPACK_SWAP_BYTES, 0);
			return state;
		}
		/**
		 * Writes back every captured value, rebinding the saved unpack buffer last.
		 */
		private void restore() {
			GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, alignment);
			GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, rowLength);
			GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, skipRows);
			GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, skipPixels);
			GL11C.glPixelStorei(GL12C.GL_UNPACK_IMAGE_HEIGHT, imageHeight);
			GL11C.glPixelStorei(GL12C.GL_UNPACK_SKIP_IMAGES, skipImages);
			GL11C.glPixelStorei(GL11C.GL_UNPACK_SWAP_BYTES, swapBytes);
			GL15C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, pixelUnpackBuffer);
		}
	}
}
