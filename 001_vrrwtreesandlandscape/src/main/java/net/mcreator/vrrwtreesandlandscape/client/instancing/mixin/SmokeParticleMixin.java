/*
 * Intercepts ParticleEngine.createParticle at its head and, when volumetric smoke takes over at
 * the spawn point, cancels vanilla smoke, large smoke and both campfire smoke particles by
 * returning null. Other particle types, and all types when a check fails, continue to vanilla
 * creation. require = 0 lets loading go on if the injection target is not found.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.VolumetricSmokeRenderer;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ParticleEngine.class)
public class SmokeParticleMixin {

    @Inject(method = "createParticle", at = @At("HEAD"), cancellable = true, require = 0)
    private <T extends ParticleOptions> void vrrw$suppressVanillaParticles(T particleData, double x, double y, double z,
            double xSpeed, double ySpeed, double zSpeed, CallbackInfoReturnable<Particle> cir) {
        // Any exception from the checks is swallowed, leaving the particle to be created normally.
        try {
            ParticleType<?> particleType = particleData.getType();
            boolean smokeOn = !RuntimeToggles.DISABLE_SMOKE;
            // Every condition must hold: DISABLE_SMOKE is false, the volumetric smoke config is
            // enabled, the renderer's shader is ready and it reports replacing smoke at these
            // coordinates, and the type is one of the four smoke types.
            if (smokeOn && ClientConfig.safe(ClientConfig.ENABLE_VOLUMETRIC_SMOKE, true)
                    && VolumetricSmokeRenderer.isShaderReady()
                    && VolumetricSmokeRenderer.replacesSmokeAt(x, y, z)
                    && (particleType == ParticleTypes.SMOKE
                    || particleType == ParticleTypes.LARGE_SMOKE
                    || particleType == ParticleTypes.CAMPFIRE_COSY_SMOKE
                    || particleType == ParticleTypes.CAMPFIRE_SIGNAL_SMOKE)) {
                cir.setReturnValue(null);
                ProfilerCounters.inc("mixin.particleSuppress");
            }
        } catch (Exception ignored) {
        }
    }

}
