/*
 * Keeps per-model depth settings, keyed by model id, in an immutable snapshot map that readers use
 * without locking and that writers replace whole. The map is read from the OBJ_DEPTH_MODELS config
 * list of "id@a|b|..." strings on the first ensureLoaded. Each synchronized put or remove
 * deep-copies the map, republishes it with two summary flags and writes the full list back to the
 * config.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class ObjDepthManager {
    /**
     * Never mutated in place: each publish swaps in a new unmodifiable map, so a reader holding an
     * old reference still sees a consistent set.
     */
    private static volatile Map<ResourceLocation, Settings> SNAPSHOT = Map.of();
    /**
     * Set after the first load or save; once true, ensureLoaded stops rereading the config, so
     * in-memory edits are not overwritten by it.
     */
    private static volatile boolean loaded;
    private static volatile boolean anyEnabled;
    private static volatile boolean anyPattern;

    private ObjDepthManager() {
    }

    public static final class Settings {
        public boolean enabled = true;
        public boolean useAlbedo = true;
        public boolean usePattern = false;
        public boolean invert = false;
        public float strength = 0.035f;
        public float contrast = 1.4f;
        public float bias = 0f;
        public float patternWeight = 1f;
        public float patternScale = 1f;
        public int patternSlot = 0;
        public float fadeStart = 6f;
        public float fadeEnd = 16f;

        public Settings copy() {
            Settings c = new Settings();
            c.enabled = this.enabled; c.useAlbedo = this.useAlbedo; c.usePattern = this.usePattern; c.invert = this.invert;
            c.strength = this.strength; c.contrast = this.contrast; c.bias = this.bias; c.patternWeight = this.patternWeight;
            c.patternScale = this.patternScale; c.patternSlot = this.patternSlot; c.fadeStart = this.fadeStart; c.fadeEnd = this.fadeEnd;
            return c;
        }

        /**
         * Writes twelve fields joined by '|' in the order deserialize reads them; patternSlot
         * comes last, after fadeEnd, not in declaration order.
         */
        public String serialize() {
            return enabled + "|" + useAlbedo + "|" + usePattern + "|" + invert + "|"
                    + strength + "|" + contrast + "|" + bias + "|" + patternWeight + "|"
                    + patternScale + "|" + fadeStart + "|" + fadeEnd + "|" + patternSlot;
        }

        /**
         * Fills fields left to right and keeps defaults for any that are missing, so shorter
         * strings still load. Example: "true|true|false|false|abc" sets the four booleans, then
         * parsing "abc" throws, so strength stays 0.035 and patternSlot stays 0 because the else
         * branch is never reached.
         */
        public static Settings deserialize(String value) {
            Settings s = new Settings();
            try {
                String[] p = value.split("\\|");
                if (p.length > 0) s.enabled = Boolean.parseBoolean(p[0]);
                if (p.length > 1) s.useAlbedo = Boolean.parseBoolean(p[1]);
                if (p.length > 2) s.usePattern = Boolean.parseBoolean(p[2]);
                if (p.length > 3) s.invert = Boolean.parseBoolean(p[3]);
                if (p.length > 4) s.strength = Float.parseFloat(p[4]);
                if (p.length > 5) s.contrast = Float.parseFloat(p[5]);
                if (p.length > 6) s.bias = Float.parseFloat(p[6]);
                if (p.length > 7) s.patternWeight = Float.parseFloat(p[7]);
                if (p.length > 8) s.patternScale = Float.parseFloat(p[8]);
                if (p.length > 9) s.fadeStart = Float.parseFloat(p[9]);
                if (p.length > 10) s.fadeEnd = Float.parseFloat(p[10]);
                // Clamped to 0..16, so "20" becomes 16 and "-3" becomes 0; a string without this
                // field but with usePattern true gets slot 1, which publishSnapshot needs to count
                // it in anyPattern.
                if (p.length > 11) s.patternSlot = Math.max(0, Math.min(16, Integer.parseInt(p[11])));
                else if (s.usePattern) s.patternSlot = 1;
            } catch (RuntimeException ignored) {}
            return s;
        }
    }

    public static void ensureLoaded() {
        if (!loaded) loadFromConfig();
    }

    /**
     * Blank entries and unparsable ids are skipped, an entry without '@' gets default settings,
     * and a repeated id keeps its first position but the later settings. A runtime exception stops
     * the loop, yet the entries parsed before it are still published.
     */
    public static synchronized void loadFromConfig() {
        LinkedHashMap<ResourceLocation, Settings> next = new LinkedHashMap<>();
        try {
            List<? extends String> entries = ClientConfig.OBJ_DEPTH_MODELS.get();
            if (entries != null) {
                for (String entry : entries) {
                    if (entry == null || entry.isBlank()) continue;
                    int split = entry.indexOf('@');
                    String idText = split >= 0 ? entry.substring(0, split) : entry;
                    ResourceLocation id = ResourceLocation.tryParse(idText);
                    if (id == null) continue;
                    Settings settings = split >= 0 ? Settings.deserialize(entry.substring(split + 1)) : new Settings();
                    next.put(id, settings.copy());
                }
            }
        } catch (RuntimeException ignored) {}
        publishSnapshot(next);
        loaded = true;
    }

    /**
     * Returns the instance held in the live snapshot, not a copy; editing it would neither
     * recompute the flags nor reach the config, so use getCopy to edit.
     */
    public static Settings get(ResourceLocation modelId) {
        Settings settings = modelId == null ? null : SNAPSHOT.get(modelId);
        return settings == null ? null : settings;
    }

    public static Settings getCopy(ResourceLocation modelId) {
        Settings settings = get(modelId);
        return settings == null ? null : settings.copy();
    }

    /**
     * A read-only view of the current snapshot's keys; a later publish swaps in a new map, so this
     * set does not follow later changes.
     */
    public static Set<ResourceLocation> selectedModels() {
        return SNAPSHOT.keySet();
    }

    public static boolean anyEnabled() {
        return anyEnabled;
    }

    public static boolean anyPattern() {
        return anyPattern;
    }

    /**
     * Stores a copy, so later edits to the caller's object do not leak into the snapshot.
     */
    public static synchronized void put(ResourceLocation modelId, Settings settings) {
        if (modelId == null || settings == null) return;
        LinkedHashMap<ResourceLocation, Settings> next = mutableCopy();
        next.put(modelId, settings.copy());
        publishAndSave(next);
    }

    public static synchronized void remove(ResourceLocation modelId) {
        if (modelId == null || !SNAPSHOT.containsKey(modelId)) return;
        LinkedHashMap<ResourceLocation, Settings> next = mutableCopy();
        next.remove(modelId);
        publishAndSave(next);
    }

    private static void publishSnapshot(Map<ResourceLocation, Settings> source) {
        boolean enabled = false;
        boolean pattern = false;
        for (Settings settings : source.values()) {
            // Counts an entry only when it is enabled and uses albedo or pattern; anyPattern also
            // needs a slot above 0, so usePattern with slot 0 sets anyEnabled but not anyPattern.
            if (settings != null && settings.enabled && (settings.useAlbedo || settings.usePattern)) {
                enabled = true;
                if (settings.usePattern && settings.patternSlot > 0) pattern = true;
            }
        }
        SNAPSHOT = Collections.unmodifiableMap(new LinkedHashMap<>(source));
        anyEnabled = enabled;
        anyPattern = pattern;
    }

    /**
     * Deep-copies every value so edits to the working map never touch objects a reader may hold
     * from the published snapshot.
     */
    private static LinkedHashMap<ResourceLocation, Settings> mutableCopy() {
        LinkedHashMap<ResourceLocation, Settings> next = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Settings> entry : SNAPSHOT.entrySet()) {
            next.put(entry.getKey(), entry.getValue().copy());
        }
        return next;
    }

    /**
     * Each entry is encoded as the id's "namespace:path" text, '@', then serialize(), the format
     * loadFromConfig splits at the first '@'.
     */
    private static void publishAndSave(Map<ResourceLocation, Settings> source) {
        LinkedHashMap<ResourceLocation, Settings> frozen = new LinkedHashMap<>();
        List<String> encoded = new ArrayList<>(source.size());
        for (Map.Entry<ResourceLocation, Settings> entry : source.entrySet()) {
            Settings value = entry.getValue().copy();
            frozen.put(entry.getKey(), value);
            encoded.add(entry.getKey() + "@" + value.serialize());
        }
        publishSnapshot(frozen);
        loaded = true;
        ClientConfig.OBJ_DEPTH_MODELS.set(encoded);
        ClientConfig.SPEC.save();
    }
}
