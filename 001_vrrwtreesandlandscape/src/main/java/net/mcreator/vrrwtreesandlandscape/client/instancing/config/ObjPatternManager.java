/*
 * Keeps per-model pattern settings in an immutable snapshot map that readers use without locking,
 * plus two summary flags computed from it. The map is read from the OBJ_PATTERN_MODELS config list
 * of "id@field|field|..." strings on the first ensureLoaded, and each synchronized put or remove
 * deep-copies the map, republishes it and writes the whole list back to the config. The static
 * predicates judge one Settings for atlas, procedural field, pulse or albedo-target needs, and
 * publishSnapshot folds them into anyEnabled and anyNeedsAtlas.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class ObjPatternManager {
    /**
     * Replaced whole on every publish, never mutated, so readers need no lock.
     */
    private static volatile Map<ResourceLocation, Settings> SNAPSHOT = Map.of();
    private static volatile boolean loaded;
    private static volatile boolean anyEnabled;
    private static volatile boolean anyNeedsAtlas;

    private ObjPatternManager() {
    }

    public static final class Settings {
        public boolean enabled = true;
        public int slot = 1;
        public boolean invert = false;
        public float amount = 1.0f;
        public float scale = 1.0f;
        public float contrast = 1.4f;
        public float fadeStart = 24.0f;
        public float fadeEnd = 64.0f;
        public int fieldMode = 0;
        public int fieldSource = 0;
        public float fieldScale = 1.0f;
        public float fieldSpeed = 0.5f;
        public float fieldMix = 0.0f;
        public float maskLow = 0.35f;
        public float maskHigh = 0.75f;
        public int colorLow = 0;
        public int colorHigh = 1;
        public float colorAmount = 0.75f;
        public float metallicAmount = 0.0f;
        public boolean metallicFlow = false;
        public boolean overlay = true;
        public boolean shine = false;

        public boolean pulseEnabled = false;
        public float pulseMin = 0.01f;
        public float pulseMax = 0.06f;
        public float pulseSpeed = 0.5f;

        public boolean albedoTargetEnabled = false;
        /**
         * RGB packed into the low 24 bits; deserialize masks any parsed value to that range.
         */
        public int albedoTargetColor = 0xFFFFFF;
        public float albedoTargetRange = 0.08f;
        public boolean albedoTargetInvert = false;
        public boolean albedoAffectsField = false;

        public Settings copy() {
            Settings c = new Settings();
            c.enabled = this.enabled;
            c.slot = this.slot;
            c.invert = this.invert;
            c.amount = this.amount;
            c.scale = this.scale;
            c.contrast = this.contrast;
            c.fadeStart = this.fadeStart;
            c.fadeEnd = this.fadeEnd;
            c.fieldMode = this.fieldMode;
            c.fieldSource = this.fieldSource;
            c.fieldScale = this.fieldScale;
            c.fieldSpeed = this.fieldSpeed;
            c.fieldMix = this.fieldMix;
            c.maskLow = this.maskLow;
            c.maskHigh = this.maskHigh;
            c.colorLow = this.colorLow;
            c.colorHigh = this.colorHigh;
            c.colorAmount = this.colorAmount;
            c.metallicAmount = this.metallicAmount;
            c.metallicFlow = this.metallicFlow;
            c.overlay = this.overlay;
            c.shine = this.shine;
            c.pulseEnabled = this.pulseEnabled;
            c.pulseMin = this.pulseMin;
            c.pulseMax = this.pulseMax;
            c.pulseSpeed = this.pulseSpeed;
            c.albedoTargetEnabled = this.albedoTargetEnabled;
            c.albedoTargetColor = this.albedoTargetColor;
            c.albedoTargetRange = this.albedoTargetRange;
            c.albedoTargetInvert = this.albedoTargetInvert;
            c.albedoAffectsField = this.albedoAffectsField;
            return c;
        }

        /**
         * Writes 31 fields joined by '|' in the index order deserialize reads: fade values come
         * before amount, and fieldSource, overlay and shine follow the color fields rather than
         * declaration order.
         */
        public String serialize() {
            return enabled + "|" + slot + "|" + invert + "|" + fadeStart + "|" + fadeEnd + "|"
                    + amount + "|" + scale + "|" + contrast + "|" + fieldMode + "|"
                    + fieldScale + "|" + fieldSpeed + "|" + fieldMix + "|" + maskLow + "|"
                    + maskHigh + "|" + colorLow + "|" + colorHigh + "|" + colorAmount + "|"
                    + fieldSource + "|" + metallicAmount + "|" + metallicFlow + "|"
                    + overlay + "|" + shine + "|"
                    + pulseEnabled + "|" + pulseMin + "|" + pulseMax + "|" + pulseSpeed + "|"
                    + albedoTargetEnabled + "|" + albedoTargetColor + "|" + albedoTargetRange + "|"
                    + albedoTargetInvert + "|" + albedoAffectsField;
        }

        /**
         * Reads fields by index and keeps defaults for any missing, so shorter strings still load.
         * Integers are clamped: slot 0..16, fieldMode 0..3, colors 0..7, fieldSource 0..2. A parse
         * failure stops reading; earlier fields keep their parsed values and later ones their
         * defaults, including overlay, which then stays true.
         */
        public static Settings deserialize(String value) {
            Settings s = new Settings();
            try {
                String[] p = value.split("\\|");
                if (p.length > 0) s.enabled = Boolean.parseBoolean(p[0]);
                if (p.length > 1) s.slot = Math.max(0, Math.min(16, Integer.parseInt(p[1])));
                if (p.length > 2) s.invert = Boolean.parseBoolean(p[2]);
                if (p.length > 3) s.fadeStart = Float.parseFloat(p[3]);
                if (p.length > 4) s.fadeEnd = Float.parseFloat(p[4]);
                if (p.length > 5) s.amount = Float.parseFloat(p[5]);
                if (p.length > 6) s.scale = Float.parseFloat(p[6]);
                if (p.length > 7) s.contrast = Float.parseFloat(p[7]);
                if (p.length > 8) s.fieldMode = Math.max(0, Math.min(3, Integer.parseInt(p[8])));
                if (p.length > 9) s.fieldScale = Float.parseFloat(p[9]);
                if (p.length > 10) s.fieldSpeed = Float.parseFloat(p[10]);
                if (p.length > 11) s.fieldMix = Float.parseFloat(p[11]);
                if (p.length > 12) s.maskLow = Float.parseFloat(p[12]);
                if (p.length > 13) s.maskHigh = Float.parseFloat(p[13]);
                if (p.length > 14) s.colorLow = Math.max(0, Math.min(7, Integer.parseInt(p[14])));
                if (p.length > 15) s.colorHigh = Math.max(0, Math.min(7, Integer.parseInt(p[15])));
                if (p.length > 16) s.colorAmount = Float.parseFloat(p[16]);
                if (p.length > 17) s.fieldSource = Math.max(0, Math.min(2, Integer.parseInt(p[17])));
                if (p.length > 18) s.metallicAmount = Float.parseFloat(p[18]);
                if (p.length > 19) s.metallicFlow = Boolean.parseBoolean(p[19]);
                if (p.length > 21) s.shine = Boolean.parseBoolean(p[21]);
                // Without index 20, overlay is derived: true only with no field, metallicAmount
                // not above 0.01 and colorAmount not above 0. Since colorAmount defaults to 0.75,
                // "true|3" gives fieldMode 0, metallicAmount 0, colorAmount 0.75, so overlay is
                // false. The negated comparisons also treat NaN as not above.
                if (p.length > 20) s.overlay = Boolean.parseBoolean(p[20]);
                else s.overlay = s.fieldMode <= 0 && !(s.metallicAmount > 0.01f) && !(s.colorAmount > 0.0f);
                if (p.length > 22) s.pulseEnabled = Boolean.parseBoolean(p[22]);
                if (p.length > 23) s.pulseMin = Float.parseFloat(p[23]);
                if (p.length > 24) s.pulseMax = Float.parseFloat(p[24]);
                if (p.length > 25) s.pulseSpeed = Float.parseFloat(p[25]);
                if (p.length > 26) s.albedoTargetEnabled = Boolean.parseBoolean(p[26]);
                // parseInt accepts a signed decimal and the mask keeps 24 bits, so "-1" becomes
                // 0xFFFFFF, written back by serialize as 16777215.
                if (p.length > 27) s.albedoTargetColor = Integer.parseInt(p[27]) & 0xFFFFFF;
                if (p.length > 28) s.albedoTargetRange = Float.parseFloat(p[28]);
                if (p.length > 29) s.albedoTargetInvert = Boolean.parseBoolean(p[29]);
                if (p.length > 30) s.albedoAffectsField = Boolean.parseBoolean(p[30]);
            } catch (RuntimeException ignored) {
            }
            return s;
        }
    }

    /**
     * Not synchronized: two threads that both see loaded false each call loadFromConfig, which
     * runs them one after the other.
     */
    public static void ensureLoaded() {
        if (!loaded) loadFromConfig();
    }

    /**
     * Skips blank entries and unparsable ids, gives default settings to an entry without '@', and
     * lets a repeated id keep its first position with the later settings. A runtime exception ends
     * the loop but still publishes what was parsed.
     */
    public static synchronized void loadFromConfig() {
        LinkedHashMap<ResourceLocation, Settings> next = new LinkedHashMap<>();
        try {
            List<? extends String> entries = ClientConfig.OBJ_PATTERN_MODELS.get();
            if (entries != null) {
                for (String entry : entries) {
                    if (entry == null || entry.isBlank()) {
                        continue;
                    }
                    int split = entry.indexOf('@');
                    String idText = split >= 0 ? entry.substring(0, split) : entry;
                    ResourceLocation id = ResourceLocation.tryParse(idText);
                    if (id == null) {
                        continue;
                    }
                    Settings settings = split >= 0 ? Settings.deserialize(entry.substring(split + 1)) : new Settings();
                    next.put(id, settings.copy());
                }
            }
        } catch (RuntimeException ignored) {
        }
        publishSnapshot(next);
        loaded = true;
    }

    /**
     * Returns the snapshot's own instance, not a copy; editing it would not recompute the flags or
     * save, so callers that edit should use getCopy.
     */
    public static Settings get(ResourceLocation modelId) {
        return modelId == null ? null : SNAPSHOT.get(modelId);
    }

    public static Settings getCopy(ResourceLocation modelId) {
        Settings settings = get(modelId);
        return settings == null ? null : settings.copy();
    }

    /**
     * Read-only key view of the snapshot current at the call; later publishes do not change it.
     */
    public static Set<ResourceLocation> selectedModels() {
        return SNAPSHOT.keySet();
    }

    public static boolean anyEnabled() {
        return anyEnabled;
    }

    public static boolean anyNeedsAtlas() {
        return anyNeedsAtlas;
    }

    /**
     * Every predicate checks null and enabled first, so null or disabled settings have no work.
     * Example: default Settings (enabled, slot 1) needs the atlas and counts as work; slot 0,
     * fieldMode 0 and pulse off does none.
     */
    public static boolean hasAnyWork(Settings settings) {
        return needsAtlas(settings) || needsProceduralField(settings) || hasPulse(settings) || needsAlbedoTarget(settings);
    }

    /**
     * Uses the larger magnitude, so pulseMin -0.02 with pulseMax 0 still counts (0.02 > 0.00001),
     * while both near zero count as no pulse even with pulseEnabled set.
     */
    public static boolean hasPulse(Settings settings) {
        return settings != null && settings.enabled && settings.pulseEnabled
                && Math.max(Math.abs(settings.pulseMin), Math.abs(settings.pulseMax)) > 0.00001f;
    }

    public static boolean needsAtlas(Settings settings) {
        return settings != null && settings.enabled && settings.slot > 0;
    }

    public static boolean needsProceduralField(Settings settings) {
        return settings != null && settings.enabled && settings.fieldMode > 0;
    }

    /**
     * The target counts only alongside something it applies to: an active pulse, or a procedural
     * field with albedoAffectsField set.
     */
    public static boolean needsAlbedoTarget(Settings settings) {
        return settings != null && settings.enabled && settings.albedoTargetEnabled
                && (hasPulse(settings)
                || (settings.albedoAffectsField && settings.fieldMode > 0));
    }

    /**
     * Stores a copy so the caller's object can be edited afterwards without touching the snapshot;
     * a null id or settings is ignored.
     */
    public static synchronized void put(ResourceLocation modelId, Settings settings) {
        if (modelId == null || settings == null) {
            return;
        }
        LinkedHashMap<ResourceLocation, Settings> next = mutableCopy();
        next.put(modelId, settings.copy());
        publishAndSave(next);
    }

    public static synchronized void remove(ResourceLocation modelId) {
        if (modelId == null || !SNAPSHOT.containsKey(modelId)) {
            return;
        }
        LinkedHashMap<ResourceLocation, Settings> next = mutableCopy();
        next.remove(modelId);
        publishAndSave(next);
    }

    /**
     * Stops scanning once both flags are true, since neither can turn false again; anyEnabled
     * means some model has any work, anyNeedsAtlas that some enabled model has a slot above 0.
     */
    private static void publishSnapshot(Map<ResourceLocation, Settings> source) {
        boolean enabled = false;
        boolean atlas = false;
        for (Settings settings : source.values()) {
            if (hasAnyWork(settings)) enabled = true;
            if (needsAtlas(settings)) atlas = true;
            if (enabled && atlas) break;
        }
        SNAPSHOT = Collections.unmodifiableMap(new LinkedHashMap<>(source));
        anyEnabled = enabled;
        anyNeedsAtlas = atlas;
    }

    /**
     * Deep-copies each value so the working map shares no objects with the published snapshot.
     */
    private static LinkedHashMap<ResourceLocation, Settings> mutableCopy() {
        LinkedHashMap<ResourceLocation, Settings> next = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Settings> entry : SNAPSHOT.entrySet()) {
            next.put(entry.getKey(), entry.getValue().copy());
        }
        return next;
    }

    /**
     * Copies each value again, encodes it as "namespace:path@" plus serialize(), then publishes
     * before writing the list to the config and saving. Setting loaded keeps a later ensureLoaded
     * from replacing these edits with a reread.
     */
    private static void publishAndSave(Map<ResourceLocation, Settings> source) {
        LinkedHashMap<ResourceLocation, Settings> frozen = new LinkedHashMap<>();
        java.util.List<String> encoded = new java.util.ArrayList<>(source.size());
        for (Map.Entry<ResourceLocation, Settings> entry : source.entrySet()) {
            Settings value = entry.getValue().copy();
            frozen.put(entry.getKey(), value);
            encoded.add(entry.getKey() + "@" + value.serialize());
        }
        publishSnapshot(frozen);
        loaded = true;
        ClientConfig.OBJ_PATTERN_MODELS.set(encoded);
        ClientConfig.SPEC.save();
    }
}
