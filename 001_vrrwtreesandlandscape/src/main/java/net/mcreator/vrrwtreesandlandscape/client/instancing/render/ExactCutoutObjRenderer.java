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

public final class ExactCutoutObjRenderer {
	private static final Logger LOGGER = LoggerFactory.getLogger("ExactCutoutObjRenderer");

	private static final int BLOCK_VERTEX_INTS = 8;
	private static final int STATIC_VERTEX_INTS = 5;
	private static final int STATIC_VERTEX_BYTES = STATIC_VERTEX_INTS * Integer.BYTES;
	private static final int INDICES_PER_QUAD = 6;
	private static final int APPEARANCE_INTS_PER_VERTEX = 1;
	private static final int INSTANCE_BYTES = Float.BYTES * 7;
	private static final int INSTANCE_INTS = 7;
	private static final int INITIAL_INSTANCE_SLOTS = 4;
	private static final int INITIAL_PATTERN_SLOTS = 2;
	private static final int MAX_DEPTH_BINS = 4;
	private static final int REQUESTED_DEPTH_BINS = Math.max(1, Math.min(MAX_DEPTH_BINS, Integer.getInteger("vrrw.exact.depthBins", 1)));
	private static final long UPLOAD_BUDGET_NANOS = 1_750_000L;
	private static final int MIN_UPLOAD_SECTIONS_PER_FRAME = 1;
	private static final int MAX_UPLOAD_SECTIONS_PER_FRAME = 8;
	private static final int MAX_UPLOAD_QUEUE_VISITS_PER_FRAME = 64;
	private static final AtomicInteger RESOURCE_EPOCH = new AtomicInteger(1);
	private static final AtomicInteger WORLD_EPOCH = new AtomicInteger(1);
	private static final AtomicLong NEXT_COMPILE_GENERATION = new AtomicLong();
	private static final ConcurrentHashMap<Long, Long> SECTION_GENERATIONS = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<Long, CpuSection> PENDING_UPLOADS = new ConcurrentHashMap<>();
	private static final ConcurrentLinkedQueue<Long> DIRTY_SECTIONS = new ConcurrentLinkedQueue<>();
	private static final Set<Long> DIRTY_SET = ConcurrentHashMap.newKeySet();
	private static final ConcurrentLinkedQueue<Long> REMOVED_SECTIONS = new ConcurrentLinkedQueue<>();
	private static final Set<Long> OWNED_SECTION_KEYS = ConcurrentHashMap.newKeySet();
	private static LongArrayList vanillaVisibleSectionKeys = new LongArrayList(8192);
	private static LongArrayList nextVanillaVisibleSectionKeys = new LongArrayList(8192);
	private static ObjectArrayList<SectionRenderDispatcher.RenderSection> frameVanillaVisibleSections;
	private static long frameVanillaVisibleSectionsToken = Long.MIN_VALUE;
	private static long trackedVanillaVisibilitySourceRevision = Long.MIN_VALUE;
	private static long frameViewAreaLayoutRevision = Long.MIN_VALUE;
	private static final ThreadLocal<SectionCapture> CAPTURED_SECTION = new ThreadLocal<>();
	private static final ThreadLocal<BlockCapture> CAPTURED_BLOCK = new ThreadLocal<>();
	private static final ThreadLocal<PendingSection> REBUILD_TRANSFER = new ThreadLocal<>();

	private static final ThreadLocal<BlockScratchCache> BLOCK_SCRATCH = ThreadLocal.withInitial(BlockScratchCache::new);
	private static final Long2ObjectOpenHashMap<GpuSection> GPU_SECTIONS = new Long2ObjectOpenHashMap<>();
	private static ExactCutoutObjRenderer.GpuSection[] gpuSectionsByViewIndex = new GpuSection[0];
	private static final IntArrayList GPU_VIEW_INDICES = new IntArrayList();
	private static ViewArea indexedViewArea;
	private static Object indexedViewAreaSections;
	private static long indexedViewAreaLayoutRevision = Long.MIN_VALUE;
	private static long indexedGpuLayoutGeneration = Long.MIN_VALUE;
	private static final BlockPos.MutableBlockPos VIEW_SECTION_POS = new BlockPos.MutableBlockPos();
	private static final LongOpenHashSet FULL_DISTANCE_SECTION_KEYS = new LongOpenHashSet();
	private static final List<MeshGpu> GPU_MESHES = new ArrayList<>();

	private static volatile Map<ResourceLocation, StaticMesh> meshes = Map.of();

	private static volatile List<StaticMesh> allMeshes = List.of();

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
	private static final FadeUniformLocations[] MATERIAL_FADE_UNIFORMS = {
			new FadeUniformLocations(), new FadeUniformLocations(), new FadeUniformLocations(), new FadeUniformLocations(),
			new FadeUniformLocations()
	};
	private static final DepthUniformLocations[] MATERIAL_DEPTH_UNIFORMS = {
			new DepthUniformLocations(), new DepthUniformLocations(), new DepthUniformLocations(), new DepthUniformLocations(),
			new DepthUniformLocations()
	};
	private static volatile boolean modelResourcesReady;
	private static volatile boolean requiredGpuFeatures;
	private static volatile boolean reloadInvalidated;
	private static boolean failureLogged;

	// Cached GL uniform locations of one program's distance-fade uniforms (-1 when absent).
	private static final class FadeUniformLocations {
		int fullDetailSq = -1;
		int midSq = -1;
		int farSq = -1;
		int maxSq = -1;
		int cullFractions = -1;

		void resolve(final int programId) {
			this.fullDetailSq = GL20C.glGetUniformLocation(programId, "ExactFullDetailSq");
			this.midSq = GL20C.glGetUniformLocation(programId, "ExactMidSq");
			this.farSq = GL20C.glGetUniformLocation(programId, "ExactFarSq");
			this.maxSq = GL20C.glGetUniformLocation(programId, "ExactMaxSq");
			this.cullFractions = GL20C.glGetUniformLocation(programId, "ExactCullFractions");
		}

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

	private static int fadeProgramSlot(final Pass pass, final boolean opaqueFastPath) {
		if (pass == Pass.SOLID) return 4;
		return (pass == Pass.CUTOUT_MIPPED ? 1 : 0) + (opaqueFastPath ? 2 : 0);
	}

	private static boolean objDepthFieldEnabled(final ObjDepthManager.Settings depth, final ObjPatternManager.Settings field) {
		return depth != null && depth.enabled && depth.strength > 1.0e-5F && field != null && field.enabled && field.fieldMode > 0 && field.fieldMix > 1.0e-4F;
	}

	private static boolean objDepthHasConfiguredWork(final ObjDepthManager.Settings depth, final ObjPatternManager.Settings field) {
		return depth != null && depth.enabled && depth.strength > 1.0e-5F && (depth.useAlbedo || (depth.usePattern && depth.patternSlot > 0) || objDepthFieldEnabled(depth, field));
	}

	private static boolean anyObjDepthWorkEnabled() {
		for (final ResourceLocation modelId : ObjDepthManager.selectedModels()) {
			if (objDepthHasConfiguredWork(ObjDepthManager.get(modelId), ObjPatternManager.get(modelId))) return true;
		}
		return false;
	}

	private static boolean depthBinningSupported = false;

	private static boolean depthBinningFailed = false;

	private static boolean persistentModeFailed;

	private static boolean persistentFailureLogged;

	private static int visibleDepthBinCount = 1;

	private static long gpuLayoutGeneration = 0L;

	private static long lastTelemetryFrameToken = Long.MIN_VALUE;

	private static final long TELEMETRY_INTERVAL_FRAMES = 50L;

	private static long visibleLayoutGeneration = Long.MIN_VALUE;

	private static long vanillaVisibilityRevision = 0L;

	private static long preparedVisibilityRevision = Long.MIN_VALUE;

	private static long preparedExactCullSerial = Long.MIN_VALUE;

	private static int preparedRingCameraBucketX = Integer.MIN_VALUE;

	private static int preparedRingCameraBucketZ = Integer.MIN_VALUE;

	private static long visibleStreamGeneration = 0L;

	private static long renderFrameToken = 0L;

	private static long visibleFrameToken = Long.MIN_VALUE;

	private static long vanillaVisibilityFrameToken = Long.MIN_VALUE;

	private static long uploadDrainFrameToken = Long.MIN_VALUE;

	private static final int MAX_VARIANT_STATES = 64;

	private ExactCutoutObjRenderer() {}

	public enum Pass {
		CUTOUT, CUTOUT_MIPPED, SOLID;

		static Pass of(final HighPolyCutoutObjCatalog.RenderMode mode) {
			return switch (mode) {
				case SOLID -> SOLID;
				case CUTOUT_MIPPED -> CUTOUT_MIPPED;
				case CUTOUT -> CUTOUT;
			};
		}

		RenderType renderType() {
			return switch (this) {
				case CUTOUT -> RenderType.cutout();
				case CUTOUT_MIPPED -> RenderType.cutoutMipped();
				case SOLID -> RenderType.solid();
			};
		}
	}

	public interface PendingCarrier {
		PendingSection vrrw$getExactCutoutPending();

		void vrrw$setExactCutoutPending(PendingSection pending);
	}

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

		PendingSection freeze() {
			final var immutable = new IdentityHashMap<StaticMesh, List<CpuInstance>>();
			this.groups.forEach((mesh, instances) -> immutable.put(mesh, List.copyOf(instances)));
			return new PendingSection(this.sectionKey, this.generation, this.epoch, this.worldEpoch, Collections.unmodifiableMap(immutable));
		}
	}

	private static final class BlockCapture {
		final SectionCapture section;
		final StaticMesh mesh;
		final int x;
		final int y;
		final int z;
		final float offsetX, offsetY, offsetZ;
		final int[] appearance;
		final long[] captured;
		int capturedQuads;
		long capturedIndices;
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
			this.captured = new long[mesh.quadCount + Long.SIZE - 1 >>> 6];
		}
	}

	private static final class BlockScratchCache {
		int epoch = Integer.MIN_VALUE;
		final IdentityHashMap<StaticMesh, BlockScratch> byMesh = new IdentityHashMap<>();

		BlockScratch acquire(final StaticMesh mesh) {
			if (this.epoch != mesh.epoch) {
				// Scratch arrays of an older resource epoch are dropped.
				this.byMesh.clear();
				this.epoch = mesh.epoch;
			}
			return this.byMesh.computeIfAbsent(mesh, BlockScratch::new);
		}
	}

	private record CpuInstance(int x, int y, int z, float offsetX, float offsetY, float offsetZ, int[] appearance) {}

	public static void beginSection(final SectionPos sectionPos) {
		CAPTURED_BLOCK.remove();
		CAPTURED_SECTION.remove();
		final long key = SectionPos.asLong(sectionPos.x(), sectionPos.y(), sectionPos.z());
		final long generation = NEXT_COMPILE_GENERATION.incrementAndGet();
		CAPTURED_SECTION.set(new SectionCapture(key, generation, RESOURCE_EPOCH.get(), WORLD_EPOCH.get()));
	}

	public static void finishSection(final Object results) {
		CAPTURED_BLOCK.remove();
		final var capture = CAPTURED_SECTION.get();
		CAPTURED_SECTION.remove();
		if (capture != null && results instanceof PendingCarrier carrier) carrier.vrrw$setExactCutoutPending(capture.freeze());
	}

	public static void abortSectionCapture() {
		CAPTURED_BLOCK.remove();
		CAPTURED_SECTION.remove();
	}

	public static void beginBlock(final BlockAndTintGetter level, final BakedModel model, final BlockState state, final BlockPos pos,
			final ModelData modelData, final RenderType renderType) {
		CAPTURED_BLOCK.remove();
		final var section = CAPTURED_SECTION.get();
		if (section == null || section.epoch != RESOURCE_EPOCH.get()) return;
		if (!RendererCompat.canUseVanillaTerrainPipeline()) return;
		final var id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		StaticMesh mesh = meshes.get(id);
		if (mesh == null || mesh.epoch != section.epoch) return;
		if (mesh.model != model) {
			mesh = mesh.variantFor(model);
			if (mesh == null || mesh.epoch != section.epoch) return;
		}
		if (renderType != mesh.pass.renderType() || !isMeshReady(mesh)) return;
		final Vec3 offset = state.getOffset(level, pos);
		final var scratch = BLOCK_SCRATCH.get().acquire(mesh);
		Arrays.fill(scratch.captured, 0L);
		CAPTURED_BLOCK.set(new BlockCapture(section, mesh, pos, (float) offset.x, (float) offset.y, (float) offset.z, scratch));
	}

	private record CpuSection(long sectionKey, long generation, int epoch, int worldEpoch, Map<StaticMesh, List<CpuInstance>> groups) {}

}
