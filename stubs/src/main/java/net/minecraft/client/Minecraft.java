// Stand-in for Minecraft's class net.minecraft.client.Minecraft: the client's hub (options, font, renderers, level,
// player, screen) on one game thread; it opens no window and renders no frames.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.function.Function;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font;
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public Screen screen;

    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> pendingTasks = new ArrayDeque<>();
    private boolean runningTask;
    private boolean running = true;
    private final Window window = new Window(854, 480, 120);
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    private final ResourceManager resourceManager;
    private final TextureManager textureManager;
    private final ModelManager modelManager;
    private final BlockColors blockColors = new BlockColors();
    private final BlockRenderDispatcher blockRenderer;
    private final SoundManager soundManager;
    private final LevelStorageSource levelSource;
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer(20.0F, System.currentTimeMillis());
    private Entity cameraEntity;
    /** This host runs no integrated server. */
    private MinecraftServer singleplayerServer;

    /** The client's resources (the mod's assets) come from the host, as the game's pack repository gives them. */
    public Minecraft(File gameDirectory, ResourceManager resourceManager) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.resourceManager = resourceManager;
        this.options = new Options();
        this.font = new Font();
        this.gui = new Gui();
        this.textureManager = new TextureManager(resourceManager);
        this.modelManager = new ModelManager(textureManager);
        this.blockRenderer = new BlockRenderDispatcher(modelManager, blockColors);
        this.soundManager = new SoundManager();
        this.levelSource = LevelStorageSource.createDefault(gameDirectory.toPath().resolve("saves"));
        this.gameRenderer = new GameRenderer(this);
        this.levelRenderer = new LevelRenderer(this);
        // The language manager's first load: the texts of the client's resources in the language of its options.
        Language.inject(ClientLanguage.loadFrom(resourceManager, List.of("en_us"), false));
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Opens a screen (or none) as the game does: the old one is removed, the new one set up at the GUI size. */
    public void setScreen(Screen screen) {
        // Unlike the game, a dying player gets no death screen, and a cancelled Opening event does
        // not stop the change. Closing a screen also does not grab the mouse again.
        if (screen == null && level == null) {
            screen = new TitleScreen();
        }
        Screen old = this.screen;
        if (screen != null) {
            ScreenEvent.Opening opening = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen));
            screen = opening.getNewScreen();
        }
        if (old != null && screen != old) {
            old.removed();
        }
        this.screen = screen;
        if (screen != null) {
            KeyMapping.releaseAll();
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Joins the given client level (or leaves it with null) and hands it to the level renderer. */
    public void setLevel(ClientLevel level) {
        this.level = level;
        levelRenderer.setLevel(level);
    }

    /** Runs the task now when on the game thread and not inside another task, else with the next tasks. */
    public void execute(Runnable task) {
        if (isSameThread() && !runningTask) {
            task.run();
        } else {
            tell(task);
        }
    }

    /** Queues the task for the next {@link #runAllTasks()}. */
    public void tell(Runnable task) {
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
    }

    /** Runs the queued tasks, as the game does each frame. */
    public void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (pendingTasks) {
                task = pendingTasks.poll();
            }
            if (task == null) {
                return;
            }
            runningTask = true;
            try {
                task.run();
            } finally {
                runningTask = false;
            }
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Paused when a single-player game shows a pausing screen. */
    public boolean isPaused() {
        // singleplayerServer is never assigned here, so this is always false.
        return singleplayerServer != null && screen != null && screen.isPauseScreen();
    }

    /** No window is opened, so it never has the focus. */
    public boolean isWindowActive() {
        return false;
    }

    /** Frames rendered in the last second: this host renders none. */
    public int getFps() {
        return 0;
    }

    /** The start time of the frame being rendered: this host renders none. */
    public long getFrameTimeNs() {
        return 0L;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation location) {
        return modelManager.getAtlas(location)::getSprite;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public LevelStorageSource getLevelSource() {
        return levelSource;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public Entity getCameraEntity() {
        // cameraEntity is never assigned here, so this stays null, where the game makes the local
        // player the camera entity on joining.
        return cameraEntity;
    }
}
