// The host launcher of the stand-in host: it does the host's part of starting a mod, as NeoForge's loader
// does, and no more. It finds the mod by its META-INF/neoforge.mods.toml, the @Mod class and the
// @EventBusSubscriber classes among its compiled classes, makes the mod and game event buses, constructs the
// mod, fills the registries, loads its configs, posts the lifecycle events, then runs commands, one a line,
// each standing for what a player or the game does, and prints what each did.
package hostlauncher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import hostlauncher.mixin.MixinHost;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class HostLauncher {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_DESC = Type.getDescriptor(Mod.class);
    private static final String SUBSCRIBER_DESC = Type.getDescriptor(EventBusSubscriber.class);
    private static final Map<String, String> REGISTRY_NAMES = Map.of("blocks", "block", "items", "item",
            "entities", "entity_type", "block_entities", "block_entity_type", "tabs", "creative_mode_tab");

    private final Dist dist;
    private final Path gameDir;
    private final PrintStream out;
    private final IEventBus modBus = new EventBus();
    private final Map<String, Path> configFiles = new LinkedHashMap<>();
    private final Map<Path, String> configTexts = new LinkedHashMap<>();
    private final Map<String, Entry> commands = new LinkedHashMap<>();
    private final List<Runnable> startedHooks = new ArrayList<>();
    private ModContainer container;

    public HostLauncher(boolean client, Path gameDir, PrintStream out) {
        this.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        this.gameDir = gameDir;
        this.out = out;
    }

    /** {@code HostLauncher [--client] [--gamedir DIR] [commands-file]}: starts the mod, then runs the commands. */
    public static void main(String[] args) throws Exception {
        boolean client = false;
        Path gameDir = Path.of("run");
        Path script = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--client" -> client = true;
                case "--gamedir" -> gameDir = Path.of(args[++i]);
                default -> script = Path.of(args[i]);
            }
        }
        HostLauncher launcher = new HostLauncher(client, gameDir, System.out);
        launcher.start();
        try (Reader in = script == null ? new InputStreamReader(System.in, StandardCharsets.UTF_8) : Files.newBufferedReader(script)) {
            launcher.run(in);
        }
    }

    public void start() throws Exception {
        FMLPaths.setGameDir(gameDir.toAbsolutePath());
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<URL> tomls = Collections.list(loader.getResources(MODS_TOML));
        // The class path must hold exactly one mods.toml, and only its first [[mods]] entry
        // becomes a mod. NeoForge's loader loads every mod file it finds and every entry in each.
        if (tomls.size() != 1) {
            throw new IllegalStateException("Expected one mod on the class path, found " + tomls.size());
        }
        URL toml = tomls.get(0);
        Config modsToml;
        try (InputStream in = toml.openStream()) {
            modsToml = new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        UnmodifiableConfig modInfo = modsToml.<List<UnmodifiableConfig>>get("mods").get(0);
        String modId = modInfo.get("modId");
        container = new ModContainer(modId, modInfo.get("displayName"), modInfo.get("version"), modBus);
        ModList.get().add(container);

        // The loader knows the mod files (and the side) before any mixin config is read.
        FMLEnvironment.dist = dist;
        LoadingModList.get().addModFile(modId, root(toml, MODS_TOML));
        List<String> mixinConfigs = new ArrayList<>();
        for (UnmodifiableConfig mixins : modsToml.<List<UnmodifiableConfig>>getOrElse("mixins", List.of())) {
            mixinConfigs.add(mixins.get("config"));
        }
        MixinHost.start(dist == Dist.CLIENT, mixinConfigs);
        // The game's bootstrap, once Mixin is ready: the vanilla blocks, entity types and tabs, before any mod's.
        Blocks.AIR.defaultBlockState();
        EntityType.PLAYER.getCategory();
        CreativeModeTabs.SPAWN_EGGS.location();
        // The commands make the game's objects (the server's level): only once Mixin weaves what gets loaded.
        addCommands();

        String modClass = null;
        List<String> modBusSubscribers = new ArrayList<>();
        List<String> gameBusSubscribers = new ArrayList<>();
        for (ClassNode node : scanClasses(toml)) {
            for (AnnotationNode annotation : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
                String name = node.name.replace('/', '.');
                if (annotation.desc.equals(MOD_DESC) && modId.equals(value(annotation, "value", null))) {
                    modClass = name;
                } else if (annotation.desc.equals(SUBSCRIBER_DESC) && subscribes(annotation, modId)) {
                    boolean modBusOnly = "MOD".equals(enumValue(value(annotation, "bus", null)));
                    (modBusOnly ? modBusSubscribers : gameBusSubscribers).add(name);
                }
            }
        }
        if (modClass == null) {
            throw new IllegalStateException("No @Mod(\"" + modId + "\") class found");
        }
        construct(Class.forName(modClass, true, loader));
        for (String name : modBusSubscribers) {
            modBus.register(Class.forName(name, true, loader));
        }
        for (String name : gameBusSubscribers) {
            NeoForge.EVENT_BUS.register(Class.forName(name, true, loader));
        }
        for (MappedRegistry<?> registry : BuiltInRegistries.REGISTRY) {
            modBus.post(new RegisterEvent(registry));
        }
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() != ModConfig.Type.CLIENT || dist == Dist.CLIENT) {
                // SERVER configs load here at start from the config folder, like the others.
                // NeoForge loads them per world, from that world's serverconfig folder, when a
                // server starts.
                Path file = config.load(FMLPaths.CONFIGDIR.get());
                configFiles.put(config.getType().extension(), file);
                configTexts.put(file, read(file));
                modBus.post(new ModConfigEvent.Loading(config));
            }
        }
        // Only the common setup event is posted. NeoForge's loader also posts the side's setup
        // event (FMLClientSetupEvent or FMLDedicatedServerSetupEvent), the inter-mod enqueue and
        // process events, and FMLLoadCompleteEvent.
        modBus.post(new FMLCommonSetupEvent());
        if (dist == Dist.CLIENT) {
            ClientHost.start(this, gameDir, modId, root(toml, MODS_TOML));
            ClientCommands.add(this);
            ClientConfigCommands.add(this);
            DebugCommands.add(this);
            WaterCommands.add(this);
            EffectCommands.add(this);
            ClientWorld.start();
            ClientTreeCommands.add(this);
            ScreenCommands.add(this);
        }
        startedHooks.forEach(Runnable::run);
        reloadChangedConfigs();
        out.println("Started " + modId + " (" + container.getDisplayName() + " " + container.getVersion() + ") on "
                + (dist == Dist.CLIENT ? "the client" : "the dedicated server") + "; type help for the commands");
    }

    private void construct(Class<?> modClass) throws Exception {
        // A constructor here may take only IEventBus, ModContainer and Dist parameters, whereas
        // NeoForge's loader also supplies FMLModContainer.
        for (Constructor<?> constructor : modClass.getConstructors()) {
            Object[] args = new Object[constructor.getParameterCount()];
            Class<?>[] types = constructor.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == IEventBus.class) {
                    args[i] = modBus;
                } else if (types[i] == ModContainer.class) {
                    args[i] = container;
                } else if (types[i] == Dist.class) {
                    args[i] = dist;
                } else {
                    fits = false;
                }
            }
            if (fits) {
                constructor.newInstance(args);
                return;
            }
        }
        throw new IllegalStateException(modClass + " has no constructor the loader can call");
    }

    private boolean subscribes(AnnotationNode annotation, String modId) {
        Object modid = value(annotation, "modid", "");
        if (!"".equals(modid) && !modId.equals(modid)) {
            return false;
        }
        List<?> sides = (List<?>) value(annotation, "value", null);
        return sides == null || sides.stream().anyMatch(side -> dist.name().equals(enumValue(side)));
    }

    private static Object value(AnnotationNode annotation, String key, Object fallback) {
        if (annotation.values != null) {
            for (int i = 0; i < annotation.values.size(); i += 2) {
                if (key.equals(annotation.values.get(i))) {
                    return annotation.values.get(i + 1);
                }
            }
        }
        return fallback;
    }

    private static String enumValue(Object value) {
        return value instanceof String[] pair ? pair[1] : null;
    }

    /** The jar or folder a resource at {@code name} was found in. */
    private static Path root(URL resource, String name) throws Exception {
        String url = resource.toString();
        if (url.startsWith("jar:")) {
            return Path.of(URI.create(url.substring(4, url.indexOf("!/"))));
        }
        Path path = Path.of(resource.toURI());
        for (int i = name.split("/").length; i > 0; i--) {
            path = path.getParent();
        }
        return path;
    }

    private static List<ClassNode> scanClasses(URL toml) throws Exception {
        String url = toml.toString();
        List<ClassNode> nodes = new ArrayList<>();
        Path root;
        FileSystem jar = null;
        if (url.startsWith("jar:")) {
            jar = FileSystems.newFileSystem(URI.create(url.substring(0, url.indexOf("!/"))), Map.of());
            root = jar.getPath("/");
        } else {
            root = Path.of(toml.toURI()).getParent().getParent();
        }
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                nodes.add(node);
            }
        } finally {
            if (jar != null) {
                jar.close();
            }
        }
        return nodes;
    }

    public void run(Reader input) throws IOException {
        BufferedReader reader = new BufferedReader(input);
        String line;
        while ((line = reader.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            if (words[0].equals("quit")) {
                break;
            }
            try {
                command(words[0], Arrays.copyOfRange(words, 1, words.length));
            } catch (RuntimeException e) {
                out.println("error: " + e);
            }
            reloadChangedConfigs();
        }
    }

    /** The loader's watch on the config files: one changed on disk (edited, or saved by the game) is reloaded. */
    private void reloadChangedConfigs() {
        // The files are compared only once after start and after each command line. NeoForge
        // watches the config folder and reloads a file as soon as it changes on disk, even while
        // no command runs.
        for (ModConfig config : container.getConfigs()) {
            Path file = configFiles.get(config.getType().extension());
            if (file != null && !read(file).equals(configTexts.get(file))) {
                config.load(FMLPaths.CONFIGDIR.get());
                configTexts.put(file, read(file));
                modBus.post(new ModConfigEvent.Reloading(config));
                out.println("reloaded " + file.getFileName() + " (changed on disk)");
            }
        }
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** What a command does with the words after its name. */
    public interface Command {
        void run(String[] args);
    }

    private record Entry(String usage, Command command) {
    }

    /** Adds a command; {@code usage} is its line in {@code help}. */
    public void command(String name, String usage, Command command) {
        commands.put(name, new Entry(usage, command));
    }

    /** The command added under that name so far (null if none), for a command that takes over some of its uses. */
    public Command existingCommand(String name) {
        Entry entry = commands.get(name);
        return entry == null ? null : entry.command();
    }

    /** Runs {@code hook} once the mod has started, before the first command (the server starting its level). */
    public void onStarted(Runnable hook) {
        startedHooks.add(hook);
    }

    public PrintStream out() {
        return out;
    }

    public IEventBus modBus() {
        return modBus;
    }

    public boolean isClient() {
        return dist == Dist.CLIENT;
    }

    private void command(String name, String[] args) {
        Entry entry = commands.get(name);
        if (entry == null) {
            out.println("unknown command " + name + "; type help");
        } else {
            entry.command().run(args);
        }
    }

    private void addCommands() {
        command("help", "help   the commands", args -> commands.values().forEach(entry -> out.println(entry.usage())));
        command("mods", "mods   the loaded mods", args -> mods());
        command("registry", "registry <blocks|items|entities|block_entities|tabs>   what the mod registered there", this::registry);
        command("config", "config <common|client> [<key> <value>]   the loaded config values and the file they come from; or sets one", this::config);
        command("mixins", "mixins   the mod's mixin configs, the classes they target and those woven so far",
                args -> MixinHost.describe().forEach(out::println));
        WorldCommands.add(this);
        TabCommands.add(this);
        GameCommands.add(this);
        EntityCommands.add(this);
        TreeCommands.add(this);
        command("quit", "quit   stop", args -> { });
    }

    private void mods() {
        out.println("host: minecraft 1.21.1, neoforge 21.1 (stand-ins)");
        for (ModContainer mod : ModList.get().getMods()) {
            out.println(mod.getModId() + " " + mod.getVersion() + " (" + mod.getDisplayName() + ")");
        }
        out.println("objanim: " + (ModList.get().isLoaded("objanim") ? "loaded" : "absent"));
    }

    private void registry(String[] args) {
        String registryName = args.length == 1 ? REGISTRY_NAMES.get(args[0]) : null;
        if (registryName == null) {
            out.println("usage: registry <blocks|items|entities|block_entities|tabs>");
            return;
        }
        MappedRegistry<?> registry = BuiltInRegistries.REGISTRY.get(ResourceLocation.withDefaultNamespace(registryName));
        int count = 0;
        for (ResourceLocation id : registry == null ? List.<ResourceLocation>of() : registry.keySet()) {
            if (id.getNamespace().equals(container.getModId())) {
                out.println(id);
                count++;
            }
        }
        out.println(count + " " + args[0] + " registered by " + container.getModId());
    }

    private void config(String[] args) {
        Path file = args.length == 1 || args.length == 3 ? configFiles.get(args[0]) : null;
        if (file == null) {
            out.println("usage: config <" + String.join("|", configFiles.keySet()) + ">"
                    + (dist == Dist.CLIENT ? "" : " (client configs load with --client)"));
            return;
        }
        for (ModConfig config : container.getConfigs()) {
            if (config.getType().extension().equals(args[0]) && args.length == 3) {
                // The server's admin edits the value in the file, and the game reloads it.
                boolean set = ((ModConfigSpec) config.getSpec()).set(args[1], args[2]);
                out.println(set ? "set " + args[1] + " = " + args[2] + " in " + file : "no valid value " + args[1] + " = " + args[2]);
            } else if (config.getType().extension().equals(args[0])) {
                out.println("file: " + file);
                ((ModConfigSpec) config.getSpec()).loadedValues().forEach((key, value) -> out.println(key + " = " + value));
            }
        }
    }
}
