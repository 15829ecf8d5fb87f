package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.vrrwtreesandlandscape.client.compat.RendererCompat;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.FluidMarkerConfigCache;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.WaterMarkerVertexConsumer;
import net.mcreator.vrrwtreesandlandscape.client.shader.LavaSurfaceShader;
import net.mcreator.vrrwtreesandlandscape.client.shader.WaterWaveShader;
import net.minecraft.client.renderer.block.LiquidBlockRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects before fluid tesselation to mark the thread as processing
 * water or lava. The vertex consumer is wrapped so vertices carry
 * the marker (248 for water, 249 for lava).
 *
 * Uses one ThreadLocal wrapper per thread.
 */
@Mixin(LiquidBlockRenderer.class)
public class FluidRendererMixin {

    /**
     * 0 means no marker, and the vertex consumer is passed through unwrapped.
     */
    @Unique private static final int NO_MARKER   = 0;
    private static final int WATER_MARKER = 248;
    private static final int LAVA_MARKER  = 249;

    /**
     * One wrapper per thread, because tesselate can run on several meshing threads at once. The
     * pending marker is handed to the wrapper through this field.
     */
    @Unique
    private static final ThreadLocal<WaterMarkerVertexConsumer> TL_WATER_MARKER =
            ThreadLocal.withInitial(WaterMarkerVertexConsumer::new);

    /**
     * Order 900 is below the wrapper's 1000, so the pending marker is set before
     * vrrw$wrapVertexConsumer reads it.
     */
    @Inject(
            method = "tesselate",
            at = @At("HEAD"),
            order = 900
    )
    private void vrrw$captureFluidType(BlockAndTintGetter level, BlockPos pos, VertexConsumer vertexConsumer,
                                       BlockState blockState, FluidState fluidState, CallbackInfo ci) {
        WaterMarkerVertexConsumer marker = TL_WATER_MARKER.get();
        // Drops any delegate left from an earlier call that did not reach RETURN.
        marker.releaseDelegate();

        int markerValue = NO_MARKER;
        // Markers are applied only when the vanilla terrain pipeline is usable; otherwise the
        // value stays 0.
        if (RendererCompat.canUseVanillaTerrainPipeline()) {
            boolean isWater = fluidState.is(Fluids.WATER) || fluidState.is(Fluids.FLOWING_WATER);
            boolean isLava  = fluidState.is(Fluids.LAVA)  || fluidState.is(Fluids.FLOWING_LAVA);
            // Water needs markers enabled and the wave shader; lava only needs its shader.
            if (isWater && FluidMarkerConfigCache.waterMarkersEnabled()
                    && WaterWaveShader.isAvailable()) markerValue = WATER_MARKER;
            else if (isLava && LavaSurfaceShader.isAvailable()) markerValue = LAVA_MARKER;
        }

        // Always set the pending marker so a stale one is overwritten.
        marker.setPendingMarker(markerValue);
    }

    /**
     * Wrap the VertexConsumer before tesselation runs.
     * The captured vertexConsumer is wrapped so every vertex()
     * call injects the marker data.
     */
    @ModifyVariable(
            method = "tesselate",
            at = @At("HEAD"),
            ordinal = 0,
            argsOnly = true,
            order = 1000
    )
    private VertexConsumer vrrw$wrapVertexConsumer(VertexConsumer original) {
        WaterMarkerVertexConsumer marker = TL_WATER_MARKER.get();
        int type = marker.getPendingMarker();
        // The wrapper is reused for every call on this thread and only retargets to the new
        // consumer.
        if (type != NO_MARKER) {
            return marker.wrap(original, type);
        }
        return original;
    }

    /**
     * Clear the fluid type after tesselation completes.
     */
    @Inject(
            method = "tesselate",
            at = @At("RETURN")
    )
    private void vrrw$clearFluidType(BlockAndTintGetter level, BlockPos pos, VertexConsumer vertexConsumer,
                                     BlockState blockState, FluidState fluidState, CallbackInfo ci) {
        WaterMarkerVertexConsumer marker = TL_WATER_MARKER.get();
        // Releases the delegate so the reused wrapper does not hold the consumer. The pending
        // marker is overwritten at the next HEAD.
        marker.releaseDelegate();
    }
}
