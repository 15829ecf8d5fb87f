// Stand-in for NeoForge's event net.neoforged.neoforge.client.event.RegisterShadersEvent: where mods register the
// shader programs they loaded from the client's resources; each is kept and handed to its callback, as the game's shader
// reload does. That reload runs on the render thread with GL, which this host has not: a callback that calls GL fails
// here, and the failure is reported without stopping the others.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.Event;

public class RegisterShadersEvent extends Event {
    private final ResourceProvider resourceProvider;
    private final List<ShaderInstance> shaders = new ArrayList<>();

    public RegisterShadersEvent(ResourceProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    public ResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        shaders.add(shader);
        try {
            // Runs the callback right away, unlike NeoForge, where the game runs each one after
            // the event.
            onLoaded.accept(shader);
        } catch (RuntimeException | LinkageError e) {
            System.err.println("Shader callback for " + shader.getName() + " needs GL, which this host has not: " + e);
        }
    }

    public List<ShaderInstance> getShaders() {
        return shaders;
    }
}
