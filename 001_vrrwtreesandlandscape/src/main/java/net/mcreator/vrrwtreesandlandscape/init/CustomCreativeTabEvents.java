/*
 * Adds the boss spawn egg to the vanilla spawn egg creative tab when that tab's contents are
 * built. The handler runs on the mod event bus and leaves every other tab unchanged.
 */
package net.mcreator.vrrwtreesandlandscape.init;

import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

@EventBusSubscriber(modid = "vrrw_trees_and_landscape", bus = EventBusSubscriber.Bus.MOD)
public class CustomCreativeTabEvents {

    @SubscribeEvent
    public static void addCustomItemsToTabs(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(CustomBlocks.GIANT_CLUB_BOSS_SPAWN_EGG.get());
        }
    }
}
