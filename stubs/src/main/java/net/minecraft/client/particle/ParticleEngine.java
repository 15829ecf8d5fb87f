// Stand-in for Minecraft's class net.minecraft.client.particle.ParticleEngine: makes particles through the provider
// registered for their type and keeps them; a type without a provider makes no particle.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private ClientLevel level;

    public ParticleEngine(ClientLevel level) {
        this.level = level;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
        Particle particle = makeParticle(options, x, y, z, xSpeed, ySpeed, zSpeed);
        // Adds the particle to the list at once and with no cap, whereas the game queues new
        // particles until its next tick and keeps a capped number per render type.
        if (particle != null) particles.add(particle);
        return particle;
    }

    @SuppressWarnings("unchecked")
    private <T extends ParticleOptions> Particle makeParticle(T options, double x, double y, double z, double xSpeed,
            double ySpeed, double zSpeed) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        return provider == null ? null : provider.createParticle(options, level, x, y, z, xSpeed, ySpeed, zSpeed);
    }
}
