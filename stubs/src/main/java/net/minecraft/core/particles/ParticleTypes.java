// Stand-in for Minecraft's class net.minecraft.core.particles.ParticleTypes: the game's particle kinds the mod shows.
package net.minecraft.core.particles;

public class ParticleTypes {
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>("block");
}
