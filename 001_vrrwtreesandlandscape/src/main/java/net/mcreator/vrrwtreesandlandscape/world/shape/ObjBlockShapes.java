/*
 * Builds a table of block-state shapes from OBJ model variants for blocks in this mod's namespace,
 * then answers shape and collision queries from it. bakeAll scans the block registry once and
 * matches each state against the baker's variant predicates. It publishes the results as immutable
 * identity maps through volatile fields, so the query methods can read them without locking.
 * Policies come from ObjCollisionSettingsBridge and are computed only after baking, because
 * refreshPolicies returns early while no managed shapes exist. A null result from either override
 * means the block keeps its own shape.
 */
package net.mcreator.vrrwtreesandlandscape.world.shape;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.mcreator.vrrwtreesandlandscape.compat.ObjanimPropCollisionBridge;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ObjBlockShapes {
    private static final Logger LOGGER = LoggerFactory.getLogger("VRRW-ObjBlockShape");
    /**
     * Only registry blocks whose namespace equals this string are baked; all others are skipped
     * before the baker is called.
     */
    private static final String NAMESPACE = "vrrw_trees_and_landscape";

    /** Solid prop block paths whose single-OBJ variants get an exact runtime descriptor. */
    private static final Set<String> PLAIN_SOLID_PROP_PATHS = Set.of(
            "amethyst_1",
            "amethyst_2",
            "amethyst_3",
            "amethyst_4",
            "barrel_1",
            "barrel_1open",
            "baseup",
            "beenest_1",
            "bench_1left",
            "bench_1right",
            "boat_1p_1",
            "boat_1p_2",
            "boulder_1",
            "boye_1",
            "buddha",
            "chairwood_2",
            "chinesecandleholder",
            "craftingtable_1",
            "dripstone_1",
            "dripstone_2",
            "dripstone_3",
            "dripstone_4",
            "dripstone_5",
            "dripstonex_1",
            "dripstonex_2",
            "dripstonex_3",
            "frustumup",
            "furnace_1",
            "grasblock_1",
            "grasblock_2",
            "middleup",
            "poller_1",
            "quartz_1",
            "railforward",
            "rock_1_t_1",
            "rock_1_t_2",
            "rock_1_t_3",
            "steg_1",
            "strandholz",
            "tipmergeup",
            "tipup",
            "trog_1p_1",
            "trog_1p_2",
            "waschbecken",
            "waterfallstone_1",
            "waterfallstone_2",
            "waterfallstone_3",
            "waterfallstone_4",
            "waterfallstone_5",
            "web_1",
            "woodtable_1");

    /**
     * Holds every state that matched a variant, including solid blocks that are outside the
     * plain-prop list and so get no managed shape.
     */
    private static volatile Map<BlockState, VoxelShape> bakedShapes = Map.of();
    /**
     * Holds a subset of bakedShapes: plant states, plus listed solid states whose variant has a
     * single-OBJ descriptor.
     */
    private static volatile Map<BlockState, ManagedShape> managedShapes = Map.of();
    /**
     * Holds only the solid entries of managedShapes; plants never carry a descriptor.
     */
    private static volatile Map<BlockState, RuntimeDescriptor> runtimeDescriptors = Map.of();

    /** Concrete OBJ resource and rotation (in degrees) used for one block state. */
    public record RuntimeDescriptor(String registryBlockId,
            String concreteObjResourceKey,
            float rotationXDegrees,
            float rotationYDegrees) {}

    private record ManagedShape(VoxelShape shape,
            String registryBlockId,
            boolean plant,
            @Nullable RuntimeDescriptor runtimeDescriptor) {}

    /**
     * Filled from a TreeSet, so the keys are sorted and distinct even when several states share
     * one mesh.
     */
    private static volatile String[] runtimeObjResourceKeys = new String[0];

    /**
     * Has one entry per managed state, and every state of a block gets the same policy.
     */
    private static volatile Map<BlockState, ObjCollisionSettingsBridge.Policy> policies = Map.of();
    /**
     * Maps each block id to its plant flag in sorted id order, and lists only blocks with at least
     * one managed state.
     */
    private static volatile Map<String, Boolean> catalog = Map.of();
    private static volatile boolean entitiesDetailed = true;
    /**
     * This sentinel, together with policyInitialized being false, makes the first refreshPolicies
     * call recompute whatever revision it is given.
     */
    private static volatile long policyRevision = Long.MIN_VALUE;
    private static volatile boolean policyInitialized;

    private ObjBlockShapes() {}

    public static Map<String, Boolean> catalog() { return catalog; }

    /** True while no OBJ shapes are baked. */
    public static boolean isEmpty() { return bakedShapes.isEmpty(); }

    @Nullable
    public static VoxelShape get(BlockState state) { return bakedShapes.get(state); }

    @Nullable
    public static RuntimeDescriptor runtimeDescriptor(BlockState state) {
        return runtimeDescriptors.get(state);
    }

    public static boolean hasRuntimeDescriptor(BlockState state) {
        return runtimeDescriptors.containsKey(state);
    }

    /** Returns a copy of the sorted concrete OBJ resource keys that have runtime descriptors. */
    public static String[] runtimeObjResourceKeys() {
        return runtimeObjResourceKeys.clone();
    }

    /** Returns the managed shape, or null when the block's original shape applies. */
    @Nullable
    public static VoxelShape shapeOverride(BlockState state) {
        // A missing policy yields null for plants but the baked shape for solids. For example, a
        // solid with policy OFF still returns its shape here, because OFF only changes collision.
        ManagedShape managed = managedShapes.get(state);
        if (managed == null) return null;
        ObjCollisionSettingsBridge.Policy policy = policies.get(state);
        if (managed.plant) return policy == ObjCollisionSettingsBridge.Policy.DETAILED
                ? managed.shape : null;
        // Solids keep the baked shape unless the policy falls back to the proxy.
        return policy == ObjCollisionSettingsBridge.Policy.PROXY ? null : managed.shape;
    }

    /** Collision override for solid blocks with a runtime descriptor; null keeps the original collision. */
    @Nullable
    public static VoxelShape collisionOverride(BlockState state, BlockGetter getter, BlockPos pos,
                                               CollisionContext context) {
        // Only solids with a runtime descriptor qualify. Trace for a solid with policy OFF: a
        // spectator or a query without an entity gets the baked shape, while a moving player on
        // the server gets an empty shape.
        ManagedShape managed = managedShapes.get(state);
        if (managed == null || managed.plant || managed.runtimeDescriptor == null) return null;
        ObjCollisionSettingsBridge.Policy policy = policies.get(state);
        if (policy == null || policy == ObjCollisionSettingsBridge.Policy.PROXY) return null;
        // Queries that do not come from a qualifying entity always see the baked shape, even under
        // OFF.
        if (!triangleMover(getter, context)) return managed.shape;
        if (policy == ObjCollisionSettingsBridge.Policy.OFF) return Shapes.empty();
        // The prop bridge may suppress the physical proxy at this position.
        if (getter instanceof Level level
                && ObjanimPropCollisionBridge.isPhysicalProxySuppressed(level, pos)) return Shapes.empty();
        return managed.shape;
    }

    /**
     * An entity counts as a mover when it is present, has physics and passes the class filter.
     * Players count unless they are spectators; other entities count only when entitiesDetailed is
     * set and they are living entities or vehicles, so items and projectiles never do.
     */
    private static boolean triangleMover(BlockGetter getter, CollisionContext context) {
        if (!(getter instanceof Level level) || !(context instanceof EntityCollisionContext entityContext)) {
            return false;
        }
        Entity entity = entityContext.getEntity();
        if (entity == null || entity.isRemoved() || entity.noPhysics) return false;
        // Spectators are never triangle movers.
        if (entity instanceof Player player) {
            if (player.isSpectator()) return false;
        } else if (!entitiesDetailed || (!(entity instanceof LivingEntity)
                && !(entity instanceof VehicleEntity))) {
            return false;
        }
        // OBJANIM's own placed-model and falling-cluster entities are excluded.
        if (ObjCollisionSettingsBridge.excludedObjanimEntity(entity)) return false;
        // On the client only locally controlled entities count.
        return !level.isClientSide || entity.isControlledByLocalInstance();
    }

    /**
     * The non-empty check makes repeat calls do nothing after a successful bake; if nothing
     * matched, a later call scans the registry again.
     */
    public static synchronized void bakeAll() {
        if (!bakedShapes.isEmpty()) return;
        Map<BlockState, VoxelShape> all = new IdentityHashMap<>();
        Map<BlockState, ManagedShape> managed = new IdentityHashMap<>();
        Map<BlockState, RuntimeDescriptor> descriptors = new IdentityHashMap<>();
        Map<String, Boolean> available = new TreeMap<>();
        TreeSet<String> exactResourceKeys = new TreeSet<>();
        int exactBlocks = 0;
        int unsupportedSolidBlocks = 0;

        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            if (!NAMESPACE.equals(id.getNamespace())) continue;
            List<ObjBlockShapeBaker.VariantShape> variants = ObjBlockShapeBaker.bake(id);
            if (variants.isEmpty()) continue;

            // A block counts as a plant when its default state has an empty collision shape at the
            // origin of an empty getter, and that flag applies to all of its states.
            boolean plant = block.defaultBlockState()
                    .getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                    .isEmpty();
            boolean supportedSolid = !plant && PLAIN_SOLID_PROP_PATHS.contains(id.getPath());
            boolean matchedExact = false;
            boolean matchedManaged = false;
            // States that match no variant stay out of every map and keep their original shapes.
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                ObjBlockShapeBaker.VariantShape variant = match(state, variants);
                if (variant == null) continue;
                all.put(state, variant.shape());
                if (plant) {
                    managed.put(state,
                            new ManagedShape(variant.shape(), id.toString(), true, null));
                    matchedManaged = true;
                } else if (supportedSolid && variant.singleObj() != null) {
                    ObjBlockShapeBaker.SingleObjDescriptor exact = variant.singleObj();
                    RuntimeDescriptor descriptor = new RuntimeDescriptor(id.toString(),
                            exact.concreteObjResourceKey(), exact.rotationXDegrees(),
                            exact.rotationYDegrees());
                    managed.put(state, new ManagedShape(variant.shape(), id.toString(),
                            false, descriptor));
                    descriptors.put(state, descriptor);
                    exactResourceKeys.add(descriptor.concreteObjResourceKey());
                    matchedExact = true;
                    matchedManaged = true;
                }
            }
            // A block appears in the catalog only when at least one of its states became managed.
            if (matchedManaged) available.put(id.toString(), plant);
            if (supportedSolid) {
                if (matchedExact) exactBlocks++;
                else unsupportedSolidBlocks++;
            }
        }

        catalog = Collections.unmodifiableMap(available);
        // Each map is copied into an unmodifiable identity map, so later edits to the local maps
        // have no effect.
        bakedShapes = immutableIdentityMap(all);
        managedShapes = immutableIdentityMap(managed);
        runtimeDescriptors = immutableIdentityMap(descriptors);
        runtimeObjResourceKeys = exactResourceKeys.toArray(String[]::new);
        // Force is true so that policies are built even when the revision equals a previously
        // stored one.
        refreshPolicies(ObjCollisionSettingsBridge.revision(), true);
        LOGGER.info("Baked {} OBJ blockstates; exact single-OBJ runtime catalog: {} blocks / {} "
                        + "states / {} shared meshes ({} audited solids kept proxy due unsupported "
                        + "model chain)",
                all.size(),
                exactBlocks,
                descriptors.size(),
                exactResourceKeys.size(),
                unsupportedSolidBlocks);
    }

    /** Skips the refresh once initialized with the same revision. */
    public static void refreshPolicies(long revision) {
        // This check runs without the lock, and the synchronized overload repeats it before doing
        // any work.
        if (!policyInitialized || policyRevision != revision) refreshPolicies(revision, false);
    }

    private static synchronized void refreshPolicies(long revision, boolean force) {
        // Before baking, managedShapes is empty, so policy state stays uninitialized and a later
        // call will still refresh.
        if (managedShapes.isEmpty() || !force && policyInitialized && policyRevision == revision) {
            return;
        }
        Map<BlockState, ObjCollisionSettingsBridge.Policy> next = new IdentityHashMap<>();
        Map<Block, ObjCollisionSettingsBridge.Policy> byBlock = new IdentityHashMap<>();
        for (Map.Entry<BlockState, ManagedShape> entry : managedShapes.entrySet()) {
            ManagedShape managed = entry.getValue();
            // Policies are cached per block, so the bridge is asked once per block rather than
            // once per state.
            ObjCollisionSettingsBridge.Policy policy = byBlock.computeIfAbsent(
                    entry.getKey().getBlock(),
                    ignored -> ObjCollisionSettingsBridge.policyFor(managed.registryBlockId,
                            managed.plant));
            next.put(entry.getKey(), policy);
        }
        entitiesDetailed = ObjCollisionSettingsBridge.entitiesDetailed();
        policies = immutableIdentityMap(next);
        policyRevision = revision;
        policyInitialized = true;
        // Rebuild the state caches so cached shapes follow the new policies.
        for (BlockState state : managedShapes.keySet()) state.initCache();
    }

    public static long settingsRevision() { return ObjCollisionSettingsBridge.revision(); }

    /** Revision of OBJANIM's handle configuration. */
    public static long handleSettingsRevision() {
        return ObjCollisionSettingsBridge.handleRevision();
    }

    @Nullable
    private static ObjBlockShapeBaker.VariantShape match(BlockState state,
                                                         List<ObjBlockShapeBaker.VariantShape> variants) {
        // Returns the first variant in list order whose predicate fully matches; an empty
        // predicate matches any state.
        for (ObjBlockShapeBaker.VariantShape variant : variants)
            if (matches(state, variant.predicate())) return variant;
        return null;
    }

    private static boolean matches(BlockState state, Map<String, String> predicate) {
        for (Map.Entry<String, String> condition : predicate.entrySet()) {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(condition.getKey());
            // An unknown property name fails the match. Values are compared by their serialized
            // names, for example the condition facing=north passes only when getName yields
            // "north".
            if (property == null || !condition.getValue().equals(value(state, property))) return false;
        }
        return true;
    }

    /**
     * The type parameter ties the value to its property so that getName type-checks.
     */
    private static <T extends Comparable<T>> String value(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    private static <K, V> Map<K, V> immutableIdentityMap(Map<K, V> source) {
        // An empty source returns the shared empty map; otherwise the copy keeps identity-based
        // key lookup.
        if (source.isEmpty()) return Map.of();
        return Collections.unmodifiableMap(new IdentityHashMap<>(source));
    }

    /** Internal test seam. */
    static Set<String> supportedPlainPropPathsForTest() { return PLAIN_SOLID_PROP_PATHS; }
}
