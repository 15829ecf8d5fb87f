// Starts Mixin for the host launcher as the game's loader does: bootstraps it on the side the game runs,
// adds the mod's mixin configs, and moves Mixin to its default phase, from which on every class the host's
// class loader defines is woven.
package hostlauncher.mixin;

import java.lang.reflect.Method;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.transformer.Config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

public final class MixinHost {
    private static final List<Config> CONFIGS = new java.util.ArrayList<>();

    private MixinHost() {
    }

    public static void start(boolean client, List<String> configs) throws ReflectiveOperationException {
        HostMixinService.loader();
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        configs.forEach(Mixins::addConfiguration);
        CONFIGS.addAll(Mixins.getConfigs());
        MixinExtrasBootstrap.init();
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
    }

    /**
     * Each mixin config Mixin has taken and each of its mixins for this side: applied (to which classes),
     * declined by the config's plugin, or waiting for its target class to load.
     */
    public static List<String> describe() {
        List<String> lines = new java.util.ArrayList<>();
        MixinClassLoader loader = HostMixinService.loader();
        for (Config config : CONFIGS) {
            IMixinConfigPlugin plugin = config.getConfig().getPlugin();
            lines.add(config.getName() + (plugin == null ? "" : " (plugin " + plugin.getClass().getSimpleName() + ")"));
            JsonObject json;
            try (java.io.Reader in = new java.io.InputStreamReader(loader.getResourceAsStream(config.getName()), java.nio.charset.StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(in).getAsJsonObject();
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            String side = MixinEnvironment.getDefaultEnvironment().getSide() == MixinEnvironment.Side.CLIENT ? "client" : "server";
            for (String list : List.of("mixins", side)) {
                for (JsonElement name : json.has(list) ? json.getAsJsonArray(list) : new com.google.gson.JsonArray()) {
                    String mixin = config.getConfig().getMixinPackage() + name.getAsString();
                    try {
                        lines.add("  " + name.getAsString() + ": " + status(loader, plugin, mixin));
                    } catch (java.io.IOException e) {
                        throw new java.io.UncheckedIOException(e);
                    }
                }
            }
        }
        return lines;
    }

    private static String status(MixinClassLoader loader, IMixinConfigPlugin plugin, String mixin) throws java.io.IOException {
        java.util.Set<String> targets = loader.applied().get(mixin);
        if (targets != null) {
            return "applied to " + String.join(", ", new java.util.TreeSet<>(targets));
        }
        List<String> declared = targets(loader.classBytes(mixin));
        if (plugin != null && declared.stream().noneMatch(target -> plugin.shouldApplyMixin(target, mixin))) {
            return "declined by its plugin";
        }
        return "waiting for " + String.join(", ", declared) + " to load";
    }

    /** The classes a mixin names in its @Mixin annotation. */
    private static List<String> targets(byte[] mixinClass) {
        ClassNode node = new ClassNode();
        new ClassReader(mixinClass).accept(node, ClassReader.SKIP_CODE);
        List<String> targets = new java.util.ArrayList<>();
        for (AnnotationNode annotation : node.invisibleAnnotations == null ? List.<AnnotationNode>of() : node.invisibleAnnotations) {
            if (annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) {
                for (int i = 0; i < annotation.values.size(); i += 2) {
                    if (annotation.values.get(i + 1) instanceof List<?> list) {
                        for (Object value : list) {
                            targets.add(value instanceof Type type ? type.getClassName() : ((String) value).replace('/', '.'));
                        }
                    }
                }
            }
        }
        return targets;
    }
}
