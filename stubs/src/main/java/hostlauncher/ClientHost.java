// The host's client, made as the game makes it when it starts: the client's hub (Minecraft) with the client's
// resources (the mod's assets), then the client registration events on the mod bus, in the game's order, and client
// setup. The model layers registered are baked and the entity renderers made from them, as the game's entity
// renderers are on its first resource load. Work that needs the render thread's GL (render calls, the work client
// setup enqueues, resource reloads) waits for frames, and this host renders none.
package hostlauncher;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

final class ClientHost {
    private final Minecraft minecraft;
    private final List<KeyMapping> keyMappings;
    private final List<ShaderInstance> shaders;
    private final List<PreparableReloadListener> reloadListeners;
    private final Map<ModelLayerLocation, LayerDefinition> layers = new LinkedHashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();

    private ClientHost(HostLauncher launcher, Path gameDir, String modId, Path modRoot) throws Exception {
        IEventBus modBus = launcher.modBus();
        Path packRoot = Files.isDirectory(modRoot) ? modRoot : FileSystems.newFileSystem(modRoot).getPath("/");
        // The game builds Minecraft from its launch configuration. Here it gets only a game folder
        // and a resource manager over the mod's own pack, without the vanilla assets the game's
        // client also loads.
        minecraft = new Minecraft(gameDir.toAbsolutePath().toFile(),
                new MultiPackResourceManager(List.of(new PathPackResources("mod/" + modId, packRoot))));
        keyMappings = modBus.post(new RegisterKeyMappingsEvent()).getKeyMappings();
        shaders = modBus.post(new RegisterShadersEvent(minecraft.getResourceManager())).getShaders();
        reloadListeners = modBus.post(new RegisterClientReloadListenersEvent()).getReloadListeners();
        modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions()).getLayerDefinitions()
                .forEach((layer, definition) -> layers.put(layer, definition.get()));
        // The game's context also carries the entity, item and block renderers, the resource
        // manager and the font. This one holds only the model set.
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(new EntityModelSet(layers));
        modBus.post(new EntityRenderersEvent.RegisterRenderers()).getRenderers()
                .forEach((type, provider) -> renderers.put(type, provider.create(context)));
        modBus.post(new FMLClientSetupEvent());
        launcher.command("client", "client   the game's client: its folder, resources and what the mod registered with it",
                args -> describe(launcher));
    }

    static void start(HostLauncher launcher, Path gameDir, String modId, Path modRoot) throws Exception {
        new ClientHost(launcher, gameDir, modId, modRoot);
    }

    private static String names(List<String> names) {
        return names.isEmpty() ? "none" : String.join(", ", names);
    }

    private void describe(HostLauncher launcher) {
        launcher.out().println("game directory: " + minecraft.gameDirectory);
        launcher.out().println("resource packs: " + minecraft.getResourceManager().listPacks()
                .map(pack -> pack.packId()).collect(Collectors.joining(", ")));
        launcher.out().println("key mappings: " + names(keyMappings.stream().map(KeyMapping::getName).toList()));
        launcher.out().println("shaders: " + names(shaders.stream().map(ShaderInstance::getName).toList()));
        launcher.out().println("reload listeners: " + reloadListeners.size());
        launcher.out().println("render calls waiting for a frame (this host renders none): " + RenderSystem.queuedRenderCalls());
        launcher.out().println("entity model layers: " + names(layers.keySet().stream().map(Object::toString).toList()));
        renderers.forEach((type, renderer) -> launcher.out().println("entity renderer: "
                + BuiltInRegistries.ENTITY_TYPE.getKey(type) + " -> " + renderer.getClass().getSimpleName()));
        describeInstancing(launcher);
    }

    /** The blocks the instanced batch draws and whether their meshes load (read on the CPU: no GL here). */
    private static void describeInstancing(HostLauncher launcher) {
        String config = ClientConfigCommands.MOD + "InstancedConfig";
        String mesh = ClientConfigCommands.MOD + "render.ObjMesh";
        Class<?>[] id = {ResourceLocation.class};
        int blocks = 0;
        int loaded = 0;
        for (ResourceLocation block : BuiltInRegistries.BLOCK.keySet()) {
            if ((Boolean) ClientConfigCommands.call(config, "isInstancingEnabled", id, block)) {
                blocks++;
                loaded += ClientConfigCommands.call(mesh, "loadCpuOnly", id, ClientConfigCommands.call(config, "getMeshForBlock", id, block)) != null ? 1 : 0;
            }
        }
        launcher.out().println("instanced OBJ blocks: " + blocks + ", with a mesh that loads: " + loaded + " (read on the CPU)");
        Object fallback = ClientConfigCommands.call(config, "getMeshForBlock", id, ResourceLocation.withDefaultNamespace("air"));
        launcher.out().println("fallback mesh " + fallback + (ClientConfigCommands.call(mesh, "loadCpuOnly", id, fallback) != null ? " loads" : " is missing"));
    }
}
