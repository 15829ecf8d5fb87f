/*
 * Registers five creative-inventory tabs under the "vrrw_trees_and_landscape" namespace and fills
 * each one with a fixed, ordered list of the mod's block items, plus one plain item in the
 * decorations tab. Each tab is built lazily: the registered supplier builds the tab, and its
 * displayItems callback only resolves the block holders later, when the game assembles tab
 * contents after registration has finished. A mod-bus event handler then adds a second group of
 * sapling and tree items to the trees tab. All tabs share the same builder pattern: a translatable
 * title, a vanilla icon, the item list and a search bar.
 */
package net.mcreator.vrrwtreesandlandscape.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Subscribing on the MOD bus is needed because BuildCreativeModeTabContentsEvent is posted there;
 * on the game bus the handler below would never run and the trees tab would show only its five
 * displayItems entries.
 */
@EventBusSubscriber(bus = EventBusSubscriber.Bus.MOD)
public class VrrwTreesAndLandscapeModTabs {
	/**
	 * Holds every tab registration of this class; none of the holders below resolve until this
	 * register has been attached to the mod event bus and the creative tab registry has been
	 * filled.
	 */
	public static final DeferredRegister<CreativeModeTab> REGISTRY = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "vrrw_trees_and_landscape");
	/**
	 * The registry name "vrrw_plants" together with the namespace gives the tab id, and the title
	 * key must have an entry in the language files or the raw key is displayed as the title. The
	 * icon is a supplier so the ItemStack is only created when the tab is drawn.
	 */
	public static final DeferredHolder<CreativeModeTab, CreativeModeTab> VRRW_PLANTS = REGISTRY.register("vrrw_plants",
			() -> CreativeModeTab.builder().title(Component.translatable("item_group.vrrw_trees_and_landscape.vrrw_plants")).icon(() -> new ItemStack(Blocks.ROSE_BUSH))

					.displayItems((parameters, tabData) -> {
						// Items appear in the tab in exactly the order they are accepted here, so
						// reordering these lines reorders the tab. asItem() returns the item form
						// of each block, which exists only if a block item was registered for it.
						tabData.accept(VrrwTreesAndLandscapeModBlocks.GRASS_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.BUSH_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.BUSH_2.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.BUSH_3.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.BUSH_4.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.BUSH_5.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.BUSH_6.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.BUSH_4BIG.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.FERN_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.FERN_2.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.FERN_3.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.SHRUP_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.YELLOWFLOWER.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.LILAFLOWER.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.DANDELION_2.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.NETTLE_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.NETTLE_2.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.FLOWERHILIOPHILA.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.CACTUS_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.AMANITA_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.AMANITA_2.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.AMANITA_3.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.CACTUS_2.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.REDTULIP_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.BROWNMUSHROOM_1.get().asItem());
					}).withSearchBar().build());
	/**
	 * The trees tab receives only dead branches, a stump and a bee nest here; the saplings and
	 * trees are appended by buildTabContentsVanilla, so changing the contents of this tab means
	 * editing both places.
	 */
	public static final DeferredHolder<CreativeModeTab, CreativeModeTab> VRRW_TREES = REGISTRY.register("vrrw_trees",
			() -> CreativeModeTab.builder().title(Component.translatable("item_group.vrrw_trees_and_landscape.vrrw_trees")).icon(() -> new ItemStack(Blocks.OAK_SAPLING))

					.displayItems((parameters, tabData) -> {
						// These get() calls are safe at this point because displayItems runs when
						// tab contents are built, after every block holder has been bound; calling
						// them while the class is being initialised would fail instead.
						tabData.accept(VrrwTreesAndLandscapeModBlocks.DRYBRANCH_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.DRYBRANCH_2.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.DRYBRANCH_3.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.STUMP_2.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.BEENEST_1.get().asItem());
					}).withSearchBar().build());
	/**
	 * The flowers tab uses the vanilla poppy as its icon; its key "vrrw_flowers" must stay unique
	 * within this register or registration fails for a duplicate name.
	 */
	public static final DeferredHolder<CreativeModeTab, CreativeModeTab> VRRW_FLOWERS = REGISTRY.register("vrrw_flowers",
			() -> CreativeModeTab.builder().title(Component.translatable("item_group.vrrw_trees_and_landscape.vrrw_flowers")).icon(() -> new ItemStack(Items.POPPY))

					.displayItems((parameters, tabData) -> {
						tabData.accept(VrrwTreesAndLandscapeModBlocks.ORCHIDEERED.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.OXEYEDAISY_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.SUNFLOWERP_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.SUNFLOWERP_2.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.CORNFLOWER.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.TULIPPINK_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.TULIPLIGHTGRAY_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.TULIPLIGHTORANGE_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.TULIPRED_2.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.TORCHFLOWER_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.ALLIUM_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.LILLYOFVALLEY.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.DANDELION_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.BLUEFLOWER.get().asItem());
					}).withSearchBar().build());
	/**
	 * The nature tab groups the stone-like blocks: rocks, a boulder, dripstone variants, quartz,
	 * amethyst pieces and bricks, and waterfall stones.
	 */
	public static final DeferredHolder<CreativeModeTab, CreativeModeTab> VRRW_NATURE = REGISTRY.register("vrrw_nature",
			() -> CreativeModeTab.builder().title(Component.translatable("item_group.vrrw_trees_and_landscape.vrrw_nature")).icon(() -> new ItemStack(Blocks.GRASS_BLOCK))

					.displayItems((parameters, tabData) -> {
						tabData.accept(VrrwTreesAndLandscapeModBlocks.ROCK_1_T_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.ROCK_1_T_2.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.ROCK_1_T_3.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.BOULDER_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.DRIPSTONE_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.DRIPSTONE_2.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.DRIPSTONE_3.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.DRIPSTONE_4.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.DRIPSTONE_5.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.DRIPSTONEX_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.DRIPSTONEX_2.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.DRIPSTONEX_3.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.QUARTZ_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.AMETHYST_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.AMETHYST_2.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.AMETHYST_3.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.AMETHYST_4.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.AMETHYSTBRICKS.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.WATERFALLSTONE_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.WATERFALLSTONE_2.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.WATERFALLSTONE_3.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.WATERFALLSTONE_4.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.WATERFALLSTONE_5.get().asItem());
					}).withSearchBar().build());
	/**
	 * The decorations tab has the longest list, 43 entries: 42 block items followed by one
	 * standalone item.
	 */
	public static final DeferredHolder<CreativeModeTab, CreativeModeTab> VRRW_DECORATIONS = REGISTRY.register("vrrw_decorations",
			() -> CreativeModeTab.builder().title(Component.translatable("item_group.vrrw_trees_and_landscape.vrrw_decorations")).icon(() -> new ItemStack(Items.PAINTING))

					.displayItems((parameters, tabData) -> {
						tabData.accept(VrrwTreesAndLandscapeModBlocks.SHELL_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.MUSHROOM_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.POLLER_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.AUSTER_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.CHINESECANDLEHOLDER.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.BARREL_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.BARREL_1OPEN.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.SKELLET.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.STEG_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.STRANDHOLZ.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.PUMPKIN_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.PUMPKINSTEM_1STAGE_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.PUMPKINSTEM_1STAGE_2.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.PUMPKINSTEM_1STAGE_3.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.BENCH_1LEFT.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.BENCH_1RIGHT.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.BUDDHA.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.STONEPATH.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.PARKGROUND.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.BASEUP.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.FRUSTUMUP.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.MIDDLEUP.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.TIPUP.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.TIPMERGEUP.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.GRAVELEDGE.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.CRAFTINGTABLE_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.FURNACE_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.WEB_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.WOODTABLE_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.WASCHBECKEN.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.CHAIRWOOD_2.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.PORTAL_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.TROG_1P_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.TROG_1P_2.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.DEADHEAD_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.BOAT_1P_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.BOAT_1P_2.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.BOYE_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.SUGARCANE_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.GRASBLOCK_1.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.GRASBLOCK_2.get().asItem());
						tabData.accept(VrrwTreesAndLandscapeModBlocks.RAILFORWARD.get().asItem());
						// ROCKITEM comes from the items register rather than the blocks register,
						// so its holder already yields an Item and needs no asItem() call.
						tabData.accept(VrrwTreesAndLandscapeModItems.ROCKITEM.get());
					}).withSearchBar().build());

	/**
	 * Called once for every creative tab whose contents are being built, vanilla and modded alike,
	 * so the method must filter for the tab it wants to extend and leave all others untouched.
	 */
	@SubscribeEvent
	public static void buildTabContentsVanilla(BuildCreativeModeTabContentsEvent tabData) {
		// The identity comparison works because the holder returns the single tab instance that
		// was registered; for every other tab the condition is false and nothing is added.
		if (tabData.getTab() == VRRW_TREES.get()) {
			// Each sapling is accepted directly before the tree blocks of the same wood type,
			// giving pairs such as oak sapling, oak tree 1, oak tree 2, then birch sapling, birch
			// tree 1, and so on through acacia; adding a new wood type means keeping this pairing
			// order by hand.
			tabData.accept(CustomBlocks.OAK_SAPLING.get().asItem());
			tabData.accept(CustomBlocks.OAKTREE_1.get().asItem());
			tabData.accept(CustomBlocks.OAKTREE_2.get().asItem());
			tabData.accept(CustomBlocks.BIRCH_SAPLING.get().asItem());
			tabData.accept(CustomBlocks.BIRCH_TREE_1.get().asItem());
			tabData.accept(CustomBlocks.SPRUCE_SAPLING.get().asItem());
			tabData.accept(CustomBlocks.SPRUCE_TREE_1.get().asItem());
			tabData.accept(CustomBlocks.JUNGLE_SAPLING.get().asItem());
			tabData.accept(CustomBlocks.JUNGLE_TREE_1.get().asItem());
			tabData.accept(CustomBlocks.DARK_OAK_SAPLING.get().asItem());
			tabData.accept(CustomBlocks.DARKOAK_TREE_1.get().asItem());
			tabData.accept(CustomBlocks.ACACIA_SAPLING.get().asItem());
			tabData.accept(CustomBlocks.ACACCIA_TREE_1.get().asItem());
		}
	}
}
