/*
 * Maps block ids to high-poly OBJ model specs. Each spec gives the mesh that replaces a block, its
 * render mode and whether it is distance-managed. buildSpecs fills the table once during class
 * initialization, through a chain of add overloads that all end in the six-argument add, and the
 * table is then frozen as an unmodifiable map. After that the class is read-only: get and contains
 * look up one block, specs exposes the whole table, and mayUseLegacyInstancedBatch answers true
 * exactly for blocks the table does not list. Block ids may be in the mod's namespace or in the
 * minecraft namespace, but every model id is resolved in the mod's namespace.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class HighPolyCutoutObjCatalog {
   private static final String MOD_ID = "vrrw_trees_and_landscape";
   /**
    * Built once when the class initializes and wrapped read-only, so no caller can add or remove
    * entries afterwards. The LinkedHashMap underneath keeps the registration order of buildSpecs
    * whenever specs() is iterated.
    */
   private static final Map<ResourceLocation, HighPolyCutoutObjCatalog.Spec> SPECS = Collections.unmodifiableMap(buildSpecs());

   private HighPolyCutoutObjCatalog() {
   }

   /**
    * Several blocks share one model file, which is allowed because only block ids are keys. For
    * example sugarcane_1, both later pumpkin stem stages and vanilla sugar_cane all point at
    * models/item/sugarcane.obj. Registering the same block id twice in the same namespace would
    * replace the earlier spec through put, while the entry keeps its first position in iteration
    * order.
    */
   private static Map<ResourceLocation, HighPolyCutoutObjCatalog.Spec> buildSpecs() {
      Map<ResourceLocation, HighPolyCutoutObjCatalog.Spec> specs = new LinkedHashMap<>();
      add(specs, "flowerhiliophila", "models/item/shrupwhie1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "dandelion_1", "models/item/dandelion1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "dandelion_2", "models/item/dandelion2.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      // The trailing true selects the overload that ignores its flag. stump_2 therefore ends up as
      // Spec(vrrw_trees_and_landscape:stump_2, vrrw_trees_and_landscape:models/item/deadtrunk.obj,
      // CUTOUT, true), exactly as if the flag were left out.
      add(specs, "stump_2", "models/item/deadtrunk.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT, true);
      add(specs, "bush_2", "models/item/bush2.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "bush_4", "models/item/bush4.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "drybranch_1", "models/block/drybranch2.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED, true);
      add(specs, "drybranch_2", "models/block/drybranch4.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED, true);
      add(specs, "drybranch_3", "models/block/drybranch5.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED, true);
      add(specs, "fern_2", "models/item/fern2.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "yellowflower", "models/item/yellowflower1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "bush_5", "models/item/bush5.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "brownmushroom_1", "models/item/brownmushroom1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "fern_1", "models/item/fern1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "shrup_1", "models/item/shrup2.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "shell_1", "models/item/shell1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "redtulip_1", "models/item/tulipred1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "sugarcane_1", "models/item/sugarcane.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "pumpkinstem_1stage_2", "models/item/sugarcane.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "pumpkinstem_1stage_3", "models/item/sugarcane.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "cactus_1", "models/item/cactus1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "cactus_2", "models/item/cactus1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED, true);
      add(specs, "torchflower_1", "models/item/torchflower1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "allium_1", "models/item/allium1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "auster_1", "models/item/auster1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "skellet", "models/item/skallet1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "cornflower", "models/item/cornflower1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "lillyofvalley", "models/item/lillyofvalley1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "sunflowerp_2", "models/item/sunflowerhead.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "pumpkinstem_1stage_1", "models/item/stem1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "orchideered", "models/item/orchidee.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "blueflower", "models/item/flowerblue1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "sunflowerp_1", "models/item/sunflowerbottom.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "tulippink_1", "models/item/teulippink1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "oxeyedaisy_1", "models/item/oxeyedaisy1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "tulipred_2", "models/item/tulipred2.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "mushroom_1", "models/item/brownmushroom1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "deadhead_1", "models/item/headdead.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "tuliplightorange_1", "models/item/tuliporange.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "amanita_1", "models/item/amanita1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "tuliplightgray_1", "models/item/tuliplightgray1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "amanita_3", "models/item/amanita3.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "pumpkin_1", "models/item/pumpkin.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "bush_6", "models/item/bush6.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "bush_1", "models/item/bush1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "bush_3", "models/item/bush3.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "fern_4", "models/item/fern4.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "fern_3", "models/item/fern3.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "amanita_2", "models/item/amanita2.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "nettle_1", "models/item/nettle1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "nettle_2", "models/item/nettle1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "lilaflower", "models/item/flowerlila3.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      add(specs, "grass_1", "models/item/grass1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "grass_2", "models/item/grass2.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "grass_3", "models/item/grass3.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "grass_4", "models/item/grass4.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "grass_5", "models/item/grass5.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "grass_6", "models/item/grass6.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "grass_7", "models/item/grass7.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "grass_8", "models/item/grass8.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "grass_9", "models/item/grass1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      add(specs, "grass_10", "models/item/grass2.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      // Solid rocks and crystals are registered with distanceManaged false, unlike the plant
      // entries above, which all derive true from their cutout modes.
      addSolid(specs, "rock_1_t_1", "models/item/rock1t1.obj");
      addSolid(specs, "rock_1_t_2", "models/item/rock1t2.obj");
      addSolid(specs, "rock_1_t_3", "models/item/rock1t3.mtl.obj");
      addSolid(specs, "boulder_1", "models/item/boulder1.obj");
      addSolid(specs, "quartz_1", "models/item/quartz1.obj");
      addSolid(specs, "amethyst_1", "models/item/amethyst1.obj");
      addSolid(specs, "amethyst_2", "models/item/amethyst2.obj");
      addSolid(specs, "amethyst_3", "models/item/amethyst3.obj");
      addSolid(specs, "amethyst_4", "models/item/amethyst4.obj");
      // These use CUTOUT_MIPPED like many plants above but force distanceManaged to false.
      // Registering them through the three-argument add would give true instead.
      addFullDistanceCutout(specs, "waterfallstone_1", "models/item/cavestone1.obj");
      addFullDistanceCutout(specs, "waterfallstone_2", "models/item/cavestone2.obj");
      addFullDistanceCutout(specs, "waterfallstone_3", "models/item/cavestone3.obj");
      addFullDistanceCutout(specs, "waterfallstone_4", "models/item/cavestone4.obj");
      addFullDistanceCutout(specs, "waterfallstone_5", "models/item/cavestone5.obj");
      addFullDistanceCutout(specs, "dripstone_1", "models/item/drippstonebaseup.obj");
      addFullDistanceCutout(specs, "dripstone_2", "models/item/drippstonebaseup2.obj");
      addFullDistanceCutout(specs, "dripstone_3", "models/item/drippstonebaseup3.obj");
      addFullDistanceCutout(specs, "dripstone_4", "models/item/drippstonebaseup4.obj");
      addFullDistanceCutout(specs, "dripstone_5", "models/item/drippstonebaseup5.obj");
      addFullDistanceCutout(specs, "dripstonex_2", "models/item/dripstonex2.obj");
      // Vanilla blocks are keyed in the minecraft namespace, yet their models still come from this
      // mod. For example, minecraft:poppy maps to
      // vrrw_trees_and_landscape:models/item/cornflower1.obj. A vanilla id and a mod id with the
      // same path, such as cornflower, are two separate keys.
      addVanilla(specs, "dandelion", "models/item/dandelion1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      addVanilla(specs, "poppy", "models/item/cornflower1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      addVanilla(specs, "cornflower", "models/item/flowerblue1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      addVanilla(specs, "allium", "models/item/allium1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED);
      addVanilla(specs, "sugar_cane", "models/item/sugarcane.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      addVanilla(specs, "oxeye_daisy", "models/item/oxeyedaisy1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      addVanilla(specs, "blue_orchid", "models/item/orchidee.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      addVanilla(specs, "white_tulip", "models/item/tuliplightgray1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      addVanilla(specs, "pink_tulip", "models/item/teulippink1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      addVanilla(specs, "orange_tulip", "models/item/tuliporange.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      addVanilla(specs, "red_tulip", "models/item/tulipred2.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      addVanilla(specs, "brown_mushroom", "models/item/brownmushroom1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      addVanilla(specs, "lily_of_the_valley", "models/item/lillyofvalley1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      addVanilla(specs, "torchflower", "models/item/torchflower1.obj", HighPolyCutoutObjCatalog.RenderMode.CUTOUT);
      return specs;
   }

   /**
    * Registers a mod-namespace block whose distanceManaged value is derived from the render mode
    * by the five-argument add.
    */
   private static void add(
      Map<ResourceLocation, HighPolyCutoutObjCatalog.Spec> specs, String blockPath, String modelPath, HighPolyCutoutObjCatalog.RenderMode renderMode
   ) {
      add(specs, "vrrw_trees_and_landscape", blockPath, modelPath, renderMode);
   }

   // The waterlogged flag does not change the resulting spec.
   private static void add(
      Map<ResourceLocation, HighPolyCutoutObjCatalog.Spec> specs,
      String blockPath,
      String modelPath,
      HighPolyCutoutObjCatalog.RenderMode renderMode,
      boolean waterloggedState
   ) {
      add(specs, "vrrw_trees_and_landscape", blockPath, modelPath, renderMode);
   }

   /**
    * Same as the mod-namespace add except that the block id uses the minecraft namespace. Every
    * call in buildSpecs passes a cutout mode, so all vanilla entries come out distance-managed.
    */
   private static void addVanilla(
      Map<ResourceLocation, HighPolyCutoutObjCatalog.Spec> specs, String blockPath, String modelPath, HighPolyCutoutObjCatalog.RenderMode renderMode
   ) {
      add(specs, "minecraft", blockPath, modelPath, renderMode);
   }

   /**
    * Fixes mode SOLID and distanceManaged false. The result matches what add with SOLID would
    * produce, since that path also derives false for SOLID.
    */
   private static void addSolid(Map<ResourceLocation, HighPolyCutoutObjCatalog.Spec> specs, String blockPath, String modelPath) {
      add(specs, "vrrw_trees_and_landscape", blockPath, modelPath, HighPolyCutoutObjCatalog.RenderMode.SOLID, false);
   }

   /**
    * Fixes CUTOUT_MIPPED with distanceManaged false, a combination that the render-mode-derived
    * path cannot produce.
    */
   private static void addFullDistanceCutout(
      Map<ResourceLocation, HighPolyCutoutObjCatalog.Spec> specs, String blockPath, String modelPath
   ) {
      add(specs, "vrrw_trees_and_landscape", blockPath, modelPath, HighPolyCutoutObjCatalog.RenderMode.CUTOUT_MIPPED, false);
   }

   /**
    * Derives distanceManaged from the mode: CUTOUT and CUTOUT_MIPPED give true, and SOLID gives
    * false.
    */
   private static void add(
      Map<ResourceLocation, HighPolyCutoutObjCatalog.Spec> specs,
      String blockNamespace,
      String blockPath,
      String modelPath,
      HighPolyCutoutObjCatalog.RenderMode renderMode
   ) {
      add(specs, blockNamespace, blockPath, modelPath, renderMode, renderMode != HighPolyCutoutObjCatalog.RenderMode.SOLID);
   }

   /**
    * Final step of every registration. Both ids go through ResourceLocation.fromNamespaceAndPath,
    * which throws on characters not allowed in a namespace or path. Because this runs inside
    * static initialization, a bad literal here would stop the class from initializing rather than
    * fail later at lookup time.
    */
   private static void add(
      Map<ResourceLocation, HighPolyCutoutObjCatalog.Spec> specs,
      String blockNamespace,
      String blockPath,
      String modelPath,
      HighPolyCutoutObjCatalog.RenderMode renderMode,
      boolean distanceManaged
   ) {
      ResourceLocation blockId = ResourceLocation.fromNamespaceAndPath(blockNamespace, blockPath);
      ResourceLocation modelId = ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", modelPath);
      specs.put(blockId, new HighPolyCutoutObjCatalog.Spec(blockId, modelId, renderMode, distanceManaged));
   }

   /**
    * Returns null when the block has no entry; contains tells absence apart without fetching the
    * spec.
    */
   public static HighPolyCutoutObjCatalog.Spec get(ResourceLocation blockId) {
      return SPECS.get(blockId);
   }

   public static boolean contains(ResourceLocation blockId) {
      return SPECS.containsKey(blockId);
   }

   /**
    * Hands out the shared unmodifiable map itself, not a copy, so any mutating call on it throws
    * UnsupportedOperationException.
    */
   public static Map<ResourceLocation, HighPolyCutoutObjCatalog.Spec> specs() {
      return SPECS;
   }

   /**
    * Answers false for every cataloged block in either namespace and true for everything else.
    */
   public static boolean mayUseLegacyInstancedBatch(ResourceLocation blockId) {
      return !contains(blockId);
   }

   /**
    * Only SOLID changes derived behaviour in this class: it is the one mode that the five-argument
    * add turns into distanceManaged false.
    */
   public static enum RenderMode {
      SOLID,
      CUTOUT,
      CUTOUT_MIPPED;
   }

   /**
    * blockId repeats the map key, and objModel is always in the mod's namespace. distanceManaged
    * is false for the addSolid and addFullDistanceCutout entries and true for every other entry.
    */
   public record Spec(
           ResourceLocation blockId, ResourceLocation objModel, HighPolyCutoutObjCatalog.RenderMode renderMode, boolean distanceManaged) {
   }
}
