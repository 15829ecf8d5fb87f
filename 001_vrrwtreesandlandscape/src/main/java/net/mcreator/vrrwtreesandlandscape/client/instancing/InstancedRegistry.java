/*
 * Collects draw instances for OBJ meshes, grouped first by render pass and then by 16-block world
 * section. add builds each Instance from the block state's model matrix and picks its pass from
 * the mesh's render hint, falling back to the block's chunk render type. It then appends the
 * instance to that section's bucket and records the section as non-empty. forEachNonEmptyBucket
 * visits the recorded sections. clearFrame empties those buckets but keeps the bucket objects,
 * while pruneEmpty, clearSection, clearChunk, clearAll and sweepOutsideCap remove buckets. All
 * state is static and shared through concurrent maps, plus a lock on each bucket.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ObjModelIndex;
import net.mcreator.vrrwtreesandlandscape.client.instancing.util.StateTransform;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class InstancedRegistry {
   public static enum Pass {
      SOLID,
      CUTOUT,
      TRANSLUCENT;
   }

   /**
    * Describes one placed mesh. Every field is fixed at construction, and rotY, cosR, sinR and
    * scale are derived once from the matrix.
    */
   public static final class Instance {
      public final Matrix4f model;
      public final TextureAtlasSprite sprite;
      public final ResourceLocation meshId;
      public final float light;
      public final float spriteId;
      public final long section;
      public final InstancedRegistry.Pass pass;
      public final InstancedConfig.Band band;
      public final float rotY;
      public final float cosR;
      public final float sinR;
      public final float scale;

      public Instance(
              Matrix4f model,
              TextureAtlasSprite sprite,
              ResourceLocation meshId,
              float light,
              float spriteId,
              long section,
              InstancedRegistry.Pass pass,
              InstancedConfig.Band band
      ) {
         this.model = model;
         this.sprite = sprite;
         this.meshId = meshId;
         this.light = light;
         this.spriteId = spriteId;
         this.section = section;
         this.pass = pass;
         this.band = band;
         // Computes the length of (m00, m10, m20). For a uniform scale s times a rotation by angle
         // a about Y, these entries are s·cos a, 0 and s·sin a, so the length is s and atan2
         // recovers a. Example: s = 2 and a = 90° give m00 = 0 and m20 = 2, hence scale 2, rotY =
         // π/2, cosR ≈ 0, sinR = 1.
         float sx = (float) Math.sqrt(model.m00() * model.m00() + model.m10() * model.m10() + model.m20() * model.m20());
         this.scale = sx;
         // Dividing by a scale this close to zero would blow up or give NaN, so such matrices fall
         // back to rotY 0, cosR 1, sinR 0.
         this.rotY = sx > 1.0E-4F ? (float) Math.atan2(model.m20() / sx, model.m00() / sx) : 0.0F;
         this.cosR = (float) Math.cos(this.rotY);
         this.sinR = (float) Math.sin(this.rotY);
      }
   }

   /**
    * Holds the instances of one pass in one section. The list changes only while the bucket is
    * synchronized on, and hasData is volatile so forEachNonEmptyBucket can read it without taking
    * that lock.
    */
   public static final class SectionBucket {
      public final long section;
      public final ArrayList<InstancedRegistry.Instance> instances = new ArrayList<>();
      public volatile boolean hasData = false;

      SectionBucket(long s) {
         this.section = s;
      }
   }

   /**
    * The static block fills both maps for every pass, so get(pass) never returns null.
    * NON_EMPTY_SECTIONS may keep ids whose bucket sweepOutsideCap removed; clearFrame drops those
    * ids later.
    */
   private static final Map<InstancedRegistry.Pass, Map<Long, InstancedRegistry.SectionBucket>> BUCKETS = new EnumMap<>(InstancedRegistry.Pass.class);
   private static final Map<InstancedRegistry.Pass, Set<Long>> NON_EMPTY_SECTIONS = new EnumMap<>(InstancedRegistry.Pass.class);

   static {
      for (InstancedRegistry.Pass p : InstancedRegistry.Pass.values()) {
         BUCKETS.put(p, new ConcurrentHashMap<>());
         NON_EMPTY_SECTIONS.put(p, ConcurrentHashMap.newKeySet());
      }
   }

   /**
    * Resets each bucket that had data without removing it, so the next add reuses the same bucket
    * object through computeIfAbsent. Removing ids while iterating is permitted on a
    * ConcurrentHashMap key set. Clearing, resetting the flag and dropping the id all happen under
    * the bucket lock, the same lock add holds while appending and flagging.
    */
   public static void clearFrame() {
      for (InstancedRegistry.Pass p : InstancedRegistry.Pass.values()) {
         Set<Long> nonEmpty = NON_EMPTY_SECTIONS.get(p);
         Map<Long, InstancedRegistry.SectionBucket> map = BUCKETS.get(p);

         for (Long sec : nonEmpty) {
            InstancedRegistry.SectionBucket b = map.get(sec);
            if (b != null) {
               synchronized (b) {
                  b.instances.clear();
                  b.hasData = false;
                  nonEmpty.remove(sec);
               }
            } else {
               // The bucket is already gone, so only the stale id is dropped.
               nonEmpty.remove(sec);
            }
         }
      }
   }

   private static float computeLight(BlockAndTintGetter level, BlockPos pos) {
      return 1.0F;
   }

   /**
    * Maps the chunk render type: translucent goes to TRANSLUCENT, cutout and cutoutMipped both go
    * to CUTOUT, and any other type goes to SOLID.
    */
   private static InstancedRegistry.Pass classifyPass(BlockState state) {
      RenderType rt = ItemBlockRenderTypes.getChunkRenderType(state);
      if (rt == RenderType.translucent()) {
         return InstancedRegistry.Pass.TRANSLUCENT;
      } else {
         return rt != RenderType.cutout() && rt != RenderType.cutoutMipped() ? InstancedRegistry.Pass.SOLID : InstancedRegistry.Pass.CUTOUT;
      }
   }

   /**
    * The mesh's render hint wins. The block state is consulted only when ObjModelIndex has no info
    * or no hint for the mesh. Both cutout hints share the CUTOUT pass, and any other hint goes to
    * SOLID.
    */
   private static InstancedRegistry.Pass classifyPass(ResourceLocation meshId, BlockState state) {
      ObjModelIndex.ModelInfo info = ObjModelIndex.getInfo(meshId);
      if (info == null || info.renderHint == null) {
         return classifyPass(state);
      } else {
         switch (info.renderHint) {
            case TRANSLUCENT:
               return InstancedRegistry.Pass.TRANSLUCENT;
            case CUTOUT:
            case CUTOUT_MIPPED:
               return InstancedRegistry.Pass.CUTOUT;
            default:
               return InstancedRegistry.Pass.SOLID;
         }
      }
   }

   /**
    * Section coordinates are block coordinates shifted right by 4, so negative blocks round down:
    * pos (-1, 70, 33) lands in section (-1, 4, 2). spriteId is always 0 here.
    */
   public static void add(TextureAtlasSprite sprite, ResourceLocation meshId, BlockAndTintGetter level, BlockPos pos, BlockState state, InstancedConfig.Band band, float lightFactor) {
      Matrix4f m = StateTransform.modelFor(state, pos.getX(), pos.getY(), pos.getZ());
      int sx = SectionPos.blockToSectionCoord(pos.getX());
      int sy = SectionPos.blockToSectionCoord(pos.getY());
      int sz = SectionPos.blockToSectionCoord(pos.getZ());
      long sec = SectionPos.asLong(sx, sy, sz);
      InstancedRegistry.Pass pass = classifyPass(meshId, state);
      InstancedRegistry.Instance inst = new InstancedRegistry.Instance(m, sprite, meshId, lightFactor, 0.0F, sec, pass, band);
      Map<Long, InstancedRegistry.SectionBucket> map = BUCKETS.get(pass);
      InstancedRegistry.SectionBucket bucket = map.computeIfAbsent(sec, InstancedRegistry.SectionBucket::new);
      synchronized (bucket) {
         bucket.instances.add(inst);
         // Only the first add after a clear registers the section, and it does so inside the lock
         // that clearFrame also holds.
         if (!bucket.hasData) {
            bucket.hasData = true;
            NON_EMPTY_SECTIONS.get(pass).add(sec);
         }
      }
   }

   /**
    * Returns a read-only view of the live map, not a copy. It includes buckets emptied by
    * clearFrame until pruneEmpty removes them.
    */
   public static Map<Long, InstancedRegistry.SectionBucket> snapshot(InstancedRegistry.Pass pass) {
      return Collections.unmodifiableMap(BUCKETS.get(pass));
   }

   public static Collection<InstancedRegistry.SectionBucket> getBucketsView(InstancedRegistry.Pass pass) {
      return BUCKETS.get(pass).values();
   }

   /**
    * Re-checks hasData because the set can still list an id whose bucket was removed or just
    * cleared. The consumer runs without the bucket lock held.
    */
   public static void forEachNonEmptyBucket(InstancedRegistry.Pass pass, Consumer<InstancedRegistry.SectionBucket> consumer) {
      Set<Long> nonEmpty = NON_EMPTY_SECTIONS.get(pass);
      Map<Long, InstancedRegistry.SectionBucket> map = BUCKETS.get(pass);

      for (Long sec : nonEmpty) {
         InstancedRegistry.SectionBucket bucket = map.get(sec);
         if (bucket != null && bucket.hasData) {
            consumer.accept(bucket);
         }
      }
   }

   /**
    * Section counts include buckets emptied by clearFrame but not yet pruned, so a pass can report
    * sections with zero instances. Each list size is read under its bucket's lock.
    */
   public static InstancedRegistry.Stats stats() {
      int ss = 0;
      int cs = 0;
      int ts = 0;
      int si = 0;
      int ci = 0;
      int ti = 0;
      Map<Long, InstancedRegistry.SectionBucket> sm = BUCKETS.get(InstancedRegistry.Pass.SOLID);
      Map<Long, InstancedRegistry.SectionBucket> cm = BUCKETS.get(InstancedRegistry.Pass.CUTOUT);
      Map<Long, InstancedRegistry.SectionBucket> tm = BUCKETS.get(InstancedRegistry.Pass.TRANSLUCENT);
      if (sm != null) {
         ss = sm.size();

         for (InstancedRegistry.SectionBucket b : sm.values()) {
            synchronized (b) {
               si += b.instances.size();
            }
         }
      }

      if (cm != null) {
         cs = cm.size();

         for (InstancedRegistry.SectionBucket b : cm.values()) {
            synchronized (b) {
               ci += b.instances.size();
            }
         }
      }

      if (tm != null) {
         ts = tm.size();

         for (InstancedRegistry.SectionBucket b : tm.values()) {
            synchronized (b) {
               ti += b.instances.size();
            }
         }
      }

      return new InstancedRegistry.Stats(ss, cs, ts, si, ci, ti);
   }

   public static void clearAll() {
      for (Map<Long, InstancedRegistry.SectionBucket> m : BUCKETS.values()) {
         m.clear();
      }

      for (Set<Long> s : NON_EMPTY_SECTIONS.values()) {
         s.clear();
      }
   }

   /**
    * Drops buckets left empty by clearFrame, which has already removed their ids from
    * NON_EMPTY_SECTIONS.
    */
   public static void pruneEmpty() {
      for (Entry<InstancedRegistry.Pass, Map<Long, InstancedRegistry.SectionBucket>> en : BUCKETS.entrySet()) {
         Map<Long, InstancedRegistry.SectionBucket> map = en.getValue();
         Iterator<Entry<Long, InstancedRegistry.SectionBucket>> it = map.entrySet().iterator();

         while (it.hasNext()) {
            Entry<Long, InstancedRegistry.SectionBucket> en2 = it.next();
            InstancedRegistry.SectionBucket b = en2.getValue();
            synchronized (b) {
               if (b.instances.isEmpty()) {
                  it.remove();
               }
            }
         }
      }
   }

   public static void clearSection(long sec) {
      for (InstancedRegistry.Pass pass : InstancedRegistry.Pass.values()) {
         BUCKETS.get(pass).remove(sec);
         NON_EMPTY_SECTIONS.get(pass).remove(sec);
      }
   }

   /**
    * chunkX and chunkZ are used directly as section x and z, and both y bounds are inclusive; if
    * yMinSec exceeds yMaxSec, nothing is cleared.
    */
   public static void clearChunk(int chunkX, int chunkZ, int yMinSec, int yMaxSec) {
      for (int y = yMinSec; y <= yMaxSec; y++) {
         long sec = SectionPos.asLong(chunkX, y, chunkZ);
         clearSection(sec);
      }
   }

   public static long toSectionLong(BlockPos sectionMin) {
      int sx = SectionPos.blockToSectionCoord(sectionMin.getX());
      int sy = SectionPos.blockToSectionCoord(sectionMin.getY());
      int sz = SectionPos.blockToSectionCoord(sectionMin.getZ());
      return SectionPos.asLong(sx, sy, sz);
   }

   /**
    * Measures from the camera to each section's center (origin plus 8 on each axis) and compares
    * squared distances, with the cap squared in double so it cannot overflow int. Example: with
    * cap 64, section (0, 4, 0) has center (8, 72, 8); a camera at (8, 72, 80) gives 72² = 5184 >
    * 4096, so that bucket is removed. A cap of zero or less skips the sweep.
    */
   public static void sweepOutsideCap(Vec3 camPos, int capBlocks) {
      if (capBlocks <= 0) {
         return;
      }
      double cap2 = (double) capBlocks * (double) capBlocks;
      for (Map<Long, InstancedRegistry.SectionBucket> passMap : BUCKETS.values()) {
         Iterator<Entry<Long, InstancedRegistry.SectionBucket>> it = passMap.entrySet().iterator();
         while (it.hasNext()) {
            Entry<Long, InstancedRegistry.SectionBucket> e = it.next();
            long sec = e.getKey();
            int sx = SectionPos.x(sec) << 4;
            int sy = SectionPos.y(sec) << 4;
            int sz = SectionPos.z(sec) << 4;
            double dx = sx + 8.0 - camPos.x;
            double dy = sy + 8.0 - camPos.y;
            double dz = sz + 8.0 - camPos.z;
            if (dx * dx + dy * dy + dz * dz > cap2) {
               it.remove();
            }
         }
      }
   }

   public static final class Stats {
      public final int solidSections;
      public final int cutoutSections;
      public final int translucentSections;
      public final int solidInstances;
      public final int cutoutInstances;
      public final int translucentInstances;
      public final int totalSections;
      public final int totalInstances;

      Stats(int ss, int cs, int ts, int si, int ci, int ti) {
         this.solidSections = ss;
         this.cutoutSections = cs;
         this.translucentSections = ts;
         this.solidInstances = si;
         this.cutoutInstances = ci;
         this.translucentInstances = ti;
         this.totalSections = ss + cs + ts;
         this.totalInstances = si + ci + ti;
      }
   }
}
