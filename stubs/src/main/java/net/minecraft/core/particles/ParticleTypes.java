// Stand-in for Minecraft's class net.minecraft.core.particles.ParticleTypes: the game's particle kinds the mod shows.
package net.minecraft.core.particles;

public class ParticleTypes {
    /**
     * Unregistered here, while the game registers each of these in its particle type registry.
     */
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>("block");
    public static final SimpleParticleType SMOKE = new SimpleParticleType("smoke");
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType("large_smoke");
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = new SimpleParticleType("campfire_cosy_smoke");
    public static final SimpleParticleType CAMPFIRE_SIGNAL_SMOKE = new SimpleParticleType("campfire_signal_smoke");
}
