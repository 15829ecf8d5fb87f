/*
 * Holds the editable state behind the grass tab: it parses a list of config strings into
 * per-selector drafts, lets the UI read, edit, reset and disable them, and writes them back out in
 * their input order. Strings that fail to parse are kept verbatim and counted, and parsed non-rule
 * entries are kept as their re-serialized text, so serialize puts both back in place. Builtin
 * profiles show through until a selector gets an override. dirty compares the current global
 * switch and serialization with the snapshot taken at load or at the last markApplied call.
 */
package net.mcreator.vrrwtreesandlandscape.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.GrassBiomeProfiles;
import net.minecraft.resources.ResourceLocation;

/** Client-only view model for the grass tab: unrecognised and non-rule config strings are kept as they were. */
final class GrassBiomeProfileUiModel {
	/**
	 * Where a row's shown profile comes from; the label is also part of the text that rows
	 * searches.
	 */
	enum DisplaySource {
		BUILTIN("Builtin"), OVERRIDE("Override"), FALLBACK("Fallback");

		private final String label;

		DisplaySource(String label) {
			this.label = label;
		}

		String label() {
			return label;
		}
	}

	/**
	 * Every Variant holds a suffix in 1..16 and a weight in 1..100, because the compact
	 * constructor throws otherwise.
	 */
	record Variant(int suffix, int weight) {
		Variant {
			if (suffix < 1 || suffix > 16)
				throw new IllegalArgumentException("Suffix must be in 1..16");
			if (weight < 1 || weight > 100)
				throw new IllegalArgumentException("Weight must be in 1..100");
		}
	}

	/** Mutable editor state; confirmation copies it into the semantic override map. */
	static final class Draft {
		private boolean enabled;
		private int densityPermille;
		private Integer tintRgb;
		/**
		 * Kept at 2..4 entries by ensureEditableDefaults, addVariant and removeVariant; suffix
		 * uniqueness is not enforced here but by validationError.
		 */
		private final ArrayList<Variant> variants;

		private Draft(boolean enabled, int densityPermille, Integer tintRgb, List<Variant> variants) {
			this.enabled = enabled;
			this.densityPermille = densityPermille;
			this.tintRgb = tintRgb;
			this.variants = new ArrayList<>(variants);
			// Normalises input: density outside 1..1000 becomes 800, fewer than two variants are
			// replaced by suffixes 1 and 2 at weight 50, and more than four are trimmed from the
			// end.
			ensureEditableDefaults();
		}

		/**
		 * Goes through the constructor, so the copy gets its own list; the Variant records inside
		 * are immutable and can be shared.
		 */
		Draft copy() {
			return new Draft(enabled, densityPermille, tintRgb, variants);
		}

		boolean enabled() {
			return enabled;
		}

		void setEnabled(boolean enabled) {
			this.enabled = enabled;
			ensureEditableDefaults();
		}

		int densityPermille() {
			return densityPermille;
		}

		void setDensityPermille(int densityPermille) {
			// Out-of-range density is clamped rather than rejected, e.g. 1500 becomes 1000 and 0
			// becomes 1.
			this.densityPermille = clamp(densityPermille, 1, 1000);
		}

		Integer tintRgb() {
			return tintRgb;
		}

		void setTintRgb(Integer tintRgb) {
			// Null means no tint; unlike density, a bad tint throws.
			if (tintRgb != null && (tintRgb < 0 || tintRgb > 0xFFFFFF))
				throw new IllegalArgumentException("Tint must be 24-bit RGB");
			this.tintRgb = tintRgb;
		}

		List<Variant> variants() {
			return Collections.unmodifiableList(variants);
		}

		void setSuffix(int index, int suffix) {
			Variant previous = variants.get(index);
			// The suffix is not clamped, so an out-of-range value throws from Variant, and a
			// duplicate is accepted until validation.
			variants.set(index, new Variant(suffix, previous.weight()));
		}

		void setWeight(int index, int weight) {
			Variant previous = variants.get(index);
			variants.set(index, new Variant(previous.suffix(), clamp(weight, 1, 100)));
		}

		/**
		 * Adds the lowest unused suffix at weight 25, e.g. suffixes 1 and 3 give 2; returns false
		 * at four variants.
		 */
		boolean addVariant() {
			if (variants.size() >= 4)
				return false;
			Set<Integer> used = new HashSet<>();
			for (Variant variant : variants)
				used.add(variant.suffix());
			int suffix;
			for (suffix = 1; suffix <= 16 && used.contains(suffix); suffix++) {
				// Find the lowest unused suffix.
			}
			if (suffix > 16)
				return false;
			variants.add(new Variant(suffix, 25));
			return true;
		}

		boolean removeVariant() {
			// Removes only the last variant and never goes below two.
			if (variants.size() <= 2)
				return false;
			variants.remove(variants.size() - 1);
			return true;
		}

		/**
		 * Returns the next suffix after this variant's own, wrapping from 16 to 1 and skipping
		 * suffixes held by other variants; the list itself is not changed.
		 */
		int nextUnusedSuffix(int index) {
			int current = variants.get(index).suffix();
			for (int step = 1; step <= 16; step++) {
				// E.g. current 16, step 1 gives 1 + (16 % 16) = 1; current 3, step 2 gives 5.
				int candidate = 1 + ((current - 1 + step) % 16);
				boolean used = false;
				for (int i = 0; i < variants.size(); i++) {
					if (i != index && variants.get(i).suffix() == candidate) {
						used = true;
						break;
					}
				}
				if (!used)
					return candidate;
			}
			return current;
		}

		private void ensureEditableDefaults() {
			if (densityPermille < 1 || densityPermille > 1000)
				densityPermille = 800;
			if (variants.size() < 2) {
				variants.clear();
				variants.add(new Variant(1, 50));
				variants.add(new Variant(2, 50));
			}
			while (variants.size() > 4)
				variants.remove(variants.size() - 1);
		}

		/**
		 * Value equality over all fields; acceptDraft uses it to avoid recording an override
		 * identical to what is already shown.
		 */
		@Override
		public boolean equals(Object other) {
			if (this == other)
				return true;
			if (!(other instanceof Draft draft))
				return false;
			return enabled == draft.enabled && densityPermille == draft.densityPermille && Objects.equals(tintRgb, draft.tintRgb) && variants.equals(draft.variants);
		}

		@Override
		public int hashCode() {
			return Objects.hash(enabled, densityPermille, tintRgb, variants);
		}
	}

	record Row(GrassBiomeProfiles.Selector selector, DisplaySource source, boolean enabled) {
		String canonicalSelector() {
			return selector.serialize();
		}
	}

	/**
	 * Exactly one field is set: raw text is written back verbatim, while a selector marks where
	 * that selector's override is written.
	 */
	private record EntryToken(String raw, GrassBiomeProfiles.Selector selector) {
		private static EntryToken raw(String value) {
			return new EntryToken(value, null);
		}

		private static EntryToken selector(GrassBiomeProfiles.Selector value) {
			return new EntryToken(null, value);
		}
	}

	/**
	 * Orders by SelectorKind constant order first, then by location text.
	 */
	private static final Comparator<GrassBiomeProfiles.Selector> SELECTOR_ORDER = Comparator.<GrassBiomeProfiles.Selector>comparingInt(
			selector -> selector.kind().ordinal()).thenComparing(selector -> selector.location().toString());

	private final Map<ResourceLocation, GrassBiomeProfiles.Profile> builtins;
	private final LinkedHashMap<GrassBiomeProfiles.Selector, Draft> overrides;
	/**
	 * Selectors listed after the builtins; acceptDraft can add builtin ids too, which rows drops
	 * as duplicates.
	 */
	private final LinkedHashSet<GrassBiomeProfiles.Selector> extraSelectors;
	/**
	 * Input order of all entries, replayed by serialize.
	 */
	private final List<EntryToken> entryOrder;
	private final int rejectedInputCount;
	private boolean globalEnabled;
	/**
	 * Snapshot of the last applied state that dirty compares against.
	 */
	private boolean appliedGlobalEnabled;
	private List<String> appliedSerialization;

	private GrassBiomeProfileUiModel(boolean globalEnabled, List<String> serializedOverrides) {
		this.builtins = GrassBiomeProfiles.builtinProfiles();
		this.overrides = new LinkedHashMap<>();
		this.extraSelectors = new LinkedHashSet<>();
		this.entryOrder = new ArrayList<>();
		int rejected = 0;
		Set<GrassBiomeProfiles.Selector> orderedSelectors = new LinkedHashSet<>();
		for (String raw : serializedOverrides) {
			try {
				GrassBiomeProfiles.ConfigEntry parsed = GrassBiomeProfiles.parseEntry(raw);
				if (parsed instanceof GrassBiomeProfiles.RuleEntry rule) {
					GrassBiomeProfiles.Selector selector = rule.selector();
					// The first occurrence fixes the selector's position; later duplicates add no
					// token, so serialize writes each selector once.
					if (orderedSelectors.add(selector))
						entryOrder.add(EntryToken.selector(selector));
					Draft draft = fromProfile(rule.profile());
					// For duplicate rules, a tag keeps its first profile and an id keeps its last.
					if (selector.kind() == GrassBiomeProfiles.SelectorKind.TAG)
						overrides.putIfAbsent(selector, draft);
					else
						overrides.put(selector, draft);
					if (!isBuiltinSelector(selector))
						extraSelectors.add(selector);
				} else {
					entryOrder.add(EntryToken.raw(parsed.serialize()));
				}
			} catch (RuntimeException malformed) {
				entryOrder.add(EntryToken.raw(raw));
				rejected++;
			}
		}
		this.rejectedInputCount = rejected;
		this.globalEnabled = globalEnabled;
		this.appliedGlobalEnabled = globalEnabled;
		// Taken from serialize itself, so dirty is false right after load even if the output
		// differs from the input.
		this.appliedSerialization = serialize();
	}

	static GrassBiomeProfileUiModel load(boolean globalEnabled, List<String> serializedOverrides) {
		Objects.requireNonNull(serializedOverrides, "serializedOverrides");
		// List.copyOf also rejects null elements with a NullPointerException.
		return new GrassBiomeProfileUiModel(globalEnabled, List.copyOf(serializedOverrides));
	}

	boolean globalEnabled() {
		return globalEnabled;
	}

	void setGlobalEnabled(boolean enabled) {
		this.globalEnabled = enabled;
	}

	int overrideCount() {
		return overrides.size();
	}

	int rejectedInputCount() {
		return rejectedInputCount;
	}

	boolean dirty() {
		// Compares full serializations, so an edit reverted to the same values clears dirty.
		return globalEnabled != appliedGlobalEnabled || !serialize().equals(appliedSerialization);
	}

	void markApplied() {
		appliedGlobalEnabled = globalEnabled;
		appliedSerialization = serialize();
	}

	DisplaySource source(GrassBiomeProfiles.Selector selector) {
		if (overrides.containsKey(selector))
			return DisplaySource.OVERRIDE;
		if (isBuiltinSelector(selector))
			return DisplaySource.BUILTIN;
		return DisplaySource.FALLBACK;
	}

	/**
	 * Always a fresh Draft, so callers can edit it freely; nothing changes in the model until
	 * acceptDraft.
	 */
	Draft effectiveDraft(GrassBiomeProfiles.Selector selector) {
		Draft override = overrides.get(selector);
		if (override != null)
			return override.copy();
		if (isBuiltinSelector(selector))
			return fromProfile(builtins.get(selector.location()));
		return fallbackDraft();
	}

	void registerSelector(GrassBiomeProfiles.Selector selector) {
		Objects.requireNonNull(selector, "selector");
		// Lists a selector in rows without creating an override.
		if (!isBuiltinSelector(selector))
			extraSelectors.add(selector);
	}

	void acceptDraft(GrassBiomeProfiles.Selector selector, Draft draft) {
		Objects.requireNonNull(selector, "selector");
		Objects.requireNonNull(draft, "draft");
		// Disabled drafts always pass validation, whatever their other fields.
		String error = validationError(draft);
		if (error != null)
			throw new IllegalArgumentException(error);
		Draft current = effectiveDraft(selector);
		// With no override, a draft equal to the shown profile is not stored; the selector is
		// still listed.
		if (!overrides.containsKey(selector) && current.equals(draft)) {
			extraSelectors.add(selector);
			return;
		}
		// Stores a copy so later edits to the caller's draft do not leak in.
		overrides.put(selector, draft.copy());
		extraSelectors.add(selector);
		// Only a selector with no token yet is appended at the end; a selector seen before keeps
		// its position.
		if (entryOrder.stream().noneMatch(token -> selector.equals(token.selector())))
			entryOrder.add(EntryToken.selector(selector));
	}

	void reset(GrassBiomeProfiles.Selector selector) {
		// The entryOrder token stays, so serialize skips this selector until it is overridden
		// again, and it then returns to its old position.
		overrides.remove(selector);
		if (!isBuiltinSelector(selector))
			extraSelectors.add(selector);
	}

	/**
	 * If there is no override and the shown profile is already disabled, acceptDraft records
	 * nothing.
	 */
	void disable(GrassBiomeProfiles.Selector selector) {
		Draft draft = effectiveDraft(selector);
		draft.setEnabled(false);
		acceptDraft(selector, draft);
	}

	/**
	 * Builtin ids come first in map order, then extras sorted; a null or blank query returns every
	 * row.
	 */
	List<Row> rows(String query) {
		String normalized = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
		LinkedHashSet<GrassBiomeProfiles.Selector> selectors = new LinkedHashSet<>();
		for (ResourceLocation id : builtins.keySet())
			selectors.add(new GrassBiomeProfiles.Selector(GrassBiomeProfiles.SelectorKind.ID, id));
		ArrayList<GrassBiomeProfiles.Selector> extras = new ArrayList<>(extraSelectors);
		extras.sort(SELECTOR_ORDER);
		selectors.addAll(extras);
		ArrayList<Row> result = new ArrayList<>();
		for (GrassBiomeProfiles.Selector selector : selectors) {
			DisplaySource source = source(selector);
			Draft draft = effectiveDraft(selector);
			// The query is matched as a substring, e.g. "override" matches every overridden row.
			String searchable = (selector.serialize() + ' ' + source.label() + ' ' + slotSearchText(draft)).toLowerCase(Locale.ROOT);
			if (!normalized.isEmpty() && !searchable.contains(normalized))
				continue;
			result.add(new Row(selector, source, draft.enabled()));
		}
		return List.copyOf(result);
	}

	/**
	 * The first pass writes raw tokens and overridden selectors in entry order; the second writes
	 * any override not yet emitted, in map insertion order.
	 */
	List<String> serialize() {
		ArrayList<String> result = new ArrayList<>();
		Set<GrassBiomeProfiles.Selector> emitted = new HashSet<>();
		for (EntryToken token : entryOrder) {
			if (token.raw() != null) {
				result.add(token.raw());
				continue;
			}
			GrassBiomeProfiles.Selector selector = token.selector();
			Draft draft = overrides.get(selector);
			if (draft != null && emitted.add(selector))
				result.add(serialize(selector, draft));
		}
		for (Map.Entry<GrassBiomeProfiles.Selector, Draft> entry : overrides.entrySet()) {
			if (emitted.add(entry.getKey()))
				result.add(serialize(entry.getKey(), entry.getValue()));
		}
		return List.copyOf(result);
	}

	/**
	 * A "#" or "tag:" prefix makes a tag, while "id:" or no prefix makes an id, e.g.
	 * "#minecraft:x" gives tag minecraft:x; "plains" fails for lack of a colon.
	 */
	static GrassBiomeProfiles.Selector parseSelectorText(String text) {
		if (text == null)
			throw new IllegalArgumentException("Enter a biome id or tag");
		String value = text.trim();
		GrassBiomeProfiles.SelectorKind kind;
		if (value.startsWith("#")) {
			kind = GrassBiomeProfiles.SelectorKind.TAG;
			value = value.substring(1);
		} else if (value.startsWith("tag:")) {
			kind = GrassBiomeProfiles.SelectorKind.TAG;
			value = value.substring(4);
		} else if (value.startsWith("id:")) {
			kind = GrassBiomeProfiles.SelectorKind.ID;
			value = value.substring(3);
		} else {
			kind = GrassBiomeProfiles.SelectorKind.ID;
		}
		if (!value.contains(":"))
			throw new IllegalArgumentException("Use namespace:path (or #namespace:tag)");
		// tryParse returns null for text that is not a valid resource location.
		ResourceLocation location = ResourceLocation.tryParse(value);
		if (location == null)
			throw new IllegalArgumentException("Invalid biome id/tag: " + value);
		return new GrassBiomeProfiles.Selector(kind, location);
	}

	/**
	 * Returns null when the draft is valid, otherwise a message for the user.
	 */
	static String validationError(Draft draft) {
		if (draft == null)
			return "No profile selected";
		if (!draft.enabled())
			return null;
		if (draft.densityPermille() < 1 || draft.densityPermille() > 1000)
			return "Density must be 1..1000 permille";
		if (draft.tintRgb() != null && (draft.tintRgb() < 0 || draft.tintRgb() > 0xFFFFFF))
			return "Tint must be six RGB hex digits";
		if (draft.variants().size() < 2 || draft.variants().size() > 4)
			return "Active profiles need 2..4 texture suffixes";
		Set<Integer> suffixes = new HashSet<>();
		for (Variant variant : draft.variants()) {
			if (!suffixes.add(variant.suffix()))
				return "Texture suffixes must be unique";
			if (variant.weight() < 1 || variant.weight() > 100)
				return "Weights must be 1..100";
		}
		return null;
	}

	/**
	 * E.g. suffix 3 gives "#3 " followed by the slot label for 3.
	 */
	static String slotDisplay(int suffix) {
		return "#" + suffix + ' ' + GrassBiomeProfiles.slotLabel(suffix);
	}

	/** Vertical advance after the profile section; larger when the layout is stacked. */
	static int grassTabPostProfileAdvance(boolean stacked) {
		return stacked ? 45 : 30;
	}

	private boolean isBuiltinSelector(GrassBiomeProfiles.Selector selector) {
		// Only id selectors can be builtin; a tag with a builtin id's location counts as
		// non-builtin.
		return selector.kind() == GrassBiomeProfiles.SelectorKind.ID && builtins.containsKey(selector.location());
	}

	private static Draft fromProfile(GrassBiomeProfiles.Profile profile) {
		ArrayList<Variant> variants = new ArrayList<>();
		for (GrassBiomeProfiles.WeightedSuffix weighted : profile.variants())
			variants.add(new Variant(weighted.suffix(), clamp(weighted.weight(), 1, 100)));
		return new Draft(profile.enabled(), profile.densityPermille(), profile.tintRgb(), variants);
	}

	private static Draft fallbackDraft() {
		// Three variants whose weights sum to 100.
		return new Draft(true, 800, null, List.of(new Variant(1, 50), new Variant(2, 30), new Variant(9, 20)));
	}

	private static String serialize(GrassBiomeProfiles.Selector selector, Draft draft) {
		GrassBiomeProfiles.Profile profile;
		// A disabled draft is written as Profile.off(), so its density, tint and variants are not
		// kept.
		if (!draft.enabled()) {
			profile = GrassBiomeProfiles.Profile.off();
		} else {
			ArrayList<GrassBiomeProfiles.WeightedSuffix> variants = new ArrayList<>(draft.variants().size());
			for (Variant variant : draft.variants())
				variants.add(new GrassBiomeProfiles.WeightedSuffix(variant.suffix(), variant.weight()));
			profile = new GrassBiomeProfiles.Profile(true, draft.densityPermille(), draft.tintRgb(), variants);
		}
		return new GrassBiomeProfiles.RuleEntry(selector, profile).serialize();
	}

	private static String slotSearchText(Draft draft) {
		StringBuilder result = new StringBuilder();
		// A space goes before each label, separating the labels from the source label in the
		// search text.
		for (Variant variant : draft.variants())
			result.append(' ').append(GrassBiomeProfiles.slotLabel(variant.suffix()));
		return result.toString();
	}

	private static int clamp(int value, int minimum, int maximum) {
		// E.g. clamp(150, 1, 100) gives 100 and clamp(-5, 1, 100) gives 1.
		return Math.max(minimum, Math.min(maximum, value));
	}
}
