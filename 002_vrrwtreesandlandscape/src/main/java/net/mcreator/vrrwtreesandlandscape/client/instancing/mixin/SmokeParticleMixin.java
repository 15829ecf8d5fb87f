package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to suppress vanilla particle creation when volumetric effects are enabled.
 * 
 * This mixin intercepts particle creation at the ParticleEngine level and prevents
 * vanilla particles (smoke, fire, lava, explosions) from spawning when their respective
 * features are enabled.
 */
@Mixin(ParticleEngine.class)
public class SmokeParticleMixin {

    /**
     * require = 0 lets the game load even if createParticle is not found; the suppression is then
     * simply inactive. cancellable = true is what allows setReturnValue to stop the method.
     */
    @Inject(
        method = "createParticle",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private <T extends ParticleOptions> void vrrw$suppressVanillaParticles(
            T particleData, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, 
            CallbackInfoReturnable<Particle> cir) {
        
        // Any exception is swallowed, so a failed config or type lookup falls through and the
        // vanilla particle is created as usual.
        try {
            // Check particle type and suppress vanilla particles when corresponding features are enabled
            
            ParticleType<?> particleType = particleData.getType();
            
            // Suppress vanilla smoke particles when volumetric smoke is enabled
            if (ClientConfig.safe(ClientConfig.ENABLE_VOLUMETRIC_SMOKE, false)) {
                // Types are compared by identity against the registered ParticleTypes constants,
                // so only these exact types are matched.
                if (particleType == ParticleTypes.SMOKE || 
                    particleType == ParticleTypes.LARGE_SMOKE ||
                    particleType == ParticleTypes.CAMPFIRE_COSY_SMOKE ||
                    particleType == ParticleTypes.CAMPFIRE_SIGNAL_SMOKE) {
                    // Setting a null result cancels createParticle, so callers get no particle.
                    // The return skips the later feature checks.
                    cir.setReturnValue(null);
                    return;
                }
            }
            
            // Suppress vanilla fire particles when volumetric fire is enabled
            if (ClientConfig.safe(ClientConfig.ENABLE_VOLUMETRIC_FIRE, false)) {
                if (particleType == ParticleTypes.FLAME || 
                    particleType == ParticleTypes.SOUL_FIRE_FLAME ||
                    particleType == ParticleTypes.SMALL_FLAME) {
                    cir.setReturnValue(null);
                    return;
                }
            }
            
            // Suppress vanilla lava particles when lava sparks are enabled
            if (ClientConfig.safe(ClientConfig.LAVA_SPARKS_ENABLED, false)) {
                if (particleType == ParticleTypes.LAVA || 
                    particleType == ParticleTypes.DRIPPING_LAVA ||
                    particleType == ParticleTypes.FALLING_LAVA ||
                    particleType == ParticleTypes.LANDING_LAVA) {
                    cir.setReturnValue(null);
                    return;
                }
            }
            
            // Suppress vanilla explosion particles when volumetric explosions are enabled
            if (ClientConfig.safe(ClientConfig.ENABLE_VOLUMETRIC_EXPLOSIONS, false)) {
                if (particleType == ParticleTypes.EXPLOSION || 
                    particleType == ParticleTypes.EXPLOSION_EMITTER ||
                    particleType == ParticleTypes.POOF ||
                    particleType == ParticleTypes.FLASH) {
                    cir.setReturnValue(null);
                    return;
                }
            }
            
        } catch (Exception ignored) { }
    }
}
