/*
 * Compiles configuration lines of the form v1|selector|state|density|tint|weights into an
 * immutable Snapshot, and resolves any biome to a grass profile. Resolution tries an exact-id
 * rule, then tag rules, then a built-in per-biome table, then a fallback driven by tags and
 * climate. Every profile's suffixes are remapped to the nearest available slot during compilation,
 * so a resolved profile only names available suffixes. With a registry, each biome is resolved
 * once into a raw-id array, so holder lookups become an index. Per-biome salts mixed with block
 * coordinates give the hashes that pickSuffix turns into weighted variant choices.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.core.IdMap;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/**
 * Pure biome-to-grass-profile compiler and runtime resolver.
 *
 * <p>The lookup order is exact biome id → tag selectors in config order →
 * compiled built-in vanilla id → explicit climate fallback. Later entries for an
 * exact id override earlier entries.</p>
 */
public final class GrassBiomeProfiles {
    /**
     * Inclusive suffix range shared by WeightedSuffix, slotLabel, remapSuffix and the remap table.
     * The table has MAX_SUFFIX + 1 entries, so a suffix can be used directly as an index.
     */
    public static final int MIN_SUFFIX = 1;
    public static final int MAX_SUFFIX = 16;
    /**
     * Slot used on its own when no valid available suffix is supplied, which marks the snapshot as
     * using the virtual fallback.
     */
    public static final int DEFAULT_FALLBACK_SUFFIX = 1;
    /**
     * Indexed by suffix - 1, so there must be exactly MAX_SUFFIX labels. For example, slotLabel(1)
     * is "field_fine" and slotLabel(16) is "wet_groundcover".
     */
    public static final List<String> SLOT_LABELS = List.of(
            "field_fine", "forest_soft", "savanna_dry", "wetland_sedge",
            "jungle_broad", "alpine_short", "taiga_coarse", "dark_forest",
            "meadow_light", "badlands_sparse", "cherry_soft", "lush_moss",
            "forest_fern", "leafy_tuft", "dry_scrub", "wet_groundcover");

    /**
     * Vanilla dimension tag ids, tested before the common-namespace tags in climateFallback. A
     * match on any one of them turns grass off.
     */
    private static final ResourceLocation OCEAN_TAG = BiomeTags.IS_OCEAN.location();
    private static final ResourceLocation NETHER_TAG = BiomeTags.IS_NETHER.location();
    private static final ResourceLocation END_TAG = BiomeTags.IS_END.location();
    /** Common-namespace tags that disable grass. Vanilla dimension tags are checked first. */
    private static final Set<ResourceLocation> COMMON_GRASSLESS_TAGS = Set.of(
            common("is_void"), common("is_ocean"), common("is_desert"), common("is_snowy"),
            common("is_icy"), common("is_nether"), common("is_end"), common("is_beach"),
            common("is_stony_shores"), common("is_mushroom"));

    /** Common thematic tags, checked in order. */
    private static final List<ThematicFallback> COMMON_THEMATIC_FALLBACKS = List.of(
            new ThematicFallback(common("is_lush"), mc("lush_caves")),
            new ThematicFallback(common("is_swamp"), mc("swamp")),
            new ThematicFallback(common("is_jungle"), mc("jungle")),
            new ThematicFallback(common("is_taiga"), mc("taiga")),
            new ThematicFallback(common("is_savanna"), mc("savanna")),
            new ThematicFallback(common("is_forest"), mc("forest")),
            new ThematicFallback(common("is_plains"), mc("plains")));

    /**
     * Must be initialized before BUILTIN_PROFILES, because putOff inserts this instance while that
     * map is built during static initialization. remapProfile also returns it for every disabled
     * profile.
     */
    private static final Profile OFF = Profile.off();

    /**
     * Any check in createBuiltinProfiles that throws here makes class initialization fail, so
     * every use of this class fails with it.
     */
    private static final Map<ResourceLocation, Profile> BUILTIN_PROFILES = createBuiltinProfiles();
    /**
     * Declared before the published field, because the initial snapshot is compiled from this set
     * during the same static initialization.
     */
    private static final Set<Integer> ALL_SUFFIXES = createAllSuffixes();
    /**
     * Incremented only by publish, so the first published snapshot gets generation 1. Snapshots
     * returned straight from compile, including the initial one, carry generation 0.
     */
    private static final AtomicLong GENERATION = new AtomicLong();

    /** Initial snapshot with no config entries and every suffix available. */
    private static volatile Snapshot published = compile(List.of(), ALL_SUFFIXES);

    private GrassBiomeProfiles() {
    }

    /**
     * The prefix is used both to recognize a selector while parsing and to write it back out, so
     * the two stay symmetric.
     */
    public enum SelectorKind {
        ID("id:"),
        TAG("tag:");

        private final String prefix;

        SelectorKind(String prefix) {
            this.prefix = prefix;
        }

        String prefix() {
            return prefix;
        }
    }

    /**
     * Records which resolve stage produced a ResolvedProfile, in the order resolve tries them.
     */
    public enum Source {
        EXACT_OVERRIDE,
        TAG_OVERRIDE,
        BUILTIN,
        CLIMATE_FALLBACK
    }

    /**
     * Null parts are rejected here, so every selector can be serialized. For example, a tag
     * selector on c:is_forest serializes as "tag:c:is_forest".
     */
    public record Selector(SelectorKind kind, ResourceLocation location) {
        public Selector {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(location, "location");
        }

        public String serialize() {
            return kind.prefix() + location;
        }
    }

    /**
     * Out-of-range suffixes and non-positive weights throw IllegalArgumentException, which
     * compileInternal records as a rejected entry rather than a rule.
     */
    public record WeightedSuffix(int suffix, int weight) {
        public WeightedSuffix {
            if (suffix < MIN_SUFFIX || suffix > MAX_SUFFIX) {
                throw new IllegalArgumentException("Grass suffix must be in " + MIN_SUFFIX + ".." + MAX_SUFFIX + ": " + suffix);
            }
            if (weight <= 0) {
                throw new IllegalArgumentException("Grass weight must be positive: " + weight);
            }
        }
    }

    /**
     * Active profiles hold one to four distinct suffix weights. Disabled profiles must be
     * exactly off with zero density, no tint and no variants.
     */
    public record Profile(boolean enabled, int densityPermille, Integer tintRgb,
                          List<WeightedSuffix> variants) {
        /**
         * Variants are copied into an unmodifiable list first, so later checks and the stored list
         * see the same elements. The weight total is summed as a long so it cannot wrap before the
         * comparison. For example, two weights of 2000000000 total 4000000000 and are rejected.
         * That bound is what keeps the int sums in totalWeight and ResolvedProfile from
         * overflowing.
         */
        public Profile {
            variants = List.copyOf(Objects.requireNonNull(variants, "variants"));
            if (!enabled) {
                if (densityPermille != 0 || tintRgb != null || !variants.isEmpty()) {
                    throw new IllegalArgumentException("Disabled grass profiles must be exactly off/0/-/-");
                }
            } else {
                if (densityPermille < 1 || densityPermille > 1000) {
                    throw new IllegalArgumentException("Enabled grass density must be in 1..1000 permille");
                }
                if (tintRgb != null && (tintRgb < 0 || tintRgb > 0xFFFFFF)) {
                    throw new IllegalArgumentException("Grass tint must be a 24-bit RGB value");
                }
                if (variants.isEmpty() || variants.size() > 4) {
                    throw new IllegalArgumentException("Enabled grass profiles need one to four suffix weights");
                }
                Set<Integer> suffixes = new HashSet<>();
                long total = 0L;
                for (WeightedSuffix variant : variants) {
                    Objects.requireNonNull(variant, "variant");
                    if (!suffixes.add(variant.suffix())) {
                        throw new IllegalArgumentException("Duplicate grass suffix " + variant.suffix());
                    }
                    total += variant.weight();
                }
                if (total > Integer.MAX_VALUE) {
                    throw new IllegalArgumentException("Grass weight total exceeds signed 32-bit range");
                }
            }
        }

        /**
         * The only valid disabled shape: density 0, no tint, no variants.
         */
        public static Profile off() {
            return new Profile(false, 0, null, List.of());
        }

        /**
         * The varargs array goes through List.of, so a null variant throws there before the
         * constructor's own checks run.
         */
        public static Profile active(int densityPermille, Integer tintRgb, WeightedSuffix... variants) {
            return new Profile(true, densityPermille, tintRgb, List.of(variants));
        }

        /**
         * A null tint maps to an empty OptionalInt, which applyTintMultiplier treats as "leave the
         * colour unchanged".
         */
        public OptionalInt tint() {
            return tintRgb == null ? OptionalInt.empty() : OptionalInt.of(tintRgb);
        }

        /**
         * Recomputed on every call. Plain int addition is enough because the constructor already
         * rejected totals above Integer.MAX_VALUE.
         */
        public int totalWeight() {
            int total = 0;
            for (WeightedSuffix variant : variants) {
                total += variant.weight();
            }
            return total;
        }
    }

    /** Parsed entries keep even unsupported vN records so the normalized v1 file can preserve them. */
    public sealed interface ConfigEntry permits RuleEntry, PassthroughEntry {
        /**
         * Returns the text a save writes back for this entry.
         */
        String serialize();
    }

    /**
     * A successfully parsed v1 line. The profile held here keeps the suffixes as written, before
     * any remapping.
     */
    public record RuleEntry(Selector selector, Profile profile) implements ConfigEntry {
        public RuleEntry {
            Objects.requireNonNull(selector, "selector");
            Objects.requireNonNull(profile, "profile");
        }

        @Override
        public String serialize() {
            return GrassBiomeProfiles.serializeRule(selector, profile);
        }
    }

    /**
     * Holds the raw text of an entry tagged with a version other than v1. It is written back
     * unchanged and never becomes a rule.
     */
    public record PassthroughEntry(String raw) implements ConfigEntry {
        public PassthroughEntry {
            Objects.requireNonNull(raw, "raw");
        }

        @Override
        public String serialize() {
            return raw;
        }
    }

    /**
     * Only the reason is required. A null element in the input list fails parseEntry with the
     * message "raw" and is recorded with a null raw text.
     */
    public record RejectedEntry(String raw, String reason) {
        public RejectedEntry {
            Objects.requireNonNull(reason, "reason");
        }
    }

    /** Climate values used by the fallback resolver. */
    public record Climate(float temperature, float downfall, boolean hasPrecipitation) {
    }

    /** Immutable profile resolved for one biome. */
    public static final class ResolvedProfile {
        private final ResourceLocation biomeId;
        private final Profile profile;
        /**
         * Running sums of the variant weights in list order. For example, weights 50, 35, 15 give
         * 50, 85, 100. pickSuffix finds the first sum above its target.
         */
        private final int[] cumulativeWeights;
        private final int totalWeight;
        /**
         * Computed once from the biome id, so every coordinate hash for this biome starts from the
         * same value.
         */
        private final int biomeSalt;
        private final Source source;
        /**
         * Null for built-in and climate-fallback results. Exposed through matchedSelector as an
         * Optional.
         */
        private final Selector matchedSelector;

        /**
         * A disabled profile has no variants, so the cumulative array is empty and totalWeight is
         * 0.
         */
        private ResolvedProfile(ResourceLocation biomeId, Profile profile, Source source,
                                Selector matchedSelector) {
            this.biomeId = Objects.requireNonNull(biomeId, "biomeId");
            this.profile = Objects.requireNonNull(profile, "profile");
            this.source = Objects.requireNonNull(source, "source");
            this.matchedSelector = matchedSelector;
            this.biomeSalt = GrassBiomeProfiles.biomeSalt(biomeId);
            this.cumulativeWeights = new int[profile.variants().size()];
            int total = 0;
            for (int i = 0; i < cumulativeWeights.length; i++) {
                total += profile.variants().get(i).weight();
                cumulativeWeights[i] = total;
            }
            this.totalWeight = total;
        }

        public ResourceLocation biomeId() {
            return biomeId;
        }

        public boolean enabled() {
            return profile.enabled();
        }

        public int densityPermille() {
            return profile.densityPermille();
        }

        public OptionalInt tintRgb() {
            return profile.tint();
        }

        public List<WeightedSuffix> variants() {
            return profile.variants();
        }

        public int totalWeight() {
            return totalWeight;
        }

        public int biomeSalt() {
            return biomeSalt;
        }

        public Source source() {
            return source;
        }

        public Optional<Selector> matchedSelector() {
            return Optional.ofNullable(matchedSelector);
        }

        /**
         * Picks a variant suffix by weight from one mixed hash. Disabled profiles return 0.
         */
        public int pickSuffix(int hash) {
            // Disabled profiles return 0 before boundedFromHash is reached, since that method
            // throws on a bound of 0.
            if (!profile.enabled()) {
                return 0;
            }
            // With the plains weights 50, 35, 15 (all slots available), hash 0x80000000 gives
            // target 50. Since 50 is not below 50 but is below 85, the result is suffix 9.
            int target = boundedFromHash(hash, totalWeight);
            for (int i = 0; i < cumulativeWeights.length; i++) {
                if (target < cumulativeWeights[i]) {
                    return profile.variants().get(i).suffix();
                }
            }
            // For enabled profiles this point is never reached: the target is below totalWeight,
            // and the last cumulative sum equals totalWeight.
            throw new IllegalStateException("Unreachable weighted-pick state");
        }

        /**
         * Uses this profile's optional tint. The alpha byte of the input is dropped from the
         * result.
         */
        public int applyTintMultiplier(int vanillaRgb) {
            return GrassBiomeProfiles.applyTintMultiplier(vanillaRgb, tintRgb());
        }
    }

    /** Immutable compiled rule set. One reference swap publishes all visible state together. */
    public static final class Snapshot {
        private final long generation;
        private final Map<ResourceLocation, Profile> exactOverrides;
        private final List<TagRule> tagOverrides;
        private final Map<ResourceLocation, Profile> builtins;
        /**
         * Sorted ascending and never empty. Index 0 is the smallest slot, which remapSuffix uses
         * for out-of-range input.
         */
        private final List<Integer> availableSuffixes;
        /**
         * Indexed directly by suffix 1 to 16. Element 0 is never written and stays 0.
         */
        private final int[] suffixRemap;
        private final boolean virtualFallback;
        private final List<ConfigEntry> configEntries;
        private final List<RejectedEntry> rejectedEntries;
        /**
         * Null when the snapshot was compiled without a registry. The table lookup in
         * resolve(Holder) is then skipped.
         */
        private final IdMap<Holder<Biome>> holderIds;
        /**
         * Null without a registry. Otherwise a raw id whose holder was skipped during compilation
         * leaves a null element here.
         */
        private final ResolvedProfile[] byRawId;

        private Snapshot(long generation, Map<ResourceLocation, Profile> exactOverrides,
                         List<TagRule> tagOverrides, Map<ResourceLocation, Profile> builtins,
                         List<Integer> availableSuffixes, int[] suffixRemap, boolean virtualFallback,
                         List<ConfigEntry> configEntries, List<RejectedEntry> rejectedEntries,
                         IdMap<Holder<Biome>> holderIds, ResolvedProfile[] byRawId) {
            // Collections and arrays are copied, so later changes to the caller's lists or arrays
            // do not show through the snapshot. The holder id map is kept by reference.
            this.generation = generation;
            this.exactOverrides = Collections.unmodifiableMap(new LinkedHashMap<>(exactOverrides));
            this.tagOverrides = List.copyOf(tagOverrides);
            this.builtins = Collections.unmodifiableMap(new LinkedHashMap<>(builtins));
            this.availableSuffixes = List.copyOf(availableSuffixes);
            this.suffixRemap = suffixRemap.clone();
            this.virtualFallback = virtualFallback;
            this.configEntries = List.copyOf(configEntries);
            this.rejectedEntries = List.copyOf(rejectedEntries);
            this.holderIds = holderIds;
            // The copy is shallow. The ResolvedProfile elements are shared, which works because
            // ResolvedProfile exposes no setters.
            this.byRawId = byRawId == null ? null : byRawId.clone();
        }

        public long generation() {
            return generation;
        }

        /**
         * Keyed by biome id with remapped profiles. For a repeated id, the last config entry's
         * profile is stored here.
         */
        public Map<ResourceLocation, Profile> exactOverrides() {
            return exactOverrides;
        }

        /**
         * Rebuilds RuleEntry objects from the compiled rules. Their profiles are the remapped
         * ones, so they can differ from the original config text.
         */
        public List<RuleEntry> orderedTagOverrides() {
            List<RuleEntry> result = new ArrayList<>(tagOverrides.size());
            for (TagRule rule : tagOverrides) {
                result.add(new RuleEntry(rule.selector, rule.profile));
            }
            return List.copyOf(result);
        }

        /**
         * Remapped to this snapshot's available slots, unlike the static builtinProfiles, which
         * returns the table as written.
         */
        public Map<ResourceLocation, Profile> builtinProfiles() {
            return builtins;
        }

        public List<Integer> availableSuffixes() {
            return availableSuffixes;
        }

        /** True when no valid suffix was supplied and slot 1 stands in for all of them. */
        public boolean usesVirtualFallback() {
            return virtualFallback;
        }

        /** Parsed rule and passthrough entries in config order. */
        public List<ConfigEntry> configEntries() {
            return configEntries;
        }

        /** Normalized file content; rejected raw entries are excluded. */
        public List<String> serializedEntriesForSave() {
            // Rule entries are re-serialized from their parsed, unremapped profiles, so the saved
            // suffixes are the configured ones. Formatting is normalized: a tint written as
            // "#d8e8b8" is saved as "D8E8B8".
            List<String> result = new ArrayList<>(configEntries.size());
            for (ConfigEntry entry : configEntries) {
                result.add(entry.serialize());
            }
            return List.copyOf(result);
        }

        public List<RejectedEntry> rejectedEntries() {
            return rejectedEntries;
        }

        /**
         * True only for snapshots built by the compile overloads that take a registry.
         */
        public boolean registryCompiled() {
            return byRawId != null;
        }

        public int compiledRawIdCapacity() {
            return byRawId == null ? 0 : byRawId.length;
        }

        /** Remap a stable suffix by distance, preferring the smaller generated id on a tie. */
        public int remapSuffix(int stableSuffix) {
            // Out-of-range input returns the smallest available slot. With available slots 4 and
            // 8, suffix 6 is at distance 2 from both and maps to 4, and suffix 1 also maps to 4.
            if (stableSuffix < MIN_SUFFIX || stableSuffix > MAX_SUFFIX) {
                return availableSuffixes.get(0);
            }
            return suffixRemap[stableSuffix];
        }

        /** Resolves by id, tags and climate: exact id, then tag rules, then builtin, then climate fallback. */
        public ResolvedProfile resolve(ResourceLocation biomeId, Set<ResourceLocation> biomeTags,
                                       Climate climate) {
            Objects.requireNonNull(biomeId, "biomeId");
            // A null tag set is treated as empty, so only exact, built-in and climate stages can
            // then match.
            Set<ResourceLocation> tags = biomeTags == null ? Set.of() : biomeTags;

            Profile exact = exactOverrides.get(biomeId);
            if (exact != null) {
                Selector selector = new Selector(SelectorKind.ID, biomeId);
                return resolved(biomeId, exact, Source.EXACT_OVERRIDE, selector);
            }

            // Rules are tested in config order and the first tag present wins, even if later rules
            // also match. Repeated tag selectors are all kept, unlike exact ids, where the last
            // one replaces earlier ones.
            for (TagRule rule : tagOverrides) {
                if (tags.contains(rule.selector.location())) {
                    return resolved(biomeId, rule.profile, Source.TAG_OVERRIDE, rule.selector);
                }
            }

            Profile builtin = builtins.get(biomeId);
            if (builtin != null) {
                return resolved(biomeId, builtin, Source.BUILTIN, null);
            }

            // climateFallback returns profiles from the static, unremapped table, so they are
            // remapped here to this snapshot's slots.
            Profile fallback = remapProfile(climateFallback(tags, climate), suffixRemap);
            return resolved(biomeId, fallback, Source.CLIMATE_FALLBACK, null);
        }

        /** Uses the compiled raw-id table when available, otherwise resolves from the holder. */
        public ResolvedProfile resolve(Holder<Biome> biome) {
            Objects.requireNonNull(biome, "biome");
            // The precomputed entry is used only when it exists. Any miss falls through to a full
            // resolve, which builds a new ResolvedProfile on every call.
            if (holderIds != null && byRawId != null) {
                int rawId = holderIds.getId(biome);
                if (rawId >= 0 && rawId < byRawId.length && byRawId[rawId] != null) {
                    return byRawId[rawId];
                }
            }

            // A holder with no registry key resolves under a fixed placeholder id, so its salt and
            // exact-id lookup use that id.
            ResourceLocation biomeId = biome.unwrapKey()
                    .map(key -> key.location())
                    .orElseGet(() -> ResourceLocation.fromNamespaceAndPath(
                            "vrrw_trees_and_landscape", "unregistered_biome"));
            // Tags and climate are read from the holder at call time, so this path reflects the
            // holder's current tag bindings.
            return resolve(biomeId, tagLocations(biome), climateOf(biome.value()));
        }

        public Optional<ResolvedProfile> resolveByRawId(int rawId) {
            // Empty when the snapshot has no table, the id is outside it, or the slot was left
            // null during compilation.
            if (byRawId == null || rawId < 0 || rawId >= byRawId.length) {
                return Optional.empty();
            }
            return Optional.ofNullable(byRawId[rawId]);
        }

        /**
         * Copies every field and changes only the generation. The constructor copies the
         * collections and arrays again.
         */
        private Snapshot withGeneration(long newGeneration) {
            return new Snapshot(newGeneration, exactOverrides, tagOverrides, builtins,
                    availableSuffixes, suffixRemap, virtualFallback, configEntries,
                    rejectedEntries, holderIds, byRawId);
        }

        /**
         * Attaches the raw-id table while keeping this snapshot's generation, which is 0 until
         * publish.
         */
        private Snapshot withRegistry(IdMap<Holder<Biome>> ids, ResolvedProfile[] profiles) {
            return new Snapshot(generation, exactOverrides, tagOverrides, builtins,
                    availableSuffixes, suffixRemap, virtualFallback, configEntries,
                    rejectedEntries, ids, profiles);
        }
    }

    /**
     * The TagKey is built from the selector, but resolve matches by comparing the selector
     * location against the biome's tag locations.
     */
    private record TagRule(Selector selector, TagKey<Biome> tag, Profile profile) {
        private TagRule(Selector selector, Profile profile) {
            this(selector, TagKey.create(Registries.BIOME,
                    selector.location()), profile);
            // This check runs after the delegating constructor call, since Java requires that call
            // to come first. A non-tag selector therefore still throws before the record escapes.
            if (selector.kind() != SelectorKind.TAG) {
                throw new IllegalArgumentException("TagRule needs a tag selector");
            }
        }
    }

    /**
     * Maps a common-namespace tag to the built-in biome whose profile the climate fallback
     * borrows.
     */
    private record ThematicFallback(ResourceLocation tag, ResourceLocation builtinBiome) {
    }

    /**
     * A volatile read, so a caller sees a fully constructed snapshot that was passed to publish.
     */
    public static Snapshot published() {
        return published;
    }

    /** Assigns the next generation and publishes the snapshot. */
    public static Snapshot publish(Snapshot candidate) {
        // The candidate's own generation is ignored. A copy stamped with the next counter value is
        // stored and returned, and the candidate object itself is not published.
        Objects.requireNonNull(candidate, "candidate");
        Snapshot next = candidate.withGeneration(GENERATION.incrementAndGet());
        published = next;
        return next;
    }

    /**
     * Without a registry, the published snapshot resolves holders on every call instead of by
     * table lookup.
     */
    public static Snapshot compileAndPublish(List<String> serializedEntries,
                                             Set<Integer> availableSuffixes) {
        return publish(compile(serializedEntries, availableSuffixes));
    }

    /** Compiles with a raw-id lookup table built from the registry and publishes the result. */
    public static Snapshot compileAndPublish(Registry<Biome> registry, List<String> serializedEntries,
                                             Set<Integer> availableSuffixes) {
        return publish(compile(registry, serializedEntries, availableSuffixes));
    }

    public static Snapshot compile(List<String> serializedEntries, Set<Integer> availableSuffixes) {
        return compileInternal(null, serializedEntries, availableSuffixes);
    }

    public static Snapshot compile(Registry<Biome> registry, List<String> serializedEntries,
                                   Set<Integer> availableSuffixes) {
        return compileInternal(Objects.requireNonNull(registry, "registry"),
                serializedEntries, availableSuffixes);
    }

    private static Snapshot compileInternal(Registry<Biome> registry, List<String> serializedEntries,
                                            Set<Integer> availableSuffixes) {
        Objects.requireNonNull(serializedEntries, "serializedEntries");
        Objects.requireNonNull(availableSuffixes, "availableSuffixes");
        // Slots are normalized first, so each rule profile can be remapped as soon as it is
        // parsed.
        AvailableSlots slots = normalizeAvailableSlots(availableSuffixes);

        List<ConfigEntry> parsed = new ArrayList<>();
        List<RejectedEntry> rejected = new ArrayList<>();
        Map<ResourceLocation, Profile> exact = new LinkedHashMap<>();
        List<TagRule> tags = new ArrayList<>();

        // Each line is handled on its own. A failure rejects that line only, and later lines are
        // still compiled.
        for (String raw : serializedEntries) {
            try {
                ConfigEntry entry = parseEntry(raw);
                parsed.add(entry);
                // Passthrough entries are kept for saving but add no rule.
                if (entry instanceof RuleEntry rule) {
                    Profile remapped = remapProfile(rule.profile(), slots.remap);
                    if (rule.selector().kind() == SelectorKind.ID) {
                        // A repeated id replaces the earlier profile. The LinkedHashMap keeps the
                        // key at its first insertion position.
                        exact.put(rule.selector().location(), remapped);
                    } else {
                        tags.add(new TagRule(rule.selector(), remapped));
                    }
                }
            } catch (RuntimeException failure) {
                // The rejection reason is the exception message, or the exception's simple class
                // name when the message is null.
                rejected.add(new RejectedEntry(raw, failure.getMessage() == null
                        ? failure.getClass().getSimpleName()
                        : failure.getMessage()));
            }
        }

        // Built-ins are remapped on every compile, because the available slots can change between
        // compiles.
        Map<ResourceLocation, Profile> remappedBuiltins = new LinkedHashMap<>(BUILTIN_PROFILES.size());
        BUILTIN_PROFILES.forEach((id, profile) -> remappedBuiltins.put(id, remapProfile(profile, slots.remap)));

        // The base snapshot already resolves by id. The registry table below is filled by calling
        // resolve on it.
        Snapshot base = new Snapshot(0L, exact, tags, remappedBuiltins, slots.available,
                slots.remap, slots.virtualFallback, parsed, rejected, null, null);
        if (registry == null) {
            return base;
        }

        List<Holder.Reference<Biome>> holders = registry.holders().toList();
        IdMap<Holder<Biome>> holderIds = registry.asHolderIdMap();
        // Starts from the id map's size - 1 and grows to cover any holder id beyond it. For an
        // empty registry this is -1, which Math.max turns into a zero-length table.
        int maxRawId = holderIds.size() - 1;
        for (Holder.Reference<Biome> holder : holders) {
            maxRawId = Math.max(maxRawId, holderIds.getId(holder));
        }
        ResolvedProfile[] table = new ResolvedProfile[Math.max(0, maxRawId + 1)];
        for (Holder.Reference<Biome> holder : holders) {
            int rawId = holderIds.getId(holder);
            // Negative or out-of-table ids are skipped, which leaves their slots null for the
            // fallback path.
            if (rawId < 0 || rawId >= table.length) {
                continue;
            }
            // Prefers the holder's bound key and falls back to a reverse lookup in the registry. A
            // biome with neither is skipped.
            ResourceLocation biomeId = holder.unwrapKey()
                    .map(key -> key.location())
                    .orElseGet(() -> registry.getKey(holder.value()));
            if (biomeId == null) {
                continue;
            }
            // Each table entry is fixed with the tags and climate seen at compile time. A later
            // tag change needs a new compile to show up through the table.
            table[rawId] = base.resolve(biomeId, tagLocations(holder), climateOf(holder.value()));
        }
        return base.withRegistry(holderIds, table);
    }

    public static ConfigEntry parseEntry(String raw) {
        Objects.requireNonNull(raw, "raw");
        // The -1 limit keeps trailing empty fields. For example,
        // "v1|id:minecraft:plains|on|900|-|" has six fields with an empty weight list, which
        // parseVariants rejects.
        String[] fields = raw.split("\\|", -1);
        if (fields.length == 0) {
            throw new IllegalArgumentException("Empty grass profile entry");
        }
        // Only the exact text "v1" is parsed. "v2" is kept as passthrough with no further checks,
        // while "V1" or a missing tag is rejected.
        if (!"v1".equals(fields[0])) {
            if (fields[0].matches("v[0-9]+")) {
                // Preserve future/unknown versions instead of deleting them in v1 maintenance.
                return new PassthroughEntry(raw);
            }
            throw new IllegalArgumentException("Grass profile entry has no supported version");
        }
        if (fields.length != 6) {
            throw new IllegalArgumentException("v1 grass profile needs exactly six fields");
        }

        Selector selector = parseSelector(fields[1]);
        final boolean enabled;
        // The state is case-sensitive. "ON" is rejected.
        if ("on".equals(fields[2])) {
            enabled = true;
        } else if ("off".equals(fields[2])) {
            enabled = false;
        } else {
            throw new IllegalArgumentException("Grass profile state must be on or off");
        }

        // Density, tint and weights are all parsed before the state is applied, so malformed
        // values are rejected even in an "off" line.
        int density = parseInteger(fields[3], "density");
        Integer tint = parseTint(fields[4]);
        List<WeightedSuffix> variants = parseVariants(fields[5]);
        // A disabled line must read exactly off|0|-|-. Any density, tint or weight list is
        // rejected rather than ignored.
        if (!enabled) {
            if (density != 0 || tint != null || !variants.isEmpty() || !"-".equals(fields[5])) {
                throw new IllegalArgumentException("Disabled v1 grass profile must be off|0|-|-");
            }
            return new RuleEntry(selector, Profile.off());
        }
        // Ranges for density and tint, and the one-to-four variant count, are enforced by the
        // Profile constructor on the next step.
        if ("-".equals(fields[5])) {
            throw new IllegalArgumentException("Enabled v1 grass profile needs suffix weights");
        }
        return new RuleEntry(selector, new Profile(true, density, tint, variants));
    }

    public static String serializeRule(Selector selector, Profile profile) {
        Objects.requireNonNull(selector, "selector");
        Objects.requireNonNull(profile, "profile");
        if (!profile.enabled()) {
            // Disabled profiles always serialize to the same canonical tail, whatever selector
            // they carry.
            return "v1|" + selector.serialize() + "|off|0|-|-";
        }

        // Six upper-case hex digits with no leading "#", which parseTint reads back to the same
        // value.
        String tint = profile.tintRgb() == null
                ? "-"
                : String.format(Locale.ROOT, "%06X", profile.tintRgb());
        // Weights are written as suffix=weight pairs in list order. The plains built-in, for
        // example, gives "v1|id:minecraft:plains|on|900|-|1=50,9=35,14=15".
        StringBuilder weights = new StringBuilder();
        for (WeightedSuffix variant : profile.variants()) {
            if (!weights.isEmpty()) {
                weights.append(',');
            }
            weights.append(variant.suffix()).append('=').append(variant.weight());
        }
        return "v1|" + selector.serialize() + "|on|" + profile.densityPermille()
                + "|" + tint + "|" + weights;
    }

    /**
     * Returns the table as written, without remapping to any snapshot's available slots.
     */
    public static Map<ResourceLocation, Profile> builtinProfiles() {
        return BUILTIN_PROFILES;
    }

    /**
     * The ids of the 64 built-in entries, in insertion order.
     */
    public static Set<ResourceLocation> vanillaBiomeIds() {
        return BUILTIN_PROFILES.keySet();
    }

    /**
     * Throws instead of clamping, unlike remapSuffix.
     */
    public static String slotLabel(int suffix) {
        if (suffix < MIN_SUFFIX || suffix > MAX_SUFFIX) {
            throw new IllegalArgumentException("Grass suffix must be in " + MIN_SUFFIX + ".." + MAX_SUFFIX);
        }
        return SLOT_LABELS.get(suffix - 1);
    }

    /** Multiplies reduced RGB only; the caller must preserve the source alpha byte. */
    public static int applyTintMultiplier(int vanillaRgb, OptionalInt tintRgb) {
        Objects.requireNonNull(tintRgb, "tintRgb");
        // The top byte is cleared even when there is no tint, so the caller always gets a bare
        // 24-bit colour.
        int rgb = vanillaRgb & 0x00FFFFFF;
        if (tintRgb.isEmpty()) {
            return rgb;
        }
        int tint = tintRgb.getAsInt();
        // Each channel is scaled by tint/255. For example, vanilla 0x80B060 with tint 0xFFD898
        // gives 0x809539.
        int red = multiplyChannel((rgb >>> 16) & 0xFF, (tint >>> 16) & 0xFF);
        int green = multiplyChannel((rgb >>> 8) & 0xFF, (tint >>> 8) & 0xFF);
        int blue = multiplyChannel(rgb & 0xFF, tint & 0xFF);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Treats the hash as unsigned and keeps the high 32 bits of hash * bound, so the result lies
     * in [0, bound). Hash -1 with bound 100 gives 99, and hash 0 gives 0. The product fits in a
     * long, so it cannot overflow.
     */
    public static int boundedFromHash(int hash, int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("Bound must be positive");
        }
        // Multiply-high reduction of an unsigned 32-bit hash into [0, bound).
        return (int) ((Integer.toUnsignedLong(hash) * bound) >>> 32);
    }

    public static int biomeSalt(ResourceLocation biomeId) {
        Objects.requireNonNull(biomeId, "biomeId");
        // Each byte of the full "namespace:path" text is xor-ed in and then multiplied, so ids
        // differing in any byte usually start from different values. The result goes through a
        // final xor and mix32.
        int hash = 0x811C9DC5;
        for (byte value : biomeId.toString().getBytes(StandardCharsets.UTF_8)) {
            hash ^= value & 0xFF;
            hash *= 0x01000193;
        }
        return mix32(hash ^ 0x3C6EF372);
    }

    /**
     * The three salt streams differ only in their stream constant, so density, variant and plane
     * each get their own hash for the same block and biome.
     */
    public static int densitySalt(int biomeSalt, int blockX, int blockY, int blockZ) {
        return coordinateSalt(biomeSalt, blockX, blockY, blockZ, 0x243F6A88);
    }

    public static int variantSalt(int biomeSalt, int blockX, int blockY, int blockZ) {
        return coordinateSalt(biomeSalt, blockX, blockY, blockZ, 0x85A308D3);
    }

    public static int planeSalt(int biomeSalt, int blockX, int blockY, int blockZ) {
        return coordinateSalt(biomeSalt, blockX, blockY, blockZ, 0x13198A2E);
    }

    /**
     * These overloads take the salt from an already resolved profile, so callers pass coordinates
     * only.
     */
    public static int densitySalt(ResolvedProfile profile, int blockX, int blockY, int blockZ) {
        return densitySalt(profile.biomeSalt(), blockX, blockY, blockZ);
    }

    public static int variantSalt(ResolvedProfile profile, int blockX, int blockY, int blockZ) {
        return variantSalt(profile.biomeSalt(), blockX, blockY, blockZ);
    }

    public static int planeSalt(ResolvedProfile profile, int blockX, int blockY, int blockZ) {
        return planeSalt(profile.biomeSalt(), blockX, blockY, blockZ);
    }

    private static int coordinateSalt(int biomeSalt, int x, int y, int z, int streamSalt) {
        // Each coordinate is multiplied by its own odd constant and mixed in turn, so swapping x
        // and z usually changes the result. Integer multiplication wraps silently.
        int hash = biomeSalt ^ streamSalt;
        hash = mix32(hash ^ (x * 0x9E3779B9));
        hash = mix32(hash ^ (y * 0x7F4A7C15));
        hash = mix32(hash ^ (z * 0x94D049BB));
        return hash;
    }

    /**
     * Each xor-shift step and each multiplication by an odd constant is invertible on 32-bit ints,
     * so distinct inputs always give distinct outputs.
     */
    private static int mix32(int value) {
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        value *= 0x846CA68B;
        value ^= value >>> 16;
        return value;
    }

    private static Selector parseSelector(String value) {
        final SelectorKind kind;
        final String id;
        if (value.startsWith(SelectorKind.ID.prefix())) {
            kind = SelectorKind.ID;
            id = value.substring(SelectorKind.ID.prefix().length());
        } else if (value.startsWith(SelectorKind.TAG.prefix())) {
            kind = SelectorKind.TAG;
            id = value.substring(SelectorKind.TAG.prefix().length());
        } else {
            throw new IllegalArgumentException("Grass selector must start with id: or tag:");
        }
        // Requires an explicit namespace so a bare path is not read under a default one.
        // "id:plains" is rejected and must be written "id:minecraft:plains".
        if (!id.contains(":")) {
            throw new IllegalArgumentException("Grass selector needs an explicit namespace");
        }
        // tryParse returns null for characters not allowed in a resource location, such as
        // upper-case letters in the path.
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null) {
            throw new IllegalArgumentException("Invalid grass selector resource location: " + id);
        }
        return new Selector(kind, location);
    }

    private static Integer parseTint(String value) {
        if ("-".equals(value)) {
            return null;
        }
        // One leading "#" is optional and either case of hex digits is accepted. Six digits cannot
        // exceed 0xFFFFFF, so any value that passes is a valid tint.
        String hex = value.startsWith("#") ? value.substring(1) : value;
        if (!hex.matches("[0-9A-Fa-f]{6}")) {
            throw new IllegalArgumentException("Grass tint must be - or six hexadecimal RGB digits");
        }
        return Integer.parseInt(hex, 16);
    }

    /**
     * "-" means no weights. An empty field is an error, so a trailing "|" cannot silently mean
     * none.
     */
    private static List<WeightedSuffix> parseVariants(String value) {
        if ("-".equals(value)) {
            return List.of();
        }
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Grass suffix weights cannot be empty");
        }
        String[] tokens = value.split(",", -1);
        if (tokens.length > 4) {
            throw new IllegalArgumentException("Grass profile has more than four suffix weights");
        }
        List<WeightedSuffix> result = new ArrayList<>(tokens.length);
        Set<Integer> suffixes = new HashSet<>();
        for (String token : tokens) {
            int equals = token.indexOf('=');
            // Each token needs exactly one "=" with text on both sides, so "=5", "5=" and "1=2=3"
            // are all rejected. A trailing comma produces an empty token, which fails here too.
            if (equals <= 0 || equals != token.lastIndexOf('=') || equals == token.length() - 1) {
                throw new IllegalArgumentException("Invalid suffix=weight pair: " + token);
            }
            // Suffix range and positive weight are checked by WeightedSuffix on construction, not
            // here.
            int suffix = parseInteger(token.substring(0, equals), "suffix");
            int weight = parseInteger(token.substring(equals + 1), "weight");
            if (!suffixes.add(suffix)) {
                throw new IllegalArgumentException("Duplicate grass suffix " + suffix);
            }
            result.add(new WeightedSuffix(suffix, weight));
        }
        return List.copyOf(result);
    }

    private static int parseInteger(String value, String label) {
        try {
            // Integer.parseInt accepts a leading "+" but not surrounding spaces, so " 5" is
            // rejected.
            return Integer.parseInt(value);
        } catch (NumberFormatException failure) {
            // The label is included so the rejection reason names the field that failed.
            throw new IllegalArgumentException("Invalid grass " + label + ": " + value, failure);
        }
    }

    private static ResolvedProfile resolved(ResourceLocation biomeId, Profile profile,
                                            Source source, Selector selector) {
        return new ResolvedProfile(biomeId, profile, source, selector);
    }

    private static Profile climateFallback(Set<ResourceLocation> tags, Climate climate) {
        // Ocean, nether and end biomes are off before any thematic or climate fallback.
        if (tags.contains(OCEAN_TAG) || tags.contains(NETHER_TAG) || tags.contains(END_TAG)) {
            return OFF;
        }
        // Set.of has no fixed iteration order, but any match returns OFF, so the order does not
        // change the result.
        for (ResourceLocation grasslessTag : COMMON_GRASSLESS_TAGS) {
            if (tags.contains(grasslessTag)) {
                return OFF;
            }
        }
        // Checked in list order, so a biome tagged both is_swamp and is_forest gets the swamp
        // profile.
        for (ThematicFallback fallback : COMMON_THEMATIC_FALLBACKS) {
            if (tags.contains(fallback.tag())) {
                Profile profile = BUILTIN_PROFILES.get(fallback.builtinBiome());
                return profile == null ? OFF : profile;
            }
        }

        // Missing or non-finite climate values turn grass off instead of being classified.
        if (climate == null || !Float.isFinite(climate.temperature())
                || !Float.isFinite(climate.downfall())) {
            return OFF;
        }
        float temperature = climate.temperature();
        // Downfall is clamped to 0..1 but temperature is not, so very hot biomes still compare
        // against the thresholds.
        float downfall = Math.max(0.0F, Math.min(1.0F, climate.downfall()));
        if (temperature <= 0.15F) {
            return OFF;
        }
        // Only hot, rainless, very dry biomes are cut here. Temperature 2.0 with downfall 0 and no
        // precipitation is off, while the same values with precipitation fall through to savanna.
        if (!climate.hasPrecipitation() && temperature >= 1.9F && downfall <= 0.02F) {
            return OFF;
        }

        // The bands are checked in order and the first match wins. For example, temperature 0.8
        // with downfall 0.4 misses every band and ends at plains.
        if (temperature >= 0.9F && downfall >= 0.75F) {
            return BUILTIN_PROFILES.get(mc("jungle"));
        }
        if (downfall >= 0.8F) {
            return BUILTIN_PROFILES.get(mc("swamp"));
        }
        if (temperature <= 0.35F) {
            return BUILTIN_PROFILES.get(mc("taiga"));
        }
        if (temperature >= 0.85F && downfall < 0.4F) {
            return BUILTIN_PROFILES.get(mc("savanna"));
        }
        if (downfall >= 0.55F) {
            return BUILTIN_PROFILES.get(mc("forest"));
        }
        return BUILTIN_PROFILES.get(mc("plains"));
    }

    /**
     * Reads the modified climate settings, so any changes applied to the biome's climate are
     * classified, not just the base values.
     */
    private static Climate climateOf(Biome biome) {
        Biome.ClimateSettings settings = biome.getModifiedClimateSettings();
        return new Climate(settings.temperature(), settings.downfall(), settings.hasPrecipitation());
    }

    /**
     * Collects the tag ids bound to the holder at call time into an unmodifiable set, which
     * resolve tests by location.
     */
    private static Set<ResourceLocation> tagLocations(Holder<Biome> holder) {
        return holder.tags().map(TagKey::location).collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Disabled input always becomes the shared OFF instance.
     */
    private static Profile remapProfile(Profile profile, int[] remap) {
        if (!profile.enabled()) {
            return OFF;
        }
        // Preserve first-seen ordering while summing checked duplicates after collapse.
        Map<Integer, Integer> merged = new LinkedHashMap<>();
        for (WeightedSuffix variant : profile.variants()) {
            int mapped = remap[variant.suffix()];
            // Suffixes that collapse onto the same slot have their weights added. With available
            // slots 1 and 9, plains 1=50,9=35,14=15 becomes 1=50,9=50, since 14 is nearer to 9.
            // The merged total never exceeds the original total, so addExact cannot overflow here.
            merged.merge(mapped, variant.weight(), Math::addExact);
        }
        List<WeightedSuffix> variants = new ArrayList<>(merged.size());
        merged.forEach((suffix, weight) -> variants.add(new WeightedSuffix(suffix, weight)));
        return new Profile(true, profile.densityPermille(), profile.tintRgb(), variants);
    }

    private static AvailableSlots normalizeAvailableSlots(Collection<Integer> suffixes) {
        LinkedHashSet<Integer> valid = new LinkedHashSet<>();
        // Nulls and out-of-range values are dropped. The rest are sorted, and the set removes
        // duplicates, so the available list is ascending and distinct.
        suffixes.stream()
                .filter(Objects::nonNull)
                .filter(value -> value >= MIN_SUFFIX && value <= MAX_SUFFIX)
                .sorted(Comparator.naturalOrder())
                .forEach(valid::add);
        // With no valid suffix left, slot 1 alone is used and the snapshot reports the virtual
        // fallback.
        boolean virtual = valid.isEmpty();
        if (virtual) {
            valid.add(DEFAULT_FALLBACK_SUFFIX);
        }
        List<Integer> available = List.copyOf(valid);
        int[] remap = new int[MAX_SUFFIX + 1];
        for (int suffix = MIN_SUFFIX; suffix <= MAX_SUFFIX; suffix++) {
            // Starts from the smallest slot and replaces it only on a strictly smaller distance,
            // or on a tie with a smaller candidate, so ties go to the lower slot.
            int nearest = available.get(0);
            int nearestDistance = Math.abs(nearest - suffix);
            for (int candidate : available) {
                int distance = Math.abs(candidate - suffix);
                if (distance < nearestDistance || (distance == nearestDistance && candidate < nearest)) {
                    nearest = candidate;
                    nearestDistance = distance;
                }
            }
            remap[suffix] = nearest;
        }
        return new AvailableSlots(available, remap, virtual);
    }

    private record AvailableSlots(List<Integer> available, int[] remap, boolean virtualFallback) {
    }

    /**
     * Adding 127 before dividing by 255 rounds to nearest. A multiplier of 255 leaves a channel
     * unchanged, and 0 clears it.
     */
    private static int multiplyChannel(int color, int multiplier) {
        // Round to nearest with integer arithmetic.
        return (color * multiplier + 127) / 255;
    }

    /**
     * Every slot from 1 to 16, used for the initial snapshot before any configuration is compiled.
     */
    private static Set<Integer> createAllSuffixes() {
        LinkedHashSet<Integer> result = new LinkedHashSet<>();
        for (int suffix = MIN_SUFFIX; suffix <= MAX_SUFFIX; suffix++) {
            result.add(suffix);
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Failing any check in this method aborts class initialization. The checks cover the entry
     * count, the variant count of enabled built-ins, and the lush caves suffixes.
     */
    private static Map<ResourceLocation, Profile> createBuiltinProfiles() {
        LinkedHashMap<ResourceLocation, Profile> profiles = new LinkedHashMap<>();

        // All 64 vanilla 1.21.1 biomes; snowy, frozen, desert, ocean, cave, nether and end
        // biomes are off by default.
        putOff(profiles, "the_void");

        // After density and the optional tint multiplier come suffix/weight pairs. Plains has
        // density 900, no tint, and slots 1, 9 and 14 weighted 50, 35 and 15.
        put(profiles, "plains", active(900, null, 1, 50, 9, 35, 14, 15));
        put(profiles, "sunflower_plains", active(950, null, 9, 45, 1, 40, 14, 15));
        putOff(profiles, "snowy_plains");
        putOff(profiles, "ice_spikes");
        putOff(profiles, "desert");
        put(profiles, "swamp", active(800, 0xD8E8B8, 4, 40, 16, 30, 12, 20, 14, 10));
        put(profiles, "mangrove_swamp", active(600, 0xC8D8A8, 16, 45, 4, 30, 12, 15, 14, 10));
        put(profiles, "forest", active(820, null, 2, 45, 13, 30, 14, 15, 12, 10));
        put(profiles, "flower_forest", active(920, null, 9, 40, 14, 25, 2, 20, 13, 15));
        put(profiles, "birch_forest", active(800, null, 2, 45, 13, 25, 1, 20, 14, 10));
        put(profiles, "dark_forest", active(720, 0xC0D0B0, 8, 50, 12, 25, 13, 15, 2, 10));
        put(profiles, "old_growth_birch_forest", active(880, null, 2, 35, 13, 30, 14, 20, 12, 15));
        put(profiles, "old_growth_pine_taiga", active(700, 0xD8E8D0, 7, 45, 12, 30, 6, 15, 13, 10));
        put(profiles, "old_growth_spruce_taiga", active(760, 0xD0E0C8, 7, 40, 12, 30, 13, 20, 8, 10));
        put(profiles, "taiga", active(700, 0xD8E8D0, 7, 45, 12, 25, 6, 20, 13, 10));
        putOff(profiles, "snowy_taiga");
        put(profiles, "savanna", active(520, 0xFFD898, 3, 55, 15, 30, 1, 15));
        put(profiles, "savanna_plateau", active(440, 0xF0CC88, 3, 50, 15, 30, 6, 20));
        put(profiles, "windswept_hills", active(600, null, 6, 40, 1, 25, 9, 20, 7, 15));
        put(profiles, "windswept_gravelly_hills", active(350, null, 6, 50, 15, 30, 7, 20));
        put(profiles, "windswept_forest", active(650, null, 6, 35, 2, 30, 13, 20, 7, 15));
        put(profiles, "windswept_savanna", active(340, 0xF0C880, 3, 50, 15, 30, 6, 20));
        put(profiles, "jungle", active(1000, 0xD0FFD0, 5, 45, 14, 30, 13, 15, 16, 10));
        put(profiles, "sparse_jungle", active(650, null, 5, 35, 14, 25, 3, 20, 1, 20));
        put(profiles, "bamboo_jungle", active(900, 0xD8FFD0, 5, 40, 14, 30, 13, 20, 16, 10));
        putOff(profiles, "badlands");
        putOff(profiles, "eroded_badlands");
        put(profiles, "wooded_badlands", active(250, 0xE8B078, 10, 45, 15, 35, 3, 20));
        put(profiles, "meadow", active(1000, null, 9, 45, 1, 30, 14, 15, 6, 10));
        put(profiles, "cherry_grove", active(880, 0xF0FFE8, 11, 45, 9, 25, 14, 20, 1, 10));
        putOff(profiles, "grove");
        putOff(profiles, "snowy_slopes");
        putOff(profiles, "frozen_peaks");
        putOff(profiles, "jagged_peaks");
        putOff(profiles, "stony_peaks");
        put(profiles, "river", active(700, 0xD8F0C8, 4, 35, 16, 30, 1, 20, 14, 15));
        putOff(profiles, "frozen_river");
        putOff(profiles, "beach");
        putOff(profiles, "snowy_beach");
        putOff(profiles, "stony_shore");
        putOff(profiles, "warm_ocean");
        putOff(profiles, "lukewarm_ocean");
        putOff(profiles, "deep_lukewarm_ocean");
        putOff(profiles, "ocean");
        putOff(profiles, "deep_ocean");
        putOff(profiles, "cold_ocean");
        putOff(profiles, "deep_cold_ocean");
        putOff(profiles, "frozen_ocean");
        putOff(profiles, "deep_frozen_ocean");
        putOff(profiles, "mushroom_fields");
        putOff(profiles, "dripstone_caves");
        // Lush caves is also the target of the is_lush thematic fallback, and its suffixes are
        // pinned by the check below.
        put(profiles, "lush_caves", active(850, 0xC8FFC0,
                12, 45, 13, 30, 14, 25));
        putOff(profiles, "deep_dark");
        putOff(profiles, "nether_wastes");
        putOff(profiles, "warped_forest");
        putOff(profiles, "crimson_forest");
        putOff(profiles, "soul_sand_valley");
        putOff(profiles, "basalt_deltas");
        putOff(profiles, "the_end");
        putOff(profiles, "end_highlands");
        putOff(profiles, "end_midlands");
        putOff(profiles, "small_end_islands");
        putOff(profiles, "end_barrens");

        // Guards the table against a missing or added entry. put has already rejected duplicate
        // ids, so a wrong count means a missing or extra id.
        if (profiles.size() != 64) {
            throw new IllegalStateException("Expected exactly 64 vanilla 1.21.1 biome profiles, got "
                    + profiles.size());
        }
        for (Map.Entry<ResourceLocation, Profile> entry : profiles.entrySet()) {
            Profile profile = entry.getValue();
            // Stricter than the Profile constructor, which allows a single variant: enabled
            // built-ins need two to four.
            if (profile.enabled() && (profile.variants().size() < 2 || profile.variants().size() > 4)) {
                throw new IllegalStateException("Builtin grass profile must have two to four variants: "
                        + entry.getKey());
            }
        }
        Profile lush = profiles.get(mc("lush_caves"));
        Set<Integer> lushSuffixes = new LinkedHashSet<>();
        for (WeightedSuffix variant : lush.variants()) {
            lushSuffixes.add(variant.suffix());
        }
        // The comparison is set-based, so the order of the lush caves pairs does not matter, only
        // that they are exactly 12, 13 and 14.
        if (!lushSuffixes.equals(Set.of(12, 13, 14))) {
            throw new IllegalStateException("Lush caves must use moss/fern/leafy suffixes 12/13/14");
        }
        return Collections.unmodifiableMap(profiles);
    }

    private static Profile active(int density, Integer tint, int... suffixWeightPairs) {
        // An odd-length array would leave a suffix without a weight, so it is rejected before any
        // pair is built.
        if ((suffixWeightPairs.length & 1) != 0) {
            throw new IllegalArgumentException("Suffix/weight pairs must be even");
        }
        WeightedSuffix[] variants = new WeightedSuffix[suffixWeightPairs.length / 2];
        for (int i = 0; i < variants.length; i++) {
            variants[i] = new WeightedSuffix(suffixWeightPairs[i * 2], suffixWeightPairs[i * 2 + 1]);
        }
        return Profile.active(density, tint, variants);
    }

    private static void put(Map<ResourceLocation, Profile> profiles, String path, Profile profile) {
        ResourceLocation id = mc(path);
        // Map.put returns the previous value, so a repeated path throws rather than silently
        // replacing an entry.
        if (profiles.put(id, profile) != null) {
            throw new IllegalStateException("Duplicate builtin biome profile " + id);
        }
    }

    private static void putOff(Map<ResourceLocation, Profile> profiles, String path) {
        put(profiles, path, OFF);
    }

    private static ResourceLocation mc(String path) {
        return ResourceLocation.fromNamespaceAndPath("minecraft", path);
    }

    /**
     * Builds ids in the "c" namespace, which the grassless and thematic tag tables are keyed by.
     */
    private static ResourceLocation common(String path) {
        return ResourceLocation.fromNamespaceAndPath("c", path);
    }
}
