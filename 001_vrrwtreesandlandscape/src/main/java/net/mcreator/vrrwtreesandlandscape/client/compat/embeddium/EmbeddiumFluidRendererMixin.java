package net.mcreator.vrrwtreesandlandscape.client.compat.embeddium;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.embeddedt.embeddium.impl.render.chunk.compile.ChunkBuildBuffers;
import org.embeddedt.embeddium.impl.render.chunk.compile.pipeline.FluidRenderer;
import org.embeddedt.embeddium.impl.render.chunk.terrain.material.Material;
import org.embeddedt.embeddium.impl.render.chunk.vertex.builder.ChunkMeshBufferBuilder;
import org.embeddedt.embeddium.impl.render.chunk.vertex.format.ChunkVertexEncoder;
import org.embeddedt.embeddium.impl.world.WorldSlice;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin into Embeddium's FluidRenderer to encode fluid type information
 * for our water/lava shaders when using Embeddium rendering.
 * 
 * This encodes the fluid type in the alpha channel:
 * - Water: alpha = 0xF8 (248)  
 * - Lava:  alpha = 0xF9 (249)
 * Other fluids are left unchanged.
 * 
 * NOTE: This mixin is only applied when Embeddium is present at runtime.
 * The EmbeddiumMixinPlugin handles conditional loading.
 */
@Mixin(value = FluidRenderer.class, remap = false)
public class EmbeddiumFluidRendererMixin {
	// Liquid identification constants
	@Unique private static final int VRRW$FLUID_TYPE_NONE = 0;
	@Unique private static final int VRRW$FLUID_TYPE_WATER = 1;
	@Unique private static final int VRRW$FLUID_TYPE_LAVA = 2;
	
	// Alpha values for shader detection
	@Unique private static final int VRRW$ENCODED_WATER = 248;
	@Unique private static final int VRRW$ENCODED_LAVA = 249;
	
	// ThreadLocal for fluid type info (shared between render and writeQuad)
	@Unique private static final ThreadLocal<Integer> vrrw$fluidType = ThreadLocal.withInitial(() -> VRRW$FLUID_TYPE_NONE);
	@Unique private static final ThreadLocal<Boolean> vrrw$isWater = ThreadLocal.withInitial(() -> false);
	@Unique private static final ThreadLocal<Integer> vrrw$blockX = ThreadLocal.withInitial(() -> 0);
	@Unique private static final ThreadLocal<Integer> vrrw$blockZ = ThreadLocal.withInitial(() -> 0);
	@Unique private static final ThreadLocal<float[]> vrrw$currentVertex = ThreadLocal.withInitial(() -> new float[3]);
	
	/**
	 * Capture fluid type at the start of render
	 */
	@Inject(method = "render", at = @At("HEAD"))
	private void vrrw$captureFluidInfo(WorldSlice world, FluidState fluidState, BlockPos blockPos, 
			BlockPos offset, ChunkBuildBuffers buffers, CallbackInfo ci) {
		
		boolean isWater = fluidState.is(Fluids.WATER) || fluidState.is(Fluids.FLOWING_WATER);
		boolean isLava = fluidState.is(Fluids.LAVA) || fluidState.is(Fluids.FLOWING_LAVA);
		
		if (isWater) {
			vrrw$fluidType.set(VRRW$FLUID_TYPE_WATER);
		} else if (isLava) {
			vrrw$fluidType.set(VRRW$FLUID_TYPE_LAVA);
		} else {
			vrrw$fluidType.set(VRRW$FLUID_TYPE_NONE);
		}
		
		vrrw$isWater.set(isWater);
		vrrw$blockX.set(blockPos.getX());
		vrrw$blockZ.set(blockPos.getZ());
	}
	
	/**
	 * Clear fluid info at the end of render
	 */
	@Inject(method = "render", at = @At("RETURN"))
	private void vrrw$clearFluidInfo(WorldSlice world, FluidState fluidState, BlockPos blockPos,
			BlockPos offset, ChunkBuildBuffers buffers, CallbackInfo ci) {
		// Only the fluid type is reset, so quads pushed outside a fluid render keep their alpha.
		// isWater and the block coordinates hold their last values until the next render sets
		// them.
		vrrw$fluidType.set(VRRW$FLUID_TYPE_NONE);
	}
	
	/**
	 * Encode fluid type into alpha channel before pushing to buffer
	 */
	@Redirect(method = "writeQuad", at = @At(value = "INVOKE", 
			target = "Lorg/embeddedt/embeddium/impl/render/chunk/vertex/builder/ChunkMeshBufferBuilder;push([Lorg/embeddedt/embeddium/impl/render/chunk/vertex/format/ChunkVertexEncoder$Vertex;Lorg/embeddedt/embeddium/impl/render/chunk/terrain/material/Material;)V"))
	private void vrrw$encodeFluidType(ChunkMeshBufferBuilder buffer, 
			ChunkVertexEncoder.Vertex[] verts, Material material) {
		
		int fluidType = vrrw$fluidType.get();
		
		// Encode fluid type into alpha channel of all vertices
		for (ChunkVertexEncoder.Vertex vertex : verts) {
			if (fluidType == VRRW$FLUID_TYPE_WATER) {
				int color = vertex.color;
				// Keeps the low 24 color bits and replaces the top byte. Example: 0xFF3366CC
				// becomes 0xF83366CC for water and 0xF93366CC for lava.
				vertex.color = (color & 0x00FFFFFF) | (VRRW$ENCODED_WATER << 24);
			} else if (fluidType == VRRW$FLUID_TYPE_LAVA) {
				int color = vertex.color;
				vertex.color = (color & 0x00FFFFFF) | (VRRW$ENCODED_LAVA << 24);
			}
		}
		
		// Call original push method
		buffer.push(verts, material);
	}
	
	/**
	 * Record X position during vertex generation
	 */
	@ModifyArg(method = "render", at = @At(value = "INVOKE",
			target = "Lorg/embeddedt/embeddium/impl/model/quad/ModelQuadViewMutable;setX(IF)V"), index = 1)
	private float vrrw$modifyX(float x) {
		vrrw$currentVertex.get()[0] = x;
		return x;
	}
	
	/**
	 * Record Z position during vertex generation
	 */
	@ModifyArg(method = "render", at = @At(value = "INVOKE",
			target = "Lorg/embeddedt/embeddium/impl/model/quad/ModelQuadViewMutable;setZ(IF)V"), index = 1)
	private float vrrw$modifyZ(float z) {
		vrrw$currentVertex.get()[2] = z;
		return z;
	}
	
	/**
	 * Modify Y position during vertex generation to add wave effect
	 */
	@ModifyArg(method = "render", at = @At(value = "INVOKE",
			target = "Lorg/embeddedt/embeddium/impl/model/quad/ModelQuadViewMutable;setY(IF)V"), index = 1)
	private float vrrw$modifyY(float y) {
		// X and Z are read from what setX and setZ last stored. Both must run for this vertex
		// before setY, or the previous vertex's values are used.
		vrrw$currentVertex.get()[1] = y;
		
		// Only modify water surfaces
		if (!vrrw$isWater.get()) return y;
		
		// Check if wave effect is enabled
		if (!ClientConfig.safe(ClientConfig.ENABLE_WATER_WAVES, true)) return y;
		
		// Check if this is a top-facing vertex (surface)
		boolean isTopFace = y > 0.5f;
		if (!isTopFace) return y;
		
		// Get current vertex position
		float[] vertex = vrrw$currentVertex.get();
		float localX = vertex[0];
		float localZ = vertex[2];
		
		// Calculate world-space coordinates
		float worldX = vrrw$blockX.get() + localX;
		float worldZ = vrrw$blockZ.get() + localZ;
		
		// Wave parameters
		float waveHeight = (float)(ClientConfig.safeDouble(ClientConfig.WATER_WAVE_HEIGHT, 0.5D)) * 0.025f;
		
		// Combine multiple sine waves for natural look
		float phase1 = worldX * 0.8f + worldZ * 0.6f;
		float phase2 = worldX * 0.4f - worldZ * 0.9f;
		float phase3 = worldX * 1.2f + worldZ * 0.3f;
		
		// The weights 0.6, 0.3 and 0.1 sum to 1, so the offset never exceeds waveHeight in either
		// direction.
		float wave = (float)(Math.sin(phase1 * 0.5) * 0.6 + 
				Math.sin(phase2 * 0.7) * 0.3 + 
				Math.sin(phase3 * 0.3) * 0.1) * waveHeight;
		
		return y + wave;
	}
}
