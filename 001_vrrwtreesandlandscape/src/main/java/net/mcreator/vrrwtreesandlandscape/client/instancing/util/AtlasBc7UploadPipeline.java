/*
 * Routes the block atlas build through a BC7 transaction. begin decides admission and stores an
 * UploadSession in a thread-local, and the atlas build then calls allocate and upload, which
 * consult that session. Block-aligned sprite writes go straight to the driver or the compute
 * encoder. Unaligned writes are rebuilt in a staging rectangle merged with AtlasState's
 * boundary-block shadow. finish validates the levels, samples texels back, drains GL errors, then
 * either moves the AtlasState into LIVE for later animation uploads or replays every sprite as
 * RGBA8. All entry points expect the render thread and the order begin, allocate and upload calls,
 * finish.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.util;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL45;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optional BC7 compression for the shared block atlas.
 *
 * <p>While an upload scope opened by {@link #begin} is active, the RGBA8 level
 * allocations of {@link TextureAtlas#LOCATION_BLOCKS} are replaced with
 * {@code GL_COMPRESSED_RGBA_BPTC_UNORM} storage. Compression is controlled by the
 * {@code vrrw.atlasBc7} system property; in automatic mode only atlases of at least
 * 4096 texels per side are compressed. {@code vrrw.atlasBc7Direct} opts into the
 * compute encoder.
 *
 * <p>Sub-uploads that are not aligned to 4x4 blocks are composed into a tightly
 * packed RGBA staging rectangle aligned outward to block boundaries. Texels of
 * partially covered boundary blocks are kept in a CPU shadow so that later
 * neighbouring uploads do not overwrite them with stale data.
 *
 * <p>On a GL error, a failed level validation or a failed sampled quality check the
 * atlas is rolled back by replaying all sprites into exact RGBA8 storage.
 */
public final class AtlasBc7UploadPipeline {
	private static final Logger LOGGER = LoggerFactory.getLogger("VRRWAtlasCompression");
	private static final int GL_RGBA = 0x1908;
	private static final int GL_UNSIGNED_BYTE = 0x1401;
	/**
	 * Side of the transparent RGBA8 source texture. Compressed levels larger than 2048 texels are
	 * zeroed in tiles of at most this size.
	 */
	private static final int ZERO_TILE_SIZE = 2048;
	/**
	 * The quality gate reads back at most 32 sprites, up to 8 of them animated, in windows of at
	 * most 8x8 texels each.
	 */
	private static final int QUALITY_SAMPLE_SPRITES = 32;
	private static final int QUALITY_SAMPLE_ANIMATED_SPRITES = 8;
	private static final int QUALITY_SAMPLE_EDGE = 8;
	/**
	 * One 4x4 block of RGBA8 texels: 16 texels times 4 bytes. This is both the size of a shadow
	 * block and the per-block multiplier in the shadow budget.
	 */
	private static final int BLOCK_BYTES = 64;

	/**
	 * At most one session per thread. begin rejects nesting, and finish clears the slot in its
	 * finally block.
	 */
	private static final ThreadLocal<UploadSession> ACTIVE = new ThreadLocal<>();
	/**
	 * Committed BC7 atlas state keyed by GL texture name. upload looks here once the session is
	 * gone. Every path into this map either asserts the render thread (or init) or is deferred to
	 * it.
	 */
	private static final Map<Integer, AtlasState> LIVE = new HashMap<>();

	private AtlasBc7UploadPipeline() {
	}

	/**
	 * Opens the scope for one atlas build and must be paired with finish on the same thread,
	 * because a second begin before finish throws. The compress flag alone decides whether
	 * allocate and upload intercept. The reason string is worked out separately and is used only
	 * for logging.
	 */
	public static UploadSession begin(TextureAtlas atlas, SpriteLoader.Preparations preparations) {
		RenderSystem.assertOnRenderThreadOrInit();
		if (ACTIVE.get() != null) {
			throw new IllegalStateException("Nested texture-atlas upload scope");
		}
		int textureId = atlas.getId();
		// Drops state left on this texture name by an earlier atlas, so a reused handle does not
		// inherit another atlas's shadow blocks or encoder.
		closeLiveState(textureId);
		AtlasTextureStoragePolicy.Request request = AtlasTextureStoragePolicy.request(System.getProperty("vrrw.atlasBc7"));
		boolean targetAtlas = TextureAtlas.LOCATION_BLOCKS.equals(atlas.location());
		// Errors already queued are drained and logged now so they are not blamed on this
		// transaction. Any such error keeps this build in RGBA8.
		List<Integer> priorErrors = drainGlErrors("before block-atlas BC7 transaction");
		boolean bptcSupported = priorErrors.isEmpty() && supportsBptc();
		// Sizes the worst-case staging rectangle and boundary shadow before any GL allocation. An
		// unalignable sprite yields Preflight.INVALID, whose Long.MAX_VALUE sizes exceed every
		// limit checked below.
		Preflight preflight = preflight(preparations);
		boolean compress = AtlasTextureStoragePolicy.shouldTryBc7(
				request,
				targetAtlas,
				preparations.width(),
				preparations.height(),
				bptcSupported,
				preflight.maximumStagingBytes(),
				preflight.boundaryShadowBytes());
		boolean gpuComputeOptIn = AtlasTextureStoragePolicy.directComputeOptIn(System.getProperty(AtlasTextureStoragePolicy.BC7_DIRECT_PROPERTY));
		// The compute encoder is only probed when compression is already admitted, so
		// maximumDirectComputeInput stays 0 otherwise.
		boolean computeEncoderAvailable = compress && AtlasBc7ComputeEncoder.supported();
		boolean sampleReadbackAvailable = supportsTextureSubImageReadback();
		long maximumDirectComputeInput = 0L;
		if (computeEncoderAvailable) {
			maximumDirectComputeInput = AtlasBc7ComputeEncoder.maximumSsboBytes();
		}
		// Texel readback is required as well. Without it finish cannot run the quality gate, and
		// the build would be rolled back anyway.
		boolean useGpuCompute = compress && AtlasTextureStoragePolicy.shouldUseDirectCompute(
				gpuComputeOptIn,
				computeEncoderAvailable,
				preflight.maximumDirectInputBytes(),
				maximumDirectComputeInput) && sampleReadbackAvailable;
		AtlasBc7ComputeEncoder computeEncoder = null;
		if (useGpuCompute) {
			// createVerified runs a self-test. If it throws, computeEncoder stays null and the
			// session compresses RGBA uploads through the driver instead. Errors left by the test
			// are drained so they do not fail later gates.
			try {
				computeEncoder = AtlasBc7ComputeEncoder.createVerified();
			} catch (Throwable throwable) {
				LOGGER.warn("[Atlas] Direct BC7 compute encoder rejected by startup self-test; falling back to the capability-gated driver encoder", throwable);
				drainGlErrors("after rejected direct BC7 compute self-test");
			}
		}

		// Human-readable outcome for the log. The limits here are local copies: 268435456 bytes is
		// 256 MiB.
		String reason;
		if (request == AtlasTextureStoragePolicy.Request.OFF) {
			reason = "disabled by -Dvrrw.atlasBc7=false";
		} else if (!targetAtlas) {
			reason = "not the shared Minecraft block atlas";
		} else if (!priorErrors.isEmpty()) {
			reason = "pre-existing GL error";
		} else if (!bptcSupported) {
			reason = "ARB_texture_compression_bptc unavailable";
		} else if (request == AtlasTextureStoragePolicy.Request.AUTO
				&& Math.max(preparations.width(), preparations.height()) < 4096) {
			reason = "atlas below automatic threshold";
		} else if (preflight.maximumStagingBytes() > 268435456L) {
			reason = "pack needs an oversized aligned staging rectangle";
		} else if (preflight.boundaryShadowBytes() > 268435456L) {
			reason = "pack boundary shadow exceeds safe memory budget";
		} else {
			reason = "BC7 admitted";
		}
		UploadSession session = new UploadSession(
				atlas,
				preparations,
				textureId,
				compress,
				preflight,
				reason,
				sampleReadbackAvailable,
				computeEncoder);
		// Published before returning so the allocate and upload calls made during the vanilla
		// upload on this thread find the session.
		ACTIVE.set(session);
		if (targetAtlas) {
			if (compress) {
				LOGGER.info(
						"[Atlas] BC7 transaction admitted for {}x{}x{} block atlas: RGBA8={} MiB, BC7={} MiB, maxStage={} KiB, boundaryShadowUpper={} KiB, linearUNORM=true, alpha=true, encoder={}",
						preparations.width(), preparations.height(), preparations.mipLevel(),
						preflight.rgbaBytes() / (1024L * 1024L),
						preflight.bc7Bytes() / (1024L * 1024L),
						preflight.maximumStagingBytes() / 1024L,
						preflight.boundaryShadowBytes() / 1024L,
						computeEncoder != null ? "compute-precompressed" : (gpuComputeOptIn ? "driver-rgba (direct unavailable)" : "driver-rgba"));
			} else {
				LOGGER.info("[Atlas] Exact RGBA8 block-atlas storage selected: {}", reason);
			}
		}
		return session;
	}

	/**
	 * Ends the scope in one of three ways: plain RGBA8 (nothing compressed), rollback by replay,
	 * or commit into LIVE. The finally block always clears ACTIVE and closes the session, even
	 * when a rollback throws.
	 */
	public static void finish(UploadSession session, boolean vanillaUploadSucceeded) {
		RenderSystem.assertOnRenderThreadOrInit();
		if (ACTIVE.get() != session) {
			throw new IllegalStateException("Mismatched texture-atlas upload scope");
		}
		try {
			// After an aborted vanilla upload, a rollback is attempted only if some level got BC7
			// storage. A rollback failure is logged rather than thrown so the unwind continues.
			if (!vanillaUploadSucceeded) {
				if (session.everCompressed) {
					try {
						replayExactRgba8(session, "vanilla atlas upload aborted before the BC7 transaction completed");
					} catch (Throwable rollback) {
						LOGGER.error("[Atlas] Failed to replay RGBA8 while unwinding an aborted BC7 atlas upload", rollback);
					}
				}
				return;
			}
			// Compression was never admitted, or no level reached BC7 storage, so the texture is
			// already RGBA8.
			if (!session.everCompressed) {
				return;
			}

			// Staging is freed before the checks. The boundary shadow is kept because a committed
			// state needs it for later unaligned animation uploads.
			session.state.releaseStaging();
			boolean levelLayoutValid = session.validateCompressedLevels();
			// UNAVAILABLE has complete=false, so skipping the sample here makes qualityAccepted
			// false and forces a rollback.
			QualityMetrics quality = levelLayoutValid && session.readbackSupported
					? sampleQuality(session)
					: QualityMetrics.UNAVAILABLE;
			List<Integer> errors = drainGlErrors("after block-atlas BC7 transaction");
			boolean qualityAccepted = quality.complete
					&& AtlasTextureStoragePolicy.acceptableSampleQuality(
					quality.pixels,
					quality.alpha128Flips,
					quality.rgbMeanAbsoluteError(),
					quality.alphaMeanAbsoluteError());
			// An abort reason recorded during allocation or upload takes precedence. Otherwise the
			// first failing gate names the failure: layout, then GL errors, then quality.
			if (!levelLayoutValid || !errors.isEmpty() || !qualityAccepted || session.failed) {
				String failure = session.failureReason != null
						? session.failureReason
						: !levelLayoutValid
						? "compressed-level validation failed"
						: !errors.isEmpty()
						? "GL error gate failed"
						: "sampled BC7 quality gate failed";
				replayExactRgba8(session, failure);
				return;
			}

			// The compute path retires its initial-atlas staging before commit. That step has its
			// own error gate and can still roll back.
			if (session.state.directEncoder != null) {
				session.state.directEncoder.finishInitialAtlas();
				List<Integer> releaseErrors = drainGlErrors("while retiring direct BC7 startup staging");
				if (!releaseErrors.isEmpty()) {
					replayExactRgba8(session, "direct BC7 startup staging retirement failed");
					return;
				}
			}

			// Hands the state to LIVE. stateTransferred stops session.close from freeing it, and
			// committed turns on the sampled error checks in later uploads.
			LIVE.put(session.textureId, session.state);
			session.state.committed = true;
			session.stateTransferred = true;
			LOGGER.info(
					"[Atlas] BC7 committed: texture={}, encoder={}, stagedUploads={}, directUploads={}, retainedBoundaryBlocks={}, compressed={} MiB, samplePixels={}, rgbMAE={}, alphaMAE={}, alpha128Flips={}, maxRgbError={}, maxAlphaError={}, atlasBuildMs={}",
					session.textureId,
					session.state.directEncoder != null ? "compute-precompressed" : "driver-rgba",
					session.state.stagedUploads,
					session.state.directUploads,
					session.state.boundaryBlockCount(),
					session.actualCompressedBytes / (1024L * 1024L),
					quality.pixels,
					format3(quality.rgbMeanAbsoluteError()), format3(quality.alphaMeanAbsoluteError()),
					quality.alpha128Flips, quality.maxRgbError, quality.maxAlphaError,
					(System.nanoTime() - session.startedNanos) / 1_000_000L);
		} finally {
			ACTIVE.remove();
			session.close();
		}
	}

	/**
	 * Replaces the RGBA8 level allocations made by {@link TextureUtil#prepareImage}
	 * with BC7 storage while an atlas upload scope is active. Otherwise it forwards
	 * to {@link GlStateManager#_texImage2D} unchanged.
	 */
	public static void allocate(int target, int mipLevel, int internalFormat, int width, int height, int border,
			int format, int type, IntBuffer pixels) {
		// Outside an active compressing session every allocation is forwarded unchanged.
		UploadSession session = ACTIVE.get();
		if (session == null || !session.compressionActive) {
			GlStateManager._texImage2D(target, mipLevel, internalFormat, width, height, border, format, type, pixels);
			return;
		}
		// A storage-only RGBA8 2D allocation with no border and a positive size is the only shape
		// that gets converted. Anything else abandons BC7 for the whole atlas: already-defined
		// levels are reallocated as RGBA8, then the requested call runs as given.
		if (target != GL11.GL_TEXTURE_2D
				|| border != 0
				|| format != GL_RGBA
				|| type != GL_UNSIGNED_BYTE
				|| pixels != null
				|| width <= 0
				|| height <= 0) {
			session.abortAllocationToRgba("unexpected TextureUtil allocation contract");
			GlStateManager._texImage2D(target, mipLevel, internalFormat, width, height, border, format, type, pixels);
			return;
		}
		// The GL allocation acts on whatever texture is bound. If that is not the atlas, replacing
		// its storage would alter some other texture.
		int boundTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		if (boundTexture != session.textureId) {
			session.abortAllocationToRgba("block atlas texture binding changed during allocation");
			GlStateManager._texImage2D(target, mipLevel, internalFormat, width, height, border, format, type, pixels);
			return;
		}

		// Recorded so that abortAllocationToRgba can recreate exactly the levels defined so far.
		session.state.defineLevel(mipLevel, width, height);
		// everCompressed is set before the encoder call, so a failure partway through still makes
		// finish replay the atlas.
		if (session.state.directEncoder != null) {
			session.everCompressed = true;
			try {
				session.state.directEncoder.allocateAndClear(target, mipLevel, width, height);
				List<Integer> errors = drainGlErrors("while allocating/clearing direct BC7 level " + mipLevel);
				if (!errors.isEmpty()) {
					session.abortAllocationToRgba("GL error while allocating/clearing direct BC7 level " + mipLevel);
				}
			} catch (Throwable throwable) {
				session.abortAllocationToRgba("direct BC7 allocation failed: " + throwable.getMessage());
			}
			return;
		}
		// 36492 = GL_COMPRESSED_RGBA_BPTC_UNORM
		GlStateManager._texImage2D(
				target,
				mipLevel,
				36492,
				width,
				height,
				border,
				format,
				type,
				pixels);
		// Set only after the BPTC allocation, so finish knows that storage may now need rolling
		// back.
		session.everCompressed = true;

		// Storage allocated with null pixels has undefined contents. Copying from the transparent
		// source makes texels that no sprite covers read as zero. One zero source is created per
		// session and reused for every level.
		try {
			session.zeroSource().clearBoundCompressedLevel(mipLevel, width, height);
		} catch (Throwable throwable) {
			session.abortAllocationToRgba("deterministic compressed-level zero fill failed: " + throwable.getMessage());
			return;
		}
		List<Integer> errors = drainGlErrors("while allocating/zeroing BC7 level " + mipLevel);
		if (!errors.isEmpty()) {
			session.abortAllocationToRgba("GL error while allocating/zeroing BC7 level " + mipLevel);
		}
	}

	/**
	 * Entry for every sub-image write. A write to the atlas during an active compressing session
	 * goes to the session's AtlasState. A write to a committed atlas goes to its LIVE state. All
	 * other writes are forwarded unchanged.
	 */
	public static void upload(int target, int mipLevel, int xOffset, int yOffset, int width, int height,
			int format, int type, long pixels) {
		RenderSystem.assertOnRenderThreadOrInit();
		int boundTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		UploadSession session = ACTIVE.get();
		if (session != null && session.compressionActive && boundTexture == session.textureId) {
			// Captured first because an abort nulls the state's encoder, and the catch still needs
			// to know which path failed.
			boolean directCompute = session.state.directEncoder != null;
			try {
				session.state.upload(target, mipLevel, xOffset, yOffset, width, height, format, type, pixels);
			} catch (Throwable throwable) {
				// Driver-path failures propagate: unchecked throwables are rethrown as they are,
				// and checked ones are wrapped. A compute-path failure instead reallocates the
				// levels as RGBA8, rewrites this one sprite, and leaves failed set so finish
				// replays every sprite.
				if (!directCompute) {
					if (throwable instanceof RuntimeException runtimeException) {
						throw runtimeException;
					}
					if (throwable instanceof Error error) {
						throw error;
					}
					throw new IllegalStateException("BC7 atlas upload failed", throwable);
				}
				session.abortAllocationToRgba("direct BC7 upload failed: " + throwable.getMessage());
				drainGlErrors("after failed direct BC7 upload");
				GlStateManager._texSubImage2D(target, mipLevel, xOffset, yOffset, width, height, format, type, pixels);
			}
			return;
		}

		// After commit the storage stays BC7 and animation frames still arrive as RGBA. Writes to
		// that texture must go through the shadow-aware path even with no session active.
		AtlasState live = LIVE.get(boundTexture);
		if (live != null) {
			live.upload(target, mipLevel, xOffset, yOffset, width, height, format, type, pixels);
		} else {
			GlStateManager._texSubImage2D(target, mipLevel, xOffset, yOffset, width, height, format, type, pixels);
		}
	}

	/**
	 * Releases the shadow/staging state attached to an atlas texture handle that
	 * is being destroyed. Stale state for a reused handle is also discarded in
	 * {@link #begin}.
	 */
	public static void releaseTextureId(int textureId) {
		// Negative names are ignored. Closing is deferred to the render thread when needed,
		// because LIVE is only touched there.
		if (textureId < 0) {
			return;
		}
		if (!RenderSystem.isOnRenderThread()) {
			RenderSystem.recordRenderCall(() -> closeLiveState(textureId));
		} else {
			closeLiveState(textureId);
		}
	}

	/**
	 * Checks shadow merging on an 8x4 level, which is two blocks across. Red 3x4 at x=0 stages
	 * columns 0-3 with column 3 transparent. Blue 5x4 at x=3 restages block 0 from the shadow,
	 * keeping column 2 red. A purple 4x4 direct write then refreshes block 0's shadow, so green
	 * 3x4 at x=0 leaves column 3 purple, not the older blue.
	 */
	public static void boundaryShadowSelfTest() {
		AtlasState state = new AtlasState(1, 8, 4, 0);
		state.defineLevel(0, 8, 4);
		try {
			byte[] red = solidRgba(3, 4, 0xFF, 0x00, 0x00, 0xFF);
			byte[] firstStage = state.testComposeStaged(0, 0, 0, 3, 4, red);
			requirePixel(firstStage, 4, 0, 0, 0xFF, 0x00, 0x00, 0xFF,
					"first unaligned sprite changed");
			requirePixel(firstStage, 4, 3, 0, 0x00, 0x00, 0x00, 0x00,
					"fresh boundary margin was not deterministically transparent");

			byte[] blue = solidRgba(5, 4, 0x00, 0x00, 0xFF, 0xFF);
			byte[] mergedStage = state.testComposeStaged(0, 3, 0, 5, 4, blue);
			requirePixel(mergedStage, 8, 2, 0, 0xFF, 0x00, 0x00, 0xFF,
					"later adjacent upload erased the earlier boundary texel");
			requirePixel(mergedStage, 8, 3, 0, 0x00, 0x00, 0xFF, 0xFF,
					"later adjacent upload did not publish its own texel");

			byte[] purple = solidRgba(4, 4, 0x7F, 0x00, 0x7F, 0xFF);
			state.testPatchCachedDirect(0, 0, 0, 4, 4, purple);
			byte[] animatedGreen = solidRgba(3, 4, 0x00, 0xFF, 0x00, 0xFF);
			byte[] animatedStage = state.testComposeStaged(0, 0, 0, 3, 4, animatedGreen);
			requirePixel(animatedStage, 4, 2, 0, 0x00, 0xFF, 0x00, 0xFF,
					"animation did not replace its owned texel");
			requirePixel(animatedStage, 4, 3, 0, 0x7F, 0x00, 0x7F, 0xFF,
					"animation replayed stale neighbour data after direct upload");
		} finally {
			state.close();
		}
	}

	private static void closeLiveState(int textureId) {
		AtlasState state = LIVE.remove(textureId);
		if (state != null) {
			state.close();
		}
	}

	/**
	 * BPTC is core from OpenGL 4.2 and otherwise needs the ARB extension. Any failure to query
	 * capabilities counts as unsupported.
	 */
	private static boolean supportsBptc() {
		try {
			GLCapabilities capabilities = GL.getCapabilities();
			return capabilities.OpenGL42 || capabilities.GL_ARB_texture_compression_bptc;
		} catch (Throwable throwable) {
			return false;
		}
	}

	/**
	 * glGetTextureSubImage is core from OpenGL 4.5 and otherwise needs ARB_get_texture_sub_image.
	 */
	private static boolean supportsTextureSubImageReadback() {
		try {
			GLCapabilities capabilities = GL.getCapabilities();
			return capabilities.OpenGL45 || capabilities.GL_ARB_get_texture_sub_image;
		} catch (Throwable throwable) {
			return false;
		}
	}

	/**
	 * Adds up whole-atlas RGBA8 and BC7 sizes for the log. For each sprite level that is not
	 * block-aligned, it records the largest outward-aligned staging rectangle and adds 64 bytes
	 * per boundary block to the shadow bound. Sums saturate instead of wrapping.
	 */
	private static Preflight preflight(SpriteLoader.Preparations preparations) {
		long maximumStage = 0L;
		long maximumDirectInput = 0L;
		long shadowUpperBound = 0L;
		long rgbaBytes = 0L;
		long bc7Bytes = 0L;
		for (int mip = 0; mip <= preparations.mipLevel(); mip++) {
			int levelWidth = preparations.width() >> mip;
			int levelHeight = preparations.height() >> mip;
			rgbaBytes = AtlasTextureStoragePolicy.saturatingAdd(
					rgbaBytes,
					AtlasTextureStoragePolicy.rgbaBytes(levelWidth, levelHeight));
			bc7Bytes = AtlasTextureStoragePolicy.saturatingAdd(
					bc7Bytes,
					AtlasTextureStoragePolicy.bc7Bytes(levelWidth, levelHeight));
		}
		for (TextureAtlasSprite sprite : preparations.regions().values()) {
			for (int mip = 0; mip <= preparations.mipLevel(); mip++) {
				int width = sprite.contents().width() >> mip;
				int height = sprite.contents().height() >> mip;
				// A sprite narrower than the level divisor has no texels at this or any deeper
				// level, so the remaining levels are skipped.
				if (width <= 0 || height <= 0) {
					break;
				}
				maximumDirectInput = Math.max(
						maximumDirectInput,
						AtlasTextureStoragePolicy.rgbaBytes(width, height));
				int xOffset = sprite.getX() >> mip;
				int yOffset = sprite.getY() >> mip;
				int levelWidth = preparations.width() >> mip;
				int levelHeight = preparations.height() >> mip;
				// Block-aligned sprite levels upload directly and need no staging.
				if (AtlasTextureStoragePolicy.validBc7SubImage(
						xOffset, yOffset, width, height, levelWidth, levelHeight)) {
					continue;
				}
				// Example: a 16x16 sprite at (8,8) becomes 4x4 at (2,2) on level 2. It is
				// unaligned, so it stages through a rectangle widened outward to block edges.
				AtlasTextureStoragePolicy.Rect rect = AtlasTextureStoragePolicy.alignedBc7Rect(
						xOffset, yOffset, width, height, levelWidth, levelHeight);
				if (!rect.valid()) {
					return Preflight.INVALID;
				}
				maximumStage = Math.max(
						maximumStage,
						AtlasTextureStoragePolicy.rgbaBytes(rect.width(), rect.height()));
				maximumDirectInput = Math.max(
						maximumDirectInput,
						AtlasTextureStoragePolicy.rgbaBytes(rect.width(), rect.height()));
				long blocks = AtlasTextureStoragePolicy.boundaryBlockCount(
						xOffset, yOffset, width, height);
				shadowUpperBound = AtlasTextureStoragePolicy.saturatingAdd(
						shadowUpperBound,
						AtlasTextureStoragePolicy.saturatingMultiply(blocks, BLOCK_BYTES));
			}
		}
		return new Preflight(
				maximumStage,
				maximumDirectInput,
				shadowUpperBound,
				rgbaBytes,
				bc7Bytes);
	}

	/**
	 * Compares level 0 of the compressed atlas with the CPU sprite sources. Returns incomplete
	 * metrics when no pixel was sampled or a readback threw, and finish treats both as a failed
	 * gate.
	 */
	private static QualityMetrics sampleQuality(UploadSession session) {
		List<Map.Entry<ResourceLocation, TextureAtlasSprite>> sortedSprites = new ArrayList<>(session.preparations.regions().entrySet());
		// Sorting by name makes the sample the same for the same pack from run to run.
		sortedSprites.sort(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)));
		List<Map.Entry<ResourceLocation, TextureAtlasSprite>> animatedSprites = new ArrayList<>();
		for (Map.Entry<ResourceLocation, TextureAtlasSprite> entry : sortedSprites) {
			// limit(2) stops counting as soon as a second unique frame shows the sprite is
			// animated.
			if (entry.getValue().contents().getUniqueFrames().limit(2).count() > 1) {
				animatedSprites.add(entry);
			}
		}

		List<Map.Entry<ResourceLocation, TextureAtlasSprite>> selectedSprites = new ArrayList<>(QUALITY_SAMPLE_SPRITES);
		// Example: with 100 sprites, 3 of them animated, 29 static picks are spread over all
		// sprites, the animated ones are added up to 32, then any shortfall is filled from the
		// full list.
		int animatedTarget = Math.min(QUALITY_SAMPLE_ANIMATED_SPRITES, animatedSprites.size());
		int staticTarget = QUALITY_SAMPLE_SPRITES - animatedTarget;
		addEvenlySpaced(selectedSprites, sortedSprites, staticTarget);
		addEvenlySpaced(selectedSprites, animatedSprites, staticTarget + animatedTarget);
		addEvenlySpaced(selectedSprites, sortedSprites, QUALITY_SAMPLE_SPRITES);

		QualityMetrics metrics = new QualityMetrics();
		// Pack state is saved and forced to tight, unbuffered packing so the readback writes
		// contiguous RGBA into the client buffer. The finally block restores it.
		int oldPackAlignment = GL11.glGetInteger(GL11.GL_PACK_ALIGNMENT);
		int oldPackRowLength = GL11.glGetInteger(GL11.GL_PACK_ROW_LENGTH);
		int oldPackSkipPixels = GL11.glGetInteger(GL11.GL_PACK_SKIP_PIXELS);
		int oldPackSkipRows = GL11.glGetInteger(GL11.GL_PACK_SKIP_ROWS);
		int oldPackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
		GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
		GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
		GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, 0);
		GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, 0);
		GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, 0);
		try {
			for (Map.Entry<ResourceLocation, TextureAtlasSprite> entry : selectedSprites) {
				TextureAtlasSprite sprite = entry.getValue();
				// Texels are compared with the sprite's first unique frame, or frame 0 if it has
				// none.
				int frame = sprite.contents().getUniqueFrames().findFirst().orElse(0);
				int sampleWidth = Math.min(QUALITY_SAMPLE_EDGE, sprite.contents().width());
				int sampleHeight = Math.min(QUALITY_SAMPLE_EDGE, sprite.contents().height());
				if (sampleWidth <= 0 || sampleHeight <= 0) {
					continue;
				}
				int rightOffset = sprite.contents().width() - sampleWidth;
				int bottomOffset = sprite.contents().height() - sampleHeight;
				// Four corners and the centre, each at most 8x8. Example: a 16x8 sprite yields
				// (0,0), (8,0), (0,0), (8,0), (4,0), so three distinct windows are read.
				int[][] windows = {
						{0, 0},
						{rightOffset, 0},
						{0, bottomOffset},
						{rightOffset, bottomOffset},
						{rightOffset / 2, bottomOffset / 2}
				};
				List<Long> seen = new ArrayList<>(windows.length);
				for (int[] window : windows) {
					// Packs y into the high half and x into the low half so windows that coincide
					// on small sprites are read once.
					long key = ((long) window[1] << 32) | Integer.toUnsignedLong(window[0]);
					if (seen.contains(key)) {
						continue;
					}
					seen.add(key);
					ByteBuffer actual = MemoryUtil.memAlloc(sampleWidth * sampleHeight * 4);
					try {
						GL45.glGetTextureSubImage(
								session.textureId,
								0,
								sprite.getX() + window[0],
								sprite.getY() + window[1],
								0,
								sampleWidth,
								sampleHeight,
								1,
								GL_RGBA,
								GL_UNSIGNED_BYTE,
								actual);
						for (int y = 0; y < sampleHeight; y++) {
							for (int x = 0; x < sampleWidth; x++) {
								int index = (y * sampleWidth + x) * 4;
								int actualR = actual.get(index) & 0xFF;
								int actualG = actual.get(index + 1) & 0xFF;
								int actualB = actual.get(index + 2) & 0xFF;
								int actualA = actual.get(index + 3) & 0xFF;
								// getPixelRGBA packs red in the lowest byte and alpha in the
								// highest, so the shifts below line it up with the R, G, B, A byte
								// order of the readback.
								int expected = sprite.getPixelRGBA(frame, window[0] + x, window[1] + y);
								metrics.add(
										expected & 0xFF,
										(expected >>> 8) & 0xFF,
										(expected >>> 16) & 0xFF,
										(expected >>> 24) & 0xFF,
										actualR, actualG, actualB, actualA);
							}
						}
					} finally {
						MemoryUtil.memFree(actual);
					}
				}
			}
			// At least one compared pixel is needed for the gate to pass.
			metrics.complete = metrics.pixels > 0L;
			return metrics;
		} catch (Throwable throwable) {
			LOGGER.warn("[Atlas] BC7 sample readback failed; transaction will roll back to RGBA8", throwable);
			return metrics;
		} finally {
			GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, oldPackAlignment);
			GL11.glPixelStorei(GL11.GL_PACK_ROW_LENGTH, oldPackRowLength);
			GL11.glPixelStorei(GL11.GL_PACK_SKIP_PIXELS, oldPackSkipPixels);
			GL11.glPixelStorei(GL11.GL_PACK_SKIP_ROWS, oldPackSkipRows);
			GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, oldPackBuffer);
		}
	}

	/**
	 * Picks indices spread across source, including both ends, up to targetCount total. Example:
	 * for 4 from 10 items, i*9/3 gives 0, 3, 6, 9. A single pick takes the middle item. Items
	 * already present are skipped, then a front-to-back scan tops up any shortfall.
	 */
	private static <T> void addEvenlySpaced(List<T> destination, List<T> source, int targetCount) {
		if (source.isEmpty() || destination.size() >= targetCount) {
			return;
		}
		int remaining = targetCount - destination.size();
		int additionalCount = Math.min(remaining, source.size());
		for (int i = 0; i < additionalCount; i++) {
			int sourceIndex;
			if (additionalCount == 1) {
				sourceIndex = source.size() / 2;
			} else {
				sourceIndex = (int) ((long) i * (source.size() - 1L) / (additionalCount - 1L));
			}
			T candidate = source.get(sourceIndex);
			if (!destination.contains(candidate)) {
				destination.add(candidate);
			}
		}
		if (destination.size() < targetCount) {
			for (T candidate : source) {
				if (!destination.contains(candidate)) {
					destination.add(candidate);
				}
				if (destination.size() >= targetCount) {
					break;
				}
			}
		}
	}

	/**
	 * Turns compression off first, so any allocate or upload call reached during the replay passes
	 * through as RGBA8. It then swaps in a fresh encoder-less AtlasState, reallocates every level,
	 * and re-uploads each sprite's first frame. Any GL error, or a level 0 still reporting
	 * compressed, throws.
	 */
	private static void replayExactRgba8(UploadSession session, String reason) {
		session.compressionActive = false;
		session.state.close();
		session.state = new AtlasState(
				session.textureId,
				session.preparations.width(),
				session.preparations.height(),
				session.preparations.mipLevel());

		// The allocation and sprite uploads act on the bound texture, so the atlas is bound
		// explicitly.
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, session.textureId);
		int oldPixelUnpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
		// With an unpack buffer bound, sprite pointers would be read as buffer offsets. Unbinding
		// it makes them client memory.
		GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
		try {
			TextureUtil.prepareImage(
					session.textureId,
					session.preparations.mipLevel(),
					session.preparations.width(),
					session.preparations.height());
			for (TextureAtlasSprite sprite : session.preparations.regions().values()) {
				sprite.uploadFirstFrame();
			}
		} finally {
			GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, oldPixelUnpackBuffer);
		}
		List<Integer> replayErrors = drainGlErrors("during exact RGBA8 fallback replay");
		if (!replayErrors.isEmpty()) {
			throw new IllegalStateException(
					"BC7 failed and exact RGBA8 replay also produced GL errors: " + replayErrors);
		}
		int level0Compressed = GL11.glGetTexLevelParameteri(
				GL11.GL_TEXTURE_2D, 0, GL13Compat.GL_TEXTURE_COMPRESSED);
		if (level0Compressed != GL11.GL_FALSE) {
			throw new IllegalStateException("Exact RGBA8 replay left a compressed level-zero image");
		}
		LOGGER.warn(
				"[Atlas] BC7 rolled back transactionally to exact RGBA8: {}. All {} prepared sprite sources were replayed.",
				reason,
				session.preparations.regions().size());
	}

	/**
	 * Reads at most 32 errors so the loop always ends, and returns them for the caller's gate
	 * after logging.
	 */
	private static List<Integer> drainGlErrors(String stage) {
		List<Integer> errors = new ArrayList<>(2);
		int error;
		while ((error = GL11.glGetError()) != GL11.GL_NO_ERROR) {
			errors.add(error);
			if (errors.size() >= 32) {
				break;
			}
		}
		if (!errors.isEmpty()) {
			LOGGER.error("[Atlas] OpenGL errors {} {}. Errors were logged, never silently cleared.", errors, stage);
		}
		return errors;
	}

	private static String format3(double value) {
		// Locale.ROOT keeps '.' as the decimal separator in the log whatever the default locale.
		return String.format(Locale.ROOT, "%.3f", value);
	}

	/**
	 * Per-build transaction state shared by allocate, upload and finish through ACTIVE. The
	 * AtlasState it owns is replaced on rollback and handed to LIVE on commit.
	 */
	public static final class UploadSession implements AutoCloseable {
		private final TextureAtlas atlas;
		private final SpriteLoader.Preparations preparations;
		private final int textureId;
		private final Preflight preflight;
		private final String admissionReason;
		private final boolean readbackSupported;
		private final long startedNanos = System.nanoTime();
		/**
		 * Replaced by replayExactRgba8. After commit it is owned by LIVE rather than by this
		 * session.
		 */
		private AtlasState state;
		private ZeroCopySource zeroSource;
		private boolean compressionActive;
		/**
		 * True once any level received BC7 storage. This decides whether an abort or failure needs
		 * a replay.
		 */
		private boolean everCompressed;
		/**
		 * Set by abortAllocationToRgba. finish then rolls back even if every later gate passes.
		 */
		private boolean failed;
		private String failureReason;
		private boolean stateTransferred;
		private long actualCompressedBytes;

		private UploadSession(
				TextureAtlas atlas,
				SpriteLoader.Preparations preparations,
				int textureId,
				boolean compressionActive,
				Preflight preflight,
				String admissionReason,
				boolean readbackSupported,
				AtlasBc7ComputeEncoder computeEncoder) {
			this.atlas = atlas;
			this.preparations = preparations;
			this.textureId = textureId;
			this.preflight = preflight;
			this.admissionReason = admissionReason;
			this.readbackSupported = readbackSupported;
			this.compressionActive = compressionActive;
			this.state = new AtlasState(
					textureId,
					preparations.width(),
					preparations.height(),
					preparations.mipLevel(),
					computeEncoder);
		}

		private ZeroCopySource zeroSource() {
			if (zeroSource == null) {
				zeroSource = new ZeroCopySource();
			}
			return zeroSource;
		}

		/**
		 * Only the first call takes effect: later calls see compressionActive false and return,
		 * keeping the first reason. The atlas is rebound because the reallocation acts on the
		 * bound texture.
		 */
		private void abortAllocationToRgba(String reason) {
			if (!compressionActive) {
				return;
			}
			failed = true;
			failureReason = reason;
			compressionActive = false;
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
			state.reallocateDefinedLevelsRgba8();
			LOGGER.warn("[Atlas] BC7 allocation aborted before sprite upload; continuing in RGBA8: {}", reason);
		}

		/**
		 * Each level 0..mipLevel must have the halved base size, the BPTC internal format and the
		 * compressed flag. Example: with a 4096 base, level 2 must be 1024x1024. Reported image
		 * sizes are added up for the commit log.
		 */
		private boolean validateCompressedLevels() {
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
			long actualBytes = 0L;
			for (int level = 0; level <= preparations.mipLevel(); level++) {
				int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, level, GL11.GL_TEXTURE_WIDTH);
				int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, level, GL11.GL_TEXTURE_HEIGHT);
				int internalFormat = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, level,
						GL11.GL_TEXTURE_INTERNAL_FORMAT);
				int compressed = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, level,
						GL13Compat.GL_TEXTURE_COMPRESSED);
				// 36492 = GL_COMPRESSED_RGBA_BPTC_UNORM
				if (width != preparations.width() >> level
						|| height != preparations.height() >> level
						|| internalFormat != 36492
						|| compressed != GL11.GL_TRUE) {
					return false;
				}
				int imageSize = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, level,
						GL13Compat.GL_TEXTURE_COMPRESSED_IMAGE_SIZE);
				if (imageSize > 0) {
					actualBytes += Integer.toUnsignedLong(imageSize);
				}
			}
			actualCompressedBytes = actualBytes;
			return true;
		}

		@Override
		public void close() {
			// The zero source is always freed. The state is freed only if it was not handed to
			// LIVE.
			if (zeroSource != null) {
				zeroSource.close();
				zeroSource = null;
			}
			if (!stateTransferred && state != null) {
				state.close();
			}
		}
	}

	/**
	 * Per-texture shadow and upload routing. For each mip level and 4x4 block it keeps the last
	 * composed RGBA of the blocks that unaligned sprites only partly cover, and it re-merges them
	 * into every later staged write.
	 */
	private static final class AtlasState implements AutoCloseable {
		private final int textureId;
		private final int baseWidth;
		private final int baseHeight;
		private final int maxMip;
		/**
		 * Level sizes recorded by defineLevel. A value of 0 means the level was never allocated
		 * through this state.
		 */
		private final int[] widths;
		private final int[] heights;
		/**
		 * Keyed by rowKey(level, blockY), then blockX. Each value holds 64 bytes: 16 texels of
		 * RGBA in row-major order within the block.
		 */
		private final Map<Long, Map<Integer, byte[]>> boundaryRows = new HashMap<>();
		private ByteBuffer staging;
		private AtlasBc7ComputeEncoder directEncoder;
		private long directUploads;
		private long stagedUploads;
		private boolean committed;
		/**
		 * Counts uploads after commit and drives the sampled error checks.
		 */
		private long committedUploads;

		private AtlasState(int textureId, int baseWidth, int baseHeight, int maxMip) {
			this(textureId, baseWidth, baseHeight, maxMip, null);
		}

		private AtlasState(int textureId, int baseWidth, int baseHeight, int maxMip,
				AtlasBc7ComputeEncoder directEncoder) {
			this.textureId = textureId;
			this.baseWidth = baseWidth;
			this.baseHeight = baseHeight;
			this.maxMip = maxMip;
			this.widths = new int[maxMip + 1];
			this.heights = new int[maxMip + 1];
			this.directEncoder = directEncoder;
		}

		private void defineLevel(int level, int width, int height) {
			// Levels outside 0..maxMip throw rather than write past the size arrays.
			if (level < 0 || level > maxMip) {
				throw new IllegalArgumentException("Unexpected atlas mip level " + level);
			}
			widths[level] = width;
			heights[level] = height;
		}

		private void reallocateDefinedLevelsRgba8() {
			// The encoder is closed because its storage is about to be replaced.
			if (directEncoder != null) {
				directEncoder.close();
				directEncoder = null;
			}
			int oldPixelUnpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
			// A null pointer with an unpack buffer bound would mean offset 0 in that buffer.
			// Unbinding it makes the calls below allocate without data.
			GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
			try {
				for (int level = 0; level <= maxMip; level++) {
					if (widths[level] <= 0 || heights[level] <= 0) {
						continue;
					}
					GlStateManager._texImage2D(
							GL11.GL_TEXTURE_2D,
							level,
							GL_RGBA,
							widths[level],
							heights[level],
							0,
							GL_RGBA,
							GL_UNSIGNED_BYTE,
							null);
				}
			} finally {
				GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, oldPixelUnpackBuffer);
			}
			// The shadow and staging describe BC7 contents that no longer exist.
			boundaryRows.clear();
			releaseStaging();
		}

		/**
		 * Handles one sprite write into BC7 storage. A block-aligned write refreshes any
		 * overlapping shadow blocks and uploads directly. An unaligned write is composed into a
		 * zeroed, outward-aligned staging rectangle with restored shadow blocks, re-shadowed, and
		 * uploaded as a whole. Unsupported formats or levels throw.
		 */
		private void upload(int target, int mipLevel, int xOffset, int yOffset, int width, int height,
				int format, int type, long pixels) {
			if (target != GL11.GL_TEXTURE_2D
					|| format != GL_RGBA
					|| type != GL_UNSIGNED_BYTE
					|| pixels == 0L
					|| mipLevel < 0
					|| mipLevel > maxMip) {
				throw new IllegalStateException("Unsupported upload into committed BC7 block atlas: target="
						+ target + ", level=" + mipLevel + ", format=" + format + ", type=" + type
						+ ", pixels=" + pixels);
			}
			// States built by replay or commit may not have the level recorded, so the size falls
			// back to the base size shifted by the level.
			int levelWidth = widths[mipLevel] > 0 ? widths[mipLevel] : baseWidth >> mipLevel;
			int levelHeight = heights[mipLevel] > 0 ? heights[mipLevel] : baseHeight >> mipLevel;
			boolean direct = AtlasTextureStoragePolicy.validBc7SubImage(
					xOffset,
					yOffset,
					width,
					height,
					levelWidth,
					levelHeight);
			// Paths that read the source pixels on the CPU cannot accept a
			// pixel-unpack buffer offset in place of a memory address.
			boolean needsCpuSource = directEncoder != null || !direct || !boundaryRows.isEmpty();
			if (needsCpuSource && GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING) != 0) {
				throw new IllegalStateException("BC7 boundary/compute upload received a PBO offset instead of a CPU-readable NativeImage pointer");
			}
			if (direct) {
				// Existing shadow blocks that this aligned write overlaps take its texels. Without
				// this, a later unaligned neighbour would restore older texels over them.
				synchronizeCachedBlocksFromSource(
						mipLevel,
						xOffset,
						yOffset,
						width,
						height,
						pixels);
				if (directEncoder != null) {
					// The same 268435456-byte limit as the staged path, also capped so the int
					// cast below is exact.
					long rgbaBytes = AtlasTextureStoragePolicy.rgbaBytes(width, height);
					if (rgbaBytes > 268435456L
							|| rgbaBytes > Integer.MAX_VALUE) {
						throw new IllegalStateException("Aligned BC7 source exceeds direct staging: "
								+ width + 'x' + height);
					}
					ByteBuffer imageStaging = staging((int) rgbaBytes);
					// The source is repacked tightly, honouring the caller's current unpack row
					// length and skips.
					SourceLayout source = SourceLayout.capture(width);
					copySourceToStage(
							pixels,
							source,
							width,
							height,
							0,
							0,
							width,
							imageStaging);
					imageStaging.position(0).limit((int) rgbaBytes);
					directEncoder.encodeAndUpload(
							target,
							mipLevel,
							xOffset,
							yOffset,
							width,
							height,
							imageStaging);
				} else {
					GlStateManager._texSubImage2D(
							target,
							mipLevel,
							xOffset,
							yOffset,
							width,
							height,
							format,
							type,
							pixels);
				}
				directUploads++;
				validateCommittedUploadIfNeeded();
				return;
			}

			// Example: a 3x4 write at (5,0) stages a 4-wide rectangle from x=4. Texel 4 comes from
			// the shadow of block 1 if present, or stays zero (transparent), and the source lands
			// at stage column 1.
			AtlasTextureStoragePolicy.Rect rect = AtlasTextureStoragePolicy.alignedBc7Rect(
					xOffset,
					yOffset,
					width,
					height,
					levelWidth,
					levelHeight);
			long stagingBytes = rect.valid()
					? AtlasTextureStoragePolicy.rgbaBytes(rect.width(), rect.height())
					: Long.MAX_VALUE;
			if (!rect.valid()
					|| stagingBytes > 268435456L
					|| stagingBytes > Integer.MAX_VALUE) {
				throw new IllegalStateException("Pack emitted an unsafe BC7 atlas sub-upload: "
						+ xOffset + ',' + yOffset + ' ' + width + 'x' + height + " at mip " + mipLevel);
			}

			ByteBuffer stage = staging((int) stagingBytes);
			// Zeroing first makes padding texels with no shadowed value come out transparent
			// rather than leftover staging data.
			MemoryUtil.memSet(MemoryUtil.memAddress(stage), 0, stagingBytes);
			// Shadowed texels are restored before the source copy, so the new sprite overwrites
			// only the texels it owns.
			forEachBoundaryBlock(xOffset, yOffset, width, height,
					(blockX, blockY) -> {
						byte[] blockRgba = getBlock(mipLevel, blockX, blockY);
						if (blockRgba != null) {
							copyBlockToStage(blockRgba, blockX, blockY, rect, stage);
						}
					});
			SourceLayout source = SourceLayout.capture(width);
			copySourceToStage(
					pixels,
					source,
					width,
					height,
					xOffset - rect.x(),
					yOffset - rect.y(),
					rect.width(),
					stage);

			// Store the composed texels of every boundary block, including transparent
			// padding, so a later adjacent upload keeps them instead of old data.
			forEachBoundaryBlock(xOffset, yOffset, width, height,
					(blockX, blockY) -> {
						byte[] canonicalRgba = getOrCreateBlock(mipLevel, blockX, blockY);
						copyStageToBlock(stage, rect, blockX, blockY, canonicalRgba);
					});

			stage.position(0).limit((int) stagingBytes);
			if (directEncoder != null) {
				directEncoder.encodeAndUpload(
						target,
						mipLevel,
						rect.x(),
						rect.y(),
						rect.width(),
						rect.height(),
						stage);
			} else {
				// The staging rectangle is tightly packed RGBA, so the current
				// unpack state is reset for this upload and restored afterwards.
				PixelUnpackState savedUnpackState = PixelUnpackState.capture();
				try {
					savedUnpackState.setTightRgba();
					GlStateManager._texSubImage2D(
							target,
							mipLevel,
							rect.x(),
							rect.y(),
							rect.width(),
							rect.height(),
							GL_RGBA,
							GL_UNSIGNED_BYTE,
							MemoryUtil.memAddress(stage));
				} finally {
					savedUnpackState.restore();
				}
			}
			stagedUploads++;
			validateCommittedUploadIfNeeded();
		}

		/**
		 * A failed check throws instead of letting the next animation frame repeat the same driver
		 * error.
		 */
		private void validateCommittedUploadIfNeeded() {
			if (!committed) {
				return;
			}
			committedUploads++;
			// Check the first 16 uploads and then every power-of-two upload, to limit
			// the driver synchronization caused by glGetError.
			if (committedUploads > 16L && (committedUploads & (committedUploads - 1L)) != 0L) {
				return;
			}
			List<Integer> errors = drainGlErrors("during committed BC7 animation upload #" + committedUploads);
			if (!errors.isEmpty()) {
				throw new IllegalStateException(
						"Committed BC7 animation upload failed; stopped before repeated driver-error/log spam: "
								+ errors);
			}
		}

		/**
		 * Only shadow blocks that already exist and lie in the write's block span are patched, and
		 * only the texels the write covers.
		 */
		private void synchronizeCachedBlocksFromSource(
				int level,
				int xOffset,
				int yOffset,
				int width,
				int height,
				long pixels) {
			if (boundaryRows.isEmpty()) {
				return;
			}
			SourceLayout source = SourceLayout.capture(width);
			int firstBlockY = yOffset >>> 2;
			int lastBlockY = (yOffset + height - 1) >>> 2;
			int firstBlockX = xOffset >>> 2;
			int lastBlockX = (xOffset + width - 1) >>> 2;
			for (int blockY = firstBlockY; blockY <= lastBlockY; blockY++) {
				Map<Integer, byte[]> row = boundaryRows.get(rowKey(level, blockY));
				if (row == null || row.isEmpty()) {
					continue;
				}
				for (Map.Entry<Integer, byte[]> entry : row.entrySet()) {
					int blockX = entry.getKey();
					if (blockX < firstBlockX || blockX > lastBlockX) {
						continue;
					}
					patchBlockFromSource(
							entry.getValue(),
							blockX,
							blockY,
							xOffset,
							yOffset,
							width,
							height,
							pixels,
							source);
				}
			}
		}

		/**
		 * Visits each block touched by the write that has a partial edge, once each. Rows are
		 * visited whole when the top or bottom edge is unaligned, then the left and right column
		 * blocks between them. Example: x=3, w=5, y=0, h=4 visits only block (0,0).
		 */
		private void forEachBoundaryBlock(int xOffset, int yOffset, int width, int height,
				BlockConsumer consumer) {
			int x1 = xOffset + width;
			int y1 = yOffset + height;
			int firstX = xOffset >>> 2;
			int lastX = (x1 - 1) >>> 2;
			int firstY = yOffset >>> 2;
			int lastY = (y1 - 1) >>> 2;
			boolean topPartial = (yOffset & 3) != 0;
			boolean bottomPartial = (y1 & 3) != 0;
			if (topPartial) {
				for (int blockX = firstX; blockX <= lastX; blockX++) {
					consumer.accept(blockX, firstY);
				}
			}
			// A write inside a single block row with both edges partial was already visited by the
			// top pass.
			if (bottomPartial && (!topPartial || lastY != firstY)) {
				for (int blockX = firstX; blockX <= lastX; blockX++) {
					consumer.accept(blockX, lastY);
				}
			}
			boolean leftPartial = (xOffset & 3) != 0;
			boolean rightPartial = (x1 & 3) != 0;
			int minY = firstY + (topPartial ? 1 : 0);
			int maxY = lastY - (bottomPartial ? 1 : 0);
			for (int blockY = minY; blockY <= maxY; blockY++) {
				if (leftPartial) {
					consumer.accept(firstX, blockY);
				}
				// Same idea for a write within one block column.
				if (rightPartial && (!leftPartial || lastX != firstX)) {
					consumer.accept(lastX, blockY);
				}
			}
		}

		private byte[] getBlock(int level, int blockX, int blockY) {
			Map<Integer, byte[]> row = boundaryRows.get(rowKey(level, blockY));
			return row != null ? row.get(blockX) : null;
		}

		/**
		 * New blocks start as 64 zero bytes, i.e. transparent black.
		 */
		private byte[] getOrCreateBlock(int level, int blockX, int blockY) {
			return boundaryRows.computeIfAbsent(rowKey(level, blockY), ignored -> new HashMap<>())
					.computeIfAbsent(blockX, ignored -> new byte[BLOCK_BYTES]);
		}

		private long boundaryBlockCount() {
			long blocks = 0L;
			for (Map<Integer, byte[]> row : boundaryRows.values()) {
				blocks += row.size();
			}
			return blocks;
		}

		/**
		 * The buffer only grows and is reused across uploads. Its contents are not cleared here,
		 * so callers zero or overwrite it.
		 */
		private ByteBuffer staging(int bytes) {
			if (staging == null || staging.capacity() < bytes) {
				releaseStaging();
				staging = MemoryUtil.memAlloc(bytes);
			}
			staging.clear();
			staging.limit(bytes);
			return staging;
		}

		private void releaseStaging() {
			if (staging != null) {
				MemoryUtil.memFree(staging);
				staging = null;
			}
		}

		/**
		 * CPU copy of the staged compose path for the self-test, taking a tightly packed RGBA
		 * array. It uses the sizes set by defineLevel and returns a copy of the composed
		 * rectangle.
		 */
		private byte[] testComposeStaged(int level, int x, int y, int width, int height, byte[] rgba) {
			int levelWidth = widths[level];
			int levelHeight = heights[level];
			AtlasTextureStoragePolicy.Rect rect = AtlasTextureStoragePolicy.alignedBc7Rect(
					x, y, width, height, levelWidth, levelHeight);
			int bytes = Math.toIntExact(AtlasTextureStoragePolicy.rgbaBytes(rect.width(), rect.height()));
			ByteBuffer stage = staging(bytes);
			MemoryUtil.memSet(MemoryUtil.memAddress(stage), 0, bytes);
			forEachBoundaryBlock(x, y, width, height,
					(blockX, blockY) -> {
						byte[] blockRgba = getBlock(level, blockX, blockY);
						if (blockRgba != null) {
							copyBlockToStage(blockRgba, blockX, blockY, rect, stage);
						}
					});
			for (int row = 0; row < height; row++) {
				for (int column = 0; column < width; column++) {
					int source = (row * width + column) * 4;
					int destination = ((row + y - rect.y()) * rect.width() + column + x - rect.x()) * 4;
					for (int channel = 0; channel < 4; channel++) {
						stage.put(destination + channel, rgba[source + channel]);
					}
				}
			}
			forEachBoundaryBlock(x, y, width, height,
					(blockX, blockY) -> {
						byte[] blockRgba = getOrCreateBlock(level, blockX, blockY);
						copyStageToBlock(stage, rect, blockX, blockY, blockRgba);
					});
			byte[] result = new byte[bytes];
			for (int i = 0; i < bytes; i++) {
				result[i] = stage.get(i);
			}
			return result;
		}

		/**
		 * Counterpart of patchBlockFromSource for a tightly packed array. It updates only existing
		 * shadow blocks, as a direct upload would.
		 */
		private void testPatchCachedDirect(int level, int x, int y, int width, int height, byte[] rgba) {
			int firstBlockY = y >>> 2;
			int lastBlockY = (y + height - 1) >>> 2;
			int firstBlockX = x >>> 2;
			int lastBlockX = (x + width - 1) >>> 2;
			for (int blockY = firstBlockY; blockY <= lastBlockY; blockY++) {
				Map<Integer, byte[]> row = boundaryRows.get(rowKey(level, blockY));
				if (row == null) {
					continue;
				}
				for (Map.Entry<Integer, byte[]> entry : row.entrySet()) {
					int blockX = entry.getKey();
					if (blockX < firstBlockX || blockX > lastBlockX) {
						continue;
					}
					byte[] block = entry.getValue();
					int x0 = Math.max(x, blockX * 4);
					int y0 = Math.max(y, blockY * 4);
					int x1 = Math.min(x + width, blockX * 4 + 4);
					int y1 = Math.min(y + height, blockY * 4 + 4);
					for (int sampleY = y0; sampleY < y1; sampleY++) {
						for (int sampleX = x0; sampleX < x1; sampleX++) {
							int source = ((sampleY - y) * width + sampleX - x) * 4;
							int destination = (((sampleY & 3) * 4) + (sampleX & 3)) * 4;
							System.arraycopy(rgba, source, block, destination, 4);
						}
					}
				}
			}
		}

		@Override
		public void close() {
			// Frees native staging memory, forgets shadow blocks and closes any encoder. Callers
			// must not use the state afterwards.
			releaseStaging();
			boundaryRows.clear();
			if (directEncoder != null) {
				directEncoder.close();
				directEncoder = null;
			}
		}
	}

	/**
	 * A transparent 2048x2048 RGBA8 texture attached to its own read framebuffer. It is the copy
	 * source used to zero freshly allocated BC7 levels.
	 */
	private static final class ZeroCopySource implements AutoCloseable {
		private final int texture;
		private final int framebuffer;

		private ZeroCopySource() {
			int oldTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
			int oldReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
			PixelUnpackState oldUnpackState = PixelUnpackState.capture();
			texture = GL11.glGenTextures();
			framebuffer = GL30.glGenFramebuffers();
			// calloc gives zeroed memory: 2048*2048*4 = 16,777,216 bytes, freed once uploaded.
			ByteBuffer zero = MemoryUtil.memCalloc(ZERO_TILE_SIZE * ZERO_TILE_SIZE * 4);
			try {
				oldUnpackState.setTightRgba();
				GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
				GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, ZERO_TILE_SIZE, ZERO_TILE_SIZE,
						0, GL_RGBA, GL_UNSIGNED_BYTE, zero);
				GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
				GL30.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
						GL11.GL_TEXTURE_2D, texture, 0);
				GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
				int status = GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER);
				// An incomplete framebuffer throws. allocate catches it and abandons BC7 for this
				// atlas.
				if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
					throw new IllegalStateException("transparent zero-copy framebuffer incomplete: " + status);
				}
			} finally {
				MemoryUtil.memFree(zero);
				oldUnpackState.restore();
				GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, oldReadFramebuffer);
				GL11.glBindTexture(GL11.GL_TEXTURE_2D, oldTexture);
			}
		}

		/**
		 * Copies from the read framebuffer into the currently bound texture level in tiles no
		 * larger than the source. Example: a 4096x4096 level takes four 2048x2048 copies, and a
		 * 1024 level takes one. Bindings are restored afterwards.
		 */
		private void clearBoundCompressedLevel(int level, int width, int height) {
			int oldBoundTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
			int oldReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
			int oldReadBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
			try {
				GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
				GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
				GL11.glBindTexture(GL11.GL_TEXTURE_2D, oldBoundTexture);
				for (int y = 0; y < height; y += ZERO_TILE_SIZE) {
					int tileHeight = Math.min(ZERO_TILE_SIZE, height - y);
					for (int x = 0; x < width; x += ZERO_TILE_SIZE) {
						int tileWidth = Math.min(ZERO_TILE_SIZE, width - x);
						GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, level, x, y, 0, 0,
								tileWidth, tileHeight);
					}
				}
			} finally {
				GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, oldReadFramebuffer);
				GL11.glReadBuffer(oldReadBuffer);
				GL11.glBindTexture(GL11.GL_TEXTURE_2D, oldBoundTexture);
			}
		}

		@Override
		public void close() {
			GL30.glDeleteFramebuffers(framebuffer);
			GL11.glDeleteTextures(texture);
		}
	}

	/**
	 * Copies row by row, because the source stride follows the unpack row length and skips while
	 * the destination stride is destinationRowPixels. Both offsets are computed in long to avoid
	 * int overflow on large atlases.
	 */
	private static void copySourceToStage(long source, SourceLayout layout, int copiedWidth, int copiedHeight,
			int destinationX, int destinationY, int destinationRowPixels, ByteBuffer destination) {
		long destinationAddress = MemoryUtil.memAddress(destination);
		for (int row = 0; row < copiedHeight; row++) {
			long sourceOffset = (((long) layout.skipRows + row) * layout.rowLength + layout.skipPixels) * 4L;
			long destinationOffset = (((long) destinationY + row) * destinationRowPixels + destinationX) * 4L;
			MemoryUtil.memCopy(source + sourceOffset, destinationAddress + destinationOffset,
					copiedWidth * 4L);
		}
	}

	/**
	 * Writes the part of the upload inside this block into the shadow. Example: texel (6,5) goes
	 * to byte ((1*4)+2)*4 = 24 of its block.
	 */
	private static void patchBlockFromSource(byte[] blockRgba, int blockX, int blockY,
			int uploadX, int uploadY, int uploadWidth, int uploadHeight,
			long source, SourceLayout layout) {
		int x0 = Math.max(uploadX, blockX * 4);
		int y0 = Math.max(uploadY, blockY * 4);
		int x1 = Math.min(uploadX + uploadWidth, blockX * 4 + 4);
		int y1 = Math.min(uploadY + uploadHeight, blockY * 4 + 4);
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				long sourcePixel = ((long) layout.skipRows + y - uploadY) * layout.rowLength
						+ layout.skipPixels + x - uploadX;
				long sourcePixelAddress = source + sourcePixel * 4L;
				int blockIndex = (((y & 3) * 4) + (x & 3)) * 4;
				for (int channel = 0; channel < 4; channel++) {
					blockRgba[blockIndex + channel] = MemoryUtil.memGetByte(sourcePixelAddress + channel);
				}
			}
		}
	}

	/**
	 * Only texels inside the staging rectangle are written, so blocks at the rectangle's edge are
	 * clipped.
	 */
	private static void copyBlockToStage(byte[] blockRgba, int blockX, int blockY,
			AtlasTextureStoragePolicy.Rect rect, ByteBuffer stage) {
		for (int localY = 0; localY < 4; localY++) {
			int y = blockY * 4 + localY;
			if (y < rect.y() || y >= rect.y() + rect.height()) {
				continue;
			}
			for (int localX = 0; localX < 4; localX++) {
				int x = blockX * 4 + localX;
				if (x < rect.x() || x >= rect.x() + rect.width()) {
					continue;
				}
				int source = (localY * 4 + localX) * 4;
				int destination = ((y - rect.y()) * rect.width() + x - rect.x()) * 4;
				for (int channel = 0; channel < 4; channel++) {
					stage.put(destination + channel, blockRgba[source + channel]);
				}
			}
		}
	}

	/**
	 * Reverse of copyBlockToStage, with the same clipping to the rectangle.
	 */
	private static void copyStageToBlock(ByteBuffer stage, AtlasTextureStoragePolicy.Rect rect,
			int blockX, int blockY, byte[] blockRgba) {
		for (int localY = 0; localY < 4; localY++) {
			int y = blockY * 4 + localY;
			if (y < rect.y() || y >= rect.y() + rect.height()) {
				continue;
			}
			for (int localX = 0; localX < 4; localX++) {
				int x = blockX * 4 + localX;
				if (x < rect.x() || x >= rect.x() + rect.width()) {
					continue;
				}
				int source = ((y - rect.y()) * rect.width() + x - rect.x()) * 4;
				int destination = (localY * 4 + localX) * 4;
				for (int channel = 0; channel < 4; channel++) {
					blockRgba[destination + channel] = stage.get(source + channel);
				}
			}
		}
	}

	/**
	 * Level in the high 32 bits, blockY as an unsigned value in the low bits. Example: level 2,
	 * row 5 gives (2 << 32) | 5.
	 */
	private static long rowKey(int level, int blockY) {
		return (((long) level) << 32) | (blockY & 0xFFFF_FFFFL);
	}

	@FunctionalInterface
	private interface BlockConsumer {
		void accept(int blockX, int blockY);
	}

	/**
	 * Layout of the caller's source pixels as the current unpack state describes them.
	 */
	private record SourceLayout(int rowLength, int skipPixels, int skipRows) {
		private static SourceLayout capture(int width) {
			int rowLength = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
			// A GL row length of 0 means rows are exactly the upload width long.
			if (rowLength == 0) {
				rowLength = width;
			}
			return new SourceLayout(
					rowLength,
					GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS),
					GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS));
		}
	}

	/**
	 * Snapshot of unpack state, so staged and zero-source uploads can force tight RGBA and then
	 * put the caller's settings back.
	 */
	private record PixelUnpackState(int alignment, int rowLength, int skipPixels, int skipRows) {
		private static PixelUnpackState capture() {
			return new PixelUnpackState(
					GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT),
					GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH),
					GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS),
					GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS));
		}

		private void setTightRgba() {
			GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
			GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
			GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
			GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
		}

		private void restore() {
			GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, alignment);
			GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, rowLength);
			GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, skipPixels);
			GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, skipRows);
		}
	}

	private record Preflight(
			long maximumStagingBytes,
			long maximumDirectInputBytes,
			long boundaryShadowBytes,
			long rgbaBytes,
			long bc7Bytes) {
		/**
		 * Marks a pack with an unalignable sprite. Every size is maximal, so each budget check
		 * fails.
		 */
		private static final Preflight INVALID = new Preflight(
				Long.MAX_VALUE,
				Long.MAX_VALUE,
				Long.MAX_VALUE,
				Long.MAX_VALUE,
				Long.MAX_VALUE);
	}

	/**
	 * Running error totals over sampled texels, fed to the policy gate and the commit log.
	 */
	private static final class QualityMetrics {
		/**
		 * Shared result with complete false, used when sampling is skipped.
		 */
		private static final QualityMetrics UNAVAILABLE = new QualityMetrics();
		private boolean complete;
		private long pixels;
		private long rgbAbsoluteError;
		private long alphaAbsoluteError;
		private long alpha128Flips;
		private int maxRgbError;
		private int maxAlphaError;

		private void add(int expectedR, int expectedG, int expectedB, int expectedA,
				int actualR, int actualG, int actualB, int actualA) {
			int redError = Math.abs(expectedR - actualR);
			int greenError = Math.abs(expectedG - actualG);
			int blueError = Math.abs(expectedB - actualB);
			int alphaError = Math.abs(expectedA - actualA);
			pixels++;
			rgbAbsoluteError += redError + greenError + blueError;
			alphaAbsoluteError += alphaError;
			// Counts texels whose alpha falls on the other side of 128. Example: expected alpha
			// 255, actual 120 is one flip with alpha error 135.
			if ((expectedA >= 128) != (actualA >= 128)) {
				alpha128Flips++;
			}
			maxRgbError = Math.max(maxRgbError, Math.max(redError, Math.max(greenError, blueError)));
			maxAlphaError = Math.max(maxAlphaError, alphaError);
		}

		private double rgbMeanAbsoluteError() {
			// Per-channel mean: the RGB total divided by three channels per pixel. It returns 0
			// when nothing was sampled.
			return pixels == 0L ? 0.0 : rgbAbsoluteError / (pixels * 3.0);
		}

		private double alphaMeanAbsoluteError() {
			return pixels == 0L ? 0.0 : alphaAbsoluteError / (double) pixels;
		}
	}

	private static final class GL13Compat {
		private static final int GL_TEXTURE_COMPRESSED = 0x86A1;
		private static final int GL_TEXTURE_COMPRESSED_IMAGE_SIZE = 0x86A0;
	}

	/**
	 * Builds a tightly packed width*height RGBA array filled with one colour for the self-test.
	 */
	private static byte[] solidRgba(int width, int height, int red, int green, int blue, int alpha) {
		byte[] result = new byte[width * height * 4];
		for (int i = 0; i < result.length; i += 4) {
			result[i] = (byte) red;
			result[i + 1] = (byte) green;
			result[i + 2] = (byte) blue;
			result[i + 3] = (byte) alpha;
		}
		return result;
	}

	/**
	 * Throws AssertionError naming the check and the actual texel when (x,y) differs from the
	 * expected RGBA.
	 */
	private static void requirePixel(byte[] rgba, int width, int x, int y,
			int red, int green, int blue, int alpha, String failure) {
		int index = (y * width + x) * 4;
		if ((rgba[index] & 0xFF) != red
				|| (rgba[index + 1] & 0xFF) != green
				|| (rgba[index + 2] & 0xFF) != blue
				|| (rgba[index + 3] & 0xFF) != alpha) {
			throw new AssertionError(failure + ": got "
					+ (rgba[index] & 0xFF) + ',' + (rgba[index + 1] & 0xFF) + ','
					+ (rgba[index + 2] & 0xFF) + ',' + (rgba[index + 3] & 0xFF));
		}
	}
}
