// The client's settings, as the mod's settings screens change them: a value through the client config's own setters,
// a graphics preset through its preset code (each saves the config file), the PBR metallic blocks through their
// manager, and the LOD band the chunk compile picks for a block at a distance from the camera.
package hostlauncher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

final class ClientConfigCommands {
    static final String MOD = "net.mcreator.vrrwtreesandlandscape.client.instancing.";
    private static final String CLIENT_CONFIG = MOD + "config.ClientConfig";
    private static final String PBR = MOD + "config.PbrMetallicManager";
    private static final List<String> PRESETS = List.of("LOW", "MEDIUM", "HIGH");

    private ClientConfigCommands() {
    }

    static void add(HostLauncher launcher) {
        launcher.command("set", "set <key> <value>   sets a client config value as the mod's settings screens do (the key as `config client` lists it)",
                args -> set(launcher, args));
        launcher.command("preset", "preset <LOW|MEDIUM|HIGH>   applies the graphics preset, as the presets screen's button does",
                args -> preset(launcher, args));
        launcher.command("pbr", "pbr <list|add <block> [settings]|remove <block>>   the blocks with PBR metallic effects, as the graphics screen's PBR tab edits them",
                args -> pbr(launcher, args));
        launcher.command("lod", "lod <distance>   the LOD band the chunk compile picks for a block that far from the camera",
                args -> lod(launcher, args));
    }

    private static ModConfigSpec spec() {
        for (ModContainer mod : ModList.get().getMods()) {
            for (ModConfig config : mod.getConfigs()) {
                if (config.getType() == ModConfig.Type.CLIENT) {
                    return (ModConfigSpec) config.getSpec();
                }
            }
        }
        throw new IllegalStateException("no client config");
    }

    private static void set(HostLauncher launcher, String[] args) {
        ModConfigSpec.ConfigValue<?> value = args.length == 2 ? spec().find(args[0]) : null;
        Object parsed = value == null ? null : value.parse(args[1]);
        if (parsed == null || parsed instanceof List) {
            launcher.out().println(value == null ? "usage: set <key> <value>, with a key `config client` lists" : "no valid value " + args[0] + " = " + args[1]);
            return;
        }
        Class<?> type = parsed instanceof Boolean ? boolean.class : parsed instanceof Integer ? int.class : parsed instanceof Double ? double.class : String.class;
        Class<?> valueType = value instanceof ModConfigSpec.BooleanValue || value instanceof ModConfigSpec.IntValue
                || value instanceof ModConfigSpec.DoubleValue ? value.getClass() : ModConfigSpec.ConfigValue.class;
        printChanges(launcher, () -> call(CLIENT_CONFIG, "set", new Class<?>[] { valueType, type }, value, parsed));
    }

    private static void preset(HostLauncher launcher, String[] args) {
        int preset = args.length == 1 ? PRESETS.indexOf(args[0].toUpperCase(java.util.Locale.ROOT)) : -1;
        if (preset < 0) {
            launcher.out().println("usage: preset <LOW|MEDIUM|HIGH>");
            return;
        }
        int changed = printChanges(launcher, () -> call(CLIENT_CONFIG, "applyPreset", new Class<?>[] { int.class }, preset));
        launcher.out().println("preset " + PRESETS.get(preset) + " applied: " + changed + " values changed");
    }

    /** Runs the change and prints each client config value it changed; returns how many. */
    private static int printChanges(HostLauncher launcher, Runnable change) {
        Map<String, Object> before = spec().loadedValues();
        change.run();
        int changed = 0;
        for (Map.Entry<String, Object> entry : spec().loadedValues().entrySet()) {
            if (!Objects.equals(before.get(entry.getKey()), entry.getValue())) {
                launcher.out().println(entry.getKey() + ": " + before.get(entry.getKey()) + " -> " + entry.getValue());
                changed++;
            }
        }
        return changed;
    }

    private static void pbr(HostLauncher launcher, String[] args) {
        String action = args.length == 0 ? "" : args[0];
        if (action.equals("list") && args.length == 1) {
            @SuppressWarnings("unchecked")
            java.util.Set<String> blocks = (java.util.Set<String>) call(PBR, "getSelectedBlocks", new Class<?>[0]);
            blocks.forEach(block -> launcher.out().println(entry(block)));
            launcher.out().println(blocks.size() + " PBR blocks");
        } else if (action.equals("add") && (args.length == 2 || args.length == 3)) {
            if ((boolean) call(PBR, "isSelected", new Class<?>[] { String.class }, args[1])) {
                launcher.out().println(args[1] + " is listed already");
                return;
            }
            call(PBR, "addBlock", new Class<?>[] { String.class }, args[1]);
            if (args.length == 3) {
                Class<?> settings = type(PBR + "$BlockPbrSettings");
                call(PBR, "updateBlock", new Class<?>[] { String.class, settings }, args[1],
                        call(settings.getName(), "deserialize", new Class<?>[] { String.class }, args[2]));
            }
            launcher.out().println("added " + entry(args[1]));
        } else if (action.equals("remove") && args.length == 2) {
            boolean listed = (boolean) call(PBR, "isSelected", new Class<?>[] { String.class }, args[1]);
            call(PBR, "removeBlock", new Class<?>[] { String.class }, args[1]);
            launcher.out().println(listed ? "removed " + args[1] : args[1] + " is not listed");
        } else {
            launcher.out().println("usage: pbr <list|add <block> [settings]|remove <block>>");
        }
    }

    /** A PBR block with its effect, glitter and colour (the manager's names for them) and the effect's strength. */
    private static String entry(String block) {
        Object settings = call(PBR, "getSettings", new Class<?>[] { String.class }, block);
        return block + ": effect " + name("EFFECT_NAMES", field(settings, "effectMode")) + ", glitter "
                + name("GLITTER_NAMES", field(settings, "glitterMode")) + ", colour " + name("COLOR_NAMES", field(settings, "color"))
                + ", intensity " + field(settings, "intensity") + ", speed " + field(settings, "speed") + ", scale " + field(settings, "scale");
    }

    private static Object field(Object owner, String name) {
        try {
            return (owner instanceof Class<?> type ? type : owner.getClass()).getField(name).get(owner instanceof Class<?> ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String name(String names, Object index) {
        String[] all = (String[]) field(type(PBR), names);
        int i = (int) index;
        return i >= 0 && i < all.length ? all[i] : String.valueOf(i);
    }

    private static void lod(HostLauncher launcher, String[] args) {
        double distance;
        try {
            distance = Double.parseDouble(args[0]);
        } catch (RuntimeException e) {
            launcher.out().println("usage: lod <distance>");
            return;
        }
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        BlockPos pos = BlockPos.containing(camera.x + distance, camera.y, camera.z);
        Object band = call(MOD + "LodDecider", "bandFor", new Class<?>[] { BlockPos.class }, pos);
        double actual = Math.sqrt((double) call(MOD + "LodDecider", "dist2", new Class<?>[] { BlockPos.class }, pos));
        launcher.out().printf("block %d %d %d, %.2f blocks from the camera at %.2f %.2f %.2f%n", pos.getX(), pos.getY(), pos.getZ(),
                actual, camera.x, camera.y, camera.z);
        String config = MOD + "InstancedConfig";
        launcher.out().println("band: " + band + " (thresholds " + call(config, "t1", new Class<?>[0]) + ", " + call(config, "t2", new Class<?>[0])
                + ", " + call(config, "t3", new Class<?>[0]) + " blocks, each moved up to 6% by the block's position)");
    }

    private static Class<?> type(String name) {
        try {
            return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the mod's method (the launcher is not built against the mod): a static one unless the target is given first. */
    static Object call(String className, String name, Class<?>[] types, Object... args) {
        try {
            Method method = type(className).getMethod(name, types);
            boolean instance = !java.lang.reflect.Modifier.isStatic(method.getModifiers());
            Object target = instance ? args[0] : null;
            Object[] rest = instance ? java.util.Arrays.copyOfRange(args, 1, args.length) : args;
            return method.invoke(target, rest);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
