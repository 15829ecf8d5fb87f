// Starts Mixin for the host launcher as the game's loader does: bootstraps it on the side the game runs,
// adds the mod's mixin configs, and moves Mixin to its default phase, from which on every class the host's
// class loader defines is woven.
package hostlauncher.mixin;

import java.lang.reflect.Method;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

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

    /** Each mixin config Mixin has taken, the classes its mixins target on this side, and those woven so far. */
    public static List<String> describe() {
        List<String> lines = new java.util.ArrayList<>();
        for (Config config : CONFIGS) {
            lines.add(config.getName() + " (package " + config.getConfig().getMixinPackage() + ")");
            lines.add("  targets: " + String.join(", ", new java.util.TreeSet<>(config.getConfig().getTargets())));
        }
        lines.add("woven so far: " + String.join(", ", HostMixinService.loader().woven()));
        return lines;
    }
}
