/*
 * Keeps one static, concurrent map from block id strings such as "minecraft:stone" to per-block
 * effect settings, and mirrors it to the PBR_METALLIC_BLOCKS list in ClientConfig. loadFromConfig
 * rebuilds the map from "blockId@settings" entries. Each selection change updates the map, sets
 * dirty and at once rewrites the whole list through saveToConfig. Queries look blocks up by id
 * string, or by a Block's registry key turned into the same string form. The search helpers read
 * ids straight from the block registry, not from the selection.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class PbrMetallicManager {
    
    // Map of block ID -> Settings
    private static final Map<String, BlockPbrSettings> blockSettings = new ConcurrentHashMap<>();
    
    // Set whenever the selection changes, cleared after loading from config
    private static volatile boolean dirty = true;
    
    // Effect types
    public static final int EFFECT_NONE = 0;
    public static final int EFFECT_BLOBS = 1;
    public static final int EFFECT_WAVES = 2;
    
    // Glitter modes
    public static final int GLITTER_NONE = 0;
    public static final int GLITTER_HEIGHTMAP = 1;
    public static final int GLITTER_BLOB_HEIGHTMAP = 2;
    public static final int GLITTER_SPARKLE = 3;
    
    public static final int DIR_RADIAL = 0;
    public static final int DIR_HORIZONTAL = 1;
    public static final int DIR_VERTICAL = 2;

    /**
     * Each name array is indexed by the matching integer code, so EFFECT_NAMES[EFFECT_WAVES] is
     * "Waves" and GLITTER_NAMES[GLITTER_SPARKLE] is "Sparkle"; COLOR_NAMES has eight entries and
     * no constants in this class.
     */
    public static final String[] EFFECT_NAMES = {"None", "Blobs", "Waves"};
    public static final String[] GLITTER_NAMES = {"None", "Heightmap", "Blob+Height", "Sparkle"};
    public static final String[] COLOR_NAMES = {"Gold", "Silver", "Copper", "Bronze", "Iron", "Ruby", "Emerald", "Rainbow"};
    public static final String[] DIRECTION_NAMES = {"Radial", "Horizontal", "Vertical"};
    
    /**
     * Individual block PBR settings.
     */
    public static class BlockPbrSettings {
        /**
         * These defaults apply to bare block ids and to any field that a serialized string leaves
         * out or fails to parse.
         */
        public int effectMode = EFFECT_NONE;
        public int glitterMode = GLITTER_NONE;
        public int color = 0;
        public int glitterColor = 0;
        public float intensity = 0.8f;
        public float speed = 1.0f;
        public float scale = 0.5f;
        public float glitterIntensity = 1.0f;
        public float glitterSpeed = 1.0f;
        public float glitterScale = 1.0f;
        
        /**
         * Every field is a primitive, so the copy can be edited without changing the settings
         * stored in the map.
         */
        public BlockPbrSettings copy() {
            BlockPbrSettings s = new BlockPbrSettings();
            s.effectMode = this.effectMode;
            s.glitterMode = this.glitterMode;
            s.color = this.color;
            s.glitterColor = this.glitterColor;
            s.intensity = this.intensity;
            s.speed = this.speed;
            s.scale = this.scale;
            s.glitterIntensity = this.glitterIntensity;
            s.glitterSpeed = this.glitterSpeed;
            s.glitterScale = this.glitterScale;
            return s;
        }
        
        /**
         * The order is fixed by position and must match deserialize; glitterColor comes last even
         * though it is declared fourth. Default settings give "0|0|0|0.8|1.0|0.5|1.0|1.0|1.0|0".
         */
        public String serialize() {
            return effectMode + "|" + glitterMode + "|" + color + "|" + 
                   intensity + "|" + speed + "|" + scale + "|" +
                   glitterIntensity + "|" + glitterSpeed + "|" + glitterScale + "|" + glitterColor;
        }
        
        /**
         * Fields are filled by position, and parts that are missing keep their defaults. The first
         * three are set only as a group, so "1|2" yields all defaults. A parse failure stops at
         * the bad part: "2|1|3|abc" keeps effect, glitter and color, and the remaining fields stay
         * at their defaults. A null string is caught the same way.
         */
        public static BlockPbrSettings deserialize(String data) {
            BlockPbrSettings s = new BlockPbrSettings();
            try {
                String[] parts = data.split("\\|");
                if (parts.length >= 3) {
                    s.effectMode = Integer.parseInt(parts[0]);
                    s.glitterMode = Integer.parseInt(parts[1]);
                    s.color = Integer.parseInt(parts[2]);
                }
                if (parts.length >= 4) s.intensity = Float.parseFloat(parts[3]);
                if (parts.length >= 5) s.speed = Float.parseFloat(parts[4]);
                if (parts.length >= 6) s.scale = Float.parseFloat(parts[5]);
                if (parts.length >= 7) s.glitterIntensity = Float.parseFloat(parts[6]);
                if (parts.length >= 8) s.glitterSpeed = Float.parseFloat(parts[7]);
                if (parts.length >= 9) s.glitterScale = Float.parseFloat(parts[8]);
                if (parts.length >= 10) s.glitterColor = Integer.parseInt(parts[9]);
            } catch (Exception e) {
                // Use defaults on parse error
            }
            return s;
        }
    }
    
    /**
     * Initialize from config.
     */
    public static void init() {
        loadFromConfig();
    }
    
    /**
     * Load blocks from config.
     */
    public static void loadFromConfig() {
        // The map is cleared first so ids dropped from the config vanish. If reading fails
        // partway, the entries read so far remain, and dirty is still cleared.
        blockSettings.clear();
        try {
            List<? extends String> list = ClientConfig.PBR_METALLIC_BLOCKS.get();
            if (list != null) {
                for (String entry : list) {
                    // Format: blockId@settings or just blockId (uses defaults)
                    int sep = entry.indexOf('@');
                    // The split happens at the first '@', and sep > 0 demands a non-empty id
                    // before it. For example, "minecraft:gold_block@1|3|0" becomes Blobs with
                    // Sparkle glitter. An entry that starts with '@' is stored whole as an id with
                    // default settings.
                    if (sep > 0) {
                        String blockId = entry.substring(0, sep);
                        String data = entry.substring(sep + 1);
                        blockSettings.put(blockId, BlockPbrSettings.deserialize(data));
                    } else {
                        // Just a block ID - default settings
                        blockSettings.put(entry, new BlockPbrSettings());
                    }
                }
            }
        } catch (Exception e) {
            // Ignore config errors
        }
        dirty = false;
    }
    
    /**
     * Save to config.
     */
    public static void saveToConfig() {
        // The full list is rebuilt on every call in the map's iteration order, so the saved order
        // can change between saves. Errors are swallowed, and the in-memory change remains even
        // when the save fails.
        try {
            List<String> list = new ArrayList<>();
            for (Map.Entry<String, BlockPbrSettings> e : blockSettings.entrySet()) {
                list.add(e.getKey() + "@" + e.getValue().serialize());
            }
            ClientConfig.PBR_METALLIC_BLOCKS.set(list);
            ClientConfig.SPEC.save();
        } catch (Exception e) {
            // Ignore config errors
        }
    }
    
    // ---- SELECTION MANAGEMENT ----
    
    public static void addBlock(String blockId) {
        // An id that is already selected is left alone, so its settings are not reset; the
        // two-argument overload overwrites instead, and updateBlock only replaces ids that are
        // already present.
        if (blockId != null && !blockId.isEmpty() && !blockSettings.containsKey(blockId)) {
            blockSettings.put(blockId, new BlockPbrSettings());
            dirty = true;
            saveToConfig();
        }
    }
    
    public static void addBlock(String blockId, BlockPbrSettings settings) {
        if (blockId != null && !blockId.isEmpty()) {
            blockSettings.put(blockId, settings);
            dirty = true;
            saveToConfig();
        }
    }
    
    public static void updateBlock(String blockId, BlockPbrSettings settings) {
        if (blockId != null && blockSettings.containsKey(blockId)) {
            blockSettings.put(blockId, settings);
            dirty = true;
            saveToConfig();
        }
    }
    
    /**
     * Saves even when the id was not selected.
     */
    public static void removeBlock(String blockId) {
        blockSettings.remove(blockId);
        dirty = true;
        saveToConfig();
    }
    
    public static void clearAll() {
        blockSettings.clear();
        dirty = true;
        saveToConfig();
    }
    
    // ---- QUERY METHODS ----
    
    public static boolean isSelected(String blockId) {
        return blockSettings.containsKey(blockId);
    }
    
    /**
     * Converts the registry key to its "namespace:path" string so it matches the keys stored by
     * addBlock and loadFromConfig.
     */
    public static boolean isSelected(Block block) {
        ResourceLocation loc = BuiltInRegistries.BLOCK.getKey(block);
        return blockSettings.containsKey(loc.toString());
    }
    
    public static BlockPbrSettings getSettings(String blockId) {
        return blockSettings.get(blockId);
    }
    
    public static BlockPbrSettings getSettings(Block block) {
        ResourceLocation loc = BuiltInRegistries.BLOCK.getKey(block);
        return blockSettings.get(loc.toString());
    }
    
    /**
     * The result is a snapshot copy, so later selection changes do not show up in a set already
     * returned.
     */
    public static Set<String> getSelectedBlocks() {
        return Collections.unmodifiableSet(new HashSet<>(blockSettings.keySet()));
    }
    
    public static int getSelectedCount() {
        return blockSettings.size();
    }
    
    public static boolean hasAnySelected() {
        return !blockSettings.isEmpty();
    }
    
    // ---- SEARCH/BROWSE ----
    
    public static List<String> searchBlocks(String query) {
        // An empty query returns the first 50 ids in alphabetical order.
        if (query == null || query.isEmpty()) {
            return getAllBlockIds().stream()
                .limit(50)
                .collect(Collectors.toList());
        }
        
        // Both sides are lowercased with Locale.ROOT. The limit is applied after filtering, so the
        // result is the first 50 matches alphabetically.
        String lowerQuery = query.toLowerCase(Locale.ROOT);
        return getAllBlockIds().stream()
            .filter(id -> id.toLowerCase(Locale.ROOT).contains(lowerQuery))
            .limit(50)
            .collect(Collectors.toList());
    }
    
    /**
     * Walks and sorts the whole block registry on every call, including each search.
     */
    public static List<String> getAllBlockIds() {
        List<String> ids = new ArrayList<>();
        for (ResourceLocation loc : BuiltInRegistries.BLOCK.keySet()) {
            ids.add(loc.toString());
        }
        Collections.sort(ids);
        return ids;
    }
}
