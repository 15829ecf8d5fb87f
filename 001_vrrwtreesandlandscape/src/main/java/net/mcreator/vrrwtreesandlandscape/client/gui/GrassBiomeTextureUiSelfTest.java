/*
 * Runs a standalone set of assertion checks against the grass biome profile UI model, its selector
 * parser, its layout helper and the text of two screen source files, without starting the game.
 * main calls each test method in a fixed order, and each test loads its own model, so the tests
 * share only the static checks counter. Every assertion goes through equal, check or
 * expectFailure, which count first and then throw AssertionError on failure. The run stops at the
 * first failing check, and the OK line with the total appears only when every check passes.
 */
package net.mcreator.vrrwtreesandlandscape.client.gui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.GrassBiomeProfiles;
import net.minecraft.resources.ResourceLocation;

/** Source-backed contract checks runnable without bootstrapping Minecraft. */
public final class GrassBiomeTextureUiSelfTest {
    /**
     * Number of assertions attempted so far. It is incremented by equal, check and expectFailure
     * before each condition is evaluated, so after a full run it equals the total printed by main.
     */
    private static int checks;

    /**
     * The class holds only static test code and is never instantiated.
     */
    private GrassBiomeTextureUiSelfTest() {}

    /**
     * Any AssertionError or IOException propagates out of main, which ends the run before the OK
     * line is printed.
     */
    public static void main(String[] arguments) throws Exception {
        testBuiltinCatalogAndSearch();
        testSelectorTextInput();
        testOverridePrecedenceAndPassthrough();
        testStagedEditingResetDisableAndDirtyState();
        testVariantEditorContract();
        testSlotLegendContract();
        testNarrowGraphicsLayoutContract();
        testScreenSourceContract();
        System.out.println("GrassBiomeTextureUiSelfTest: OK (" + checks + " checks)");
    }

    /**
     * Loads a model with load(true, empty list), so no stored overrides exist. The checks then
     * expect an empty query to return 64 rows, plains to be builtin and enabled, and desert to be
     * builtin but disabled. Search must match both suffix labels and full biome ids.
     */
    private static void testBuiltinCatalogAndSearch() {
        GrassBiomeProfileUiModel model = GrassBiomeProfileUiModel.load(true, List.of());
        equal(64, model.rows("").size(), "empty search exposes every vanilla 1.21.1 profile");

        equal(GrassBiomeProfileUiModel.DisplaySource.BUILTIN,
                model.source(idSelector("minecraft:plains")), "vanilla profile reports Builtin source");
        check(model.effectiveDraft(idSelector("minecraft:plains")).enabled(), "plains builtin is active");
        check(!model.effectiveDraft(idSelector("minecraft:desert")).enabled(), "desert builtin is off");
        check(!model.rows("lush_moss").isEmpty(), "search includes stable semantic suffix labels");
        // Search by the stable biome id rather than by an English display label.
        check(model.rows("minecraft:cherry_grove").stream().anyMatch(row ->
                row.selector().location().equals(id("minecraft:cherry_grove"))),
                "search matches complete biome ids");
        // A query that matches nothing yields an empty list rather than null or the full catalog.
        check(model.rows("definitely_missing").isEmpty(), "unmatched search returns no rows");
        // Loading alone must leave dirty() false, so opening the model gives no unsaved changes.
        check(!model.dirty(), "opening a clean model never creates an override");
    }

    /**
     * Covers four accepted selector spellings. A bare namespace:path and the id: prefix both give
     * the ID kind, while #namespace:path and the tag: prefix give the TAG kind with the namespace
     * kept as typed. Text with no namespace, or with uppercase letters that resource locations
     * reject, must throw.
     */
    private static void testSelectorTextInput() {
        GrassBiomeProfiles.Selector plain = GrassBiomeProfileUiModel.parseSelectorText("modded:marsh");
        equal(GrassBiomeProfiles.SelectorKind.ID, plain.kind(), "bare namespace:path is a biome id");
        equal(id("modded:marsh"), plain.location(), "bare modded id remains exact");

        GrassBiomeProfiles.Selector explicit = GrassBiomeProfileUiModel.parseSelectorText(
                "id:modded:crystal_fields");
        equal(GrassBiomeProfiles.SelectorKind.ID, explicit.kind(), "id: prefix is accepted");

        GrassBiomeProfiles.Selector hashTag = GrassBiomeProfileUiModel.parseSelectorText("#modded:humid");
        equal(GrassBiomeProfiles.SelectorKind.TAG, hashTag.kind(), "#namespace:path is a tag selector");
        equal(id("modded:humid"), hashTag.location(), "hash tag keeps arbitrary mod namespace");

        GrassBiomeProfiles.Selector explicitTag = GrassBiomeProfileUiModel.parseSelectorText("tag:forge:is_wet");
        equal(GrassBiomeProfiles.SelectorKind.TAG, explicitTag.kind(), "tag: prefix is accepted");

        // expectFailure accepts any RuntimeException, so these two checks prove only that parsing
        // throws, not which exception type it throws.
        expectFailure(() -> GrassBiomeProfileUiModel.parseSelectorText("missing_namespace"),
                "selector input requires namespace:path");
        expectFailure(() -> GrassBiomeProfileUiModel.parseSelectorText("Modded:Upper"),
                "invalid resource-location characters fail closed");
    }

    /**
     * Feeds six stored lines: two tag lines for one selector, two id lines for plains, one line
     * with an unknown v9 prefix and one v1 line that fails to parse. The expected results are that
     * the lines collapse to two overrides and that for the tag the first line wins, giving 310
     * rather than 910. For the exact id the last line wins, which is the off line, and both
     * unusable lines return unchanged from serialize().
     */
    private static void testOverridePrecedenceAndPassthrough() {
        String future = "v9|opaque|future||payload";
        String malformed = "v1|id:minecraft:forest|on|0|-|1=1,2=1";
        GrassBiomeProfileUiModel model = GrassBiomeProfileUiModel.load(true, List.of(
                "v1|tag:modded:humid|on|310|-|4=60,16=40",
                "v1|tag:modded:humid|on|910|-|5=60,14=40",
                "v1|id:minecraft:plains|on|450|-|1=50,9=50",
                "v1|id:minecraft:plains|off|0|-|-",
                future,
                malformed));
        equal(2, model.overrideCount(), "duplicate selectors collapse to one effective UI row");
        equal(310, model.effectiveDraft(tagSelector("modded:humid")).densityPermille(),
                "first duplicate tag keeps runtime tag precedence");
        check(!model.effectiveDraft(idSelector("minecraft:plains")).enabled(),
                "last duplicate exact id keeps runtime exact precedence");
        // Only the malformed v1 line is counted as rejected; the v9 line is carried through
        // without being reported.
        equal(1, model.rejectedInputCount(), "malformed known v1 is reported");
        check(model.serialize().contains(future), "unknown-version payload remains byte-for-byte intact");
        check(model.serialize().contains(malformed), "malformed payload is preserved rather than destroyed by UI");
        // Collapsing duplicates during load changes the stored form but must not set dirty.
        check(!model.dirty(), "canonicalization during load is not a staged user edit");
    }

    /**
     * Walks the edit lifecycle on one model. acceptDraft turns builtin plains into an override,
     * reset restores the builtin density of 900, and disable stages an explicit off line. A modded
     * id added by registerSelector starts as FALLBACK, becomes OVERRIDE on disable and returns to
     * FALLBACK on reset. The global toggle sets dirty until markApplied makes the current state
     * the saved baseline.
     */
    private static void testStagedEditingResetDisableAndDirtyState() {
        GrassBiomeProfileUiModel model = GrassBiomeProfileUiModel.load(true, List.of());
        GrassBiomeProfiles.Selector plains = idSelector("minecraft:plains");
        // The draft change reaches the model through acceptDraft, and the checks that follow read
        // it back through source, dirty and serialize.
        GrassBiomeProfileUiModel.Draft draft = model.effectiveDraft(plains);
        draft.setDensityPermille(777);
        model.acceptDraft(plains, draft);
        equal(GrassBiomeProfileUiModel.DisplaySource.OVERRIDE, model.source(plains),
                "editing creates an override");
        check(model.dirty(), "staged profile edit marks model dirty");
        // The prefix check leaves the trailing fields open, so it fixes only the format tag, the
        // selector, the on flag and the density 777.
        check(model.serialize().stream().anyMatch(line -> line.startsWith("v1|id:minecraft:plains|on|777|")),
                "staged density serializes in canonical v1 format");

        model.reset(plains);
        equal(GrassBiomeProfileUiModel.DisplaySource.BUILTIN, model.source(plains),
                "Reset Builtin removes exact override");
        equal(900, model.effectiveDraft(plains).densityPermille(), "Reset Builtin restores builtin density");

        model.disable(plains);
        check(!model.effectiveDraft(plains).enabled(), "Disable stages an explicit OFF override");
        // The off line has density 0 and dashes in the last two fields, the same shape as the
        // plains off line used in the precedence test.
        check(model.serialize().contains("v1|id:minecraft:plains|off|0|-|-"),
                "Disable uses strict fail-closed OFF serialization");

        GrassBiomeProfiles.Selector modded = idSelector("example:seasonal_field");
        model.registerSelector(modded);
        equal(GrassBiomeProfileUiModel.DisplaySource.FALLBACK, model.source(modded),
                "arbitrary modded id begins as climate fallback");
        model.disable(modded);
        equal(GrassBiomeProfileUiModel.DisplaySource.OVERRIDE, model.source(modded),
                "modded Disable creates an override");
        model.reset(modded);
        equal(GrassBiomeProfileUiModel.DisplaySource.FALLBACK, model.source(modded),
                "modded Reset returns to climate fallback");

        model.setGlobalEnabled(false);
        check(model.dirty(), "global staged toggle marks model dirty");
        model.markApplied();
        check(!model.dirty(), "markApplied establishes the new saved baseline");
    }

    /**
     * Checks the variant limits of a draft. It starts with two to four entries, addVariant returns
     * false once four exist, and removeVariant returns false once two remain. With two rows,
     * nextUnusedSuffix(0) must avoid both current suffixes. Giving both rows the same suffix makes
     * validationError return the uniqueness message, and with that undone plus tint 0xC0FF80 and
     * density 1 it returns null.
     */
    private static void testVariantEditorContract() {
        GrassBiomeProfileUiModel model = GrassBiomeProfileUiModel.load(true, List.of());
        GrassBiomeProfileUiModel.Draft draft = model.effectiveDraft(idSelector("minecraft:plains"));
        check(draft.variants().size() >= 2 && draft.variants().size() <= 4,
                "active editor starts with 2..4 variants");
        // The loop ends only when addVariant returns false, so it proves the call refuses instead
        // of growing the list; the bound is checked after every successful add.
        while (draft.addVariant()) {
            check(draft.variants().size() <= 4, "Add Texture never exceeds four entries");
        }
        equal(4, draft.variants().size(), "editor reaches four texture entries");
        check(!draft.addVariant(), "fifth texture entry is rejected");
        while (draft.removeVariant()) {
            check(draft.variants().size() >= 2, "Remove Texture never drops below two entries");
        }
        equal(2, draft.variants().size(), "editor stops at two texture entries");
        int first = draft.variants().get(0).suffix();
        int second = draft.variants().get(1).suffix();
        // With suffixes first and second in rows 0 and 1, cycling row 0 must land on a suffix that
        // neither row currently uses.
        int next = draft.nextUnusedSuffix(0);
        check(next != first && next != second, "suffix cycle skips every suffix used by another row");
        draft.setSuffix(0, second);
        equal("Texture suffixes must be unique", GrassBiomeProfileUiModel.validationError(draft),
                "duplicate suffix cannot be applied");
        // Restoring row 0 removes the duplicate before the minimum values are set, so the final
        // null result covers tint, density 1 and two variants together.
        draft.setSuffix(0, first);
        draft.setTintRgb(0xC0FF80);
        draft.setDensityPermille(1);
        check(GrassBiomeProfileUiModel.validationError(draft) == null,
                "valid minimum density, tint and two variants apply");
    }

    /**
     * Expects exactly sixteen slot labels. For each suffix from 1 to 16, the display string must
     * start with a hash, the number and a space, as in #3 followed by its label, and must not
     * contain the word flower in any letter case.
     */
    private static void testSlotLegendContract() {
        equal(16, GrassBiomeProfiles.SLOT_LABELS.size(),
                "slot legend contains exactly sixteen stable entries");
        for (int suffix = 1; suffix <= 16; suffix++) {
            String label = GrassBiomeProfileUiModel.slotDisplay(suffix);
            check(label.startsWith("#" + suffix + " "),
                    "legend entry exposes stable numeric suffix " + suffix);
            check(!label.toLowerCase(Locale.ROOT).contains("flower"),
                    "slot legend contains no flower asset");
        }
    }

    /**
     * Models the narrow layout with the profile block at y 25 and its status ending 23 plus 18
     * pixels lower, at 66. The first slider sits at 25 plus grassTabPostProfileAdvance(true), so
     * that advance must be at least 45 to reach 70. In the wide layout the advance must equal
     * exactly 30.
     */
    private static void testNarrowGraphicsLayoutContract() {
        int stackedProfileY = 25;
        int statusBottom = stackedProfileY + 23 + 18;
        int firstSliderY = stackedProfileY
                + GrassBiomeProfileUiModel.grassTabPostProfileAdvance(true);
        check(firstSliderY >= statusBottom + 4,
                "narrow Grass tab leaves four pixels after profile status");
        equal(30, GrassBiomeProfileUiModel.grassTabPostProfileAdvance(false),
                "wide Grass tab keeps its original first-slider row");
    }

    /**
     * Checks the two screen sources, read as UTF-8 text, for required and forbidden substrings, so
     * renaming a referenced call or field in those files fails this test even when behaviour is
     * unchanged. The paths are relative to the working directory, which is why missing files raise
     * an explicit AssertionError naming the project root.
     */
    private static void testScreenSourceContract() throws IOException {
        Path screen = Path.of("src/main/java/net/mcreator/vrrwtreesandlandscape/client/gui/"
                + "GrassBiomeTextureScreen.java");
        Path graphics = Path.of("src/main/java/net/mcreator/vrrwtreesandlandscape/client/gui/"
                + "VRRWGraphicsScreen.java");
        if (!Files.isRegularFile(screen) || !Files.isRegularFile(graphics)) {
            throw new AssertionError("UI source contract requires project-root working directory");
        }
        String screenSource = Files.readString(screen, StandardCharsets.UTF_8);
        String graphicsSource = Files.readString(graphics, StandardCharsets.UTF_8);

        check(screenSource.contains("ClientConfig.runBatched(() ->"),
                "Apply uses one explicit config-save batch");
        // Matches are counted without overlap anywhere in the text, so a second runBatched lambda,
        // even one inside a comment, fails this check.
        equal(1, occurrences(screenSource, "ClientConfig.runBatched(() ->"),
                "screen declares exactly one persistent mutation batch");
        check(screenSource.contains("ClientConfig.setStringList("),
                "Apply uses defensive string-list config helper");
        check(screenSource.contains("GRASS_BIOME_PROFILES_ENABLED"),
                "global profile toggle uses backend field");
        check(screenSource.contains("GRASS_BIOME_PROFILE_OVERRIDES"),
                "profile rules use backend list field");
        check(screenSource.contains("GrassCoverageTexture.loadedVariantCount()"),
                "screen reports the already loaded atlas without rescanning");
        check(screenSource.contains("GrassCoverageTexture.loadedSuffixByLayer()"),
                "slot legend reports the loaded stable suffix order");
        check(!screenSource.contains("ProceduralGrassRenderer"),
                "profile UI has no renderer mutation/rescan hook");
        check(!screenSource.contains("ResourceManager"),
                "profile UI has no per-input resource scan");
        // The doubled backslash keeps the escape as plain text here, so the graphics source must
        // spell the ellipsis as that escape sequence rather than as the literal character.
        check(graphicsSource.contains("Biome Grass & Textures\\u2026"),
                "Grass tab exposes the required submenu entry");
        check(graphicsSource.contains("GrassBiomeTextureScreen.compactStatus()"),
                "Grass tab exposes a compact profile status");
        check(screenSource.contains("Biome Coverage /1000"),
                "biome editor exposes the build-time per-biome coverage control");
        check(graphicsSource.contains("Grass Amount x")
                        && graphicsSource.contains("GRASS_AMOUNT_MULTIPLIER")
                        && graphicsSource.contains("Natural Clumping")
                        && graphicsSource.contains("GRASS_CLUMP_SIZE"),
                "Grass tab exposes 5x amount and optional patch controls");
    }

    /**
     * Builds the selector directly, so expected values do not pass through the parser being
     * tested.
     */
    private static GrassBiomeProfiles.Selector idSelector(String value) {
        return new GrassBiomeProfiles.Selector(GrassBiomeProfiles.SelectorKind.ID, id(value));
    }

    private static GrassBiomeProfiles.Selector tagSelector(String value) {
        return new GrassBiomeProfiles.Selector(GrassBiomeProfiles.SelectorKind.TAG, id(value));
    }

    /**
     * tryParse returns null for invalid text; turning that into an AssertionError makes a mistyped
     * test constant fail at once with its value shown.
     */
    private static ResourceLocation id(String value) {
        ResourceLocation parsed = ResourceLocation.tryParse(value);
        if (parsed == null) throw new AssertionError("Invalid test id: " + value);
        return parsed;
    }

    /**
     * Scans left to right and resumes after each whole match, so overlapping matches count once;
     * for example, aa in aaaa counts 2. The needle must be non-empty, because the loop advances by
     * its length.
     */
    private static int occurrences(String source, String needle) {
        int count = 0;
        for (int from = 0; (from = source.indexOf(needle, from)) >= 0; from += needle.length()) {
            count++;
        }
        return count;
    }

    /**
     * Uses Objects.equals, so a boxed int such as 64 matches the returned size and null equals
     * only null; the failure message shows both values.
     */
    private static void equal(Object expected, Object actual, String message) {
        checks++;
        if (!Objects.equals(expected, actual)) {
            throw new AssertionError(
                    message + ": expected=" + expected + ", actual=" + actual);
        }
    }

    private static void check(boolean condition, String message) {
        checks++;
        if (!condition) throw new AssertionError(message);
    }

    /**
     * Passes only when the action throws a RuntimeException; an Error thrown inside, including
     * AssertionError, is not caught and propagates.
     */
    private static void expectFailure(Runnable action, String message) {
        checks++;
        try {
            action.run();
        } catch (RuntimeException expected) {
            return;
        }
        throw new AssertionError(message + ": expected RuntimeException");
    }
}
