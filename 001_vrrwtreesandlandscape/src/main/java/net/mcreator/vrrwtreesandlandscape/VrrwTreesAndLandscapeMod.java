package net.mcreator.vrrwtreesandlandscape;

import net.mcreator.vrrwtreesandlandscape.config.TreeCommonConfig;
import net.mcreator.vrrwtreesandlandscape.init.VrrwTreesAndLandscapeModBlocks;
import net.mcreator.vrrwtreesandlandscape.init.VrrwTreesAndLandscapeModItems;
import net.mcreator.vrrwtreesandlandscape.world.shape.ObjBlockShapes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod("vrrw_trees_and_landscape")
public class VrrwTreesAndLandscapeMod {

	public VrrwTreesAndLandscapeMod(IEventBus modEventBus, ModContainer modContainer) {
		VrrwTreesAndLandscapeModBlocks.REGISTRY.register(modEventBus);
		VrrwTreesAndLandscapeModItems.REGISTRY.register(modEventBus);
		modContainer.registerConfig(ModConfig.Type.COMMON, TreeCommonConfig.SPEC);
		// The OBJ props' shapes are baked once every block is registered.
		modEventBus.addListener(FMLCommonSetupEvent.class, event -> event.enqueueWork(ObjBlockShapes::bakeAll));
	}
}
