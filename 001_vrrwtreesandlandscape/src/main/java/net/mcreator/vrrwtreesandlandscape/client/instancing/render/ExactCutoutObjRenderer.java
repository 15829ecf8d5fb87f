/*
 * Draws selected catalog blocks as GPU instances of one shared baked mesh per model. On the render
 * thread, onResourceReload bakes each catalog model into a StaticMesh and uploads it as a MeshGpu.
 * During section compilation, beginSection, beginBlock, tryCaptureQuad, endBlock and finishSection
 * record each block's position and its per-vertex colour-and-light words on the compiling thread.
 * installCompiledSection queues that snapshot, and every render call drains removals and a
 * budgeted share of uploads into GpuSections before drawing the visible allocations. Resource and
 * world epochs plus per-section generations discard stale snapshots, and failOpen switches the
 * path off and requests a rebuild so Vanilla geometry returns.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.shaders.Uniform;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import net.mcreator.vrrwtreesandlandscape.client.compat.RendererCompat;
import net.mcreator.vrrwtreesandlandscape.client.instancing.HighPolyCutoutObjCatalog;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ObjDepthManager;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ObjPatternManager;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;
import org.lwjgl.opengl.GL20C;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.mojang.blaze3d.systems.RenderSystem;
import net.mcreator.vrrwtreesandlandscape.client.SectionRebuildCoordinator;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import com.google.common.collect.ImmutableList;
import java.util.LinkedHashMap;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.Block;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.mcreator.vrrwtreesandlandscape.client.parallax.PatternAtlasRuntime;
import net.minecraft.client.renderer.culling.Frustum;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31C;
import org.lwjgl.opengl.GL40C;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import java.util.HashMap;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;
import net.mcreator.vrrwtreesandlandscape.client.instancing.mixin.LevelRendererVisibleSectionsAccessor;
import net.mcreator.vrrwtreesandlandscape.client.instancing.mixin.ViewAreaRenderSectionAccessor;
import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.TreeMap;
import net.minecraft.world.phys.AABB;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.opengl.ARBBaseInstance;
import org.lwjgl.opengl.ARBInstancedArrays;
import org.lwjgl.opengl.ARBMultiDrawIndirect;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GL42C;
import org.lwjgl.opengl.GL43C;

/**
 * Non-instantiable holder of static state. Compile-side methods (beginSection through
 * finishSection, the rebuild-transfer helpers and installCompiledSection) work through
 * thread-locals, atomics, volatiles and concurrent collections. GL buffers, GpuSections and
 * MeshGpus are created and released from render-thread paths such as render, onResourceReload and
 * cleanupGpuSectionsOnly.
 */
public final class ExactCutoutObjRenderer {
	private static final Logger LOGGER = LoggerFactory.getLogger("ExactCutoutObjRenderer");

	/**
	 * Raw vanilla BLOCK quad data stores 8 ints per vertex: position at 0..2, packed colour at 3,
	 * UV0 at 4..5, packed UV2 light at 6 and the normal at 7. The capture and bake code index raw
	 * arrays with this stride as literal offsets, such as source[14] for corner 1's light.
	 */
	private static final int BLOCK_VERTEX_INTS = 8;
	/**
	 * Baked static vertices keep only position and UV0, 5 ints or 20 bytes each, which is the
	 * stride configureVao uses; colour and light live in the per-instance appearance buffer
	 * instead.
	 */
	private static final int STATIC_VERTEX_INTS = 5;
	private static final int STATIC_VERTEX_BYTES = STATIC_VERTEX_INTS * Integer.BYTES;
	private static final int INDICES_PER_QUAD = 6;
	/**
	 * One packed int per vertex in an appearance pattern: red, green and blue in the low three
	 * bytes and the merged light nibbles in the top byte, as tryCaptureQuad builds it.
	 */
	private static final int APPEARANCE_INTS_PER_VERTEX = 1;
	/**
	 * Each instance record is 7 ints or 28 bytes: block x, y, z as ints, the model offset as three
	 * raw float bit patterns, and the appearance base. packInstances, configureVao and the buffer
	 * sizing all follow this layout.
	 */
	private static final int INSTANCE_BYTES = Float.BYTES * 7;
	private static final int INSTANCE_INTS = 7;
	/**
	 * Starting capacities for a new MeshGpu: 4 instance records and 2 appearance patterns, both
	 * doubled on demand.
	 */
	private static final int INITIAL_INSTANCE_SLOTS = 4;
	private static final int INITIAL_PATTERN_SLOTS = 2;
	private static final int MAX_DEPTH_BINS = 4;
	/**
	 * Clamped into 1..MAX_DEPTH_BINS from the vrrw.exact.depthBins system property; for example 9
	 * becomes 4 and 0 becomes 1. The default of 1 keeps a single model-major bin and makes
	 * depthBinningSupported false.
	 */
	private static final int REQUESTED_DEPTH_BINS = Math.max(1, Math.min(MAX_DEPTH_BINS, Integer.getInteger("vrrw.exact.depthBins", 1)));
	/**
	 * Per-frame upload limits. drainPendingUploads applies the same values as literals: at most 8
	 * sections, 64 queue polls, and a 1.75 ms budget that is only checked after the first section
	 * has uploaded.
	 */
	private static final long UPLOAD_BUDGET_NANOS = 1_750_000L;
	private static final int MIN_UPLOAD_SECTIONS_PER_FRAME = 1;
	private static final int MAX_UPLOAD_SECTIONS_PER_FRAME = 8;
	private static final int MAX_UPLOAD_QUEUE_VISITS_PER_FRAME = 64;
	/**
	 * Bumped by onResourceReloadStart. Section captures, baked meshes, pending snapshots and
	 * GpuSections remember the epoch they were made in, and any mismatch makes the later stages
	 * drop them.
	 */
	private static final AtomicInteger RESOURCE_EPOCH = new AtomicInteger(1);
	/**
	 * Bumped by onLevelUnload so snapshots compiled for the previous world are rejected in
	 * installCompiledSection and drainPendingUploads.
	 */
	private static final AtomicInteger WORLD_EPOCH = new AtomicInteger(1);
	/**
	 * Source of strictly increasing compile generations; beginSection takes the next value, so a
	 * later compile of the same section always carries a larger number.
	 */
	private static final AtomicLong NEXT_COMPILE_GENERATION = new AtomicLong();
	/**
	 * Generation of the newest accepted snapshot per section key. drainPendingUploads uploads a
	 * snapshot only while its generation still matches here, and removes the entry once the
	 * snapshot is published.
	 */
	private static final ConcurrentHashMap<Long, Long> SECTION_GENERATIONS = new ConcurrentHashMap<>();
	/**
	 * Newest CPU snapshot per section waiting for upload; installing a newer one for the same key
	 * replaces the older one before it is uploaded.
	 */
	private static final ConcurrentHashMap<Long, CpuSection> PENDING_UPLOADS = new ConcurrentHashMap<>();
	/**
	 * Upload queue of section keys; DIRTY_SET keeps each key in the queue at most once, see
	 * markDirty.
	 */
	private static final ConcurrentLinkedQueue<Long> DIRTY_SECTIONS = new ConcurrentLinkedQueue<>();
	private static final Set<Long> DIRTY_SET = ConcurrentHashMap.newKeySet();
	/**
	 * Keys whose GPU state must be released on the render thread. Filled only by
	 * queueRemovalIfOwned and drained at the start of each render call.
	 */
	private static final ConcurrentLinkedQueue<Long> REMOVED_SECTIONS = new ConcurrentLinkedQueue<>();
	/**
	 * Sections that installCompiledSection accepted with non-empty data. Membership gates removal:
	 * a key leaves this set when its removal is queued, so one ownership yields at most one
	 * removal entry.
	 */
	private static final Set<Long> OWNED_SECTION_KEYS = ConcurrentHashMap.newKeySet();
	/**
	 * Double-buffered key lists for the Iterable form of beginRenderFrame; the freshly built list
	 * is compared with the current one and swapped in only when it differs.
	 */
	private static LongArrayList vanillaVisibleSectionKeys = new LongArrayList(8192);
	private static LongArrayList nextVanillaVisibleSectionKeys = new LongArrayList(8192);
	/**
	 * Vanilla's visible-section list for the current frame, valid only while
	 * frameVanillaVisibleSectionsToken equals renderFrameToken; endRenderFrame drops the
	 * reference.
	 */
	private static ObjectArrayList<SectionRenderDispatcher.RenderSection> frameVanillaVisibleSections;
	private static long frameVanillaVisibleSectionsToken = Long.MIN_VALUE;
	/**
	 * Last source visibility revision seen; vanillaVisibilityRevision advances only when the
	 * caller's revision differs from this value.
	 */
	private static long trackedVanillaVisibilitySourceRevision = Long.MIN_VALUE;
	/**
	 * Layout revision of the view area passed with this frame's visible list; it is one of the
	 * keys that decide whether prepareVisibleAllocations rebuilds its view-index map.
	 */
	private static long frameViewAreaLayoutRevision = Long.MIN_VALUE;
	/**
	 * Per-compile-thread state: the section being compiled, the block whose quads are being
	 * captured, and a PendingSection carried between prepareRebuildTransfer and
	 * attachRebuildTransfer.
	 */
	private static final ThreadLocal<SectionCapture> CAPTURED_SECTION = new ThreadLocal<>();
	private static final ThreadLocal<BlockCapture> CAPTURED_BLOCK = new ThreadLocal<>();
	private static final ThreadLocal<PendingSection> REBUILD_TRANSFER = new ThreadLocal<>();

	/**
	 * Scratch arrays are per thread, so parallel section compiles never share an appearance or
	 * captured-bit array.
	 */
	private static final ThreadLocal<BlockScratchCache> BLOCK_SCRATCH = ThreadLocal.withInitial(BlockScratchCache::new);
	/**
	 * Published GPU state per section key; touched only from render-thread paths.
	 */
	private static final Long2ObjectOpenHashMap<GpuSection> GPU_SECTIONS = new Long2ObjectOpenHashMap<>();
	/**
	 * Maps vanilla RenderSection.index to a GpuSection for the indexed visibility path.
	 * GPU_VIEW_INDICES lists the filled slots so a reset clears only those entries.
	 */
	private static ExactCutoutObjRenderer.GpuSection[] gpuSectionsByViewIndex = new GpuSection[0];
	private static final IntArrayList GPU_VIEW_INDICES = new IntArrayList();
	/**
	 * Inputs the index map was last built from; if any differs from the current frame the map is
	 * rebuilt.
	 */
	private static ViewArea indexedViewArea;
	private static Object indexedViewAreaSections;
	private static long indexedViewAreaLayoutRevision = Long.MIN_VALUE;
	private static long indexedGpuLayoutGeneration = Long.MIN_VALUE;
	/**
	 * Reused position for view-area lookups, so the index rebuild allocates no BlockPos per
	 * section.
	 */
	private static final BlockPos.MutableBlockPos VIEW_SECTION_POS = new BlockPos.MutableBlockPos();
	/**
	 * Keys of GpuSections with hasFullDistanceAllocations, kept in step at publish and removal so
	 * key-based paths can test the ring rule without fetching the section.
	 */
	private static final LongOpenHashSet FULL_DISTANCE_SECTION_KEYS = new LongOpenHashSet();
	/**
	 * One entry per uploaded unique geometry; several StaticMesh descriptors may point at the same
	 * MeshGpu.
	 */
	private static final List<MeshGpu> GPU_MESHES = new ArrayList<>();

	/**
	 * Primary meshes by block id. The whole map is replaced at reload, so compile threads read
	 * either the old set or the new one.
	 */
	private static volatile Map<ResourceLocation, StaticMesh> meshes = Map.of();

	/**
	 * Primary meshes plus their distinct state variants; uploads, telemetry and layout logging
	 * walk this list.
	 */
	private static volatile List<StaticMesh> allMeshes = List.of();

	/**
	 * Plain programs per pass, then fully-opaque ones for the two cutout passes, then the optional
	 * material programs. Each has a matching CameraBlock and CameraFraction uniform and an
	 * AppearanceSampler location below.
	 */
	private static volatile ShaderInstance cutoutShader;
	private static volatile ShaderInstance cutoutMippedShader;
	private static volatile ShaderInstance cutoutOpaqueShader;
	private static volatile ShaderInstance cutoutMippedOpaqueShader;
	private static volatile ShaderInstance solidShader;
	private static volatile ShaderInstance cutoutMaterialShader;
	private static volatile ShaderInstance cutoutMippedMaterialShader;
	private static volatile ShaderInstance cutoutOpaqueMaterialShader;
	private static volatile ShaderInstance cutoutMippedOpaqueMaterialShader;
	private static volatile ShaderInstance solidMaterialShader;
	private static volatile Uniform cutoutCameraBlock;
	private static volatile Uniform cutoutCameraFraction;
	private static volatile Uniform cutoutMippedCameraBlock;
	private static volatile Uniform cutoutMippedCameraFraction;
	private static volatile Uniform cutoutOpaqueCameraBlock;
	private static volatile Uniform cutoutOpaqueCameraFraction;
	private static volatile Uniform cutoutMippedOpaqueCameraBlock;
	private static volatile Uniform cutoutMippedOpaqueCameraFraction;
	private static volatile Uniform solidCameraBlock;
	private static volatile Uniform solidCameraFraction;
	/**
	 * -1 marks an absent or unresolved AppearanceSampler location; use() throws if the chosen
	 * program has -1 here.
	 */
	private static volatile int solidAppearanceLocation = -1;
	private static volatile Uniform cutoutMaterialCameraBlock;
	private static volatile Uniform cutoutMaterialCameraFraction;
	private static volatile Uniform cutoutMippedMaterialCameraBlock;
	private static volatile Uniform cutoutMippedMaterialCameraFraction;
	private static volatile Uniform cutoutOpaqueMaterialCameraBlock;
	private static volatile Uniform cutoutOpaqueMaterialCameraFraction;
	private static volatile Uniform cutoutMippedOpaqueMaterialCameraBlock;
	private static volatile Uniform cutoutMippedOpaqueMaterialCameraFraction;
	private static volatile Uniform solidMaterialCameraBlock;
	private static volatile Uniform solidMaterialCameraFraction;
	private static volatile int solidMaterialAppearanceLocation = -1;
	private static volatile int cutoutAppearanceLocation = -1;
	private static volatile int cutoutMippedAppearanceLocation = -1;
	private static volatile int cutoutOpaqueAppearanceLocation = -1;
	private static volatile int cutoutMippedOpaqueAppearanceLocation = -1;
	private static volatile int cutoutMaterialAppearanceLocation = -1;
	private static volatile int cutoutMippedMaterialAppearanceLocation = -1;
	private static volatile int cutoutOpaqueMaterialAppearanceLocation = -1;
	private static volatile int cutoutMippedOpaqueMaterialAppearanceLocation = -1;
	// Indexed by fadeProgramSlot: cutout, cutout-mipped, cutout-opaque, cutout-mipped-opaque, then solid.
	private static final FadeUniformLocations[] FADE_UNIFORMS = {
			new FadeUniformLocations(), new FadeUniformLocations(), new FadeUniformLocations(), new FadeUniformLocations(),
			new FadeUniformLocations()
	};
	private static final DepthUniformLocations[] DEPTH_UNIFORMS = {
			new DepthUniformLocations(), new DepthUniformLocations(), new DepthUniformLocations(), new DepthUniformLocations(),
			new DepthUniformLocations()
	};
	/**
	 * Fade locations for the material programs, indexed by the same fadeProgramSlot as
	 * FADE_UNIFORMS.
	 */
	private static final FadeUniformLocations[] MATERIAL_FADE_UNIFORMS = {
			new FadeUniformLocations(), new FadeUniformLocations(), new FadeUniformLocations(), new FadeUniformLocations(),
			new FadeUniformLocations()
	};
	/**
	 * Depth, pattern and field locations of the material programs, resolved in
	 * onRegisterMaterialShader and read by the uploadObj methods of DrawShaderBinding.
	 */
	private static final DepthUniformLocations[] MATERIAL_DEPTH_UNIFORMS = {
			new DepthUniformLocations(), new DepthUniformLocations(), new DepthUniformLocations(), new DepthUniformLocations(),
			new DepthUniformLocations()
	};
	/**
	 * True between a completed bake and the next reload start or failOpen; beginBlock, uploads and
	 * render all require it.
	 */
	private static volatile boolean modelResourcesReady;
	/**
	 * Result of the GL capability check made on each reload; when false no mesh is baked or
	 * uploaded.
	 */
	private static volatile boolean requiredGpuFeatures;
	/**
	 * Set at reload start and cleared when the bake finishes, so nothing captured or drawn in
	 * between uses the old GPU meshes.
	 */
	private static volatile boolean reloadInvalidated;
	/**
	 * Limits failOpen's error log to one message until cleanupGpu resets it.
	 */
	private static boolean failureLogged;

	// Cached GL uniform locations of one program's distance-fade uniforms (-1 when absent).
	private static final class FadeUniformLocations {
		/**
		 * Squared distances and cull fractions that DrawShaderBinding.use sends each time a
		 * program is bound.
		 */
		int fullDetailSq = -1;
		int midSq = -1;
		int farSq = -1;
		int maxSq = -1;
		int cullFractions = -1;

		/**
		 * glGetUniformLocation yields -1 for names the program does not declare or that were
		 * optimised out. use() tests only maxSq before writing the other four as well.
		 */
		void resolve(final int programId) {
			this.fullDetailSq = GL20C.glGetUniformLocation(programId, "ExactFullDetailSq");
			this.midSq = GL20C.glGetUniformLocation(programId, "ExactMidSq");
			this.farSq = GL20C.glGetUniformLocation(programId, "ExactFarSq");
			this.maxSq = GL20C.glGetUniformLocation(programId, "ExactMaxSq");
			this.cullFractions = GL20C.glGetUniformLocation(programId, "ExactCullFractions");
		}

		/**
		 * Called when a program is dropped, so later binds skip the fade uniforms of the stale
		 * program.
		 */
		void clear() {
			this.fullDetailSq = -1;
			this.midSq = -1;
			this.farSq = -1;
			this.maxSq = -1;
			this.cullFractions = -1;
		}
	}

	// Cached GL uniform locations of one program's depth, pattern and field uniforms (-1 when absent).
	private static final class DepthUniformLocations {
		/**
		 * Locations for per-model depth, visual pattern and animated field uniforms, written by
		 * uploadObjDepth, uploadObjPattern and uploadObjField.
		 */
		int params = -1;
		int extra = -1;
		int fade = -1;
		int pattern = -1;
		int visualPatternParams = -1;
		int visualPatternExtra = -1;
		int visualPatternTarget = -1;
		int visualPatternRelief = -1;
		int visualAlbedoTarget = -1;
		int fieldParams = -1;
		int fieldShape = -1;
		int fieldColor = -1;
		int fieldTime = -1;

		/**
		 * Each name is looked up separately, and every upload method tests its own location, so a
		 * program may omit any subset of these uniforms.
		 */
		void resolve(final int programId) {
			this.params = GL20C.glGetUniformLocation(programId, "VrrwObjDepthParams");
			this.extra = GL20C.glGetUniformLocation(programId, "VrrwObjDepthExtra");
			this.fade = GL20C.glGetUniformLocation(programId, "VrrwObjDepthFade");
			this.pattern = GL20C.glGetUniformLocation(programId, "VrrwPatternParams");
			this.visualPatternParams = GL20C.glGetUniformLocation(programId, "VrrwObjPatternParams");
			this.visualPatternExtra = GL20C.glGetUniformLocation(programId, "VrrwObjPatternExtra");
			this.visualPatternTarget = GL20C.glGetUniformLocation(programId, "VrrwObjPatternTarget");
			this.visualPatternRelief = GL20C.glGetUniformLocation(programId, "VrrwObjPatternRelief");
			this.visualAlbedoTarget = GL20C.glGetUniformLocation(programId, "VrrwObjAlbedoTarget");
			this.fieldParams = GL20C.glGetUniformLocation(programId, "VrrwObjFieldParams");
			this.fieldShape = GL20C.glGetUniformLocation(programId, "VrrwObjFieldShape");
			this.fieldColor = GL20C.glGetUniformLocation(programId, "VrrwObjFieldColor");
			this.fieldTime = GL20C.glGetUniformLocation(programId, "VrrwObjFieldTime");
		}

		void clear() {
			this.params = -1;
			this.extra = -1;
			this.fade = -1;
			this.pattern = -1;
			this.visualPatternParams = -1;
			this.visualPatternExtra = -1;
			this.visualPatternTarget = -1;
			this.visualPatternRelief = -1;
			this.visualAlbedoTarget = -1;
			this.fieldParams = -1;
			this.fieldShape = -1;
			this.fieldColor = -1;
			this.fieldTime = -1;
		}
	}

	/**
	 * Maps a pass and opaque flag to an index into the uniform location arrays: CUTOUT 0,
	 * CUTOUT_MIPPED 1, each plus 2 for the fully-opaque program, and SOLID always 4. For example
	 * CUTOUT_MIPPED with the opaque fast path gives 1 + 2 = 3.
	 */
	private static int fadeProgramSlot(final Pass pass, final boolean opaqueFastPath) {
		if (pass == Pass.SOLID) return 4;
		return (pass == Pass.CUTOUT_MIPPED ? 1 : 0) + (opaqueFastPath ? 2 : 0);
	}

	/**
	 * True only when depth is enabled with a strength above 1e-5 and the model's pattern settings
	 * enable a field mode above zero with a mix above 1e-4; null settings on either side give
	 * false.
	 */
	private static boolean objDepthFieldEnabled(final ObjDepthManager.Settings depth, final ObjPatternManager.Settings field) {
		return depth != null && depth.enabled && depth.strength > 1.0e-5F && field != null && field.enabled && field.fieldMode > 0 && field.fieldMix > 1.0e-4F;
	}

	/**
	 * A depth setting has work when it is enabled with strength above 1e-5 and uses albedo, a
	 * pattern slot above zero, or the depth-driven field.
	 */
	private static boolean objDepthHasConfiguredWork(final ObjDepthManager.Settings depth, final ObjPatternManager.Settings field) {
		return depth != null && depth.enabled && depth.strength > 1.0e-5F && (depth.useAlbedo || (depth.usePattern && depth.patternSlot > 0) || objDepthFieldEnabled(depth, field));
	}

	/**
	 * Scans every model that ObjDepthManager has selected and stops at the first with configured
	 * depth work; an empty selection gives false.
	 */
	private static boolean anyObjDepthWorkEnabled() {
		for (final ResourceLocation modelId : ObjDepthManager.selectedModels()) {
			if (objDepthHasConfiguredWork(ObjDepthManager.get(modelId), ObjPatternManager.get(modelId))) return true;
		}
		return false;
	}

	/**
	 * Set on each reload when more than one bin is requested and base-instance draws exist.
	 */
	private static boolean depthBinningSupported = false;

	// Sticky failure flags: once a draw path fails, later frames use the
	// fallback path instead.
	private static boolean depthBinningFailed = false;

	/**
	 * Set when the persistent indirect path throws; unlike depthBinningFailed, no reload resets
	 * it, so persistentModeActive stays false afterwards.
	 */
	private static boolean persistentModeFailed;

	/**
	 * Keeps the persistent-path failure warning to a single log line.
	 */
	private static boolean persistentFailureLogged;

	/**
	 * Bin count chosen at the last visibility rebuild; it is 1 when vanilla's traversal order was
	 * unavailable, since bins are cut from that order.
	 */
	private static int visibleDepthBinCount = 1;

	/**
	 * Bumped whenever a GpuSection is published, released, or all are dropped, forcing
	 * prepareVisibleAllocations and the view-index map to rebuild.
	 */
	private static long gpuLayoutGeneration = 0L;

	/**
	 * Frame of the last telemetry refresh; Long.MIN_VALUE forces the next updateTelemetry call to
	 * refresh.
	 */
	private static long lastTelemetryFrameToken = Long.MIN_VALUE;

	private static final long TELEMETRY_INTERVAL_FRAMES = 50L;

	/**
	 * gpuLayoutGeneration value the visible allocation lists were built from.
	 */
	private static long visibleLayoutGeneration = Long.MIN_VALUE;

	/**
	 * Advances whenever the vanilla visible set may have changed; prepareVisibleAllocations
	 * compares it with preparedVisibilityRevision.
	 */
	private static long vanillaVisibilityRevision = 0L;

	/**
	 * Cache keys of the last visibility rebuild: visibility revision, config snapshot serial, and
	 * the camera's 8-block ring bucket in x and z.
	 */
	private static long preparedVisibilityRevision = Long.MIN_VALUE;

	private static long preparedExactCullSerial = Long.MIN_VALUE;

	private static int preparedRingCameraBucketX = Integer.MIN_VALUE;

	private static int preparedRingCameraBucketZ = Integer.MIN_VALUE;

	/**
	 * Bumped after every visibility rebuild; MeshGpu stream and persistent preparation re-upload
	 * only when it differs from the generation they last prepared.
	 */
	private static long visibleStreamGeneration = 0L;

	/**
	 * Incremented once per beginRenderFrame; the frame-scoped tokens below compare against it.
	 */
	private static long renderFrameToken = 0L;

	/**
	 * Frame in which the visible lists were last rebuilt.
	 */
	private static long visibleFrameToken = Long.MIN_VALUE;

	/**
	 * Equals renderFrameToken only when this frame supplied a vanilla visible set usable for
	 * ordering and culling.
	 */
	private static long vanillaVisibilityFrameToken = Long.MIN_VALUE;

	/**
	 * Makes drainPendingUploads run at most once per frame even though render is called once per
	 * pass.
	 */
	private static long uploadDrainFrameToken = Long.MIN_VALUE;

	/**
	 * The same limit appears as the literal 64 in bakeStateVariants.
	 */
	private static final int MAX_VARIANT_STATES = 64;

	private ExactCutoutObjRenderer() {}

	/**
	 * The three terrain layers the exact renderer draws; each maps to the vanilla RenderType whose
	 * quads it captures and whose render state it reuses.
	 */
	public enum Pass {
		CUTOUT, CUTOUT_MIPPED, SOLID;

		/**
		 * Total switch over the catalog's render modes.
		 */
		static Pass of(final HighPolyCutoutObjCatalog.RenderMode mode) {
			return switch (mode) {
				case SOLID -> SOLID;
				case CUTOUT_MIPPED -> CUTOUT_MIPPED;
				case CUTOUT -> CUTOUT;
			};
		}

		/**
		 * Returns the shared vanilla RenderType instances, which is why beginBlock can compare by
		 * identity.
		 */
		RenderType renderType() {
			return switch (this) {
				case CUTOUT -> RenderType.cutout();
				case CUTOUT_MIPPED -> RenderType.cutoutMipped();
				case SOLID -> RenderType.solid();
			};
		}
	}

	/**
	 * Implemented by objects that carry a section's PendingSection, such as the results passed to
	 * finishSection and installCompiledSection; setting null detaches it.
	 */
	public interface PendingCarrier {
		PendingSection vrrw$getExactCutoutPending();

		void vrrw$setExactCutoutPending(PendingSection pending);
	}

	/**
	 * Immutable capture of one compiled section: the instances found per mesh, tagged with the
	 * key, generation and both epochs current at beginSection.
	 */
	public static final class PendingSection {
		private final long sectionKey;
		private final long generation;
		private final int epoch;
		private final int worldEpoch;
		private final Map<StaticMesh, List<CpuInstance>> groups;

		private PendingSection(final long sectionKey, final long generation, final int epoch, final int worldEpoch, final Map<StaticMesh, List<CpuInstance>> groups) {
			this.sectionKey = sectionKey;
			this.generation = generation;
			this.epoch = epoch;
			this.worldEpoch = worldEpoch;
			this.groups = groups;
		}
	}

	/**
	 * Mutable per-thread capture. groups is keyed by mesh identity, so a state variant gets its
	 * own list apart from its primary.
	 */
	private static final class SectionCapture {
		final long sectionKey;
		final long generation;
		final int epoch;
		final int worldEpoch;
		final Map<StaticMesh, List<CpuInstance>> groups = new IdentityHashMap<>();

		SectionCapture(final long sectionKey, final long generation, final int epoch, final int worldEpoch) {
			this.sectionKey = sectionKey;
			this.generation = generation;
			this.epoch = epoch;
			this.worldEpoch = worldEpoch;
		}

		/**
		 * Copies each instance list into an immutable list and wraps the map, so the snapshot
		 * stays fixed while it crosses to the render thread.
		 */
		PendingSection freeze() {
			final var immutable = new IdentityHashMap<StaticMesh, List<CpuInstance>>();
			this.groups.forEach((mesh, instances) -> immutable.put(mesh, List.copyOf(instances)));
			return new PendingSection(this.sectionKey, this.generation, this.epoch, this.worldEpoch, Collections.unmodifiableMap(immutable));
		}
	}

	/**
	 * Capture of one block in progress. The appearance and captured arrays are per-thread scratch
	 * reused by the next block, so endBlock interns a copy before the block is stored.
	 */
	private static final class BlockCapture {
		final SectionCapture section;
		final StaticMesh mesh;
		final int x;
		final int y;
		final int z;
		final float offsetX, offsetY, offsetZ;
		final int[] appearance;
		final long[] captured;
		/**
		 * Quads seen so far and their index total; endBlock requires capturedQuads to reach
		 * mesh.quadCount.
		 */
		int capturedQuads;
		long capturedIndices;
		/**
		 * Set on the first mismatch; later quads of the block are refused and endBlock stores
		 * nothing.
		 */
		boolean failed;

		BlockCapture(final SectionCapture section, final StaticMesh mesh, final BlockPos pos, final float offX, final float offY, final float offZ, final BlockScratch scratch) {
			this.section = section;
			this.mesh = mesh;
			this.x = pos.getX();
			this.y = pos.getY();
			this.z = pos.getZ();
			this.offsetX = offX;
			this.offsetY = offY;
			this.offsetZ = offZ;
			this.appearance = scratch.appearance;
			this.captured = scratch.captured;
		}
	}

	// Per-mesh scratch arrays: appearance per vertex and one captured bit per quad.
	private static final class BlockScratch {
		final int[] appearance;
		final long[] captured;

		BlockScratch(final StaticMesh mesh) {
			this.appearance = new int[mesh.vertexCount * APPEARANCE_INTS_PER_VERTEX];
			// Rounds the quad count up to whole 64-bit words: the addition binds tighter than the
			// shift, so 70 quads give (70 + 63) >>> 6 = 2 words.
			this.captured = new long[mesh.quadCount + Long.SIZE - 1 >>> 6];
		}
	}

	/**
	 * Per-thread scratch per mesh, reused across blocks of the same mesh so no arrays are
	 * allocated per block.
	 */
	private static final class BlockScratchCache {
		int epoch = Integer.MIN_VALUE;
		final IdentityHashMap<StaticMesh, BlockScratch> byMesh = new IdentityHashMap<>();

		/**
		 * A mesh from a newer reload clears every cached array first, so scratch sized for old
		 * meshes is not kept.
		 */
		BlockScratch acquire(final StaticMesh mesh) {
			if (this.epoch != mesh.epoch) {
				// Scratch arrays of an older resource epoch are dropped.
				this.byMesh.clear();
				this.epoch = mesh.epoch;
			}
			// Sized from the mesh's vertex and quad counts on first use.
			return this.byMesh.computeIfAbsent(mesh, BlockScratch::new);
		}
	}

	/**
	 * One captured block: block position, the model offset from the block state, and the interned
	 * appearance array that keys its pattern slot.
	 */
	private record CpuInstance(int x, int y, int z, float offsetX, float offsetY, float offsetZ, int[] appearance) {}

	/**
	 * Starts capturing a section on the calling compile thread, dropping any capture left over
	 * from an interrupted one.
	 */
	public static void beginSection(final SectionPos sectionPos) {
		CAPTURED_BLOCK.remove();
		CAPTURED_SECTION.remove();
		// Packed section key in vanilla SectionPos long form, the same key every map here uses.
		final long key = SectionPos.asLong(sectionPos.x(), sectionPos.y(), sectionPos.z());
		// Generation and both epochs are fixed now, so installCompiledSection and the upload drain
		// can tell this compile from older or newer ones.
		final long generation = NEXT_COMPILE_GENERATION.incrementAndGet();
		CAPTURED_SECTION.set(new SectionCapture(key, generation, RESOURCE_EPOCH.get(), WORLD_EPOCH.get()));
	}

	/**
	 * Ends the section capture and, when the results object is a carrier, attaches a frozen
	 * snapshot; a missing capture or a non-carrier result leaves nothing attached.
	 */
	public static void finishSection(final Object results) {
		CAPTURED_BLOCK.remove();
		final var capture = CAPTURED_SECTION.get();
		CAPTURED_SECTION.remove();
		if (capture != null && results instanceof PendingCarrier carrier) carrier.vrrw$setExactCutoutPending(capture.freeze());
	}

	/**
	 * Drops the thread's capture without publishing anything.
	 */
	public static void abortSectionCapture() {
		CAPTURED_BLOCK.remove();
		CAPTURED_SECTION.remove();
	}

	/**
	 * Decides whether the block's quads will be captured. It returns without a capture when no
	 * section is active, resources changed since beginSection, RendererCompat rules out the
	 * vanilla pipeline, the block has no mesh from this epoch, the model matches no baked variant,
	 * the layer differs from the mesh's pass, or the mesh is not uploaded yet.
	 */
	public static void beginBlock(final BlockAndTintGetter level, final BakedModel model, final BlockState state, final BlockPos pos,
			final ModelData modelData, final RenderType renderType) {
		// A capture left from a previous block is always discarded, so a block that is not taken
		// never inherits one.
		CAPTURED_BLOCK.remove();
		final var section = CAPTURED_SECTION.get();
		if (section == null || section.epoch != RESOURCE_EPOCH.get()) return;
		if (!RendererCompat.canUseVanillaTerrainPipeline()) return;
		final var id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		StaticMesh mesh = meshes.get(id);
		if (mesh == null || mesh.epoch != section.epoch) return;
		// A non-default model is looked up among the state variants by model identity; an unknown
		// model stays Vanilla.
		if (mesh.model != model) {
			mesh = mesh.variantFor(model);
			if (mesh == null || mesh.epoch != section.epoch) return;
		}
		if (renderType != mesh.pass.renderType() || !isMeshReady(mesh)) return;
		// Model offset for this position, stored per instance and applied on the GPU.
		final Vec3 offset = state.getOffset(level, pos);
		final var scratch = BLOCK_SCRATCH.get().acquire(mesh);
		// The captured bits are cleared per block; the appearance array is not, because endBlock
		// accepts a block only when every quad, and so every vertex slot, was written.
		Arrays.fill(scratch.captured, 0L);
		CAPTURED_BLOCK.set(new BlockCapture(section, mesh, pos, (float) offset.x, (float) offset.y, (float) offset.z, scratch));
	}

	/**
	 * Render-thread form of a PendingSection, held in PENDING_UPLOADS.
	 */
	private record CpuSection(long sectionKey, long generation, int epoch, int worldEpoch, Map<StaticMesh, List<CpuInstance>> groups) {}

    // Captures block quads into CPU-side section data, hands that data between rebuild
    // threads, installs it for upload, and registers shader programs with their uniform locations.

    public static boolean tryCaptureQuad(BakedQuad quad, float brightness0, float brightness1, float brightness2,
            float brightness3, int light0, int light1, int light2, int light3, BlockAndTintGetter level,
            BlockState state, BlockPos pos) {
        // Records one emitted quad of the current block. Returns false when no block is being
        // captured or it already failed; on an unknown or repeated quad or non-packable light it
        // marks the block failed and calls failOpen, which disables the whole path.
        BlockCapture block = CAPTURED_BLOCK.get();
        if (block == null || block.failed) {
            return false;
        }
        // Untinted quads use -1, which the tint factors below turn into 1.0; tinted quads take the
        // block colour for this exact position.
        int tintRgb = quad.isTinted()
                ? Minecraft.getInstance().getBlockColors().getColor(state, level, pos, quad.getTintIndex()) : -1;
        // Quads are found by object identity against the baked mesh; a quad absent from the bake
        // means the model produced different quads at runtime.
        Integer quadIndex = block.mesh.quadIndices.get(quad);
        if (quadIndex == null) {
            block.failed = true;
            failOpen("BakedQuad identity changed for " + block.mesh.blockId, null);
            return false;
        }
        // One bit per quad marks which quads of the mesh were already captured.
        int capturedWord = quadIndex >>> 6;
        // One bit per quad index: quad 70 lands in word 70 >>> 6 = 1, bit 70 & 63 = 6.
        long capturedMask = 1L << (quadIndex & 63);
        if ((block.captured[capturedWord] & capturedMask) != 0L) {
            block.failed = true;
            failOpen("BakedQuad was emitted twice for " + block.mesh.blockId, null);
            return false;
        }
        // Splits 0xRRGGBB into 0..1 factors; for example 0x48B518 gives red 72/255, green 181/255
        // and blue 24/255.
        float tintR = tintRgb < 0 ? 1.0F : ((tintRgb >> 16) & 0xFF) / 255.0F;
        float tintG = tintRgb < 0 ? 1.0F : ((tintRgb >> 8) & 0xFF) / 255.0F;
        float tintB = tintRgb < 0 ? 1.0F : (tintRgb & 0xFF) / 255.0F;
        int[] source = quad.getVertices();
        // Appearance slots follow the bake order: quad q owns vertex slots 4q to 4q+3.
        int firstVertex = quadIndex * 4;
        // Index 6 of each 8-int vertex holds the baked UV2, so 6, 14, 22 and 30 are corners 0 to
        // 3; each is merged with the light given for that corner.
        int lightNibbles0 = packMergedLightNibbles(light0, source[6]);
        int lightNibbles1 = packMergedLightNibbles(light1, source[14]);
        int lightNibbles2 = packMergedLightNibbles(light2, source[22]);
        int lightNibbles3 = packMergedLightNibbles(light3, source[30]);
        // -1 from packMergedLightNibbles means a merged component is not a multiple of 16 within
        // 0..240 and cannot fit a nibble.
        if (lightNibbles0 < 0 || lightNibbles1 < 0 || lightNibbles2 < 0 || lightNibbles3 < 0) {
            block.failed = true;
            failOpen("Non-quantized final UV2 light for " + block.mesh.blockId, null);
            return false;
        }
        for (int corner = 0; corner < 4; corner++) {
            float brightness = switch (corner) {
                case 0 -> brightness0;
                case 1 -> brightness1;
                case 2 -> brightness2;
                default -> brightness3;
            };
            int lightNibbles = switch (corner) {
                case 0 -> lightNibbles0;
                case 1 -> lightNibbles1;
                case 2 -> lightNibbles2;
                default -> lightNibbles3;
            };
            int sourceBase = corner * 8;
            // Baked vertex colour packed with red in the low byte, then green and blue; the alpha
            // byte is not used here since the bake required it to be 255.
            int raw = source[sourceBase + 3];
            int bakedR = raw & 255;
            int bakedG = (raw >>> 8) & 255;
            int bakedB = (raw >>> 16) & 255;
            // Baked colour times corner shade times tint, truncated toward zero: 255 * 0.8 * 1.0
            // gives 204. The & 255 masks below keep each channel to one byte.
            int red = (int) (bakedR * brightness * tintR);
            int green = (int) (bakedG * brightness * tintG);
            int blue = (int) (bakedB * brightness * tintB);
            // Final word: red, green and blue in bytes 0..2 and the light nibbles in byte 3, one
            // word per vertex as the appearance buffer stores it.
            block.appearance[firstVertex + corner] =
                    ((red & 255) | ((green & 255) << 8) | ((blue & 255) << 16) | ((lightNibbles & 255) << 24));
        }
        // The quad counts only after every corner is written, so a failure above leaves its bit
        // clear.
        block.captured[capturedWord] |= capturedMask;
        block.capturedQuads++;
        // Adds the 0, 3 or 6 indices the bake kept for this quad, for the profiler's index count.
        block.capturedIndices += block.mesh.indicesPerQuad[quadIndex] & 255;
        return true;
    }

    /**
     * Closes the block capture and, when it is complete, adds one instance to its section's group
     * for the mesh.
     */
    public static void endBlock() {
        BlockCapture block = CAPTURED_BLOCK.get();
        CAPTURED_BLOCK.remove();
        // A block with zero captured quads is skipped without failing the path.
        if (block == null || block.failed || block.capturedQuads == 0) {
            return;
        }
        // A partial capture would leave stale appearance slots, so it disables the whole path
        // rather than storing the instance.
        if (block.capturedQuads != block.mesh.quadCount) {
            failOpen("Incomplete quad capture for " + block.mesh.blockId + ": " + block.capturedQuads + "/"
                    + block.mesh.quadCount, null);
            return;
        }
        // Guards against a section capture that was replaced or removed between beginBlock and
        // endBlock.
        if (block.section != CAPTURED_SECTION.get()) {
            return;
        }
        // The appearance is interned so equal per-block colour and light arrays become one shared
        // array, which lets MeshGpu reuse one pattern slot for all of them.
        block.section.groups.computeIfAbsent(block.mesh, ignored -> new ArrayList<>())
                .add(new CpuInstance(block.x, block.y, block.z, block.offsetX, block.offsetY, block.offsetZ,
                block.mesh.internAppearance(block.appearance)));
        if (ProfilerCounters.isEnabled()) {
            ProfilerCounters.inc("exactCutout.suppressedInstances");
            ProfilerCounters.add("exactCutout.suppressedIndices", block.capturedIndices);
        }
    }

    /**
     * Copies the carrier's pending snapshot into a thread-local so attachRebuildTransfer can move
     * it onto another result object; a non-carrier stores null.
     */
    public static void prepareRebuildTransfer(Object results) {
        PendingSection pending = results instanceof PendingCarrier carrier ? carrier.vrrw$getExactCutoutPending() : null;
        REBUILD_TRANSFER.set(pending);
    }

    /**
     * Only a carrier receives the snapshot, and the thread-local is left in place for
     * clearRebuildTransfer.
     */
    public static void attachRebuildTransfer(Object compiledSection) {
        PendingSection pending = REBUILD_TRANSFER.get();
        if (pending != null && compiledSection instanceof PendingCarrier carrier) {
            carrier.vrrw$setExactCutoutPending(pending);
        }
    }

    /**
     * Ends a prepare/attach pair, so a later compile on this thread cannot attach the same
     * snapshot.
     */
    public static void clearRebuildTransfer() {
        REBUILD_TRANSFER.remove();
    }

    /**
     * Detaches the carrier's snapshot and, if the same object sits in the thread-local transfer,
     * drops that too, so a discarded result cannot be attached again.
     */
    public static void discardCarrier(Object carrierObject) {
        if (!(carrierObject instanceof PendingCarrier carrier)) {
            return;
        }
        PendingSection pending = carrier.vrrw$getExactCutoutPending();
        carrier.vrrw$setExactCutoutPending(null);
        if (pending != null && REBUILD_TRANSFER.get() == pending) {
            REBUILD_TRANSFER.remove();
        }
    }

    /**
     * Accepts a compiled section's snapshot. Missing, mismatched or stale snapshots invalidate the
     * section; an empty one releases ownership; otherwise the snapshot becomes the section's
     * newest generation and joins the upload queue.
     */
    public static void installCompiledSection(long actualSectionKey, Object compiledSection) {
        PendingSection pending = null;
        if (compiledSection instanceof PendingCarrier carrier) {
            pending = carrier.vrrw$getExactCutoutPending();
            carrier.vrrw$setExactCutoutPending(null);
        }
        // No snapshot means the compile captured nothing usable, so any older data for the key
        // must go.
        if (pending == null) {
            invalidateSection(actualSectionKey);
            return;
        }
        // A snapshot from another section key, resource epoch or world is never installed.
        if (pending.sectionKey != actualSectionKey || pending.epoch != RESOURCE_EPOCH.get()
                || pending.worldEpoch != WORLD_EPOCH.get()) {
            invalidateSection(actualSectionKey);
            return;
        }
        // No exact blocks remain in the section: pending work is dropped and any uploaded data is
        // queued for release.
        if (pending.groups.isEmpty()) {
            PENDING_UPLOADS.remove(actualSectionKey);
            queueRemovalIfOwned(actualSectionKey);
            SECTION_GENERATIONS.remove(actualSectionKey);
            return;
        }
        CpuSection cpu = new CpuSection(pending.sectionKey, pending.generation, pending.epoch, pending.worldEpoch,
                pending.groups);
        // The generation is recorded before the snapshot is queued, so a drain that finds the
        // snapshot also finds a generation to compare.
        SECTION_GENERATIONS.put(actualSectionKey, pending.generation);
        OWNED_SECTION_KEYS.add(actualSectionKey);
        PENDING_UPLOADS.put(actualSectionKey, cpu);
        markDirty(actualSectionKey);
    }

    /**
     * Runs when a resource reload begins. It bumps the resource epoch so every capture and
     * snapshot made so far is rejected, empties all CPU-side queues, and marks the path not ready
     * until onResourceReload bakes again. GPU objects are left for onResourceReload, which frees
     * them on the render thread.
     */
    public static void onResourceReloadStart() {
        RESOURCE_EPOCH.incrementAndGet();
        modelResourcesReady = false;
        reloadInvalidated = true;
        meshes = Map.of();
        allMeshes = List.of();
        SECTION_GENERATIONS.clear();
        PENDING_UPLOADS.clear();
        DIRTY_SECTIONS.clear();
        DIRTY_SET.clear();
        REMOVED_SECTIONS.clear();
        OWNED_SECTION_KEYS.clear();
        CAPTURED_SECTION.remove();
        CAPTURED_BLOCK.remove();
        REBUILD_TRANSFER.remove();
        // Only the calling thread's thread-locals are cleared; other compile threads are held back
        // by the epoch checks in beginBlock and installCompiledSection.
        BLOCK_SCRATCH.remove();
        SectionRebuildCoordinator.requestUrgent(32);
    }

    /**
     * Forgets every program, camera uniform and sampler location so nothing binds a program from
     * before the shader reload; registration fills them again.
     */
    public static void clearShadersForReload() {
        cutoutShader = null;
        cutoutMippedShader = null;
        cutoutOpaqueShader = null;
        cutoutMippedOpaqueShader = null;
        solidShader = null;
        cutoutMaterialShader = null;
        cutoutMippedMaterialShader = null;
        cutoutOpaqueMaterialShader = null;
        cutoutMippedOpaqueMaterialShader = null;
        solidMaterialShader = null;
        cutoutCameraBlock = null;
        cutoutCameraFraction = null;
        cutoutMippedCameraBlock = null;
        cutoutMippedCameraFraction = null;
        cutoutOpaqueCameraBlock = null;
        cutoutOpaqueCameraFraction = null;
        cutoutMippedOpaqueCameraBlock = null;
        cutoutMippedOpaqueCameraFraction = null;
        solidCameraBlock = null;
        solidCameraFraction = null;
        cutoutMaterialCameraBlock = null;
        cutoutMaterialCameraFraction = null;
        cutoutMippedMaterialCameraBlock = null;
        cutoutMippedMaterialCameraFraction = null;
        cutoutOpaqueMaterialCameraBlock = null;
        cutoutOpaqueMaterialCameraFraction = null;
        cutoutMippedOpaqueMaterialCameraBlock = null;
        cutoutMippedOpaqueMaterialCameraFraction = null;
        solidMaterialCameraBlock = null;
        solidMaterialCameraFraction = null;
        cutoutAppearanceLocation = -1;
        cutoutMippedAppearanceLocation = -1;
        cutoutOpaqueAppearanceLocation = -1;
        cutoutMippedOpaqueAppearanceLocation = -1;
        solidAppearanceLocation = -1;
        cutoutMaterialAppearanceLocation = -1;
        cutoutMippedMaterialAppearanceLocation = -1;
        cutoutOpaqueMaterialAppearanceLocation = -1;
        cutoutMippedOpaqueMaterialAppearanceLocation = -1;
        solidMaterialAppearanceLocation = -1;
        for (FadeUniformLocations fade : FADE_UNIFORMS) {
            fade.clear();
        }
        for (DepthUniformLocations depth : DEPTH_UNIFORMS) {
            depth.clear();
        }
        for (FadeUniformLocations fade : MATERIAL_FADE_UNIFORMS) {
            fade.clear();
        }
        for (DepthUniformLocations depth : MATERIAL_DEPTH_UNIFORMS) {
            depth.clear();
        }
    }

    /**
     * Stores a newly loaded plain program for its pass and opaque variant. Solid and opaque
     * programs must expose AppearanceSampler, CameraBlock and CameraFraction or their slot is
     * cleared; a plain cutout program is stored as given.
     */
    public static void onRegisterShader(Pass pass, boolean opaqueFastPath, ShaderInstance shader) {
        int programSlot = fadeProgramSlot(pass, opaqueFastPath);
        // Fade locations are resolved before validation; a failed registration clears them again.
        FADE_UNIFORMS[programSlot].resolve(shader.getId());
        int appearanceLocation = GL20C.glGetUniformLocation(shader.getId(), "AppearanceSampler");
        Uniform cameraBlock = shader.getUniform("CameraBlock");
        Uniform cameraFraction = shader.getUniform("CameraFraction");
        if (pass == Pass.SOLID) {
            if (appearanceLocation < 0 || cameraBlock == null || cameraFraction == null) {
                LOGGER.warn("[ExactCutout] Solid shader interface is incomplete; solid catalog blocks stay Vanilla");
                onShaderRegistrationFailed(pass, false);
                return;
            }
            solidShader = shader;
            solidCameraBlock = cameraBlock;
            solidCameraFraction = cameraFraction;
            solidAppearanceLocation = appearanceLocation;
        } else if (opaqueFastPath) {
            if (appearanceLocation < 0 || cameraBlock == null || cameraFraction == null) {
                LOGGER.warn("[ExactCutout] Opaque {} shader interface is incomplete; using alpha-test fallback", pass);
                onShaderRegistrationFailed(pass, true);
                return;
            }
            if (pass == Pass.CUTOUT_MIPPED) {
                cutoutMippedOpaqueShader = shader;
                cutoutMippedOpaqueCameraBlock = cameraBlock;
                cutoutMippedOpaqueCameraFraction = cameraFraction;
                cutoutMippedOpaqueAppearanceLocation = appearanceLocation;
            } else {
                cutoutOpaqueShader = shader;
                cutoutOpaqueCameraBlock = cameraBlock;
                cutoutOpaqueCameraFraction = cameraFraction;
                cutoutOpaqueAppearanceLocation = appearanceLocation;
            }
            // Existing GPU meshes were checked against the previous opaque program, so their
            // compatibility is re-tested; the GL queries require the render thread.
            if (RenderSystem.isOnRenderThread()) {
                for (MeshGpu gpu : GPU_MESHES) {
                    gpu.refreshOpaqueShaderCompatibility();
                }
            }
        } else if (pass == Pass.CUTOUT_MIPPED) {
            cutoutMippedShader = shader;
            cutoutMippedCameraBlock = cameraBlock;
            cutoutMippedCameraFraction = cameraFraction;
            cutoutMippedAppearanceLocation = appearanceLocation;
        } else {
            cutoutShader = shader;
            cutoutCameraBlock = cameraBlock;
            cutoutCameraFraction = cameraFraction;
            cutoutAppearanceLocation = appearanceLocation;
        }
        // A newly available pass program may let meshes that were skipped for lack of one upload
        // now.
        if (modelResourcesReady && RenderSystem.isOnRenderThread()) {
            uploadMissingStaticMeshes();
        }
    }

    /**
     * Stores an optional material program. An incomplete one only disables material effects for
     * its slot and never calls failOpen.
     */
    public static void onRegisterMaterialShader(Pass pass, boolean opaqueFastPath, ShaderInstance shader) {
        int programSlot = fadeProgramSlot(pass, opaqueFastPath);
        MATERIAL_FADE_UNIFORMS[programSlot].resolve(shader.getId());
        MATERIAL_DEPTH_UNIFORMS[programSlot].resolve(shader.getId());
        int appearanceLocation = GL20C.glGetUniformLocation(shader.getId(), "AppearanceSampler");
        Uniform cameraBlock = shader.getUniform("CameraBlock");
        Uniform cameraFraction = shader.getUniform("CameraFraction");
        // All three interface pieces are required before any slot is filled.
        if (appearanceLocation < 0 || cameraBlock == null || cameraFraction == null) {
            LOGGER.warn("[ExactCutout] Optional material {}{} shader interface is incomplete; "
                    + "assigned material effects stay disabled", pass, opaqueFastPath ? " fully-opaque" : "");
            onMaterialShaderRegistrationFailed(pass, opaqueFastPath);
            return;
        }
        if (pass == Pass.SOLID) {
            solidMaterialShader = shader;
            solidMaterialCameraBlock = cameraBlock;
            solidMaterialCameraFraction = cameraFraction;
            solidMaterialAppearanceLocation = appearanceLocation;
        } else if (opaqueFastPath) {
            if (pass == Pass.CUTOUT_MIPPED) {
                cutoutMippedOpaqueMaterialShader = shader;
                cutoutMippedOpaqueMaterialCameraBlock = cameraBlock;
                cutoutMippedOpaqueMaterialCameraFraction = cameraFraction;
                cutoutMippedOpaqueMaterialAppearanceLocation = appearanceLocation;
            } else {
                cutoutOpaqueMaterialShader = shader;
                cutoutOpaqueMaterialCameraBlock = cameraBlock;
                cutoutOpaqueMaterialCameraFraction = cameraFraction;
                cutoutOpaqueMaterialAppearanceLocation = appearanceLocation;
            }
        } else if (pass == Pass.CUTOUT_MIPPED) {
            cutoutMippedMaterialShader = shader;
            cutoutMippedMaterialCameraBlock = cameraBlock;
            cutoutMippedMaterialCameraFraction = cameraFraction;
            cutoutMippedMaterialAppearanceLocation = appearanceLocation;
        } else {
            cutoutMaterialShader = shader;
            cutoutMaterialCameraBlock = cameraBlock;
            cutoutMaterialCameraFraction = cameraFraction;
            cutoutMaterialAppearanceLocation = appearanceLocation;
        }
    }

    /**
     * Clears one material slot, its fade and depth locations included, so use() falls back to the
     * plain program for that pass.
     */
    public static void onMaterialShaderRegistrationFailed(Pass pass, boolean opaqueFastPath) {
        int programSlot = fadeProgramSlot(pass, opaqueFastPath);
        MATERIAL_FADE_UNIFORMS[programSlot].clear();
        MATERIAL_DEPTH_UNIFORMS[programSlot].clear();
        if (pass == Pass.SOLID) {
            solidMaterialShader = null;
            solidMaterialCameraBlock = null;
            solidMaterialCameraFraction = null;
            solidMaterialAppearanceLocation = -1;
        } else if (opaqueFastPath) {
            if (pass == Pass.CUTOUT_MIPPED) {
                cutoutMippedOpaqueMaterialShader = null;
                cutoutMippedOpaqueMaterialCameraBlock = null;
                cutoutMippedOpaqueMaterialCameraFraction = null;
                cutoutMippedOpaqueMaterialAppearanceLocation = -1;
            } else {
                cutoutOpaqueMaterialShader = null;
                cutoutOpaqueMaterialCameraBlock = null;
                cutoutOpaqueMaterialCameraFraction = null;
                cutoutOpaqueMaterialAppearanceLocation = -1;
            }
        } else if (pass == Pass.CUTOUT_MIPPED) {
            cutoutMippedMaterialShader = null;
            cutoutMippedMaterialCameraBlock = null;
            cutoutMippedMaterialCameraFraction = null;
            cutoutMippedMaterialAppearanceLocation = -1;
        } else {
            cutoutMaterialShader = null;
            cutoutMaterialCameraBlock = null;
            cutoutMaterialCameraFraction = null;
            cutoutMaterialAppearanceLocation = -1;
        }
    }

    /**
     * Clears one plain program slot. Losing a solid or opaque program leaves the other programs
     * working; losing a plain cutout program also calls failOpen, since every cutout draw falls
     * back to it.
     */
    public static void onShaderRegistrationFailed(Pass pass, boolean opaqueFastPath) {
        int programSlot = fadeProgramSlot(pass, opaqueFastPath);
        FADE_UNIFORMS[programSlot].clear();
        DEPTH_UNIFORMS[programSlot].clear();
        if (pass == Pass.SOLID) {
            solidShader = null;
            solidCameraBlock = null;
            solidCameraFraction = null;
            solidAppearanceLocation = -1;
        } else if (opaqueFastPath) {
            if (pass == Pass.CUTOUT_MIPPED) {
                cutoutMippedOpaqueShader = null;
                cutoutMippedOpaqueCameraBlock = null;
                cutoutMippedOpaqueCameraFraction = null;
                cutoutMippedOpaqueAppearanceLocation = -1;
            } else {
                cutoutOpaqueShader = null;
                cutoutOpaqueCameraBlock = null;
                cutoutOpaqueCameraFraction = null;
                cutoutOpaqueAppearanceLocation = -1;
            }
        } else {
            if (pass == Pass.CUTOUT_MIPPED) {
                cutoutMippedShader = null;
            } else {
                cutoutShader = null;
            }
            failOpen("Exact cutout shader registration failed for " + pass, null);
        }
    }

    /**
     * Rebuilds all GPU meshes after resources load. It re-posts itself to the render thread when
     * needed, frees the previous GPU state, re-checks GL features, bakes every catalog spec and
     * its state variants, publishes the new mesh maps, and uploads what the registered programs
     * allow. A spec that fails stays with Vanilla rather than failing the reload.
     */
    public static void onResourceReload() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(ExactCutoutObjRenderer::onResourceReload);
            return;
        }
        cleanupGpu();
        requiredGpuFeatures = supportsRequiredGpuFeatures();
        // Binning needs base-instance draws because each bin starts at its own offset in the
        // shared instance buffer.
        depthBinningSupported = REQUESTED_DEPTH_BINS > 1 && supportsBaseInstance();
        // A binning failure from before the reload is forgotten so the new GPU state gets another
        // try.
        depthBinningFailed = false;
        visibleDepthBinCount = 1;
        if (!requiredGpuFeatures) {
            modelResourcesReady = false;
            LOGGER.warn("[ExactCutout] OpenGL 3.1 instancing/TBO unavailable; keeping Vanilla geometry");
            return;
        }
        if (REQUESTED_DEPTH_BINS > 1) {
            if (depthBinningSupported) {
                LOGGER.info("[ExactCutout] {}-bin front-to-back submission active (-Dvrrw.exact.depthBins=1 for A/B fallback)",
                        Integer.valueOf(REQUESTED_DEPTH_BINS));
            } else {
                LOGGER.info("[ExactCutout] Base-instance draws unavailable; using one model-major bin");
            }
        }
        Map<ResourceLocation, StaticMesh> built = new LinkedHashMap<>();
        List<StaticMesh> allBuilt = new ArrayList<>();
        // Shared across every bake in this reload, so each sprite's pixels are scanned once.
        IdentityHashMap<TextureAtlasSprite, Boolean> spriteOpacity = new IdentityHashMap<>();
        Minecraft minecraft = Minecraft.getInstance();
        // Meshes are stamped with the epoch current now; if another reload starts during the bake
        // it bumps the epoch, and beginBlock ignores these meshes.
        int epoch = RESOURCE_EPOCH.get();
        boolean solidPassEnabled = ClientConfig.safe(ClientConfig.EXACT_SOLID_PASS_ENABLED, false);
        for (HighPolyCutoutObjCatalog.Spec spec : HighPolyCutoutObjCatalog.specs().values()) {
            try {
                // SOLID specs are skipped entirely unless the solid pass is enabled in
                // ClientConfig.
                if (spec.renderMode() == HighPolyCutoutObjCatalog.RenderMode.SOLID && !solidPassEnabled) {
                    continue;
                }
                Block block = BuiltInRegistries.BLOCK.get(spec.blockId());
                // The block registry returns its default entry on a miss, so the key is compared
                // back to tell a real registration from that fallback.
                if (block == null || !spec.blockId().equals(BuiltInRegistries.BLOCK.getKey(block))) {
                    LOGGER.warn("[ExactCutout] Catalog block is not registered: {}", spec.blockId());
                    continue;
                }
                BlockState defaultState = block.defaultBlockState();
                BakedModel defaultModel = minecraft.getBlockRenderer().getBlockModel(defaultState);
                if (defaultModel == null) {
                    LOGGER.warn("[ExactCutout] Baked model not published yet for {}; Vanilla remains owner", spec.blockId());
                    continue;
                }
                // A null result means the model failed one of the bake's checks and was already
                // logged.
                StaticMesh primary = bakeStaticMesh(minecraft, spec, defaultState, defaultModel, epoch, spriteOpacity);
                if (primary == null) {
                    continue;
                }
                // SOLID meshes must be proven pixelwise opaque; otherwise the block stays Vanilla.
                if (spec.renderMode() == HighPolyCutoutObjCatalog.RenderMode.SOLID && !primary.fullyOpaque) {
                    LOGGER.warn("[ExactCutout] SOLID model {} is not pixelwise opaque; Vanilla remains owner", spec.blockId());
                    continue;
                }
                // Variants are baked before the primary is published, so compile threads never see
                // a primary whose variant map is still being filled.
                bakeStateVariants(minecraft, spec, block, defaultModel, primary, epoch, spriteOpacity);
                built.put(spec.blockId(), primary);
                allBuilt.add(primary);
                // allMeshes lists each distinct variant once, skipping the primary entry the
                // variant map repeats.
                IdentityHashMap<BakedModel, StaticMesh> variants = primary.stateVariants;
                if (variants != null) {
                    for (StaticMesh variant : variants.values()) {
                        if (variant != primary) {
                            allBuilt.add(variant);
                        }
                    }
                }
            } catch (Throwable failure) {
                LOGGER.error("[ExactCutout] Static bake failed for {}; Vanilla remains owner", spec.blockId(), failure);
            }
        }
        // Publishing both lists before setting modelResourcesReady lets beginBlock and the upload
        // path see complete data once they see the flag.
        meshes = Collections.unmodifiableMap(built);
        allMeshes = List.copyOf(allBuilt);
        modelResourcesReady = true;
        reloadInvalidated = false;
        uploadMissingStaticMeshes();
        LOGGER.info("[ExactCutout] Validated {}/{} shared baked models ({} descriptors including state variants)",
                Integer.valueOf(built.size()), Integer.valueOf(HighPolyCutoutObjCatalog.specs().size()), Integer.valueOf(allBuilt.size()));
    }

    /** Bakes a separate mesh for each distinct block-state model of blocks with at most 64 states. */
    private static void bakeStateVariants(Minecraft minecraft, HighPolyCutoutObjCatalog.Spec spec, Block block,
                                          BakedModel defaultModel, StaticMesh primary, int epoch,
                                          IdentityHashMap<TextureAtlasSprite, Boolean> spriteOpacity) {
        ImmutableList<BlockState> possibleStates = block.getStateDefinition().getPossibleStates();
        // One state has nothing to vary, and blocks with more than 64 states keep only the primary
        // mesh, so their non-default models match nothing and stay Vanilla.
        if (possibleStates.size() <= 1 || possibleStates.size() > 64) {
            return;
        }
        // Keyed by model identity. The default model maps to the primary so variantFor finds it
        // too, and states sharing one model are baked once.
        IdentityHashMap<BakedModel, StaticMesh> variants = new IdentityHashMap<>();
        variants.put(defaultModel, primary);
        for (BlockState state : possibleStates) {
            BakedModel model = minecraft.getBlockRenderer().getBlockModel(state);
            // A missing model, or one already baked for an earlier state, is skipped.
            if (model == null || variants.containsKey(model)) {
                continue;
            }
            StaticMesh variant;
            try {
                variant = bakeStaticMesh(minecraft, spec, state, model, epoch, spriteOpacity);
            } catch (Throwable failure) {
                LOGGER.warn("[ExactCutout] Variant bake failed for {} state {}; that state stays Vanilla",
                        spec.blockId(), state, failure);
                continue;
            }
            if (variant == null) {
                continue;
            }
            // Same opacity rule as for the primary: a non-opaque SOLID variant stays Vanilla.
            if (spec.renderMode() == HighPolyCutoutObjCatalog.RenderMode.SOLID && !variant.fullyOpaque) {
                continue;
            }
            variants.put(model, variant);
        }
        // The map is kept only if at least one non-default model was baked.
        if (variants.size() > 1) {
            primary.stateVariants = variants;
        }
    }

    /**
     * When the vanilla terrain pipeline becomes usable, sections are rebuilt so blocks are
     * captured again. When it is lost, pending uploads are dropped and every owned section is
     * queued for release before an urgent rebuild.
     */
    public static void onRendererOwnershipChanged() {
        if (RendererCompat.canUseVanillaTerrainPipeline()) {
            SectionRebuildCoordinator.request(32);
        } else {
            PENDING_UPLOADS.clear();
            DIRTY_SECTIONS.clear();
            DIRTY_SET.clear();
            // Iterates a copy because queueRemovalIfOwned removes from the set being walked.
            for (long section : new ArrayList<>(OWNED_SECTION_KEYS)) {
                queueRemovalIfOwned(section);
            }
            SectionRebuildCoordinator.requestUrgent(32);
        }
    }

    /**
     * Invalidates every section of one chunk column from minSection to maxSection inclusive.
     */
    public static void clearChunk(int chunkX, int chunkZ, int minSection, int maxSection) {
        for (int sectionY = minSection; sectionY <= maxSection; sectionY++) {
            invalidateSection(SectionPos.asLong(chunkX, sectionY, chunkZ));
        }
    }

    /**
     * Forgets the section's accepted generation and pending snapshot, so an upload already under
     * way for it is discarded by the drain's stale check, and releases its GPU data if the section
     * was owned.
     */
    public static void invalidateSection(long sectionKey) {
        SECTION_GENERATIONS.remove(Long.valueOf(sectionKey));
        PENDING_UPLOADS.remove(Long.valueOf(sectionKey));
        queueRemovalIfOwned(sectionKey);
    }

    /**
     * Bumps the world epoch and clears all CPU-side section state; GPU sections are freed on the
     * render thread, either right away or through a queued render call.
     */
    public static void onLevelUnload() {
        WORLD_EPOCH.incrementAndGet();
        SECTION_GENERATIONS.clear();
        PENDING_UPLOADS.clear();
        DIRTY_SECTIONS.clear();
        DIRTY_SET.clear();
        REMOVED_SECTIONS.clear();
        OWNED_SECTION_KEYS.clear();
        CAPTURED_SECTION.remove();
        CAPTURED_BLOCK.remove();
        REBUILD_TRANSFER.remove();
        BLOCK_SCRATCH.remove();
        if (RenderSystem.isOnRenderThread()) {
            cleanupGpuSectionsOnly();
        } else {
            RenderSystem.recordRenderCall(ExactCutoutObjRenderer::cleanupGpuSectionsOnly);
        }
    }

    /**
     * Per-frame entry taking any Iterable of visible sections; changes are detected by comparing
     * section key lists.
     */
    public static void beginRenderFrame(Iterable<SectionRenderDispatcher.RenderSection> vanillaVisibleSections) {
        beginRenderFrame(vanillaVisibleSections, null, Long.MIN_VALUE, Long.MIN_VALUE);
    }

    /**
     * Entry with vanilla's list and a revision number: a changed revision marks visibility changed
     * without scanning the list.
     */
    public static void beginRenderFrame(ObjectArrayList<SectionRenderDispatcher.RenderSection> vanillaVisibleSections,
                                        long sourceVisibilityRevision) {
        beginRenderFrame(null, vanillaVisibleSections, sourceVisibilityRevision, Long.MIN_VALUE);
    }

    public static void beginRenderFrame(ObjectArrayList<SectionRenderDispatcher.RenderSection> vanillaVisibleSections,
                                        long sourceVisibilityRevision,
                                        long sourceViewAreaLayoutRevision) {
        beginRenderFrame(null, vanillaVisibleSections, sourceVisibilityRevision, sourceViewAreaLayoutRevision);
    }

    /**
     * Snapshots vanilla visibility for the frame. A revisioned list with a real revision is kept
     * by reference and only bumps vanillaVisibilityRevision when the revision changes. A
     * revisioned list without one bumps the revision every frame and leaves the traversal contract
     * unset. An Iterable is turned into a key list and compared with the previous one.
     */
    private static void beginRenderFrame(Iterable<SectionRenderDispatcher.RenderSection> compatibilityVisibleSections,
                                         ObjectArrayList<SectionRenderDispatcher.RenderSection> revisionedVisibleSections,
                                         long sourceVisibilityRevision,
                                         long sourceViewAreaLayoutRevision) {
        long snapshotStarted = ProfilerCounters.isEnabled() ? System.nanoTime() : 0L;
        // Clears the previous frame's list reference before a new one is stored.
        endRenderFrame();
        FrameConfigCache.refreshExactCutout();
        // The new token invalidates every value that was stamped with the previous frame's token.
        renderFrameToken++;
        vanillaVisibilityFrameToken = Long.MIN_VALUE;
        frameViewAreaLayoutRevision = Long.MIN_VALUE;
        // Long.MIN_VALUE from the wrappers means no revision is known.
        if (revisionedVisibleSections != null && sourceVisibilityRevision != Long.MIN_VALUE) {
            frameVanillaVisibleSections = revisionedVisibleSections;
            frameVanillaVisibleSectionsToken = renderFrameToken;
            vanillaVisibilityFrameToken = renderFrameToken;
            frameViewAreaLayoutRevision = sourceViewAreaLayoutRevision;
            // The same revision as last frame leaves vanillaVisibilityRevision unchanged, which
            // lets prepareVisibleAllocations keep its lists.
            if (trackedVanillaVisibilitySourceRevision != sourceVisibilityRevision) {
                trackedVanillaVisibilitySourceRevision = sourceVisibilityRevision;
                vanillaVisibilityRevision++;
            }
            if (snapshotStarted != 0L) {
                ProfilerCounters.set("gauge.exact.vanillaVisibleSections", revisionedVisibleSections.size());
                ProfilerCounters.addTime("exact.phase.visibilitySnapshot", System.nanoTime() - snapshotStarted);
            }
            return;
        }
        // Without a revision nothing proves the list unchanged, so visibility counts as changed;
        // vanillaVisibilityFrameToken stays unset, which sends prepareVisibleAllocations to its
        // frustum path over all GPU sections.
        if (revisionedVisibleSections != null) {
            trackedVanillaVisibilitySourceRevision = Long.MIN_VALUE;
            vanillaVisibilityRevision++;
            if (snapshotStarted != 0L) {
                ProfilerCounters.set("gauge.exact.vanillaVisibleSections", revisionedVisibleSections.size());
                ProfilerCounters.addTime("exact.phase.visibilitySnapshot", System.nanoTime() - snapshotStarted);
            }
            return;
        }
        trackedVanillaVisibilitySourceRevision = Long.MIN_VALUE;
        Iterable<SectionRenderDispatcher.RenderSection> visibleSectionsSource = compatibilityVisibleSections != null
                ? compatibilityVisibleSections : revisionedVisibleSections;
        // No source at all: visibility counts as changed and the traversal contract stays unset.
        if (visibleSectionsSource == null) {
            vanillaVisibilityRevision++;
            if (snapshotStarted != 0L) {
                ProfilerCounters.addTime("exact.phase.visibilitySnapshot", System.nanoTime() - snapshotStarted);
            }
            return;
        }
        // Keys are built in traversal order, which later decides each section's depth bin.
        nextVanillaVisibleSectionKeys.clear();
        for (SectionRenderDispatcher.RenderSection section : visibleSectionsSource) {
            BlockPos origin = section.getOrigin();
            nextVanillaVisibleSectionKeys.add(SectionPos.asLong(
                    SectionPos.blockToSectionCoord(origin.getX()),
                    SectionPos.blockToSectionCoord(origin.getY()),
                    SectionPos.blockToSectionCoord(origin.getZ())
            ));
        }
        // The same keys in the same order count as unchanged; any reordering counts as a change
        // because bin assignment depends on order.
        boolean changed = nextVanillaVisibleSectionKeys.size() != vanillaVisibleSectionKeys.size();
        if (!changed) {
            for (int i = 0; i < vanillaVisibleSectionKeys.size(); i++) {
                if (vanillaVisibleSectionKeys.getLong(i) != nextVanillaVisibleSectionKeys.getLong(i)) {
                    changed = true;
                    break;
                }
            }
        }
        // Swapping the two lists reuses the old one's storage for the next frame.
        if (changed) {
            LongArrayList previous = vanillaVisibleSectionKeys;
            vanillaVisibleSectionKeys = nextVanillaVisibleSectionKeys;
            nextVanillaVisibleSectionKeys = previous;
            vanillaVisibilityRevision++;
        }
        if (revisionedVisibleSections != null) {
            frameVanillaVisibleSections = revisionedVisibleSections;
            frameVanillaVisibleSectionsToken = renderFrameToken;
        }
        // Marks the key list as this frame's valid traversal result.
        vanillaVisibilityFrameToken = renderFrameToken;
        if (snapshotStarted != 0L) {
            ProfilerCounters.set("gauge.exact.vanillaVisibleSections", vanillaVisibleSectionKeys.size());
            ProfilerCounters.addTime("exact.phase.visibilitySnapshot", System.nanoTime() - snapshotStarted);
        }
    }

    /**
     * Drops the frame's reference to vanilla's list so it is not read after the frame it belongs
     * to.
     */
    public static void endRenderFrame() {
        frameVanillaVisibleSections = null;
        frameVanillaVisibleSectionsToken = Long.MIN_VALUE;
    }
    /**
     * A shader alpha at or above this lets CUTOUT use the no-discard programs; CUTOUT_MIPPED uses
     * 0.5 instead.
     */
    private static final float MATERIAL_ALPHA_CUTOFF = 0.1F;

    /**
     * Binds the exact shaders for one pass and sets their per-frame uniforms,
     * switching programs only when the next mesh needs a different one.
     */
    private static final class DrawShaderBinding {
        private final Pass pass;
        private final Matrix4f modelView;
        private final Matrix4f projection;
        private final Minecraft minecraft;
        /**
         * Camera position split into an integer block and a small fraction, sent as CameraBlock
         * and CameraFraction on every program switch.
         */
        private final int cameraBlockX;
        private final int cameraBlockY;
        private final int cameraBlockZ;
        private final float cameraFractionX;
        private final float cameraFractionY;
        private final float cameraFractionZ;
        /**
         * True when the current shader colour alpha reaches the pass's cutoff; it gates the
         * fully-opaque programs for the whole pass.
         */
        private final boolean opaqueFastPathAllowed;
        private float fieldTimeTicks;
        /**
         * Fade distances and cull fractions copied once per pass from FrameConfigCache.
         */
        private final float fadeFullDetailSq;
        private final float fadeMidSq;
        private final float fadeFarSq;
        private final float fadeMaxSq;
        private final float fadeCullMid;
        private final float fadeCullFar;
        private final float fadeCullUltra;
        private final boolean depthMasterEnabled;
        private final boolean patternMasterEnabled;
        private final boolean materialPatternRequested;
        private final int materialPatternTexture;
        /**
         * Per pattern layer style, indexed by slot - 1; only the first five entries are read from
         * config, the rest keep the fill values.
         */
        private final float[] patternIntensity = new float[16];
        private final float[] patternScale = new float[16];
        private final int[] patternBlend = new int[16];

        /**
         * The program currently applied, and the material model, opaque choice and distance flag
         * its uniforms were last written for; use() rewrites only what changed.
         */
        private ShaderInstance active;
        private ResourceLocation activeMaterialModel;
        private boolean activeMaterialOpaque;
        private boolean activeMaterialProgram;
        private boolean activeDistanceManaged;

        DrawShaderBinding(
                Pass pass,
                Matrix4f modelView,
                Matrix4f projection,
                Minecraft minecraft,
                Vec3 camera,
                int cameraBlockX,
                int cameraBlockY,
                int cameraBlockZ
        ) {
            this.pass = pass;
            this.modelView = modelView;
            this.projection = projection;
            this.minecraft = minecraft;
            this.cameraBlockX = cameraBlockX;
            this.cameraBlockY = cameraBlockY;
            this.cameraBlockZ = cameraBlockZ;

            // Example: camera x 100.75 with block 100 gives a fraction of 0.75.
            cameraFractionX = (float) (camera.x - cameraBlockX);
            cameraFractionY = (float) (camera.y - cameraBlockY);
            cameraFractionZ = (float) (camera.z - cameraBlockZ);
            float[] shaderColor = RenderSystem.getShaderColor();
            // A missing or short shader colour array gives NaN, which fails the finite test and
            // disables the opaque fast path.
            float alpha = shaderColor != null && shaderColor.length >= 4 ? shaderColor[3] : Float.NaN;
            float alphaCutoff = pass == Pass.CUTOUT_MIPPED ? 0.5F : MATERIAL_ALPHA_CUTOFF;
            opaqueFastPathAllowed = Float.isFinite(alpha) && alpha >= alphaCutoff;
            // Distance fade applies only to the cutout passes and only while flower culling is
            // enabled; otherwise fadeMaxSq is 0 for every mesh.
            boolean fadeActive = pass != Pass.SOLID && FrameConfigCache.exactFlowerCullEnabled;
            fadeFullDetailSq = FrameConfigCache.exactFullDetailSq;
            fadeMidSq = FrameConfigCache.exactMidSq;
            fadeFarSq = FrameConfigCache.exactFarSq;
            fadeMaxSq = fadeActive ? FrameConfigCache.exactMaxSq : 0.0F;
            fadeCullMid = FrameConfigCache.exactCullMid;
            fadeCullFar = FrameConfigCache.exactCullFar;
            fadeCullUltra = FrameConfigCache.exactCullUltra;

            // Load the per-model depth and pattern settings before any shader is applied.
            ObjDepthManager.ensureLoaded();
            ObjPatternManager.ensureLoaded();
            // Master switches computed once per pass so use() can skip per-model lookups when no
            // model has work.
            depthMasterEnabled = anyObjDepthWorkEnabled();
            patternMasterEnabled = ClientConfig.safe(ClientConfig.ENABLE_PATTERN_EFFECTS, false)
                    && ObjPatternManager.anyEnabled();
            // Material effects need at least one material program for this pass, plain or opaque.
            boolean materialProgramAvailable = materialShader(pass) != null
                    || opaqueMaterialShader(pass) != null;
            // The pattern atlas is requested when a depth setting uses a pattern or a visual
            // pattern needs the atlas.
            materialPatternRequested = materialProgramAvailable
                    && ((depthMasterEnabled && ObjDepthManager.anyPattern())
                    || (patternMasterEnabled && ObjPatternManager.anyNeedsAtlas()));
            if (materialPatternRequested) {
                // The material atlas is loaded only when an effect needs a pattern.
                PatternAtlasRuntime.loadFromConfig();
            }
            // 0 means no pattern texture; use() then binds a null sampler and the uploads report
            // no pattern.
            materialPatternTexture = materialPatternRequested ? PatternAtlasRuntime.getMaterialTexture() : 0;
            if (patternMasterEnabled) {
                cachePatternStyles();
            }
            // Animation time sent as VrrwObjFieldTime whenever a material program is bound.
            fieldTimeTicks = FrameConfigCache.animationTicks();
        }

        /**
         * Makes the right program current for one mesh. It tries the opaque then plain material
         * program, then the opaque then plain base program, binding the first that exists, and
         * throws if none does so render's catch calls failOpen. Switching programs rewrites
         * matrices, camera, sampler unit and fade uniforms; keeping the same program only updates
         * the fade limit and the material uniforms that changed.
         */
        void use(MeshGpu gpu) {
            ResourceLocation modelId = gpu.mesh.objModel;
            boolean meshDistanceManaged = gpu.mesh.distanceManaged;
            boolean material = needsMaterialShader(modelId);
            // The opaque program needs both a high enough shader alpha and a mesh whose attribute
            // layout matches that program.
            boolean useOpaque = opaqueFastPathAllowed && gpu.opaqueShaderCompatible;
            ShaderInstance target = shader(pass, useOpaque, material);
            if (target == null && useOpaque) {
                useOpaque = false;
                target = shader(pass, false, material);
            }
            // Without any material program the mesh is drawn plain, with the opaque choice derived
            // again.
            if (target == null && material) {
                material = false;
                useOpaque = opaqueFastPathAllowed && gpu.opaqueShaderCompatible;
                target = shader(pass, useOpaque, false);
                if (target == null && useOpaque) {
                    useOpaque = false;
                    target = shader(pass, false, false);
                }
            }
            if (target == null) {
                throw new IllegalStateException("Exact shader disappeared for " + pass);
            }
            // Consecutive meshes with the same program skip the full setup below.
            if (active != target) {
                if (active != null) {
                    active.clear();
                }
                target.setDefaultUniforms(
                        VertexFormat.Mode.TRIANGLES,
                        modelView,
                        projection,
                        minecraft.getWindow()
                );
                Uniform cameraBlock = cameraBlockUniform(pass, useOpaque, material);
                if (cameraBlock == null) {
                    throw new IllegalStateException("CameraBlock missing in exact shader for " + pass);
                }
                cameraBlock.set(cameraBlockX, cameraBlockY, cameraBlockZ);
                Uniform cameraFraction = cameraFractionUniform(pass, useOpaque, material);
                if (cameraFraction == null) {
                    throw new IllegalStateException("CameraFraction missing in exact shader for " + pass);
                }
                cameraFraction.set(cameraFractionX, cameraFractionY, cameraFractionZ);
                // The pattern atlas is bound only on material programs; texture id 0 becomes a
                // null sampler.
                if (material) {
                    target.setSampler(
                            "VrrwMaterialPattern",
                            materialPatternTexture == 0 ? null : Integer.valueOf(materialPatternTexture)
                    );
                }
                // apply() binds the program, which the raw GL uniform calls below need because
                // they target the bound program.
                target.apply();
                int appearanceLocation = appearanceLocation(pass, useOpaque, material);
                if (appearanceLocation < 0) {
                    throw new IllegalStateException("AppearanceSampler missing in exact shader for " + pass);
                }
                // bindForDraw binds the appearance texture buffer to unit 3, so the sampler is
                // pointed at that unit.
                GL20C.glUniform1i(appearanceLocation, 3);
                int programSlot = fadeProgramSlot(pass, useOpaque);
                FadeUniformLocations fade = material
                        ? MATERIAL_FADE_UNIFORMS[programSlot]
                        : FADE_UNIFORMS[programSlot];
                if (fade.maxSq >= 0) {
                    // Meshes that are not distance-managed get 0 in place of the maximum fade
                    // distance.
                    GL20C.glUniform1f(fade.maxSq, meshDistanceManaged ? fadeMaxSq : 0.0F);
                    GL20C.glUniform1f(fade.fullDetailSq, fadeFullDetailSq);
                    GL20C.glUniform1f(fade.midSq, fadeMidSq);
                    GL20C.glUniform1f(fade.farSq, fadeFarSq);
                    GL20C.glUniform3f(fade.cullFractions, fadeCullMid, fadeCullFar, fadeCullUltra);
                }
                if (material) {
                    DepthUniformLocations depth = MATERIAL_DEPTH_UNIFORMS[programSlot];
                    if (depth.fieldTime >= 0) {
                        GL20C.glUniform1f(depth.fieldTime, fieldTimeTicks);
                    }
                }
                active = target;
                activeDistanceManaged = meshDistanceManaged;
                // A freshly bound program has none of the per-model material uniforms yet, so
                // clearing the model forces the upload below.
                activeMaterialModel = null;
                activeMaterialProgram = material;
            } else if (activeDistanceManaged != meshDistanceManaged) {
                int programSlot = fadeProgramSlot(pass, useOpaque);
                FadeUniformLocations fade = material
                        ? MATERIAL_FADE_UNIFORMS[programSlot]
                        : FADE_UNIFORMS[programSlot];
                if (fade.maxSq >= 0) {
                    GL20C.glUniform1f(fade.maxSq, meshDistanceManaged ? fadeMaxSq : 0.0F);
                }
                activeDistanceManaged = meshDistanceManaged;
            }
            // Material uniforms are rewritten when the program was just bound, the model differs
            // from the last one, or the opaque choice changed.
            if (material && (!activeMaterialProgram
                    || !modelId.equals(activeMaterialModel)
                    || activeMaterialOpaque != useOpaque)) {
                uploadObjMaterial(modelId, useOpaque);
                activeMaterialModel = modelId;
                activeMaterialOpaque = useOpaque;
                activeMaterialProgram = true;
            }
        }

        /**
         * Decides per model whether any depth or visual pattern work would run, with the same
         * thresholds as the upload methods; pattern-driven depth also needs a loaded atlas
         * texture.
         */
        private boolean needsMaterialShader(ResourceLocation modelId) {
            if (depthMasterEnabled) {
                ObjDepthManager.Settings depth = ObjDepthManager.get(modelId);
                ObjPatternManager.Settings field = ObjPatternManager.get(modelId);
                if (depth != null && depth.enabled && depth.strength > 0.00001F) {
                    if (depth.useAlbedo) return true;
                    if (depth.usePattern && depth.patternSlot > 0 && materialPatternTexture != 0) return true;
                    if (objDepthFieldEnabled(depth, field)) return true;
                }
            }
            if (patternMasterEnabled) {
                ObjPatternManager.Settings pattern = ObjPatternManager.get(modelId);
                if (ObjPatternManager.hasAnyWork(pattern)) return true;
            }
            return false;
        }

        private void cachePatternStyles() {
            // Read the pattern layer styles once per batch.
            Arrays.fill(patternIntensity, 1.0F);
            Arrays.fill(patternScale, 1.0F);
            Arrays.fill(patternBlend, 0);
            // A disabled layer gets intensity 0, which later suppresses its pattern in
            // uploadObjPattern.
            patternIntensity[0] = ClientConfig.safe(ClientConfig.PATTERN_L1_ENABLED, false)
                    ? (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L1_INTENSITY, 0.50D) : 0.0F;
            patternIntensity[1] = ClientConfig.safe(ClientConfig.PATTERN_L2_ENABLED, false)
                    ? (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L2_INTENSITY, 0.50D) : 0.0F;
            patternIntensity[2] = ClientConfig.safe(ClientConfig.PATTERN_L3_ENABLED, false)
                    ? (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L3_INTENSITY, 0.50D) : 0.0F;
            patternIntensity[3] = ClientConfig.safe(ClientConfig.PATTERN_L4_ENABLED, false)
                    ? (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L4_INTENSITY, 0.50D) : 0.0F;
            patternIntensity[4] = ClientConfig.safe(ClientConfig.PATTERN_L5_ENABLED, false)
                    ? (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L5_INTENSITY, 0.50D) : 0.0F;
            patternScale[0] = (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L1_SCALE, 1.0D);
            patternScale[1] = (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L2_SCALE, 1.0D);
            patternScale[2] = (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L3_SCALE, 1.0D);
            patternScale[3] = (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L4_SCALE, 1.0D);
            patternScale[4] = (float) ClientConfig.safeDouble(ClientConfig.PATTERN_L5_SCALE, 1.0D);
            patternBlend[0] = ClientConfig.safeInt(ClientConfig.PATTERN_L1_BLEND, 0);
            patternBlend[1] = ClientConfig.safeInt(ClientConfig.PATTERN_L2_BLEND, 0);
            patternBlend[2] = ClientConfig.safeInt(ClientConfig.PATTERN_L3_BLEND, 0);
            patternBlend[3] = ClientConfig.safeInt(ClientConfig.PATTERN_L4_BLEND, 0);
            patternBlend[4] = ClientConfig.safeInt(ClientConfig.PATTERN_L5_BLEND, 0);
        }

        /**
         * Writes all three uniform groups for the model. Each method sends off values when its
         * effect is inactive, so an earlier model's settings never stay in the program.
         */
        private void uploadObjMaterial(ResourceLocation modelId, boolean useOpaque) {
            uploadObjDepth(modelId, useOpaque);
            uploadObjPattern(modelId, useOpaque);
            uploadObjField(modelId, useOpaque);
        }

		private void uploadObjField(ResourceLocation objModel, boolean useOpaque) {
			int index = fadeProgramSlot(pass, useOpaque);
			DepthUniformLocations locations = MATERIAL_DEPTH_UNIFORMS[index];
			// A program without VrrwObjFieldParams gets no field uniforms at all.
			if (locations.fieldParams < 0) return;
			ObjPatternManager.Settings source = ObjPatternManager.get(objModel);
			ObjDepthManager.Settings depth = depthMasterEnabled ? ObjDepthManager.get(objModel) : null;
			boolean depthField = objDepthFieldEnabled(depth, source);
			boolean visibleActive = patternMasterEnabled && source != null && source.enabled;
			// The field runs for a visible pattern or for field-driven depth; only a non-zero
			// field mode activates the mask values.
			boolean active = visibleActive || depthField;
			boolean maskActive = active && source != null && source.fieldMode > 0;

			// Flag sum: field mode 0..3, plus 4 for overlay and 8 for shine when the visible
			// pattern is on. For example mode 2 with overlay and shine gives 14.
			float flags = maskActive
								  ? Math.max(0, Math.min(3, source.fieldMode)) : 0.0F;
			if (visibleActive && source.overlay) flags += 4.0F;
			if (visibleActive && source.shine) flags += 8.0F;
			// Scale, speed and mix are clamped to 0.01..16, 0..4 and 0..1; an inactive mask sends
			// 1, 0 and 0.
			GL20C.glUniform4f(locations.fieldParams,
					flags,
					maskActive
					? Math.max(0.01F, Math.min(16.0F, source.fieldScale)) : 1.0F,
					maskActive
					? Math.max(0.0F, Math.min(4.0F, source.fieldSpeed)) : 0.0F,
					maskActive
					? Math.max(0.0F, Math.min(1.0F, source.fieldMix)) : 0.0F);
			if (locations.fieldShape >= 0) {
				GL20C.glUniform4f(locations.fieldShape,
						active ? Math.max(0.25F, Math.min(4.0F, source.contrast)) : 1.0F,
						active ? Math.max(0, Math.min(2, source.fieldSource)) : 0.0F,
						active ? Math.max(0.0F, Math.min(1.0F, source.maskLow)) : 0.0F,
						active ? Math.max(0.0F, Math.min(1.0F, source.maskHigh)) : 1.0F);
			}
			// Colour values belong to the visible pattern only; a depth-only field sends zeros.
			if (locations.fieldColor >= 0) {
				GL20C.glUniform4f(locations.fieldColor,
						visibleActive ? Math.max(0, Math.min(7, source.colorLow)) : 0.0F,
						visibleActive ? Math.max(0, Math.min(7, source.colorHigh)) : 0.0F,
						visibleActive ? Math.max(0.0F, Math.min(1.0F, source.colorAmount)) : 0.0F,
						visibleActive && source.metallicFlow ? 1.0F : 0.0F);
			}
		}

		/**
		 * Sends depth parameters for one model. Depth is active when albedo, a loaded pattern slot
		 * or the field drives it; an inactive model sends a 0 enable flag with clamped neutral
		 * values.
		 */
		private void uploadObjDepth(ResourceLocation objModel, boolean useOpaque) {
			int index = fadeProgramSlot(pass, useOpaque);
			DepthUniformLocations locations = MATERIAL_DEPTH_UNIFORMS[index];
			ObjDepthManager.Settings settings = depthMasterEnabled ? ObjDepthManager.get(objModel) : null;
			ObjPatternManager.Settings fieldSettings = depthMasterEnabled ? ObjPatternManager.get(objModel) : null;
			boolean patternConfigured = settings != null && settings.enabled
												&& settings.strength > 0.00001F;
			// Pattern-driven depth also needs the atlas requested this pass and a non-zero
			// texture.
			boolean pattern = patternConfigured && settings.usePattern && settings.patternSlot > 0
									  && materialPatternRequested && materialPatternTexture != 0;
			boolean albedo = patternConfigured && settings.useAlbedo;
			boolean field = objDepthFieldEnabled(settings, fieldSettings);
			boolean active = albedo || pattern || field;

			// Strength is clamped to 0..0.12 and contrast to 0.25..4; the first component is the
			// on/off flag.
			if (locations.params >= 0) {
				GL20C.glUniform4f(locations.params, active ? 1.0F : 0.0F,
						active
						? Math.max(0.0F, Math.min(0.12F, settings.strength)) : 0.0F,
						active
						? Math.max(0.25F, Math.min(4.0F, settings.contrast)) : 1.0F,
						active && settings.invert ? 1.0F : 0.0F);
			}
			if (locations.extra >= 0) {
				GL20C.glUniform4f(locations.extra, albedo ? 1.0F : 0.0F, pattern ? 1.0F : 0.0F,
						active
						? Math.max(-0.5F, Math.min(0.5F, settings.bias)) : 0.0F,
						active
						? Math.max(0.0F, Math.min(1.0F, settings.patternWeight)) : 0.0F);
			}
			if (locations.fade >= 0) {
				float start = active
					? Math.max(0.0F, Math.min(32.0F, settings.fadeStart)) : 0.0F;
				// The end stays at least 0.25 above the start: start 10 and end 5 give an end of
				// 10.25.
				float end = active ? Math.max(start + 0.25F, Math.min(64.0F, settings.fadeEnd)) : 1.0F;
				GL20C.glUniform4f(locations.fade, start, end,
						active
						? Math.max(0.1F, Math.min(8.0F, settings.patternScale)) : 1.0F,
						pattern ? Math.max(1, Math.min(16, settings.patternSlot)) : 0.0F);
			}
			// Tells the program whether a pattern texture is bound at all.
			if (locations.pattern >= 0) {
				GL20C.glUniform4f(locations.pattern, materialPatternTexture != 0 ? 1.0F : 0.0F, 0.0F, 0.0F, 0.0F);
			}
		}

		/**
		 * Sends the visible pattern for one model. Intensity is the layer's configured intensity
		 * times the model's amount; for example layer 3 at 0.5 and amount 1.5 give 0.75. A pattern
		 * counts only with a slot, a texture and an intensity above 1e-4.
		 */
		private void uploadObjPattern(ResourceLocation objModel, boolean useOpaque) {
			int index = fadeProgramSlot(pass, useOpaque);
			DepthUniformLocations locations = MATERIAL_DEPTH_UNIFORMS[index];
			ObjPatternManager.Settings settings = patternMasterEnabled ? ObjPatternManager.get(objModel) : null;
			boolean active = ObjPatternManager.hasAnyWork(settings);
			boolean hasPattern = active && settings.slot > 0 && materialPatternTexture != 0;
			// Slot clamped to 1..16, or 0 without a pattern, in which case slotIndex is -1 and
			// selects no layer style.
			int slot = hasPattern ? Math.max(1, Math.min(16, settings.slot)) : 0;
			int slotIndex = slot - 1;
			float channelIntensity = slotIndex >= 0 ? patternIntensity[slotIndex] : 0.0F;
			float gain = settings == null ? 0.0F : Math.max(0.0F, Math.min(2.0F, settings.amount));
			float intensity = channelIntensity * gain;
			hasPattern = hasPattern && intensity > 0.0001F;
			float fadeStart = active ? Math.max(0.0F, Math.min(64.0F, settings.fadeStart)) : 0.0F;
			// The end stays 0.25 above the start and is capped at 128 here, rather than 64 as for
			// depth.
			float fadeEnd = active ? Math.max(fadeStart + 0.25F, Math.min(128.0F, settings.fadeEnd)) : 1.0F;
			float directScale = settings == null ? 1.0F : Math.max(0.1F, Math.min(8.0F, settings.scale));
			// Scale multiplies layer and model scale, clamped to 0.1..8: layer 2 and model 3 give
			// 6.
			float scale = hasPattern
								  ? Math.max(0.1F, Math.min(8.0F, patternScale[slotIndex] * directScale)) : 1.0F;
			float contrast = active ? Math.max(0.25F, Math.min(4.0F, settings.contrast)) : 1.0F;
			float blend = hasPattern ? Math.max(0, Math.min(3, patternBlend[slotIndex])) : 0.0F;

			if (locations.visualPatternParams >= 0) {
				GL20C.glUniform4f(locations.visualPatternParams, active ? 1.0F : 0.0F, hasPattern ? slot : 0.0F,
						fadeStart, fadeEnd);
			}
			if (locations.visualPatternExtra >= 0) {
				GL20C.glUniform4f(locations.visualPatternExtra, hasPattern && settings.invert ? 1.0F : 0.0F,
						hasPattern ? intensity : 0.0F, scale, blend);
			}
			if (locations.visualPatternTarget >= 0) {
				GL20C.glUniform2f(locations.visualPatternTarget, contrast,
						settings == null ? 0.0F : Math.max(0.0F, Math.min(2.0F, settings.metallicAmount)));
			}
			// Relief style bits: 1 pulse, 2 albedo target, 4 albedo target inverted, 8 albedo
			// affects field; pulse plus inverted target gives 5.
			int reliefStyle = settings == null ? 0
									  : (settings.pulseEnabled ? 1 : 0)
												| (settings.albedoTargetEnabled ? 2 : 0)
												| (settings.albedoTargetInvert ? 4 : 0)
												| (settings.albedoAffectsField ? 8 : 0);
			if (locations.visualPatternRelief >= 0) {
				GL20C.glUniform4f(locations.visualPatternRelief,
						(active
						? Math.max(0.0F, Math.min(0.12F, settings.pulseMin)) : 0.0F),
						(active
						? Math.max(0.0F, Math.min(0.12F, settings.pulseMax)) : 0.0F),
						(active
						? Math.max(0.0F, Math.min(4.0F, settings.pulseSpeed)) : 0.0F),
						(active ? reliefStyle : 0.0F));
			}
			if (locations.visualAlbedoTarget >= 0) {
				// The target colour is read as 0xRRGGBB and split into 0..1 channels; without
				// settings it is white.
				int target = settings == null ? 0xFFFFFF : settings.albedoTargetColor & 0xFFFFFF;
				GL20C.glUniform4f(locations.visualAlbedoTarget, ((target >> 16) & 255) / 255.0F,
						((target >> 8) & 255) / 255.0F, (target & 255) / 255.0F, (active
																						 ? Math.max(0.0F, Math.min(1.0F, settings.albedoTargetRange)) : 0.0F));
			}
		}

		/**
		 * Unbinds the applied program at the end of a pass so later rendering does not inherit it.
		 */
		void clear() {
			if (active != null) {
				active.clear();
				active = null;
			}
			activeMaterialModel = null;
			activeMaterialProgram = false;
		}

    }

    /**
     * Draws one pass. Each call first releases removed sections and drains a share of uploads once
     * per frame, so upload work happens even when the pass later draws nothing. It then returns
     * unless the pass program, meshes, GL features and vanilla pipeline are all available, builds
     * visible lists, binds render state and draws, restoring GL bindings in the finally block.
     */
    public static void render(
            Pass pass,
            Matrix4f modelView,
            Matrix4f projection,
            Frustum frustum
    ) {
        RenderSystem.assertOnRenderThread();
        long maintenanceStarted = ProfilerCounters.isEnabled() ? System.nanoTime() : 0L;
        // Removals run before uploads, so a removal queued before a reinstall cannot release the
        // replacement published in the same frame.
        drainRemovedSections();
        if (isUploadPipelineReady()) {
            drainPendingUploads();
        }
        updateTelemetry();
        if (maintenanceStarted != 0L) {
            ProfilerCounters.addTime("exact.phase.maintenance", System.nanoTime() - maintenanceStarted);
        }

        // Only the base program is required; material and opaque programs are optional and chosen
        // per mesh in use().
        ShaderInstance shader = shader(pass);
        if (shader == null || !modelResourcesReady
                || !requiredGpuFeatures || reloadInvalidated || !RendererCompat.canUseVanillaTerrainPipeline()
        ) {
            return;
        }

        if (!hasGpuMeshForPass(pass)) {
            return;
        }

        // Reuses the previous visible lists when neither visibility, layout, config nor the
        // camera's ring bucket changed.
        prepareVisibleAllocations(frustum);
        boolean any = false;
        for (MeshGpu gpu : GPU_MESHES) {
            if (gpu.mesh.pass == pass && !gpu.visibleAllocations.isEmpty()) {
                any = true;
                break;
            }
        }
        if (!any) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();

        // Split the camera position into a block origin and a small fractional
        // offset so the shader keeps float precision far from the world origin.
        int cameraBlockX = floorToInt(camera.x);
        int cameraBlockY = floorToInt(camera.y);
        int cameraBlockZ = floorToInt(camera.z);

        RenderType renderType = pass.renderType();
        renderType.setupRenderState();

        // Solid backface culling can be turned off by config; finally re-enables it only when it
        // was turned off here.
        boolean disableSolidCull = pass == Pass.SOLID
                && !ClientConfig.safe(ClientConfig.EXACT_SOLID_BACKFACE_CULL, true);
        if (disableSolidCull) {
            RenderSystem.disableCull();
        }

        DrawShaderBinding shaderBinding = new DrawShaderBinding(
                pass,
                modelView,
                projection,
                minecraft,
                camera,
                cameraBlockX,
                cameraBlockY,
                cameraBlockZ
        );
        long drawStarted = ProfilerCounters.isEnabled() ? System.nanoTime() : 0L;
        // Any failure while drawing disables the exact path through failOpen instead of
        // propagating into the frame.
        try {
            drawVisibleMeshes(pass, shaderBinding);
        } catch (Throwable t) {
            failOpen("Exact cutout render/upload failed", t);
        } finally {
            // Unbinds the appearance texture buffer from unit 3 and the VAO, then returns to unit
            // 0, so later draws see clean bindings.
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0 + 3);
            GL11C.glBindTexture(GL31C.GL_TEXTURE_BUFFER, 0);
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
            GL30C.glBindVertexArray(0);

            shaderBinding.clear();
            if (disableSolidCull) {
                RenderSystem.enableCull();
            }

            renderType.clearRenderState();
            if (drawStarted != 0L) {
                ProfilerCounters.addTime("exact.phase.draw", System.nanoTime() - drawStarted);
            }
        }

    }

    /**
     * True if any uploaded mesh belongs to this pass.
     */
    private static boolean hasGpuMeshForPass(Pass pass) {
        for (MeshGpu gpu : GPU_MESHES) {
            if (gpu.mesh.pass == pass) return true;
        }
        return false;
    }

    /**
     * Draws every visible mesh of the pass by the first working route: persistent indirect draws,
     * then depth bins, then one instanced draw per mesh. A failure in either of the first two sets
     * a flag that skips that route from then on and falls through to the next route in the same
     * call.
     */
    private static void drawVisibleMeshes(Pass pass, DrawShaderBinding shaderBinding) {
        // In the persistent route every mesh is prepared before any is drawn, since preparation
        // may upload and rebind buffers.
        if (persistentModeActive()) {
            try {
                for (MeshGpu gpu : GPU_MESHES) {
                    if (gpu.mesh.pass != pass || gpu.visibleAllocations.isEmpty()) continue;
                    gpu.prepareVisiblePersistent();
                }
                for (MeshGpu gpu : GPU_MESHES) {
                    if (gpu.mesh.pass != pass || gpu.visibleAllocations.isEmpty()
                            || gpu.persistentCommandCount <= 0) continue;
                    shaderBinding.use(gpu);
                    gpu.drawPersistentWhole();
                }
                return;
            } catch (Throwable persistentFailure) {
                persistentModeFailed = true;
                if (!persistentFailureLogged) {
                    persistentFailureLogged = true;
                    LOGGER.warn("[ExactCutout] Persistent instance path failed; reverting to the stream path for this session", persistentFailure);
                }
                // The indirect buffer binding is reset before the stream path takes over.
                GL15C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, 0);
            }
        }

        // Prepare every visible mesh before drawing any of them.
        for (MeshGpu gpu : GPU_MESHES) {
            if (gpu.mesh.pass != pass || gpu.visibleAllocations.isEmpty()) continue;
            gpu.prepareVisibleStream();
        }

        // Bins never exceed what the last visibility rebuild assigned; for example 4 requested
        // bins with an untracked traversal give 1.
        int depthBins = Math.min(visibleDepthBinCount, activeDepthBinCount());
        if (depthBins > 1) {
            try {
                // Bin-major order: all meshes of bin 0, then bin 1, so sections early in vanilla's
                // traversal order draw first across all meshes.
                for (int bin = 0; bin < depthBins; bin++) {
                    for (MeshGpu gpu : GPU_MESHES) {
                        if (gpu.mesh.pass != pass || gpu.visibleAllocations.isEmpty()) continue;
                        if (!gpu.hasPreparedBin(bin)) continue;
                        shaderBinding.use(gpu);
                        gpu.drawPreparedBin(bin);
                    }
                }
                return;
            } catch (Throwable baseInstanceFailure) {
                depthBinningFailed = true;
                LOGGER.warn("[ExactCutout] Front-to-back base-instance submission failed; using original model-major fallback until resource reload", baseInstanceFailure);
            }
        }

        // Model-major fallback: draw each mesh that has a prepared whole range.
        for (MeshGpu gpu : GPU_MESHES) {
            if (gpu.mesh.pass != pass || gpu.visibleAllocations.isEmpty() || !gpu.hasPreparedWhole()) continue;
            shaderBinding.use(gpu);
            gpu.drawPreparedWhole();
        }
    }

	/**
	 * Quads of one model, plus whether any came from a face-culled direction list.
	 */
	private record CollectedQuads(List<BakedQuad> quads, boolean hasCulledQuads) {
	}

	/**
	 * Bakes one model into static geometry. The model must return the same quads by identity for
	 * two position seeds, have no face-culled quads, use the 32-int BLOCK layout, fully opaque
	 * vertex colours and packable baked light; otherwise it returns null and the block stays
	 * Vanilla. It records each quad's index for capture lookup, keeps position and UV per vertex,
	 * and drops triangles that cannot rasterise.
	 */
	private static StaticMesh bakeStaticMesh(
			Minecraft mc,
			HighPolyCutoutObjCatalog.Spec spec,
			BlockState state,
			BakedModel model,
			int version,
			IdentityHashMap<TextureAtlasSprite, Boolean> spriteOpacityCache
	) {
		Pass pass = Pass.of(spec.renderMode());
		RenderType renderType = pass.renderType();
		// Seeds from two different positions reveal models whose quads depend on position; only
		// position-independent quads can be shared by all instances.
		CollectedQuads collectedA = collectQuads(model, state, ModelData.EMPTY, renderType, state.getSeed(BlockPos.ZERO));
		CollectedQuads collectedB = collectQuads(model, state, ModelData.EMPTY, renderType,
				state.getSeed(new BlockPos(37, 11, -53)));
		List<BakedQuad> quads = collectedA.quads;
		List<BakedQuad> collectedBQuads = collectedB.quads;
		if (quads.isEmpty() || quads.size() != collectedBQuads.size()) {
			LOGGER.warn("[ExactCutout] Empty/random-size model {}; Vanilla remains owner", spec.blockId());
			return null;
		}
		// Face-culled quads may be left out at some positions, which would break endBlock's rule
		// that every quad is captured.
		if (collectedA.hasCulledQuads || collectedB.hasCulledQuads) {
			LOGGER.warn("[ExactCutout] Direction-culled quads in {}; Vanilla remains owner", spec.blockId());
			return null;
		}
		// Equal counts are not enough; each entry must be the same object, because capture finds
		// quads by identity.
		for (int i = 0; i < quads.size(); i++) {
			if (quads.get(i) != collectedBQuads.get(i)) {
				LOGGER.warn("[ExactCutout] Position-random BakedQuad identity for {}; Vanilla remains owner",
						spec.blockId());
				return null;
			}
		}

		IdentityHashMap<BakedQuad, Integer> quadIndices = new IdentityHashMap<>();
		// Five ints per vertex and four vertices per quad; the index buffer starts at the worst
		// case of six per quad and is trimmed afterwards.
		int[] vertices = new int[quads.size() * 4 * 5];
		int[] indexBuffer = new int[quads.size() * 6];
		byte[] quadIndexCounts = new byte[quads.size()];
		int indexCount = 0;
		boolean allTexturesOpaque = true;
		for (int qi = 0; qi < quads.size(); qi++) {
			BakedQuad quad = quads.get(qi);
			// A quad object appearing twice could not map to a single quad index.
			if (quadIndices.put(quad, qi) != null) {
				LOGGER.warn("[ExactCutout] Reused BakedQuad identity in {}; Vanilla remains owner", spec.blockId());
				return null;
			}
			int[] source = quad.getVertices();
			// 32 ints means four vertices of 8 ints, the BLOCK layout the capture code indexes.
			if (source.length != 32) {
				LOGGER.warn("[ExactCutout] Non-BLOCK quad in {}; Vanilla remains owner", spec.blockId());
				return null;
			}
			// Opacity is checked until the first non-opaque quad; after that the mesh can no
			// longer be fully opaque.
			if (allTexturesOpaque && !hasSafeOpaqueTexture(quad, source, spriteOpacityCache)) {
				allTexturesOpaque = false;
			}
			for (int vi = 0; vi < 4; vi++) {
				int s = vi * 8;
				// Every vertex colour must be fully opaque.
				int vertexAlpha = source[s + 3] >>> 24 & 0xFF;
				if (vertexAlpha != 255) {
					LOGGER.warn("[ExactCutout] Non-opaque vertex alpha {} in {}; Vanilla remains owner",
							vertexAlpha, spec.blockId());
					return null;
				}
				// Baked UV2 must be packable into 16 levels per channel.
				int bakedLight = source[s + 6];
				if (!isPackablePackedLight(bakedLight)) {
					LOGGER.warn("[ExactCutout] UV2 ({},{}) is outside 0..240/step-16 in {}; Vanilla remains owner",
							bakedLight & 0xFFFF, (bakedLight >>> 16) & 0xFFFF, spec.blockId());
					return null;
				}
				// Copies position (ints 0..2) and UV0 (ints 4..5); colour and light come from the
				// appearance data instead, and the normal is not kept.
				int dst = ((qi * 4 + vi) * 5);
				vertices[dst] = source[s];
				vertices[dst + 1] = source[s + 1];
				vertices[dst + 2] = source[s + 2];
				vertices[dst + 3] = source[s + 4];
				vertices[dst + 4] = source[s + 5];
			}
			// Skip triangles that would not rasterize.
			int indexBase = qi * 4;
			int before = indexCount;
			// Each quad splits into triangles 0-1-2 and 2-3-0, and a triangle is kept only if it
			// covers area.
			if (!triangleIsRasterDegenerate(source, 0, 1, 2)) {
				indexBuffer[indexCount++] = indexBase;
				indexBuffer[indexCount++] = indexBase + 1;
				indexBuffer[indexCount++] = indexBase + 2;
			}
			if (!triangleIsRasterDegenerate(source, 2, 3, 0)) {
				indexBuffer[indexCount++] = indexBase + 2;
				indexBuffer[indexCount++] = indexBase + 3;
				indexBuffer[indexCount++] = indexBase;
			}
			// Stored per quad: 6 for both triangles, 3 for one, 0 for none.
			quadIndexCounts[qi] = (byte) (indexCount - before);
		}
		// An empty index buffer after trimming means nothing would draw.
		indexBuffer = Arrays.copyOf(indexBuffer, indexCount);
		if (indexBuffer.length == 0) {
			LOGGER.warn("[ExactCutout] Model contains no rasterizing triangles: {}", spec.blockId());
			return null;
		}

		// vertexCount is four per quad even when all of a quad's triangles were dropped, so
		// appearance slots stay aligned with quad indices.
		return new StaticMesh(spec.blockId(), spec.objModel(), pass, spec.distanceManaged(), version, model,
				quadIndices, vertices, indexBuffer, quadIndexCounts, quads.size() * 4, quads.size(), allTexturesOpaque);
	}

	/**
	 * A quad counts as opaque only when its sprite is on the block atlas, every pixel of every
	 * animation frame is opaque, and all four UVs lie within the sprite's rectangle. Any exception
	 * counts as not opaque.
	 */
	private static boolean hasSafeOpaqueTexture(
			BakedQuad quad,
			int[] source,
			IdentityHashMap<TextureAtlasSprite, Boolean> spriteOpacityCache
	) {
		try {
			TextureAtlasSprite sprite = quad.getSprite();
			if (sprite == null || !InventoryMenu.BLOCK_ATLAS.equals(sprite.atlasLocation())) {
				return false;
			}
			Boolean spriteOpaque = spriteOpacityCache.get(sprite);
			// Results are cached per sprite, so each sprite is scanned once per reload.
			if (spriteOpaque == null && !spriteOpacityCache.containsKey(sprite)) {
				spriteOpaque = isSpritePixelwiseOpaqueInAllFrames(sprite);
				spriteOpacityCache.put(sprite, spriteOpaque);
			}
			if (!Boolean.TRUE.equals(spriteOpaque)) {
				return false;
			}
			float u0 = sprite.getU0();
			float u1 = sprite.getU1();
			float v0 = sprite.getV0();
			float v1 = sprite.getV1();
			// A sprite with non-finite or inverted bounds is treated as not opaque.
			if (!Float.isFinite(u0) || !Float.isFinite(u1) || !Float.isFinite(v0) || !Float.isFinite(v1)
					|| u0 > u1 || v0 > v1) {
				return false;
			}
			// UV0 sits at ints 4 and 5 of each 8-int vertex.
			for (int vi = 0; vi < 4; vi++) {
				int uv = vi * 8 + 4;
				float u = Float.intBitsToFloat(source[uv]);
				float v = Float.intBitsToFloat(source[uv + 1]);
				if (!Float.isFinite(u) || !Float.isFinite(v) || u < u0 || u > u1 || v < v0 || v > v1) {
					return false;
				}
			}
			return true;
		} catch (Throwable ignored) {
			// Any failure while inspecting the sprite counts as not opaque.
			return false;
		}
	}

	/**
	 * Scans each distinct frame index pixel by pixel; a missing or empty image, no frames, or a
	 * negative frame index all count as not opaque.
	 */
	private static boolean isSpritePixelwiseOpaqueInAllFrames(TextureAtlasSprite sprite) {
		SpriteContents contents = sprite.contents();
		if (contents == null || contents.width() <= 0 || contents.height() <= 0) {
			return false;
		}
		// Every animation frame must be fully opaque.
		int[] frames = contents.getUniqueFrames().distinct().toArray();
		if (frames.length == 0) {
			return false;
		}
		for (int frame : frames) {
			if (frame < 0) {
				return false;
			}
			for (int y = 0; y < contents.height(); y++) {
				for (int x = 0; x < contents.width(); x++) {
					// The alpha is the top byte of the RGBA value.
					if ((sprite.getPixelRGBA(frame, x, y) >>> 24 & 0xFF) != 255) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Checks block light in the low 16 bits and sky light in the high 16 bits.
	 */
	private static boolean isPackablePackedLight(int packedLight) {
		return isPackableLightComponent(packedLight & 0xFFFF)
					   && isPackableLightComponent((packedLight >>> 16) & 0xFFFF);
	}

	/**
	 * Valid components are multiples of 16 from 0 to 240: 160 passes, while 168 and 256 fail.
	 */
	private static boolean isPackableLightComponent(int component) {
		return component >= 0 && component <= 240 && (component & 0xF) == 0;
	}

	/**
	 * Merges dynamic and baked light by taking the per-component maximum and packs both
	 * components into nibbles. Returns -1 when a merged component is not packable.
	 */
	private static int packMergedLightNibbles(int dynamicLight, int bakedLight) {
		// Example: dynamic block 80 and sky 240 with baked zero give 80 >>> 4 = 5 and 240 >>> 4 =
		// 15, packed as 5 | 15 << 4 = 245.
		int blockLight = Math.max(dynamicLight & 0xFFFF, bakedLight & 0xFFFF);
		int skyLight = Math.max((dynamicLight >>> 16) & 0xFFFF, (bakedLight >>> 16) & 0xFFFF);
		if (isPackableLightComponent(blockLight) && isPackableLightComponent(skyLight)) {
			return (blockLight >>> 4) | ((skyLight >>> 4) << 4);
		}
		return -1;
	}

	/**
	 * A triangle is degenerate when two neighbouring corners are visibly identical or its edge
	 * cross product is exactly zero.
	 */
	private static boolean triangleIsRasterDegenerate(int[] vertices, int a, int b, int c) {
		// Adjacent visible duplicates count as non-rasterizing primitives.
		if (sameVisibleVertex(vertices, a, b) || sameVisibleVertex(vertices, b, c) || sameVisibleVertex(vertices, c, a)) {
			return true;
		}
		// Edge vectors are computed in double precision from the float positions.
		double ax = Float.intBitsToFloat(vertices[a * 8]);
		double ay = Float.intBitsToFloat(vertices[a * 8 + 1]);
		double az = Float.intBitsToFloat(vertices[a * 8 + 2]);
		double abx = Float.intBitsToFloat(vertices[b * 8]) - ax;
		double aby = Float.intBitsToFloat(vertices[b * 8 + 1]) - ay;
		double abz = Float.intBitsToFloat(vertices[b * 8 + 2]) - az;
		double acx = Float.intBitsToFloat(vertices[c * 8]) - ax;
		double acy = Float.intBitsToFloat(vertices[c * 8 + 1]) - ay;
		double acz = Float.intBitsToFloat(vertices[c * 8 + 2]) - az;
		// Cross product of the two edges from corner a; all three components zero means the
		// corners are collinear or coincident.
		double crossX = aby * acz - abz * acy;
		double crossY = abz * acx - abx * acz;
		double crossZ = abx * acy - aby * acx;
		return crossX == 0.0 && crossY == 0.0 && crossZ == 0.0;
	}

	/**
	 * Compares position, colour, UV and light ints and the low three bytes of the normal word,
	 * ignoring its top byte.
	 */
	private static boolean sameVisibleVertex(int[] vertices, int first, int second) {
		int firstBase = first * 8;
		int secondBase = second * 8;
		for (int i = 0; i < 7; i++) {
			if (vertices[firstBase + i] != vertices[secondBase + i]) {
				return false;
			}
		}
		return (vertices[firstBase + 7] & 0xFFFFFF) == (vertices[secondBase + 7] & 0xFFFFFF);
	}

	/**
	 * The render types for this seed must include the wanted layer; then each face list and the
	 * unculled list are fetched with the random reseeded before every call, so each call sees the
	 * same sequence.
	 */
	private static CollectedQuads collectQuads(
			BakedModel model,
			BlockState state,
			ModelData modelData,
			RenderType renderType,
			long seed
	) {
		RandomSource random = RandomSource.create();
		random.setSeed(seed);
		// A model that does not render in this layer yields no quads, which the bake treats as
		// empty.
		if (!model.getRenderTypes(state, random, modelData).contains(renderType)) {
			return new CollectedQuads(List.of(), false);
		}
		List<BakedQuad> quads = new ArrayList<>();
		boolean hasCulledQuads = false;
		for (Direction direction : Direction.values()) {
			random.setSeed(seed);
			List<BakedQuad> directedQuads = model.getQuads(state, direction, random, modelData, renderType);
			// Any quad in a face list marks the model as having culled quads.
			if (!directedQuads.isEmpty()) {
				hasCulledQuads = true;
			}
			quads.addAll(directedQuads);
		}
		random.setSeed(seed);
		quads.addAll(model.getQuads(state, null, random, modelData, renderType));
		return new CollectedQuads(quads, hasCulledQuads);
	}

    /**
     * Uploads a MeshGpu for every mesh that has none and whose pass program exists, reusing an
     * existing MeshGpu when another mesh has identical geometry. Runs only on the render thread
     * with GL features present and does nothing otherwise.
     */
    private static void uploadMissingStaticMeshes() {
        if (!RenderSystem.isOnRenderThread() || !requiredGpuFeatures) return;
        boolean becameReady = false;
        // Seeded from meshes uploaded earlier, so a later call can still share their GPU copies.
        final Map<StaticGeometryKey, MeshGpu> canonicalMeshes = new HashMap<>();
        for (final StaticMesh mesh : allMeshes) {
            if (mesh.gpu != null) canonicalMeshes.putIfAbsent(new StaticGeometryKey(mesh), mesh.gpu);
        }
        for (final StaticMesh mesh : allMeshes) {
            // Meshes without a pass program are retried when that program registers.
            if (mesh.gpu != null || shader(mesh.pass) == null) continue;
            final StaticGeometryKey geometry = new StaticGeometryKey(mesh);
            final MeshGpu canonical = canonicalMeshes.get(geometry);
            if (canonical != null) {
                // Reuse the GPU mesh of an identical geometry instead of uploading it again.
                mesh.shareAppearanceInterner(canonical.mesh);
                canonical.includeDescriptor(mesh);
                mesh.gpu = canonical;
                becameReady = true;
                continue;
            }
            try {
                // Attribute locations come from the pass's base program, which is why that program
                // must exist first.
                final MeshGpu gpu = new MeshGpu(mesh, shader(mesh.pass));
                mesh.gpu = gpu;
                GPU_MESHES.add(gpu);
                canonicalMeshes.put(geometry, gpu);
                becameReady = true;
            } catch (final Throwable t) {
                LOGGER.error("[ExactCutout] GPU mesh upload failed for {}; Vanilla remains owner", mesh.blockId, t);
            }
        }
        // New uploads refresh telemetry, request a section rebuild so blocks get captured against
        // the new meshes, and log the layout.
        if (becameReady) {
            lastTelemetryFrameToken = Long.MIN_VALUE;
            updateTelemetry();
            SectionRebuildCoordinator.request(32);
            logGpuMeshLayout();
        }
    }

    /**
     * Logs descriptor and unique-mesh counts and how much of each is proven opaque.
     */
    private static void logGpuMeshLayout() {
        int uniqueCutout = 0;
        int uniqueMipped = 0;
        int uniqueOpaque = 0;
        int descriptorCutout = 0;
        int descriptorMipped = 0;
        int descriptorSolid = 0;
        int descriptorOpaque = 0;
        int activeOpaqueMeshes = 0;
        long uniqueTriangles = 0L;
        long opaqueTriangles = 0L;
        long descriptorTriangles = 0L;
        long descriptorOpaqueTriangles = 0L;
        for (final StaticMesh descriptor : allMeshes) {
            if (descriptor.gpu == null) continue;
            if (descriptor.pass == Pass.CUTOUT_MIPPED) descriptorMipped++;
            else if (descriptor.pass == Pass.SOLID) descriptorSolid++;
            else descriptorCutout++;
            final long triangles = descriptor.indices.length / 3L;
            descriptorTriangles += triangles;
            if (descriptor.fullyOpaque) {
                descriptorOpaque++;
                descriptorOpaqueTriangles += triangles;
            }
        }
        for (final MeshGpu gpu : GPU_MESHES) {
            if (gpu.mesh.pass == Pass.CUTOUT_MIPPED) uniqueMipped++;
            else uniqueCutout++;
            final long triangles = gpu.mesh.indices.length / 3L;
            uniqueTriangles += triangles;
            if (gpu.fullyOpaque) {
                uniqueOpaque++;
                opaqueTriangles += triangles;
                if (gpu.opaqueShaderCompatible) activeOpaqueMeshes++;
            }
        }
        final int descriptors = descriptorCutout + descriptorMipped;
        final int uniqueMeshes = uniqueCutout + uniqueMipped;
        LOGGER.info("[ExactCutout] Canonical GPU geometry: {} descriptors -> {} unique meshes ({} shared); maximum visible draw calls CUTOUT {}/{}, MIPPED {}/{}",
                descriptors, uniqueMeshes, descriptors - uniqueMeshes, uniqueCutout, descriptorCutout,
                uniqueMipped, descriptorMipped);
        LOGGER.info("[ExactCutout] Proven fully opaque: descriptors {}/{}, raster triangles {}/{}; canonical meshes {}/{} ({} active no-discard), unique raster triangles {}/{}",
                descriptorOpaque, descriptors, descriptorOpaqueTriangles, descriptorTriangles,
                uniqueOpaque, uniqueMeshes, activeOpaqueMeshes, opaqueTriangles, uniqueTriangles);
    }

    /**
     * A mesh is capturable only when the whole path is ready, its GPU copy is uploaded and its
     * pass program is present.
     */
    private static boolean isMeshReady(final StaticMesh mesh) {
        return modelResourcesReady && requiredGpuFeatures && !reloadInvalidated && mesh.gpu != null && shader(mesh.pass) != null;
    }

    /**
     * Upload gate without per-mesh checks; drainPendingUploads checks the meshes of each section
     * separately.
     */
    private static boolean isUploadPipelineReady() {
        return modelResourcesReady
                && requiredGpuFeatures
                && !reloadInvalidated
                && RendererCompat.canUseVanillaTerrainPipeline();
    }

    /**
     * Base program per pass; null until registered.
     */
    private static ShaderInstance shader(final Pass pass) {
        if (pass == Pass.SOLID) return solidShader;
        return pass == Pass.CUTOUT_MIPPED ? cutoutMippedShader : cutoutShader;
    }

    private static ShaderInstance opaqueShader(final Pass pass) {
        // Only the cutout passes have separate no-discard program objects.
        if (pass == Pass.SOLID) return null;
        return pass == Pass.CUTOUT_MIPPED ? cutoutMippedOpaqueShader : cutoutOpaqueShader;
    }

    private static ShaderInstance materialShader(final Pass pass) {
        if (pass == Pass.SOLID) return solidMaterialShader;
        return pass == Pass.CUTOUT_MIPPED
                ? cutoutMippedMaterialShader
                : cutoutMaterialShader;
    }

    private static ShaderInstance opaqueMaterialShader(final Pass pass) {
        // Only cutout passes have a second no-discard program object.
        if (pass == Pass.SOLID) return null;
        return pass == Pass.CUTOUT_MIPPED
                ? cutoutMippedOpaqueMaterialShader
                : cutoutOpaqueMaterialShader;
    }

    /**
     * Picks the opaque or the base program; the opaque lookup is null for SOLID.
     */
    private static ShaderInstance shader(final Pass pass,
                                         final boolean fullyOpaque) {
        return fullyOpaque ? opaqueShader(pass) : shader(pass);
    }

    /**
     * Adds the material lane on top: opaque-material or material, otherwise the same split without
     * material.
     */
    private static ShaderInstance shader(final Pass pass,
                                         final boolean fullyOpaque,
                                         final boolean materialLane) {
        if (!materialLane) return shader(pass, fullyOpaque);
        return fullyOpaque
                ? opaqueMaterialShader(pass)
                : materialShader(pass);
    }

    /**
     * The uniform lookups mirror the program lookups above, so a caller gets the uniforms of the
     * program it chose.
     */
    private static Uniform cameraBlockUniform(
            final Pass pass,
            final boolean fullyOpaque,
            final boolean materialLane) {
        if (materialLane) {
            if (pass == Pass.SOLID) return solidMaterialCameraBlock;
            if (fullyOpaque) {
                return pass == Pass.CUTOUT_MIPPED
                        ? cutoutMippedOpaqueMaterialCameraBlock
                        : cutoutOpaqueMaterialCameraBlock;
            }
            return pass == Pass.CUTOUT_MIPPED
                    ? cutoutMippedMaterialCameraBlock
                    : cutoutMaterialCameraBlock;
        }
        if (pass == Pass.SOLID) return solidCameraBlock;
        if (fullyOpaque) {
            return pass == Pass.CUTOUT_MIPPED
                    ? cutoutMippedOpaqueCameraBlock
                    : cutoutOpaqueCameraBlock;
        }
        return pass == Pass.CUTOUT_MIPPED ? cutoutMippedCameraBlock : cutoutCameraBlock;
    }

    private static Uniform cameraFractionUniform(
            final Pass pass,
            final boolean fullyOpaque,
            final boolean materialLane) {
        if (materialLane) {
            if (pass == Pass.SOLID) return solidMaterialCameraFraction;
            if (fullyOpaque) {
                return pass == Pass.CUTOUT_MIPPED
                        ? cutoutMippedOpaqueMaterialCameraFraction
                        : cutoutOpaqueMaterialCameraFraction;
            }
            return pass == Pass.CUTOUT_MIPPED
                    ? cutoutMippedMaterialCameraFraction
                    : cutoutMaterialCameraFraction;
        }
        if (pass == Pass.SOLID) return solidCameraFraction;
        if (fullyOpaque) {
            return pass == Pass.CUTOUT_MIPPED
                    ? cutoutMippedOpaqueCameraFraction
                    : cutoutOpaqueCameraFraction;
        }
        return pass == Pass.CUTOUT_MIPPED
                ? cutoutMippedCameraFraction
                : cutoutCameraFraction;
    }

    /**
     * SOLID has no opaque variant, so that combination returns -1.
     */
    private static int appearanceLocation(
            final Pass pass,
            final boolean fullyOpaque,
            final boolean materialLane) {
        if (materialLane) {
            if (pass == Pass.SOLID) return fullyOpaque ? -1 : solidMaterialAppearanceLocation;
            if (fullyOpaque) {
                return pass == Pass.CUTOUT_MIPPED
                        ? cutoutMippedOpaqueMaterialAppearanceLocation
                        : cutoutOpaqueMaterialAppearanceLocation;
            }
            return pass == Pass.CUTOUT_MIPPED
                    ? cutoutMippedMaterialAppearanceLocation
                    : cutoutMaterialAppearanceLocation;
        }
        if (pass == Pass.SOLID) return fullyOpaque ? -1 : solidAppearanceLocation;
        if (fullyOpaque) {
            return pass == Pass.CUTOUT_MIPPED
                    ? cutoutMippedOpaqueAppearanceLocation
                    : cutoutOpaqueAppearanceLocation;
        }
        return pass == Pass.CUTOUT_MIPPED
                ? cutoutMippedAppearanceLocation
                : cutoutAppearanceLocation;
    }

    private static Uniform cameraBlockUniform(final Pass pass, final boolean fullyOpaque) {
        return cameraBlockUniform(pass, fullyOpaque, false);
    }

    private static Uniform cameraFractionUniform(final Pass pass, final boolean fullyOpaque) {
        return cameraFractionUniform(pass, fullyOpaque, false);
    }

    private static int appearanceLocation(final Pass pass, final boolean fullyOpaque) {
        return appearanceLocation(pass, fullyOpaque, false);
    }

    /**
     * Needs GL 3.1 for texture buffers and instanced draws, plus per-instance divisors from GL 3.3
     * or ARB_instanced_arrays.
     */
    private static boolean supportsRequiredGpuFeatures() {
        final GLCapabilities caps = GL.getCapabilities();
        return caps.OpenGL31 && (caps.OpenGL33 || caps.GL_ARB_instanced_arrays);
    }

    /**
     * Base-instance draws come from GL 4.2 or ARB_base_instance.
     */
    private static boolean supportsBaseInstance() {
        final GLCapabilities caps = GL.getCapabilities();
        return caps.OpenGL42 || caps.GL_ARB_base_instance;
    }

    /**
     * Multi-draw indirect with base instances needs GL 4.3, or both ARB extensions.
     */
    private static boolean supportsMultiDrawIndirect() {
        final GLCapabilities caps = GL.getCapabilities();
        return caps.OpenGL43 || (caps.GL_ARB_multi_draw_indirect && caps.GL_ARB_base_instance);
    }

    /**
     * Checked on every draw: config must enable it, it must not have failed, and the driver must
     * support it.
     */
    private static boolean persistentModeActive() {
        return FrameConfigCache.exactPersistentInstances
                && !persistentModeFailed
                && supportsMultiDrawIndirect();
    }

    /**
     * Bins only when they were supported at the last reload and have not failed since.
     */
    private static int activeDepthBinCount() {
        return depthBinningSupported && !depthBinningFailed ? REQUESTED_DEPTH_BINS : 1;
    }

    /**
     * The set insert returns false for a key already queued, so repeated marks add no duplicate
     * entries.
     */
    private static void markDirty(final long sectionKey) {
        if (DIRTY_SET.add(sectionKey)) DIRTY_SECTIONS.add(sectionKey);
    }

    /**
     * Only owned sections queue a removal, and removing the ownership first keeps it to one entry.
     */
    private static void queueRemovalIfOwned(final long sectionKey) {
        if (OWNED_SECTION_KEYS.remove(sectionKey)) REMOVED_SECTIONS.add(sectionKey);
    }

    /**
     * Render-thread side of removal: frees each section's allocations and drops its full-distance
     * key; a key without GPU data leaves the layout generation unchanged.
     */
    private static void drainRemovedSections() {
        Long section;
        while ((section = REMOVED_SECTIONS.poll()) != null) {
            final GpuSection old = GPU_SECTIONS.remove(section);
            FULL_DISTANCE_SECTION_KEYS.remove(section.longValue());
            if (old != null) {
                old.release();
                gpuLayoutGeneration++;
            }
        }
    }

    /**
     * Uploads queued section snapshots within a per-frame budget. Each key is checked for
     * staleness before and after upload, and a section only replaces its old GpuSection once every
     * mesh lane has an allocation. A mesh that is not ready puts the key back and ends the drain
     * for this frame.
     */
    private static void drainPendingUploads() {
        if (!isUploadPipelineReady() || uploadDrainFrameToken == renderFrameToken) return;
        uploadDrainFrameToken = renderFrameToken;
        final long started = System.nanoTime();
        int uploadedSections = 0;
        int queueVisits = 0;
        while (uploadedSections < 8 && queueVisits < 64) {
            final long elapsed = System.nanoTime() - started;
            // The first section always uploads; after that the drain stops once 1.75 ms have
            // passed, so a 2 ms first upload ends the frame's drain right after that section.
            if (uploadedSections >= 1 && elapsed >= 1_750_000L) break;
            final Long key = DIRTY_SECTIONS.poll();
            if (key == null) break;
            queueVisits++;
            // The key leaves the set first, so a markDirty during this drain queues it again.
            DIRTY_SET.remove(key);
            final CpuSection cpu = PENDING_UPLOADS.get(key);
            // A missing snapshot was removed or already published.
            if (cpu == null) continue;
            // Stale when resources or world changed since the compile, or a newer compile of this
            // section was installed.
            if (cpu.epoch != RESOURCE_EPOCH.get()
                    || cpu.worldEpoch != WORLD_EPOCH.get()
                    || SECTION_GENERATIONS.getOrDefault(key, Long.MIN_VALUE) != cpu.generation) {
                PENDING_UPLOADS.remove(key, cpu);
                continue;
            }
            boolean groupsReady = true;
            for (final StaticMesh mesh : cpu.groups.keySet()) {
                if (!isMeshReady(mesh)) {
                    groupsReady = false;
                    break;
                }
            }
            // The key goes back into the queue and the drain returns, leaving the rest of the
            // queue for a later frame.
            if (!groupsReady || !isUploadPipelineReady()) {
                // Preserve the newest snapshot until the missing mesh has actually uploaded.
                markDirty(key);
                return;
            }
            // Do not mutate the current renderable owner until every changed mesh lane is uploaded.
            // A capacity miss or GL fault must leave the previous section coherent instead of
            // publishing a partial replacement.
            final Map<MeshGpu, Allocation> allocations = new IdentityHashMap<>();
            try {
                final Map<MeshGpu, UploadBatch> batches = new IdentityHashMap<>();
                // Several descriptor meshes may map onto one MeshGpu; their instance lists are
                // merged into one batch per MeshGpu.
                for (final Map.Entry<StaticMesh, List<CpuInstance>> entry : cpu.groups.entrySet()) {
                    final MeshGpu gpu = entry.getKey().gpu;
                    if (gpu != null && shader(entry.getKey().pass) != null) {
                        batches.computeIfAbsent(gpu, ignored -> new UploadBatch()).add(entry.getValue());
                    } else {
                        throw new IllegalStateException("Static GPU owner disappeared for "
                                + entry.getKey().blockId);
                    }
                }
                // A null allocation comes only from an empty batch, which leaves that mesh out of
                // the section.
                for (final Map.Entry<MeshGpu, UploadBatch> entry : batches.entrySet()) {
                    final Allocation allocation = entry.getKey().upload(entry.getValue());
                    if (allocation != null) allocations.put(entry.getKey(), allocation);
                }
            } catch (final Throwable t) {
                // No old allocation has been released yet; only the temporary replacement is dropped.
                releaseAllocations(allocations);
                PENDING_UPLOADS.remove(key, cpu);
                failOpen("Section sidecar upload failed for " + SectionPos.of(key), t);
                return;
            }
            // Second staleness check, since a reload or reinstall may have happened while the
            // upload ran.
            if (cpu.epoch != RESOURCE_EPOCH.get()
                    || cpu.worldEpoch != WORLD_EPOCH.get()
                    || SECTION_GENERATIONS.getOrDefault(key, Long.MIN_VALUE) != cpu.generation) {
                // The CPU snapshot became stale during upload; drop the replacement allocations.
                releaseAllocations(allocations);
                PENDING_UPLOADS.remove(key, cpu);
                continue;
            }
            // Publish only a complete section bundle. GpuSection owns every allocation
            // from this point.
            final GpuSection replacement = new GpuSection(cpu.sectionKey, cpu.generation,
                    cpu.epoch, cpu.worldEpoch, allocations);
            // The old section stays drawable until here; the swap is a single map put.
            final GpuSection old = GPU_SECTIONS.put(key, replacement);
            if (replacement.hasFullDistanceAllocations) FULL_DISTANCE_SECTION_KEYS.add(key);
            else FULL_DISTANCE_SECTION_KEYS.remove(key);
            gpuLayoutGeneration++;
            PENDING_UPLOADS.remove(key, cpu);
            // Removes the generation only if it is still this one, so a newer install recorded
            // meanwhile survives.
            SECTION_GENERATIONS.remove(key, cpu.generation);
            uploadedSections++;
            // Once the replacement is published, failure of an old handle disables the exact path.
            if (old != null) {
                try {
                    old.release();
                } catch (final Throwable fullAllocatorFailure) {
                    failOpen("Superseded section release failed for " + SectionPos.of(key),
                            fullAllocatorFailure);
                    return;
                }
            }
        }
    }

    /**
     * Releases the pattern slots of allocations that were never published.
     */
    private static void releaseAllocations(final Map<MeshGpu, Allocation> allocations) {
        allocations.forEach(MeshGpu::release);
        allocations.clear();
    }

    /**
     * Turns the exact path off for every section: modelResourcesReady false stops new captures,
     * uploads and draws until the next reload, and only the first call logs.
     */
    private static void failOpen(final String message, final Throwable t) {
        // Disabling the whole exact path lets the owning block's ordinary Vanilla model continue.
        modelResourcesReady = false;
        if (!failureLogged) {
            failureLogged = true;
            if (t == null) LOGGER.error("[ExactCutout] {}; switching loaded sections back to Vanilla", message);
            else LOGGER.error("[ExactCutout] {}; switching loaded sections back to Vanilla", message, t);
        }
        // Queue an urgent rebuild so loaded sections show the Vanilla state again.
        SectionRebuildCoordinator.requestUrgent(32);
    }

    /**
     * A section's instances for one MeshGpu: the pattern slot per instance, the packed 7-int
     * records, and the record offset in the persistent instance buffer, or -1 when not resident.
     */
    private static final class Allocation {
        final int count;
        final int[] patternSlots;
        final int[] packedInstances;
        int persistentBase = -1;

        Allocation(int count, int[] patternSlots, int[] packedInstances) {
            this.count = count;
            this.patternSlots = patternSlots;
            this.packedInstances = packedInstances;
        }
    }

    /**
     * Builds the per-mesh visible allocation lists. With vanilla's list it walks that list through
     * a view-index map or by key lookups; without a valid traversal it tests every GPU section
     * against the frustum. Sections beyond the ring keep only meshes that are not
     * distance-managed.
     */
    private static void prepareVisibleAllocations(net.minecraft.client.renderer.culling.Frustum frustum) {
        ObjectArrayList<SectionRenderDispatcher.RenderSection> vanillaVisibleSections = frameVanillaVisibleSectionsToken == renderFrameToken
                ? frameVanillaVisibleSections : null;
        // The traversal contract holds only when beginRenderFrame supplied visibility for this
        // very frame.
        boolean validTraversalContract = vanillaVisibilityFrameToken == renderFrameToken;
        int visibleSectionCount = !validTraversalContract ? 0
                : vanillaVisibleSections != null ? vanillaVisibleSections.size() : vanillaVisibleSectionKeys.size();
        ViewArea viewArea = vanillaVisibleSections != null ? ((LevelRendererVisibleSectionsAccessor) Minecraft.getInstance().levelRenderer).vrrw$getViewArea() : null;
        // The indexed path is chosen when GPU sections are few compared with visible ones: 200 GPU
        // sections and 1000 visible give 600 < 1000.
        boolean indexedVisibility = validTraversalContract && vanillaVisibleSections != null
                && viewArea != null && visibleSectionCount > 0
                && GPU_SECTIONS.size() * 3L < visibleSectionCount;
        Vec3 camera = null;
        double camX = 0.0;
        double camZ = 0.0;
        // With flower culling off, ringSq is Double.MAX_VALUE and beyondRing returns false for
        // every section.
        double ringSq = FrameConfigCache.exactFlowerCullEnabled ? FrameConfigCache.exactSectionRingSq : Double.MAX_VALUE;
        int ringBucketX = Integer.MIN_VALUE;
        int ringBucketZ = Integer.MIN_VALUE;
        if (ringSq != Double.MAX_VALUE) {
            camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            camX = camera.x;
            camZ = camera.z;
        }
        if (ringSq != Double.MAX_VALUE) {
            // 8-block buckets: x 13.4 floors to 13 and 13 >> 3 = 1, so moving within a bucket does
            // not force a rebuild.
            ringBucketX = floorToInt(camX) >> 3;
            ringBucketZ = floorToInt(camZ) >> 3;
        }
        // Nothing that affects the lists changed since the last rebuild, so the lists are kept.
        if (validTraversalContract && preparedVisibilityRevision == vanillaVisibilityRevision
                && visibleLayoutGeneration == gpuLayoutGeneration
                && preparedExactCullSerial == FrameConfigCache.exactCutoutSnapshotSerial()
                && preparedRingCameraBucketX == ringBucketX && preparedRingCameraBucketZ == ringBucketZ) {
            return;
        }
        long prepareStart = ProfilerCounters.isEnabled() ? System.nanoTime() : 0L;
        if (prepareStart != 0L) {
            ProfilerCounters.inc("exact.visibilityRebuilds");
        }
        visibleFrameToken = renderFrameToken;
        visibleLayoutGeneration = gpuLayoutGeneration;
        // Without a valid traversal the early return above never applies, so the frustum path runs
        // again every frame.
        preparedVisibilityRevision = validTraversalContract ? vanillaVisibilityRevision : Long.MIN_VALUE;
        preparedExactCullSerial = FrameConfigCache.exactCutoutSnapshotSerial();
        preparedRingCameraBucketX = ringBucketX;
        preparedRingCameraBucketZ = ringBucketZ;
        // Bins need an order to split, so the frustum path always uses one bin.
        visibleDepthBinCount = validTraversalContract ? activeDepthBinCount() : 1;
        for (MeshGpu meshGpu : GPU_MESHES) {
            meshGpu.clearVisibleAllocations();
        }
        int resourceEpoch = RESOURCE_EPOCH.get();
        int worldEpoch = WORLD_EPOCH.get();
        if (indexedVisibility) {
            int acceptedSections = 0;
            int viewSectionCount = viewArea.sections.length;
            Object viewAreaSections = viewArea.sections;
            // The index map is rebuilt when the view area object, its section array, its layout
            // revision, the GPU layout or the array size changed.
            boolean viewChanged = indexedViewArea != viewArea
                    || indexedViewAreaSections != viewAreaSections
                    || indexedViewAreaLayoutRevision != frameViewAreaLayoutRevision
                    || indexedGpuLayoutGeneration != gpuLayoutGeneration
                    || gpuSectionsByViewIndex.length != viewSectionCount;
            if (viewChanged) {
                // At the same size only the slots filled last time are cleared, avoiding a full
                // array wipe.
                if (gpuSectionsByViewIndex.length != viewSectionCount) {
                    gpuSectionsByViewIndex = new GpuSection[viewSectionCount];
                    GPU_VIEW_INDICES.clear();
                } else {
                    for (int i = 0; i < GPU_VIEW_INDICES.size(); ++i) {
                        gpuSectionsByViewIndex[GPU_VIEW_INDICES.getInt(i)] = null;
                    }
                    GPU_VIEW_INDICES.clear();
                }
                ViewAreaRenderSectionAccessor viewAccessor = (ViewAreaRenderSectionAccessor) viewArea;
                // Each current GpuSection is placed at the index of vanilla's RenderSection
                // covering the same origin; a RenderSection found at a different origin is
                // ignored.
                for (GpuSection gpuSection : GPU_SECTIONS.values()) {
                    if (gpuSection.epoch != resourceEpoch || gpuSection.worldEpoch != worldEpoch) {
                        continue;
                    }
                    int blockX = net.minecraft.core.SectionPos.sectionToBlockCoord(net.minecraft.core.SectionPos.x(gpuSection.sectionKey));
                    int blockY = net.minecraft.core.SectionPos.sectionToBlockCoord(net.minecraft.core.SectionPos.y(gpuSection.sectionKey));
                    int blockZ = net.minecraft.core.SectionPos.sectionToBlockCoord(net.minecraft.core.SectionPos.z(gpuSection.sectionKey));
                    VIEW_SECTION_POS.set(blockX, blockY, blockZ);
                    SectionRenderDispatcher.RenderSection vanillaSection = viewAccessor.vrrw$getRenderSectionAt(VIEW_SECTION_POS);
                    if (vanillaSection != null) {
                        BlockPos origin = vanillaSection.getOrigin();
                        if (origin.getX() != blockX || origin.getY() != blockY || origin.getZ() != blockZ) {
                            continue;
                        }
                        int viewIndex = vanillaSection.index;
                        // Indices outside the array are skipped.
                        if (viewIndex >= 0 && viewIndex < gpuSectionsByViewIndex.length) {
                            gpuSectionsByViewIndex[viewIndex] = gpuSection;
                            GPU_VIEW_INDICES.add(viewIndex);
                        }
                    }
                }
                indexedViewArea = viewArea;
                indexedViewAreaSections = viewAreaSections;
                indexedViewAreaLayoutRevision = frameViewAreaLayoutRevision;
                indexedGpuLayoutGeneration = gpuLayoutGeneration;
                if (prepareStart != 0L) {
                    ProfilerCounters.inc("exact.visibilityIndexMapRebuilds");
                }
            } else if (prepareStart != 0L) {
                ProfilerCounters.inc("exact.visibilityIndexMapReuses");
            }
            // Walks vanilla's visible list in order, so each mesh's visible list follows vanilla's
            // order.
            int visibleCount = vanillaVisibleSections.size();
            for (int i = 0; i < visibleCount; ++i) {
                SectionRenderDispatcher.RenderSection vanillaSection = vanillaVisibleSections.get(i);
                int viewIndex = vanillaSection.index;
                if (viewIndex < 0 || viewIndex >= gpuSectionsByViewIndex.length) {
                    continue;
                }
                GpuSection gpuSection = gpuSectionsByViewIndex[viewIndex];
                if (gpuSection == null) {
                    continue;
                }
                BlockPos origin = vanillaSection.getOrigin();
                boolean beyondRing = beyondRing(origin, camX, camZ, ringSq);
                if (beyondRing && !gpuSection.hasFullDistanceAllocations) {
                    continue;
                }
                // Bin by position in the visible list: with 4 bins and 100 sections, entry 30 gets
                // 30 * 4 / 100 = 1; the cap keeps the last entry in bin 3.
                int binIndex = visibleDepthBinCount == 1 ? 0 : Math.min(visibleDepthBinCount - 1,
                        (int) ((long) i * visibleDepthBinCount / Math.max(1, visibleCount)));
                appendVisibleAllocations(gpuSection, binIndex, beyondRing);
                ++acceptedSections;
            }
            // Tells each MeshGpu that its visible list changed.
            ++visibleStreamGeneration;
            if (prepareStart != 0L) {
                ProfilerCounters.inc("exact.visibilityIndexedRebuilds");
                ProfilerCounters.add("exact.visibilityIndexedCandidates", GPU_SECTIONS.size());
                ProfilerCounters.add("exact.visibilityIndexedAccepted", acceptedSections);
                ProfilerCounters.addTime("exact.phase.visibilityRebuild", System.nanoTime() - prepareStart);
            }
            return;
        }
        // Key-lookup paths for when the indexed path is not chosen, one over vanilla's list and
        // one over the Iterable key list.
        if (validTraversalContract) {
            if (vanillaVisibleSections != null) {
                int visibleCount = vanillaVisibleSections.size();
                for (int i = 0; i < visibleCount; ++i) {
                    BlockPos origin = vanillaVisibleSections.get(i).getOrigin();
                    boolean beyondRing = beyondRing(origin, camX, camZ, ringSq);
                    long sectionKey = net.minecraft.core.SectionPos.asLong(net.minecraft.core.SectionPos.blockToSectionCoord(origin.getX()),
                            net.minecraft.core.SectionPos.blockToSectionCoord(origin.getY()),
                            net.minecraft.core.SectionPos.blockToSectionCoord(origin.getZ()));
                    // Tests the ring first through the key set, skipping the map lookup for
                    // sections that would contribute nothing.
                    if (beyondRing && !FULL_DISTANCE_SECTION_KEYS.contains(sectionKey)) {
                        continue;
                    }
                    GpuSection gpuSection = GPU_SECTIONS.get(sectionKey);
                    if (gpuSection == null || gpuSection.epoch != resourceEpoch || gpuSection.worldEpoch != worldEpoch) {
                        continue;
                    }
                    int binIndex = visibleDepthBinCount == 1 ? 0 : Math.min(visibleDepthBinCount - 1,
                            (int) ((long) i * visibleDepthBinCount / Math.max(1, visibleCount)));
                    appendVisibleAllocations(gpuSection, binIndex, beyondRing);
                }
            } else {
                int visibleCount = vanillaVisibleSectionKeys.size();
                for (int i = 0; i < visibleCount; ++i) {
                    long sectionKey = vanillaVisibleSectionKeys.getLong(i);
                    boolean beyondRing = beyondRing(sectionKey, camX, camZ, ringSq);
                    if (beyondRing && !FULL_DISTANCE_SECTION_KEYS.contains(sectionKey)) {
                        continue;
                    }
                    GpuSection gpuSection = GPU_SECTIONS.get(sectionKey);
                    if (gpuSection == null || gpuSection.epoch != resourceEpoch || gpuSection.worldEpoch != worldEpoch) {
                        continue;
                    }
                    int binIndex = visibleDepthBinCount == 1 ? 0 : Math.min(visibleDepthBinCount - 1,
                            (int) ((long) i * visibleDepthBinCount / Math.max(1, visibleCount)));
                    appendVisibleAllocations(gpuSection, binIndex, beyondRing);
                }
            }
            ++visibleStreamGeneration;
            if (prepareStart != 0L) ProfilerCounters.addTime("exact.phase.visibilityRebuild", System.nanoTime() - prepareStart);
            return;
        }
        // No usable traversal: every current GPU section is tested against the frustum with its
        // 16-block bounds.
        for (GpuSection gpuSection : GPU_SECTIONS.values()) {
            if (gpuSection.epoch != resourceEpoch || gpuSection.worldEpoch != worldEpoch) continue;
            boolean beyondRing = beyondRing(gpuSection.sectionKey, camX, camZ, ringSq);
            if ((beyondRing && !gpuSection.hasFullDistanceAllocations)
                    || frustum != null && !frustum.isVisible(gpuSection.bounds)) {
                continue;
            }
            appendVisibleAllocations(gpuSection, 0, beyondRing);
        }
        ++visibleStreamGeneration;
        if (prepareStart != 0L) ProfilerCounters.addTime("exact.phase.visibilityRebuild", System.nanoTime() - prepareStart);
    }

    /**
     * Squared horizontal distance from the camera to the section's centre column; section x 3 has
     * centre 56, so a camera at x 20 with equal z is 36 away, 1296, beyond a ring of 1024.
     */
    private static boolean beyondRing(long sectionKey, double camX, double camZ, double ringSq) {
        if (ringSq == Double.MAX_VALUE) return false;
        double cx = (double) (net.minecraft.core.SectionPos.x(sectionKey) << 4) + 8.0;
        double cz = (double) (net.minecraft.core.SectionPos.z(sectionKey) << 4) + 8.0;
        double dx = cx - camX, dz = cz - camZ;
        return dx * dx + dz * dz > ringSq;
    }

    /**
     * Same test from a block origin, whose centre is the origin plus 8.
     */
    private static boolean beyondRing(BlockPos origin, double camX, double camZ, double ringSq) {
        if (ringSq == Double.MAX_VALUE) return false;
        double cx = (double) origin.getX() + 8.0;
        double cz = (double) origin.getZ() + 8.0;
        double dx = cx - camX, dz = cz - camZ;
        return dx * dx + dz * dz > ringSq;
    }

    /**
     * Bin by Chebyshev distance in sections: camera at section (0,0,0), section (5,-2,3), render
     * distance 12 and 4 bins give 5 * 4 / 12 = 1.
     */
    private static int ownedSectionDepthBin(long sectionKey, int cameraSectionX, int cameraSectionY, int cameraSectionZ,
                                            int renderDistance, int binCount) {
        if (binCount <= 1) return 0;
        int dx = Math.abs(net.minecraft.core.SectionPos.x(sectionKey) - cameraSectionX);
        int dy = Math.abs(net.minecraft.core.SectionPos.y(sectionKey) - cameraSectionY);
        int dz = Math.abs(net.minecraft.core.SectionPos.z(sectionKey) - cameraSectionZ);
        int horizontalOrVertical = Math.max(dx, Math.max(dy, dz));
        return Math.min(binCount - 1, (int) ((long) horizontalOrVertical * binCount / renderDistance));
    }

    /**
     * Beyond the ring, distance-managed meshes are left out of the section's contribution.
     */
    private static void appendVisibleAllocations(GpuSection gpuSection, int binIndex, boolean beyondRing) {
        for (Map.Entry<MeshGpu, Allocation> entry : gpuSection.allocations.entrySet()) {
            if (beyondRing && entry.getKey().mesh.distanceManaged) continue;
            entry.getKey().addVisibleAllocation(entry.getValue(), binIndex);
        }
    }

    /**
     * Releases every GPU section and resets the visibility caches while keeping the uploaded
     * meshes. Interned appearances are cleared since no section instance refers to them any more.
     */
    private static void cleanupGpuSectionsOnly() {
        RenderSystem.assertOnRenderThread();
        for (GpuSection gpuSection : GPU_SECTIONS.values()) gpuSection.release();
        GPU_SECTIONS.clear();
        FULL_DISTANCE_SECTION_KEYS.clear();
        for (MeshGpu meshGpu : GPU_MESHES) meshGpu.clearVisibleAllocations();
        for (StaticMesh mesh : allMeshes) mesh.clearInternedAppearances();
        OWNED_SECTION_KEYS.clear();
        vanillaVisibleSectionKeys.clear();
        nextVanillaVisibleSectionKeys.clear();
        Arrays.fill(gpuSectionsByViewIndex, null);
        gpuSectionsByViewIndex = new GpuSection[0];
        GPU_VIEW_INDICES.clear();
        indexedViewArea = null;
        indexedViewAreaSections = null;
        indexedViewAreaLayoutRevision = Long.MIN_VALUE;
        indexedGpuLayoutGeneration = Long.MIN_VALUE;
        endRenderFrame();
        trackedVanillaVisibilitySourceRevision = Long.MIN_VALUE;
        vanillaVisibilityFrameToken = Long.MIN_VALUE;
        preparedVisibilityRevision = Long.MIN_VALUE;
        preparedRingCameraBucketX = Integer.MIN_VALUE;
        preparedRingCameraBucketZ = Integer.MIN_VALUE;
        visibleDepthBinCount = 1;
        ++vanillaVisibilityRevision;
        ++visibleStreamGeneration;
        ++gpuLayoutGeneration;
        lastTelemetryFrameToken = Long.MIN_VALUE;
        updateTelemetry();
    }

    /**
     * Full GPU teardown before a rebake. Sections are dropped without per-allocation release
     * because every MeshGpu holding their slots is closed right after, and meshes lose their GPU
     * link.
     */
    private static void cleanupGpu() {
        RenderSystem.assertOnRenderThread();
        GPU_SECTIONS.clear();
        FULL_DISTANCE_SECTION_KEYS.clear();
        OWNED_SECTION_KEYS.clear();
        vanillaVisibleSectionKeys.clear();
        nextVanillaVisibleSectionKeys.clear();
        Arrays.fill(gpuSectionsByViewIndex, null);
        gpuSectionsByViewIndex = new GpuSection[0];
        GPU_VIEW_INDICES.clear();
        indexedViewArea = null;
        indexedViewAreaSections = null;
        indexedViewAreaLayoutRevision = Long.MIN_VALUE;
        indexedGpuLayoutGeneration = Long.MIN_VALUE;
        endRenderFrame();
        trackedVanillaVisibilitySourceRevision = Long.MIN_VALUE;
        vanillaVisibilityFrameToken = Long.MIN_VALUE;
        preparedVisibilityRevision = Long.MIN_VALUE;
        preparedRingCameraBucketX = Integer.MIN_VALUE;
        preparedRingCameraBucketZ = Integer.MIN_VALUE;
        visibleDepthBinCount = 1;
        ++vanillaVisibilityRevision;
        ++visibleStreamGeneration;
        ++gpuLayoutGeneration;
        for (MeshGpu meshGpu : GPU_MESHES) meshGpu.close();
        GPU_MESHES.clear();
        for (StaticMesh mesh : allMeshes) mesh.gpu = null;
        failureLogged = false;
        lastTelemetryFrameToken = Long.MIN_VALUE;
        updateTelemetry();
    }

    /**
     * Refreshes profiler gauges at most every 50 frames: VRAM estimate, live patterns, instances,
     * descriptors and unique meshes.
     */
    private static void updateTelemetry() {
        if (!ProfilerCounters.isEnabled()) {
            lastTelemetryFrameToken = Long.MIN_VALUE;
            return;
        }
        if (lastTelemetryFrameToken != Long.MIN_VALUE && renderFrameToken - lastTelemetryFrameToken < 50L) {
            return;
        }
        lastTelemetryFrameToken = renderFrameToken;
        long vram = 0L;
        long patterns = 0L;
        long instances = 0L;
        for (MeshGpu meshGpu : GPU_MESHES) {
            vram += meshGpu.vramBytes();
            patterns += meshGpu.patternCount;
        }
        for (GpuSection gpuSection : GPU_SECTIONS.values()) {
            for (Allocation allocation : gpuSection.allocations.values()) {
                instances += allocation.count;
            }
        }
        ProfilerCounters.set("gauge.exactCutout.vramBytes", vram);
        ProfilerCounters.set("gauge.exactCutout.patterns", patterns);
        ProfilerCounters.set("gauge.exactCutout.instances", instances);
        long descriptors = 0L;
        for (StaticMesh mesh : allMeshes) {
            if (mesh.gpu != null) ++descriptors;
        }
        ProfilerCounters.set("gauge.exactCutout.meshDescriptors", descriptors);
        ProfilerCounters.set("gauge.exactCutout.uniqueGpuMeshes", GPU_MESHES.size());
        ProfilerCounters.set("gauge.exactCutout.sharedMeshDescriptors", descriptors - GPU_MESHES.size());
        ProfilerCounters.set("gauge.exactCutout.depthBins", activeDepthBinCount());
    }

    /**
     * Floor without going through Math.floor: -0.5 casts to 0, which is above -0.5, so it returns
     * -1.
     */
    private static int floorToInt(double value) {
        int i = (int) value;
        return value < (double) i ? i - 1 : i;
    }

    /**
     * 64-bit hash over all ints with two xor-multiply steps per value, mixing the whole value and
     * then its upper 16 bits; collisions are settled by Arrays.equals in the interner.
     */
    private static long hashAppearance(int[] values) {
        long h = 0xcbf29ce484222325L;
        for (int value : values) {
            h ^= value & 0xffffffffL;
            h *= 0x100000001b3L;
            h ^= value >>> 16;
            h *= 0x100000001b3L;
        }
        return h;
    }

    /**
     * Key for geometry sharing: descriptors with the same model id, pass, distance flag and
     * identical vertex and index arrays can use one MeshGpu.
     */
    private static final class StaticGeometryKey {
        final ResourceLocation objModel;
        final Pass pass;
        final boolean distanceManaged;
        final int[] vertices;
        final int[] indices;
        final int hash;

        StaticGeometryKey(StaticMesh mesh) {
            this.objModel = mesh.objModel;
            this.pass = mesh.pass;
            this.distanceManaged = mesh.distanceManaged;
            this.vertices = mesh.vertices;
            this.indices = mesh.indices;
            // Combines the precomputed geometry hash with the model id and distance flag; equals
            // still compares the full arrays.
            this.hash = 31 * (31 * mesh.staticGeometryHash + this.objModel.hashCode())
                    + Boolean.hashCode(this.distanceManaged);
        }

        @Override
        public int hashCode() {
            return this.hash;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof StaticGeometryKey key)) return false;
            return this.objModel.equals(key.objModel)
                    && this.pass == key.pass
                    && this.distanceManaged == key.distanceManaged
                    && Arrays.equals(this.vertices, key.vertices)
                    && Arrays.equals(this.indices, key.indices);
        }
    }

    /**
     * Instance lists of one section bound for one MeshGpu.
     */
    private static final class UploadBatch {
        final List<List<CpuInstance>> groups = new ArrayList<>();
        int instanceCount;

        void add(List<CpuInstance> instances) {
            if (instances.isEmpty()) return;
            this.groups.add(instances);
            // addExact throws on int overflow, which the drain's catch turns into failOpen.
            this.instanceCount = Math.addExact(this.instanceCount, instances.size());
        }
    }

    /**
     * Baked mesh descriptor for one block model. The quad-index map, static vertices and indices
     * are fixed at bake time; gpu, stateVariants and the appearance interner change afterwards.
     */
    private static final class StaticMesh {
        final ResourceLocation blockId;
        final ResourceLocation objModel;
        final Pass pass;
        final boolean distanceManaged;
        final int epoch;
        final BakedModel model;
        /**
         * Identity map from baked quad to its position in the bake order.
         */
        final IdentityHashMap<BakedQuad, Integer> quadIndices;
        final int[] vertices;
        final int[] indices;
        /**
         * Indices kept per quad: 0, 3 or 6.
         */
        final byte[] indicesPerQuad;
        final int vertexCount;
        final int quadCount;
        final boolean fullyOpaque;
        /**
         * Hash of pass, vertices and indices, computed once for geometry keys.
         */
        final int staticGeometryHash;
        /**
         * Replaced by the canonical mesh's interner when this descriptor shares a MeshGpu.
         */
        volatile AppearanceInterner appearanceInterner = new AppearanceInterner();
        volatile MeshGpu gpu;
        /**
         * Set only on primaries with more than one distinct model; maps model identity to mesh.
         */
        volatile IdentityHashMap<BakedModel, StaticMesh> stateVariants;

        /**
         * Null when the block has no variants or this model was not baked.
         */
        StaticMesh variantFor(BakedModel candidate) {
            final var variants = this.stateVariants;
            return variants == null ? null : variants.get(candidate);
        }

        StaticMesh(
                ResourceLocation blockId,
                ResourceLocation objModel,
                Pass pass,
                boolean distanceManaged,
                int epoch,
                BakedModel model,
                IdentityHashMap<BakedQuad, Integer> quadIndices,
                int[] vertices,
                int[] indices,
                byte[] indicesPerQuad,
                int vertexCount,
                int quadCount,
                boolean fullyOpaque
        ) {
            this.blockId = blockId;
            this.objModel = objModel;
            this.pass = pass;
            this.distanceManaged = distanceManaged;
            this.epoch = epoch;
            this.model = model;
            this.quadIndices = quadIndices;
            this.vertices = vertices;
            this.indices = indices;
            this.indicesPerQuad = indicesPerQuad;
            this.vertexCount = vertexCount;
            this.quadCount = quadCount;
            this.fullyOpaque = fullyOpaque;
            int geometryHash = 31 + pass.hashCode();
            geometryHash = 31 * geometryHash + Arrays.hashCode(vertices);
            this.staticGeometryHash = 31 * geometryHash + Arrays.hashCode(indices);
        }

        /**
         * Returns a canonical array equal to the scratch, never the scratch itself, so the scratch
         * can be reused.
         */
        int[] internAppearance(int[] scratch) {
            return this.appearanceInterner.intern(scratch);
        }

        /**
         * Descriptors sharing a MeshGpu share the interner, so equal appearances from different
         * descriptors become one array and one pattern slot.
         */
        void shareAppearanceInterner(StaticMesh canonical) {
            this.appearanceInterner = canonical.appearanceInterner;
        }

        void clearInternedAppearances() {
            this.appearanceInterner.clear();
        }
    }

    /**
     * Deduplicates appearance arrays by content. Buckets hold weak references, so arrays no longer
     * referenced can be collected, and their entries are pruned on the next lookup in the same
     * bucket.
     */
    private static final class AppearanceInterner {
        final Map<Long, List<WeakReference<int[]>>> patterns = new HashMap<>();

        /**
         * Synchronised because several compile threads may call endBlock for meshes sharing this
         * interner.
         */
        int[] intern(int[] scratch) {
            final long hash = hashAppearance(scratch);
            synchronized (this.patterns) {
                List<WeakReference<int[]>> bucket = this.patterns.get(hash);
                if (bucket != null) {
                    final Iterator<WeakReference<int[]>> iterator = bucket.iterator();
                    while (iterator.hasNext()) {
                        final int[] candidate = iterator.next().get();
                        // Cleared references are removed while scanning.
                        if (candidate == null) {
                            iterator.remove();
                        } else if (Arrays.equals(candidate, scratch)) {
                            return candidate;
                        }
                    }
                } else {
                    bucket = new ArrayList<>();
                    this.patterns.put(hash, bucket);
                }

                // A new canonical array is a copy, since the caller's scratch changes with the
                // next block.
                final int[] canonical = Arrays.copyOf(scratch, scratch.length);
                bucket.add(new WeakReference<>(canonical));
                return canonical;
            }
        }

        void clear() {
            synchronized (this.patterns) {
                this.patterns.clear();
            }
        }
    }

    /**
     * Published GPU state of one section: one allocation per MeshGpu, fixed at construction, plus
     * bounds for frustum tests.
     */
    private static final class GpuSection {
        final long sectionKey;
        final long generation;
        final int epoch;
        final int worldEpoch;
        final AABB bounds;
        final Map<MeshGpu, Allocation> allocations;
        final boolean hasFullDistanceAllocations;

        GpuSection(
                long sectionKey,
                long generation,
                int epoch,
                int worldEpoch,
                Map<MeshGpu, Allocation> allocations
        ) {
            this.sectionKey = sectionKey;
            this.generation = generation;
            this.epoch = epoch;
            this.worldEpoch = worldEpoch;
            final int x = SectionPos.x(sectionKey) << 4;
            final int y = SectionPos.y(sectionKey) << 4;
            final int z = SectionPos.z(sectionKey) << 4;
            // Section key to block bounds: section (2,-1,5) covers x 32..48, y -16..0 and z
            // 80..96.
            this.bounds = new AABB(x, y, z, x + 16, y + 16, z + 16);
            // A private copy is wrapped, so later changes to the caller's map cannot alter the
            // section.
            this.allocations = Collections.unmodifiableMap(new IdentityHashMap<>(allocations));
            boolean fullDistance = false;
            // Set when any mesh here is not distance-managed; such sections still contribute
            // beyond the ring.
            for (final MeshGpu gpu : allocations.keySet()) {
                if (!gpu.mesh.distanceManaged) {
                    fullDistance = true;
                    break;
                }
            }
            this.hasFullDistanceAllocations = fullDistance;
        }

        /**
         * Returns each allocation's pattern slots and persistent range to its MeshGpu.
         */
        void release() {
            this.allocations.forEach(MeshGpu::release);
        }
    }

    /**
     * One uploaded appearance pattern in a MeshGpu's texture buffer, counted by references from
     * allocations.
     */
    private static final class Pattern {
        final int slot;
        final int[] data;
        int references;

        Pattern(int slot, int[] data) {
            this.slot = slot;
            this.data = data;
            this.references = 1;
        }
    }

    /**
     * GPU copy of one static geometry: static vertex and index buffers in a VAO, a growing
     * per-instance record buffer, and a texture buffer of appearance patterns, one word per vertex
     * each. Allocations from many sections share these. The stream path rewrites visible records
     * after each change, while the persistent path keeps each allocation at a fixed offset.
     */
    private static final class MeshGpu implements AutoCloseable {
        /**
         * A free span of instance records in the persistent layout.
         */
        private static final class FreeRange {
            final int base;
            final int count;

            FreeRange(int base, int count) {
                this.base = base;
                this.count = count;
            }
        }
        final StaticMesh mesh;
        final int vao;
        final int staticVbo;
        final int ebo;
        int instanceVbo;
        int appearanceBuffer;
        final int appearanceTexture;
        final int positionLocation;
        final int uv0Location;
        final int instanceBlockLocation;
        final int instanceOffsetLocation;
        final int appearanceBaseLocation;
        /**
         * Pattern slots freed for reuse, plus lookups by appearance array identity and by slot.
         */
        final ArrayDeque<Integer> freePatternSlots = new ArrayDeque<>();
        final IdentityHashMap<int[], Pattern> patternsByIdentity = new IdentityHashMap<>();
        final Map<Integer, Pattern> patternsBySlot = new HashMap<>();
        /**
         * Visible allocations for this frame with their depth bins, and per bin the first record,
         * record count and allocation count after stream preparation.
         */
        final List<Allocation> visibleAllocations = new ArrayList<>();
        final IntArrayList visibleAllocationBins = new IntArrayList();
        final int[] visibleBinBaseInstances = new int[4];
        final int[] visibleBinInstanceCounts = new int[4];
        final int[] visibleBinRangeCounts = new int[4];
        int instanceCapacity;
        int patternCapacity;
        int nextPatternSlot;
        int patternCount;
        int visibleInstanceCount;
        boolean fullyOpaque;
        boolean opaqueShaderCompatible;
        /**
         * visibleStreamGeneration the stream contents were last built for.
         */
        long uploadedVisibleGeneration = Long.MIN_VALUE;
        /**
         * Native scratch sized for a full instance buffer, capacity * 7 ints.
         */
        IntBuffer visibleInstanceScratch;
        // 持久流：按 allocation 固定槽位，新可见的 allocation 才上传，整体可见合批为一条 indirect
        final LinkedHashSet<Allocation> persistentResident = new LinkedHashSet<>();
        /**
         * Free spans indexed by start and by size, for merging and best-fit reuse.
         */
        final TreeMap<Integer, FreeRange> persistentFreeByBase = new TreeMap<>();
        final TreeMap<Integer, LinkedHashSet<FreeRange>> persistentFreeBySize = new TreeMap<>();
        /**
         * End of the used persistent region; records at and past it are free.
         */
        int persistentTail;
        int persistentFreed;
        int persistentCommandBuffer;
        IntBuffer persistentCommandScratch;
        /**
         * Indirect command count and totals from the last persistent preparation.
         */
        int persistentCommandCount;
        int persistentVisibleInstances;
        int persistentVisibleRanges;
        long persistentPreparedGeneration = Long.MIN_VALUE;
        /**
         * Set whenever the instance buffer holds data the persistent offsets do not describe, such
         * as after the stream path ran or the buffer grew.
         */
        boolean persistentDirty = true;
        /**
         * Set when the persistent path wrote records, so the stream path rewrites the buffer
         * before drawing from it.
         */
        boolean streamDirty;

        /**
         * Creates all GL objects for the mesh on the render thread and uploads its geometry once.
         * It throws if the program lacks any instance attribute or the mesh has more than 65535
         * vertices, which uploadMissingStaticMeshes logs as a failed upload.
         */
        MeshGpu(StaticMesh mesh, ShaderInstance shader) {
            this.mesh = mesh;
            this.vao = GL30C.glGenVertexArrays();
            this.staticVbo = GL15C.glGenBuffers();
            this.ebo = GL15C.glGenBuffers();
            this.instanceVbo = 0;
            this.appearanceBuffer = 0;
            this.appearanceTexture = GL11C.glGenTextures();

            // Attribute locations are read from the pass program and reused for every program this
            // VAO is drawn with.
            this.positionLocation = GL20C.glGetAttribLocation(shader.getId(), "Position");
            this.uv0Location = GL20C.glGetAttribLocation(shader.getId(), "UV0");
            this.instanceBlockLocation = GL20C.glGetAttribLocation(shader.getId(), "InstanceBlock");
            this.instanceOffsetLocation = GL20C.glGetAttribLocation(shader.getId(), "InstanceOffset");
            this.appearanceBaseLocation = GL20C.glGetAttribLocation(shader.getId(), "AppearanceBase");
            if (this.positionLocation < 0
                    || this.uv0Location < 0
                    || this.instanceBlockLocation < 0
                    || this.instanceOffsetLocation < 0
                    || this.appearanceBaseLocation < 0) {
                throw new IllegalStateException(
                        "Exact instance attributes missing in " + shader.getName());
            }
            this.fullyOpaque = mesh.fullyOpaque;
            // Indices are stored as unsigned shorts, so vertex 65535 is the highest reachable.
            if (mesh.vertexCount > 0xffff) {
                throw new IllegalStateException(
                        "Exact mesh exceeds unsigned-short index range: "
                                + mesh.vertexCount + " vertices in " + mesh.blockId);
            }
            final IntBuffer vertexData = MemoryUtil.memAllocInt(mesh.vertices.length);
            final ShortBuffer indexData = MemoryUtil.memAllocShort(mesh.indices.length);
            try {
                vertexData.put(mesh.vertices).flip();
                for (final int index : mesh.indices) {
                    indexData.put((short) index);
                }
                indexData.flip();

                GL30C.glBindVertexArray(this.vao);
                GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, this.staticVbo);
                GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, vertexData, GL15C.GL_STATIC_DRAW);
                GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, this.ebo);
                GL15C.glBufferData(GL15C.GL_ELEMENT_ARRAY_BUFFER, indexData, GL15C.GL_STATIC_DRAW);
                GL30C.glBindVertexArray(0);
            } finally {
                MemoryUtil.memFree(vertexData);
                MemoryUtil.memFree(indexData);
            }

            // Initial capacities; both grow by doubling when needed.
            growInstanceBuffer(4);
            growPatternBuffer(2);
            configureVao(shader);
            // Opaque compatibility is decided after the VAO exists, against the current opaque
            // program.
            refreshOpaqueShaderCompatibility();
        }

        /**
         * A shared mesh stays fully opaque only if every descriptor using it is.
         */
        void includeDescriptor(StaticMesh descriptor) {
            this.fullyOpaque &= descriptor.fullyOpaque;
            refreshOpaqueShaderCompatibility();
        }

        /**
         * The opaque program may only use this VAO when its attribute locations match the base
         * program's exactly and it exposes an appearance sampler.
         */
        void refreshOpaqueShaderCompatibility() {
            final var opaque = opaqueShader(this.mesh.pass);
            this.opaqueShaderCompatible = this.fullyOpaque
                    && opaque != null
                    && this.positionLocation == GL20C.glGetAttribLocation(opaque.getId(), "Position")
                    && this.uv0Location == GL20C.glGetAttribLocation(opaque.getId(), "UV0")
                    && this.instanceBlockLocation == GL20C.glGetAttribLocation(opaque.getId(), "InstanceBlock")
                    && this.instanceOffsetLocation == GL20C.glGetAttribLocation(opaque.getId(), "InstanceOffset")
                    && this.appearanceBaseLocation == GL20C.glGetAttribLocation(opaque.getId(), "AppearanceBase")
                    && appearanceLocation(this.mesh.pass, true) >= 0;
        }

        /**
         * Turns a batch into one allocation: interns a pattern slot per instance and packs the
         * records. On failure every slot interned so far is released again before rethrowing, so
         * reference counts stay balanced.
         */
        Allocation upload(UploadBatch batch) {
            if (batch.instanceCount == 0) return null;

            final var patternSlots = new int[batch.instanceCount];
            int retained = 0;
            try {
                int patternIndex = 0;
                for (final var instances : batch.groups) {
                    for (final var instance : instances) {
                        patternSlots[patternIndex++] = internPattern(instance.appearance);
                        retained++;
                    }
                }

                final var packedInstances = packInstances(batch, patternSlots);
                return new Allocation(batch.instanceCount, patternSlots, packedInstances);
            } catch (final Throwable failure) {
                for (int i = 0; i < retained; i++) {
                    releasePattern(patternSlots[i]);
                }
                throw failure;
            }
        }

        /**
         * Drops one reference per instance slot and, if the allocation was resident, returns its
         * persistent range.
         */
        void release(Allocation allocation) {
            for (final int slot : allocation.patternSlots) {
                releasePattern(slot);
            }

            if (allocation.persistentBase >= 0) {
                persistentFree(allocation.persistentBase, allocation.count);
                allocation.persistentBase = -1;
                this.persistentResident.remove(allocation);
            }
        }

        // Seven ints per instance: block x, y, z, raw float offset x, y, z, appearance base.
        private int[] packInstances(UploadBatch batch, int[] patternSlots) {
            // multiplyExact throws instead of wrapping for very large batches.
            final var packed = new int[Math.multiplyExact(batch.instanceCount, 7)];
            int cursor = 0;
            int patternIndex = 0;
            for (final var instances : batch.groups) {
                for (final var instance : instances) {
                    packed[cursor++] = instance.x;
                    packed[cursor++] = instance.y;
                    packed[cursor++] = instance.z;
                    packed[cursor++] = Float.floatToRawIntBits(instance.offsetX);
                    packed[cursor++] = Float.floatToRawIntBits(instance.offsetY);
                    packed[cursor++] = Float.floatToRawIntBits(instance.offsetZ);
                    // The appearance base is the first texel of the slot's pattern: slot 3 with
                    // 120 vertices gives 360.
                    packed[cursor++] = patternSlots[patternIndex++] * this.mesh.vertexCount;
                }
            }
            return packed;
        }

        /**
         * Appearances are interned arrays, so identity lookup finds every instance with the same
         * appearance. A hit only adds a reference; a miss takes a freed slot or the next new one
         * and writes the pattern into the texture buffer.
         */
        private int internPattern(int[] appearance) {
            final var existing = this.patternsByIdentity.get(appearance);
            if (existing != null) {
                existing.references++;
                return existing.slot;
            }

            // Freed slots are reused oldest first before the slot range grows.
            final int slot = this.freePatternSlots.isEmpty()
                    ? this.nextPatternSlot++
                    : this.freePatternSlots.removeFirst();
            ensurePatternCapacity(slot + 1);
            final var data = MemoryUtil.memAllocInt(appearance.length);
            try {
                data.put(appearance).flip();
                GL15C.glBindBuffer(GL31C.GL_TEXTURE_BUFFER, this.appearanceBuffer);
                // Byte offset of the slot is slot * vertexCount * 4, so slot 3 with 120 vertices
                // starts at byte 1440.
                GL15C.glBufferSubData(
                    GL31C.GL_TEXTURE_BUFFER,
                    (long)slot * this.mesh.vertexCount * 1L * Integer.BYTES,
                    data
                );
            } finally {
                MemoryUtil.memFree(data);
            }

            final var pattern = new Pattern(slot, appearance);
            this.patternsByIdentity.put(appearance, pattern);
            this.patternsBySlot.put(slot, pattern);
            this.patternCount++;
            return slot;
        }

        /**
         * The last reference frees the slot for reuse; the buffer contents stay until the slot is
         * written again.
         */
        private void releasePattern(int slot) {
            final var pattern = this.patternsBySlot.get(slot);
            if (pattern == null || --pattern.references > 0) return;
            this.patternsBySlot.remove(slot);
            this.patternsByIdentity.remove(pattern.data);
            this.freePatternSlots.addLast(slot);
            this.patternCount--;
        }

        /**
         * Doubles from at least 4 until the request fits: 4 needing 11 becomes 16.
         */
        private void ensureInstanceCapacity(int required) {
            if (required <= this.instanceCapacity) return;
            int capacity = Math.max(4, this.instanceCapacity);
            while (capacity < required) {
                capacity = Math.multiplyExact(capacity, 2);
            }
            growInstanceBuffer(capacity);
        }

        /**
         * Replaces the instance buffer with an empty one of the new size. Old records are not
         * copied because both draw paths rewrite what they need, which the two dirty flags
         * request.
         */
        private void growInstanceBuffer(int capacity) {
            final int replacement = GL15C.glGenBuffers();
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, replacement);
            GL15C.glBufferData(
                    GL15C.GL_ARRAY_BUFFER,
                    (long) capacity * 28L,
                    GL15C.GL_STREAM_DRAW);
            if (this.instanceVbo != 0) {
                GL15C.glDeleteBuffers(this.instanceVbo);
            }
            // The native scratch grows with the buffer so a full buffer's worth of records fits.
            if (this.visibleInstanceScratch != null) {
                MemoryUtil.memFree(this.visibleInstanceScratch);
            }
            this.instanceVbo = replacement;
            this.instanceCapacity = capacity;
            this.visibleInstanceScratch = MemoryUtil.memAllocInt(
                    Math.multiplyExact(capacity, 7));
            // The VAO holds the old buffer in its instance attribute pointers, so it is
            // reconfigured for the new buffer.
            if (this.vao != 0) {
                configureVao(shader(this.mesh.pass));
            }
            this.persistentDirty = true;
            this.streamDirty = true;
        }

        /**
         * Prepares persistent draws: visible allocations that are not resident get an offset and
         * upload their records once, then runs of consecutive offsets become indirect commands
         * that are uploaded to the command buffer.
         */
        void prepareVisiblePersistent() {
            if (persistentDirty) {
                // 实例缓冲已被流式路径覆盖，丢弃全部 resident 槽位从头重排
                for (final Allocation resident : persistentResident) {
                    resident.persistentBase = -1;
                }
                persistentResident.clear();
                persistentFreeByBase.clear();
                persistentFreeBySize.clear();
                persistentTail = 0;
                persistentFreed = 0;
                persistentDirty = false;
                persistentPreparedGeneration = Long.MIN_VALUE;
            }
            // Skipped when the visible lists did not change since the last preparation.
            if (persistentPreparedGeneration == visibleStreamGeneration) {
                return;
            }
            final long prepareStarted = ProfilerCounters.isEnabled() ? System.nanoTime() : 0L;
            persistentPreparedGeneration = visibleStreamGeneration;
            for (final Allocation allocation : visibleAllocations) {
                if (allocation.persistentBase < 0) {
                    persistentInstall(allocation);
                }
            }
            // Five ints per indirect command, at most one command per visible allocation.
            ensurePersistentCommandScratch(visibleAllocations.size() * 5);
            persistentCommandScratch.clear();
            int commands = 0;
            int instances = 0;

            // base 连续的 range 合并为一条命令，顺序遍历以连续性作唯一判据
            int runBase = -1;
            int runCount = 0;
            for (final Allocation allocation : visibleAllocations) {
                // Example: allocations at 0 with 10 records, at 10 with 5 and at 40 with 3 give
                // commands (0, 15) and (40, 3).
                if (runCount > 0 && allocation.persistentBase == runBase + runCount) {
                    runCount += allocation.count;
                } else {
                    if (runCount > 0) {
                        putPersistentCommand(runBase, runCount);
                        commands++;
                    }
                    runBase = allocation.persistentBase;
                    runCount = allocation.count;
                }
                instances += allocation.count;
            }
            if (runCount > 0) {
                putPersistentCommand(runBase, runCount);
                commands++;
            }
            persistentCommandCount = commands;
            persistentVisibleInstances = instances;
            persistentVisibleRanges = visibleAllocations.size();
            if (commands > 0) {
                persistentCommandScratch.flip();
                if (persistentCommandBuffer == 0) {
                    persistentCommandBuffer = GL15C.glGenBuffers();
                }
                GL15C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, persistentCommandBuffer);
                GL15C.glBufferData(GL40C.GL_DRAW_INDIRECT_BUFFER, persistentCommandScratch, GL15C.GL_STREAM_DRAW);
                GL15C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, 0);
                if (ProfilerCounters.isEnabled()) {
                    ProfilerCounters.add("exactCutout.persistentCommandBytes", commands * 5L * Integer.BYTES);
                }
            }
            if (prepareStarted != 0L) {
                ProfilerCounters.addTime("exact.phase.persistentPrepare", System.nanoTime() - prepareStarted);
            }
        }

        /**
         * DrawElementsIndirectCommand layout: index count, instance count, first index 0, base
         * vertex 0, base instance.
         */
        private void putPersistentCommand(final int baseInstance, final int instanceCount) {
            persistentCommandScratch.put(mesh.indices.length);
            persistentCommandScratch.put(instanceCount);
            persistentCommandScratch.put(0);
            persistentCommandScratch.put(0);
            persistentCommandScratch.put(baseInstance);
        }

        /**
         * Places an allocation by best fit among free spans, or at the tail; if the tail would
         * pass capacity, the region is compacted, and grown if needed, first.
         */
        private void persistentInstall(final Allocation allocation) {
            final int freeBase = persistentTakeBestFit(allocation.count);
            if (freeBase >= 0) {
                allocation.persistentBase = freeBase;
            } else {
                // After a rebuild the tail sits right after the live residents, so the new
                // allocation appends there.
                if (persistentTail + allocation.count > instanceCapacity) {
                    persistentRebuild(allocation.count);
                }
                allocation.persistentBase = persistentTail;
                persistentTail += allocation.count;
            }
            persistentResident.add(allocation);
            persistentUploadRegion(allocation);
        }

        /**
         * Returns a span and merges it with touching free spans; a span that ends at the tail
         * shrinks the tail instead, so tail 100 with 90..100 freed gives tail 90.
         */
        private void persistentFree(final int base, final int count) {
            int mergedBase = base;
            int mergedCount = count;
            persistentFreed += count;
            final Map.Entry<Integer, FreeRange> lowerEntry = persistentFreeByBase.floorEntry(base);
            if (lowerEntry != null) {
                final FreeRange lower = lowerEntry.getValue();
                if (lower.base + lower.count == base) {
                    removePersistentFreeRange(lower);
                    mergedBase = lower.base;
                    mergedCount += lower.count;
                }
            }
            final Map.Entry<Integer, FreeRange> upperEntry = persistentFreeByBase.ceilingEntry(mergedBase);
            if (upperEntry != null) {
                final FreeRange upper = upperEntry.getValue();
                if (mergedBase + mergedCount == upper.base) {
                    removePersistentFreeRange(upper);
                    mergedCount += upper.count;
                }
            }
            if (mergedBase + mergedCount == persistentTail) {
                persistentTail = mergedBase;
                persistentFreed -= mergedCount;
            } else {
                addPersistentFreeRange(new FreeRange(mergedBase, mergedCount));
            }
        }

        /**
         * Takes the smallest free span that fits and splits off the rest: needing 5 from a span of
         * 8 at 20 returns 20 and keeps 25..28 free.
         */
        private int persistentTakeBestFit(final int required) {
            final Map.Entry<Integer, LinkedHashSet<FreeRange>> sizeEntry = persistentFreeBySize.ceilingEntry(required);
            if (sizeEntry == null) {
                return -1;
            }
            final FreeRange range = sizeEntry.getValue().iterator().next();
            removePersistentFreeRange(range);
            persistentFreed -= required;
            if (range.count > required) {
                addPersistentFreeRange(new FreeRange(range.base + required, range.count - required));
            }
            return range.base;
        }

        /**
         * Both indexes are updated together, so a free span is always in both or in neither.
         */
        private void addPersistentFreeRange(final FreeRange range) {
            persistentFreeByBase.put(range.base, range);
            persistentFreeBySize.computeIfAbsent(range.count, ignored -> new LinkedHashSet<>()).add(range);
        }

        private void removePersistentFreeRange(final FreeRange range) {
            persistentFreeByBase.remove(range.base);
            final LinkedHashSet<FreeRange> sameSize = persistentFreeBySize.get(range.count);
            if (sameSize != null) {
                sameSize.remove(range);
                if (sameSize.isEmpty()) {
                    persistentFreeBySize.remove(range.count);
                }
            }
        }

        /**
         * Writes one allocation's records at its offset, 28 bytes per record, and marks the stream
         * contents stale.
         */
        private void persistentUploadRegion(final Allocation allocation) {
            visibleInstanceScratch.clear();
            visibleInstanceScratch.put(allocation.packedInstances);
            visibleInstanceScratch.flip();
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceVbo);
            GL15C.glBufferSubData(GL15C.GL_ARRAY_BUFFER, allocation.persistentBase * 28L, visibleInstanceScratch);
            streamDirty = true;
            if (ProfilerCounters.isEnabled()) {
                ProfilerCounters.add("exactCutout.persistentBytesUploaded", allocation.count * 28L);
            }
        }

        // 必要时先扩容，然后清空 free list，从 0 重排现有 resident 并重新上传
        private void persistentRebuild(final int extraInstances) {
            // Compacts residents from offset 0 in insertion order, after growing the buffer if
            // live plus new records exceed capacity.
            int live = 0;
            for (final Allocation resident : persistentResident) {
                live += resident.count;
            }
            // Example: 90 live and 20 new give 110; with capacity 100 the buffer doubles to 200.
            final int required = Math.max(1, Math.addExact(live, extraInstances));
            if (required > instanceCapacity) {
                ensureInstanceCapacity(required);
                // Growing marks the layout dirty, but the loop below re-uploads every resident, so
                // the flag is cleared.
                persistentDirty = false;
            }
            persistentTail = 0;
            persistentFreed = 0;
            persistentFreeByBase.clear();
            persistentFreeBySize.clear();
            for (final Allocation resident : persistentResident) {
                resident.persistentBase = persistentTail;
                persistentTail += resident.count;
                persistentUploadRegion(resident);
            }
        }

        private void ensurePersistentCommandScratch(final int requiredInts) {
            final int required = Math.max(64, requiredInts);
            if (persistentCommandScratch == null || persistentCommandScratch.capacity() < required) {
                if (persistentCommandScratch != null) {
                    MemoryUtil.memFree(persistentCommandScratch);
                }
                // Rounds up to a power of two: 100 ints gives highestOneBit(99) * 2 = 128, and 64
                // stays 64.
                persistentCommandScratch = MemoryUtil.memAllocInt(Integer.highestOneBit(Math.max(1, required - 1)) * 2);
            }
        }

        /**
         * One multi-draw per mesh over all prepared commands; a stride of 0 means the commands are
         * tightly packed.
         */
        void drawPersistentWhole() {
            if (persistentCommandCount == 0) {
                return;
            }
            bindForDraw();
            GL15C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, persistentCommandBuffer);
            if (GL.getCapabilities().OpenGL43) {
                GL43C.glMultiDrawElementsIndirect(GL11C.GL_TRIANGLES, GL11C.GL_UNSIGNED_SHORT, 0L, persistentCommandCount, 0);
            } else {
                ARBMultiDrawIndirect.glMultiDrawElementsIndirect(GL11C.GL_TRIANGLES, GL11C.GL_UNSIGNED_SHORT, 0L, persistentCommandCount, 0);
            }
            GL15C.glBindBuffer(GL40C.GL_DRAW_INDIRECT_BUFFER, 0);
            recordDraw(persistentVisibleInstances, persistentVisibleRanges);
        }

        /**
         * Doubles from at least 2 until the slot count fits.
         */
        private void ensurePatternCapacity(final int required) {
            if (required <= patternCapacity) {
                return;
            }
            int capacity = Math.max(2, patternCapacity);
            while (capacity < required) {
                capacity = Math.multiplyExact(capacity, 2);
            }
            growPatternBuffer(capacity);
        }

        /**
         * Allocates a larger appearance buffer, copies existing patterns on the GPU, and repoints
         * the buffer texture. The texel total must stay within GL_MAX_TEXTURE_BUFFER_SIZE,
         * otherwise it throws.
         */
        private void growPatternBuffer(final int capacity) {
            final long texels = (long) capacity * mesh.vertexCount;
            final int maximum = GL11C.glGetInteger(GL31C.GL_MAX_TEXTURE_BUFFER_SIZE);
            // Example: 1024 slots of a 600-vertex mesh need 614400 texels.
            if (texels > maximum) {
                throw new IllegalStateException("Appearance TBO exceeds GL_MAX_TEXTURE_BUFFER_SIZE: " + texels + " > " + maximum);
            }
            final int replacement = GL15C.glGenBuffers();
            GL15C.glBindBuffer(GL31C.GL_TEXTURE_BUFFER, replacement);
            final long bytes = texels * 1L * 4L;
            GL15C.glBufferData(GL31C.GL_TEXTURE_BUFFER, bytes, GL15C.GL_DYNAMIC_DRAW);
            if (patternCapacity > 0) {
                final long oldBytes = (long) patternCapacity * mesh.vertexCount * 1L * 4L;
                GL15C.glBindBuffer(GL31C.GL_COPY_READ_BUFFER, appearanceBuffer);
                GL15C.glBindBuffer(GL31C.GL_COPY_WRITE_BUFFER, replacement);
                GL31C.glCopyBufferSubData(GL31C.GL_COPY_READ_BUFFER, GL31C.GL_COPY_WRITE_BUFFER, 0L, 0L, oldBytes);
                GL15C.glDeleteBuffers(appearanceBuffer);
            }
            appearanceBuffer = replacement;
            patternCapacity = capacity;
            // Each texel is one unsigned 32-bit integer, matching one appearance word per vertex.
            GL11C.glBindTexture(GL31C.GL_TEXTURE_BUFFER, appearanceTexture);
            GL31C.glTexBuffer(GL31C.GL_TEXTURE_BUFFER, GL30C.GL_R32UI, appearanceBuffer);
            GL11C.glBindTexture(GL31C.GL_TEXTURE_BUFFER, 0);
        }

        /**
         * Binds position and UV from the static buffer at a 20-byte stride and the three
         * per-instance attributes from the instance buffer at a 28-byte stride, each advancing
         * once per instance.
         */
        private void configureVao(final ShaderInstance shader) {
            GL30C.glBindVertexArray(vao);
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, staticVbo);
            GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, ebo);
            // Static attributes are looked up on the given program and skipped if absent.
            bindFloat(shader, "Position", 3, GL11C.GL_FLOAT, false,
                    20, 0L);
            bindFloat(shader, "UV0", 2, GL11C.GL_FLOAT, false,
                    20, 12L);

            // Block position and appearance base use the integer attribute path so they arrive
            // unconverted; the offset arrives as floats from the raw float bits.
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceVbo);
            GL20C.glEnableVertexAttribArray(instanceBlockLocation);
            GL30C.glVertexAttribIPointer(instanceBlockLocation, 3, GL11C.GL_INT,
                    28, 0L);
            setVertexAttribDivisor(instanceBlockLocation, 1);
            GL20C.glEnableVertexAttribArray(instanceOffsetLocation);
            GL20C.glVertexAttribPointer(instanceOffsetLocation, 3, GL11C.GL_FLOAT, false,
                    28, 12L);
            setVertexAttribDivisor(instanceOffsetLocation, 1);
            GL20C.glEnableVertexAttribArray(appearanceBaseLocation);
            GL30C.glVertexAttribIPointer(appearanceBaseLocation, 1, GL11C.GL_UNSIGNED_INT,
                    28, 24L);
            setVertexAttribDivisor(appearanceBaseLocation, 1);
            GL30C.glBindVertexArray(0);
        }

        /**
         * Uses core GL 3.3 when present, otherwise the ARB extension.
         */
        private static void setVertexAttribDivisor(int location, int divisor) {
            final GLCapabilities capabilities = GL.getCapabilities();
            if (capabilities.OpenGL33) {
                GL33C.glVertexAttribDivisor(location, divisor);
            } else if (capabilities.GL_ARB_instanced_arrays) {
                ARBInstancedArrays.glVertexAttribDivisorARB(location, divisor);
            } else {
                throw new IllegalStateException("Instanced vertex attributes are unavailable");
            }
        }

        private static void bindFloat(final ShaderInstance shader, final String name, final int size, final int type,
                                      final boolean normalized, final int stride, final long offset) {
            final int location = GL20C.glGetAttribLocation(shader.getId(), name);
            if (location < 0) {
                return;
            }
            GL20C.glEnableVertexAttribArray(location);
            GL20C.glVertexAttribPointer(location, size, type, normalized, stride, offset);
        }

        /**
         * Called at the start of each visibility rebuild.
         */
        void clearVisibleAllocations() {
            visibleAllocations.clear();
            visibleAllocationBins.clear();
        }

        /**
         * The bin list stays index-aligned with the allocation list.
         */
        void addVisibleAllocation(final Allocation allocation, final int depthBin) {
            visibleAllocations.add(allocation);
            visibleAllocationBins.add(depthBin);
        }

        // 流式路径：可见集合 generation 变化或实例缓冲被持久路径改写后，按 bin 整体重传实例缓冲
        void prepareVisibleStream() {
            // Refills the instance buffer when the visible lists changed or the persistent path
            // wrote into it.
            if (uploadedVisibleGeneration != visibleStreamGeneration || streamDirty) {
                final long prepareStarted = ProfilerCounters.isEnabled() ? System.nanoTime() : 0L;
                streamDirty = false;
                // 这里会覆盖实例缓冲，持久路径的槽位随之失效
                persistentDirty = true;
                // Counts records and allocations per bin and lays bins out back to back: bins of
                // 30, 0 and 12 records start at 0, 30 and 30.
                Arrays.fill(visibleBinBaseInstances, 0);
                Arrays.fill(visibleBinInstanceCounts, 0);
                Arrays.fill(visibleBinRangeCounts, 0);
                final int streamBins = Math.max(1, Math.min(4, visibleDepthBinCount));
                // Tracks whether the list is already ordered by bin, in which case a single
                // in-order copy is enough.
                boolean binsMonotonic = true;
                int previousBin = 0;
                for (int i = 0; i < visibleAllocations.size(); i++) {
                    final int bin = Math.max(0, Math.min(streamBins - 1, visibleAllocationBins.getInt(i)));
                    if (bin < previousBin) {
                        binsMonotonic = false;
                    }
                    previousBin = bin;
                    final Allocation allocation = visibleAllocations.get(i);
                    visibleBinInstanceCounts[bin] = Math.addExact(visibleBinInstanceCounts[bin], allocation.count);
                    visibleBinRangeCounts[bin]++;
                }
                int visibleInstances = 0;
                for (int bin = 0; bin < streamBins; bin++) {
                    visibleBinBaseInstances[bin] = visibleInstances;
                    visibleInstances = Math.addExact(visibleInstances, visibleBinInstanceCounts[bin]);
                }
                visibleInstanceCount = visibleInstances;
                if (visibleInstances > 0) {
                    // May replace the buffer, which also reconfigures the VAO.
                    ensureInstanceCapacity(visibleInstances);
                    visibleInstanceScratch.clear();
                    if (binsMonotonic) {
                        for (final Allocation allocation : visibleAllocations) {
                            visibleInstanceScratch.put(allocation.packedInstances);
                        }
                    } else {
                        // bin 必须是实例缓冲里单调不减的分区，线性输入不能满足这点时才退回稳定分桶
                        for (int bin = 0; bin < streamBins; bin++) {
                            for (int i = 0; i < visibleAllocations.size(); i++) {
                                final int allocationBin = Math.max(0, Math.min(streamBins - 1, visibleAllocationBins.getInt(i)));
                                if (allocationBin == bin) {
                                    visibleInstanceScratch.put(visibleAllocations.get(i).packedInstances);
                                }
                            }
                        }
                    }
                    visibleInstanceScratch.flip();
                    // 先用 glBufferData(NULL) 孤儿化旧存储，再写入新数据
                    GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, instanceVbo);
                    GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, instanceCapacity * 28L, GL15C.GL_STREAM_DRAW);
                    GL15C.glBufferSubData(GL15C.GL_ARRAY_BUFFER, 0L, visibleInstanceScratch);
                    if (ProfilerCounters.isEnabled()) {
                        ProfilerCounters.add("exactCutout.visibleBytesUploaded", visibleInstances * 28L);
                    }
                }
                // Recorded even when nothing is visible, so an empty frame is not prepared again.
                uploadedVisibleGeneration = visibleStreamGeneration;
                if (prepareStarted != 0L) {
                    ProfilerCounters.addTime("exact.phase.streamPrepare", System.nanoTime() - prepareStarted);
                }
            }
        }

        /**
         * Draws all visible records of the mesh in one instanced call, ignoring bins.
         */
        void drawPreparedWhole() {
            if (visibleInstanceCount == 0) {
                return;
            }
            bindForDraw();
            GL31C.glDrawElementsInstanced(GL11C.GL_TRIANGLES, mesh.indices.length, GL11C.GL_UNSIGNED_SHORT,
                    0L, visibleInstanceCount);
            recordDraw(visibleInstanceCount, visibleAllocations.size());
        }

        boolean hasPreparedWhole() {
            return visibleInstanceCount > 0;
        }

        /**
         * Draws one bin's record range, starting at the bin's first record through the base
         * instance.
         */
        void drawPreparedBin(final int bin) {
            if (bin < 0 || bin >= 4) {
                return;
            }
            final int instanceCount = visibleBinInstanceCounts[bin];
            if (instanceCount == 0) {
                return;
            }
            bindForDraw();
            final int baseInstance = visibleBinBaseInstances[bin];
            if (GL.getCapabilities().OpenGL42) {
                GL42C.glDrawElementsInstancedBaseInstance(GL11C.GL_TRIANGLES, mesh.indices.length,
                        GL11C.GL_UNSIGNED_SHORT, 0L, instanceCount, baseInstance);
            } else {
                ARBBaseInstance.glDrawElementsInstancedBaseInstance(GL11C.GL_TRIANGLES, mesh.indices.length,
                        GL11C.GL_UNSIGNED_SHORT, 0L, instanceCount, baseInstance);
            }
            recordDraw(instanceCount, visibleBinRangeCounts[bin]);
        }

        boolean hasPreparedBin(final int bin) {
            return bin >= 0 && bin < 4 && visibleBinInstanceCounts[bin] > 0;
        }

        private void bindForDraw() {
            // appearance TBO 挂在纹理单元 3，之后恢复活动单元 0
            GL13C.glActiveTexture(GL13C.GL_TEXTURE3);
            GL11C.glBindTexture(GL31C.GL_TEXTURE_BUFFER, appearanceTexture);
            GL13C.glActiveTexture(GL13C.GL_TEXTURE0);
            // Binding the VAO restores the static, index and instance attribute layout set in
            // configureVao.
            GL30C.glBindVertexArray(vao);
        }

        private static void recordDraw(final int instanceCount, final int sectionRanges) {
            if (ProfilerCounters.isEnabled()) {
                ProfilerCounters.inc("exactCutout.drawCalls");
                ProfilerCounters.add("exactCutout.visibleInstances", instanceCount);
                ProfilerCounters.add("exactCutout.visibleSectionRanges", sectionRanges);
            }
        }

        /**
         * Estimated bytes: static vertices, 2-byte indices, instance buffer capacity and
         * appearance buffer capacity.
         */
        long vramBytes() {
            return mesh.vertices.length * 4L
                    + mesh.indices.length * (long) Short.BYTES
                    + instanceCapacity * 28L
                    + (long) patternCapacity * mesh.vertexCount * 1L * 4L;
        }

        /**
         * Frees native scratch and every GL object; it must run on the render thread, as
         * cleanupGpu does.
         */
        @Override
        public void close() {
            if (visibleInstanceScratch != null) {
                MemoryUtil.memFree(visibleInstanceScratch);
                visibleInstanceScratch = null;
            }
            if (persistentCommandScratch != null) {
                MemoryUtil.memFree(persistentCommandScratch);
                persistentCommandScratch = null;
            }
            if (persistentCommandBuffer != 0) {
                GL15C.glDeleteBuffers(persistentCommandBuffer);
                persistentCommandBuffer = 0;
            }
            persistentResident.clear();
            GL30C.glDeleteVertexArrays(vao);
            GL15C.glDeleteBuffers(staticVbo);
            GL15C.glDeleteBuffers(ebo);
            GL15C.glDeleteBuffers(instanceVbo);
            GL15C.glDeleteBuffers(appearanceBuffer);
            GL11C.glDeleteTextures(appearanceTexture);
            patternsByIdentity.clear();
            patternsBySlot.clear();
        }
    }

}
