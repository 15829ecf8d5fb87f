/*
 * Keeps the client's per-block material settings for the terrain shader, keyed by block id strings
 * such as "minecraft:gold_block", and turns them into a compact table of at most 24 shader slots.
 * Every mutator is synchronized and works the same way: it deep-copies the published map, edits
 * the copy, then publishSettings freezes it and builds a PbrBakeSnapshot from it. The frozen map
 * and its snapshot are swapped in together through one volatile reference, so readers get a
 * consistent pair without locking. Slot assignment starts from the previous snapshot so that
 * unchanged blocks keep their slot numbers, and settings round-trip through the client config as
 * "id@serialized" strings. Until loadFromConfig first publishes, the snapshot has revision 0 and
 * maps no block to a slot.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for PBR metallic block effects (gold blocks, iron blocks, etc.)
 * <p>
 * Handles two independent settings:
 * <ul>
 *   <li><b>Effects</b>: Blobs or Waves patterns that flow across the surface</li>
 *   <li><b>Glitter</b>: Sparkle or Heightmap overlay (mutually exclusive)</li>
 * </ul>
 * <p>
 * Configuration is persisted via the client config spec.
 */
public class PbrMetallicManager {
	private static final Logger LOGGER = LoggerFactory.getLogger("PbrMetallicManager");
	// Maximum distinct PBR types allowed
	public static final int MAX_PBR_TYPES = 24;
	/**
	 * Number of floats each slot occupies in the legacy uniform array; writeLegacyUniformType
	 * fills offsets base through base+6.
	 */
	public static final int PARAMS_PER_TYPE = 7;
	/**
	 * 24 slots times 7 floats gives 168 floats.
	 */
	public static final int UNIFORM_ARRAY_SIZE = MAX_PBR_TYPES * PARAMS_PER_TYPE;
	/**
	 * Replaced as a whole on every publish and never mutated in place, so one read of this field
	 * gives a settings map and the snapshot built from exactly that map.
	 */
	private static volatile PublishedState publishedState = PublishedState.empty();
	// ==================== Constants ====================
	// Effect types (animated patterns)
	public static final int EFFECT_NONE = 0;
	/**
	 * Effect and glitter mode values are compared against their NONE constants throughout this
	 * class to decide whether a block has a visible PBR effect.
	 */
	public static final int EFFECT_BLOBS = 1;
	public static final int EFFECT_WAVES = 2;
	
	// Glitter types (mutually exclusive)
	public static final int GLITTER_NONE = 0;
	/**
	 * Glitter modes index into GLITTER_NAMES, so mode 3 displays as "Sparkle".
	 */
	public static final int GLITTER_HEIGHTMAP = 1;
	public static final int GLITTER_EFFECTS_HEIGHTMAP = 2;
	public static final int GLITTER_SPARKLE = 3;
	public static final int GLITTER_EFFECTS_SPARKLE = 4;
	// Pattern directions
	public static final int DIR_RADIAL = 0;      // All directions (Inside Out / Outside In)
	public static final int DIR_HORIZONTAL = 1;  // Left to Right
	public static final int DIR_VERTICAL = 2;    // Top to Bottom

	/**
	 * Indexed by the effect mode, so EFFECT_WAVES (2) displays as "Waves".
	 */
	public static final String[] EFFECT_NAMES = { "None", "Blobs", "Waves" };
	public static final String[] GLITTER_NAMES = { "None", "Heightmap", "Effects+Height", "Sparkle", "Effects+Sparkle" };
	/**
	 * Eight entries, indexed by color, glitterColor and the pattern color fields; deserialize
	 * clamps patternColorLow and patternColorHigh to 0..7 to match this length.
	 */
	public static final String[] COLOR_NAMES = {
			"Gold", "Silver", "Copper", "Bronze", "Iron", "Ruby", "Emerald", "Rainbow"
	};
	/**
	 * Packed 24-bit RGB values, same length and order as COLOR_NAMES, so index 2 pairs with
	 * "Copper".
	 */
	public static final int[] COLOR_SWATCHES = {
			0xFFD700, 0xBFBFCC, 0xB87333, 0xCC8033,
			0x9999A6, 0xE64D4D, 0x4DE64D, 0x8A4DE6
	};
	/**
	 * Indexed by the DIR_ constants above.
	 */
	public static final String[] DIRECTION_NAMES = { "Radial", "Horizontal", "Vertical" };

	// ==================== Per-Block Settings ====================
	/**
	 * Per-block PBR settings with separate Effect and Glitter controls
	 */
	public static class BlockPbrSettings {
		// Effect settings (animated pattern)
		public int effectMode = EFFECT_NONE;
		/**
		 * One of the GLITTER_ constants; any value other than GLITTER_NONE counts as a visible PBR
		 * effect when slots are assigned.
		 */
		public int glitterMode = GLITTER_NONE;
		/**
		 * Index into COLOR_NAMES for the effect layer.
		 */
		public int color = 0;
		// Glitter settings
		public int glitterColor = 0;
		/**
		 * Index into COLOR_NAMES, kept separately from glitterColor.
		 */
		public int heightmapColor = 0;
		/**
		 * Effect intensity (0.0 - 1.0)
		 */
		public float intensity = 0.8f;
		/**
		 * Effect animation speed (0.1 - 5.0)
		 */
		public float speed = 1.0f;
		/**
		 * Effect scale/size (0.1 - 2.0)
		 */
		public float scale = 0.5f;
		/**
		 * Glitter/sparkle intensity (0.0 - 2.0)
		 */
		public float glitterIntensity = 1.0f;
		/**
		 * Glitter animation speed (only for sparkle mode)
		 */
		public float glitterSpeed = 1.0f;
		/**
		 * Glitter cell scale (only for sparkle mode)
		 */
		public float glitterScale = 1.0f;
		// Depth Model settings. Opt-in block overlay; the runtime matte base remains
		// in the terrain shader. Shader-only pixel parallax is deliberately absent.
		public boolean depthOverride = false;
		/**
		 * Read only when depthOverride is true; with the override on and this false, the block
		 * still gets a slot, but as the shared canonical depth-off type.
		 */
		public boolean depthEnabled = true;
		/**
		 * Albedo-derived depth by itself is enough for the depth model to count as visible, as
		 * long as depthStrength is above 1e-5.
		 */
		public boolean depthUseAlbedo = true;
		/**
		 * Counts as a depth source only together with a depthPatternSlot above zero.
		 */
		public boolean depthUsePattern = false;
		public boolean depthInvert = false;
		public int depthGeometryMode = 0; // 0=Flat, 1=Baked parallax, 2=Tessellation
		/**
		 * At or below 1e-5 the depth model is treated as invisible whatever sources are enabled.
		 */
		public float depthStrength = 0.035f;
		public float depthContrast = 1.40f;
		public float depthBias = 0.0f;
		public float depthPatternWeight = 1.0f;
		/**
		 * Independent Depth Model pattern UV density. 1.0 preserves the established
		 * Pattern Model scale behavior; larger values subdivide the shared 12-block cell.
		 */
		public float depthPatternScale = 1.0f;
		/**
		 * Depth fade distances are carried through serialization and into PbrType unchanged; this
		 * class does no clamping or ordering of them.
		 */
		public float depthFadeStart = 6.0f;
		public float depthFadeEnd = 16.0f;
		/**
		 * One-based Pattern Library slot. Zero means no exact block-level pattern layer.
		 */
		public int patternSlot = 0;
		/**
		 * Master switch for the pattern layer: without it, slot, field and pulse settings do not
		 * make a block pattern-visible.
		 */
		public boolean patternEnabled = false;
		/**
		 * One-based Pattern Library slot used as the block's Depth Model heightfield.
		 * Zero means no pattern; 1..16 map to built-in pattern slot 0..15.
		 */
		public int depthPatternSlot = 0;
		/**
		 * Stored and compared as part of the block's type; this class uses it for no decision of
		 * its own.
		 */
		public boolean patternPbrEnabled = false;
		public boolean patternInvert = false;
		public float patternPbrMix = 1.0f;
		/**
		 * Runtime UV density multiplier for the exact Pattern Model layer.
		 * 1.0 preserves the 12-by-12 block mapping; higher values repeat faster.
		 */
		public float patternScale = 1.0f;
		/**
		 * Optional authored PBR-map weighting. Values above 1.0 increase local
		 * height contrast; values below 1.0 soften it.
		 */
		public float patternContrast = 1.40f;
		/**
		 * Pattern importance range. At or before Start a pattern is effectively 100%;
		 * it gradually reaches 0% at End, leaving octave noise instead of particles.
		 */
		public float patternFadeStart = 24.0f;
		/**
		 * Pattern fade distances are stored as given; only deserialize of old strings reorders the
		 * mask pair, not these.
		 */
		public float patternFadeEnd = 64.0f;
		/**
		 * Clamped to 0..3 by deserialize and by PbrType.from.
		 */
		public int patternFieldMode = 0;     // 0=off, 1=directional, 2=variable, 3=radial
		/**
		 * Clamped to 0..2 by deserialize and by PbrType.from.
		 */
		public int patternFieldSource = 0;   // 0=own normal blend, 1=top bias, 2=global normal
		public boolean patternMetallicFlow = false;
		// Legacy config key retained for compatibility. The water-like Pattern
		// Model ride-height deformation is no longer supported.
		public boolean patternOverlay = true;
		/**
		 * Read back from the serialized string only when both this and patternHeightBias are
		 * present.
		 */
		public float patternHeightContrast = 1.8f; // Modulates the dedicated Pattern Height PBR map
		public float patternHeightBias = 0.0f;     // Offsets derived Pattern normals by whole voxels
		public boolean patternShine = false;         // Ore Glint band highlights
		public float patternFieldScale = 1.0f;
		public float patternFieldSpeed = 0.5f;
		/**
		 * With patternFieldMode above zero, a mix above 1e-4 makes the field a depth source;
		 * strings older than the format marker load this as 0.
		 */
		public float patternFieldMix = 0.0f;
		/**
		 * Legacy strings that predate the format marker have low and high swapped into ascending
		 * order on load.
		 */
		public float patternMaskLow = 0.35f;
		public float patternMaskHigh = 0.75f;
		/**
		 * Pattern colors index COLOR_NAMES and are clamped to 0..7 on load.
		 */
		public int patternColorLow = 0;
		public int patternColorHigh = 1;
		public float patternColorAmount = 0.75f;
		public float patternMetallicAmount = 0.0f;
		/**
		 * Authored per-block brightness keyed to the same slow domain warp as
		 * Pattern Model pressure/flow. It does not add a second surface texture.
		 */
		public boolean patternPulseEnabled = false;
		/**
		 * The pulse counts as visible only when the larger of the absolute min and max exceeds
		 * 1e-5; both at 0.01 or above qualify.
		 */
		public float patternPulseMin = 0.01f;
		public float patternPulseMax = 0.06f;
		public float patternPulseSpeed = 0.5f;
		/**
		 * Pattern Model can use the block's dominant source-texture color as the
		 * target identity for this layer.
		 */
		public boolean patternAlbedoTargetEnabled = false;
		/**
		 * Masked to 24 bits on load and in PbrType.from, so a stored -1 becomes 0xFFFFFF.
		 */
		public int patternAlbedoTargetColor = 0xFFFFFF;
		public float patternAlbedoTargetRange = 0.08f;
		/**
		 * Inverts the target color's spatial emphasis/regionalization.
		 */
		public boolean patternAlbedoTargetInvert = false;
		/**
		 * Cleared, together with the other pattern switches, by removePatternEffects.
		 */
		public boolean patternAlbedoAffectsField = false;
		
		/**
		 * Field-by-field copy; every field is a primitive, so the result shares nothing with this
		 * instance. A new field must be added here as well as in serialize, deserialize and
		 * PbrType, or copies silently reset it to its default.
		 */
		public BlockPbrSettings copy() {
			BlockPbrSettings c = new BlockPbrSettings();
			c.effectMode = this.effectMode;
			c.glitterMode = this.glitterMode;
			c.color = this.color;
			c.glitterColor = this.glitterColor;
			c.heightmapColor = this.heightmapColor;
			c.intensity = this.intensity;
			c.speed = this.speed;
			c.scale = this.scale;
			c.glitterIntensity = this.glitterIntensity;
			c.glitterSpeed = this.glitterSpeed;
			c.glitterScale = this.glitterScale;
			c.depthOverride = this.depthOverride;
			c.depthEnabled = this.depthEnabled;
			c.depthUseAlbedo = this.depthUseAlbedo;
			c.depthUsePattern = this.depthUsePattern;
			c.depthInvert = this.depthInvert;
			c.depthGeometryMode = this.depthGeometryMode;
			c.depthStrength = this.depthStrength;
			c.depthContrast = this.depthContrast;
			c.depthBias = this.depthBias;
			c.depthPatternWeight = this.depthPatternWeight;
			c.depthPatternScale = this.depthPatternScale;
			c.depthFadeStart = this.depthFadeStart;
			c.depthFadeEnd = this.depthFadeEnd;
			c.patternSlot = this.patternSlot;
			c.patternEnabled = this.patternEnabled;
			c.depthPatternSlot = this.depthPatternSlot;
			c.patternPbrEnabled = this.patternPbrEnabled;
			c.patternInvert = this.patternInvert;
			c.patternPbrMix = this.patternPbrMix;
			c.patternScale = this.patternScale;
			c.patternContrast = this.patternContrast;
			c.patternFadeStart = this.patternFadeStart;
			c.patternFadeEnd = this.patternFadeEnd;
			c.patternFieldMode = this.patternFieldMode;
			c.patternFieldSource = this.patternFieldSource;
			c.patternMetallicFlow = this.patternMetallicFlow;
			c.patternOverlay = this.patternOverlay;
			c.patternShine = this.patternShine;
			c.patternHeightContrast = this.patternHeightContrast;
			c.patternHeightBias = this.patternHeightBias;
			c.patternFieldScale = this.patternFieldScale;
			c.patternFieldSpeed = this.patternFieldSpeed;
			c.patternFieldMix = this.patternFieldMix;
			c.patternMaskLow = this.patternMaskLow;
			c.patternMaskHigh = this.patternMaskHigh;
			c.patternColorLow = this.patternColorLow;
			c.patternColorHigh = this.patternColorHigh;
			c.patternColorAmount = this.patternColorAmount;
			c.patternMetallicAmount = this.patternMetallicAmount;
			c.patternPulseEnabled = this.patternPulseEnabled;
			c.patternPulseMin = this.patternPulseMin;
			c.patternPulseMax = this.patternPulseMax;
			c.patternPulseSpeed = this.patternPulseSpeed;
			c.patternAlbedoTargetEnabled = this.patternAlbedoTargetEnabled;
			c.patternAlbedoTargetColor = this.patternAlbedoTargetColor;
			c.patternAlbedoTargetRange = this.patternAlbedoTargetRange;
			c.patternAlbedoTargetInvert = this.patternAlbedoTargetInvert;
			c.patternAlbedoAffectsField = this.patternAlbedoAffectsField;
			return c;
		}
		
		/**
		 * Positional pipe-separated format with 60 tokens, ordered by format age rather than by
		 * declaration order, so glitterColor comes after glitterScale. Token 45 is a fixed "2"
		 * that deserialize never reads but uses as a length threshold. New fields must be appended
		 * at the end so older strings still parse by length. Floats are written with
		 * Float.toString, which Float.parseFloat reads back to the same value.
		 */
		public String serialize() {
			// Format: effectMode|glitterMode|color|intensity|speed|scale|glitterIntensity|glitterSpeed|glitterScale|glitterColor|heightmapColor|...
			return effectMode + "|" + glitterMode + "|" + color + "|" + intensity + "|" + speed + "|" + scale + "|" +
					glitterIntensity + "|" + glitterSpeed + "|" + glitterScale + "|" + glitterColor + "|" + heightmapColor + "|" +
					depthOverride + "|" + depthEnabled + "|" + depthUseAlbedo + "|" + depthUsePattern + "|" + depthInvert + "|" +
					depthGeometryMode + "|" + depthStrength + "|" + depthContrast + "|" + depthBias + "|" + depthPatternWeight + "|" +
					depthPatternScale + "|" + depthFadeStart + "|" + depthFadeEnd + "|" +
					patternSlot + "|" + patternPbrEnabled + "|" + patternInvert + "|" + patternPbrMix + "|" +
					patternScale + "|" + patternContrast + "|" + patternFadeStart + "|" + patternFadeEnd + "|" +
					patternEnabled + "|" + depthPatternSlot + "|" +
					patternFieldMode + "|" + patternFieldSource + "|" + patternFieldScale + "|" +
					patternFieldSpeed + "|" + patternFieldMix + "|" + patternMaskLow + "|" + patternMaskHigh + "|" +
					patternColorLow + "|" + patternColorHigh + "|" + patternColorAmount + "|" + patternMetallicAmount + "|2|" +
					patternMetallicFlow + "|" + patternOverlay + "|" + patternHeightContrast + "|" +
					patternHeightBias + "|" + patternShine + "|" +
					patternPulseEnabled + "|" + patternPulseMin + "|" +
					patternPulseMax + "|" + patternPulseSpeed + "|" +
					patternAlbedoTargetEnabled + "|" +
					patternAlbedoTargetColor + "|" +
					patternAlbedoTargetRange + "|" +
					patternAlbedoTargetInvert + "|" +
					patternAlbedoAffectsField;
		}
		
		/**
		 * Reads each field only when the string has enough tokens, so a short string leaves the
		 * later fields at their defaults. Parsing runs inside one try: a malformed token or null
		 * data stops at that point, keeps the fields already read, leaves the rest at defaults and
		 * also skips the migration steps at the end. It never throws.
		 */
		public static BlockPbrSettings deserialize(String data) {
			BlockPbrSettings s = new BlockPbrSettings();
			try {
				// The pipe is escaped because split takes a regular expression; an empty string
				// gives a single empty token and so all defaults.
				String[] parts = data.split("\\|");
				// Fewer than three tokens leaves every field at its default.
				if (parts.length >= 3) {
					// Legacy format: effectMode|glitterMode|color|...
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
				if (parts.length >= 11) s.heightmapColor = Integer.parseInt(parts[10]);
				if (parts.length >= 12) s.depthOverride = Boolean.parseBoolean(parts[11]);
				if (parts.length >= 13) s.depthEnabled = Boolean.parseBoolean(parts[12]);
				if (parts.length >= 14) s.depthUseAlbedo = Boolean.parseBoolean(parts[13]);
				if (parts.length >= 15) s.depthUsePattern = Boolean.parseBoolean(parts[14]);
				if (parts.length >= 16) s.depthInvert = Boolean.parseBoolean(parts[15]);
				if (parts.length >= 17) s.depthGeometryMode = Integer.parseInt(parts[16]);
				if (parts.length >= 18) s.depthStrength = Float.parseFloat(parts[17]);
				if (parts.length >= 19) s.depthContrast = Float.parseFloat(parts[18]);
				if (parts.length >= 20) s.depthBias = Float.parseFloat(parts[19]);
				if (parts.length >= 21) s.depthPatternWeight = Float.parseFloat(parts[20]);
				if (parts.length >= 22) s.depthPatternScale = Float.parseFloat(parts[21]);
				if (parts.length >= 23) s.depthFadeStart = Float.parseFloat(parts[22]);
				if (parts.length >= 24) s.depthFadeEnd = Float.parseFloat(parts[23]);
				// Slot numbers are one-based with 0 meaning none, so 16 is the largest accepted;
				// 20 is stored as 16 and -3 as 0.
				if (parts.length >= 25) s.patternSlot = Math.max(0, Math.min(16, Integer.parseInt(parts[24])));
				if (parts.length >= 26) s.patternPbrEnabled = Boolean.parseBoolean(parts[25]);
				if (parts.length >= 27) s.patternInvert = Boolean.parseBoolean(parts[26]);
				if (parts.length >= 28) s.patternPbrMix = Float.parseFloat(parts[27]);
				if (parts.length >= 29) s.patternScale = Float.parseFloat(parts[28]);
				if (parts.length >= 30) s.patternContrast = Float.parseFloat(parts[29]);
				if (parts.length >= 31) s.patternFadeStart = Float.parseFloat(parts[30]);
				if (parts.length >= 32) s.patternFadeEnd = Float.parseFloat(parts[31]);
				if (parts.length >= 33) s.patternEnabled = Boolean.parseBoolean(parts[32]);
				if (parts.length >= 34) s.depthPatternSlot = Math.max(0, Math.min(16, Integer.parseInt(parts[33])));
				if (parts.length >= 35) s.patternFieldMode = Math.max(0, Math.min(3, Integer.parseInt(parts[34])));
				if (parts.length >= 36) s.patternFieldSource = Math.max(0, Math.min(2, Integer.parseInt(parts[35])));
				if (parts.length >= 37) s.patternFieldScale = Float.parseFloat(parts[36]);
				if (parts.length >= 38) s.patternFieldSpeed = Float.parseFloat(parts[37]);
				if (parts.length >= 39) s.patternFieldMix = Float.parseFloat(parts[38]);
				if (parts.length >= 40) s.patternMaskLow = Float.parseFloat(parts[39]);
				if (parts.length >= 41) s.patternMaskHigh = Float.parseFloat(parts[40]);
				if (parts.length >= 42) s.patternColorLow = Math.max(0, Math.min(7, Integer.parseInt(parts[41])));
				if (parts.length >= 43) s.patternColorHigh = Math.max(0, Math.min(7, Integer.parseInt(parts[42])));
				if (parts.length >= 44) s.patternColorAmount = Float.parseFloat(parts[43]);
				if (parts.length >= 45) s.patternMetallicAmount = Float.parseFloat(parts[44]);
				// Token 45 is skipped on purpose; it is the fixed format marker written by
				// serialize.
				if (parts.length >= 47) s.patternMetallicFlow = Boolean.parseBoolean(parts[46]);
				if (parts.length >= 48) s.patternOverlay = Boolean.parseBoolean(parts[47]);
				// Both height values are read together, so a string with exactly 49 tokens keeps
				// both defaults.
				if (parts.length >= 50) {
					s.patternHeightContrast = Float.parseFloat(parts[48]);
					s.patternHeightBias = Float.parseFloat(parts[49]);
				}
				if (parts.length >= 51) s.patternShine = Boolean.parseBoolean(parts[50]);
				if (parts.length >= 52) s.patternPulseEnabled = Boolean.parseBoolean(parts[51]);
				if (parts.length >= 53) s.patternPulseMin = Float.parseFloat(parts[52]);
				if (parts.length >= 54) s.patternPulseMax = Float.parseFloat(parts[53]);
				if (parts.length >= 55) s.patternPulseSpeed = Float.parseFloat(parts[54]);
				if (parts.length >= 56) s.patternAlbedoTargetEnabled = Boolean.parseBoolean(parts[55]);
				// The mask keeps only the low 24 bits, so a value written with any alpha bits
				// loads as a plain RGB color.
				if (parts.length >= 57) s.patternAlbedoTargetColor = Integer.parseInt(parts[56]) & 0xFFFFFF;
				if (parts.length >= 58) s.patternAlbedoTargetRange = Float.parseFloat(parts[57]);
				if (parts.length >= 59) s.patternAlbedoTargetInvert = Boolean.parseBoolean(parts[58]);
				if (parts.length >= 60) s.patternAlbedoAffectsField = Boolean.parseBoolean(parts[59]);
				// Strings older than the overlay token derive it instead: true only when there is
				// no field mode, the metallic amount is at most 0.01 and the color amount is not
				// positive. A 40-token string keeps the default patternColorAmount of 0.75, so its
				// overlay becomes false.
				if (parts.length < 48) {
					s.patternOverlay = s.patternFieldMode <= 0
							&& !(s.patternMetallicAmount > 0.01f)
							&& !(s.patternColorAmount > 0.0f);
				}
				// Strings older than the format marker get no field mix, and their masks are put
				// in order; low 0.8 with high 0.3 becomes low 0.3 with high 0.8.
				if (parts.length < 46) {
					s.patternFieldMix = 0.0f;
					if (s.patternMaskLow > s.patternMaskHigh) {
						float maskLow = s.patternMaskHigh;
						s.patternMaskHigh = s.patternMaskLow;
						s.patternMaskLow = maskLow;
					}
				}
				// Older versions stored an implicit Pattern Model in Depth. Give that
				// behavior a concrete layer so it survives the new opt-in contract.
				if (parts.length < 25 && s.depthUsePattern) {
					// The migrated slot is stored but not active, because the next rule forces
					// patternEnabled off for every string shorter than 33 tokens.
					s.patternSlot = 1;
					s.patternScale = s.depthPatternScale;
				}
				// Older configs had no Diffuse Pattern Model switch, making a saved slot
				// semantically ambiguous. Require users to explicitly activate it.
				if (parts.length < 33) s.patternEnabled = false;
				// Depth models predating independent pattern-height support used the
				// same enabled slot for PBR Pattern. Preserve that visible behavior.
				if (parts.length < 34 && s.depthUsePattern) {
					// Runs after the slot migration above, so a string shorter than 25 tokens gets
					// slot 1 here; a 30-token string with depthUsePattern and patternSlot 5 gets
					// depthPatternSlot 5.
					s.depthPatternSlot = s.patternSlot > 0 ? s.patternSlot : 1;
				}
			} catch (Exception ignored) {}
			// Returned even after a parse failure, holding whatever was read before the failure.
			return s;
		}
	}
	
	// ==================== Type Table ====================
	/**
	 * Immutable runtime data for one of the 24 shader slots.
	 */
	public record PbrType(
			int effectMode,
			int glitterMode,
			int color,
			int glitterColor,
			int heightmapColor,
			float intensity,
			float speed,
			float scale,
			float glitterIntensity,
			float glitterSpeed,
			float glitterScale,
			boolean depthOverride,
			boolean depthEnabled,
			boolean depthUseAlbedo,
			boolean depthUsePattern,
			boolean depthInvert,
			int depthGeometryMode,
			float depthStrength,
			float depthContrast,
			float depthBias,
			float depthPatternWeight,
			float depthPatternScale,
			float depthFadeStart,
			float depthFadeEnd,
			int patternSlot,
			boolean patternEnabled,
			int depthPatternSlot,
			boolean patternPbrEnabled,
			boolean patternInvert,
			float patternPbrMix,
			float patternScale,
			float patternContrast,
			float patternFadeStart,
			float patternFadeEnd,
			int patternFieldMode,
			int patternFieldSource,
			float patternFieldScale,
			float patternFieldSpeed,
			float patternFieldMix,
			float patternMaskLow,
			float patternMaskHigh,
			int patternColorLow,
			int patternColorHigh,
			float patternColorAmount,
			float patternMetallicAmount,
			boolean patternMetallicFlow,
			boolean patternOverlay,
			float patternHeightContrast,
			float patternHeightBias,
			boolean patternShine,
			boolean patternPulseEnabled,
			float patternPulseMin,
			float patternPulseMax,
			float patternPulseSpeed,
			boolean patternAlbedoTargetEnabled,
			int patternAlbedoTargetColor,
			float patternAlbedoTargetRange,
			boolean patternAlbedoTargetInvert,
			boolean patternAlbedoAffectsField
	) {
		// Snapshots mutable settings into an immutable value and clamps the slot, field mode and
		// field source numbers and the albedo target color as deserialize does. Because record
		// equality compares every component, two blocks share a shader slot only when all their
		// values match after this clamping, so any single differing float produces a separate
		// type.
		private static PbrType from(BlockPbrSettings settings) {
			return new PbrType(
					settings.effectMode, settings.glitterMode, settings.color, settings.glitterColor,
					settings.heightmapColor, settings.intensity, settings.speed, settings.scale,
					settings.glitterIntensity, settings.glitterSpeed, settings.glitterScale,
					settings.depthOverride, settings.depthEnabled,
					settings.depthUseAlbedo, settings.depthUsePattern,
					settings.depthInvert, settings.depthGeometryMode,
					settings.depthStrength, settings.depthContrast, settings.depthBias,
					settings.depthPatternWeight, settings.depthPatternScale,
					settings.depthFadeStart, settings.depthFadeEnd,
					Math.max(0, Math.min(16, settings.patternSlot)), settings.patternEnabled,
					Math.max(0, Math.min(16, settings.depthPatternSlot)),
					settings.patternPbrEnabled, settings.patternInvert,
					settings.patternPbrMix, settings.patternScale,
					settings.patternContrast, settings.patternFadeStart,
					settings.patternFadeEnd,
					Math.max(0, Math.min(3, settings.patternFieldMode)),
					Math.max(0, Math.min(2, settings.patternFieldSource)),
					settings.patternFieldScale, settings.patternFieldSpeed,
					settings.patternFieldMix, settings.patternMaskLow,
					settings.patternMaskHigh, settings.patternColorLow,
					settings.patternColorHigh, settings.patternColorAmount,
					settings.patternMetallicAmount, settings.patternMetallicFlow,
					settings.patternOverlay, settings.patternHeightContrast,
					settings.patternHeightBias, settings.patternShine,
					settings.patternPulseEnabled, settings.patternPulseMin,
					settings.patternPulseMax, settings.patternPulseSpeed,
					settings.patternAlbedoTargetEnabled,
					settings.patternAlbedoTargetColor & 0xFFFFFF,
					settings.patternAlbedoTargetRange,
					settings.patternAlbedoTargetInvert,
					settings.patternAlbedoAffectsField
			);
		}
	}
	
	/**
	 * Immutable result of one publish: a raw-block-id to slot map, the 24 slot types, the uniform
	 * floats and summary flags the renderer can test without scanning the slots.
	 */
	public static final class PbrBakeSnapshot {
		/**
		 * Indexed by raw registry id; holds the one-based slot number, with 0 meaning no slot, and
		 * 24 fits in a byte.
		 */
		private final byte[] typeByRawBlockId;
		/**
		 * Always 24 entries; may still hold types of slots that no current block uses, kept so
		 * those slots can be reused or updated later.
		 */
		private final PbrType[] types;
		/**
		 * Private so that callers only ever receive clones of it.
		 */
		private final float[] legacyUniformArray;
		/**
		 * Number of slots claimed by a current block, not the number of slots that merely hold a
		 * type.
		 */
		private final int typeCount;
		private final boolean hasPbrPattern;
		private final boolean hasPatternProfile;
		private final boolean hasPatternRelief;
		private final boolean hasDepthPattern;
		private final boolean hasDepthProfile;
		/**
		 * Incremented on every publish, even when nothing changed.
		 */
		private final long revision;
		/**
		 * Incremented only when the block-to-slot map differs from the previous snapshot's, so
		 * renderers can tell that markers must be rebuilt as opposed to just uniforms.
		 */
		private final long markerRevision;
		
		/**
		 * Stores the arrays without copying; buildBakeSnapshot creates fresh arrays for each
		 * snapshot and never touches them again.
		 */
		private PbrBakeSnapshot(
				byte[] typeByRawBlockId,
				PbrType[] types,
				float[] legacyUniformArray,
				int typeCount,
				boolean hasPbrPattern,
				boolean hasPatternProfile,
				boolean hasPatternRelief,
				boolean hasDepthPattern,
				boolean hasDepthProfile,
				long revision,
				long markerRevision
		) {
			this.typeByRawBlockId = typeByRawBlockId;
			this.types = types;
			this.legacyUniformArray = legacyUniformArray;
			this.typeCount = typeCount;
			this.hasPbrPattern = hasPbrPattern;
			this.hasPatternProfile = hasPatternProfile;
			this.hasPatternRelief = hasPatternRelief;
			this.hasDepthPattern = hasDepthPattern;
			this.hasDepthProfile = hasDepthProfile;
			this.revision = revision;
			this.markerRevision = markerRevision;
		}
		
		/**
		 * True when at least one current block holds a slot.
		 */
		public boolean enabled() {
			return typeCount > 0;
		}
		
		public long revision() {
			return revision;
		}
		
		public long markerRevision() {
			return markerRevision;
		}
		
		public int typeCount() {
			return typeCount;
		}
		
		public boolean hasPbrPattern() {
			return hasPbrPattern;
		}

		public boolean hasPatternProfile() {
			return hasPatternProfile;
		}

		public boolean hasPatternRelief() {
			return hasPatternRelief;
		}
		
		public boolean hasDepthPattern() {
			return hasDepthPattern;
		}
		
		public boolean hasDepthProfile() {
			return hasDepthProfile;
		}

		/**
		 * True when an active slot has a pattern profile or a pattern-based depth model.
		 */
		public boolean hasAnyPattern() {
			return hasPatternProfile || hasDepthPattern;
		}
		
		/**
		 * Null gives 0; otherwise the block's raw registry id is used as the index.
		 */
		public int typeId(Block block) {
			return block == null ? 0 : typeId(BuiltInRegistries.BLOCK.getId(block));
		}
		
		/**
		 * Ids outside the array, including negative ones, give 0, meaning no slot; the stored byte
		 * is read unsigned.
		 */
		public int typeId(int rawBlockId) {
			if (rawBlockId < 0 || rawBlockId >= typeByRawBlockId.length) return 0;
			return Byte.toUnsignedInt(typeByRawBlockId[rawBlockId]);
		}
		
		/**
		 * Takes typeId minus one; returns null for an index out of range or a slot that never held
		 * a type.
		 */
		public PbrType type(int zeroBasedSlot) {
			if (zeroBasedSlot < 0 || zeroBasedSlot >= types.length) return null;
			return types[zeroBasedSlot];
		}
		
		/**
		 * Each caller gets its own copy, so changes to it cannot reach the published array.
		 */
		private float[] copyLegacyUniformArray() {
			return legacyUniformArray.clone();
		}
	}

	/**
	 * Pairs the frozen settings map with the snapshot built from that same map, so a single
	 * volatile read gives both.
	 */
	private static final class PublishedState {
		private final Map<String, BlockPbrSettings> settings;
		private final PbrBakeSnapshot bakeSnapshot;
		
		private PublishedState(Map<String, BlockPbrSettings> settings, PbrBakeSnapshot bakeSnapshot) {
			this.settings = settings;
			this.bakeSnapshot = bakeSnapshot;
		}
		
		/**
		 * Revision 0, no block markers, 24 empty slots and 168 zero floats; ensureInitialized
		 * treats revision 0 as not loaded yet.
		 */
		private static PublishedState empty() {
			return new PublishedState(
					Collections.emptyMap(),
					new PbrBakeSnapshot(
							new byte[0],
							new PbrType[MAX_PBR_TYPES],
							new float[UNIFORM_ARRAY_SIZE],
							0,
							false,
							false,
							false,
							false,
							false,
							0L,
							0L
					)
			);
		}
	}

	/**
	 * Reloads unconditionally and resets slot history.
	 */
	public static void init() {
		loadFromConfig();
	}

	/**
	 * Loads only while nothing has been published. A failed load still publishes defaults at
	 * revision 1, so later calls here do not retry; init or loadFromConfig must be called for
	 * that.
	 */
	public static void ensureInitialized() {
		if (snapshot().revision() == 0) loadFromConfig();
	}
	
	/**
	 * Rebuilds the whole map from the config list in list order and publishes it with fresh slot
	 * assignment. Any failure leaves the on-disk list alone and disables saving until a later load
	 * succeeds.
	 */
	public static synchronized void loadFromConfig() {
		LinkedHashMap<String, BlockPbrSettings> loaded = new LinkedHashMap<>();
		boolean loadFailed = false;

		try {
			// Guard against config not yet loaded
			if (ClientConfig.PBR_METALLIC_BLOCKS == null) {
				LOGGER.debug("Config not ready yet - defaults will be prepared locally");
				addDefaultBlocks(loaded);
				loadFailed = true;
			} else {
				List<? extends String> list = ClientConfig.PBR_METALLIC_BLOCKS.get();
				if (list != null) {
					for (String entry : list) {
						// Blank entries are skipped, not turned into empty ids.
						if (entry == null || entry.isEmpty()) continue;
						// The separator must follow at least one character, so "@1|2" and an entry
						// without '@' are stored whole as the block id with default settings. A
						// repeated id replaces the earlier settings but keeps the earlier position
						// in the map.
						int sep = entry.indexOf('@');
						if (sep > 0) {
							String blockId = entry.substring(0, sep);
							String data = entry.substring(sep + 1);
							loaded.put(blockId, BlockPbrSettings.deserialize(data));
						} else {
							loaded.put(entry, new BlockPbrSettings());
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.warn("Error loading PBR block config, keeping the file untouched: {}", e.getMessage());
			loadFailed = true;
			// Defaults are added only when nothing was read before the error; a partly read list
			// is kept as it is.
			if (loaded.isEmpty()) addDefaultBlocks(loaded);
		}

		// Slot history is discarded on load, so slots are reassigned from scratch in sorted
		// block-id order.
		publishSettings(loaded, true);
		// Reports the stored entries and the active slots; these differ when entries share a type
		// or have no slot.
		LOGGER.debug("Loaded {} PBR blocks; {} active runtime types", loaded.size(), publishedState.bakeSnapshot.typeCount());
		// Unreadable/malformed config must never be used as an empty replacement for
		// a saved list. Keep defaults only in memory and do not allow this session's
		// subsequent explicit mutations to write that subset back to disk.
		configAuthoritative = !loadFailed;
	}

	/**
	 * True after a fully successful config read. An unreadable config or a null
	 * spec makes this false until the next successful load.
	 */
	private static volatile boolean configAuthoritative = true;
	
	/**
	 * Fills the target with built-in entries for common ore and mineral blocks. They set only
	 * effect and glitter values, so they get slots through their visible PBR effect and have no
	 * depth or pattern layer.
	 */
	private static void addDefaultBlocks(Map<String, BlockPbrSettings> target) {
		// Gold blocks - blobs effect + sparkle glitter
		BlockPbrSettings gold = new BlockPbrSettings();
		gold.effectMode = EFFECT_BLOBS;
		gold.glitterMode = GLITTER_SPARKLE;
		gold.color = 0; // Gold
		gold.glitterColor = 0;
		gold.intensity = 0.9f;
		gold.speed = 0.5f;
		gold.scale = 0.4f;
		gold.glitterIntensity = 0.8f;
		gold.glitterSpeed = 2.0f;
		gold.glitterScale = 3.0f;
		target.put("minecraft:gold_block", gold);
		// The copy gives each id its own instance, so later edits to one block never show up on
		// the other.
		target.put("minecraft:raw_gold_block", gold.copy());
		
		// Iron blocks - waves effect + heightmap glitter
		BlockPbrSettings iron = new BlockPbrSettings();
		iron.effectMode = EFFECT_WAVES;
		iron.glitterMode = GLITTER_HEIGHTMAP;
		iron.color = 4; // Iron
		iron.glitterColor = 1;
		iron.intensity = 0.7f;
		iron.speed = 0.3f;
		iron.scale = 0.5f;
		iron.glitterIntensity = 0.5f;
		iron.glitterSpeed = 1.0f;
		iron.glitterScale = 2.0f;
		target.put("minecraft:iron_block", iron);
		target.put("minecraft:raw_iron_block", iron.copy());
		
		// Copper blocks - blobs + effects heightmap
		BlockPbrSettings copper = new BlockPbrSettings();
		copper.effectMode = EFFECT_BLOBS;
		copper.glitterMode = GLITTER_EFFECTS_HEIGHTMAP;
		copper.color = 2; // Copper
		copper.glitterColor = 2;
		copper.intensity = 0.8f;
		copper.speed = 0.4f;
		copper.scale = 0.45f;
		copper.glitterIntensity = 0.6f;
		copper.glitterSpeed = 1.5f;
		copper.glitterScale = 2.5f;
		target.put("minecraft:copper_block", copper);
		target.put("minecraft:raw_copper_block", copper.copy());
		target.put("minecraft:waxed_copper_block", copper.copy());
		
		// Obsidian - waves + sparkle
		BlockPbrSettings obsidian = new BlockPbrSettings();
		obsidian.effectMode = EFFECT_WAVES;
		obsidian.glitterMode = GLITTER_SPARKLE;
		obsidian.color = 4; // Metallic
		obsidian.glitterColor = 6;
		obsidian.intensity = 0.5f;
		obsidian.speed = 0.2f;
		obsidian.scale = 0.6f;
		obsidian.glitterIntensity = 0.4f;
		obsidian.glitterSpeed = 3.0f;
		obsidian.glitterScale = 4.0f;
		target.put("minecraft:obsidian", obsidian);
		target.put("minecraft:crying_obsidian", obsidian.copy());
		
		// Diamond blocks - waves + sparkle
		BlockPbrSettings diamond = new BlockPbrSettings();
		diamond.effectMode = EFFECT_WAVES;
		diamond.glitterMode = GLITTER_SPARKLE;
		diamond.color = 1; // Silver/Diamond
		diamond.glitterColor = 7; // Rainbow sparkle
		diamond.intensity = 0.6f;
		diamond.speed = 0.6f;
		diamond.scale = 0.35f;
		diamond.glitterIntensity = 1.0f;
		diamond.glitterSpeed = 2.5f;
		diamond.glitterScale = 3.5f;
		target.put("minecraft:diamond_block", diamond);
		
		// Emerald blocks - blobs + sparkle
		BlockPbrSettings emerald = new BlockPbrSettings();
		emerald.effectMode = EFFECT_BLOBS;
		emerald.glitterMode = GLITTER_SPARKLE;
		emerald.color = 6; // Emerald
		emerald.glitterColor = 6;
		emerald.intensity = 0.7f;
		emerald.speed = 0.5f;
		emerald.scale = 0.4f;
		emerald.glitterIntensity = 0.9f;
		emerald.glitterSpeed = 2.0f;
		emerald.glitterScale = 3.0f;
		target.put("minecraft:emerald_block", emerald);
		
		// Netherite blocks - waves + heightmap
		BlockPbrSettings netherite = new BlockPbrSettings();
		netherite.effectMode = EFFECT_WAVES;
		netherite.glitterMode = GLITTER_HEIGHTMAP;
		netherite.color = 4; // Metallic dark
		netherite.glitterColor = 3; // Bronze glitter
		netherite.intensity = 0.5f;
		netherite.speed = 0.15f;  // Slower waves
		netherite.scale = 0.5f;
		netherite.glitterIntensity = 0.3f;
		netherite.glitterSpeed = 0.8f;
		netherite.glitterScale = 2.0f;
		target.put("minecraft:netherite_block", netherite);
		
		LOGGER.debug("Added default metallic blocks");
	}
	
	/**
	 * Writes every stored entry, including ids that are unknown or not solid and therefore have no
	 * slot. It refuses to write after a failed load. Errors are logged at debug level only, so a
	 * failed save leaves memory and disk out of step without surfacing.
	 */
	public static void saveToConfig() {
		if (!configAuthoritative) {
			LOGGER.warn("Skipping PBR block save: the last load failed, so the in-memory list is incomplete and writing it would drop saved entries");
			return;
		}
		// Read once so that the whole list comes from one published map, even if another thread
		// publishes meanwhile.
		PublishedState state = publishedState;
		try {
			List<String> list = new ArrayList<>();
			for (var e : state.settings.entrySet()) {
				list.add(e.getKey() + "@" + e.getValue().serialize());
			}
			// Sets the value, then saves the spec to disk.
			ClientConfig.PBR_METALLIC_BLOCKS.set(list);
			ClientConfig.SPEC.save();
		} catch (Exception e) {
			LOGGER.debug("Could not save PBR block config: {}", e.getMessage());
		}
	}
	
	/**
	 * Adds an entry with default settings only when the id is not already present; existing
	 * settings are never overwritten here.
	 */
	public static synchronized void addBlock(String blockId) {
		if (blockId == null || blockId.isEmpty()) return;
		if (publishedState.settings.containsKey(blockId)) return;

		// Every mutator follows this order: deep copy, edit, publish, save. Publishing before
		// saving means a failed save still leaves the change visible for this session.
		LinkedHashMap<String, BlockPbrSettings> updated = mutableSettingsCopy();
		updated.put(blockId, new BlockPbrSettings());
		publishSettings(updated);
		saveToConfig();
	}
	
	/**
	 * Unlike the single-argument form, this replaces an existing entry. Null settings mean
	 * defaults, and the settings are copied so that later changes by the caller do not leak in.
	 */
	public static synchronized void addBlock(String blockId, BlockPbrSettings settings) {
		if (blockId == null || blockId.isEmpty()) return;

		LinkedHashMap<String, BlockPbrSettings> updated = mutableSettingsCopy();
		updated.put(blockId, settings == null ? new BlockPbrSettings() : settings.copy());
		publishSettings(updated);
		saveToConfig();
	}
	
	/**
	 * Changes only existing entries; an unknown id is ignored instead of added.
	 */
	public static synchronized void updateBlock(String blockId, BlockPbrSettings settings) {
		if (blockId == null || settings == null) return;
		if (!publishedState.settings.containsKey(blockId)) return;

		LinkedHashMap<String, BlockPbrSettings> updated = mutableSettingsCopy();
		updated.put(blockId, settings.copy());
		publishSettings(updated);
		saveToConfig();
	}
	
	/**
	 * Unknown or null ids leave the state untouched and publish nothing.
	 */
	public static synchronized void removeBlock(String blockId) {
		if (blockId == null) return;
		if (!publishedState.settings.containsKey(blockId)) return;

		LinkedHashMap<String, BlockPbrSettings> updated = mutableSettingsCopy();
		updated.remove(blockId);
		publishSettings(updated);
		saveToConfig();
	}
	
	/**
	 * Publishes an empty map; with an authoritative config this also empties the saved list.
	 */
	public static synchronized void clearAll() {
		publishSettings(Collections.emptyMap());
		saveToConfig();
	}

	/**
	 * Turns off effect and glitter on every block, and keeps only blocks that still have a depth
	 * override or an enabled pattern. All others are dropped entirely, including blocks whose
	 * pattern fields are set but whose pattern switch is off.
	 */
	public static synchronized void clearPbrEffects() {
		LinkedHashMap<String, BlockPbrSettings> updated = new LinkedHashMap<>();
		for (Map.Entry<String, BlockPbrSettings> entry : publishedState.settings.entrySet()) {
			BlockPbrSettings value = entry.getValue().copy();
			value.effectMode = EFFECT_NONE;
			value.glitterMode = GLITTER_NONE;
			if (value.depthOverride || value.patternEnabled) {
				updated.put(entry.getKey(), value);
			}
		}
		publishSettings(updated);
		saveToConfig();
	}

	/**
	 * Same rule for one block: turn off effect and glitter, then keep the entry only if a depth
	 * override or an enabled pattern remains.
	 */
	public static synchronized void removePbrEffects(String blockId) {
		BlockPbrSettings current = publishedState.settings.get(blockId);
		if (current == null) return;

		LinkedHashMap<String, BlockPbrSettings> updated = mutableSettingsCopy();
		BlockPbrSettings value = current.copy();
		value.effectMode = EFFECT_NONE;
		value.glitterMode = GLITTER_NONE;
		if (value.depthOverride || value.patternEnabled) {
			updated.put(blockId, value);
		} else {
			updated.remove(blockId);
		}
		publishSettings(updated);
		saveToConfig();
	}
	
	/**
	 * True for any stored entry, whether or not it got a shader slot.
	 */
	public static boolean isSelected(String blockId) {
		return publishedState.settings.containsKey(blockId);
	}
	
	/**
	 * The registry key prints as "namespace:path", the same form used for the stored ids.
	 */
	public static boolean isSelected(Block block) {
		ResourceLocation loc = BuiltInRegistries.BLOCK.getKey(block);
		return publishedState.settings.containsKey(loc.toString());
	}
	
	/**
	 * Returns a copy; changing it has no effect until it is passed to updateBlock or addBlock.
	 */
	public static BlockPbrSettings getSettings(String blockId) {
		BlockPbrSettings settings = publishedState.settings.get(blockId);
		return settings == null ? null : settings.copy();
	}
	
	public static BlockPbrSettings getSettings(Block block) {
		ResourceLocation loc = BuiltInRegistries.BLOCK.getKey(block);
		return getSettings(loc.toString());
	}
	
	/**
	 * Copies the keys in stored order, so the result does not change when later publishes replace
	 * the map.
	 */
	public static Set<String> getSelectedBlocks() {
		return Collections.unmodifiableSet(new LinkedHashSet<>(publishedState.settings.keySet()));
	}

	// ==================== Effect vs Glitter Separation ====================

	/**
	 * Check if a block has any PBR Effect or Glitter enabled
	 */
	public static boolean hasPbrEffects(String blockId) {
		// Depth and pattern settings are ignored here; only effect and glitter count.
		BlockPbrSettings settings = publishedState.settings.get(blockId);
		return settings != null && (settings.effectMode != EFFECT_NONE || settings.glitterMode != GLITTER_NONE);
	}

	/**
	 * Get blocks that have a PBR Effect or Glitter enabled
	 */
	public static Set<String> getPbrSelectedBlocks() {
		// Keeps stored map order.
		LinkedHashSet<String> ids = new LinkedHashSet<>();
		for (var entry : publishedState.settings.entrySet()) {
			BlockPbrSettings s = entry.getValue();
			if (s.effectMode != EFFECT_NONE || s.glitterMode != GLITTER_NONE) {
				ids.add(entry.getKey());
			}
		}
		return Collections.unmodifiableSet(ids);
	}

	/**
	 * Get count of blocks that have a PBR Effect or Glitter enabled
	 */
	public static int getPbrSelectedCount() {
		// Uses the same rule as hasPbrEffects, applied to every entry.
		int count = 0;
		for (var s : publishedState.settings.values()) {
			if (s.effectMode != EFFECT_NONE || s.glitterMode != GLITTER_NONE) count++;
		}
		return count;
	}

	/**
	 * Narrower than getPatternSelectedBlocks: it needs both the pattern switch and a slot.
	 */
	public static boolean hasPatternEffects(String blockId) {
		BlockPbrSettings settings = publishedState.settings.get(blockId);
		return settings != null
				&& settings.patternEnabled
				&& settings.patternSlot > 0;
	}

	/**
	 * Get blocks that have Pattern Model settings
	 */
	public static Set<String> getPatternSelectedBlocks() {
		// Lists a block when any pattern field is set, even with the switch off; a block with
		// patternSlot 3 and patternEnabled false is listed here, yet hasPatternEffects reports
		// false for it.
		LinkedHashSet<String> ids = new LinkedHashSet<>();
		for (var entry : publishedState.settings.entrySet()) {
			BlockPbrSettings s = entry.getValue();
			if (s.patternEnabled
					|| s.patternSlot > 0
					|| s.patternFieldMode > 0
					|| s.patternPulseEnabled
					|| s.patternAlbedoTargetEnabled) {
				ids.add(entry.getKey());
			}
		}
		return Collections.unmodifiableSet(ids);
	}

	/**
	 * Remove Pattern Model effects from a block while keeping Depth/PBR settings
	 */
	public static synchronized void removePatternEffects(String blockId) {
		BlockPbrSettings current = publishedState.settings.get(blockId);
		if (current == null) return;
		
		LinkedHashMap<String, BlockPbrSettings> updated = mutableSettingsCopy();
		BlockPbrSettings value = current.copy();
		value.patternEnabled = false;
		value.patternSlot = 0;
		value.patternFieldMode = 0;
		value.patternFieldMix = 0.0f;
		value.patternColorAmount = 0.0f;
		value.patternMetallicAmount = 0.0f;
		value.patternMetallicFlow = false;
		value.patternShine = false;
		value.patternPulseEnabled = false;
		value.patternAlbedoTargetEnabled = false;
		value.patternAlbedoAffectsField = false;
		// Depth and PBR effects count as something left; pattern remnants such as a pulse range do
		// not.
		if (!value.depthOverride && value.effectMode == EFFECT_NONE && value.glitterMode == GLITTER_NONE) {
			updated.remove(blockId);
		} else {
			updated.put(blockId, value);
		}

		publishSettings(updated);
		saveToConfig();
	}
	
	/**
	 * Counts every stored entry, including those without a slot.
	 */
	public static int getSelectedCount() {
		return publishedState.settings.size();
	}
	
	public static boolean hasAnySelected() {
		return !publishedState.settings.isEmpty();
	}
	
	/**
	 * Lock-free read of the current snapshot; hold on to the result when several values must come
	 * from the same publish.
	 */
	public static PbrBakeSnapshot snapshot() {
		return publishedState.bakeSnapshot;
	}
	
	// ==================== Block Search ====================
	public static List<String> searchBlocks(String query) {
		try {
			List<String> allIds = getAllBlockIds();
			if (query == null || query.isEmpty()) {
				return allIds.stream().limit(50).collect(Collectors.toList());
			}
			String lowerQuery = query.toLowerCase(Locale.ROOT);
			return allIds.stream()
					.filter(id -> id.toLowerCase(Locale.ROOT).contains(lowerQuery))
					.limit(50)
					.collect(Collectors.toList());
		} catch (Exception e) {
			LOGGER.warn("Error searching blocks: {}", e.getMessage());
			return new ArrayList<>();
		}
	}
	
	@SuppressWarnings("deprecation")
	public static List<String> getAllBlockIds() {
		List<String> ids = new ArrayList<>();
		try {
			for (Block block : BuiltInRegistries.BLOCK) {
				ResourceLocation loc = BuiltInRegistries.BLOCK.getKey(block);
				if (loc != null && isSolidTerrainBlock(block)) {
					ids.add(loc.toString());
				}
			}
			Collections.sort(ids);
		} catch (Exception e) {
			LOGGER.warn("Error getting block IDs: {}", e.getMessage());
		}
		return ids;
	}

	/**
	 * PBR slots are assigned only to blocks that render in the solid chunk layer.
	 * Leaves, water, glass, panes and similar blocks never consume a shared material slot.
	 */
	private static boolean isSolidTerrainBlock(Block block) {
		// Any failure to look up the render type, including a class-loading error, counts as not
		// solid, so such blocks never get a slot.
		try {
			return block != null && ItemBlockRenderTypes.getChunkRenderType(block.defaultBlockState()) == RenderType.solid();
		} catch (RuntimeException | LinkageError unavailable) {
			return false;
		}
	}

	/**
	 * Deep-copies the current map in its order so a mutator can edit it without touching the
	 * published copy.
	 */
	private static LinkedHashMap<String, BlockPbrSettings> mutableSettingsCopy() {
		LinkedHashMap<String, BlockPbrSettings> copy = new LinkedHashMap<>();
		for (Map.Entry<String, BlockPbrSettings> entry : publishedState.settings.entrySet()) {
			copy.put(entry.getKey(), entry.getValue().copy());
		}
		return copy;
	}

	/**
	 * Drops null or empty ids and null settings, copies each value and wraps the result, so the
	 * published map cannot be changed through the caller's map or its settings objects.
	 */
	private static Map<String, BlockPbrSettings> freezeSettings(Map<String, BlockPbrSettings> source) {
		LinkedHashMap<String, BlockPbrSettings> copy = new LinkedHashMap<>();
		for (Map.Entry<String, BlockPbrSettings> entry : source.entrySet()) {
			String blockId = entry.getKey();
			BlockPbrSettings settings = entry.getValue();
			if (blockId == null || blockId.isEmpty() || settings == null) continue;
			copy.put(blockId, settings.copy());
		}
		return Collections.unmodifiableMap(copy);
	}

	/**
	 * Keeps slot history, so edits disturb existing slot numbers as little as possible.
	 */
	private static void publishSettings(Map<String, BlockPbrSettings> source) {
		publishSettings(source, false);
	}

	/**
	 * Every caller is synchronized on the class, so revision numbers never race. The snapshot is
	 * fully built before the single volatile write that publishes it.
	 */
	private static void publishSettings(Map<String, BlockPbrSettings> source, boolean resetSlotHistory) {
		Map<String, BlockPbrSettings> frozenSettings = freezeSettings(source);
		PbrBakeSnapshot previousSnapshot = publishedState.bakeSnapshot;
		// Revision rises on every publish, even when the settings are identical.
		long revision = previousSnapshot.revision() + 1L;
		// Without history, slots are assigned from scratch; the previous snapshot is still passed
		// on so markerRevision can be compared.
		PbrBakeSnapshot slotHistorySnapshot = resetSlotHistory ? null : previousSnapshot;
		PbrBakeSnapshot bakeSnapshot = buildBakeSnapshot(frozenSettings, revision, previousSnapshot, slotHistorySnapshot);
		publishedState = new PublishedState(frozenSettings, bakeSnapshot);
	}
	
	/**
	 * Assigns slots in two phases. First, each block stays in its previous slot if its type is
	 * unchanged or if it was that slot's sole user. Then the remaining types are placed by sharing
	 * an identical active slot, reusing an identical retained slot, or taking a never-used one. If
	 * a type still cannot be placed while fewer than 25 distinct types exist, the whole build is
	 * redone without history. Markers, uniforms and summary flags are derived last.
	 */
	@SuppressWarnings("deprecation")
	private static PbrBakeSnapshot buildBakeSnapshot(
			Map<String, BlockPbrSettings> settingsByBlock,
			long revision,
			PbrBakeSnapshot previousPublishedSnapshot,
			PbrBakeSnapshot slotHistorySnapshot
	) {
		// Capacity is a sizing hint only; the map gets every registered id.
		HashMap<ResourceLocation, Integer> rawIdByLocation = new HashMap<>(Math.max(16, BuiltInRegistries.BLOCK.size() * 2));
		BitSet solidRawBlockIds = new BitSet();
		int maxRawBlockId = -1;
		// One pass over the registry collects id lookups, the set of solid blocks and the largest
		// raw id.
		for (Block block : BuiltInRegistries.BLOCK) {
			int rawBlockId = BuiltInRegistries.BLOCK.getId(block);
			ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(block);
			if (rawBlockId < 0 || blockId == null) continue;
			rawIdByLocation.put(blockId, rawBlockId);
			if (isSolidTerrainBlock(block)) solidRawBlockIds.set(rawBlockId);
			maxRawBlockId = Math.max(maxRawBlockId, rawBlockId);
		}

		// Sized to the largest raw id plus one, so every registered block can be looked up; an
		// empty registry gives length 0.
		byte[] typeByRawBlockId = new byte[maxRawBlockId + 1];
		// With history, the previous slot types carry over, including types no block uses now;
		// PbrType is immutable, so a shallow clone suffices.
		PbrType[] types = slotHistorySnapshot == null
				? new PbrType[MAX_PBR_TYPES]
				: slotHistorySnapshot.types.clone();
		// How many blocks used each slot last time; a count of 1 permits updating that slot in
		// place.
		int[] previousSlotUseCounts = countPreviousSlotUses(slotHistorySnapshot);
		boolean[] activeSlots = new boolean[MAX_PBR_TYPES];
		List<Map.Entry<String, BlockPbrSettings>> entries = new ArrayList<>(settingsByBlock.entrySet());
		// Sorting by id makes slot order independent of insertion order, so the same settings
		// always produce the same fresh assignment.
		entries.sort(Map.Entry.comparingByKey());

		List<DesiredBlock> desiredBlocks = new ArrayList<>(entries.size());
		// Blocks whose override only switches depth off all become this one type, so they share a
		// single slot instead of splitting by unrelated leftover values.
		BlockPbrSettings depthOffSettings = new BlockPbrSettings();
		depthOffSettings.depthOverride = true;
		depthOffSettings.depthEnabled = false;
		// Skip uploading complete depth payloads that every shader branch discards;
		// the explicit depthOverride still vetoes a global depth model during marking.
		depthOffSettings.depthUseAlbedo = false;
		depthOffSettings.depthUsePattern = false;
		PbrType canonicalDepthOffType = PbrType.from(depthOffSettings);
		for (Map.Entry<String, BlockPbrSettings> entry : entries) {
			BlockPbrSettings mutableSettings = entry.getValue();
			// Any effect or glitter mode makes the block PBR-visible.
			boolean pbrVisual = mutableSettings.effectMode != EFFECT_NONE
					|| mutableSettings.glitterMode != GLITTER_NONE;
			// Field-driven depth needs both a field mode and a mix above 1e-4.
			boolean depthFieldVisual = mutableSettings.patternFieldMode > 0
					&& mutableSettings.patternFieldMix > 1.0e-4f;
			// Mirrors the depth test used for the summary flags further down, so the two stay
			// consistent.
			boolean depthVisual = mutableSettings.depthOverride
					&& mutableSettings.depthEnabled
					&& mutableSettings.depthStrength > 1.0e-5f
					&& (mutableSettings.depthUseAlbedo
							|| (mutableSettings.depthUsePattern && mutableSettings.depthPatternSlot > 0)
							|| depthFieldVisual);
			// A pulse alone counts only with a magnitude above 1e-5; a pulse range of 0 to 0 is
			// ignored.
			boolean patternVisual = mutableSettings.patternEnabled
					&& (mutableSettings.patternSlot > 0
							|| mutableSettings.patternFieldMode > 0
							|| (mutableSettings.patternPulseEnabled
									&& Math.max(Math.abs(mutableSettings.patternPulseMin), Math.abs(mutableSettings.patternPulseMax)) > 1.0e-5f));
			// The override alone requires a slot even when nothing is drawn, since, as noted
			// above, it still vetoes the global depth model.
			boolean depthTransport = mutableSettings.depthOverride;
			// Entries with nothing to draw and no override get no slot but stay stored.
			if (!pbrVisual && !depthTransport && !patternVisual) continue;

			ResourceLocation blockId;
			try {
				// Ids that do not parse are skipped here and left stored.
				blockId = ResourceLocation.parse(entry.getKey());
			} catch (Exception ignored) {
				continue;
			}

			Integer rawBlockId = rawIdByLocation.get(blockId);
			if (rawBlockId == null || !solidRawBlockIds.get(rawBlockId)) {
				// Saved settings may also include unknown or non-solid blocks. Keep those
				// records for editing, but never split them into material slots.
				continue;
			}
			// A block with depthOverride on, depthEnabled off and no effects gets the canonical
			// type; the same block with Blobs turned on gets its own full type.
			PbrType desiredType = depthTransport && !depthVisual && !pbrVisual && !patternVisual
					? canonicalDepthOffType
					: PbrType.from(mutableSettings);
			desiredBlocks.add(new DesiredBlock(rawBlockId, desiredType));
		}

		// -1 marks a block not yet placed in a slot.
		int[] assignedSlots = new int[desiredBlocks.size()];
		Arrays.fill(assignedSlots, -1);

		// Keep each block in its previous slot when its type is unchanged, or when
		// it was the slot's only user so the slot can be updated in place.
		if (slotHistorySnapshot != null) {
			// Phase one runs only with history.
			for (int index = 0; index < desiredBlocks.size(); index++) {
				DesiredBlock desired = desiredBlocks.get(index);
				int previousTypeId = slotHistorySnapshot.typeId(desired.rawBlockId());
				// 0 means the block had no slot last time.
				if (previousTypeId <= 0 || previousTypeId > MAX_PBR_TYPES) continue;

				int slot = previousTypeId - 1;
				PbrType retainedType = types[slot];
				// Record equality compares every field, so any small change makes this false.
				boolean unchanged = desired.type().equals(retainedType);
				// A block that alone used slot 3 and changes its intensity from 0.8 to 0.9 keeps
				// slot 3, and the slot's type is overwritten, so its marker is unchanged. When two
				// blocks shared the slot, a changed one must move instead.
				boolean exclusiveUpdate = previousSlotUseCounts[slot] == 1 && !activeSlots[slot];
				if (unchanged || exclusiveUpdate) {
					types[slot] = desired.type();
					activeSlots[slot] = true;
					assignedSlots[index] = slot;
				}
			}
		}

		// Record equality groups blocks with identical types, in sorted-id order, so each distinct
		// type needs only one slot.
		LinkedHashMap<PbrType, List<Integer>> unassignedByType = new LinkedHashMap<>();
		for (int index = 0; index < desiredBlocks.size(); index++) {
			if (assignedSlots[index] >= 0) continue;
			unassignedByType.computeIfAbsent(desiredBlocks.get(index).type(), ignored -> new ArrayList<>()).add(index);
		}

		int inactiveTypeCount = 0;
		for (Map.Entry<PbrType, List<Integer>> unassigned : unassignedByType.entrySet()) {
			PbrType desiredType = unassigned.getKey();

			// Share an active slot holding the identical type first, then reuse an
			// inactive slot that still holds the identical type.
			int slot = findMatchingSlot(types, activeSlots, desiredType, true);
			if (slot < 0) slot = findMatchingSlot(types, activeSlots, desiredType, false);
			// Slots that never held a type were never written to the shader and are
			// therefore safe to initialize for a new type.
			if (slot < 0) slot = findNeverUsedSlot(types);
			// No slot is free for this type, so its blocks keep -1 and end up with marker 0.
			if (slot < 0) {
				inactiveTypeCount++;
				continue;
			}

			types[slot] = desiredType;
			activeSlots[slot] = true;
			for (int desiredIndex : unassigned.getValue()) assignedSlots[desiredIndex] = slot;
		}

		// If history blocked a placement, checks whether the current types would fit on their own.
		// With null history every slot starts empty, so the retry places up to 24 types and cannot
		// recurse again. With 24 retained slots, 3 active and a new fourth type, the retry puts
		// the four types in slots 0 to 3.
		if (inactiveTypeCount > 0 && slotHistorySnapshot != null) {
			HashSet<PbrType> desiredTypes = new HashSet<>();
			for (DesiredBlock desired : desiredBlocks) desiredTypes.add(desired.type());
			if (desiredTypes.size() <= MAX_PBR_TYPES) {
				LOGGER.info(
						"Compacting PBR slot history: {} current type(s) fit in {} slots.",
						desiredTypes.size(),
						MAX_PBR_TYPES
				);
				return buildBakeSnapshot(settingsByBlock, revision, previousPublishedSnapshot, null);
			}
		}

		// Unplaced blocks keep marker 0; placed ones store slot plus one.
		for (int index = 0; index < desiredBlocks.size(); index++) {
			int slot = assignedSlots[index];
			if (slot >= 0) typeByRawBlockId[desiredBlocks.get(index).rawBlockId()] = (byte) (slot + 1);
		}

		// A fresh array per snapshot, which is what lets the snapshot constructor skip copying.
		float[] legacyUniformArray = new float[UNIFORM_ARRAY_SIZE];
		int activeSlotCount = 0;
		int retainedSlotCount = 0;
		boolean hasPbrPattern = false;
		boolean hasPatternProfile = false;
		boolean hasPatternRelief = false;
		boolean hasDepthPattern = false;
		boolean hasDepthProfile = false;
		// Retained slots are written even when inactive, so their uniform values stay as they
		// were; the flags below consider only active slots.
		for (int slot = 0; slot < MAX_PBR_TYPES; slot++) {
			PbrType retainedType = types[slot];
			if (retainedType != null) {
				retainedSlotCount++;
				writeLegacyUniformType(legacyUniformArray, slot, retainedType);
			}

			// Only claimed slots count toward typeCount, which decides enabled().
			if (!activeSlots[slot]) continue;
			activeSlotCount++;
			PbrType activeType = types[slot];
			// Guards against an active slot without a type before the record accessors are used.
			if (activeType == null) continue;
			// A pattern needs both the switch and a slot to count as a PBR pattern.
			if (activeType.patternEnabled() && activeType.patternSlot() > 0) hasPbrPattern = true;
			if (activeType.patternEnabled() && (activeType.patternSlot() > 0
					|| activeType.patternFieldMode() > 0 || activeType.patternPulseEnabled())) {
				hasPatternProfile = true;
			}
			if (activeType.patternEnabled() && activeType.patternPulseEnabled()
					&& Math.max(Math.abs(activeType.patternPulseMin()), Math.abs(activeType.patternPulseMax())) > 1.0e-5f) {
				hasPatternRelief = true;
			}
			// Mirrors the depthVisual test used when choosing types, so the canonical depth-off
			// slot never raises these flags.
			if (activeType.depthOverride() && activeType.depthEnabled()) {
				boolean albedoDepth = activeType.depthUseAlbedo();
				boolean patternDepth = activeType.depthUsePattern() && activeType.depthPatternSlot() > 0;
				boolean fieldDepth = activeType.patternFieldMode() > 0 && activeType.patternFieldMix() > 1.0e-4f;
				boolean activeDepth = activeType.depthStrength() > 1.0e-5f
						&& (albedoDepth || patternDepth || fieldDepth);
				if (activeDepth) hasDepthProfile = true;
				if (activeDepth && patternDepth) hasDepthPattern = true;
			}
		}
		// Reached when more than 24 distinct types exist, or after a build without history that
		// still found no slot.
		if (inactiveTypeCount > 0) {
			// Leave affected marker IDs at 0 rather than map them to an unrelated material.
			LOGGER.warn(
					"No stable terrain material slot is available for {} type(s): {} of {} slots are retained. " +
							"Affected PBR/Depth/Pattern targets, including their SurfaceNet mapping and explicit Depth-OFF veto, remain inactive until slot history is rebuilt.",
					inactiveTypeCount,
					retainedSlotCount,
					MAX_PBR_TYPES
			);
		}

		// Arrays.equals also compares lengths, so a registry that grew changes the marker
		// revision. An intensity change in place leaves the markers equal: revision rises and
		// markerRevision does not.
		long markerRevision = previousPublishedSnapshot.markerRevision();
		if (!Arrays.equals(previousPublishedSnapshot.typeByRawBlockId, typeByRawBlockId)) {
			markerRevision++;
		}

		return new PbrBakeSnapshot(
				typeByRawBlockId,
				types,
				legacyUniformArray,
				activeSlotCount,
				hasPbrPattern,
				hasPatternProfile,
				hasPatternRelief,
				hasDepthPattern,
				hasDepthProfile,
				revision,
				markerRevision
		);
	}

	/**
	 * Counts how many raw block ids pointed at each slot; null history gives all zeros.
	 */
	private static int[] countPreviousSlotUses(PbrBakeSnapshot previousSnapshot) {
		int[] counts = new int[MAX_PBR_TYPES];
		if (previousSnapshot == null) return counts;
		for (byte encodedSlot : previousSnapshot.typeByRawBlockId) {
			int typeId = Byte.toUnsignedInt(encodedSlot);
			if (typeId > 0 && typeId <= MAX_PBR_TYPES) counts[typeId - 1]++;
		}
		return counts;
	}

	/**
	 * Returns the lowest matching slot, or -1 when none has the wanted active state and type.
	 */
	private static int findMatchingSlot(PbrType[] retainedTypes, boolean[] activeSlots, PbrType desiredType, boolean active) {
		for (int slot = 0; slot < retainedTypes.length; slot++) {
			if (activeSlots[slot] == active && desiredType.equals(retainedTypes[slot])) return slot;
		}
		return -1;
	}

	/**
	 * Returns the lowest slot that has never held a type, or -1 when all 24 hold one.
	 */
	private static int findNeverUsedSlot(PbrType[] retainedTypes) {
		for (int slot = 0; slot < retainedTypes.length; slot++) {
			if (retainedTypes[slot] == null) return slot;
		}
		return -1;
	}

	/**
	 * A solid block's raw registry id paired with the type it should render with.
	 */
	private record DesiredBlock(int rawBlockId, PbrType type) {
	}

	/**
	 * Packs the first seven values of a type at slot times 7, so slot 2 fills indices 14 to 20.
	 * Both intensities are capped at 2.0, so 3.5 is uploaded as 2.0.
	 */
	private static void writeLegacyUniformType(float[] target, int slot, PbrType type) {
		int base = slot * PARAMS_PER_TYPE;
		target[base] = type.effectMode();
		target[base + 1] = type.glitterMode();
		target[base + 2] = type.color();
		target[base + 3] = type.glitterColor();
		target[base + 4] = type.heightmapColor();
		target[base + 5] = Math.min(type.intensity(), 2.0f);
		target[base + 6] = Math.min(type.glitterIntensity(), 2.0f);
	}
	
	/**
	 * Republishes the current settings with slot history kept; the revision rises even when
	 * nothing changed.
	 */
	public static synchronized void buildTypeTable() {
		publishSettings(mutableSettingsCopy());
	}
	
	/**
	 * One-based slot number, or 0 when the block has none.
	 */
	public static int getTypeId(Block block) {
		return snapshot().typeId(block);
	}
	
	/**
	 * Null when the block has no slot; otherwise the type of the zero-based slot.
	 */
	public static PbrType getPbrType(Block block) {
		PbrBakeSnapshot snapshot = snapshot();
		int typeId = snapshot.typeId(block);
		return typeId == 0 ? null : snapshot.type(typeId - 1);
	}

	/**
	 * Zero-based slot index, or null for a null id, an id that does not parse, or a block without
	 * a slot.
	 */
	public static Integer getTypeIndex(String blockId) {
		if (blockId == null) return null;
		try {
			return getTypeIndex(ResourceLocation.parse(blockId));
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * The registry lookup is checked by reading the key back, so an unknown id gives null instead
	 * of the default block's slot.
	 */
	public static Integer getTypeIndex(ResourceLocation blockId) {
		if (blockId == null) return null;
		Block block = BuiltInRegistries.BLOCK.get(blockId);
		// Do not let a missing block in the registry's void-air/default slot
		// inherit that default block's PBR authority.
		if (block == null || !blockId.equals(BuiltInRegistries.BLOCK.getKey(block))) return null;
		// Converts the one-based marker value to a zero-based index.
		int typeId = snapshot().typeId(block);
		return typeId == 0 ? null : typeId - 1;
	}

	/**
	 * Null gives null; otherwise the lookup goes through the string form.
	 */
	public static BlockPbrSettings getSettings(ResourceLocation blockId) {
		return blockId == null ? null : getSettings(blockId.toString());
	}

	/**
	 * Each call returns a new copy of the 168 floats.
	 */
	public static float[] getUniformArray() {
		return snapshot().copyLegacyUniformArray();
	}

	/**
	 * Matches the snapshot revision, so it changes on every publish, whether or not any uniform
	 * value changed.
	 */
	public static long getUniformVersion() {
		return snapshot().revision();
	}
	
	/**
	 * Changes only when some block moves to another slot, gains one or loses one.
	 */
	public static long getMarkerRevision() {
		return snapshot().markerRevision();
	}
}
