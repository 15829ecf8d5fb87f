/*
 * Lets the player attach pattern-effect settings to blocks, complex JSON blocks or OBJ models and
 * tune them. The screen has two modes, chosen by editingId. With no target open, it shows a
 * searchable, paged list of ids on the left and the already assigned ids on the right; clicking
 * either calls beginEdit, which loads or creates a working settings object. In edit mode,
 * buildEditor lays out a scrolling grid of toggles, sliders and colour swatches whose lambdas
 * write straight into that object, and Save clamps the values and hands them to ObjPatternManager
 * or PbrMetallicManager. Most state changes update fields and then call rebuildWidgets, which
 * recreates all widgets from scope, query, scroll offsets and the working settings.
 */
package net.mcreator.vrrwtreesandlandscape.client.gui;

import java.util.function.Consumer;

import net.mcreator.vrrwtreesandlandscape.client.instancing.HighPolyCutoutObjCatalog;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ObjPatternManager;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ObjModelIndex;
import net.mcreator.vrrwtreesandlandscape.client.parallax.PatternAtlasRuntime;
import net.mcreator.vrrwtreesandlandscape.client.shader.PbrSolidShader;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class PatternMaterialScreen extends Screen {
   private final Screen parent;
   /**
    * Target kind shown in the lists: 0 plain blocks, 1 complex JSON blocks, 2 OBJ models, as named
    * by scopeName. The scope button steps it through 0, 1, 2 and back to 0.
    */
   private int scope;
   private EditBox search;
   /**
    * Search text kept outside the EditBox because rebuildWidgets throws the box away; each new box
    * is filled from this value.
    */
   private String query = "";
   /**
    * Index into availableIds of the first row shown in the left list. It moves in whole pageSize
    * steps and is reset to 0 when the query or scope changes.
    */
   private int searchScroll;
   /**
    * Same as searchScroll, for the right-hand list of assigned ids.
    */
   private int selectedScroll;
   /**
    * Id of the target being edited. While it is non-null, rebuildWidgets builds the editor instead
    * of the two lists; Save, Clear and Back set it back to null.
    */
   private String editingId;
   /**
    * Working settings for scopes 0 and 1, written directly by the editor widgets; it stays null in
    * the OBJ scope.
    */
   private PbrMetallicManager.BlockPbrSettings blockSettings;
   /**
    * Working settings for scope 2, the OBJ counterpart of blockSettings; beginEdit sets one of the
    * two and nulls the other.
    */
   private ObjPatternManager.Settings objSettings;
   /**
    * One framed group of editor rows, drawn by render. y is the scrolled screen position of its
    * header; height is filled in later by closeSection, once the next header or the end of the
    * grid is known.
    */
   private static final class Section {
      final int y;
      final String label;
      int height;
      Section(int y, String label) {
         this.y = y;
         this.label = label;
      }
   }
   /**
    * Sections of the current editor layout; cleared on every rebuild, refilled by section(), then
    * read each frame by render.
    */
   private final java.util.List<Section> sections = new java.util.ArrayList<>();
   /**
    * Section whose bottom edge is not known yet; closeSection finishes it and sets this back to
    * null.
    */
   private Section openSection;
   /**
    * Turned off when the editor viewport is shorter than 110 pixels, so headers take 4 pixels
    * instead of 13 and no frames are drawn.
    */
   private boolean showSections = true;
   /**
    * Pixels the editor grid is scrolled up. It is clamped to its range by mouseScrolled and
    * buildEditor, and reset by Back and Reset.
    */
   private int editorScroll;
   /**
    * Screen-space top of the editor viewport; inView and render compare row and frame positions
    * against it and editorViewBottom.
    */
   private int editorViewTop;
   /**
    * Starts at Integer.MAX_VALUE until the first editor build sets a real bottom.
    */
   private int editorViewBottom = Integer.MAX_VALUE;
   /**
    * Total height of the editor grid, independent of scroll, used to work out the largest scroll
    * offset.
    */
   private int editorContentHeight;
   /**
    * Problem message from computeWarning, refreshed on each editor build; when non-empty, render
    * shows it instead of the Active summary.
    */
   private String editorWarning = "";
   /**
    * Colour picker state: colorPickerSet being non-null means the picker panel is open, and the
    * getter and setter belong to the swatch that opened it.
    */
   private java.util.function.IntSupplier colorPickerGet;
   private java.util.function.IntConsumer colorPickerSet;
   private String colorPickerLabel = "";

   /**
    * Remembers which colour field the picker edits and rebuilds, so the buildColorPicker call in
    * the editor branch of rebuildWidgets adds the panel.
    */
   private void openColorPicker(String label, java.util.function.IntSupplier get, java.util.function.IntConsumer set) {
      this.colorPickerLabel = label;
      this.colorPickerGet = get;
      this.colorPickerSet = set;
      this.rebuildWidgets();
   }

   /**
    * Drops the picker state and rebuilds without the panel; a chosen value has already been
    * written by the field's setter.
    */
   private void closeColorPicker() {
      this.colorPickerGet = null;
      this.colorPickerSet = null;
      this.colorPickerLabel = "";
      this.rebuildWidgets();
   }

   /**
    * Adds the picker panel when it is open and reports whether it did. The panel is 104 pixels
    * wide and 12 from the right edge, so on a 400-pixel screen px is 400 - 104 - 12 = 284. It
    * holds a disabled heading, one swatch per entry of COLOR_NAMES stacked 20 pixels apart, and a
    * Close button.
    */
   private boolean buildColorPicker() {
      if (this.colorPickerSet == null) return false;
      int panelW = 104, px = this.width - panelW - 12, py = 34;
      VrrwButton heading = this.addRenderableWidget(new VrrwButton(px, py, panelW, 16,
         Component.literal(this.colorPickerLabel), b -> {}, 0xFF6FE7FF));
      // Disabled so the heading works as a label and ignores clicks.
      heading.active = false;
      py += 19;
      for (int i = 0; i < PbrMetallicManager.COLOR_NAMES.length; i++) {
         // Copy of the loop variable for the lambdas; each swatch's getter returns its own index,
         // so it shows and names that palette entry.
         int index = i;
         ColorSwatchButton swatch = new ColorSwatchButton(px, py, panelW, PbrMetallicManager.COLOR_NAMES[i],
            () -> index, v -> {});
         // Pressing a swatch stores its index through the edited field's setter and closes the
         // picker. The swatch's own setter argument is a no-op because ColorSwatchButton routes
         // presses to onOpen.
         swatch.onOpen = () -> {
            this.colorPickerSet.accept(index);
            this.closeColorPicker();
         };
         this.addRenderableWidget(swatch);
         py += 20;
      }
      this.addRenderableWidget(new VrrwButton(px, py + 2, panelW, 18, Component.literal("Close"),
         b -> this.closeColorPicker(), 0xFF6FE7FF));
      return true;
   }

   /**
    * parent is the screen reopened by Done and by onClose.
    */
   public PatternMaterialScreen(Screen parent) {
      super(Component.literal("VRRW Pattern Targets"));
      this.parent = parent;
   }

   /**
    * Runs when the screen opens and again on resize. Loading the OBJ pattern settings and
    * reloading the model index first lets availableIds and selectedIds read current data for the
    * OBJ scope.
    */
   protected void init() {
      ObjPatternManager.ensureLoaded();
      ObjModelIndex.reload();
      this.rebuildWidgets();
   }

   /**
    * Recreates every widget from the screen's fields. It is the layout entry point for both modes
    * and is called after nearly every change, so labels, enabled states and list contents match
    * the current values.
    */
   protected void rebuildWidgets() {
      this.clearWidgets();
      this.sections.clear();
      int left = 16;
      int top = 36;
      // Usable width is never below 260 pixels, even on narrower windows.
      int width = Math.max(260, this.width - 32);
      // Editor mode builds the grid, then the optional colour picker after it, then Done. Done
      // returns to the parent screen without saving the working settings.
      if (this.editingId != null) {
         this.buildEditor(left, top, width);
         this.buildColorPicker();
         this.addRenderableWidget(new VrrwButton(this.width / 2 - 70, this.height - 28, 140, 20,
            Component.literal("Done"), b -> this.minecraft.setScreen(this.parent), 0xFF6FE7FF));
         return;
      }
      // In list mode the picker cannot be open, so its setter is dropped here without another
      // rebuild.
      this.colorPickerSet = null;
      // Two columns with a 16-pixel gap. For a 400-pixel screen, width is 368, column is (368 -
      // 16) / 2 = 176, and the right list starts at x 16 + 176 + 16 = 208.
      int column = Math.max(118, (width - 16) / 2);
      int right = left + column + 16;
      int pageSize = this.pageSize();
      // Changing scope switches both lists to a different kind of id, so the query, both scroll
      // offsets and any working settings are cleared first.
      this.addRenderableWidget(new VrrwButton(left, top, Math.min(190, column), 20,
         Component.literal(this.scopeName()), b -> {
            this.scope = (this.scope + 1) % 3;
            this.query = "";
            this.searchScroll = 0;
            this.selectedScroll = 0;
            this.blockSettings = null;
            this.objSettings = null;
            this.rebuildWidgets();
         }, 0xFF6FE7FF));
      this.search = new EditBox(this.font, left, top + 27, column, 20, Component.literal("Search"));
      this.search.setValue(this.query);
      this.search.setHint(Component.literal("Search block/model id..."));
      // Every keystroke stores the text, returns to the first page and rebuilds; the rebuild
      // creates a new EditBox, so focus is handed back to it.
      this.search.setResponder(value -> {
         this.query = value;
         this.searchScroll = 0;
         this.rebuildWidgetsKeepingFocus();
      });
      this.addRenderableWidget(this.search);
      java.util.List<String> available = this.availableIds();
      int listY = top + 52;
      // Shows up to pageSize ids starting at searchScroll, each row 22 pixels below the last.
      // Clicking a row opens it in the editor whether or not it is assigned yet.
      for (int i = 0; i < pageSize && this.searchScroll + i < available.size(); i++) {
         String id = available.get(this.searchScroll + i);
         this.addRenderableWidget(new VrrwButton(left, listY + i * 22, column, 20,
            Component.literal(shortId(id)), b -> this.beginEdit(id), 0xFF6FE7FF));
      }
      // The pager sits just below a full page of rows even when fewer rows are shown, so its
      // position does not jump between pages.
      this.addPager(left, listY + pageSize * 22 + 3, column, available.size(), true, pageSize);
      VrrwButton selectedHeading = this.addRenderableWidget(new VrrwButton(right, top, column, 20,
         Component.literal("Assigned " + this.scopeName()), b -> {}, 0xFF6FE7FF));
      selectedHeading.active = false;
      java.util.List<String> selected = this.selectedIds();
      for (int i = 0; i < pageSize && this.selectedScroll + i < selected.size(); i++) {
         String id = selected.get(this.selectedScroll + i);
         // Only the lookup matching the scope is made, to decide whether the assigned entry gets
         // an "(off)" suffix; a missing settings object counts as on.
         PbrMetallicManager.BlockPbrSettings st = this.scope == 2 ? null : PbrMetallicManager.getSettings(id);
         ObjPatternManager.Settings obj = this.scope == 2 ? ObjPatternManager.get(ResourceLocation.tryParse(id)) : null;
         boolean off = this.scope == 2 ? obj != null && !obj.enabled : st != null && !st.patternEnabled;
         String label = off ? shortId(id) + " (off)" : shortId(id);
         this.addRenderableWidget(new VrrwButton(right, listY + i * 22, column, 20,
            Component.literal(label), b -> this.beginEdit(id), 0xFF6FE7FF));
      }
      this.addPager(right, listY + pageSize * 22 + 3, column, selected.size(), false, pageSize);
      this.addRenderableWidget(new VrrwButton(this.width / 2 - 70, this.height - 28, 140, 20,
         Component.literal("Done"), b -> this.minecraft.setScreen(this.parent), 0xFF6FE7FF));
   }

   /**
    * Rows of 22 pixels that fit between 88 pixels of header and 58 of footer, kept between 2 and
    * 8. For a 240-pixel tall window that is (240 - 146) / 22 = 4 rows.
    */
   private int pageSize() {
      int rows = (this.height - 88 - 58) / 22;
      return Math.max(2, Math.min(8, rows));
   }

   /**
    * Used by the search responder: after the rebuild the old EditBox is gone, so focus is set on
    * the new one and typing can continue.
    */
   private void rebuildWidgetsKeepingFocus() {
      this.rebuildWidgets();
      if (this.search != null) this.setFocused(this.search);
   }

   /**
    * Adds the page buttons for one list, picking the scroll field by source. "<" appears only when
    * the list is past its start, and ">" only when rows remain after this page. With 10 ids,
    * pageSize 4 and offset 8, 8 + 4 < 10 is false, so only "<" is shown.
    */
   private void addPager(int x, int y, int width, int size, boolean source, int pageSize) {
      int offset = source ? this.searchScroll : this.selectedScroll;
      if (offset > 0) this.addRenderableWidget(new VrrwButton(x, y, width / 2 - 2, 18, Component.literal("<"), b -> {
         // Stepping back is clamped at 0; stepping forward needs no clamp because ">" only exists
         // while more rows remain.
         if (source) this.searchScroll = Math.max(0, this.searchScroll - pageSize);
         else this.selectedScroll = Math.max(0, this.selectedScroll - pageSize);
         this.rebuildWidgets();
      }, 0xFF6FE7FF));
      if (offset + pageSize < size) this.addRenderableWidget(new VrrwButton(x + width / 2 + 2, y, width / 2 - 2, 18, Component.literal(">"), b -> {
         if (source) this.searchScroll += pageSize;
         else this.selectedScroll += pageSize;
         this.rebuildWidgets();
      }, 0xFF6FE7FF));
   }

   /**
    * Opens the editor for an id. OBJ ids that do not parse, or that have no stored settings, start
    * from a default Settings object.
    */
   private void beginEdit(String id) {
      this.editingId = id;
      if (this.scope == 2) {
         ResourceLocation model = ResourceLocation.tryParse(id);
         this.objSettings = model == null ? new ObjPatternManager.Settings() : ObjPatternManager.getCopy(model);
         if (this.objSettings == null) this.objSettings = new ObjPatternManager.Settings();
         this.blockSettings = null;
      } else {
         // A block with no stored settings starts enabled on slot 1. Its depthGeometryMode is set
         // from the scope (1 for complex JSON blocks, 0 otherwise), which is the field selectedIds
         // filters on, so a saved block shows up in the list it was opened from. Existing settings
         // keep their mode.
         this.blockSettings = PbrMetallicManager.getSettings(id);
         boolean fresh = this.blockSettings == null;
         if (fresh) {
            this.blockSettings = new PbrMetallicManager.BlockPbrSettings();
            this.blockSettings.patternEnabled = true;
            this.blockSettings.patternSlot = 1;
         }
         if (fresh) this.blockSettings.depthGeometryMode = this.scope == 1 ? 1 : 0;
         this.objSettings = null;
      }
      this.rebuildWidgets();
   }

   /**
    * Builds the editor grid with a running y that starts at the viewport top minus editorScroll
    * and grows 22 per row, four cells per row. Row builders skip rows outside the viewport and
    * return null, which enable tolerates. For a 368-pixel width, each cell is (368 - 18) / 4 = 87
    * pixels wide, and cells are 93 apart.
    */
   private void buildEditor(int x, int y, int width) {
      this.sections.clear();
      // A section left open by an earlier build must not receive a bottom from this one.
      this.openSection = null;
      int gap = 6;
      int small = Math.max(72, (width - gap * 3) / 4);
      int col = small + gap;
      int pitch = 22;
      VrrwButton title = this.addRenderableWidget(new VrrwButton(x, y, width, 18,
         Component.literal("Editing: " + shortId(this.editingId)), b -> {}, 0xFF6FE7FF));
      // Disabled so the title only labels the target.
      title.active = false;
      this.editorViewTop = y + 24;
      this.editorViewBottom = this.height - 96;
      // Section frames and the larger header gaps are used only when the viewport is at least 110
      // pixels tall.
      this.showSections = this.editorViewBottom - this.editorViewTop >= 110;
      y = this.editorViewTop - this.editorScroll;
      // The OBJ and block branches build the same sections with the same ranges. They differ in
      // field names and in the MASK + GLOW rows, where blocks also get Height Contrast and Height
      // Bias.
      if (this.scope == 2) {
         ObjPatternManager.Settings s = this.objSettings;
         y = this.section(y, "TARGET");
         this.addToggle(x, y, small, "Enabled", s.enabled, v -> s.enabled = v); y += pitch;
         // With slot 0 (None), the texture controls are still built but greyed out; the fade
         // sliders stay active either way.
         boolean textureOn = s.slot > 0;
         y = this.section(y, "TEXTURE");
         this.addSlotCycle(x, y, small, () -> s.slot, v -> s.slot = v);
         this.enable(this.addToggleWidget(x + col, y, small, "Overlay", s.overlay, v -> s.overlay = v), textureOn);
         this.enable(this.addToggleWidget(x + col * 2, y, small, "Invert", s.invert, v -> s.invert = v), textureOn);
         this.enable(this.addFloatSlider(x + col * 3, y, small, "Amount", () -> s.amount, v -> s.amount = (float)v, 0.0, 2.0), textureOn); y += pitch;
         this.enable(this.addFloatSlider(x, y, small, "Scale x", () -> s.scale, v -> s.scale = (float)v, 0.1, 8.0), textureOn);
         this.enable(this.addFloatSlider(x + col, y, small, "Contrast", () -> s.contrast, v -> s.contrast = (float)v, 0.25, 4.0), textureOn);
         this.addFloatSlider(x + col * 2, y, small, "Fade Start", () -> s.fadeStart, v -> s.fadeStart = (float)v, 0.0, 64.0);
         this.addFloatSlider(x + col * 3, y, small, "Fade End", () -> s.fadeEnd, v -> s.fadeEnd = (float)v, 1.0, 128.0); y += pitch;
         boolean targetOn = s.albedoTargetEnabled;
         y = this.section(y, "ALBEDO SELECTION");
         this.addToggle(x, y, small, "Select RGB", targetOn, v -> s.albedoTargetEnabled = v);
         this.enable(this.addToggleWidget(x + col, y, small, "Invert", s.albedoTargetInvert, v -> s.albedoTargetInvert = v), targetOn);
         this.enable(this.addToggleWidget(x + col * 2, y, small, "Affects Field", s.albedoAffectsField, v -> s.albedoAffectsField = v), targetOn);
         this.enable(this.addFloatSlider(x + col * 3, y, small, "Range", () -> s.albedoTargetRange, v -> s.albedoTargetRange = (float)v, 0.0, 1.0), targetOn); y += pitch;
         // The three sliders share one packed colour; the shift selects the red (16), green (8) or
         // blue (0) byte.
         this.enable(this.addRgbSlider(x, y, small, "R", () -> s.albedoTargetColor, v -> s.albedoTargetColor = v, 16), targetOn);
         this.enable(this.addRgbSlider(x + col, y, small, "G", () -> s.albedoTargetColor, v -> s.albedoTargetColor = v, 8), targetOn);
         this.enable(this.addRgbSlider(x + col * 2, y, small, "B", () -> s.albedoTargetColor, v -> s.albedoTargetColor = v, 0), targetOn); y += pitch;
         boolean pulseOn = s.pulseEnabled;
         y = this.section(y, "CHEAP HEIGHT PULSE");
         this.addToggle(x, y, small, "Pulse", pulseOn, v -> s.pulseEnabled = v);
         this.enable(this.addFloatSlider(x + col, y, small, "Min", () -> s.pulseMin, v -> s.pulseMin = (float)v, 0.0, 0.12), pulseOn);
         this.enable(this.addFloatSlider(x + col * 2, y, small, "Max", () -> s.pulseMax, v -> s.pulseMax = (float)v, 0.0, 0.12), pulseOn);
         this.enable(this.addFloatSlider(x + col * 3, y, small, "Speed", () -> s.pulseSpeed, v -> s.pulseSpeed = (float)v, 0.0, 4.0), pulseOn); y += pitch;
         // fieldMode is a bit set: bit 0 is waves and bit 1 is blobs. Each toggle rebuilds the
         // value from its own new state and the other's state captured at build time, which is
         // current because every toggle click rebuilds.
         boolean waves = (s.fieldMode & 1) != 0, blobs = (s.fieldMode & 2) != 0, fieldOn = s.fieldMode > 0;
         y = this.section(y, "MOTION");
         this.addToggle(x, y, small, "Waves", waves, v -> s.fieldMode = fieldBits(v, blobs));
         this.addToggle(x + col, y, small, "Blobs", blobs, v -> s.fieldMode = fieldBits(waves, v));
         this.enable(this.addFloatSlider(x + col * 2, y, small, "Field Scale", () -> s.fieldScale, v -> s.fieldScale = (float)v, 0.01, 16.0), fieldOn);
         this.enable(this.addFloatSlider(x + col * 3, y, small, "Field Speed", () -> s.fieldSpeed, v -> s.fieldSpeed = (float)v, 0.0, 4.0), fieldOn); y += pitch;
         // fieldSource 0 is pattern, 1 is heightmap, 2 is both. Source 2 shows both toggles on,
         // and turning Use Pattern off gives sourceBits(false, true) = 1. Turning both off gives
         // 0, so Use Pattern then reads ON again.
         boolean srcPattern = s.fieldSource != 1, srcHeight = s.fieldSource >= 1;
         this.enable(this.addToggleWidget(x, y, small, "Use Pattern", srcPattern, v -> s.fieldSource = sourceBits(v, srcHeight)), fieldOn);
         this.enable(this.addToggleWidget(x + col, y, small, "Use Heightmap", srcHeight, v -> s.fieldSource = sourceBits(srcPattern, v)), fieldOn);
         this.enable(this.addFloatSlider(x + col * 2, y, small, "Height Mix", () -> s.fieldMix, v -> s.fieldMix = (float)v, 0.0, 1.0), fieldOn); y += pitch;
         y = this.section(y, "MASK + GLOW");
         this.addFloatSlider(x, y, small, "Mask Low", () -> s.maskLow, v -> s.maskLow = (float)v, 0.0, 1.0);
         this.addFloatSlider(x + col, y, small, "Mask High", () -> s.maskHigh, v -> s.maskHigh = (float)v, 0.0, 1.0);
         this.addFloatSlider(x + col * 2, y, small, "Glow", () -> s.colorAmount, v -> s.colorAmount = (float)v, 0.0, 1.0);
         this.addFloatSlider(x + col * 3, y, small, "Metallic", () -> s.metallicAmount, v -> s.metallicAmount = (float)v, 0.0, 2.0); y += pitch;
         // Glow colours are palette indexes edited through the colour picker, not packed RGB
         // values.
         this.addColorSwatch(x, y, small, "Glow Low", () -> s.colorLow, v -> s.colorLow = v);
         this.addColorSwatch(x + col, y, small, "Glow High", () -> s.colorHigh, v -> s.colorHigh = v);
         this.addToggle(x + col * 2, y, small, "Metallic Flow", s.metallicFlow, v -> s.metallicFlow = v);
         this.addToggle(x + col * 3, y, small, "Shine", s.shine, v -> s.shine = v);
      } else {
         // Block branch, with the same structure as the OBJ branch, using the pattern-prefixed
         // fields of BlockPbrSettings.
         PbrMetallicManager.BlockPbrSettings s = this.blockSettings;
         y = this.section(y, "TARGET");
         this.addToggle(x, y, small, "Enabled", s.patternEnabled, v -> s.patternEnabled = v); y += pitch;
         boolean textureOn = s.patternSlot > 0;
         y = this.section(y, "TEXTURE");
         this.addSlotCycle(x, y, small, () -> s.patternSlot, v -> s.patternSlot = v);
         this.enable(this.addToggleWidget(x + col, y, small, "Overlay", s.patternOverlay, v -> s.patternOverlay = v), textureOn);
         this.enable(this.addToggleWidget(x + col * 2, y, small, "Invert", s.patternInvert, v -> s.patternInvert = v), textureOn);
         this.enable(this.addFloatSlider(x + col * 3, y, small, "Amount", () -> s.patternPbrMix, v -> s.patternPbrMix = (float)v, 0.0, 2.0), textureOn); y += pitch;
         this.enable(this.addFloatSlider(x, y, small, "Scale x", () -> s.patternScale, v -> s.patternScale = (float)v, 0.1, 8.0), textureOn);
         this.enable(this.addFloatSlider(x + col, y, small, "Contrast", () -> s.patternContrast, v -> s.patternContrast = (float)v, 0.25, 4.0), textureOn);
         this.addFloatSlider(x + col * 2, y, small, "Fade Start", () -> s.patternFadeStart, v -> s.patternFadeStart = (float)v, 0.0, 64.0);
         this.addFloatSlider(x + col * 3, y, small, "Fade End", () -> s.patternFadeEnd, v -> s.patternFadeEnd = (float)v, 1.0, 128.0); y += pitch;
         boolean targetOn = s.patternAlbedoTargetEnabled;
         y = this.section(y, "ALBEDO SELECTION");
         this.addToggle(x, y, small, "Select RGB", targetOn, v -> s.patternAlbedoTargetEnabled = v);
         this.enable(this.addToggleWidget(x + col, y, small, "Invert", s.patternAlbedoTargetInvert, v -> s.patternAlbedoTargetInvert = v), targetOn);
         this.enable(this.addToggleWidget(x + col * 2, y, small, "Affects Field", s.patternAlbedoAffectsField, v -> s.patternAlbedoAffectsField = v), targetOn);
         this.enable(this.addFloatSlider(x + col * 3, y, small, "Range", () -> s.patternAlbedoTargetRange, v -> s.patternAlbedoTargetRange = (float)v, 0.0, 1.0), targetOn); y += pitch;
         this.enable(this.addRgbSlider(x, y, small, "R", () -> s.patternAlbedoTargetColor, v -> s.patternAlbedoTargetColor = v, 16), targetOn);
         this.enable(this.addRgbSlider(x + col, y, small, "G", () -> s.patternAlbedoTargetColor, v -> s.patternAlbedoTargetColor = v, 8), targetOn);
         this.enable(this.addRgbSlider(x + col * 2, y, small, "B", () -> s.patternAlbedoTargetColor, v -> s.patternAlbedoTargetColor = v, 0), targetOn); y += pitch;
         boolean pulseOn = s.patternPulseEnabled;
         y = this.section(y, "CHEAP HEIGHT PULSE");
         this.addToggle(x, y, small, "Pulse", pulseOn, v -> s.patternPulseEnabled = v);
         this.enable(this.addFloatSlider(x + col, y, small, "Min", () -> s.patternPulseMin, v -> s.patternPulseMin = (float)v, 0.0, 0.12), pulseOn);
         this.enable(this.addFloatSlider(x + col * 2, y, small, "Max", () -> s.patternPulseMax, v -> s.patternPulseMax = (float)v, 0.0, 0.12), pulseOn);
         this.enable(this.addFloatSlider(x + col * 3, y, small, "Speed", () -> s.patternPulseSpeed, v -> s.patternPulseSpeed = (float)v, 0.0, 4.0), pulseOn); y += pitch;
         boolean waves = (s.patternFieldMode & 1) != 0, blobs = (s.patternFieldMode & 2) != 0, fieldOn = s.patternFieldMode > 0;
         y = this.section(y, "MOTION");
         this.addToggle(x, y, small, "Waves", waves, v -> s.patternFieldMode = fieldBits(v, blobs));
         this.addToggle(x + col, y, small, "Blobs", blobs, v -> s.patternFieldMode = fieldBits(waves, v));
         this.enable(this.addFloatSlider(x + col * 2, y, small, "Field Scale", () -> s.patternFieldScale, v -> s.patternFieldScale = (float)v, 0.01, 16.0), fieldOn);
         this.enable(this.addFloatSlider(x + col * 3, y, small, "Field Speed", () -> s.patternFieldSpeed, v -> s.patternFieldSpeed = (float)v, 0.0, 4.0), fieldOn); y += pitch;
         boolean srcPattern = s.patternFieldSource != 1, srcHeight = s.patternFieldSource >= 1;
         this.enable(this.addToggleWidget(x, y, small, "Use Pattern", srcPattern, v -> s.patternFieldSource = sourceBits(v, srcHeight)), fieldOn);
         this.enable(this.addToggleWidget(x + col, y, small, "Use Heightmap", srcHeight, v -> s.patternFieldSource = sourceBits(srcPattern, v)), fieldOn);
         this.enable(this.addFloatSlider(x + col * 2, y, small, "Height Mix", () -> s.patternFieldMix, v -> s.patternFieldMix = (float)v, 0.0, 1.0), fieldOn); y += pitch;
         y = this.section(y, "MASK + GLOW");
         this.addFloatSlider(x, y, small, "Mask Low", () -> s.patternMaskLow, v -> s.patternMaskLow = (float)v, 0.0, 1.0);
         this.addFloatSlider(x + col, y, small, "Mask High", () -> s.patternMaskHigh, v -> s.patternMaskHigh = (float)v, 0.0, 1.0);
         // Height-shaping sliders that appear only in the block editor.
         this.addFloatSlider(x + col * 2, y, small, "Height Contrast", () -> s.patternHeightContrast, v -> s.patternHeightContrast = (float)v, 0.25, 4.0);
         this.addFloatSlider(x + col * 3, y, small, "Height Bias", () -> s.patternHeightBias, v -> s.patternHeightBias = (float)v, -0.5, 0.5); y += pitch;
         this.addFloatSlider(x, y, small, "Glow", () -> s.patternColorAmount, v -> s.patternColorAmount = (float)v, 0.0, 1.0);
         this.addColorSwatch(x + col, y, small, "Glow Low", () -> s.patternColorLow, v -> s.patternColorLow = v);
         this.addColorSwatch(x + col * 2, y, small, "Glow High", () -> s.patternColorHigh, v -> s.patternColorHigh = v);
         this.addFloatSlider(x + col * 3, y, small, "Metallic", () -> s.patternMetallicAmount, v -> s.patternMetallicAmount = (float)v, 0.0, 2.0); y += pitch;
         this.addToggle(x, y, small, "Metallic Flow", s.patternMetallicFlow, v -> s.patternMetallicFlow = v);
         this.addToggle(x + col, y, small, "Shine", s.patternShine, v -> s.patternShine = v);
      }
      // Finishes the last section a little below the final row.
      this.closeSection(y + pitch - 4);
      // Adds back the scroll offset that was subtracted from the start y, so the height does not
      // depend on scroll. If the grid starts at viewTop - 40 and the last row ends at viewTop +
      // 300, the content is 340 pixels tall.
      this.editorContentHeight = y + pitch - (this.editorViewTop - this.editorScroll);
      // Keeps the stored scroll within range after the content or viewport shrinks, for example on
      // resize. Widgets built in this pass already used the previous offset; the clamped value
      // applies from the next rebuild.
      int maxScroll = Math.max(0, this.editorContentHeight - (this.editorViewBottom - this.editorViewTop));
      this.editorScroll = Math.min(this.editorScroll, maxScroll);
      // Computed here, once per build, and cached for render.
      this.editorWarning = this.computeWarning();
      // Five action buttons sit on one row 54 pixels above the bottom, each at least 52 pixels
      // wide.
      int ay = this.height - 54;
      int actionW = Math.max(52, (width - gap * 4) / 5);
      this.addRenderableWidget(new VrrwButton(x, ay, actionW, 20, Component.literal("Save"), b -> this.saveCurrent(), 0xFF6FE7FF));
      this.addRenderableWidget(new VrrwButton(x + actionW + gap, ay, actionW, 20, Component.literal("Reset"), b -> this.resetCurrent(), 0xFF6FE7FF));
      this.addRenderableWidget(new VrrwButton(x + (actionW + gap) * 2, ay, actionW, 20, Component.literal("Clear"), b -> this.clearCurrent(), 0xFF6FE7FF));
      // Opens the texture chooser for the current slot, with this screen as the parent to return
      // to. It passes at least 1, so slot None opens on the first layer.
      VrrwButton textureButton = this.addRenderableWidget(new VrrwButton(x + (actionW + gap) * 3, ay, actionW, 20, Component.literal("Texture"), b -> {
         int slot = this.scope == 2 ? this.objSettings.slot : this.blockSettings.patternSlot;
         this.minecraft.setScreen(new PatternSelectScreen(this, Math.max(1, slot)));
      }, 0xFF6FE7FF));
      int textureSlot = this.scope == 2 ? this.objSettings.slot : this.blockSettings.patternSlot;
      // The chooser is offered only for slots 1 to 5; higher slots and None leave the button
      // disabled.
      textureButton.active = textureSlot >= 1 && textureSlot <= 5;
      // Back leaves the editor without saving; the working settings are dropped and the scroll is
      // reset for the next target.
      this.addRenderableWidget(new VrrwButton(x + (actionW + gap) * 4, ay, actionW, 20, Component.literal("Back"),
         b -> {
            this.editingId = null;
            this.blockSettings = null;
            this.objSettings = null;
            this.editorScroll = 0;
            this.rebuildWidgets();
         }, 0xFF6FE7FF));
   }

   /**
    * In the editor, the wheel scrolls the grid 16 pixels per notch and the event is always
    * consumed. From scroll 0, deltaY 1 gives 0 - 16, clamped to 0, so nothing changes and no
    * rebuild happens; deltaY -2 gives 32 if the content is tall enough.
    */
   @Override
   public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
      if (this.editingId != null) {
         int maxScroll = Math.max(0, this.editorContentHeight - (this.editorViewBottom - this.editorViewTop));
         int next = (int)Math.max(0, Math.min(maxScroll, this.editorScroll - deltaY * 16.0));
         if (next != this.editorScroll) {
            this.editorScroll = next;
            this.rebuildWidgets();
         }
         return true;
      }
      return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
   }

   /**
    * Commits the working settings. Each value is first clamped to the range its slider uses, and
    * the slot to 0..16, so stored values stay within the editor's ranges.
    */
   private void saveCurrent() {
      if (this.editingId == null) return;
      boolean needsAtlas;
      if (this.scope == 2) {
         this.objSettings.slot = Math.max(0, Math.min(16, this.objSettings.slot));
         this.objSettings.amount = Math.max(0.0F, Math.min(2.0F, this.objSettings.amount));
         this.objSettings.scale = Math.max(0.1F, Math.min(8.0F, this.objSettings.scale));
         this.objSettings.contrast = Math.max(0.25F, Math.min(4.0F, this.objSettings.contrast));
         this.objSettings.fadeStart = Math.max(0.0F, Math.min(64.0F, this.objSettings.fadeStart));
         // Fade End is kept at least 0.25 above Fade Start: with start 64 and end 10 it becomes
         // max(64.25, 10) = 64.25.
         this.objSettings.fadeEnd = Math.max(this.objSettings.fadeStart + 0.25F, Math.min(128.0F, this.objSettings.fadeEnd));
         // clampFinite also replaces NaN or infinite values with a fixed fallback; for example, a
         // NaN pulse speed becomes 0.5.
         this.objSettings.pulseMin = clampFinite(this.objSettings.pulseMin, 0.0F, 0.12F, 0.01F);
         this.objSettings.pulseMax = clampFinite(this.objSettings.pulseMax, 0.0F, 0.12F, 0.06F);
         this.objSettings.pulseSpeed = clampFinite(this.objSettings.pulseSpeed, 0.0F, 4.0F, 0.5F);
         // Keeps only the 24 RGB bits of the packed colour.
         this.objSettings.albedoTargetColor &= 0xFFFFFF;
         this.objSettings.albedoTargetRange = clampFinite(this.objSettings.albedoTargetRange, 0.0F, 1.0F, 0.08F);
         // Decided from the settings being saved; it controls the atlas texture reload at the end.
         needsAtlas = ObjPatternManager.needsAtlas(this.objSettings);
         ResourceLocation id = ResourceLocation.tryParse(this.editingId);
         // An id that does not parse as a resource location is not stored, but the editor still
         // closes.
         if (id != null) ObjPatternManager.put(id, this.objSettings);
      } else {
         this.blockSettings.patternSlot = Math.max(0, Math.min(16, this.blockSettings.patternSlot));
         this.blockSettings.patternPbrMix = Math.max(0.0F, Math.min(2.0F, this.blockSettings.patternPbrMix));
         this.blockSettings.patternScale = Math.max(0.1F, Math.min(8.0F, this.blockSettings.patternScale));
         this.blockSettings.patternContrast = Math.max(0.25F, Math.min(4.0F, this.blockSettings.patternContrast));
         this.blockSettings.patternFadeStart = Math.max(0.0F, Math.min(64.0F, this.blockSettings.patternFadeStart));
         this.blockSettings.patternFadeEnd = Math.max(this.blockSettings.patternFadeStart + 0.25F, Math.min(128.0F, this.blockSettings.patternFadeEnd));
         this.blockSettings.patternPulseMin = clampFinite(this.blockSettings.patternPulseMin, 0.0F, 0.12F, 0.01F);
         this.blockSettings.patternPulseMax = clampFinite(this.blockSettings.patternPulseMax, 0.0F, 0.12F, 0.06F);
         this.blockSettings.patternPulseSpeed = clampFinite(this.blockSettings.patternPulseSpeed, 0.0F, 4.0F, 0.5F);
         this.blockSettings.patternAlbedoTargetColor &= 0xFFFFFF;
         this.blockSettings.patternAlbedoTargetRange = clampFinite(this.blockSettings.patternAlbedoTargetRange, 0.0F, 1.0F, 0.08F);
         needsAtlas = this.blockSettings.patternEnabled && this.blockSettings.patternSlot > 0;
         // The marker revision is read before and after storing, and the marker section rebuild is
         // requested only when storing changed it.
         long markerBefore = PbrMetallicManager.getMarkerRevision();
         // Already assigned blocks are updated; others are added.
         if (PbrMetallicManager.isSelected(this.editingId)) {
            PbrMetallicManager.updateBlock(this.editingId, this.blockSettings);
         } else {
            PbrMetallicManager.addBlock(this.editingId, this.blockSettings);
         }
         if (PbrMetallicManager.getMarkerRevision() != markerBefore) PbrSolidShader.requestMarkerSectionRebuild();
      }
      // Reloads the pattern layer textures only when the saved target samples a slot, then returns
      // to the list.
      if (needsAtlas) PatternAtlasRuntime.reloadLayerTextures();
      this.editingId = null;
      this.blockSettings = null;
      this.objSettings = null;
      this.rebuildWidgets();
   }

   /**
    * Prepares a pattern layer for a slot. It clamps the slot to 1..16 and initialises the atlas
    * runtime. For slots 1 to 5, it gives an empty layer the first available texture, enables the
    * layer, and raises an intensity at or below 0.01 to 0.65. Slots above 5 only get the runtime
    * initialised.
    */
   private static void ensurePatternSlotConfigured(int requestedSlot) {
      int slot = Math.max(1, Math.min(16, requestedSlot));
      PatternAtlasRuntime.initialize();
      if (slot > 5) return;
      // Give an empty layer the first available texture.
      String selected = PatternAtlasRuntime.getLayerTextureName(slot - 1);
      if (selected == null || selected.isBlank() || "none".equals(selected)) {
         var available = PatternAtlasRuntime.getAvailablePatterns();
         if (!available.isEmpty()) setPatternTexture(slot, available.get(0));
      }
      // Enable the layer and raise a near-zero intensity to a visible default.
      switch (slot) {
         // Each case touches only the enabled and intensity keys of its own layer.
         case 1 -> { ClientConfig.set(ClientConfig.PATTERN_L1_ENABLED, true); if (ClientConfig.safeDouble(ClientConfig.PATTERN_L1_INTENSITY, 0.0) <= 0.01) ClientConfig.set(ClientConfig.PATTERN_L1_INTENSITY, 0.65D); }
         case 2 -> { ClientConfig.set(ClientConfig.PATTERN_L2_ENABLED, true); if (ClientConfig.safeDouble(ClientConfig.PATTERN_L2_INTENSITY, 0.0) <= 0.01) ClientConfig.set(ClientConfig.PATTERN_L2_INTENSITY, 0.65D); }
         case 3 -> { ClientConfig.set(ClientConfig.PATTERN_L3_ENABLED, true); if (ClientConfig.safeDouble(ClientConfig.PATTERN_L3_INTENSITY, 0.0) <= 0.01) ClientConfig.set(ClientConfig.PATTERN_L3_INTENSITY, 0.65D); }
         case 4 -> { ClientConfig.set(ClientConfig.PATTERN_L4_ENABLED, true); if (ClientConfig.safeDouble(ClientConfig.PATTERN_L4_INTENSITY, 0.0) <= 0.01) ClientConfig.set(ClientConfig.PATTERN_L4_INTENSITY, 0.65D); }
         case 5 -> { ClientConfig.set(ClientConfig.PATTERN_L5_ENABLED, true); if (ClientConfig.safeDouble(ClientConfig.PATTERN_L5_INTENSITY, 0.0) <= 0.01) ClientConfig.set(ClientConfig.PATTERN_L5_INTENSITY, 0.65D); }
         default -> {}
      }
   }

   /**
    * Maps slots 1 to 5 to that layer's texture key; any other slot writes nothing.
    */
   private static void setPatternTexture(int slot, String texture) {
      switch (slot) {
         case 1 -> ClientConfig.set(ClientConfig.PATTERN_L1_TEXTURE, texture);
         case 2 -> ClientConfig.set(ClientConfig.PATTERN_L2_TEXTURE, texture);
         case 3 -> ClientConfig.set(ClientConfig.PATTERN_L3_TEXTURE, texture);
         case 4 -> ClientConfig.set(ClientConfig.PATTERN_L4_TEXTURE, texture);
         case 5 -> ClientConfig.set(ClientConfig.PATTERN_L5_TEXTURE, texture);
         default -> {}
      }
   }

   /**
    * Fills the working settings with a visible profile; nothing is stored until Save. The slot and
    * Shine are left as they are, so the chosen texture survives a reset.
    */
   private void resetCurrent() {
      // Reset values to a visible Pattern profile rather than to disabled
      // zero-strength defaults.
      if (this.scope == 2 && this.objSettings != null) {
         // Fresh defaults supply the values that are taken unchanged; switches and strengths are
         // set explicitly instead.
         ObjPatternManager.Settings d = new ObjPatternManager.Settings();
         this.objSettings.enabled = true;
         this.objSettings.overlay = true;
         // Uses the default amount unless it is near zero, in which case 1.0.
         this.objSettings.amount = d.amount <= 0.01F ? 1.0F : d.amount;
         this.objSettings.scale = d.scale;
         this.objSettings.contrast = d.contrast;
         this.objSettings.fadeStart = 24.0F;
         this.objSettings.fadeEnd = 64.0F;
         this.objSettings.maskLow = d.maskLow;
         this.objSettings.maskHigh = d.maskHigh;
         this.objSettings.fieldSpeed = d.fieldSpeed;
         this.objSettings.fieldScale = d.fieldScale;
         this.objSettings.fieldMode = 0;
         this.objSettings.fieldSource = 0;
         this.objSettings.fieldMix = 0.0F;
         this.objSettings.colorAmount = 0.0F;
         this.objSettings.metallicAmount = 0.0F;
          this.objSettings.metallicFlow = false;
         this.objSettings.invert = false;
         this.objSettings.pulseEnabled = false;
         this.objSettings.pulseMin = d.pulseMin;
         this.objSettings.pulseMax = d.pulseMax;
         this.objSettings.pulseSpeed = d.pulseSpeed;
         this.objSettings.albedoTargetEnabled = false;
         this.objSettings.albedoTargetColor = d.albedoTargetColor;
         this.objSettings.albedoTargetRange = d.albedoTargetRange;
         this.objSettings.albedoTargetInvert = false;
         this.objSettings.albedoAffectsField = false;
      } else if (this.blockSettings != null) {
         // Same reset for block targets, except the amount is always 1.0.
         PbrMetallicManager.BlockPbrSettings d = new PbrMetallicManager.BlockPbrSettings();
          this.blockSettings.patternEnabled = true;
          this.blockSettings.patternOverlay = true;
          this.blockSettings.patternPbrMix = 1.0F;
         this.blockSettings.patternScale = d.patternScale;
         this.blockSettings.patternContrast = d.patternContrast;
         this.blockSettings.patternFadeStart = 24.0F;
         this.blockSettings.patternFadeEnd = 64.0F;
         this.blockSettings.patternMaskLow = d.patternMaskLow;
         this.blockSettings.patternMaskHigh = d.patternMaskHigh;
         this.blockSettings.patternFieldSpeed = d.patternFieldSpeed;
         this.blockSettings.patternFieldScale = d.patternFieldScale;
         this.blockSettings.patternFieldMode = 0;
          this.blockSettings.patternFieldSource = 0;
          this.blockSettings.patternFieldMix = 0.0F;
          this.blockSettings.patternColorAmount = 0.0F;
          this.blockSettings.patternMetallicAmount = 0.0F;
          this.blockSettings.patternMetallicFlow = false;
         this.blockSettings.patternInvert = false;
         this.blockSettings.patternPulseEnabled = false;
         this.blockSettings.patternPulseMin = d.patternPulseMin;
         this.blockSettings.patternPulseMax = d.patternPulseMax;
         this.blockSettings.patternPulseSpeed = d.patternPulseSpeed;
         this.blockSettings.patternAlbedoTargetEnabled = false;
         this.blockSettings.patternAlbedoTargetColor = d.patternAlbedoTargetColor;
         this.blockSettings.patternAlbedoTargetRange = d.patternAlbedoTargetRange;
         this.blockSettings.patternAlbedoTargetInvert = false;
         this.blockSettings.patternAlbedoAffectsField = false;
      }
      // Scrolls back to the top so the reset form starts from its first section.
      this.editorScroll = 0;
      this.rebuildWidgets();
   }

   // A plain-language diagnosis of configurations that make the effect do
   // nothing even though the toggles look sensible.
   private String computeWarning() {
      // Gathers the fields the checks need from whichever working settings is active; with neither
      // set, there is nothing to diagnose.
      boolean on; float amount; float fadeEnd; float maskLow; float maskHigh;
      int slot; boolean pulse; float pulseMax; int fieldMode; boolean target; boolean targetAffectsField;
      if (this.scope == 2 && this.objSettings != null) {
         on = this.objSettings.enabled;
         amount = this.objSettings.amount;
         fadeEnd = this.objSettings.fadeEnd;
         maskLow = this.objSettings.maskLow;
         maskHigh = this.objSettings.maskHigh;
         slot = this.objSettings.slot;
         pulse = this.objSettings.pulseEnabled;
         pulseMax = Math.max(this.objSettings.pulseMin, this.objSettings.pulseMax);
         fieldMode = this.objSettings.fieldMode;
         target = this.objSettings.albedoTargetEnabled;
         targetAffectsField = this.objSettings.albedoAffectsField;
      } else if (this.blockSettings != null) {
         on = this.blockSettings.patternEnabled;
         amount = this.blockSettings.patternPbrMix;
         fadeEnd = this.blockSettings.patternFadeEnd;
         maskLow = this.blockSettings.patternMaskLow;
         maskHigh = this.blockSettings.patternMaskHigh;
         slot = this.blockSettings.patternSlot;
         pulse = this.blockSettings.patternPulseEnabled;
         pulseMax = Math.max(this.blockSettings.patternPulseMin, this.blockSettings.patternPulseMax);
         fieldMode = this.blockSettings.patternFieldMode;
         target = this.blockSettings.patternAlbedoTargetEnabled;
         targetAffectsField = this.blockSettings.patternAlbedoAffectsField;
      } else return "";
      // Checks run in priority order and the first match is returned. A disabled target hides
      // every other message, and the global master switch is reported only after all per-target
      // problems.
      if (!on) return "Enabled is OFF - nothing is drawn for this target.";
      // Each kind of output counts only when it can change a pixel: a slot with amount above
      // 0.001, a pulse whose larger end exceeds 0.00001, or any positive field mode. The pulse
      // uses the larger of min and max, so swapped ends still count.
      boolean textureWork = slot > 0 && amount > 0.001F;
      boolean pulseWork = pulse && pulseMax > 0.00001F;
      boolean fieldWork = fieldMode > 0;
      if (!textureWork && !pulseWork && !fieldWork)
         return "No output enabled - choose a Slot, Pulse, Waves or Blobs.";
      if (slot > 0 && amount <= 0.001F && !pulseWork && !fieldWork)
         return "Texture Amount is 0 - enable Pulse/Field or raise Amount.";
      // Fade End 6 gives "Fade End 6.00 - the effect stops within 6.00 blocks of the camera."
      if (fadeEnd < 8.0F)
         return "Fade End " + format(fadeEnd) + " - the effect stops within " + format(fadeEnd) + " blocks of the camera.";
      // Checked only while a field mode is on. Mask Low 0.50 and Mask High 0.51 differ by 0.01,
      // below 0.02, so they warn.
      if (fieldWork && Math.abs(maskHigh - maskLow) < 0.02F)
         return "Mask Low and Mask High are almost equal - the mask passes nothing.";
      // The RGB selection has a consumer when the pulse works, or when Affects Field is on and a
      // field mode is active; with neither, this message is shown.
      if (target && !pulseWork && (!targetAffectsField || !fieldWork))
         return "RGB selection has no consumer - enable Pulse or Affects Field.";
      // The global switch is read with false as its fallback.
      if (!ClientConfig.safe(ClientConfig.ENABLE_PATTERN_EFFECTS, false))
         return "Pattern profiles are switched off by the global Pattern master.";
      return "";
   }

   /**
    * Builds the Active summary line: the slot, then each switched-on feature followed by two
    * spaces, the mask source, and Glow, Metallic and Relief once their strengths pass small
    * thresholds. For slot 2 with overlay, waves and source 1, the line starts "Active: Slot 2
    * Overlay  Waves  Mask=Heightmap".
    */
   private String describeActive() {
      StringBuilder b = new StringBuilder("Active: ");
      int before = b.length();
      boolean overlay; int mode; int source; float glow; float metal; boolean flow;
      float relief; int slot; boolean pulse; boolean target;
      if (this.scope == 2 && this.objSettings != null) {
         overlay = this.objSettings.overlay; mode = this.objSettings.fieldMode;
         source = this.objSettings.fieldSource; glow = this.objSettings.colorAmount;
         metal = this.objSettings.metallicAmount; flow = this.objSettings.metallicFlow;
         relief = this.objSettings.fieldMix; slot = this.objSettings.slot;
         pulse = this.objSettings.pulseEnabled; target = this.objSettings.albedoTargetEnabled;
      } else if (this.blockSettings != null) {
         overlay = this.blockSettings.patternOverlay; mode = this.blockSettings.patternFieldMode;
         source = this.blockSettings.patternFieldSource; glow = this.blockSettings.patternColorAmount;
         metal = this.blockSettings.patternMetallicAmount; flow = this.blockSettings.patternMetallicFlow;
         relief = this.blockSettings.patternFieldMix; slot = this.blockSettings.patternSlot;
         pulse = this.blockSettings.patternPulseEnabled; target = this.blockSettings.patternAlbedoTargetEnabled;
      } else return "";
      b.append(slot > 0 ? "Slot " + slot + "  " : "Slot None  ");
      // Overlay is listed only when a slot is set.
      if (overlay && slot > 0) b.append("Overlay  ");
      if (pulse) b.append("Pulse  ");
      if (target) b.append("RGB select  ");
      if ((mode & 1) != 0) b.append("Waves  ");
      if ((mode & 2) != 0) b.append("Blobs  ");
      // Same encoding as sourceBits: 1 is heightmap, 2 is both, any other value is pattern.
      b.append(source == 1 ? "Mask=Heightmap  " : source == 2 ? "Mask=Both  " : "Mask=Pattern  ");
      if (glow > 0.001F) b.append("Glow  ");
      if (metal > 0.01F) b.append(flow ? "Metallic+Flow  " : "Metallic  ");
      if (relief > 0.001F) b.append("Relief  ");
      return b.length() == before ? "Nothing switched on - Overlay or Glow makes it visible." : b.toString();
   }

   /**
    * Lists the shader work the current settings imply. With slot 3, pulse on, no field mode and
    * RGB selection on, it returns "Cost: 1 atlas sample + cheap pulse ALU + RGB gate; max 1
    * displaced albedo sample".
    */
   private String describeCost() {
      int slot; boolean pulse; boolean target; boolean affectsField; int field;
      if (this.scope == 2 && this.objSettings != null) { slot = this.objSettings.slot; pulse = this.objSettings.pulseEnabled; target = this.objSettings.albedoTargetEnabled; affectsField = this.objSettings.albedoAffectsField; field = this.objSettings.fieldMode; }
      else if (this.blockSettings != null) { slot = this.blockSettings.patternSlot; pulse = this.blockSettings.patternPulseEnabled; target = this.blockSettings.patternAlbedoTargetEnabled; affectsField = this.blockSettings.patternAlbedoAffectsField; field = this.blockSettings.patternFieldMode; }
      else return "";
      java.util.List<String> cost = new java.util.ArrayList<>();
      if (slot > 0) cost.add("1 atlas sample");
      if (pulse) cost.add("cheap pulse ALU");
      if (field > 0) cost.add("field ALU");
      // The RGB gate is counted only when a pulse is on, or when Affects Field is on with a field
      // mode active.
      if (target && (pulse || affectsField && field > 0)) cost.add("RGB gate");
      return "Cost: " + (cost.isEmpty() ? "off" : String.join(" + ", cost)) + "; max 1 displaced albedo sample";
   }

   /**
    * Removes the current target's assignment instead of saving. OBJ ids lose their mapping; blocks
    * lose their pattern effects, with the same marker-revision check as Save. The working settings
    * are discarded and the list is shown again.
    */
   private void clearCurrent() {
      if (this.editingId == null) return;
      if (this.scope == 2) {
         ResourceLocation id = ResourceLocation.tryParse(this.editingId);
         if (id != null) ObjPatternManager.remove(id);
      } else {
         long markerBefore = PbrMetallicManager.getMarkerRevision();
         PbrMetallicManager.removePatternEffects(this.editingId);
         if (PbrMetallicManager.getMarkerRevision() != markerBefore) PbrSolidShader.requestMarkerSectionRebuild();
      }
      this.editingId = null;
      this.blockSettings = null;
      this.objSettings = null;
      this.rebuildWidgets();
   }

   /**
    * Toggle that updates its own label in place instead of rebuilding. It reads the value again on
    * each click, so it stays correct after other changes. Rows outside the viewport are skipped.
    */
   private void addBool(int x, int y, int width, String label, java.util.function.BooleanSupplier get, java.util.function.Consumer<Boolean> set) {
      if (!this.inView(y)) return;
      this.addRenderableWidget(new VrrwButton(x, y, width, 20, Component.literal(label + ": " + (get.getAsBoolean() ? "ON" : "OFF")), b -> {
         boolean value = !get.getAsBoolean();
         set.accept(value);
         b.setMessage(Component.literal(label + ": " + (value ? "ON" : "OFF")));
      }, 0xFF6FE7FF));
   }

   /**
    * Counter button cycling from min to max. The label shows the value clamped to the range, but a
    * click increments the raw value: with min 0 and max 3, a value of 3 becomes 0.
    */
   private void addIntCycle(int x, int y, int width, String label, java.util.function.IntSupplier get, java.util.function.IntConsumer set, int min, int max) {
      if (!this.inView(y)) return;
      int current = Math.max(min, Math.min(max, get.getAsInt()));
      this.addRenderableWidget(new VrrwButton(x, y, width, 20, Component.literal(label + ": " + current), b -> {
         int next = get.getAsInt() + 1;
         if (next > max) next = min;
         set.accept(next);
         b.setMessage(Component.literal(label + ": " + next));
      }, 0xFF6FE7FF));
   }

   /**
    * Slot button cycling None, 1 to 16 and back to None; a negative stored value counts as 0, so
    * the next click gives 1. It rebuilds because the slot decides which texture controls are
    * enabled.
    */
   private void addSlotCycle(int x, int y, int width, java.util.function.IntSupplier get, java.util.function.IntConsumer set) {
      if (!this.inView(y)) return;
      int current = Math.max(0, Math.min(16, get.getAsInt()));
      String value = current == 0 ? "None" : Integer.toString(current);
      this.addRenderableWidget(new VrrwButton(x, y, width, 20, Component.literal("Slot: " + value), b -> {
         int next = Math.max(0, get.getAsInt()) + 1;
         if (next > 16) next = 0;
         set.accept(next);
         this.rebuildWidgets();
      }, 0xFF6FE7FF));
   }

   // Slider editing one 8-bit channel of a packed RGB color.
   private AbstractSliderButton addRgbSlider(int x, int y, int width, String label,
         java.util.function.IntSupplier get, java.util.function.IntConsumer set, int shift) {
      // The slider shows the selected byte and writes it back without touching the other channels.
      // For colour 0x123456 and shift 8, it shows 0x34 (52); setting 200 uses mask 0xFF00 and
      // stores 0x12C856.
      return this.addFloatSlider(x, y, width, label,
         () -> (get.getAsInt() >> shift) & 255,
         value -> {
            int channel = Math.max(0, Math.min(255, (int)Math.round(value)));
            int mask = 255 << shift;
            set.accept((get.getAsInt() & ~mask) | (channel << shift));
         }, 0.0D, 255.0D);
   }

   /**
    * Ends the open section 5 pixels above the new header and returns where the new section's rows
    * begin. With frames on, a header at y 100 gets a Section and rows start at 113; with frames
    * off, no Section is made and rows start at 104.
    */
   private int section(int y, String label) {
      this.closeSection(y - 5);
      if (!this.showSections) return y + 4;
      this.openSection = new Section(y, label);
      this.sections.add(this.openSection);
      return y + 13;
   }
   /**
    * A frame is at least 18 pixels tall, even if the bottom passed in is close to its top.
    */
   private void closeSection(int bottom) {
      if (this.openSection != null) { this.openSection.height = Math.max(18, bottom - this.openSection.y); this.openSection = null; }
   }

   /**
    * True when any part of a 20-pixel row overlaps the viewport, so partly visible rows are still
    * built. With the top at 60, a row at y 45 counts because 45 + 20 >= 60.
    */
   private boolean inView(int y) {
      return y + 20 >= this.editorViewTop && y <= this.editorViewBottom;
   }

   /**
    * Accepts null because the row builders return null for rows outside the viewport.
    */
   private static void enable(AbstractWidget w, boolean on) {
      if (w != null) w.active = on;
   }

   /**
    * Same as addToggleWidget, for callers that never need the widget.
    */
   private void addToggle(int x, int y, int w, String label, boolean value, Consumer<Boolean> set) {
      this.addToggleWidget(x, y, w, label, value, set);
   }

   /**
    * The value is captured at build time. A click writes its negation and rebuilds, which
    * refreshes the label and any controls the toggle enables. Returns null when the row is outside
    * the viewport.
    */
   private VrrwButton addToggleWidget(int x, int y, int w, String label, boolean value, Consumer<Boolean> set) {
      if (!this.inView(y)) return null;
      return this.addRenderableWidget(new VrrwButton(x, y, w, 20,
         Component.literal(label + ": " + (value ? "ON" : "OFF")),
         b -> { set.accept(!value); this.rebuildWidgets(); }, 0xFF6FE7FF));
   }

   /**
    * Waves is bit 0 and Blobs bit 1, so both on gives 3 and blobs alone gives 2.
    */
   private static int fieldBits(boolean waves, boolean blobs) {
      return (waves ? 1 : 0) | (blobs ? 2 : 0);
   }

   /**
    * Both sources give 2 and heightmap alone gives 1; pattern alone and neither both give 0.
    */
   private static int sourceBits(boolean pattern, boolean heightmap) {
      if (pattern && heightmap) return 2;
      if (heightmap) return 1;
      return 0;
   }

   /**
    * Swatch for a palette-index field; pressing it opens the colour picker bound to the same
    * getter and setter.
    */
   private ColorSwatchButton addColorSwatch(int x, int y, int w, String label, java.util.function.IntSupplier get, java.util.function.IntConsumer set) {
      if (!this.inView(y)) return null;
      ColorSwatchButton b = new ColorSwatchButton(x, y, w, label, get, set);
      b.onOpen = () -> this.openColorPicker(label, get, set);
      return this.addRenderableWidget(b);
   }

   /**
    * Button that shows a palette entry's name and a small colour square. Presses run onOpen
    * instead of the Button press action, which is a no-op here.
    */
   private static final class ColorSwatchButton extends net.minecraft.client.gui.components.Button {
      /**
       * onOpen is assigned after construction by the code that adds the swatch.
       */
      private final String label; private final java.util.function.IntSupplier get; private final java.util.function.IntConsumer set; private Runnable onOpen;
      private ColorSwatchButton(int x, int y, int w, String label, java.util.function.IntSupplier get, java.util.function.IntConsumer set) {
         // The message is set once here; the editor replaces the button on rebuild rather than
         // refreshing it.
         super(x, y, w, 20, Component.literal(""), b -> {}, DEFAULT_NARRATION); this.label = label; this.get = get; this.set = set; this.refreshMessage();
      }
      /**
       * Clamps the stored index into COLOR_NAMES, so an out-of-range value shows the nearest end
       * of the palette.
       */
      private int index() { return Math.max(0, Math.min(PbrMetallicManager.COLOR_NAMES.length - 1, this.get.getAsInt())); }
      private void refreshMessage() { this.setMessage(Component.literal(this.label + ": " + PbrMetallicManager.COLOR_NAMES[this.index()])); }
      @Override public void onPress() { if (this.onOpen != null) this.onOpen.run(); }
      @Override public void renderWidget(GuiGraphics g, int mx, int my, float pt) {
         super.renderWidget(g, mx, my, pt);
         // The palette colour is forced opaque before drawing.
         int swatch = 0xFF000000 | PbrMetallicManager.COLOR_SWATCHES[this.index()];
         // A 12-pixel square, 4 pixels in from the right edge and vertically centred; a 1-pixel
         // dark border is drawn first around it.
         int size = 12, left = this.getX() + this.getWidth() - size - 4, top = this.getY() + (this.getHeight() - size) / 2;
         g.fill(left - 1, top - 1, left + size + 1, top + size + 1, 0xFF202020);
         g.fill(left, top, left + size, top + size, swatch);
      }
   }

   /**
    * Slider for a value in min..max. The widget works with a 0..1 position, so the start position
    * is (initial - min) / (max - min). For Scale x from 0.1 to 8 with a value of 2, that is 1.9 /
    * 7.9, about 0.24. applyValue maps the position back, so a drag writes through set at once,
    * without a rebuild.
    */
   private AbstractSliderButton addFloatSlider(int x, int y, int w, String label, java.util.function.DoubleSupplier get, java.util.function.DoubleConsumer set, double min, double max) {
      if (!this.inView(y)) return null;
      // Values outside the range are shown at the nearest end but are not written back until the
      // slider moves.
      double initial = Math.max(min, Math.min(max, get.getAsDouble()));
      return this.addRenderableWidget(new AbstractSliderButton(x, y, w, 20, Component.literal(label + ": " + format(initial)), (initial - min) / (max - min)) {
         @Override protected void updateMessage() { this.setMessage(Component.literal(label + ": " + format(min + this.value * (max - min)))); }
         @Override protected void applyValue() { set.accept(min + this.value * (max - min)); }
      });
   }

   /**
    * Left-list ids for the scope. Both block scopes list every block id; the OBJ scope merges
    * indexed models with catalog models not already present. The trimmed query filters
    * case-insensitively by substring, an empty query keeps everything, and the result is sorted.
    */
   private java.util.List<String> availableIds() {
      java.util.List<String> ids = new java.util.ArrayList<>();
      if (this.scope == 0 || this.scope == 1) {
         ids.addAll(PbrMetallicManager.getAllBlockIds());
      } else {
         // Indexed OBJ models plus catalog models not yet in the index.
         for (ResourceLocation id : ObjModelIndex.snapshot().keySet()) ids.add(id.toString());
         for (HighPolyCutoutObjCatalog.Spec spec : HighPolyCutoutObjCatalog.specs().values()) {
            String id = spec.objModel().toString();
            // contains keeps the merged list free of duplicates between the index and the catalog.
            if (!ids.contains(id)) ids.add(id);
         }
      }
      String lower = this.query.toLowerCase(java.util.Locale.ROOT).trim();
      ids.removeIf(id -> !lower.isEmpty() && !id.toLowerCase(java.util.Locale.ROOT).contains(lower));
      ids.sort(String::compareTo);
      return ids;
   }

   /**
    * Right-list ids. The OBJ scope lists the models ObjPatternManager reports as selected. For
    * blocks, only pattern-selected blocks whose depthGeometryMode matches the scope (1 for complex
    * JSON blocks, 0 for plain blocks) are kept, so a block assigned in one block scope does not
    * appear in the other.
    */
   private java.util.List<String> selectedIds() {
      java.util.List<String> ids = new java.util.ArrayList<>();
      if (this.scope == 2) {
         for (ResourceLocation id : ObjPatternManager.selectedModels()) ids.add(id.toString());
      } else {
         for (String id : PbrMetallicManager.getPatternSelectedBlocks()) {
            PbrMetallicManager.BlockPbrSettings s = PbrMetallicManager.getSettings(id);
            if (s != null && s.depthGeometryMode == (this.scope == 1 ? 1 : 0)) ids.add(id);
         }
      }
      ids.sort(java.util.Comparator.naturalOrder());
      return ids;
   }

   /**
    * Label for the scope, used on the scope button and the assigned heading; any value other than
    * 1 or 2 reads as Blocks.
    */
   private String scopeName() {
      return switch (this.scope) { case 1 -> "Complex JSON blocks"; case 2 -> "OBJ models"; default -> "Blocks"; };
   }

   /**
    * Ids longer than 42 characters are cut to 39 plus "...", keeping labels at most 42 characters.
    */
   private static String shortId(String id) { return id.length() > 42 ? id.substring(0, 39) + "..." : id; }
   /**
    * The root locale keeps a dot as the decimal separator whatever the system language.
    */
   private static String format(double value) { return String.format(java.util.Locale.ROOT, "%.2f", value); }
   /**
    * Clamps a finite value; NaN and infinities get the fallback, which Math.max and Math.min alone
    * would not replace.
    */
   private static float clampFinite(float value, float min, float max, float fallback) {
      return Float.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
   }

   /**
    * Draws the widgets through super.render, then the title, then the section frames over them,
    * and in the editor the summary box and hint lines.
    */
   @Override
   public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      super.render(graphics, mouseX, mouseY, partialTick);
      graphics.drawCenteredString(this.font, this.title, this.width / 2, 14, 0xFFFFFF);
      for (Section sec : this.sections) {
         int top = sec.y, bottom = sec.y + sec.height;
         // Frames fully outside the viewport are skipped and the rest are clipped to it; top and
         // bottom edges are drawn only when they lie inside.
         if (bottom < this.editorViewTop || top > this.editorViewBottom) continue;
         int clipTop = Math.max(top, this.editorViewTop), clipBottom = Math.min(bottom, this.editorViewBottom);
         int left = 12, right = this.width - 12, border = 0x50FFFFFF;
         if (top >= this.editorViewTop) graphics.fill(left, top, right, top + 1, border);
         if (bottom <= this.editorViewBottom) graphics.fill(left, bottom - 1, right, bottom, border);
         graphics.fill(left, clipTop, left + 1, clipBottom, border);
         graphics.fill(right - 1, clipTop, right, clipBottom, border);
         // The header label is drawn 4 pixels above the frame's top edge so it sits on the line,
         // and only while that edge is near the viewport.
         if (top >= this.editorViewTop - 4 && top <= this.editorViewBottom - 8) {
            int labelW = this.font.width(sec.label) + 6;
            graphics.fill(left + 5, top, left + 8 + labelW, top + 1, 0x00000000);
            graphics.drawString(this.font, sec.label, left + 8, top - 4, 0xC8B978, false);
         }
      }
      // Always-visible summary of the effect being edited: what will be
      // drawn and at what cost. A warning replaces the summary line when a
      // configuration guarantees an invisible result.
      if (this.editingId != null) {
         // The summary box sits between the editor viewport, which ends 96 pixels from the bottom,
         // and the action row 54 pixels from the bottom. Its first line is the warning in red when
         // there is one, otherwise the Active summary in green; the second line is always the
         // cost.
         int boxTop = this.height - 92, boxBottom = this.height - 58;
         graphics.fill(12, boxTop, this.width - 12, boxBottom, 0x60000000);
         graphics.fill(12, boxTop, this.width - 12, boxTop + 1, 0x50FFFFFF);
         graphics.fill(12, boxBottom - 1, this.width - 12, boxBottom, 0x50FFFFFF);
         graphics.fill(12, boxTop, 13, boxBottom, 0x50FFFFFF);
         graphics.fill(this.width - 13, boxTop, this.width - 12, boxBottom, 0x50FFFFFF);
         boolean problem = !this.editorWarning.isEmpty();
         String text = problem ? this.editorWarning : this.describeActive();
         graphics.drawString(this.font, text, 18, boxTop + 6,
            problem ? 0xFF7A6A : 0x9FD6A0, false);
         graphics.drawString(this.font, this.describeCost(), 18, boxTop + 19, 0x8FC7D8, false);
      }
      // Usage hint shown only while editing.
      if (this.editingId != null)
         graphics.drawString(this.font, "Glow lights whatever the mask keeps. "
            + "Heightmap relief only: Use Pattern OFF, Use Heightmap ON, "
            + "Glow > 0 - waves/blobs not required.", 16, this.height - 54, 0x999999, false);
      // Footer note shown in both modes.
      graphics.drawString(this.font, "Only assigned targets sample Pattern. Texture/intensity/scale/blend stay in the Pattern tab.", 16, this.height - 42, 0x999999, false);
   }

   /**
    * Escape goes back to the parent screen; like Done, it does not save the working settings.
    */
   @Override
   public void onClose() { this.minecraft.setScreen(this.parent); }

   /**
    * Draws the shared backdrop and a panel inset 8 pixels from the sides and 36 from the top and
    * bottom.
    */
   @Override
   public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      VrrwUiKit.drawBackdrop(graphics, this.width, this.height);
      VrrwUiKit.drawPanel(graphics, 8, 36, Math.max(0, this.width - 16), Math.max(0, this.height - 72));
   }
}
