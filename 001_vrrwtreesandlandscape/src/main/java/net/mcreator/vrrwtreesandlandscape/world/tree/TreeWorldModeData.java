/*
 * Stores a single integer tree mode as overworld SavedData and caches it per running server for
 * fast lookups. The overworld load event primes the cache. After that, modeFor unwraps server or
 * world-gen accessors to their server and reads the cache. On a cache miss, only the server thread
 * loads or creates the saved data; off-thread and non-server callers get the configured default
 * instead. A new world starts from the configured default and marks itself dirty, so the value is
 * persisted and later loads read the saved mode rather than the current config. The cache entry is
 * removed when the server stops.
 */
package net.mcreator.vrrwtreesandlandscape.world.tree;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.mcreator.vrrwtreesandlandscape.config.TreeCommonConfig;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * World data holding the tree placement mode, stored on the overworld and cached per server.
 * World-gen accessors report the mode of their host server level.
 */
@EventBusSubscriber(modid = "vrrw_trees_and_landscape", bus = EventBusSubscriber.Bus.GAME)
public final class TreeWorldModeData extends SavedData {
    private static final String DATA_NAME = "vrrw_tree_world_mode";
    private static final String MODE_TAG = "Mode";
    private static final Factory<TreeWorldModeData> FACTORY = new Factory<>(
            TreeWorldModeData::create,
            TreeWorldModeData::load,
            DataFixTypes.LEVEL);
    // Cached per server; cleared when the server stops.
    private static final ConcurrentMap<MinecraftServer, Integer> WORLD_MODES = new ConcurrentHashMap<>();

    /**
     * Normalised in the constructor to 0 or 1, so a saved or configured value of 2 becomes 0.
     */
    private final int mode;

    private TreeWorldModeData(int mode) {
        this.mode = mode == 1 ? 1 : 0;
    }

    /**
     * Runs only when no saved data exists yet. setDirty makes the configured default get written
     * on the next save.
     */
    private static TreeWorldModeData create() {
        TreeWorldModeData data = new TreeWorldModeData(TreeCommonConfig.serverDefaultMode());
        data.setDirty();
        return data;
    }

    private static TreeWorldModeData load(CompoundTag tag, HolderLookup.Provider registries) {
        return new TreeWorldModeData(tag.getInt(MODE_TAG));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt(MODE_TAG, mode);
        return tag;
    }

    public int mode() {
        return mode;
    }

    /** Returns the world's tree mode, or the configured default when it is not available. */
    public static int modeFor(LevelAccessor accessor) {
        ServerLevel level = unwrap(accessor);
        if (level == null) return TreeCommonConfig.serverDefaultMode();
        MinecraftServer server = level.getServer();
        // The fast path for every caller once the cache is primed, on any thread.
        Integer cached = WORLD_MODES.get(server);
        if (cached != null) return cached;
        if (server.isSameThread()) return prime(server);
        // Off-thread callers never load the saved data; they fall back to the configured default.
        return TreeCommonConfig.serverDefaultMode();
    }

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        // Only the overworld primes the cache, because the data lives in its storage; other
        // dimensions return early.
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return;
        prime(level.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Without this removal, a later server in the same JVM could not find this entry, and the
        // map would keep the stopped server object reachable.
        WORLD_MODES.remove(event.getServer());
    }

    /**
     * Must run on the server thread. putIfAbsent resolves races: if two callers prime at once,
     * both return whichever value was stored first.
     */
    private static int prime(MinecraftServer server) {
        Integer existing = WORLD_MODES.get(server);
        if (existing != null) return existing;
        ServerLevel overworld = server.overworld();
        // When the overworld is not available yet, the configured default is returned and also
        // cached for this server, so later calls skip the saved data.
        int loaded = overworld == null
                ? TreeCommonConfig.serverDefaultMode()
                : overworld.getDataStorage()
                .computeIfAbsent(FACTORY, DATA_NAME)
                .mode();
        Integer raced = WORLD_MODES.putIfAbsent(server, loaded);
        return raced == null ? loaded : raced;
    }

    /**
     * World-gen accessors are mapped to their backing ServerLevel. Any other accessor, such as a
     * client level, yields null, which makes modeFor use the default.
     */
    private static ServerLevel unwrap(LevelAccessor accessor) {
        if (accessor instanceof ServerLevel level) return level;
        if (accessor instanceof WorldGenLevel world) return world.getLevel();
        return null;
    }
}
