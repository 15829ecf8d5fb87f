// The host launcher's creative inventory: the command that shows each creative tab with the items it holds.
package hostlauncher;

import java.io.PrintStream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

public final class TabCommands {
    private TabCommands() {
    }

    public static void add(HostLauncher launcher) {
        launcher.command("tabs", "tabs   each creative tab with the items it shows, filled as the game fills it", args -> tabs(launcher));
    }

    /** The player opens the creative inventory: each tab runs its generator, then the mods' contents event. */
    private static void tabs(HostLauncher launcher) {
        PrintStream out = launcher.out();
        for (ResourceLocation id : BuiltInRegistries.CREATIVE_MODE_TAB.keySet()) {
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(id);
            ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, id);
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true),
                    output -> launcher.modBus().post(new BuildCreativeModeTabContentsEvent(tab, key, output)));
            out.println("tab " + id + " \"" + tab.getDisplayName().getString() + "\": " + tab.getDisplayItems().size() + " items");
            for (ItemStack stack : tab.getDisplayItems()) {
                out.println("  " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
            }
        }
        out.println(BuiltInRegistries.CREATIVE_MODE_TAB.keySet().size() + " creative tabs");
    }
}
