/*
 * Wraps GameRenderer.render with per-frame profiling and can swap the solid render type shader.
 * The CPU and GPU stage profilers open at the head of render and close at return in reverse order,
 * so the GPU frame nests inside the CPU one; each debug probe whose ENABLED flag is set is then
 * told the frame ended and whether the level was rendered.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.GpuStageProfiler;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.Rd32Benchmark;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.Rd32RuntimeProbe;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RenderProfiler;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.SurfaceSculptRuntimeProbe;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.waterfall.WaterfallRuntimeProbe;
import net.mcreator.vrrwtreesandlandscape.client.shader.PbrSolidShader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public abstract class PbrGameRendererMixin {

    @Inject(method = "render", at = @At("HEAD"))
    private void vrrw$beginRealRenderFrame(DeltaTracker deltaTracker, boolean renderLevel, CallbackInfo ci) {
        RenderProfiler.beginFrame(renderLevel);
        GpuStageProfiler.beginFrame(renderLevel);
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void vrrw$endRealRenderFrame(DeltaTracker deltaTracker, boolean renderLevel, CallbackInfo ci) {
        GpuStageProfiler.endFrame();
        RenderProfiler.endFrame();
        // Probes run only after both profilers have closed the frame.
        if (Rd32Benchmark.ENABLED) Rd32Benchmark.onFrame(renderLevel);
        if (Rd32RuntimeProbe.ENABLED) Rd32RuntimeProbe.onFrame(renderLevel);
        if (SurfaceSculptRuntimeProbe.ENABLED) SurfaceSculptRuntimeProbe.onFrame(renderLevel);
        if (WaterfallRuntimeProbe.ENABLED) WaterfallRuntimeProbe.onFrame(renderLevel);
    }

    /**
     * When PbrSolidShader has an active shader, it is returned in place of vanilla's; null lets
     * vanilla's getter run as usual.
     */
    @Inject(method = "getRendertypeSolidShader", at = @At("HEAD"), cancellable = true)
    private static void vrrw$selectPbrSolidShader(CallbackInfoReturnable<ShaderInstance> cir) {
        ShaderInstance shader = PbrSolidShader.getActiveShader();
        if (shader != null) cir.setReturnValue(shader);
    }
}
