/*
 * Builds and caches collision layouts for trees. For a wood type, a variant and a mode (OBJ model
 * or procedural Bézier), it bakes collision cells with the matching baker and picks one proxy cell
 * per block layer as the tree's segment hitboxes. From those cells it also derives a root shape,
 * per-segment voxel shapes, a volume prefix profile, a trunk radius profile and a trunk axis. Each
 * baked Template is stored once in a concurrent map keyed by wood, slot and mode, and every public
 * query reads from it. Segment blocks carry a packed collision id giving mode, slot and part,
 * which resolveControllerLoaded decodes to find the controller block. Block reads go through
 * getLoadedBlockState, so lookups can report DEFERRED instead of reading unloaded chunks.
 */
package net.mcreator.vrrwtreesandlandscape.world.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.mcreator.vrrwtreesandlandscape.block.TreeMarkerBlock;
import net.mcreator.vrrwtreesandlandscape.block.TreeSegmentBlock;
import net.mcreator.vrrwtreesandlandscape.config.TreeCommonConfig;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class TreeCollisionLayout {
   public static final int OBJ_PROXY_PARTS = 32;
   public static final int BEZIER_PROXY_PARTS = 24;
   /**
    * Evaluates to 32, the larger of the two per-mode part limits.
    */
   public static final int MAX_PROXY_PARTS = Math.max(32, 24);
   /**
    * Squared horizontal distance, so a candidate proxy cell must have its centre less than 1.5
    * blocks from the previous trunk centre.
    */
   private static final double MAX_TRUNK_DRIFT_SQR = 2.25D;
   /**
    * Block.box takes 1/16-block pixel units, so this box is 0.7 blocks wide on X and Z, centred in
    * the block, and full height.
    */
   private static final VoxelShape SYNTHETIC_TRUNK_SHAPE = Block.box(2.4D, 0.0D, 2.4D, 13.6D, 16.0D, 13.6D);
   // Number of slices per block height used by the baked radius and
   // volume profiles.
   public static final int VOLUME_SLICES_PER_BLOCK = 16;
   // Horizontal distance (blocks) from the trunk axis within which a cell
   // counts as part of the trunk column.
   private static final float TRUNK_RADIUS_LIMIT = 1.2F;
   public static final float CONTROLLER_SCALE = 1.0F;
   // Collision IDs: id 0 means "not a tree hitbox", ids 1..64 are ObjAnim
   // static proxies, and ids 65..256 are Bézier proxies.
   private static final int OBJ_ID_SPAN = 64;
   public static final int MAX_COLLISION_ID = 256;
   /**
    * Baked templates shared by every caller. computeIfAbsent bakes each key at most once, and the
    * arrays inside a Template are the cached instances, which is why the public array accessors
    * return clones.
    */
   private static final ConcurrentMap<TreeCollisionLayout.TemplateKey, TreeCollisionLayout.Template> TEMPLATES = new ConcurrentHashMap();
   /**
    * Cells whose block offset Y is above 3 are ignored when averaging the trunk axis. Layers 0 to
    * 3 and any negative layers are counted.
    */
   private static final int AXIS_SAMPLE_LAYERS = 3;

   private TreeCollisionLayout() {
   }

   /**
    * The part limit caps how many proxy segments a template may hold, and it fixes the stride used
    * by encodeId for that mode.
    */
   private static int partsFor(boolean procedural) {
      return procedural ? BEZIER_PROXY_PARTS : OBJ_PROXY_PARTS;
   }

   /**
    * Procedural templates wrap the variant into 8 slots, so variants 3 and 11 share slot 3 and one
    * baked template. OBJ templates take their slot from the baker's file index.
    */
   private static int slotFor(TreeWoodType woodType, int variantId, boolean procedural) {
      return procedural ? Math.floorMod(variantId, 8) : ObjTreeCollisionBaker.fileIndex(woodType, variantId);
   }

   /**
    * Example for procedural slot 3, part 5: 1 + 64 + 3*24 + 5 = 142. Example for OBJ slot 1, part
    * 2: 1 + 32 + 2 = 35. The leading 1 keeps id 0 free for blocks that are not tree hitboxes.
    */
   private static int encodeId(boolean procedural, int slot, int part) {
      return procedural ? 1 + OBJ_ID_SPAN + slot * BEZIER_PROXY_PARTS + part : 1 + slot * OBJ_PROXY_PARTS + part;
   }

   @Nullable
   private static TreeCollisionLayout.DecodedId decodeId(int id) {
      // Returns null for 0, for negatives and for anything above 256. Example: 142 becomes value
      // 141, which is at least 64, so it is rebased to 77 and decodes to slot 77/24 = 3, part
      // 77%24 = 5.
      if (id > 0 && id <= MAX_COLLISION_ID) {
         int value = id - 1;
         if (value < OBJ_ID_SPAN) {
            // Values 0..63 split into OBJ slot 0 or 1 with a part index of 0..31.
            return new TreeCollisionLayout.DecodedId(false, value / OBJ_PROXY_PARTS, value % OBJ_PROXY_PARTS);
         } else {
            value -= OBJ_ID_SPAN;
            return new TreeCollisionLayout.DecodedId(true, value / BEZIER_PROXY_PARTS, value % BEZIER_PROXY_PARTS);
         }
      } else {
         return null;
      }
   }

   public static float[] trunkAxis(String woodType, int variantId, boolean procedural) {
      TreeWoodType wood = TreeWoodType.fromName(woodType);
      // The clone keeps callers from changing the cached array.
      return template(wood, variantId, procedural).trunkAxis().clone();
   }

   // The baked horizontal trunk radius per 1/16-block slice, derived from
   // the same cell geometry as the volume profile.
   public static float[] trunkRadiusProfile(String woodType, int variantId, boolean procedural) {
      TreeWoodType wood = TreeWoodType.fromName(woodType);
      return template(wood, variantId, procedural).trunkRadius().clone();
   }

   // Baked collider volume between two heights (in blocks), interpolated
   // linearly inside the prefix slices so adjacent ranges add up exactly.
   public static float volumeBetween(String woodType, int variantId, boolean procedural, float fromY, float toY) {
      TreeWoodType wood = TreeWoodType.fromName(woodType);
      float[] prefix = template(wood, variantId, procedural).volumePrefix();
      // A profile with no slices has nothing to interpolate.
      if (prefix.length < 2) {
         return 0.0F;
      }
      // The bounds are swapped into order, so a reversed range gives the same volume. The result
      // is clamped so it is never negative.
      float lo = Math.min(fromY, toY);
      float hi = Math.max(fromY, toY);
      return Math.max(0.0F, sampleVolume(prefix, hi) - sampleVolume(prefix, lo));
   }

   private static float sampleVolume(float[] prefix, float y) {
      // Converts blocks to slice units. Example: y = 0.53 gives 8.48 slices, i = 8, t = 0.48, and
      // the result is prefix[8] + 0.48 * (prefix[9] - prefix[8]). Heights at or below 0 give 0.
      // Heights at or above the top give the full total.
      float slices = y * 16.0F;
      if (slices <= 0.0F) {
         return 0.0F;
      } else {
         int last = prefix.length - 1;
         if (slices >= (float) last) {
            return prefix[last];
         } else {
            int i = (int) slices;
            float t = slices - (float) i;
            return prefix[i] + (prefix[i + 1] - prefix[i]) * t;
         }
      }
   }

   @Nullable
   public static String objModelPath(String woodType, int variantId, boolean procedural) {
      if (procedural) {
         return null;
      } else {
         TreeWoodType wood = TreeWoodType.fromName(woodType);
         return "vrrw_trees_and_landscape:models/block/" + ObjTreeCollisionBaker.fileName(wood, variantId) + ".obj";
      }
   }

   public static float totalVolume(String woodType, int variantId, boolean procedural) {
      TreeWoodType wood = TreeWoodType.fromName(woodType);
      float[] prefix = template(wood, variantId, procedural).volumePrefix();
      // The last prefix entry is the sum of every slice, which is the whole baked volume.
      return prefix.length == 0 ? 0.0F : prefix[prefix.length - 1];
   }

   public static List<TreeCollisionLayout.Segment> create(String woodType, int variantId) {
      // Uses the server's default collision mode.
      boolean defaultProcedural = TreeCommonConfig.serverDefaultMode() == 1;
      return create(woodType, variantId, defaultProcedural);
   }

   public static List<TreeCollisionLayout.Segment> create(String woodType, int variantId, boolean procedural) {
      TreeWoodType wood = TreeWoodType.fromName(woodType);
      // The returned list is the cached immutable copy, and its index equals the part number
      // packed in each segment's collision id.
      return template(wood, variantId, procedural).segments();
   }

   /**
    * Only controllers with the schema flag can be procedural. Without it the OBJ template for the
    * wood and variant is used, and the wood defaults to OAK when the state has no wood property.
    */
   public static List<TreeCollisionLayout.Segment> controllerSegments(BlockState controllerState) {
      if (!(controllerState.getBlock() instanceof TreeMarkerBlock)) {
         return List.of();
      } else {
         TreeWoodType wood = controllerWood(controllerState);
         int variantId = controllerState.getValue(TreeMarkerBlock.VARIANT);
         boolean procedural = isSchemaState(controllerState) && controllerState.getValue(TreeMarkerBlock.PROCEDURAL);
         return template(wood, variantId, procedural).segments();
      }
   }

   /**
    * Returns an empty list for a null level or position, or when the controller's chunk is not
    * loaded, so callers never force a chunk load.
    */
   public static List<TreeCollisionLayout.Segment> segmentsForController(BlockGetter level, @Nullable BlockPos controllerPos) {
      if (level != null && controllerPos != null) {
         BlockState state = getLoadedBlockState(level, controllerPos);
         return state == null ? List.of() : controllerSegments(state);
      } else {
         return List.of();
      }
   }

   @Nullable
   public static BlockPos findController(BlockGetter level, BlockPos start) {
      // A DEFERRED result returns null here even when it carries a position. Callers that must
      // tell "not yet known" from "not a tree" should call resolveControllerLoaded.
      TreeCollisionLayout.ControllerResolution resolution = resolveControllerLoaded(level, start);
      return resolution.found() ? resolution.controllerPos() : null;
   }

   /**
    * DEFERRED means the answer cannot be settled yet: a chunk is unloaded, a controller lacks the
    * schema flag, or a segment's id no longer fits its template. INVALID means the block or
    * controller plainly does not form a tree with this start position.
    */
   public static TreeCollisionLayout.ControllerResolution resolveControllerLoaded(@Nullable BlockGetter level, @Nullable BlockPos start) {
      if (level != null && start != null) {
         BlockState startState = getLoadedBlockState(level, start);
         if (startState == null) {
            return new TreeCollisionLayout.ControllerResolution(net.mcreator.vrrwtreesandlandscape.world.tree.TreeCollisionLayout.ControllerResolutionStatus.DEFERRED, null);
         } else if (startState.getBlock() instanceof TreeMarkerBlock) {
            // A controller queried directly resolves to itself. It counts as FOUND only when it
            // has the schema flag.
            return new TreeCollisionLayout.ControllerResolution(isSchemaState(startState) ? net.mcreator.vrrwtreesandlandscape.world.tree.TreeCollisionLayout.ControllerResolutionStatus.FOUND : net.mcreator.vrrwtreesandlandscape.world.tree.TreeCollisionLayout.ControllerResolutionStatus.DEFERRED, start.immutable());
         } else if (!(startState.getBlock() instanceof TreeSegmentBlock segment)) {
            return new TreeCollisionLayout.ControllerResolution(net.mcreator.vrrwtreesandlandscape.world.tree.TreeCollisionLayout.ControllerResolutionStatus.INVALID, null);
         } else {
            // A segment state without the id property is treated as id 0, and decodeId rejects it.
            int collisionId = startState.hasProperty(TreeSegmentBlock.COLLISION_ID) ? startState.getValue(TreeSegmentBlock.COLLISION_ID) : 0;
            TreeCollisionLayout.DecodedId decoded = decodeId(collisionId);
            if (decoded == null) {
               return new TreeCollisionLayout.ControllerResolution(net.mcreator.vrrwtreesandlandscape.world.tree.TreeCollisionLayout.ControllerResolutionStatus.DEFERRED, null);
            } else {
               TreeWoodType wood = segment.woodType();
               // The decoded slot is passed where a variant is expected. For procedural ids it
               // maps back to the same slot, because floorMod(slot, 8) keeps 0..7 unchanged.
               TreeCollisionLayout.Template collision = template(wood, decoded.slot(), decoded.procedural());
               // The baked template can hold fewer parts than the id range allows. A part index
               // past its end is left unresolved instead of failing.
               if (decoded.part() >= collision.segments().size()) {
                  return new TreeCollisionLayout.ControllerResolution(net.mcreator.vrrwtreesandlandscape.world.tree.TreeCollisionLayout.ControllerResolutionStatus.DEFERRED, null);
               } else {
                  TreeCollisionLayout.Segment expected = collision.segments().get(decoded.part());
                  // The stored id must match the id baked for that part, or the offset below would
                  // point at the wrong controller.
                  if (expected.collisionId() != collisionId) {
                     return new TreeCollisionLayout.ControllerResolution(net.mcreator.vrrwtreesandlandscape.world.tree.TreeCollisionLayout.ControllerResolutionStatus.DEFERRED, null);
                  } else {
                     // Segment offsets are relative to the controller, so subtracting the offset
                     // walks back from this segment to its controller.
                     BlockPos controllerPos = start.subtract(expected.offset());
                     BlockState controllerState = getLoadedBlockState(level, controllerPos);
                     if (controllerState == null) {
                        return new TreeCollisionLayout.ControllerResolution(net.mcreator.vrrwtreesandlandscape.world.tree.TreeCollisionLayout.ControllerResolutionStatus.DEFERRED, controllerPos.immutable());
                     } else if (controllerState.getBlock() instanceof TreeMarkerBlock && !isSchemaState(controllerState)) {
                        return new TreeCollisionLayout.ControllerResolution(net.mcreator.vrrwtreesandlandscape.world.tree.TreeCollisionLayout.ControllerResolutionStatus.DEFERRED, controllerPos.immutable());
                     } else {
                        // A controller matches when its wood, slot and mode agree with the decoded
                        // id. A block with the fixed registry namespace and path checked by
                        // isObjanimChopController is also accepted, whatever its wood or slot.
                        return matchesController(controllerState, wood, decoded.slot(), decoded.procedural()) || isObjanimChopController(controllerState) ? new TreeCollisionLayout.ControllerResolution(net.mcreator.vrrwtreesandlandscape.world.tree.TreeCollisionLayout.ControllerResolutionStatus.FOUND, controllerPos.immutable()) : new TreeCollisionLayout.ControllerResolution(net.mcreator.vrrwtreesandlandscape.world.tree.TreeCollisionLayout.ControllerResolutionStatus.INVALID, controllerPos.immutable());
                     }
                  }
               }
            }
         }
      } else {
         return new TreeCollisionLayout.ControllerResolution(net.mcreator.vrrwtreesandlandscape.world.tree.TreeCollisionLayout.ControllerResolutionStatus.INVALID, null);
      }
   }

   /**
    * Returns null when the level or position is null, or when the position's chunk is not loaded.
    */
   @Nullable
   public static BlockState getLoadedBlockState(BlockGetter level, @Nullable BlockPos pos) {
      if (level != null && pos != null) {
         if (level instanceof Level regionLevel) {
            // The shift by 4 turns block coordinates into chunk coordinates. getChunkNow returns
            // null for an unloaded chunk rather than loading it.
            LevelChunk chunk = regionLevel.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            return chunk != null ? chunk.getBlockState(pos) : null;
         } else {
            // Other BlockGetters, such as world-generation regions, are read directly without a
            // load check.
            return level.getBlockState(pos);
         }
      } else {
         return null;
      }
   }

   /**
    * True only when the controller's chunk and every segment's chunk are loaded. A controller
    * whose template has no segments only needs its own chunk.
    */
   public static boolean isControllerFootprintLoaded(BlockGetter level, @Nullable BlockPos controllerPos, @Nullable BlockState controllerState) {
      if (level != null && controllerPos != null && controllerState != null && controllerState.getBlock() instanceof TreeMarkerBlock) {
         if (getLoadedBlockState(level, controllerPos) == null) {
            return false;
         } else {
            List<TreeCollisionLayout.Segment> segments = controllerSegments(controllerState);

            for (TreeCollisionLayout.Segment segment : segments) {
               if (getLoadedBlockState(level, controllerPos.offset(segment.offset())) == null) {
                  return false;
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }

   public static VoxelShape rootShape(BlockState controllerState) {
      // A controller that is not a marker, or that lacks the schema flag, has no root hitbox and
      // gets an empty shape.
      return controllerState.getBlock() instanceof TreeMarkerBlock && isSchemaState(controllerState)
         ? template(
            controllerWood(controllerState), controllerState.getValue(TreeMarkerBlock.VARIANT), controllerState.getValue(TreeMarkerBlock.PROCEDURAL)
         )
            .rootShape()
         : Shapes.empty();
   }

   /**
    * The wood comes from the segment block itself. An id that fails to decode, or a part past the
    * template's shape list, gives an empty shape.
    */
   public static VoxelShape segmentShape(TreeWoodType woodType, int collisionId) {
      TreeCollisionLayout.DecodedId decoded = decodeId(collisionId);
      if (decoded == null) {
         return Shapes.empty();
      } else {
         List<VoxelShape> shapes = template(woodType, decoded.slot(), decoded.procedural()).segmentShapes();
         return decoded.part() < shapes.size() ? shapes.get(decoded.part()) : Shapes.empty();
      }
   }

   /**
    * A block belongs to a segment only if it is a segment block of the same wood whose stored id
    * equals that segment's exact collision id. This rejects leftover blocks from another tree or
    * template.
    */
   public static boolean isOwnedSegment(BlockState state, TreeWoodType woodType, TreeCollisionLayout.Segment segment) {
      return state != null
         && state.getBlock() instanceof TreeSegmentBlock block
         && block.woodType() == woodType
         && state.hasProperty(TreeSegmentBlock.COLLISION_ID)
         && state.getValue(TreeSegmentBlock.COLLISION_ID) == segment.collisionId();
   }

   public static TreeWoodType controllerWood(BlockState controllerState) {
      return controllerState.hasProperty(TreeMarkerBlock.WOOD_TYPE)
         ? controllerState.getValue(TreeMarkerBlock.WOOD_TYPE)
         : TreeWoodType.OAK;
   }

   public static boolean controllerProcedural(BlockState controllerState) {
      return isSchemaState(controllerState) && controllerState.getValue(TreeMarkerBlock.PROCEDURAL);
   }

   public static boolean isSchemaState(BlockState controllerState) {
      // Both parts are needed: a state without the property counts as not schema instead of
      // throwing from getValue.
      return controllerState.hasProperty(TreeMarkerBlock.COLLISION_SCHEMA) && controllerState.getValue(TreeMarkerBlock.COLLISION_SCHEMA);
   }

   /**
    * Only marker controllers with the schema flag can match. The controller's variant is reduced
    * to a slot before comparison, so any variant sharing the decoded slot is accepted.
    */
   private static boolean matchesController(BlockState state, TreeWoodType wood, int slot, boolean procedural) {
      return state.getBlock() instanceof TreeMarkerBlock && isSchemaState(state)
         ? controllerWood(state) == wood
            && slotFor(wood, state.getValue(TreeMarkerBlock.VARIANT), procedural) == slot
            && state.getValue(TreeMarkerBlock.PROCEDURAL) == procedural
         : false;
   }

   private static boolean isObjanimChopController(BlockState state) {
      // The check compares the block's registry key against one fixed namespace and path.
      ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
      return "objanim".equals(key.getNamespace()) && "axe_chopped_block".equals(key.getPath());
   }

   private static TreeCollisionLayout.Template template(TreeWoodType woodType, int requestedVariant, boolean procedural) {
      // The key stores the slot, not the requested variant, so every variant that maps to the same
      // slot shares one cached template.
      TreeCollisionLayout.TemplateKey key = new TreeCollisionLayout.TemplateKey(
         woodType, slotFor(woodType, requestedVariant, procedural), procedural
      );
      // The bake runs inside computeIfAbsent, so concurrent callers asking for the same key
      // receive the same Template.
      return TEMPLATES.computeIfAbsent(key, TreeCollisionLayout::bakeTemplate);
   }

   private static TreeCollisionLayout.Template bakeTemplate(TreeCollisionLayout.TemplateKey key) {
      // Bakes the raw cells, picks the root cell at the origin (or a default
      // one), then keeps at most one proxy cell per block layer above it.
      List<TreeCollisionGeometry.Cell> source = key.procedural()
         ? BezierTreeCollisionBaker.bake(key.woodType(), key.variantId())
         : ObjTreeCollisionBaker.bake(key.woodType(), key.variantId());
      // An empty bake falls back to the synthetic straight trunk, so every key still yields a
      // usable template.
      if (source.isEmpty()) {
         return fallback(key);
      } else {
         TreeCollisionGeometry.Cell root = null;
         for (TreeCollisionGeometry.Cell cell : source) {
            if (cell.offset().equals(BlockPos.ZERO)) {
               root = cell;
               break;
            }
         }

         if (root == null) {
            // The default root box spans 0.15 to 0.85 on X and Z and has all-zero occupancy. It
            // therefore becomes the hull box Block.box(2, 0, 2, 14, 16, 14), and it centres the
            // trunk axis at 0.5, 0.5. It is not added to source, so it adds nothing to the volume
            // profile.
            root = new TreeCollisionGeometry.Cell(BlockPos.ZERO, Direction.Axis.Y, 0.15F, 0.0F, 0.15F, 0.85F, 1.0F, 0.85F, 1, new long[8]);
         }

         List<TreeCollisionGeometry.Cell> cells = selectProxyCells(source, root, partsFor(key.procedural()));
         List<TreeCollisionLayout.Segment> segments = new ArrayList<>(cells.size());
         List<VoxelShape> shapes = new ArrayList<>(cells.size());

         for (int part = 0; part < cells.size(); part++) {
            TreeCollisionGeometry.Cell cell = cells.get(part);
            // key.variantId() already holds the slot, and part is the cell's position in the
            // selection list. That keeps the encoded part equal to the segment's index, which
            // resolveControllerLoaded depends on.
            int id = encodeId(key.procedural(), key.variantId(), part);
            segments.add(new TreeCollisionLayout.Segment(cell.offset(), cell.axis(), id));
            shapes.add(toShape(cell));
         }

         // The volume and axis profiles use every baked cell, not just the selected proxies. The
         // radius profile is measured around the root cell's centre.
         return new TreeCollisionLayout.Template(
            toShape(root), List.copyOf(segments), List.copyOf(shapes), bakeVolumeProfile(source), bakeTrunkRadius(source, root), bakeTrunkAxis(source)
         );
      }
   }

   // Occupancy-weighted horizontal centroid of the cells in block layers
   // up to AXIS_SAMPLE_LAYERS.
   private static float[] bakeTrunkAxis(List<TreeCollisionGeometry.Cell> source) {
      double sx = 0.0;
      double sz = 0.0;
      double weight = 0.0;
      for (TreeCollisionGeometry.Cell cell : source) {
         // Negative layers pass this test and are included.
         if (cell.offset().getY() > AXIS_SAMPLE_LAYERS) {
            continue;
         }

         int occupied = 0;
         for (long word : cell.occupancy()) {
            occupied += Long.bitCount(word);
         }

         // Cells with no occupied sub-voxels would add weight 0, so they are skipped to keep them
         // out of the average.
         if (occupied == 0) {
            continue;
         }

         // Cell bounds are fractions of a block, so the centre is the block offset plus the middle
         // of the box. Example: offset X 1 with bounds 0.25 to 0.75 gives 1.5.
         float cx = cell.offset().getX() + (cell.minX() + cell.maxX()) * 0.5F;
         float cz = cell.offset().getZ() + (cell.minZ() + cell.maxZ()) * 0.5F;
         sx += cx * occupied;
         sz += cz * occupied;
         weight += occupied;
      }

      if (weight <= 0.0) {
         // With no weighted cells the axis sits on the block centre.
         return new float[] {0.0F, 0.0F};
      }

      // Shift from the block's corner origin to its center.
      return new float[] { (float) (sx / weight) - 0.5F, (float) (sz / weight) - 0.5F };
   }

   // One entry per 1/16-block slice: the horizontal reach (blocks) of the
   // widest cell near the trunk axis that overlaps that slice.
   private static float[] bakeTrunkRadius(List<TreeCollisionGeometry.Cell> cells, TreeCollisionGeometry.Cell root) {
      // Offsets below zero leave maxY at 0, so the profile always covers at least one block, which
      // is 16 slices.
      int maxY = 0;
      for (TreeCollisionGeometry.Cell cell : cells) {
         maxY = Math.max(maxY, cell.offset().getY());
      }

      int slices = (maxY + 1) * VOLUME_SLICES_PER_BLOCK;
      float[] radius = new float[slices];
      // The root cell's centre is the reference point for the trunk column.
      float axisX = root.offset().getX() + (root.minX() + root.maxX()) * 0.5F;
      float axisZ = root.offset().getZ() + (root.minZ() + root.maxZ()) * 0.5F;
      float columnRadiusSqr = 1.2F * 1.2F;
      for (TreeCollisionGeometry.Cell cell : cells) {
         float cx = cell.offset().getX() + (cell.minX() + cell.maxX()) * 0.5F;
         float cz = cell.offset().getZ() + (cell.minZ() + cell.maxZ()) * 0.5F;
         float dx = cx - axisX;
         float dz = cz - axisZ;
         if (dx * dx + dz * dz > columnRadiusSqr) {
            continue;
         }

         // Reach measures from the axis to the far side of the cell, using the larger axis offset
         // plus half the wider side. Example: a cell 0.3 off on X and 0.5 wide gives 0.3 + 0.25 =
         // 0.55.
         float half = 0.5F * Math.max(cell.maxX() - cell.minX(), cell.maxZ() - cell.minZ());
         float reach = Math.max(Math.abs(dx), Math.abs(dz)) + half;
         // Only the slices covered by the cell's own vertical span.
         float worldMin = cell.offset().getY() + cell.minY();
         float worldMax = cell.offset().getY() + cell.maxY();
         // Example: offset Y 2 with bounds 0.25 to 1.0 covers slices floor(36) = 36 through
         // ceil(48) - 1 = 47. Both ends are clamped into the array.
         int firstSlice = Math.max(0, (int) Math.floor(worldMin * VOLUME_SLICES_PER_BLOCK));
         int lastSlice = Math.min(slices - 1, (int) Math.ceil(worldMax * VOLUME_SLICES_PER_BLOCK) - 1);
         for (int slice = firstSlice; slice <= lastSlice; slice++) {
            // Overlapping cells keep the largest reach per slice.
            if (reach > radius[slice]) {
               radius[slice] = reach;
            }
         }
      }

      // An empty slice takes the narrower of its two neighbours.
      for (int slice = 1; slice < slices - 1; slice++) {
         // The right neighbour has not been filled yet, so only a gap one slice wide receives a
         // non-zero value. In a longer run the first slice takes min(x, 0) = 0 and stays empty,
         // and the first and last slices are never filled.
         if (radius[slice] <= 0.0F) {
            radius[slice] = Math.min(radius[slice - 1], radius[slice + 1]);
         }
      }

      return radius;
   }

   // Prefix sums of the cells' volume per 1/16-block slice;
   // prefix[i] is the volume below height i/16.
   private static float[] bakeVolumeProfile(List<TreeCollisionGeometry.Cell> cells) {
      // As in bakeTrunkRadius, negative offsets do not lower the profile range, and the minimum is
      // 16 slices.
      int maxY = 0;
      for (TreeCollisionGeometry.Cell cell : cells) {
         maxY = Math.max(maxY, cell.offset().getY());
      }

      int slices = (maxY + 1) * VOLUME_SLICES_PER_BLOCK;
      float[] area = new float[slices];
      float slice = 1.0F / VOLUME_SLICES_PER_BLOCK;
      for (TreeCollisionGeometry.Cell cell : cells) {
         float height = cell.maxY() - cell.minY();
         // Flat or empty boxes are skipped, so they add no volume.
         if (height <= 0.0F) {
            continue;
         }

         // The footprint is the cell's bounding box, not its occupied sub-voxels, so a partly
         // filled cell counts at full box area.
         float footprint = (cell.maxX() - cell.minX()) * (cell.maxZ() - cell.minZ());
         if (footprint <= 0.0F) {
            continue;
         }

         // Distribute the cell's volume over the slices by fractional overlap.
         float cellMinY = cell.offset().getY() + cell.minY();
         float cellMaxY = cell.offset().getY() + cell.maxY();
         int firstSlice = Math.max(0, (int) Math.floor(cellMinY * VOLUME_SLICES_PER_BLOCK));
         int lastSlice = Math.min(slices - 1, (int) Math.ceil(cellMaxY * VOLUME_SLICES_PER_BLOCK) - 1);
         // density * (overlap / slice) reduces to footprint * overlap. Example: a 0.5 by 0.5 cell
         // spanning heights 0 to 0.5 adds 0.25/16 = 0.015625 to each of slices 0..7, for a total
         // of 0.125.
         float density = footprint * slice;
         for (int i = firstSlice; i <= lastSlice; i++) {
            float sliceMin = i * slice;
            float overlap = Math.min(cellMaxY, sliceMin + slice) - Math.max(cellMinY, sliceMin);
            if (overlap > 0.0F) {
               area[i] += density * (overlap / slice);
            }
         }
      }

      // prefix[0] is 0 and the array has one more entry than there are slices, which lets
      // sampleVolume interpolate inside the top slice.
      float[] prefix = new float[slices + 1];
      for (int i = 0; i < slices; i++) {
         prefix[i + 1] = prefix[i] + area[i];
      }

      return prefix;
   }

   private static List<TreeCollisionGeometry.Cell> selectProxyCells(
      List<TreeCollisionGeometry.Cell> source, TreeCollisionGeometry.Cell root, int limit
   ) {
      Map<Integer, List<TreeCollisionGeometry.Cell>> byLayer = new HashMap<>();
      int maxY = 0;

      for (TreeCollisionGeometry.Cell cell : source) {
         // The origin cell is the root and gets no segment. Cells below ground are never chosen as
         // proxies.
         if (!cell.offset().equals(BlockPos.ZERO) && cell.offset().getY() >= 0) {
            byLayer.computeIfAbsent(cell.offset().getY(), ignored -> new ArrayList<>()).add(cell);
            maxY = Math.max(maxY, cell.offset().getY());
         }
      }

      List<TreeCollisionGeometry.Cell> selected = new ArrayList<>();
      float desiredX = root.offset().getX() + (root.minX() + root.maxX()) * 0.5F;
      float desiredZ = root.offset().getZ() + (root.minZ() + root.maxZ()) * 0.5F;

      // Only one proxy is kept per layer, so a template never has more segments than it has
      // non-empty layers at or above 0, nor more than the limit.
      for (int y = 0; y <= maxY && selected.size() < limit; y++) {
         List<TreeCollisionGeometry.Cell> layer = byLayer.get(y);
         if (layer != null) {
            TreeCollisionGeometry.Cell best = null;
            // The score must be greater than 0, so cells with no occupied sub-voxels are never
            // chosen. Among equal scores the first cell in source order wins.
            double bestScore = 0.0;

            for (TreeCollisionGeometry.Cell cell : layer) {
               double drift = horizontalDriftSqr(cell, desiredX, desiredZ);
               if (!(drift >= MAX_TRUNK_DRIFT_SQR)) {
                  // Fuller cells near the current trunk line are preferred. Example: 64 occupied
                  // sub-voxels at drift 1.0 scores 32, which loses to 40 sub-voxels at drift 0,
                  // which scores 40.
                  double score = occupiedSubVoxels(cell) / (1.0 + drift);
                  if (score > bestScore) {
                     bestScore = score;
                     best = cell;
                  }
               }
            }

            if (best != null) {
               selected.add(best);
               // The target follows the chosen cell, so a leaning trunk is tracked layer by layer.
               // Layers with no candidate are skipped and leave the target unchanged.
               desiredX = best.offset().getX() + (best.minX() + best.maxX()) * 0.5F;
               desiredZ = best.offset().getZ() + (best.minZ() + best.maxZ()) * 0.5F;
            }
         }
      }

      return selected;
   }

   private static double horizontalDriftSqr(TreeCollisionGeometry.Cell cell, float desiredX, float desiredZ) {
      // The squared distance is compared against the squared drift limit, which avoids a square
      // root.
      double x = cell.offset().getX() + (cell.minX() + cell.maxX()) * 0.5F;
      double z = cell.offset().getZ() + (cell.minZ() + cell.maxZ()) * 0.5F;
      double dx = x - desiredX;
      double dz = z - desiredZ;
      return dx * dx + dz * dz;
   }

   private static int occupiedSubVoxels(TreeCollisionGeometry.Cell cell) {
      int count = 0;

      // Each set bit in the occupancy words is one occupied 1/8-block sub-voxel.
      for (long word : cell.occupancy()) {
         count += Long.bitCount(word);
      }

      return count;
   }

   private static VoxelShape toShape(TreeCollisionGeometry.Cell cell) {
      // Merge contiguous occupied 1/8-block sub-voxels into boxes.
      int sub = 8;
      boolean[] occupied = new boolean[sub * sub * sub];
      boolean any = false;

      for (int y = 0; y < sub; y++) {
         for (int z = 0; z < sub; z++) {
            for (int x = 0; x < sub; x++) {
               if (cell.occupied(x, y, z)) {
                  // The flat index orders y, then z, then x, and rowFilled and slabFilled read the
                  // same layout.
                  occupied[(y * sub + z) * sub + x] = true;
                  any = true;
               }
            }
         }
      }

      if (!any) {
         // With no occupancy data, the cell's bounding box is used instead.
         return hullShape(cell);
      } else {
         VoxelShape out = Shapes.empty();
         double scale = 1.0 / sub;

         for (int sy = 0; sy < sub; sy++) {
            for (int sz = 0; sz < sub; sz++) {
               for (int sx = 0; sx < sub; sx++) {
                  if (occupied[(sy * sub + sz) * sub + sx]) {
                     // Greedy merging grows the box from the first occupied sub-voxel: first along
                     // x, then across full rows in z, then across full slabs in y. A fully
                     // occupied cell becomes one 0-to-1 box.
                     int ex = sx;

                     while (ex + 1 < sub && occupied[(sy * sub + sz) * sub + ex + 1]) {
                        ex++;
                     }

                     int ez = sz;

                     while (ez + 1 < sub && rowFilled(occupied, sub, sx, ex, sy, ez + 1)) {
                        ez++;
                     }

                     int ey = sy;

                     while (ey + 1 < sub && slabFilled(occupied, sub, sx, ex, ey + 1, sz, ez)) {
                        ey++;
                     }

                     // Clearing the merged sub-voxels stops them from starting or joining another
                     // box, so each sub-voxel lands in exactly one box.
                     for (int py = sy; py <= ey; py++) {
                        for (int pz = sz; pz <= ez; pz++) {
                           for (int px = sx; px <= ex; px++) {
                              occupied[(py * sub + pz) * sub + px] = false;
                           }
                        }
                     }

                     out = Shapes.or(
                        out,
                        Shapes.box(sx * scale, sy * scale, sz * scale, (ex + 1) * scale, (ey + 1) * scale, (ez + 1) * scale)
                     );
                  }
               }
            }
         }

         return out.optimize();
      }
   }

   private static boolean rowFilled(boolean[] occupied, int sub, int fromX, int toX, int y, int z) {
      for (int x = fromX; x <= toX; x++) {
         if (!occupied[(y * sub + z) * sub + x]) {
            return false;
         }
      }

      return true;
   }

   private static boolean slabFilled(boolean[] occupied, int sub, int fromX, int toX, int y, int fromZ, int toZ) {
      for (int z = fromZ; z <= toZ; z++) {
         if (!rowFilled(occupied, sub, fromX, toX, y, z)) {
            return false;
         }
      }

      return true;
   }

   private static VoxelShape hullShape(TreeCollisionGeometry.Cell cell) {
      // Bounds are snapped outward to 1/16 pixels. Minimums are clamped to 0..15 and maximums to
      // 1..16.
      int minX = quantizeMin(cell.minX());
      int minY = quantizeMin(cell.minY());
      int minZ = quantizeMin(cell.minZ());
      int maxX = quantizeMax(cell.maxX());
      int maxY = quantizeMax(cell.maxY());
      int maxZ = quantizeMax(cell.maxZ());
      // A zero-width axis is widened to at least one pixel, so the box is never empty.
      if (maxX <= minX) {
         maxX = Math.min(16, minX + 1);
      }

      if (maxY <= minY) {
         maxY = Math.min(16, minY + 1);
      }

      if (maxZ <= minZ) {
         maxZ = Math.min(16, minZ + 1);
      }

      return Block.box(minX, minY, minZ, maxX, maxY, maxZ);
   }

   private static int quantizeMin(float value) {
      return Math.max(0, Math.min(15, (int)Math.floor(value * 16.0F)));
   }

   private static int quantizeMax(float value) {
      return Math.max(1, Math.min(16, (int)Math.ceil(value * 16.0F)));
   }

   /**
    * The cell used for the root and each segment is 0.7 blocks wide, and it is identical for every
    * wood type.
    */
   private static TreeCollisionLayout.Template fallback(TreeCollisionLayout.TemplateKey key) {
      // Straight synthetic trunk, used when the baker returns no cells.
      int height = switch (key.woodType()) {
         case BIRCH, MANGROVE -> 7;
         case SPRUCE -> 9;
         case JUNGLE -> 11;
         default -> 6;
      };
      VoxelShape shape = SYNTHETIC_TRUNK_SHAPE;
      List<TreeCollisionLayout.Segment> segments = new ArrayList<>();
      List<VoxelShape> shapes = new ArrayList<>();
      int limit = partsFor(key.procedural());

      // Segments fill layers 1 through height - 1, with the root occupying layer 0. A height of 6
      // gives 5 segments, well under either part limit.
      for (int y = 1; y < height && segments.size() < limit; y++) {
         int id = encodeId(key.procedural(), key.variantId(), segments.size());
         segments.add(new TreeCollisionLayout.Segment(new BlockPos(0, y, 0), Direction.Axis.Y, id));
         shapes.add(shape);
      }

      int slices = height * VOLUME_SLICES_PER_BLOCK;
      // Synthetic trunk footprint area per 1/16-block slice.
      float perSlice = 0.030624999F;
      float[] prefix = new float[slices + 1];
      for (int i = 0; i < slices; i++) {
         prefix[i + 1] = prefix[i] + perSlice;
      }

      float[] radius = new float[slices];
      // 0.35 is half the 0.7-block synthetic width.
      Arrays.fill(radius, 0.35F);
      return new TreeCollisionLayout.Template(shape, List.copyOf(segments), List.copyOf(shapes), prefix, radius, new float[] { 0.0F, 0.0F });
   }

   /**
    * Carries a status together with the controller position when one was computed. The position
    * may also be present for DEFERRED and INVALID results.
    */
   public record ControllerResolution(TreeCollisionLayout.ControllerResolutionStatus status, @Nullable BlockPos controllerPos) {
      public boolean found() {
         return this.status == TreeCollisionLayout.ControllerResolutionStatus.FOUND;
      }

      @Nullable
      public BlockPos controllerPos() {
         return this.controllerPos;
      }
   }

   public static enum ControllerResolutionStatus {
      FOUND,
      INVALID,
      DEFERRED;
   }

   private record DecodedId(boolean procedural, int slot, int part) {
   }

   /**
    * The offset is measured from the controller. The two-argument constructor sets id 0, which
    * decodeId treats as not a tree hitbox.
    */
   public static record Segment(BlockPos offset, Direction.Axis axis, int collisionId) {
      public Segment(BlockPos offset, Direction.Axis axis) {
         this(offset, axis, 0);
      }
   }

   /**
    * variantId holds the slot produced by slotFor, not the variant that was originally requested.
    */
   private static record TemplateKey(TreeWoodType woodType, int variantId, boolean procedural) {
   }

   /**
    * Everything baked for one key. The arrays are shared through the cache, so callers outside
    * this class receive clones or derived values, never the arrays themselves.
    */
   private static record Template(
      VoxelShape rootShape,
      List<TreeCollisionLayout.Segment> segments,
      List<VoxelShape> segmentShapes,
      float[] volumePrefix,
      float[] trunkRadius,
      float[] trunkAxis
   ) {
   }
}
