/*
 * Mixes into ShaderInstance so that, at the start of each apply, the shaders owned by
 * PbrSolidShader and WaterWaveShader receive their per-frame values before the rest of apply runs.
 * A managed solid shader is handed to PbrSolidShader and LavaSurfaceShader and nothing else
 * happens. The water shader gets its animation tick and waterfall flag first. Then, unless
 * RuntimeToggles.DISABLE_SHADER_UNIFORMS is set, it gets a refreshed FrameConfigCache snapshot
 * written through applyWaterUniforms. Uniform handles are looked up by name once per shader
 * instance and kept in that instance's own map. After apply finishes, every instance is passed to
 * PbrSolidShader.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import com.mojang.blaze3d.shaders.Uniform;

import java.util.HashMap;

import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.FrameConfigCache;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.SunShadowSystem;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.waterfall.SurfaceWaterfallSystem;
import net.mcreator.vrrwtreesandlandscape.client.shader.LavaSurfaceShader;
import net.mcreator.vrrwtreesandlandscape.client.shader.PbrSolidShader;
import net.mcreator.vrrwtreesandlandscape.client.shader.WaterWaveShader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ShaderInstance.class)
public abstract class ShaderInstanceMixin {

    /**
     * Name-to-uniform cache for this one shader instance, created on the first lookup; it also
     * stores null for names the shader lacks, so a missing uniform is not searched for again.
     */
    @Unique
    private HashMap<String, Uniform> vrrw$uCache;

    /**
     * Serial of the last water snapshot whose configuration uniforms were written to this
     * instance; it starts at Long.MIN_VALUE, and the config block runs whenever
     * FrameConfigCache.waterSnapshotSerial() returns any other value.
     */
    @Unique
    private long vrrw$waterConfigSerial = Long.MIN_VALUE;

    /**
     * Queries getUniform only on the first request for a name; testing containsKey rather than
     * checking get for null is what lets a cached null short-circuit later calls.
     */
    @Unique
    private Uniform vrrw$u(ShaderInstance self, String name) {
        if (vrrw$uCache == null) {
            vrrw$uCache = new HashMap<>(32);
        }
        if (vrrw$uCache.containsKey(name)) {
            return vrrw$uCache.get(name);
        }
        Uniform u = self.getUniform(name);
        vrrw$uCache.put(name, u);
        return u;
    }

    @Inject(method = "apply", at = @At("HEAD"))
    private void vrrw$bindHeightAtlasOnApply(CallbackInfo ci) {
        ShaderInstance self = (ShaderInstance) (Object) this;
        boolean managedSolid = PbrSolidShader.isManagedShader(self);
        boolean managedWater = self == WaterWaveShader.getShader();
        // Managed solid shaders return here, so none of the water logic below runs for them;
        // LavaSurfaceShader is skipped when shader uniforms are disabled, but PbrSolidShader is
        // prepared regardless.
        if (managedSolid) {
            PbrSolidShader.prepareForApply(self);
            if (!RuntimeToggles.DISABLE_SHADER_UNIFORMS) {
                LavaSurfaceShader.prepareForApply(self);
            }
            return;
        }

        // Animation ticks and the waterfall-active flag, sent as 1 or 0, are written before the
        // DISABLE_SHADER_UNIFORMS check, so they still update with that toggle on.
        if (managedWater && WaterWaveShader.isAvailable()) {
            Uniform animationTicks = vrrw$u(self, "uVrrwAnimTicks");
            if (animationTicks != null) {
                animationTicks.set(FrameConfigCache.animationTicks());
            }
            Uniform waterfallActive = vrrw$u(self, "uWaterfallActive");
            if (waterfallActive != null) {
                waterfallActive.set(SurfaceWaterfallSystem.isActive() ? 1 : 0);
            }
        }

        if (RuntimeToggles.DISABLE_SHADER_UNIFORMS) {
            return;
        }
        // refreshWater runs before applyWaterUniforms, so the serial and fields read there come
        // from the refreshed cache; with the render profiler on, the call is timed in nanoseconds
        // and counted under shader.apply.water_waves.
        if (managedWater) {
            FrameConfigCache.refreshWater();
            if (FrameConfigCache.renderProfilerEnabled) {
                long t0 = System.nanoTime();
                applyWaterUniforms(self);
                ProfilerCounters.addTime("shader.apply.water_waves", System.nanoTime() - t0);
                ProfilerCounters.inc("shader.apply.water_waves");
            } else {
                applyWaterUniforms(self);
            }
            return;
        }
    }

    /**
     * Runs after apply returns for every ShaderInstance, not only managed ones, so
     * PbrSolidShader.onApplyCompleted sees each applied shader.
     */
    @Inject(method = "apply", at = @At("TAIL"))
    private void vrrw$publishCompletedManagedApply(CallbackInfo ci) {
        PbrSolidShader.onApplyCompleted((ShaderInstance) (Object) this);
    }

    /**
     * Writes water uniforms in two tiers: sun direction and camera position on every call, and
     * configuration values only when the snapshot serial has changed since this instance last
     * wrote them; any uniform the shader lacks is skipped.
     */
    @Unique
    private void applyWaterUniforms(ShaderInstance shader) {
        Minecraft mc = Minecraft.getInstance();
        Vector3f sunDir = SunShadowSystem.getLightDirection();
        Uniform sunDirUniform = vrrw$u(shader, "uSunDir");
        if (sunDirUniform != null) {
            sunDirUniform.set(sunDir.x, sunDir.y, sunDir.z);
        }
        // Camera position is left unchanged when there is no game renderer or camera; each axis
        // goes through centeredShaderCoordinate before it is set.
        if (mc.gameRenderer != null && mc.gameRenderer.getMainCamera() != null) {
            Vec3 camPos = mc.gameRenderer.getMainCamera().getPosition();
            Uniform camPosUniform = vrrw$u(shader, "uCameraPos");
            if (camPosUniform != null) {
                camPosUniform.set(
                        FrameConfigCache.centeredShaderCoordinate(camPos.x),
                        FrameConfigCache.centeredShaderCoordinate(camPos.y),
                        FrameConfigCache.centeredShaderCoordinate(camPos.z));
            }
        }
        // The stored serial is updated before any config uniform is written, so a matching serial
        // on later applies skips the whole block below, foam included.
        long serial = FrameConfigCache.waterSnapshotSerial();
        if (serial == vrrw$waterConfigSerial) {
            return;
        }
        vrrw$waterConfigSerial = serial;
        Uniform waveSpeedUniform = vrrw$u(shader, "uWaterWaveSpeed");
        if (waveSpeedUniform != null) {
            waveSpeedUniform.set(FrameConfigCache.waterWaveSpeed);
        }
        Uniform waveHeightUniform = vrrw$u(shader, "uWaterWaveHeight");
        if (waveHeightUniform != null) {
            waveHeightUniform.set(FrameConfigCache.waterWaveHeight);
        }
        FrameConfigCache.WaterfallSnapshot waterfallSettings = FrameConfigCache.waterfallSnapshot();
        Uniform waterfallFlowUniform = vrrw$u(shader, "uWaterfallFlowSpeed");
        if (waterfallFlowUniform != null) {
            waterfallFlowUniform.set(waterfallSettings.flowSpeed());
        }
        Uniform waterfallDistanceUniform = vrrw$u(shader, "uWaterfallMaxDistance");
        if (waterfallDistanceUniform != null) {
            // Distance is capped by quality: a configured 120 becomes 64 with aaaQuality off and
            // 96 with it on, while 50 stays 50 either way.
            float shaderLimit = waterfallSettings.aaaQuality() ? 96.0f : 64.0f;
            waterfallDistanceUniform.set(Math.min(waterfallSettings.maxDistance(), shaderLimit));
        }
        Uniform colorModeUniform = vrrw$u(shader, "uWaterColorMode");
        if (colorModeUniform != null) {
            colorModeUniform.set(FrameConfigCache.waterColorMode);
        }
        Uniform clarityUniform = vrrw$u(shader, "uWaterClarity");
        if (clarityUniform != null) {
            clarityUniform.set(FrameConfigCache.waterClarity);
        }
        Uniform reflectionStrengthUniform = vrrw$u(shader, "uWaterReflectionStrength");
        if (reflectionStrengthUniform != null) {
            reflectionStrengthUniform.set(FrameConfigCache.waterReflections ? 1.0f : 0.0f);
        }
        Uniform foamIntensityUniform = vrrw$u(shader, "uFoamIntensity");
        if (foamIntensityUniform != null) {
            // With foam disabled, intensity is forced to 0 and the method returns here, so the
            // remaining foam uniforms keep whatever values they last held on this instance.
            foamIntensityUniform.set(FrameConfigCache.waterFoamEnabled ? FrameConfigCache.waterFoamIntensity : 0.0f);
        }
        if (!FrameConfigCache.waterFoamEnabled) {
            return;
        }
        Uniform foamScaleUniform = vrrw$u(shader, "uFoamScale");
        if (foamScaleUniform != null) {
            foamScaleUniform.set(FrameConfigCache.waterFoamScale);
        }
        Uniform foamSpeedUniform = vrrw$u(shader, "uFoamSpeed");
        if (foamSpeedUniform != null) {
            foamSpeedUniform.set(FrameConfigCache.waterFoamSpeed);
        }
        Uniform foamDensityUniform = vrrw$u(shader, "uFoamDensity");
        if (foamDensityUniform != null) {
            foamDensityUniform.set(FrameConfigCache.waterFoamDensity);
        }
        Uniform foamFrequencyUniform = vrrw$u(shader, "uFoamFrequency");
        if (foamFrequencyUniform != null) {
            foamFrequencyUniform.set(FrameConfigCache.waterFoamFrequency);
        }
        Uniform foamLayersUniform = vrrw$u(shader, "uFoamLayers");
        if (foamLayersUniform != null) {
            foamLayersUniform.set(FrameConfigCache.waterFoamLayers);
        }
        Uniform foamTypeUniform = vrrw$u(shader, "uFoamType");
        if (foamTypeUniform != null) {
            foamTypeUniform.set(FrameConfigCache.waterFoamType);
        }
        Uniform foamEdgeUniform = vrrw$u(shader, "uFoamEdgeSharpness");
        if (foamEdgeUniform != null) {
            foamEdgeUniform.set(FrameConfigCache.waterFoamEdgeSharpness);
        }
        Uniform l1Uniform = vrrw$u(shader, "uFoamLayer1Intensity");
        if (l1Uniform != null) {
            l1Uniform.set(FrameConfigCache.waterFoamLayer1Intensity);
        }
        Uniform l2Uniform = vrrw$u(shader, "uFoamLayer2Intensity");
        if (l2Uniform != null) {
            l2Uniform.set(FrameConfigCache.waterFoamLayer2Intensity);
        }
        Uniform l3Uniform = vrrw$u(shader, "uFoamLayer3Intensity");
        if (l3Uniform != null) {
            l3Uniform.set(FrameConfigCache.waterFoamLayer3Intensity);
        }
        Uniform l4Uniform = vrrw$u(shader, "uFoamLayer4Intensity");
        if (l4Uniform != null) {
            l4Uniform.set(FrameConfigCache.waterFoamLayer4Intensity);
        }
        Uniform l1AsyncUniform = vrrw$u(shader, "uFoamLayer1Async");
        if (l1AsyncUniform != null) {
            l1AsyncUniform.set(FrameConfigCache.waterFoamLayer1Async);
        }
        Uniform l2AsyncUniform = vrrw$u(shader, "uFoamLayer2Async");
        if (l2AsyncUniform != null) {
            l2AsyncUniform.set(FrameConfigCache.waterFoamLayer2Async);
        }
        Uniform l3AsyncUniform = vrrw$u(shader, "uFoamLayer3Async");
        if (l3AsyncUniform != null) {
            l3AsyncUniform.set(FrameConfigCache.waterFoamLayer3Async);
        }
        Uniform l4AsyncUniform = vrrw$u(shader, "uFoamLayer4Async");
        if (l4AsyncUniform != null) {
            l4AsyncUniform.set(FrameConfigCache.waterFoamLayer4Async);
        }
    }

}
