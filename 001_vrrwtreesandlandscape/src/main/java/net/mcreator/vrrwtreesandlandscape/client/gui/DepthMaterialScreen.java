/*
 * Lets the player give blocks, complex JSON blocks or OBJ models their own depth profile, with one
 * mode at a time chosen by `scope` (0, 1, 2 as named in scopeName). In list mode, rebuildWidgets
 * shows a searchable, paged column of candidate ids on the left and a column of ids that already
 * have a profile on the right. Clicking either column calls beginEdit, which loads or creates a
 * working settings object and sets editingId, so the next rebuild shows the editor. Editor widgets
 * write straight into that object through getter and setter lambdas. Save clamps the values and
 * hands the object to ObjDepthManager or PbrMetallicManager, Clear drops the depth profile, and
 * both return to the list. Every rebuild clears all widgets, so all view state lives in fields.
 */
package net.mcreator.vrrwtreesandlandscape.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.mcreator.vrrwtreesandlandscape.client.instancing.HighPolyCutoutObjCatalog;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ObjDepthManager;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ObjModelIndex;
import net.mcreator.vrrwtreesandlandscape.client.shader.PbrSolidShader;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Optional per-block/per-OBJ depth controls; these profiles are independent of global Depth. */
public final class DepthMaterialScreen extends Screen {
	private final Screen parent;
	/**
	 * 0 = blocks, 1 = complex JSON blocks, 2 = OBJ models; the scope button cycles it modulo 3.
	 */
	private int scope;
	private EditBox search;
	/**
	 * Kept in a field because the search box is recreated on every rebuild; the empty string
	 * matches every id.
	 */
	private String query = "";
	/**
	 * Index of the first row shown in each list; pager buttons move it by one page.
	 */
	private int searchScroll;
	private int selectedScroll;
	/**
	 * Non-null switches rebuildWidgets into editor mode for this id.
	 */
	private String editingId;
	/**
	 * Set only by the two-argument constructor and consumed once in init, so later init calls
	 * (such as on resize) just rebuild the current view.
	 */
	private String pendingTargetId;
	/**
	 * Working object for scopes 0 and 1; for an existing block it is whatever getSettings
	 * returned, and the editor widgets write into it.
	 */
	private PbrMetallicManager.BlockPbrSettings blockSettings;
	private ObjDepthManager.Settings objSettings;

	public DepthMaterialScreen(Screen parent) {
		super(Component.literal("VRRW Depth Materials"));
		this.parent = parent;
	}

	public DepthMaterialScreen(Screen parent, String targetBlockId) {
		this(parent);
		this.pendingTargetId = targetBlockId;
	}

	@Override
	protected void init() {
		// Profiles and the model index must be loaded before availableIds and selectedIds read
		// them.
		ObjDepthManager.ensureLoaded();
		ObjModelIndex.reload();
		if (this.pendingTargetId != null) {
			String target = this.pendingTargetId;
			this.pendingTargetId = null;
			// A target passed in from outside always opens in plain block scope.
			this.scope = 0;
			beginEdit(target);
			// beginEdit already calls rebuildWidgets, so returning avoids building twice.
			return;
		}
		rebuildWidgets();
	}

	@Override
	protected void rebuildWidgets() {
		this.clearWidgets();
		int left = 16;
		int top = 36;
		// The layout assumes at least 260 wide, even when the window is narrower.
		int width = Math.max(260, this.width - 32);
		if (editingId != null) {
			buildEditor(left, top, width);
			// Leaves without calling saveCurrent, so edits are not passed to either manager.
			this.addRenderableWidget(new VrrwButton(this.width / 2 - 70, this.height - 28, 140, 20, Component.literal("Done"), b -> this.minecraft.setScreen(this.parent), 0xFF6FE7FF));
			return;
		}
		// Two columns with a 16-pixel gap; for example a 432-wide screen gives width 400 and
		// column (400 - 16) / 2 = 192.
		int column = Math.max(118, (width - 16) / 2);
		int right = left + column + 16;
		int pageSize = pageSize();
		this.addRenderableWidget(new VrrwButton(left, top, Math.min(190, column), 20, Component.literal(scopeName()), b -> {
			// Ids differ per scope, so the query, both scroll offsets and the working objects are
			// reset.
			this.scope = (this.scope + 1) % 3;
			this.query = ""; this.searchScroll = 0; this.selectedScroll = 0;
			this.blockSettings = null; this.objSettings = null; rebuildWidgets();
		}, 0xFF6FE7FF));
		this.search = new EditBox(this.font, left, top + 27, column, 20, Component.literal("Search"));
		this.search.setValue(this.query); this.search.setHint(Component.literal("Search block/model id..."));
		// Each keystroke goes back to the first page and rebuilds; the old search box is
		// discarded, so focus is moved to the new one.
		this.search.setResponder(value -> { this.query = value; this.searchScroll = 0; rebuildWidgetsKeepingFocus(); });
		this.addRenderableWidget(this.search);
		List<String> available = availableIds();
		int listY = top + 52;
		for (int i = 0; i < pageSize && this.searchScroll + i < available.size(); i++) {
			String id = available.get(this.searchScroll + i);
			this.addRenderableWidget(new VrrwButton(left, listY + i * 22, column, 20, Component.literal(shortId(id)), b -> beginEdit(id), 0xFF6FE7FF));
		}
		addPager(left, listY + pageSize * 22 + 3, column, available.size(), true, pageSize);
		// Disabled button used only as the right column's header.
		this.addRenderableWidget(new VrrwButton(right, top, column, 20, Component.literal("Independent " + scopeName()), b -> {}, 0xFF6FE7FF)).active = false;
		List<String> selected = selectedIds();
		for (int i = 0; i < pageSize && this.selectedScroll + i < selected.size(); i++) {
			String id = selected.get(this.selectedScroll + i);
			boolean profileEnabled;
			// A profile that is missing or disabled is labelled as a veto; an OBJ id that does not
			// parse counts as disabled.
			if (this.scope == 2) {
				ResourceLocation model = ResourceLocation.tryParse(id);
				ObjDepthManager.Settings settings = model == null ? null : ObjDepthManager.get(model);
				profileEnabled = settings != null && settings.enabled;
			} else {
				PbrMetallicManager.BlockPbrSettings settings = PbrMetallicManager.getSettings(id);
				profileEnabled = settings != null && settings.depthEnabled;
			}
			String profileLabel = shortId(id) + (profileEnabled ? "" : " (OFF veto)");
			this.addRenderableWidget(new VrrwButton(right, listY + i * 22, column, 20, Component.literal(profileLabel), b -> beginEdit(id), 0xFF6FE7FF));
		}
		addPager(right, listY + pageSize * 22 + 3, column, selected.size(), false, pageSize);
		this.addRenderableWidget(new VrrwButton(this.width / 2 - 70, this.height - 28, 140, 20, Component.literal("Done"), b -> this.minecraft.setScreen(this.parent), 0xFF6FE7FF));
	}

	private int pageSize() {
		// Rows left after header and footer space, clamped to 2 through 8; for example height 240
		// gives (240 - 146) / 22 = 4 rows.
		int rows = (this.height - 88 - 58) / 22;
		return Math.max(2, Math.min(8, rows));
	}

	private void rebuildWidgetsKeepingFocus() {
		rebuildWidgets();
		if (this.search != null) this.setFocused(this.search);
	}

	private void addPager(int x, int y, int width, int size, boolean source, int pageSize) {
		// "<" appears only past the first page and ">" only while items remain beyond this page;
		// for example size 10, page 4, offset 8 gives 12 < 10, which is false, so there is no ">".
		int offset = source ? this.searchScroll : this.selectedScroll;
		if (offset > 0) this.addRenderableWidget(new VrrwButton(x, y, width / 2 - 2, 18, Component.literal("<"), b -> {
			// Clamped so going back from a partial offset never goes below zero.
			if (source) this.searchScroll = Math.max(0, this.searchScroll - pageSize); else this.selectedScroll = Math.max(0, this.selectedScroll - pageSize);
			rebuildWidgets();
		}, 0xFF6FE7FF));
		if (offset + pageSize < size) this.addRenderableWidget(new VrrwButton(x + width / 2 + 2, y, width / 2 - 2, 18, Component.literal(">"), b -> {
			if (source) this.searchScroll += pageSize; else this.selectedScroll += pageSize;
			rebuildWidgets();
		}, 0xFF6FE7FF));
	}

	private void beginEdit(String id) {
		this.editingId = id;
		if (this.scope == 2) {
			ResourceLocation model = ResourceLocation.tryParse(id);
			// tryParse yields null for malformed ids and getCopy may also return null; either way
			// the editor starts from default Settings.
			this.objSettings = model == null ? new ObjDepthManager.Settings() : ObjDepthManager.getCopy(model);
			if (this.objSettings == null) this.objSettings = new ObjDepthManager.Settings();
			this.blockSettings = null;
		} else {
			this.blockSettings = PbrMetallicManager.getSettings(id);
			// A new block profile starts with depth and albedo on; an existing entry whose depth
			// was never overridden starts with depth off.
			if (this.blockSettings == null) {
				this.blockSettings = new PbrMetallicManager.BlockPbrSettings();
				this.blockSettings.depthEnabled = true;
				this.blockSettings.depthUseAlbedo = true;
			} else if (!this.blockSettings.depthOverride) {
				this.blockSettings.depthEnabled = false;
			}
			// Geometry mode follows the scope, 1 for complex JSON blocks and 0 otherwise;
			// selectedIds filters by it.
			this.blockSettings.depthGeometryMode = this.scope == 1 ? 1 : 0;
			this.objSettings = null;
		}
		rebuildWidgets();
	}

	private void buildEditor(int x, int y, int width) {
		// Four controls per row; for example width 400 gives (400 - 18) / 4 = 95, with a floor of
		// 58.
		int gap = 6; int small = Math.max(58, (width - gap * 3) / 4);
		this.addRenderableWidget(new VrrwButton(x, y, width, 18, Component.literal("Editing: " + this.editingId), b -> {}, 0xFF6FE7FF)).active = false; y += 22;
		if (this.scope == 2) {
			ObjDepthManager.Settings s = this.objSettings;
			// The lambdas capture the working object, so toggles and sliders change it in place
			// until Save or Back.
			addBool(x, y, small, "Depth", () -> s.enabled, v -> s.enabled = v);
			addBool(x + (small + gap), y, small, "Albedo", () -> s.useAlbedo, v -> s.useAlbedo = v);
			this.addRenderableWidget(new VrrwButton(x + (small + gap) * 2, y, small, 20, Component.literal("Pattern: Pattern tab"), b -> {}, 0xFF6FE7FF)).active = false;
			addBool(x + (small + gap) * 3, y, small, "Invert", () -> s.invert, v -> s.invert = v); y += 24;
			// Slider ranges match the clamps in saveCurrent.
			addFloatSlider(x, y, small, "Strength", () -> s.strength, v -> s.strength = (float) v, 0D, 0.12D);
			addFloatSlider(x + (small + gap), y, small, "Contrast", () -> s.contrast, v -> s.contrast = (float) v, 0.25D, 4D);
			addFloatSlider(x + (small + gap) * 2, y, small, "Bias", () -> s.bias, v -> s.bias = (float) v, -0.5D, 0.5D); y += 24;
			addFloatSlider(x, y, small, "Fade Start", () -> s.fadeStart, v -> s.fadeStart = (float) v, 0D, 32D);
			addFloatSlider(x + (small + gap), y, small, "Fade End", () -> s.fadeEnd, v -> s.fadeEnd = (float) v, 1D, 64D);
		} else {
			PbrMetallicManager.BlockPbrSettings s = this.blockSettings;
			addBool(x, y, small, "Depth", () -> s.depthEnabled, v -> s.depthEnabled = v);
			addBool(x + (small + gap), y, small, "Albedo", () -> s.depthUseAlbedo, v -> s.depthUseAlbedo = v);
			this.addRenderableWidget(new VrrwButton(x + (small + gap) * 2, y, small, 20, Component.literal("Pattern: Pattern tab"), b -> {}, 0xFF6FE7FF)).active = false;
			addBool(x + (small + gap) * 3, y, small, "Invert", () -> s.depthInvert, v -> s.depthInvert = v); y += 24;
			addFloatSlider(x, y, small, "Strength", () -> s.depthStrength, v -> s.depthStrength = (float) v, 0D, 0.12D);
			addFloatSlider(x + (small + gap), y, small, "Contrast", () -> s.depthContrast, v -> s.depthContrast = (float) v, 0.25D, 4D);
			addFloatSlider(x + (small + gap) * 2, y, small, "Bias", () -> s.depthBias, v -> s.depthBias = (float) v, -0.5D, 0.5D); y += 24;
			addFloatSlider(x, y, small, "Fade Start", () -> s.depthFadeStart, v -> s.depthFadeStart = (float) v, 0D, 32D);
			addFloatSlider(x + (small + gap), y, small, "Fade End", () -> s.depthFadeEnd, v -> s.depthFadeEnd = (float) v, 1D, 64D);
		}
		// Three equal action buttons; for example width 400 gives (400 - 12) / 3 = 129.
		y += 28; int actionW = Math.max(70, (width - gap * 2) / 3);
		this.addRenderableWidget(new VrrwButton(x, y, actionW, 20, Component.literal("Save"), b -> saveCurrent(), 0xFF6FE7FF));
		this.addRenderableWidget(new VrrwButton(x + actionW + gap, y, actionW, 20, Component.literal("Clear"), b -> clearCurrent(), 0xFF6FE7FF));
		// Back drops the working state without saving it.
		this.addRenderableWidget(new VrrwButton(x + (actionW + gap) * 2, y, actionW, 20, Component.literal("Back"), b -> { this.editingId = null; this.blockSettings = null; this.objSettings = null; rebuildWidgets(); }, 0xFF6FE7FF));
	}

	private void saveCurrent() {
		if (this.editingId == null) return;
		if (this.scope == 2) {
			// Sliders only write when moved and clamp their starting value just for display, so
			// values that were out of range and never touched are clamped here.
			this.objSettings.strength = Math.max(0F, Math.min(0.12F, this.objSettings.strength));
			this.objSettings.contrast = Math.max(0.25F, Math.min(4F, this.objSettings.contrast));
			this.objSettings.bias = Math.max(-0.5F, Math.min(0.5F, this.objSettings.bias));
			this.objSettings.fadeStart = Math.max(0F, Math.min(32F, this.objSettings.fadeStart));
			// Keeps the fade end at least 0.25 past the start; for example start 10 and end 5 give
			// max(10.25, 5) = 10.25.
			this.objSettings.fadeEnd = Math.max(this.objSettings.fadeStart + 0.25F, Math.min(64F, this.objSettings.fadeEnd));
			ResourceLocation id = ResourceLocation.tryParse(this.editingId);
			if (id != null) ObjDepthManager.put(id, this.objSettings);
		} else {
			this.blockSettings.depthStrength = Math.max(0F, Math.min(0.12F, this.blockSettings.depthStrength));
			this.blockSettings.depthContrast = Math.max(0.25F, Math.min(4F, this.blockSettings.depthContrast));
			this.blockSettings.depthBias = Math.max(-0.5F, Math.min(0.5F, this.blockSettings.depthBias));
			this.blockSettings.depthFadeStart = Math.max(0F, Math.min(32F, this.blockSettings.depthFadeStart));
			this.blockSettings.depthFadeEnd = Math.max(this.blockSettings.depthFadeStart + 0.25F, Math.min(64F, this.blockSettings.depthFadeEnd));
			// Setting the override flag is what makes the block appear in the right-hand list via
			// selectedIds.
			this.blockSettings.depthOverride = true;
			this.blockSettings.depthGeometryMode = this.scope == 1 ? 1 : 0;
			// If adding or updating the block changes the marker revision, the shader is asked to
			// rebuild its marker sections.
			long markerBefore = PbrMetallicManager.getMarkerRevision();
			// Updates an existing entry, otherwise adds a new one.
			if (PbrMetallicManager.isSelected(this.editingId)) PbrMetallicManager.updateBlock(this.editingId, this.blockSettings);
			else PbrMetallicManager.addBlock(this.editingId, this.blockSettings);
			if (PbrMetallicManager.getMarkerRevision() != markerBefore) PbrSolidShader.requestMarkerSectionRebuild();
		}
		this.editingId = null; this.blockSettings = null; this.objSettings = null; rebuildWidgets();
	}

	private void clearCurrent() {
		if (this.editingId == null) return;
		if (this.scope == 2) {
			// An OBJ profile is simply removed; an id that does not parse leaves everything
			// unchanged.
			ResourceLocation id = ResourceLocation.tryParse(this.editingId); if (id != null) ObjDepthManager.remove(id);
		} else {
			PbrMetallicManager.BlockPbrSettings current = PbrMetallicManager.getSettings(this.editingId);
			if (current != null) {
				long markerBefore = PbrMetallicManager.getMarkerRevision();
				// Only the depth part is cleared; the whole block entry is removed only when no
				// effect, glitter or pattern remains.
				current.depthOverride = false; current.depthPatternSlot = 0;
				if (current.effectMode == 0 && current.glitterMode == 0 && !current.patternEnabled) PbrMetallicManager.removeBlock(this.editingId);
				else PbrMetallicManager.updateBlock(this.editingId, current);
				if (PbrMetallicManager.getMarkerRevision() != markerBefore) PbrSolidShader.requestMarkerSectionRebuild();
			}
		}
		this.editingId = null; this.blockSettings = null; this.objSettings = null; rebuildWidgets();
	}

	private void addBool(int x, int y, int width, String label, BooleanSupplier get, Consumer<Boolean> set) {
		this.addRenderableWidget(new VrrwButton(x, y, width, 20, Component.literal(label + ": " + (get.getAsBoolean() ? "ON" : "OFF")), b -> {
			// Reads the current value through the getter rather than a captured copy, so repeated
			// clicks alternate.
			boolean value = !get.getAsBoolean(); set.accept(value); b.setMessage(Component.literal(label + ": " + (value ? "ON" : "OFF")));
		}, 0xFF6FE7FF));
	}

	/**
	 * The shown value is clamped to min through max and 0 shows as OFF; a click past max wraps to
	 * min, so with min 0 and max 3, a value of 3 goes to 0 (OFF).
	 */
	private void addIntCycle(int x, int y, int width, String label, IntSupplier get, IntConsumer set, int min, int max) {
		int current = Math.max(min, Math.min(max, get.getAsInt()));
		this.addRenderableWidget(new VrrwButton(x, y, width, 20, Component.literal(label + ": " + (current == 0 ? "OFF" : current)), b -> {
			int next = get.getAsInt() + 1; if (next > max) next = min; set.accept(next); b.setMessage(Component.literal(label + ": " + (next == 0 ? "OFF" : next)));
		}, 0xFF6FE7FF));
	}

	/**
	 * The label index is clamped for display, but a click advances from the raw getter value and
	 * wraps to 0 at names.length.
	 */
	private void addNameCycle(int x, int y, int width, String label, IntSupplier get, IntConsumer set, String[] names) {
		int current = Math.max(0, Math.min(names.length - 1, get.getAsInt()));
		this.addRenderableWidget(new VrrwButton(x, y, width, 20, Component.literal(label + ": " + names[current]), b -> {
			int next = get.getAsInt() + 1; if (next >= names.length) next = 0; set.accept(next); b.setMessage(Component.literal(label + ": " + names[next]));
		}, 0xFF6FE7FF));
	}

	/**
	 * Maps the field onto the slider's 0 to 1 position linearly; for example Bias with range -0.5
	 * to 0.5 and value 0 starts at 0.5. applyValue writes min + position × (max - min) back
	 * through the setter.
	 */
	private void addFloatSlider(int x, int y, int width, String label, DoubleSupplier get, DoubleConsumer set, double min, double max) {
		double initial = Math.max(min, Math.min(max, get.getAsDouble()));
		this.addRenderableWidget(new AbstractSliderButton(x, y, width, 20, Component.literal(label + ": " + format(initial)), (initial - min) / (max - min)) {
			@Override protected void updateMessage() { this.setMessage(Component.literal(label + ": " + format(min + this.value * (max - min)))); }
			@Override protected void applyValue() { set.accept(min + this.value * (max - min)); }
		});
	}

	private List<String> availableIds() {
		List<String> ids = new ArrayList<>();
		// Scopes 0 and 1 both offer every block id; scope 2 merges model index keys with catalog
		// models, skipping duplicates.
		if (this.scope == 0) ids.addAll(PbrMetallicManager.getAllBlockIds());
		else if (this.scope == 1) ids.addAll(PbrMetallicManager.getAllBlockIds());
		else {
			for (ResourceLocation id : ObjModelIndex.snapshot().keySet()) ids.add(id.toString());
			for (HighPolyCutoutObjCatalog.Spec spec : HighPolyCutoutObjCatalog.specs().values()) {
				String id = spec.objModel().toString(); if (!ids.contains(id)) ids.add(id);
			}
		}
		// Case-insensitive substring match on the trimmed query; an empty query keeps every id,
		// and the result is sorted lexicographically.
		String lower = this.query.toLowerCase(Locale.ROOT).trim();
		ids.removeIf(candidate -> !lower.isEmpty() && !candidate.toLowerCase(Locale.ROOT).contains(lower));
		ids.sort(String::compareTo); return ids;
	}

	private List<String> selectedIds() {
		List<String> ids = new ArrayList<>();
		if (this.scope == 2) for (ResourceLocation id : ObjDepthManager.selectedModels()) ids.add(id.toString());
		else for (String id : PbrMetallicManager.getSelectedBlocks()) {
			PbrMetallicManager.BlockPbrSettings s = PbrMetallicManager.getSettings(id);
			// A block is listed only when its depth is overridden and its geometry mode matches
			// the current scope.
			if (s != null && s.depthGeometryMode == (this.scope == 1 ? 1 : 0) && s.depthOverride) ids.add(id);
		}
		ids.sort(Comparator.naturalOrder());
		return ids;
	}

	private String scopeName() { return switch (this.scope) { case 1 -> "Scope: Complex JSON blocks"; case 2 -> "Scope: OBJ models"; default -> "Scope: Blocks"; }; }
	/**
	 * Ids over 42 characters become the first 39 plus "...", which is exactly 42 characters.
	 */
	private static String shortId(String id) { return id.length() > 42 ? id.substring(0, 39) + "..." : id; }
	/**
	 * Locale.ROOT keeps a dot as the decimal separator whatever the user's locale is.
	 */
	private static String format(double value) { return String.format(Locale.ROOT, "%.2f", value); }

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		graphics.drawCenteredString(this.font, this.title, this.width / 2, 14, 0xFFFFFF);
		String note = this.scope == 2
				? "OBJ profiles are independent from global Depth and cost one model lookup per draw."
				: this.scope == 1
				? "Complex block profiles remain active when global Depth fallbacks are OFF."
				: "Per-block Depth is independent; unassigned blocks keep the Vanilla fast path.";
		graphics.drawString(this.font, note, 16, this.height - 42, 0x999999, false);
	}

	/**
	 * Closing returns to the parent screen instead of the game.
	 */
	@Override public void onClose() { this.minecraft.setScreen(this.parent); }
	@Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { VrrwUiKit.drawBackdrop(graphics, this.width, this.height); VrrwUiKit.drawPanel(graphics, 8, 36, Math.max(0, this.width - 16), Math.max(0, this.height - 72)); }
}
