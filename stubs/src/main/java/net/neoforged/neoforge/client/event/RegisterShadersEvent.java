// Stand-in for NeoForge's event net.neoforged.neoforge.client.event.RegisterShadersEvent: where mods register the
// shader programs they loaded from the client's resources; each is kept and handed to its callback once the game's shader
// reload has made them all. That reload runs on the render thread with GL: the callbacks wait there for a frame.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.systems.RenderSystem;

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
        RenderSystem.recordRenderCall(() -> onLoaded.accept(shader));
    }

    public List<ShaderInstance> getShaders() {
        return shaders;
    }
}
