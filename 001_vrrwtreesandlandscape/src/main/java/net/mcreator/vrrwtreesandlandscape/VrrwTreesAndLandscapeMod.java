/*
 * Wires the mod into NeoForge at load time. The constructor attaches the deferred registries to
 * the mod event bus: blocks, items, custom blocks and items, creative tabs, block entities and
 * entities. It then adds listeners for entity attributes, network payloads and common setup. It
 * also registers a common and a client config spec and puts CommonEvents on the game bus.
 * Client-only setup sits in a nested class that is reached only when the physical side is the
 * client, so a dedicated server never runs the config-screen code.
 */
package net.mcreator.vrrwtreesandlandscape;

import net.mcreator.vrrwtreesandlandscape.client.gui.VRRWOptionsScreen;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.config.TreeCommonConfig;
import net.mcreator.vrrwtreesandlandscape.entity.GiantClubBoss;
import net.mcreator.vrrwtreesandlandscape.entity.ModEntities;
import net.mcreator.vrrwtreesandlandscape.init.CustomBlocks;
import net.mcreator.vrrwtreesandlandscape.init.VrrwTreesAndLandscapeModBlockEntities;
import net.mcreator.vrrwtreesandlandscape.init.VrrwTreesAndLandscapeModBlocks;
import net.mcreator.vrrwtreesandlandscape.init.VrrwTreesAndLandscapeModItems;
import net.mcreator.vrrwtreesandlandscape.init.VrrwTreesAndLandscapeModTabs;
import net.mcreator.vrrwtreesandlandscape.network.ModNetwork;
import net.mcreator.vrrwtreesandlandscape.world.shape.ObjBlockShapes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@Mod("vrrw_trees_and_landscape")
public class VrrwTreesAndLandscapeMod {

	/**
	 * Every deferred registry must be attached here, before the bus fires its registration events;
	 * one attached later would miss them.
	 */
	public VrrwTreesAndLandscapeMod(IEventBus modEventBus, ModContainer modContainer) {
		VrrwTreesAndLandscapeModBlocks.REGISTRY.register(modEventBus);
		VrrwTreesAndLandscapeModItems.REGISTRY.register(modEventBus);
		CustomBlocks.BLOCKS.register(modEventBus);
		CustomBlocks.ITEMS.register(modEventBus);
		VrrwTreesAndLandscapeModTabs.REGISTRY.register(modEventBus);
		VrrwTreesAndLandscapeModBlockEntities.REGISTRY.register(modEventBus);
		ModEntities.REGISTRY.register(modEventBus);
		// Supplies the giant club boss's attribute set; a living entity type needs its attributes
		// registered on this event before it can be spawned.
		modEventBus.addListener(EntityAttributeCreationEvent.class,
				event -> event.put(ModEntities.GIANT_CLUB_BOSS.get(), GiantClubBoss.createAttributes().build()));
		// Payload handlers are registered under protocol version "1", which client and server
		// compare when they connect.
		modEventBus.addListener(RegisterPayloadHandlersEvent.class, event -> ModNetwork.register(event.registrar("1")));
		modContainer.registerConfig(ModConfig.Type.COMMON, TreeCommonConfig.SPEC);
		modContainer.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
		// CommonEvents is registered as a class, so only its static listeners go on the game-wide
		// bus, not the mod bus.
		NeoForge.EVENT_BUS.register(CommonEvents.class);
		// The OBJ props' shapes are baked once every block is registered.
		modEventBus.addListener(FMLCommonSetupEvent.class, event -> event.enqueueWork(ObjBlockShapes::bakeAll));
		// Checks the physical side so that ClientPart, and the screen class it names, are touched
		// only on a client.
		if (FMLEnvironment.dist.isClient())
			ClientPart.register(modContainer);
	}

	/** The client's part of the start, loaded on the client only. */
	private static final class ClientPart {
		static void register(ModContainer modContainer) {
			// The mod list's Config button opens the VRRW options.
			modContainer.registerExtensionPoint(IConfigScreenFactory.class, (container, modListScreen) -> new VRRWOptionsScreen(modListScreen));
		}
	}
}
