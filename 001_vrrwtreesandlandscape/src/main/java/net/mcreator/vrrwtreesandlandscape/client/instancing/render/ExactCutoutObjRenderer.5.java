package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import net.mcreator.vrrwtreesandlandscape.client.instancing.HighPolyCutoutObjCatalog;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ObjDepthManager;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ObjPatternManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import org.lwjgl.opengl.GL20C;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExactCutoutObjRenderer {
	private static final Logger LOGGER = LoggerFactory.getLogger("ExactCutoutObjRenderer");

	private static final DepthUniformLocations[] MATERIAL_DEPTH_UNIFORMS = new DepthUniformLocations[]{
			new DepthUniformLocations(), new DepthUniformLocations(), new DepthUniformLocations(),
			new DepthUniformLocations(), new DepthUniformLocations()};

	public enum Pass {
		CUTOUT, CUTOUT_MIPPED, SOLID;

		static Pass of(HighPolyCutoutObjCatalog.RenderMode mode) {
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

	private record CollectedQuads(List<BakedQuad> quads, boolean hasCulledQuads) {
	}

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
		CollectedQuads collectedA = collectQuads(model, state, ModelData.EMPTY, renderType, state.getSeed(BlockPos.ZERO));
		CollectedQuads collectedB = collectQuads(model, state, ModelData.EMPTY, renderType,
				state.getSeed(new BlockPos(37, 11, -53)));
		List<BakedQuad> quads = collectedA.quads;
		List<BakedQuad> collectedBQuads = collectedB.quads;
		if (quads.isEmpty() || quads.size() != collectedBQuads.size()) {
			LOGGER.warn("[ExactCutout] Empty/random-size model {}; Vanilla remains owner", spec.blockId());
			return null;
		}
		if (collectedA.hasCulledQuads || collectedB.hasCulledQuads) {
			LOGGER.warn("[ExactCutout] Direction-culled quads in {}; Vanilla remains owner", spec.blockId());
			return null;
		}
		for (int i = 0; i < quads.size(); i++) {
			if (quads.get(i) != collectedBQuads.get(i)) {
				LOGGER.warn("[ExactCutout] Position-random BakedQuad identity for {}; Vanilla remains owner",
						spec.blockId());
				return null;
			}
		}

		IdentityHashMap<BakedQuad, Integer> quadIndices = new IdentityHashMap<>();
		int[] vertices = new int[quads.size() * 4 * 5];
		int[] indexBuffer = new int[quads.size() * 6];
		byte[] quadIndexCounts = new byte[quads.size()];
		int indexCount = 0;
		boolean allTexturesOpaque = true;
		for (int qi = 0; qi < quads.size(); qi++) {
			BakedQuad quad = quads.get(qi);
			if (quadIndices.put(quad, qi) != null) {
				LOGGER.warn("[ExactCutout] Reused BakedQuad identity in {}; Vanilla remains owner", spec.blockId());
				return null;
			}
			int[] source = quad.getVertices();
			if (source.length != 32) {
				LOGGER.warn("[ExactCutout] Non-BLOCK quad in {}; Vanilla remains owner", spec.blockId());
				return null;
			}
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
			quadIndexCounts[qi] = (byte) (indexCount - before);
		}
		indexBuffer = Arrays.copyOf(indexBuffer, indexCount);
		if (indexBuffer.length == 0) {
			LOGGER.warn("[ExactCutout] Model contains no rasterizing triangles: {}", spec.blockId());
			return null;
		}

		return new StaticMesh(spec.blockId(), spec.objModel(), pass, spec.distanceManaged(), version, model,
				quadIndices, vertices, indexBuffer, quadIndexCounts, quads.size() * 4, quads.size(), allTexturesOpaque);
	}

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
			if (!Float.isFinite(u0) || !Float.isFinite(u1) || !Float.isFinite(v0) || !Float.isFinite(v1)
					|| u0 > u1 || v0 > v1) {
				return false;
			}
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
					if ((sprite.getPixelRGBA(frame, x, y) >>> 24 & 0xFF) != 255) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private static boolean isPackablePackedLight(int packedLight) {
		return isPackableLightComponent(packedLight & 0xFFFF)
					   && isPackableLightComponent((packedLight >>> 16) & 0xFFFF);
	}

	private static boolean isPackableLightComponent(int component) {
		return component >= 0 && component <= 240 && (component & 0xF) == 0;
	}

	/**
	 * Merges dynamic and baked light by taking the per-component maximum and packs both
	 * components into nibbles. Returns -1 when a merged component is not packable.
	 */
	private static int packMergedLightNibbles(int dynamicLight, int bakedLight) {
		int blockLight = Math.max(dynamicLight & 0xFFFF, bakedLight & 0xFFFF);
		int skyLight = Math.max((dynamicLight >>> 16) & 0xFFFF, (bakedLight >>> 16) & 0xFFFF);
		if (isPackableLightComponent(blockLight) && isPackableLightComponent(skyLight)) {
			return (blockLight >>> 4) | ((skyLight >>> 4) << 4);
		}
		return -1;
	}

	private static boolean triangleIsRasterDegenerate(int[] vertices, int a, int b, int c) {
		// Adjacent visible duplicates count as non-rasterizing primitives.
		if (sameVisibleVertex(vertices, a, b) || sameVisibleVertex(vertices, b, c) || sameVisibleVertex(vertices, c, a)) {
			return true;
		}
		double ax = Float.intBitsToFloat(vertices[a * 8]);
		double ay = Float.intBitsToFloat(vertices[a * 8 + 1]);
		double az = Float.intBitsToFloat(vertices[a * 8 + 2]);
		double abx = Float.intBitsToFloat(vertices[b * 8]) - ax;
		double aby = Float.intBitsToFloat(vertices[b * 8 + 1]) - ay;
		double abz = Float.intBitsToFloat(vertices[b * 8 + 2]) - az;
		double acx = Float.intBitsToFloat(vertices[c * 8]) - ax;
		double acy = Float.intBitsToFloat(vertices[c * 8 + 1]) - ay;
		double acz = Float.intBitsToFloat(vertices[c * 8 + 2]) - az;
		double crossX = aby * acz - abz * acy;
		double crossY = abz * acx - abx * acz;
		double crossZ = abx * acy - aby * acx;
		return crossX == 0.0 && crossY == 0.0 && crossZ == 0.0;
	}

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

	private static CollectedQuads collectQuads(
			BakedModel model,
			BlockState state,
			ModelData modelData,
			RenderType renderType,
			long seed
	) {
		RandomSource random = RandomSource.create();
		random.setSeed(seed);
		if (!model.getRenderTypes(state, random, modelData).contains(renderType)) {
			return new CollectedQuads(List.of(), false);
		}
		List<BakedQuad> quads = new ArrayList<>();
		boolean hasCulledQuads = false;
		for (Direction direction : Direction.values()) {
			random.setSeed(seed);
			List<BakedQuad> directedQuads = model.getQuads(state, direction, random, modelData, renderType);
			if (!directedQuads.isEmpty()) {
				hasCulledQuads = true;
			}
			quads.addAll(directedQuads);
		}
		random.setSeed(seed);
		quads.addAll(model.getQuads(state, null, random, modelData, renderType));
		return new CollectedQuads(quads, hasCulledQuads);
	}

	private static final class DrawShaderBinding {
		private final Pass pass;
		private final boolean depthMasterEnabled;
		private final boolean patternMasterEnabled;
		private final boolean materialPatternRequested;
		private final int materialPatternTexture;
		private final float[] patternIntensity = new float[16];
		private final float[] patternScale = new float[16];
		private final int[] patternBlend = new int[16];
		private ShaderInstance active;
		private ResourceLocation activeMaterialModel;
		private boolean activeMaterialProgram;

		DrawShaderBinding(Pass pass, boolean depthMasterEnabled, boolean patternMasterEnabled,
				boolean materialPatternRequested, int materialPatternTexture) {
			this.pass = pass;
			this.depthMasterEnabled = depthMasterEnabled;
			this.patternMasterEnabled = patternMasterEnabled;
			this.materialPatternRequested = materialPatternRequested;
			this.materialPatternTexture = materialPatternTexture;
		}

		private void uploadObjField(ResourceLocation objModel, boolean useOpaque) {
			int index = fadeProgramSlot(pass, useOpaque);
			DepthUniformLocations locations = MATERIAL_DEPTH_UNIFORMS[index];
			if (locations.fieldParams < 0) return;
			ObjPatternManager.Settings source = ObjPatternManager.get(objModel);
			ObjDepthManager.Settings depth = depthMasterEnabled ? ObjDepthManager.get(objModel) : null;
			boolean depthField = objDepthFieldEnabled(depth, source);
			boolean visibleActive = patternMasterEnabled && source != null && source.enabled;
			boolean active = visibleActive || depthField;
			boolean maskActive = active && source != null && source.fieldMode > 0;

			float flags = maskActive
								  ? Math.max(0, Math.min(3, source.fieldMode)) : 0.0F;
			if (visibleActive && source.overlay) flags += 4.0F;
			if (visibleActive && source.shine) flags += 8.0F;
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
			if (locations.fieldColor >= 0) {
				GL20C.glUniform4f(locations.fieldColor,
						visibleActive ? Math.max(0, Math.min(7, source.colorLow)) : 0.0F,
						visibleActive ? Math.max(0, Math.min(7, source.colorHigh)) : 0.0F,
						visibleActive ? Math.max(0.0F, Math.min(1.0F, source.colorAmount)) : 0.0F,
						visibleActive && source.metallicFlow ? 1.0F : 0.0F);
			}
		}

		private void uploadObjDepth(ResourceLocation objModel, boolean useOpaque) {
			int index = fadeProgramSlot(pass, useOpaque);
			DepthUniformLocations locations = MATERIAL_DEPTH_UNIFORMS[index];
			ObjDepthManager.Settings settings = depthMasterEnabled ? ObjDepthManager.get(objModel) : null;
			ObjPatternManager.Settings fieldSettings = depthMasterEnabled ? ObjPatternManager.get(objModel) : null;
			boolean patternConfigured = settings != null && settings.enabled
												&& settings.strength > 0.00001F;
			boolean pattern = patternConfigured && settings.usePattern && settings.patternSlot > 0
									  && materialPatternRequested && materialPatternTexture != 0;
			boolean albedo = patternConfigured && settings.useAlbedo;
			boolean field = objDepthFieldEnabled(settings, fieldSettings);
			boolean active = albedo || pattern || field;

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
				float end = active ? Math.max(start + 0.25F, Math.min(64.0F, settings.fadeEnd)) : 1.0F;
				GL20C.glUniform4f(locations.fade, start, end,
						active
						? Math.max(0.1F, Math.min(8.0F, settings.patternScale)) : 1.0F,
						pattern ? Math.max(1, Math.min(16, settings.patternSlot)) : 0.0F);
			}
			if (locations.pattern >= 0) {
				GL20C.glUniform4f(locations.pattern, materialPatternTexture != 0 ? 1.0F : 0.0F, 0.0F, 0.0F, 0.0F);
			}
		}

		private void uploadObjPattern(ResourceLocation objModel, boolean useOpaque) {
			int index = fadeProgramSlot(pass, useOpaque);
			DepthUniformLocations locations = MATERIAL_DEPTH_UNIFORMS[index];
			ObjPatternManager.Settings settings = patternMasterEnabled ? ObjPatternManager.get(objModel) : null;
			boolean active = ObjPatternManager.hasAnyWork(settings);
			boolean hasPattern = active && settings.slot > 0 && materialPatternTexture != 0;
			int slot = hasPattern ? Math.max(1, Math.min(16, settings.slot)) : 0;
			int slotIndex = slot - 1;
			float channelIntensity = slotIndex >= 0 ? patternIntensity[slotIndex] : 0.0F;
			float gain = settings == null ? 0.0F : Math.max(0.0F, Math.min(2.0F, settings.amount));
			float intensity = channelIntensity * gain;
			hasPattern = hasPattern && intensity > 0.0001F;
			float fadeStart = active ? Math.max(0.0F, Math.min(64.0F, settings.fadeStart)) : 0.0F;
			float fadeEnd = active ? Math.max(fadeStart + 0.25F, Math.min(128.0F, settings.fadeEnd)) : 1.0F;
			float directScale = settings == null ? 1.0F : Math.max(0.1F, Math.min(8.0F, settings.scale));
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
				int target = settings == null ? 0xFFFFFF : settings.albedoTargetColor & 0xFFFFFF;
				GL20C.glUniform4f(locations.visualAlbedoTarget, ((target >> 16) & 255) / 255.0F,
						((target >> 8) & 255) / 255.0F, (target & 255) / 255.0F, (active
																						 ? Math.max(0.0F, Math.min(1.0F, settings.albedoTargetRange)) : 0.0F));
			}
		}

		void clear() {
			if (active != null) {
				active.clear();
				active = null;
			}
			activeMaterialModel = null;
			activeMaterialProgram = false;
		}
	}

}
