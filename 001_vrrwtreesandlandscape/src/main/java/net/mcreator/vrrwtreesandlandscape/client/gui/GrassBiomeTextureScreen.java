/*
 * Lets the player stage and apply per-biome grass profile overrides on the client: each profile
 * has an on/off state, a coverage value, an optional RGB tint and two to four weighted numbered
 * textures. The constructor loads a model from the client config. Most actions rebuild every
 * widget from scratch through rebuildScreen, using the fields selected, draft, tintText, the
 * scroll offsets and feedback as the state that carries over between rebuilds. Edits go into a
 * Draft first, which commitDraft validates and hands to the model before a selection change, an
 * added selector or Apply. Apply then serializes the whole model and writes both config keys in
 * one batch.
 */
package net.mcreator.vrrwtreesandlandscape.client.gui;

import java.util.List;
import java.util.Locale;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.GrassBiomeProfiles;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.GrassCoverageTexture;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class GrassBiomeTextureScreen extends Screen {
    /**
     * GAP is the horizontal spacing between columns and bottom buttons. ROW is the vertical pitch
     * of list rows and editor rows. MIN_EDITOR_WIDTH is the editor width kept free when the list
     * width is capped.
     */
    private static final int GAP = 8, ROW = 23, MIN_EDITOR_WIDTH = 170;

    private final Screen parent;
    private final GrassBiomeProfileUiModel model;
    private final AtlasStatus atlasStatus;
    /**
     * The selector whose profile is shown in the editor; buildProfileEditor and the reset and
     * disable actions all act on it.
     */
    private GrassBiomeProfiles.Selector selected;
    /**
     * Working copy of the selected profile; the model only sees these edits once commitDraft
     * succeeds.
     */
    private GrassBiomeProfileUiModel.Draft draft;

    private EditBox searchBox, addSelectorBox, tintBox;
    /**
     * The typed texts live here rather than in the EditBoxes, because every rebuild replaces the
     * boxes and restores their text with setValue.
     */
    private String searchText = "", addSelectorText = "", tintText = "", feedback = "";
    private int listScroll, editorScroll, legendScroll;
    /**
     * initializingTint is true only while the tint box is being built, so updateTintText then
     * records the text without parsing it or touching the draft or feedback.
     */
    private boolean legendOpen, initializingTint;
    private int panelX, panelY, panelW, panelH, listX, listY, listW, listH, editorX, editorY, editorW, editorH;
    /**
     * legendContentHeight is set by renderLegend during drawing, so mouseScrolled clamps against
     * the value from the last frame.
     */
    private int listRowsTop, listRowsBottom, editorViewTop, editorViewBottom, editorContentHeight, legendContentHeight;

    public GrassBiomeTextureScreen(Screen parent) {
        super(Component.literal("Biome Grass & Textures"));
        this.parent = parent;
        // The model is built once per screen instance; init and resizes reuse it, so staged edits
        // survive a window resize.
        this.model = GrassBiomeProfileUiModel.load(readProfilesEnabled(), readOverrideStrings());
        this.atlasStatus = captureAtlasStatus();
        // Opens with the plains biome id selected so the editor is never empty on first show.
        this.selected = new GrassBiomeProfiles.Selector(
                GrassBiomeProfiles.SelectorKind.ID,
                ResourceLocation.fromNamespaceAndPath("minecraft", "plains"));
        this.draft = model.effectiveDraft(selected);
        this.tintText = tintHex(draft.tintRgb());
    }

    /**
     * Runs on open and on every resize; rebuildScreen recomputes the layout from the new width and
     * height.
     */
    @Override protected void init() { rebuildScreen(); }

    private void rebuildScreen() {
        // All widgets are dropped and recreated, so no widget reference from an earlier build
        // stays valid.
        clearWidgets();
        computeLayout();
        int headerY = panelY + 9;
        // Example: panelW 600 gives 600/4 = 150, inside the 105..180 clamp. The toggle below only
        // stages the flag; nothing is written until Apply.
        int globalW = Math.min(180, Math.max(105, panelW / 4));
        addRenderableWidget(new VrrwButton(panelX + 8, headerY, globalW, 20, globalMessage(), button -> {
            model.setGlobalEnabled(!model.globalEnabled());
            feedback = model.globalEnabled() ? "Biome profiles staged ON"
                    : "Biome profiles staged OFF (legacy mix remains)";
            rebuildScreen();
        }, model.globalEnabled() ? 0xFF8EDB9A : 0xFFFF8A8A));
        int legendW = Math.min(130, Math.max(86, panelW / 5));
        addRenderableWidget(new VrrwButton(panelX + panelW - legendW - 8, headerY, legendW, 20,
                Component.literal(legendOpen ? "Back to Profiles" : "16 Slot Legend"), button -> {
            legendOpen = !legendOpen;
            feedback = "";
            rebuildScreen();
        }, 0xFFFFD86A));
        // Legend mode shows only the header buttons and a bottom row whose Apply, Reset and
        // Disable buttons are inactive.
        if (legendOpen) {
            buildBottomActions(false);
            return;
        }
        buildProfileList();
        buildProfileEditor();
        buildBottomActions(true);
    }

    /**
     * Leaves 36 px above the panel for the title and 58 px at the bottom for the feedback line
     * (height-43) and the action buttons (height-30).
     */
    private void computeLayout() {
        panelX = 8;
        panelY = 36;
        panelW = Math.max(1, width - 16);
        panelH = Math.max(1, height - 72);
        int contentX = panelX + 8, contentY = panelY + 38, contentW = Math.max(1, panelW - 16);
        int contentBottom = Math.max(contentY + 1, height - 58), contentH = Math.max(1, contentBottom - contentY);
        // The list takes 36% of the content width, clamped to 120..230, then capped so the editor
        // keeps 170 px. Example: contentW 400 gives target 144 and cap 222, so listW 144 and
        // editorW 248. The cap's floor of 100 lets the editor shrink below 170 on very narrow
        // windows.
        int targetList = Math.max(120, Math.min(230, contentW * 36 / 100));
        int maxList = Math.max(100, contentW - GAP - MIN_EDITOR_WIDTH);
        listW = Math.min(targetList, maxList);
        editorW = Math.max(1, contentW - listW - GAP);
        listX = contentX;
        editorX = listX + listW + GAP;
        listY = contentY;
        editorY = contentY;
        listH = contentH;
        editorH = contentH;
        // Row buttons start below the header, the search box (top+21) and the add-selector row
        // (top+44, 19 high).
        listRowsTop = listY + 72;
        listRowsBottom = listY + listH - 6;
        editorViewTop = editorY + 21;
        // The bottom 38 px of the editor are kept for the two footer lines drawn at editorH-31.
        editorViewBottom = editorY + editorH - 38;
    }

    private void buildProfileList() {
        int innerX = listX + 6, innerW = Math.max(1, listW - 12), controlsY = listY + 21;
        searchBox = new EditBox(font, innerX, controlsY, innerW, 19, Component.literal("Search biome profiles"));
        searchBox.setMaxLength(96);
        searchBox.setHint(Component.literal("Search biome, source, slot..."));
        searchBox.setValue(searchText);
        // Each keystroke rebuilds the list, which replaces this EditBox, so focus is handed to the
        // new box. The equality guard skips the rebuild when the text did not change.
        searchBox.setResponder(value -> {
            if (value.equals(searchText)) return;
            searchText = value;
            listScroll = 0;
            rebuildKeepingSearchFocus();
        });
        addRenderableWidget(searchBox);

        int addButtonW = 27;
        addSelectorBox = new EditBox(font, innerX, controlsY + ROW, Math.max(1, innerW - addButtonW - 3), 19,
                Component.literal("Biome id or tag"));
        addSelectorBox.setMaxLength(128);
        addSelectorBox.setHint(Component.literal("mod:id or #mod:tag"));
        addSelectorBox.setValue(addSelectorText);
        // Only stores the text; parsing waits for the + button.
        addSelectorBox.setResponder(value -> addSelectorText = value);
        addRenderableWidget(addSelectorBox);
        addRenderableWidget(new VrrwButton(innerX + innerW - addButtonW, controlsY + ROW, addButtonW, 19,
                Component.literal("+"), button -> addTextSelector(), 0xFF6FE7FF));

        List<GrassBiomeProfileUiModel.Row> rows = model.rows(searchText);
        int pageSize = listPageSize();
        int maximum = Math.max(0, rows.size() - pageSize);
        // Clamps the offset because the filtered row count may have shrunk. Example: 30 rows and a
        // page of 8 allow offsets 0..22.
        listScroll = Math.max(0, Math.min(listScroll, maximum));
        for (int index = 0; index < pageSize && listScroll + index < rows.size(); index++) {
            GrassBiomeProfileUiModel.Row row = rows.get(listScroll + index);
            int y = listRowsTop + index * ROW;
            boolean selectedRow = row.selector().equals(selected);
            String label = rowLabel(row);
            // Clicking a row goes through select, which commits the current draft first; if that
            // fails, the selection stays put.
            addRenderableWidget(new VrrwButton(innerX, y, innerW, 20, Component.literal(label),
                    button -> select(row.selector()),
                    selectedRow ? 0xFFFFD86A : sourceAccent(row.source())));
        }
    }

    private void buildProfileEditor() {
        if (selected == null || draft == null) return;
        // 119 covers the fixed rows measured from the first widget: three rows of 23, the tint row
        // plus a 5 px gap (28), a 2 px gap and the 20 px add/remove row. Example: three variants
        // give 119 + 69 = 188.
        editorContentHeight = 119 + ROW * draft.variants().size();
        int maximumScroll = editorScrollMaximum();
        // Re-clamped because the variant count or viewport may have changed since the last build.
        editorScroll = Math.max(0, Math.min(editorScroll, maximumScroll));

        // Widgets are placed at scrolled positions and only added when they fit wholly in the
        // viewport, so rows that fall partly outside are hidden rather than clipped.
        int innerX = editorX + 7, innerW = Math.max(1, editorW - 14), y = editorY + 22 - editorScroll;
        // A disabled button used as a label. Setting active on the returned widget works whether
        // or not it was added.
        addIfVisible(new VrrwButton(innerX, y, innerW, 20, Component.literal(sourceMessage()), button -> {},
                sourceAccent(model.source(selected))), y, 20).active = false;
        y += ROW;

        int half = Math.max(1, (innerW - 5) / 2);
        addIfVisible(new VrrwButton(innerX, y, half, 20,
                Component.literal("Profile: " + (draft.enabled() ? "ACTIVE" : "OFF")), button -> {
            draft.setEnabled(!draft.enabled());
            feedback = draft.enabled() ? "Active profile staged" : "OFF profile staged";
            rebuildScreen();
        }, draft.enabled() ? 0xFF8EDB9A : 0xFFFF8A8A), y, 20);
        addIfVisible(new VrrwButton(innerX + half + 5, y, innerW - half - 5, 20,
                Component.literal("Tint: " + (draft.tintRgb() == null ? "OFF" : "ON")), button -> {
            // Turning the tint on seeds FFFFFF into both the draft and tintText, so the box that
            // appears after the rebuild shows a valid value.
            if (draft.tintRgb() == null) {
                draft.setTintRgb(0xFFFFFF);
                tintText = "FFFFFF";
            } else {
                draft.setTintRgb(null);
                tintText = "";
            }
            feedback = "";
            rebuildScreen();
        }, draft.tintRgb() == null ? 0xFF6FE7FF : 0xFF8EDB9A), y, 20);
        y += ROW;

        // Writes the rounded value straight into the draft without a rebuild, so the slider keeps
        // its drag state. The range is 1..1000.
        VrrwSlider density = new VrrwSlider(innerX, y, innerW, 20, "Biome Coverage /1000", 1.0, 1000.0,
                draft.densityPermille(), true, value -> draft.setDensityPermille((int) Math.round(value)), 0xFF6FE7FF);
        density.active = draft.enabled();
        addIfVisible(density, y, 20);
        y += ROW;

        VrrwButton tintLabel = new VrrwButton(innerX, y, half, 20, Component.literal("Tint RGB multiplier"), button -> {}, 0xFF6FE7FF);
        tintLabel.active = false;
        addIfVisible(tintLabel, y, 20);
        // The box exists only while the tint is on and its row is visible. Otherwise tintBox is
        // null and tintText alone carries the value to commitDraft.
        if (draft.tintRgb() != null && isEditorVisible(y, 20)) {
            initializingTint = true;
            tintBox = new EditBox(font, innerX + half + 5, y, innerW - half - 5, 20,
                    Component.literal("RGB tint multiplier"));
            tintBox.setMaxLength(7);
            // The filter admits partial input while typing: an optional '#' and up to six hex
            // digits, which is why the maximum length is 7.
            tintBox.setFilter(GrassBiomeTextureScreen::isTintInput);
            tintBox.setValue(tintText);
            tintBox.setHint(Component.literal("RRGGBB"));
            tintBox.setResponder(this::updateTintText);
            addRenderableWidget(tintBox);
            initializingTint = false;
        } else {
            tintBox = null;
        }
        // The extra 5 px matches the 28 counted for this row in editorContentHeight.
        y += ROW + 5;

        for (int index = 0; index < draft.variants().size(); index++) {
            final int variantIndex = index;
            GrassBiomeProfileUiModel.Variant variant = draft.variants().get(index);
            // The suffix button gets 54% of the width, at least 72 px, but leaves at least 62 px
            // for the weight slider. Example: innerW 200 gives 108, under the 138 cap.
            int suffixW = Math.max(72, innerW * 54 / 100);
            suffixW = Math.min(suffixW, Math.max(1, innerW - 62));
            VrrwButton suffix = new VrrwButton(innerX, y, suffixW, 20,
                    Component.literal(slotButtonMessage(index, variant)), button -> {
                // Moves this slot to the next unused suffix and updates only this button's text,
                // so other widgets keep their state.
                int next = draft.nextUnusedSuffix(variantIndex);
                draft.setSuffix(variantIndex, next);
                GrassBiomeProfileUiModel.Variant changed = draft.variants().get(variantIndex);
                button.setMessage(Component.literal(slotButtonMessage(variantIndex, changed)));
                feedback = "Stable suffix changed; no asset rescan";
            }, 0xFFFFD86A);
            addIfVisible(suffix, y, 20);
            VrrwSlider weight = new VrrwSlider(innerX + suffixW + 5, y, Math.max(1, innerW - suffixW - 5), 20,
                    "Weight", 1.0, 100.0, variant.weight(), true,
                    value -> draft.setWeight(variantIndex, (int) Math.round(value)), 0xFF6FE7FF);
            weight.active = draft.enabled();
            addIfVisible(weight, y, 20);
            y += ROW;
        }

        y += 2;
        VrrwButton addVariant = new VrrwButton(innerX, y, half, 20, Component.literal("Add Texture"), button -> {
            if (draft.addVariant()) {
                feedback = "Texture entry added";
                rebuildScreen();
            }
        }, 0xFF6FE7FF);
        // The limits of 4 and 2 keep every profile at two to four textures, as the footer text
        // states; the click handlers also check the draft's own return value.
        addVariant.active = draft.enabled() && draft.variants().size() < 4;
        addIfVisible(addVariant, y, 20);
        VrrwButton removeVariant = new VrrwButton(innerX + half + 5, y, innerW - half - 5, 20,
                Component.literal("Remove Texture"), button -> {
            if (draft.removeVariant()) {
                feedback = "Last texture entry removed";
                rebuildScreen();
            }
        }, 0xFFFF8A8A);
        removeVariant.active = draft.enabled() && draft.variants().size() > 2;
        addIfVisible(removeVariant, y, 20);
    }

    /**
     * Returns the widget whether or not it was added, so callers can still set fields such as
     * active on it.
     */
    private <T extends AbstractWidget> T addIfVisible(T widget, int y, int height) {
        if (isEditorVisible(y, height)) addRenderableWidget(widget);
        return widget;
    }

    /**
     * A widget counts as visible only when both its top and bottom edges are inside the viewport.
     */
    private boolean isEditorVisible(int y, int height) { return y >= editorViewTop && y + height <= editorViewBottom; }

    private void buildBottomActions(boolean editing) {
        // Four buttons share the width with three gaps, and the last takes the remainder. Example:
        // totalW 401 gives buttonW 94 for the first three and 401 - 306 = 95 for Done.
        int x = panelX + 8, totalW = Math.max(1, panelW - 16), buttonW = Math.max(1, (totalW - GAP * 3) / 4);
        int y = height - 30;
        VrrwButton apply = addRenderableWidget(new VrrwButton(x, y, buttonW, 20,
                Component.literal(hasUnsavedChanges() ? "Apply *" : "Apply"), button -> apply(), 0xFFFFD86A));
        apply.active = editing;
        VrrwButton reset = addRenderableWidget(new VrrwButton(x + buttonW + GAP, y, buttonW, 20,
                Component.literal("Reset Builtin"), button -> resetSelected(), 0xFF6FE7FF));
        reset.active = editing && selected != null;
        VrrwButton disable = addRenderableWidget(new VrrwButton(x + (buttonW + GAP) * 2, y, buttonW, 20,
                Component.literal("Disable"), button -> disableSelected(), 0xFFFF8A8A));
        disable.active = editing && selected != null;
        addRenderableWidget(new VrrwButton(x + (buttonW + GAP) * 3, y, totalW - (buttonW + GAP) * 3, 20,
                Component.translatable("gui.done"), button -> minecraft.setScreen(parent), 0xFF6FE7FF));
    }

    private void rebuildKeepingSearchFocus() {
        rebuildScreen();
        if (searchBox != null) {
            setFocused(searchBox);
            searchBox.setFocused(true);
        }
    }

    private void addTextSelector() {
        // The current draft is committed first so edits to the previous selector are not lost; on
        // failure commitDraft has already set feedback.
        if (!commitDraft()) return;
        try {
            // Bad text makes parseSelectorText throw IllegalArgumentException, which is caught
            // below. Its message becomes feedback, and the typed text stays in place.
            GrassBiomeProfiles.Selector selector = GrassBiomeProfileUiModel.parseSelectorText(addSelectorText);
            model.registerSelector(selector);
            selected = selector;
            draft = model.effectiveDraft(selector);
            tintText = tintHex(draft.tintRgb());
            addSelectorText = "";
            // The search filter is set to the new selector so its row shows at the top of the
            // list.
            searchText = selector.location().toString();
            listScroll = 0;
            editorScroll = 0;
            feedback = selector.kind() == GrassBiomeProfiles.SelectorKind.TAG
                    ? "Tag added; first matching tag override wins" : "Biome id added";
            rebuildScreen();
        } catch (IllegalArgumentException invalid) {
            feedback = invalid.getMessage();
        }
    }

    private void select(GrassBiomeProfiles.Selector selector) {
        // Clicking the row already selected does nothing, and a draft that fails to commit blocks
        // the switch.
        if (selector.equals(selected) || !commitDraft()) return;
        selected = selector;
        draft = model.effectiveDraft(selector);
        tintText = tintHex(draft.tintRgb());
        editorScroll = 0;
        feedback = "";
        rebuildScreen();
    }

    /**
     * Returns true when there is nothing to commit. Otherwise it checks the tint, then runs the
     * model's validation, then acceptDraft. Any failure sets feedback and returns false, and
     * callers leave the selection unchanged.
     */
    private boolean commitDraft() {
        if (selected == null || draft == null) return true;
        // The tint is taken from tintText, not the draft, because the draft keeps the last valid
        // value while the box may hold a partial one. Example: "#12ab3" has five digits and fails.
        if (draft.tintRgb() != null) {
            Integer tint = parseTint(tintText);
            if (tint == null) {
                feedback = "Tint needs exactly six RGB hex digits";
                return false;
            }
            draft.setTintRgb(tint);
        }
        String error = GrassBiomeProfileUiModel.validationError(draft);
        if (error != null) {
            feedback = error;
            return false;
        }
        try {
            model.acceptDraft(selected, draft);
            return true;
        } catch (IllegalArgumentException invalid) {
            feedback = invalid.getMessage();
            return false;
        }
    }

    private void resetSelected() {
        if (selected == null) return;
        // Any uncommitted draft edits are dropped; the draft is rebuilt from the model after the
        // reset.
        model.reset(selected);
        draft = model.effectiveDraft(selected);
        tintText = tintHex(draft.tintRgb());
        editorScroll = 0;
        // The model decides the source after the reset: a builtin profile comes back, or else the
        // climate fallback applies.
        feedback = model.source(selected) == GrassBiomeProfileUiModel.DisplaySource.BUILTIN
                ? "Builtin profile restored (staged)" : "Override removed; climate fallback restored (staged)";
        rebuildScreen();
    }

    private void disableSelected() {
        if (selected == null) return;
        model.disable(selected);
        draft = model.effectiveDraft(selected);
        tintText = tintHex(draft.tintRgb());
        feedback = "Selected profile disabled (staged)";
        rebuildScreen();
    }

    private void apply() {
        // A failed commit still rebuilds so the new feedback and widget states are shown.
        if (!commitDraft()) {
            rebuildScreen();
            return;
        }
        List<String> serialized = model.serialize();
        try {
            persistConfiguration(model.globalEnabled(), serialized);
            // markApplied runs only after persisting succeeds, so after a failure the model keeps
            // its unsaved state and Apply can be retried.
            model.markApplied();
            feedback = "Applied " + model.overrideCount() + " override"
                    + (model.overrideCount() == 1 ? "" : "s") + " in one save batch";
        } catch (RuntimeException failure) {
            feedback = "Apply failed: " + failure.getMessage();
        }
        rebuildScreen();
    }

    static void persistConfiguration(boolean enabled, List<String> overrides) {
        // The list is copied before the batched lambda runs, so later changes to the caller's list
        // cannot reach the config.
        List<String> immutable = List.copyOf(overrides);
        // Both keys are written inside one runBatched call, so the enabled flag and the override
        // list are saved together.
        ClientConfig.runBatched(() -> {
            ClientConfig.set(ClientConfig.GRASS_BIOME_PROFILES_ENABLED, enabled);
            ClientConfig.setStringList(ClientConfig.GRASS_BIOME_PROFILE_OVERRIDES, immutable);
        });
    }

    static List<String> readOverrideStrings() {
        return ClientConfig.safeStringList(ClientConfig.GRASS_BIOME_PROFILE_OVERRIDES);
    }
    static boolean readProfilesEnabled() {
        // The fallback value true is passed to safe alongside the key.
        return ClientConfig.safe(ClientConfig.GRASS_BIOME_PROFILES_ENABLED, true);
    }

    /** Compact one-line summary of the stored profile configuration. */
    public static String compactStatus() {
        boolean enabled = readProfilesEnabled();
        int rules = 0, rejected = 0;
        // Only entries that parse to a RuleEntry count as overrides, and entries that throw count
        // as invalid. Example: one valid rule and one bad string give "1 override | 1 invalid".
        for (String raw : readOverrideStrings()) {
            try {
                if (GrassBiomeProfiles.parseEntry(raw) instanceof GrassBiomeProfiles.RuleEntry) rules++;
            } catch (RuntimeException invalid) {
                rejected++;
            }
        }
        String status = "Biome Profiles: " + (enabled ? "ON" : "OFF")
                + " | " + rules + " override" + (rules == 1 ? "" : "s");
        // Only mention the atlas once it has been loaded.
        int width = GrassCoverageTexture.loadedWidth();
        if (width > 0) status += " | Atlas " + GrassCoverageTexture.loadedVariantCount();
        return rejected == 0 ? status : status + " | " + rejected + " invalid";
    }

    /**
     * Read once, from the constructor; if the atlas finishes loading while the screen is open, the
     * texts stay at their pending values.
     */
    private static AtlasStatus captureAtlasStatus() {
        int width = GrassCoverageTexture.loadedWidth(), height = GrassCoverageTexture.loadedHeight();
        int variants = GrassCoverageTexture.loadedVariantCount();
        long bytes = GrassCoverageTexture.loadedGpuBytes();
        String pack = GrassCoverageTexture.loadedPack();
        int[] suffixes = GrassCoverageTexture.loadedSuffixByLayer();
        // A width or height of zero or less means no atlas has loaded, so placeholder texts are
        // returned.
        if (width <= 0 || height <= 0) {
            return new AtlasStatus("Atlas pending", "Atlas: not loaded yet",
                    "Loaded suffix order: pending resource load");
        }
        String compact = "Atlas " + variants + " @ " + width + "x" + height;
        String summary = "Atlas: " + variants + " texture" + (variants == 1 ? "" : "s")
                + " | " + width + "x" + height + " | " + kibibytes(bytes)
                + " KiB | Pack: " + abbreviate(pack, 48);
        StringBuilder order = new StringBuilder("Loaded suffix order: ");
        for (int index = 0; index < suffixes.length; index++) {
            if (index > 0) order.append(", ");
            // Suffix 0 is shown as "base" and any other as "#n". Example: layers [0, 3, 7] give
            // "base, #3, #7".
            order.append(suffixes[index] == 0 ? "base" : "#" + suffixes[index]);
        }
        return new AtlasStatus(compact, summary, order.toString());
    }

    /**
     * The text is always stored so commitDraft sees it, but the draft only changes on a full
     * six-digit value; partial input leaves the last valid tint in place.
     */
    private void updateTintText(String value) {
        tintText = value;
        if (initializingTint) return;
        Integer tint = parseTint(value);
        if (tint == null) feedback = "Tint needs exactly six RGB hex digits";
        else {
            draft.setTintRgb(tint);
            feedback = "";
        }
    }

    /**
     * Whole rows that fit between listRowsTop and listRowsBottom, at least one. Example: a 190 px
     * area holds 190/23 = 8 rows.
     */
    private int listPageSize() { return Math.max(1, (listRowsBottom - listRowsTop) / ROW); }
    private int editorScrollMaximum() {
        int viewport = Math.max(1, editorViewBottom - editorViewTop);
        // The editor can scroll only by the amount its content exceeds the viewport; content that
        // fits gives 0.
        return Math.max(0, editorContentHeight - viewport);
    }

    private Component globalMessage() {
        return Component.literal("Biome Profiles: " + (model.globalEnabled() ? "ON" : "OFF"));
    }

    private String sourceMessage() {
        String selector = selected.serialize();
        String source = model.source(selected).label();
        // "-> edited" appears while the draft differs from what the model would give for this
        // selector, meaning edits not yet committed.
        if (!draft.equals(model.effectiveDraft(selected))) source += " -> edited";
        return selector + " | Source: " + source;
    }

    private static String slotButtonMessage(int index, GrassBiomeProfileUiModel.Variant variant) {
        return "Texture " + (index + 1) + ": " + GrassBiomeProfileUiModel.slotDisplay(variant.suffix());
    }

    private static String rowLabel(GrassBiomeProfileUiModel.Row row) {
        String kind = row.selector().kind() == GrassBiomeProfiles.SelectorKind.TAG ? "#" : "";
        // One-letter codes match the legend in the list footer.
        String source = switch (row.source()) {
            case BUILTIN -> "B";
            case OVERRIDE -> "O";
            case FALLBACK -> "F";
        };
        return kind + row.selector().location() + " | " + source + " | " + (row.enabled() ? "ON" : "OFF");
    }

    private static int sourceAccent(GrassBiomeProfileUiModel.DisplaySource source) {
        return switch (source) {
            case BUILTIN -> 0xFF8EDB9A;
            case OVERRIDE -> 0xFFFFD86A;
            case FALLBACK -> 0xFF6FE7FF;
        };
    }

    private static String tintHex(Integer tint) {
        // Prints six upper-case hex digits with zero padding. Example: 0x00FF00 gives "00FF00";
        // null gives an empty string.
        return tint == null ? "" : String.format(Locale.ROOT, "%06X", tint);
    }
    private static Integer parseTint(String value) {
        if (value == null) return null;
        String hex = value.startsWith("#") ? value.substring(1) : value;
        // Exactly six hex digits after an optional '#'. Example: "#ff8800" parses to 0xFF8800,
        // while "ff880" gives null.
        if (!hex.matches("[0-9A-Fa-f]{6}")) return null;
        return Integer.parseInt(hex, 16);
    }
    private static boolean isTintInput(String value) {
        if (value == null || value.length() > 7) return false;
        // An empty box or a lone '#' is allowed so the user can clear the field and type again.
        if (value.isEmpty() || "#".equals(value)) return true;
        String hex = value.startsWith("#") ? value.substring(1) : value;
        return hex.matches("[0-9A-Fa-f]{0,6}");
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (legendOpen) {
            int viewport = Math.max(1, editorH - 28);
            int maximum = Math.max(0, legendContentHeight - viewport);
            // Moves 16 px per wheel unit, and positive deltaY lowers the offset. No rebuild is
            // needed because renderLegend reads legendScroll each frame; the event is consumed
            // even when the offset does not change.
            int next = Math.max(0, Math.min(maximum, legendScroll - (int) Math.round(deltaY * 16.0)));
            if (next != legendScroll) {
                legendScroll = next;
                return true;
            }
            return true;
        }
        if (mouseX >= listX && mouseX < listX + listW && mouseY >= listY && mouseY < listY + listH) {
            List<GrassBiomeProfileUiModel.Row> rows = model.rows(searchText);
            int maximum = Math.max(0, rows.size() - listPageSize());
            // The list moves one row per event, whatever the delta's size, and it rebuilds because
            // the row buttons carry fixed positions.
            int next = Math.max(0, Math.min(maximum, listScroll - (int) Math.signum(deltaY)));
            if (next != listScroll) {
                listScroll = next;
                rebuildScreen();
            }
            return true;
        }
        if (mouseX >= editorX && mouseX < editorX + editorW && mouseY >= editorY && mouseY < editorY + editorH) {
            int maximum = editorScrollMaximum();
            // The editor scrolls 16 px per wheel unit and rebuilds, since the editor widgets are
            // placed at scrolled coordinates.
            int next = Math.max(0, Math.min(maximum, editorScroll - (int) Math.round(deltaY * 16.0)));
            if (next != editorScroll) {
                editorScroll = next;
                rebuildScreen();
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        VrrwUiKit.drawBackdrop(graphics, width, height);
        VrrwUiKit.drawPanel(graphics, panelX, panelY, panelW, panelH);
        if (legendOpen) {
            // In legend mode one section spans both columns plus the gap between them.
            VrrwUiKit.section(graphics, font, listX, listY, listW + GAP + editorW, listH,
                    "Stable Numbered Texture Slots", 0xFFFFD86A);
        } else {
            VrrwUiKit.section(graphics, font, listX, listY, listW, listH, "Biome / Profile", 0xFF6FE7FF);
            VrrwUiKit.section(graphics, font, editorX, editorY, editorW, editorH, "Selected Profile",
                    selected == null ? 0xFF6FE7FF : sourceAccent(model.source(selected)));
        }
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 15, 0xFFFFD86A);
        // The status line is drawn only when there is room between the widest global button
        // (panelX+8+180, plus a gap) and the legend button area on the right.
        int statusX = panelX + 196, statusRight = panelX + panelW - 150;
        if (statusRight > statusX) {
            graphics.drawString(font, stagedStatus(), statusX, panelY + 15, 0xFFB8C8D8, false);
        }
        if (legendOpen) renderLegend(graphics);
        else {
            renderListFooter(graphics);
            renderEditorFooter(graphics);
        }
        // The feedback color comes from its wording: text containing "failed", "invalid" or
        // "needs" is drawn red.
        int feedbackColor = feedback.toLowerCase(Locale.ROOT).contains("failed")
                || feedback.toLowerCase(Locale.ROOT).contains("invalid")
                || feedback.toLowerCase(Locale.ROOT).contains("needs") ? 0xFFFF8A8A : 0xFF7F92A8;
        graphics.drawCenteredString(font, feedback, width / 2, height - 43, feedbackColor);
    }

    private String stagedStatus() {
        String value = (model.globalEnabled() ? "ON" : "OFF") + " | " + model.overrideCount() + " override"
                + (model.overrideCount() == 1 ? "" : "s");
        if (model.rejectedInputCount() > 0) value += " | " + model.rejectedInputCount() + " preserved invalid";
        value += " | " + atlasStatus.compact();
        if (hasUnsavedChanges()) value += " | unsaved";
        return value;
    }

    private boolean hasUnsavedChanges() {
        // Unsaved covers both staged model changes and a draft that has not yet been committed.
        return model.dirty() || (selected != null && draft != null
                && !draft.equals(model.effectiveDraft(selected)));
    }

    private void renderListFooter(GuiGraphics graphics) {
        List<GrassBiomeProfileUiModel.Row> rows = model.rows(searchText);
        String text = rows.size() + " shown | B Builtin | O Override | F Fallback";
        // Scissored to the list section so the footer text cannot draw past its border on narrow
        // layouts.
        graphics.enableScissor(listX + 4, listY + 4, listX + listW - 4, listY + listH - 4);
        graphics.drawString(font, text, listX + 7, listY + listH - 15, 0xFF7F92A8, false);
        graphics.disableScissor();
    }

    private void renderEditorFooter(GuiGraphics graphics) {
        if (selected == null) return;
        graphics.enableScissor(editorX + 4, editorY + 4, editorX + editorW - 4, editorY + editorH - 4);
        int y = editorY + editorH - 31;
        graphics.drawString(font, "Weights are relative; 2-4 unique numbered textures.", editorX + 8, y,
                0xFF7F92A8, false);
        graphics.drawString(font, "Fallback is climate/tag resolved at runtime.", editorX + 8, y + 12,
                0xFF7F92A8, false);
        graphics.disableScissor();
    }

    private void renderLegend(GuiGraphics graphics) {
        int x = listX + 10, top = listY + 23 - legendScroll;
        int fullW = listW + GAP + editorW - 20;
        // Four columns when the full width is 520 or more, else two. Rows is the label count
        // divided by columns, rounded up, and labels fill column by column. Example: 16 labels in
        // 4 columns give 4 rows, and index 5 lands in column 1, row 1.
        int columns = fullW >= 520 ? 4 : 2;
        int columnW = Math.max(1, fullW / columns);
        int rows = (GrassBiomeProfiles.SLOT_LABELS.size() + columns - 1) / columns;
        // 87 px of header text plus 16 px per grid row; mouseScrolled uses this to clamp
        // legendScroll.
        legendContentHeight = 87 + rows * 16;
        graphics.enableScissor(listX + 5, listY + 20, listX + listW + GAP + editorW - 5, listY + listH - 5);
        graphics.drawString(font, "Slots map to grass_billboard_1.png through grass_billboard_16.png.", x, top,
                0xFFB8C8D8, false);
        graphics.drawString(font, "Resource packs may replace any numbered texture; missing suffixes remap safely.",
                x, top + 13, 0xFFB8C8D8, false);
        graphics.drawString(font, "Names describe grass and ground-cover silhouettes only - no flowers.",
                x, top + 26, 0xFF8EDB9A, false);
        graphics.drawString(font, atlasStatus.summary(), x, top + 43, 0xFFFFD86A, false);
        graphics.drawString(font, atlasStatus.suffixOrder(), x, top + 56, 0xFF7F92A8, false);
        int gridY = top + 76;
        for (int index = 0; index < GrassBiomeProfiles.SLOT_LABELS.size(); index++) {
            int column = index / rows;
            int row = index % rows;
            // Slots are numbered from 1, so list index 0 shows slot 1.
            String label = GrassBiomeProfileUiModel.slotDisplay(index + 1);
            graphics.drawString(font, label, x + column * columnW, gridY + row * 16,
                    index % 2 == 0 ? 0xFFFFD86A : 0xFF6FE7FF, false);
        }
        graphics.disableScissor();
    }

    /**
     * Rounds up to whole KiB. Example: 1025 bytes give 2, and negative counts give 0.
     */
    private static long kibibytes(long bytes) { return Math.max(0L, (bytes + 1023L) / 1024L); }
    private static String abbreviate(String value, int maximum) {
        // Null or blank text becomes "unknown". Longer text is cut to maximum-1 characters plus an
        // ellipsis; with 48, a long pack name keeps 47 characters.
        if (value == null || value.isBlank()) return "unknown";
        return value.length() <= maximum ? value : value.substring(0, Math.max(1, maximum - 1)) + "\u2026";
    }

    @Override public void onClose() { minecraft.setScreen(parent); }

    /**
     * Texts prepared once by captureAtlasStatus: compact goes in the header status line, while
     * summary and suffixOrder go in the legend.
     */
    private record AtlasStatus(String compact, String summary, String suffixOrder) {}
}
