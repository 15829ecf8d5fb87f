/*
 * Connects the client mod lifecycle to the rendering subsystems. Mod-bus handlers lock
 * restart-only settings, load the instanced config, register shaders and a resource reload
 * listener, and queue the GL setup onto the main thread. The nested game-bus class forwards render
 * stages, GUI layers, screen openings, client ticks and level and chunk load and unload to the
 * trees, effects, grass, waterfall and shadow systems. Its one piece of state is a flag that
 * limits the dependency screen to a single showing.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing;

import net.mcreator.vrrwtreesandlandscape.client.gui.CustomCrosshairRenderer;
import net.mcreator.vrrwtreesandlandscape.client.gui.MissingDependenciesScreen;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.GpuStageProfiler;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.CobwebBlockRegistry;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.EffectBlockDiscovery;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ExactCutoutObjRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.FireBlockRegistry;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.InstancedBatch;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ProceduralGrassRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.TerrainHorizonShadowSystem;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.TreeLodManager;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.VolumetricExplosionRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.VolumetricFireRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.ObjImposterTextureGenerator;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeChunkScanner;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreePositionRegistry;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeSeasonRuntime;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.waterfall.SurfaceWaterfallSystem;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The MOD bus carries setup, config, shader and reload events, and Dist.CLIENT keeps these
 * handlers off a dedicated server.
 */
@EventBusSubscriber(modid = "vrrw_trees_and_landscape", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class InstancingClientInit {

    private static final Logger LOGGER = LoggerFactory.getLogger("InstancingClientInit");

    static {
        // Logs once, when the class is first initialized.
        LOGGER.info("[InstancingClientInit] CLASS LOADED!");
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent e) {
        LOGGER.info("[InstancingClientInit] onClientSetup called!");

        // Settings that hold until restart, and the saved PBR blocks
        ClientConfig.lockTreeMode();
        // Both locks run before the season sync and the PBR init, so those read settings that are
        // already locked.
        ClientConfig.lockTreeImpostorResolution();
        // Loading happens before seeding, so the defaults are only written when the loaded config
        // turned out to be empty.
        TreeSeasonRuntime.syncFromConfig();
        PbrMetallicManager.init();

        // Load config
        InstancedConfig.load();
        // If nothing exists, seed a set of defaults
        InstancedConfig.seedDefaultsIfEmpty();

        // The GL-dependent init should run on the render thread
        e.enqueueWork(() -> {
            // This call comes before the mesh warm-up inside the same queued task, so the batch is
            // ready before meshes are built.
            InstancedBatch.init();
            // Warm meshes right away
            ClientHooks.onReloadResources();
        });
    }

    @SubscribeEvent
    public static void onConfigReload(ModConfigEvent.Reloading e) {
        // The spec is compared by identity, so reloads of any other config registered by the mod
        // are ignored here.
        if (e.getConfig().getSpec() == ClientConfig.SPEC) {
            ClientConfig.onExternalReload();
            // The LOD decider is reloaded only after ClientConfig has processed the external
            // reload.
            LodDecider.reload();
        }
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent e) {
        LOGGER.info("[InstancingClientInit] onRegisterShaders called!");
        ClientHooks.registerShaders(e);
    }

    @SubscribeEvent
    public static void onRegisterReloads(RegisterClientReloadListenersEvent e) {
        // Reload-time hook
        e.registerReloadListener(new SimplePreparableReloadListener<Void>() {
            // The prepare step runs off the main thread and apply runs on it, so the start hooks
            // fire before any mesh rebuild. Null is returned because no data passes between the
            // two steps.
            @Override protected Void prepare(ResourceManager m, ProfilerFiller p) { ExactCutoutObjRenderer.onResourceReloadStart(); SurfaceWaterfallSystem.onResourceReloadStart(); return null; }
            @Override protected void apply(Void v, ResourceManager m, ProfilerFiller p) { ClientHooks.onReloadResources(); }
        });
    }

    @EventBusSubscriber(modid = "vrrw_trees_and_landscape", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
    public static class GameBus {
        /**
         * The flag is static and is never reset here. It is set only once a screen is actually
         * shown, so each title-screen opening checks again until dependencies turn out to be
         * missing.
         */
        private static boolean shownDependencyScreen = false;
        
        @SubscribeEvent
        public static void onRenderLevelStage(RenderLevelStageEvent e) {
            // The same stage value opens and closes the profiler bracket, so the measured time
            // covers only the ClientHooks work for that stage.
            GpuStageProfiler.beginStage(e.getStage());
            ClientHooks.onRenderLevelStage(e);
            GpuStageProfiler.endStage(e.getStage());
        }
        
        @SubscribeEvent
        public static void onRenderGuiPre(RenderGuiLayerEvent.Pre e) {
            // Render custom crosshair, in place of the vanilla one
            CustomCrosshairRenderer.onRenderGuiPre(e);
        }
        
        /**
         * Handle title screen open event - show dependencies screen if needed.
         */
        @SubscribeEvent
        public static void onScreenOpen(ScreenEvent.Opening e) {
            // Only show on title screen, and only once per session
            if (!shownDependencyScreen && e.getScreen() instanceof TitleScreen) {
                // The check repeats on every title-screen opening until it returns true.
                if (MissingDependenciesScreen.hasMissingDependencies()) {
                    shownDependencyScreen = true;
                    // The title screen being opened is passed in as the parent, and the dependency
                    // screen replaces it.
                    e.setNewScreen(new MissingDependenciesScreen(e.getScreen()));
                }
            }
        }

        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post e) {
            // Tree discovery, the mesh/impostor switch and OBJ impostor generation advance once a client tick
            TreeChunkScanner.tick();
            // The scanner ticks before the LOD manager, so trees discovered this tick are
            // available when the mesh or impostor switch is decided in the same tick.
            TreeLodManager.onClientTick();
            ObjImposterTextureGenerator.tickGeneration();
        }

        @SubscribeEvent
        public static void onLevelUnload(LevelEvent.Unload e) {
            try {
                // LevelEvent.Unload also fires for server-side levels in single player, so only
                // the client level triggers the cleanup.
                if (e.getLevel() != null && e.getLevel().isClientSide()) {
                    // The level's fire, cobwebs, pending explosions and heights leave with it.
                    VolumetricFireRenderer.cleanup();
                    CobwebBlockRegistry.clear();
                    VolumetricExplosionRenderer.cleanup();
                    TerrainHorizonShadowSystem.onLevelUnload();
                    // Removes every section bucket in all three passes, not only the instances of
                    // the current frame.
                    InstancedRegistry.clearAll();
                    InstancedBatch.onLevelUnload();
                    ExactCutoutObjRenderer.onLevelUnload();
                    ClientHooks.onLevelUnload();
                }
            } catch (Throwable ignored) {}
        }

        /**
         * A chunk reaches the client: its trees are queued for the scanner, its fire and cobwebs join their registries,
         * its grass is queued and its heights join the horizon shadows.
         */
        @SubscribeEvent
        public static void onChunkLoad(ChunkEvent.Load e) {
            // ChunkEvent.Load can carry chunk types that are not fully loaded, so only a
            // LevelChunk, bound here as chunk, is passed on.
            if (e.getLevel().isClientSide() && e.getChunk() instanceof LevelChunk chunk) {
                TreeChunkScanner.queueChunkScan(chunk);
                ChunkPos pos = chunk.getPos();
                // pos.x and pos.z are chunk coordinates, that is block coordinates shifted right
                // by 4, and every registry below is keyed by them.
                FireBlockRegistry.onChunkLoad(pos.x, pos.z);
                CobwebBlockRegistry.markChunkLoaded(pos.x, pos.z);
                EffectBlockDiscovery.scanLoadedChunk(chunk);
                ProceduralGrassRenderer.onChunkLoad(pos.x, pos.z);
                TerrainHorizonShadowSystem.onChunkLoad(chunk);
            }
        }

        @SubscribeEvent
        public static void onChunkUnload(ChunkEvent.Unload e) {
            // The client's chunk leaves: its trees, waterfall sections, fire, cobwebs, grass and horizon heights go with it
            if (e.getLevel() instanceof ClientLevel level) {
                ChunkPos pos = e.getChunk().getPos();
                TreeChunkScanner.onChunkUnload(pos);
                TreePositionRegistry.onChunkUnload(pos.x, pos.z);
                // getMaxSection is exclusive, so subtracting 1 gives an inclusive top. For
                // example, a level with minimum Y -64 and height 384 gives sections -4 through 19,
                // which is 24 sections.
                SurfaceWaterfallSystem.onChunkUnload(pos.x, pos.z, level.getMinSection(), level.getMaxSection() - 1);
                FireBlockRegistry.removeChunk(pos.x, pos.z);
                CobwebBlockRegistry.removeChunk(pos.x, pos.z);
                ProceduralGrassRenderer.onChunkUnload(pos.x, pos.z);
                TerrainHorizonShadowSystem.onChunkUnload(level, pos.x, pos.z);
            }
        }
    }
}
