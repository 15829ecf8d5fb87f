/*
 * A tabbed graphics-settings screen: a sidebar of tab buttons and a content panel whose widgets
 * read and write ClientConfig entries, RuntimeToggles flags and several renderer caches.
 * buildAllWidgets is the single rebuild path. It clears every widget, lays out the sidebar, and
 * calls the init method for the selected tab. Tab changes, scrolling, presets and many toggles
 * call it again, so widget positions and labels always come from current state. While building, a
 * tab can raise hintBaselineY and push section frames; renderBackground turns these into the
 * scroll range and frames, and render draws per-tab hint text and refreshes the waterfall status
 * label. Config writes go into a save batch that init opens once and removed closes.
 */
package net.mcreator.vrrwtreesandlandscape.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.mcreator.vrrwtreesandlandscape.client.SectionRebuildCoordinator;
import net.mcreator.vrrwtreesandlandscape.client.compat.ObjanimScreenBridge;
import net.mcreator.vrrwtreesandlandscape.client.compat.RendererCompat;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.BlobShadowRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.CloudRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.FrameConfigCache;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.ProceduralGrassRenderer;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeSeasonRuntime;
import net.mcreator.vrrwtreesandlandscape.client.instancing.render.waterfall.SurfaceWaterfallBridge;
import net.mcreator.vrrwtreesandlandscape.client.parallax.PatternAtlasRuntime;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class VRRWGraphicsScreen extends Screen {
    /**
     * The screen that the Done button and onClose return to; child screens receive this screen as
     * their own parent instead.
     */
    private final Screen parent;
    private Screen currentSubScreen;
    /**
     * Index into TABS. The switch in buildAllWidgets and the checks for 1, 7, 8 and 15 in render
     * use the same numbers, so reordering TABS means updating both places.
     */
    private int selectedTab = 0;
    
    // Section frames drawn behind the content widgets.
    // Cleared in buildAllWidgets() and filled by initXxxTab().
    private record UiSection(int x, int y, int w, int h, String title, int accent) {}
    /**
     * Only initPatternTab pushes frames here. renderBackground draws the list on every frame, so
     * stale entries would be drawn if it were not cleared at the start of each rebuild.
     */
    private final List<UiSection> sections = new ArrayList<>();
    private int hintBaselineY = 0; // Hint-Text Block unterhalb der Tab-Widgets
    
    // Content scroll (mouse wheel over the content panel)
    private int scrollY = 0;
    /**
     * Written by renderBackground on every frame from hintBaselineY and read by mouseScrolled, so
     * the wheel always clamps against the range computed for the most recently drawn frame.
     */
    private int scrollMax = 0;

    /** Records a section frame; short sections get no title. */
    private void pushSection(int x, int top, int w, int bottom, String title, int accent) {
        // Height is bottom minus top. For example, top 100 and bottom 125 give 25, which is below
        // 30, so the frame is kept but its title is dropped. A bottom at or above the top adds
        // nothing.
        int h = bottom - top;
        if (h > 0) sections.add(new UiSection(x, top, w, h,
                h >= 30 ? title : "", accent));
    }
    
    
    // Block search state
    private EditBox pbrSearchBox;
    /**
     * Kept across rebuilds so the recreated EditBox gets the typed text back.
     */
    private String pbrSearchQuery = "";
    /**
     * Refilled by the search box responder; an empty list makes initPbrMetallicTab fill it with
     * the result of an empty-query search.
     */
    private List<String> pbrSearchResults = new ArrayList<>();
    /**
     * Index of the first visible search result; the arrow buttons move it by the five visible
     * rows.
     */
    private int pbrSearchScroll = 0;
    /**
     * Index of the first visible selected block; the arrow buttons move it by 4 while six rows are
     * shown.
     */
    private int pbrSelectedScroll = 0;
    /**
     * Block id whose settings are open in the editor panel. The panel is drawn only when this and
     * pbrEditingSettings are both non-null, and every path that closes the editor clears both.
     */
    private String pbrEditingBlock = null;
    private PbrMetallicManager.BlockPbrSettings pbrEditingSettings = null;

    private int patternScroll = 0;
    /**
     * Set to null at the start of every rebuild and assigned only by initWaterTab, so render polls
     * the waterfall status only while the Water tab has actually placed the button.
     */
    private Button waterfallStatusButton;
    private String waterfallStatusLabel = "";
    /**
     * Deadline in System.nanoTime units; each poll moves it 250 ms ahead.
     */
    private long nextWaterfallStatusRefreshNanos;
    
    /**
     * Button labels in tab order. Tabs are indexed by position, and 16 entries in three columns
     * give six rows in the sidebar.
     */
    private static final String[] TABS = {
            "Shading", "Water", "Lava", "Lighting", "Shadows", "Trees", "Grass", "PBR",
            "Depth", "Crosshair", "Anim.", "Clouds", "Fire", "Effects", "Web", "Pattern"
    };
    
    /**
     * Used only to size the tab buttons; mouseScrolled and renderBackground use their own literal
     * 200 and 210 for the panel edge.
     */
    private static final int SIDEBAR_WIDTH = 200;
    /**
     * Guards against opening a second save batch, because init runs again on every resize and
     * whenever the screen is shown again after a child screen.
     */
    private boolean configSaveBatchOpen;
    
    public VRRWGraphicsScreen(Screen parent) {
        // The title is drawn centred at the top by render.
        super(Component.literal("VRRW Graphics"));
        this.parent = parent;
    }
    
    @Override
    protected void init() {
        // Open the GUI state in memory and save it once when the screen closes.
        if (!configSaveBatchOpen) {
            // From here until removed(), ClientConfig writes are collected into one batch. Opening
            // a child screen through setScreen calls removed(), which closes the batch, and
            // returning calls init() again, which opens a new one.
            ClientConfig.beginSaveBatch();
            configSaveBatchOpen = true;
        }
        // Ensure the registry is loaded before opening the PBR tab.
        if (PbrMetallicManager.snapshot().revision() == 0) PbrMetallicManager.loadFromConfig();
        buildAllWidgets();
    }
    
    /**
     * Rebuilds all widgets based on the selected tab.
     */
    private void buildAllWidgets() {
        // Every widget, including the PBR search box, is thrown away here. Slider positions, focus
        // and labels survive a rebuild only through the config values and fields they are rebuilt
        // from.
        clearWidgets();
        // Cleared so render stops polling if the new tab does not create the status button.
        waterfallStatusButton = null;
        int sideX = 10;
        int startY = 50;
        int tabColumns = 3;
        // Ceiling division: (16 + 3 - 1) / 3 = 6 rows.
        int tabRows = (TABS.length + tabColumns - 1) / tabColumns;
        int tabGap = 4;
        // (200 - 20 - 4 * 2) / 3 = 57 pixels per tab button, leaving a 10-pixel margin on each
        // side of the sidebar.
        int tabButtonWidth = (SIDEBAR_WIDTH - 20 - (tabGap * (tabColumns - 1))) / tabColumns;

        // Tab buttons in a fixed three-column grid, filled column by column.
        for (int i = 0; i < TABS.length; i++) {
            final int tabIdx = i;
            // Column-major fill: with six rows, tab 6 lands in column 1 row 0 and tab 15 in column
            // 2 row 3, so the third column holds only four buttons.
            int tabColumn = i / tabRows;
            int tabRow = i % tabRows;
            // The selected tab gets the active flag and a different accent colour; the chip's
            // state is fixed at build time and refreshed by the rebuild in selectTab.
            addRenderableWidget(new VrrwChipButton(sideX + tabColumn * (tabButtonWidth + tabGap), startY + tabRow * 25, tabButtonWidth, 20, Component.literal(TABS[i]),
                b -> selectTab(tabIdx), i == selectedTab, i == selectedTab ? 0xFFFFD86A : 0xFF6FE7FF));
        }
        
        // Presets (always visible below the tabs)
        addRenderableWidget(new VrrwButton(sideX, startY + (tabRows * 25) + 10, tabButtonWidth * tabColumns + tabGap * (tabColumns - 1), 20, Component.literal("Presets"),
            b -> minecraft.setScreen(new VRRWPresetsScreen(this)), 0xFF6FE7FF));
        // The optional button sits 26 pixels below Presets, at 50 + 6 * 25 + 36 = 236, and is left
        // out entirely when VrrwCoffeeButton.shouldShow() is false.
        if (VrrwCoffeeButton.shouldShow()) {
            addRenderableWidget(new VrrwCoffeeButton(sideX, startY + (tabRows * 25) + 36, tabButtonWidth * tabColumns + tabGap * (tabColumns - 1), 20));
        }
        // Done button
        addRenderableWidget(new VrrwButton(width / 2 - 100, height - 30, 200, 20, Component.translatable("gui.done"),
            b -> minecraft.setScreen(parent), 0xFF6FE7FF));

        // The content column starts 20 pixels right of the sidebar. contentY subtracts scrollY, so
        // scrolling is done by rebuilding every tab widget at a shifted y rather than by clipping.
        int contentX = 220;
        int contentY = 50 - scrollY;
        // The content width leaves a 20-pixel right margin; for example, a 640-wide screen gives
        // 640 - 220 - 20 = 400.
        int contentWidth = width - contentX - 20;
        // Section frames and the hint baseline are refilled by the tab builders.
        sections.clear();
        // Reset so each tab raises it from zero through Math.max or sets it outright. A tab that
        // never touches it leaves 0, and the scroll range from renderBackground then stays zero.
        hintBaselineY = 0;
        
        // Build tab-specific widgets
        switch (selectedTab) {
            // Case numbers must stay in step with the TABS order; an index outside 0 to 15 builds
            // no content.
            case 0 -> initShadingTab(contentX, contentY, contentWidth);
            case 1 -> initWaterTab(contentX, contentY, contentWidth);
            case 2 -> initLavaTab(contentX, contentY, contentWidth);
            case 3 -> initLightingTab(contentX, contentY, contentWidth);
            case 4 -> initShadowsTab(contentX, contentY, contentWidth);
            case 5 -> initTreesTab(contentX, contentY, contentWidth);
            case 6 -> initGrassTab(contentX, contentY, contentWidth);
            case 7 -> initPbrMetallicTab(contentX, contentY, contentWidth);
            case 8 -> initDepthLiteTab(contentX, contentY, contentWidth);
            case 9 -> initCrosshairTab(contentX, contentY, contentWidth);
            case 10 -> initAnimationsTab(contentX, contentY, contentWidth);
            case 11 -> initCloudsTab(contentX, contentY, contentWidth);
            case 12 -> initFireTab(contentX, contentY, contentWidth);
            case 13 -> initEffectsTab(contentX, contentY, contentWidth);
            case 14 -> initWebTab(contentX, contentY, contentWidth);
            case 15 -> initPatternTab(contentX, contentY, contentWidth);
        }
        
    }
    
    /**
     * Scroll is reset because each tab has its own height; an old offset could leave the new tab's
     * content scrolled past its end.
     */
    private void selectTab(int tab) {
        selectedTab = tab;
        scrollY = 0;
        buildAllWidgets();
    }
    
    // ============ TAB: SHADING ============
    private void initShadingTab(int x, int y, int w) {
        // Runtime-only toggles; they are not stored in the config.
        int btnW = Math.min(200, w);
        // These flags are stored inverted: the button shows ON while the DISABLE flag is false,
        // and switching it on writes false back. Nothing here reaches the config file.
        addRuntimeToggle(x, y, btnW, "Runtime Shafts (A/B)",
                () -> !net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles.DISABLE_LIGHTSHAFTS,
                v -> net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles.DISABLE_LIGHTSHAFTS = !v);
        y += 25;
        addRuntimeToggle(x, y, btnW, "Runtime Shadows (A/B)",
                () -> !net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles.DISABLE_SHADOWS,
                v -> net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles.DISABLE_SHADOWS = !v);
        y += 25;
        addRuntimeToggle(x, y, btnW, "Shader Uniforms (DIAG)",
                () -> !net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles.DISABLE_SHADER_UNIFORMS,
                v -> net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles.DISABLE_SHADER_UNIFORMS = !v);
        y += 30;
        
        // Sun visibility toggle
        boolean sunOn = ClientConfig.safe(ClientConfig.ENABLE_PROCEDURAL_SUN, true);
        // The click handler reads the config again instead of using sunOn, so repeated clicks keep
        // toggling correctly without a rebuild of the tab.
        addRenderableWidget(new VrrwButton(x, y, btnW, 20,
            Component.literal("Procedural Sun: " + (sunOn ? "ON" : "OFF")),
            b -> {
                boolean newVal = !ClientConfig.safe(ClientConfig.ENABLE_PROCEDURAL_SUN, true);
                ClientConfig.set(ClientConfig.ENABLE_PROCEDURAL_SUN, newVal);
                b.setMessage(Component.literal("Procedural Sun: " + (newVal ? "ON" : "OFF")));
                // The sun billboard's resources are released after each toggle, so the renderer
                // builds them again from the new setting.
                net.mcreator.vrrwtreesandlandscape.client.instancing.render.SunBillboardRenderer.cleanup();
            }, 0xFF6FE7FF));
        
        // The two sliders are placed relative to the sun button's row and do not advance y,
        // because nothing follows them in this tab.
        addSlider(x, y + 25, btnW, "Sun Size", ClientConfig.SUN_SIZE, 10.0, 100.0);
        addSlider(x, y + 50, btnW, "Sun Intensity", ClientConfig.SUN_INTENSITY, 0.5, 2.0);
    }
    
    // ============ TAB: LAVA ============
    private void initLavaTab(int x, int y, int w) {
        int btnW = Math.min(200, w);
        // When the vanilla terrain pipeline is unavailable, a disabled notice takes the first row
        // and pushes every lava control down 25 pixels.
        if (!RendererCompat.canUseVanillaTerrainPipeline()) {
            Button disabled = addRenderableWidget(new VrrwButton(x, y, btnW, 20,
                    Component.literal("Vanilla lava (renderer fallback)"), b -> {}, 0xFF6FE7FF));
            disabled.active = false;
            y += 25;
        }

        addSlider(x, y, btnW, "Flow Speed", ClientConfig.LAVA_FLOW_SPEED, 0.1, 3.0);
        addSlider(x, y + 25, btnW, "Glow Intensity", ClientConfig.LAVA_GLOW_INTENSITY, 0.0, 2.0);
        addSlider(x, y + 50, btnW, "Crust Amount", ClientConfig.LAVA_CRUST_AMOUNT, 0.0, 1.0);
        addSlider(x, y + 75, btnW, "Crack Width", ClientConfig.LAVA_CRACK_WIDTH, 0.1, 1.0);
        // The four sliders end at y + 95; adding 110 leaves a 15-pixel gap before the embers
        // group.
        y += 110;
        
        addToggle(x, y, btnW, "Enable Embers", ClientConfig.LAVA_EMBERS_ENABLED);
        addSlider(x, y + 25, btnW, "Ember Intensity", ClientConfig.LAVA_EMBERS_INTENSITY, 0.0, 1.0);
        
        y += 60;
        addToggle(x, y, btnW, "Enable Sparks", ClientConfig.LAVA_SPARKS_ENABLED);
        addSlider(x, y + 25, btnW, "Spark Intensity", ClientConfig.LAVA_SPARKS_INTENSITY, 0.0, 1.0);
        // The spark slider occupies y + 25 to y + 45, so the hint baseline marks the bottom edge
        // of the last widget.
        hintBaselineY = Math.max(hintBaselineY, y + 45);
    }
    
    // ============ TAB: LIGHTING ============
    private void initLightingTab(int x, int y, int w) {
        // Two columns with an 8-pixel gap, each capped at 190 and floored at 30; a 400-pixel panel
        // gives (400 - 8) / 2 = 196, capped to 190, with the second column at x + 198.
        int btnW = Math.min(190, Math.max(30, (w - 8) / 2));
        int col2X = x + btnW + 8;
        
        addToggle(x, y, btnW, "Legacy Mesh Lambert", ClientConfig.ENABLE_LAMBERT);
        addToggle(col2X, y, btnW, "Light Shafts", ClientConfig.ENABLE_LIGHT_SHAFTS);
        y += 24;
        
        addToggle(x, y, btnW, "Sun Rays", ClientConfig.ENABLE_SUN_RAYS);
        addSlider(col2X, y, btnW, "Shaft Intensity", ClientConfig.LIGHT_SHAFTS_INTENSITY, 0.0, 1.0);
        y += 24;
        
        addSlider(x, y, btnW, "Sun Rays Size", ClientConfig.SUN_RAYS_SIZE, 0.1, 2.0);
        addSlider(col2X, y, btnW, "Shaft Density", ClientConfig.LIGHT_SHAFTS_DENSITY, 0.1, 1.0);
        y += 24;
        
        addSlider(x, y, btnW, "Sun Rays Density", ClientConfig.SUN_RAYS_DENSITY, 0.1, 1.0);
        addSlider(col2X, y, btnW, "Shaft Radius", ClientConfig.LIGHT_SHAFTS_RADIUS, 1.0, 10.0);
        y += 24;
        
        addSlider(x, y, btnW, "Sun Rays Intensity", ClientConfig.SUN_RAYS_INTENSITY, 0.0, 1.0);
        addSlider(col2X, y, btnW, "Shaft Length", ClientConfig.LIGHT_SHAFTS_LENGTH, 10.0, 80.0);
        y += 24;
        
        addToggle(x, y, btnW, "Weather Aware", ClientConfig.SUN_RAYS_WEATHER_AWARE);
        addToggle(col2X, y, btnW, "Terrain Occlusion", ClientConfig.LIGHT_SHAFTS_TERRAIN_OCCLUSION);
        y += 24;
        
        addToggle(x, y, btnW, "Biome Aware", ClientConfig.SUN_RAYS_BIOME_AWARE);
        // Uses the integer overload: the value is rounded to a whole shaft count between 4 and 32.
        addSlider(col2X, y, btnW, "Max Shafts", ClientConfig.LIGHT_SHAFTS_MAX_COUNT, 4, 32);
        y += 24;
        
        addSlider(x, y, btnW, "Desert Boost", ClientConfig.SUN_RAYS_DESERT_BOOST, 0.0, 1.0);
        addSlider(col2X, y, btnW, "Glare Size", ClientConfig.SUN_GLARE_SIZE, 0.1, 2.0);
        y += 24;
        
        addSlider(x, y, btnW, "Glare Intensity", ClientConfig.SUN_GLARE_INTENSITY, 0.0, 1.0);
        // The glare slider is the last widget and ends 20 pixels below its row.
        hintBaselineY = Math.max(hintBaselineY, y + 20);
    }
    
    // ============ TAB: WATER ============
    private void initWaterTab(int x, int y, int w) {
        // Two columns with a 20-pixel gap, each at most 180 and at least 1; a 400-pixel panel
        // gives (400 - 20) / 2 = 190, capped to 180.
        int btnW = Math.max(1, Math.min(180, (w - 20) / 2));
        int col2X = x + btnW + 20;
        int row = 22; // Compact rows to fit in screen
        // Water rows stop before this line instead of scrolling; 36 pixels keep them clear of the
        // Done button row.
        int contentBottom = height - 36;
        
        // The default here is false, unlike most toggles in this screen.
        boolean waterfallsOn = ClientConfig.safe(ClientConfig.ENABLE_AAA_WATERFALLS, false);
        addRenderableWidget(new VrrwButton(x, y, btnW, 20,
            Component.literal("AAA Waterfalls: " + (waterfallsOn ? "ON" : "OFF")),
            button -> {
                boolean enable = !ClientConfig.safe(ClientConfig.ENABLE_AAA_WATERFALLS, false);
                // Writing the flag is followed by FrameConfigCache.refreshWater, so the renderer's
                // cached water settings pick up the change.
                ClientConfig.set(ClientConfig.ENABLE_AAA_WATERFALLS, enable);
                FrameConfigCache.refreshWater();
                if (!enable) {
                    // Only switching off tears anything down: pending section rebuilds are
                    // cancelled through SectionRebuildCoordinator and the waterfall bridge is
                    // closed.
                    SectionRebuildCoordinator.cancel(64);
                    SurfaceWaterfallBridge.close();
                }
                // The full rebuild re-reads the flag for this button's label and resets the status
                // row.
                buildAllWidgets();
            }, 0xFF6FE7FF));
        addRenderableWidget(new VrrwButton(col2X, y, btnW, 20,
            Component.literal("Waterfall Settings..."),
            button -> minecraft.setScreen(new WaterfallSettingsScreen(this)), 0xFF6FE7FF));
        y += row;

        // Each group returns early once its 20-pixel row would pass contentBottom, so on a short
        // screen the lower controls are simply not created.
        if (y + 20 > contentBottom) return;
        // The label is cached so render replaces the button text only when the status string
        // actually changes.
        waterfallStatusLabel = effectiveWaterfallStatus(waterfallsOn);
        waterfallStatusButton = addRenderableWidget(new VrrwButton(x, y, btnW * 2 + 20, 20,
            Component.literal("Waterfall Status: " + waterfallStatusLabel),
            button -> {}, 0xFF6FE7FF));
        // Deactivated so the row works as a read-only label; render updates its text.
        waterfallStatusButton.active = false;
        // The first refresh in render happens 250 ms after the tab is built.
        nextWaterfallStatusRefreshNanos = System.nanoTime() + 250_000_000L;
        y += row;

        // Same fallback notice as the Lava tab, but spanning both columns: 2 * btnW + 20.
        if (!RendererCompat.canUseVanillaTerrainPipeline()) {
            if (y + 20 > contentBottom) return;
            Button disabled = addRenderableWidget(new VrrwButton(x, y, btnW * 2 + 20, 20,
                    Component.literal("Vanilla water (renderer fallback)"), b -> {}, 0xFF6FE7FF));
            disabled.active = false;
            y += row;
        }

        // Each following row is skipped once it would reach past the screen bottom.
        if (y + 20 > contentBottom) return;

        String[] colorModes = {"Vanilla Blue", "Clear", "Ocean", "Natural"};
        // The stored mode is reduced modulo 4 for the label, so a stored 5 displays as "Clear".
        int colorMode = ClientConfig.safeInt(ClientConfig.WATER_COLOR_MODE, 0);
        addRenderableWidget(new VrrwButton(x, y, btnW, 20,
            Component.literal("Color: " + colorModes[colorMode % 4]),
            b -> {
                // Cycles 0, 1, 2, 3 and back to 0, starting from the value in the config at click
                // time.
                int newMode = (ClientConfig.safeInt(ClientConfig.WATER_COLOR_MODE, 0) + 1) % 4;
                ClientConfig.set(ClientConfig.WATER_COLOR_MODE, newMode);
                b.setMessage(Component.literal("Color: " + colorModes[newMode]));
            }, 0xFF6FE7FF));
        addSlider(col2X, y, btnW, "Clarity", ClientConfig.WATER_CLARITY, 0.0, 1.0);
        y += row;

        if (y + 20 > contentBottom) return;
        boolean wavesOn = ClientConfig.safe(ClientConfig.ENABLE_WATER_WAVES, true);
        addRenderableWidget(new VrrwButton(x, y, btnW, 20,
            Component.literal("Water Waves: " + (wavesOn ? "ON" : "OFF")),
            b -> {
                boolean newVal = !ClientConfig.safe(ClientConfig.ENABLE_WATER_WAVES, true);
                ClientConfig.set(ClientConfig.ENABLE_WATER_WAVES, newVal);
                b.setMessage(Component.literal("Water Waves: " + (newVal ? "ON" : "OFF")));
                // Changing the waves flag triggers a reload of every chunk section through
                // rebuildChunks, unlike the Reflections toggle beside it.
                rebuildChunks();
            }, 0xFF6FE7FF));
        addToggle(col2X, y, btnW, "Reflections", ClientConfig.ENABLE_WATER_REFLECTIONS);
        y += row;

        if (y + 20 > contentBottom) return;
        addSlider(x, y, btnW, "Wave Height", ClientConfig.WATER_WAVE_HEIGHT, 0.0, 2.0);
        addSlider(col2X, y, btnW, "Wave Speed", ClientConfig.WATER_WAVE_SPEED, 0.0, 3.0);
        y += row;

        if (y + 20 > contentBottom) return;
        addToggle(x, y, btnW, "Foam", ClientConfig.ENABLE_WATER_FOAM);
        String[] foamTypes = {"Blobs", "Waves"};
        // Two foam types; the label index is reduced modulo 2 the same way as the colour mode.
        int foamType = ClientConfig.safeInt(ClientConfig.WATER_FOAM_TYPE, 0);
        addRenderableWidget(new VrrwButton(col2X, y, btnW, 20,
            Component.literal("Type: " + foamTypes[foamType % 2]),
            b -> {
                // Alternates between 0 and 1 from the stored value.
                int newType = (ClientConfig.safeInt(ClientConfig.WATER_FOAM_TYPE, 0) + 1) % 2;
                ClientConfig.set(ClientConfig.WATER_FOAM_TYPE, newType);
                b.setMessage(Component.literal("Type: " + foamTypes[newType]));
            }, 0xFF6FE7FF));
        y += row;

        if (y + 20 > contentBottom) return;
        addSlider(x, y, btnW, "Intensity", ClientConfig.WATER_FOAM_INTENSITY, 0.0, 1.0);
        addSlider(col2X, y, btnW, "Scale", ClientConfig.WATER_FOAM_SCALE, 0.2, 4.0);
        y += row;

        if (y + 20 > contentBottom) return;
        addSlider(x, y, btnW, "Frequency", ClientConfig.WATER_FOAM_FREQUENCY, 0.1, 3.0);
        addSlider(col2X, y, btnW, "Density", ClientConfig.WATER_FOAM_DENSITY, 0.0, 1.0);
        y += row;

        if (y + 20 > contentBottom) return;
        addSlider(x, y, btnW, "Layers", ClientConfig.WATER_FOAM_LAYERS, 1, 4);
        addSlider(col2X, y, btnW, "Speed", ClientConfig.WATER_FOAM_SPEED, 0.0, 3.0);
        y += row;

        if (y + 20 > contentBottom) return;
        addSlider(x, y, btnW, "Edge Sharpness", ClientConfig.WATER_FOAM_EDGE_SHARPNESS, 0.0, 1.0);
        y += row;

        // The check reserves room for both per-layer rows: the second row starts at y + row and
        // ends 20 pixels lower.
        if (y + row + 20 > contentBottom) return;
        // Per-layer controls (four per row) only when the panel is wide enough.
        if (w >= 120) {
            // Four sliders per row with 5-pixel gaps; a 400-pixel panel gives (400 - 30) / 4 = 92,
            // capped to 90.
            int layerBtnW = Math.min(90, (w - 30) / 4);
            addSlider(x, y, layerBtnW, "L1 Int", ClientConfig.WATER_FOAM_LAYER1_INTENSITY, 0.0, 1.0);
            addSlider(x + layerBtnW + 5, y, layerBtnW, "L2 Int", ClientConfig.WATER_FOAM_LAYER2_INTENSITY, 0.0, 1.0);
            addSlider(x + (layerBtnW + 5) * 2, y, layerBtnW, "L3 Int", ClientConfig.WATER_FOAM_LAYER3_INTENSITY, 0.0, 1.0);
            addSlider(x + (layerBtnW + 5) * 3, y, layerBtnW, "L4 Int", ClientConfig.WATER_FOAM_LAYER4_INTENSITY, 0.0, 1.0);
            y += row;

            addSlider(x, y, layerBtnW, "L1 Async", ClientConfig.WATER_FOAM_LAYER1_ASYNC, 0.0, 1.0);
            addSlider(x + layerBtnW + 5, y, layerBtnW, "L2 Async", ClientConfig.WATER_FOAM_LAYER2_ASYNC, 0.0, 1.0);
            addSlider(x + (layerBtnW + 5) * 2, y, layerBtnW, "L3 Async", ClientConfig.WATER_FOAM_LAYER3_ASYNC, 0.0, 1.0);
            addSlider(x + (layerBtnW + 5) * 3, y, layerBtnW, "L4 Async", ClientConfig.WATER_FOAM_LAYER4_ASYNC, 0.0, 1.0);
        }
    }
    
    // ============ TAB: SHADOWS ============
    private void initShadowsTab(int x, int y, int w) {
        // Same two-column sizing as the Lighting tab.
        int btnW = Math.min(190, Math.max(30, (w - 8) / 2));
        int col2X = x + btnW + 8;

        // The master switch: the tree and terrain buttons below show ON only while this is also
        // on.
        boolean shadowOn = ClientConfig.safe(ClientConfig.ENABLE_BLOB_SHADOWS, true);
        addRenderableWidget(new VrrwButton(x, y, btnW, 20,
            Component.literal("Fast Shadows: " + (shadowOn ? "ON" : "OFF")),
            b -> {
                boolean newVal = !ClientConfig.safe(ClientConfig.ENABLE_BLOB_SHADOWS, true);
                ClientConfig.set(ClientConfig.ENABLE_BLOB_SHADOWS, newVal);
                b.setMessage(Component.literal("Fast Shadows: " + (newVal ? "ON" : "OFF")));
                // All three shadow systems are reset, because they all depend on the master flag.
                BlobShadowRenderer.cleanup();
                net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree
                        .TreeSilhouetteShadowRenderer.cleanup();
                net.mcreator.vrrwtreesandlandscape.client.instancing.render
                        .TerrainHorizonShadowSystem.onConfigChanged();
                // A rebuild is needed here because the tree and terrain labels below are derived
                // from this flag.
                buildAllWidgets();
            }, 0xFF6FE7FF));
        addToggle(col2X, y, btnW, "Extra Entity Contact", ClientConfig.ENABLE_EXTRA_ENTITY_CONTACT_SHADOWS);
        y += 24;

        // The label shows the effective state, which needs both the master flag and the tree flag.
        boolean treeShadowsOn = shadowOn && ClientConfig.safe(ClientConfig.ENABLE_TREE_SHADOWS, true);
        addRenderableWidget(new VrrwButton(x, y, btnW, 20,
            Component.literal("Tree Silhouettes: " + (treeShadowsOn ? "ON" : "OFF")),
            b -> {
                // The new value is the opposite of the effective state, not of the stored tree
                // flag. For example, with the master off and trees on, the button shows OFF and a
                // click sets trees to true.
                boolean currentlyEffective = ClientConfig.safe(ClientConfig.ENABLE_BLOB_SHADOWS, true)
                        && ClientConfig.safe(ClientConfig.ENABLE_TREE_SHADOWS, true);
                boolean newVal = !currentlyEffective;
                // Both writes go in one batch; turning trees on also turns the master on so the
                // change is visible, while turning off clears only the tree flag and leaves the
                // master alone.
                ClientConfig.runBatched(() -> {
                    ClientConfig.set(ClientConfig.ENABLE_TREE_SHADOWS, newVal);
                    if (newVal) ClientConfig.set(ClientConfig.ENABLE_BLOB_SHADOWS, true);
                });
                net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree
                        .TreeSilhouetteShadowRenderer.cleanup();
                net.mcreator.vrrwtreesandlandscape.client.instancing.render
                        .TerrainHorizonShadowSystem.onConfigChanged();
                buildAllWidgets();
            }, 0xFF6FE7FF));

        boolean terrainShadowsOn = shadowOn
                && ClientConfig.safe(ClientConfig.ENABLE_TERRAIN_HORIZON_SHADOWS, true);
        addRenderableWidget(new VrrwButton(col2X, y, btnW, 20,
            Component.literal("Terrain / Mountains: " + (terrainShadowsOn ? "ON" : "OFF")),
            b -> {
                // Same effective-state rule as the tree button, applied to the terrain horizon
                // flag.
                boolean currentlyEffective = ClientConfig.safe(ClientConfig.ENABLE_BLOB_SHADOWS, true)
                        && ClientConfig.safe(ClientConfig.ENABLE_TERRAIN_HORIZON_SHADOWS, true);
                boolean newVal = !currentlyEffective;
                ClientConfig.runBatched(() -> {
                    ClientConfig.set(ClientConfig.ENABLE_TERRAIN_HORIZON_SHADOWS, newVal);
                    if (newVal) ClientConfig.set(ClientConfig.ENABLE_BLOB_SHADOWS, true);
                });
                net.mcreator.vrrwtreesandlandscape.client.instancing.render
                        .TerrainHorizonShadowSystem.onConfigChanged();
                buildAllWidgets();
            }, 0xFF6FE7FF));
        y += 24;

        addSlider(x, y, btnW, "Shadow Intensity", ClientConfig.SHADOW_INTENSITY, 0.0, 1.0);
        // The distance slider has its own mapping from slider position to blocks instead of the
        // generic integer slider.
        addShadowDistanceSlider(col2X, y, btnW);
        y += 24;
        addSlider(x, y, btnW, "Silhouette Scale",
                ClientConfig.TREE_SHADOW_SIZE, 0.5, 3.0);
        // Mountain-shadow distance moves in 32-block steps; see horizonDistanceFor.
        addHorizonShadowDistanceSlider(col2X, y, btnW);
        y += 24;
        addSlider(x, y, btnW, "Mountain Shadow Strength",
                ClientConfig.HORIZON_SHADOW_INTENSITY, 0.0, 0.72);
        addSlider(col2X, y, btnW, "Surface Shading",
                ClientConfig.TERRAIN_SHADE_STRENGTH, 0.0, 1.0);
        // The extra 5 pixels separate the preset row from the sliders.
        y += 29;

        // A third of the width minus gaps, between 20 and 60 pixels; a 400-pixel panel gives (400
        // - 10) / 3 = 130, capped to 60.
        int presetW = Math.max(20, Math.min(60, (w - 10) / 3));
        addRenderableWidget(new VrrwButton(x, y, presetW, 20, Component.literal("Off"), b -> {
            // "Off" keeps Low's numeric values but switches the master and the tree and terrain
            // flags off.
            applyShadowPreset(false, false, 0.25, 32, 0.32, 0.40, 128);
            buildAllWidgets();
        }, 0xFF6FE7FF));
        addRenderableWidget(new VrrwButton(x + presetW + 5, y, presetW, 20, Component.literal("Low"), b -> {
            applyShadowPreset(true, true, 0.25, 32, 0.32, 0.40, 128);
            buildAllWidgets();
        }, 0xFF6FE7FF));
        addRenderableWidget(new VrrwButton(x + (presetW + 5) * 2, y, presetW, 20, Component.literal("High"), b -> {
            // High raises intensity, blob distance 32 to 64, horizon strength, surface shading and
            // horizon distance 128 to 256.
            applyShadowPreset(true, true, 0.40, 64, 0.55, 1.00, 256);
            buildAllWidgets();
        }, 0xFF6FE7FF));
    }

    private void addShadowDistanceSlider(int x, int y, int width) {
        // Stored default 64 puts the handle at (64 - 16) / 240 = 0.2.
        int currentDist = ClientConfig.safeInt(ClientConfig.SHADOW_MAX_DISTANCE, 64);
        addRenderableWidget(new AbstractSliderButton(x, y, width, 20,
                shadowDistanceMessage(currentDist), (currentDist - 16) / 240.0) {
            @Override
            protected void updateMessage() {
                // The slider covers 16 to 256 blocks with truncation; position 0.5 gives 16 + 120
                // = 136.
                int val = 16 + (int) (value * 240.0);
                setMessage(shadowDistanceMessage(val));
            }

            @Override
            protected void applyValue() {
                int val = 16 + (int) (value * 240.0);
                // Every applied value also notifies the terrain horizon system, since the same
                // distance setting is passed there.
                ClientConfig.set(ClientConfig.SHADOW_MAX_DISTANCE, val);
                net.mcreator.vrrwtreesandlandscape.client.instancing.render
                        .TerrainHorizonShadowSystem.onConfigChanged();
            }
        });
    }

    private static Component shadowDistanceMessage(int distance) {
        return Component.literal("Blob Distance: " + distance);
    }

    private void addHorizonShadowDistanceSlider(int x, int y, int width) {
        // Stored default 256 puts the handle at (256 - 32) / 480, about 0.467, which maps back to
        // 256 through horizonDistanceFor.
        int current = ClientConfig.safeInt(ClientConfig.HORIZON_SHADOW_DISTANCE, 256);
        addRenderableWidget(new AbstractSliderButton(x, y, width, 20,
                horizonDistanceMessage(current), (current - 32) / 480.0) {
            @Override
            protected void updateMessage() {
                setMessage(horizonDistanceMessage(horizonDistanceFor(value)));
            }

            @Override
            protected void applyValue() {
                // The value is snapped before it is stored, so the config only ever receives
                // multiples of 32 offset from 32.
                ClientConfig.set(ClientConfig.HORIZON_SHADOW_DISTANCE,
                        horizonDistanceFor(value));
                net.mcreator.vrrwtreesandlandscape.client.instancing.render
                        .TerrainHorizonShadowSystem.onConfigChanged();
            }
        });
    }

    private static int horizonDistanceFor(double sliderValue) {
        // The position is scaled to 480 blocks, divided into fifteen 32-block steps, rounded, and
        // clamped to 32 to 512. For example, 0.5 gives 240 / 32 = 7.5, rounded to 8, then 32 + 256
        // = 288.
        return Math.max(32, Math.min(512, 32
                + (int) Math.round(sliderValue * 480.0 / 32.0) * 32));
    }

    private static Component horizonDistanceMessage(int distance) {
        return Component.literal("Mountain Shadows: " + distance);
    }

    /**
     * One preset writer for Off, Low and High. The trees argument drives both the tree-silhouette
     * and terrain-horizon flags, while block, entity and extra contact shadows are always switched
     * off.
     */
    private static void applyShadowPreset(boolean enabled, boolean trees, double intensity,
            int maxDistance, double horizonIntensity, double terrainShadeStrength,
            int horizonDistance) {
        // All twelve writes are batched together, so the config sees the preset as one change.
        ClientConfig.runBatched(() -> {
            ClientConfig.set(ClientConfig.ENABLE_BLOB_SHADOWS, enabled);
            ClientConfig.set(ClientConfig.ENABLE_TREE_SHADOWS, trees);
            ClientConfig.set(ClientConfig.ENABLE_TERRAIN_HORIZON_SHADOWS, trees);
            ClientConfig.set(ClientConfig.ENABLE_BLOCK_SHADOWS, false);
            ClientConfig.set(ClientConfig.ENABLE_ENTITY_SHADOWS, false);
            ClientConfig.set(ClientConfig.ENABLE_EXTRA_ENTITY_CONTACT_SHADOWS, false);
            ClientConfig.set(ClientConfig.SHADOW_INTENSITY, intensity);
            // Silhouette scale is the same 1.02 in every preset.
            ClientConfig.set(ClientConfig.TREE_SHADOW_SIZE, 1.02);
            ClientConfig.set(ClientConfig.SHADOW_MAX_DISTANCE, maxDistance);
            ClientConfig.set(ClientConfig.HORIZON_SHADOW_INTENSITY, horizonIntensity);
            ClientConfig.set(ClientConfig.TERRAIN_SHADE_STRENGTH, terrainShadeStrength);
            ClientConfig.set(ClientConfig.HORIZON_SHADOW_DISTANCE, horizonDistance);
        });
        // The runtime kill switch is cleared as well; otherwise a preset that enables shadows
        // would still render nothing while the flag stayed set.
        net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles
                .DISABLE_SHADOWS = false;
        // The three shadow systems are reset after the batch, so they read the new values.
        BlobShadowRenderer.cleanup();
        net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree
                .TreeSilhouetteShadowRenderer.cleanup();
        net.mcreator.vrrwtreesandlandscape.client.instancing.render
                .TerrainHorizonShadowSystem.onConfigChanged();
    }
    
    // ============ TAB: TREES (LOD SYSTEM) ============
    private void initTreesTab(int x, int y, int w) {
        int btnW = Math.min(200, w);
        // Runtime-only and inverted like the Shading tab toggles; rows here are 22 pixels apart.
        addRuntimeToggle(x, y, btnW, "Render Near Trees",
                () -> !net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles.DISABLE_TREES,
                v -> net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles.DISABLE_TREES = !v);
        y += 22;
        addRuntimeToggle(x, y, btnW, "Render Impostors",
                () -> !net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles.DISABLE_IMPOSTORS,
                v -> net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles.DISABLE_IMPOSTORS = !v);
        y += 22;

        boolean seasonsEnabled = ClientConfig.safe(ClientConfig.ENABLE_TREE_SEASONS, false);
        addRenderableWidget(new VrrwButton(x, y, btnW, 20,
            Component.literal("Season Leaves: " + (seasonsEnabled ? "ON" : "OFF")),
            b -> {
                // After flipping the flag, TreeSeasonRuntime.syncFromConfig is called so the
                // season state follows the stored value.
                boolean next = !ClientConfig.safe(ClientConfig.ENABLE_TREE_SEASONS, false);
                ClientConfig.set(ClientConfig.ENABLE_TREE_SEASONS, next);
                TreeSeasonRuntime.syncFromConfig();
                b.setMessage(Component.literal("Season Leaves: " + (next ? "ON" : "OFF")));
            }, 0xFF6FE7FF));
        y += 32;

        // Render mode row: shows the active (locked) mode and, if it differs,
        // the configured mode that needs a restart.
        String[] renderModes = {"OBJ Trees", "Bezier Trees"};
        // The active mode is the locked one; the configured mode can differ from it, and the label
        // then shows both with a restart note.
        int lockedMode = ClientConfig.getLockedTreeMode();
        // TreeCommonConfig.configuredMode() takes precedence; a negative result falls back to the
        // client config's render mode.
        int configMode = net.mcreator.vrrwtreesandlandscape.config.TreeCommonConfig.configuredMode();
        if (configMode < 0) configMode = ClientConfig.safeInt(ClientConfig.TREE_RENDER_MODE, 0);
        boolean changePending = ClientConfig.isTreeModeChangePending();
        // Both modes are reduced modulo 2 before indexing the two labels.
        String modeLabel = "Active: " + renderModes[lockedMode % 2];
        if (changePending) modeLabel += " -> " + renderModes[configMode % 2] + " (Restart!)";
        addRenderableWidget(new VrrwButton(x, y, btnW, 20,
            Component.literal(modeLabel),
            b -> {
                // The click resolves the configured mode the same way as the build step, then
                // flips it between 0 and 1.
                int configured = net.mcreator.vrrwtreesandlandscape.config.TreeCommonConfig.configuredMode();
                if (configured < 0) configured = ClientConfig.safeInt(ClientConfig.TREE_RENDER_MODE, 0);
                int newMode = (configured + 1) % 2;
                ClientConfig.set(ClientConfig.TREE_RENDER_MODE, newMode);
                // The new mode is written to both the client config and TreeCommonConfig, then the
                // pending state is queried again to build the label.
                net.mcreator.vrrwtreesandlandscape.config.TreeCommonConfig.setPreferredMode(newMode);
                boolean pending = ClientConfig.isTreeModeChangePending();
                String label = "Active: " + renderModes[ClientConfig.getLockedTreeMode() % 2];
                if (pending) label += " -> " + renderModes[newMode] + " (Restart!)";
                b.setMessage(Component.literal(label));
            }, 0xFF6FE7FF));
        y += 22;
        // A disabled 14-pixel-tall button used as an inline note.
        Button modeInfo = addRenderableWidget(new VrrwButton(x, y, btnW, 14,
            Component.literal("World mode is server-authoritative"),
            b -> {}, 0xFF6FE7FF));
        modeInfo.active = false;
        y += 24;
        
        // Geometry distance slider (in blocks)
        int currentGeo = ClientConfig.safeInt(ClientConfig.TREE_GEOMETRY_DISTANCE, 32);
        addRenderableWidget(new AbstractSliderButton(x, y, btnW, 20,
            Component.literal("Geometry Dist: " + currentGeo), (currentGeo - 8) / 120.0) {
            @Override
            protected void updateMessage() {
                // Maps position to 8 to 128 blocks with truncation; 0.5 gives 68.
                int val = 8 + (int)(value * 120.0);
                setMessage(Component.literal("Geometry Dist: " + val));
            }
            @Override
            protected void applyValue() {
                int val = 8 + (int)(value * 120.0);
                ClientConfig.set(ClientConfig.TREE_GEOMETRY_DISTANCE, val);
            }
        });
        y += 25;
        
        // Impostor max distance slider (in blocks)
        int currentImpMax = ClientConfig.safeInt(ClientConfig.TREE_IMPOSTOR_DISTANCE, 192);
        addRenderableWidget(new AbstractSliderButton(x, y, btnW, 20,
            Component.literal("Impostor Max: " + currentImpMax), currentImpMax / 512.0) {
            @Override
            protected void updateMessage() {
                // Maps 0 to 512 blocks with truncation.
                int val = (int)(value * 512.0);
                setMessage(Component.literal("Impostor Max: " + val));
            }
            @Override
            protected void applyValue() {
                int val = (int)(value * 512.0);
                ClientConfig.set(ClientConfig.TREE_IMPOSTOR_DISTANCE, val);
            }
        });
        y += 25;

        // Impostor texture resolution cycles 64 -> 128 -> 256; a change takes effect after a restart.
        int configuredImpostorResolution = normalizedImpostorResolution(
            ClientConfig.safeInt(ClientConfig.TREE_IMPOSTOR_RESOLUTION, 128));
        int activeImpostorResolution = ClientConfig.getLockedTreeImpostorResolution();
        String resolutionLabel = impostorResolutionLabel(activeImpostorResolution, configuredImpostorResolution);
        addRenderableWidget(new VrrwButton(x, y, btnW, 20,
            Component.literal(resolutionLabel),
            b -> {
                int configured = normalizedImpostorResolution(
                    ClientConfig.safeInt(ClientConfig.TREE_IMPOSTOR_RESOLUTION, 128));
                // Cycles 64 to 128 to 256 and back to 64.
                int next = configured == 64 ? 128 : configured == 128 ? 256 : 64;
                ClientConfig.set(ClientConfig.TREE_IMPOSTOR_RESOLUTION, next);
                // The label compares the locked resolution with the new configured one and adds a
                // restart note when they differ.
                b.setMessage(Component.literal(impostorResolutionLabel(
                        ClientConfig.getLockedTreeImpostorResolution(), next)));
            }, 0xFF6FE7FF));
        y += 25;
        
        // Hysteresis slider (0.05 - 0.30)
        double currentHyst = ClientConfig.safeDouble(ClientConfig.LOD_HYSTERESIS_FACTOR, 0.12);
        addRenderableWidget(new AbstractSliderButton(x, y, btnW, 20,
            Component.literal("Hysteresis: " + String.format("%.2f", currentHyst)), (currentHyst - 0.05) / 0.25) {
            @Override
            protected void updateMessage() {
                // Maps position linearly to 0.05 to 0.30; 0.5 gives 0.175, shown as 0.18.
                double val = 0.05 + value * 0.25;
                setMessage(Component.literal("Hysteresis: " + String.format("%.2f", val)));
            }
            @Override
            protected void applyValue() {
                double val = 0.05 + value * 0.25;
                ClientConfig.set(ClientConfig.LOD_HYSTERESIS_FACTOR, val);
            }
        });
        y += 30;
        
        // Profiler toggle
        addToggle(x, y, btnW, "Render Profiler", ClientConfig.ENABLE_RENDER_PROFILER);
        y += 30;
        
        // Action buttons
        addRenderableWidget(new VrrwButton(x, y, btnW, 20, Component.literal("Rebuild Impostors"), b -> {
            // Discards all impostor data held by TreeImpostorRenderer.
            net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.TreeImpostorRenderer.clearAll();
        }, 0xFF6FE7FF));
        y += 22;
        addRenderableWidget(new VrrwButton(x, y, btnW, 20, Component.literal("Rebuild Geometry"), b -> {
            // Marks tree geometry dirty through ChunkSpatialIndex.
            net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.ChunkSpatialIndex.markAllGeometryDirty();
        }, 0xFF6FE7FF));
        y += 22;
        addRenderableWidget(new VrrwButton(x, y, btnW, 20, Component.literal("Rebuild Impostor Atlas"), b -> {
            // The atlas is released first, then every impostor is marked dirty so it is drawn into
            // a fresh atlas.
            net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.ImpostorTextureAtlas.cleanup();
            net.mcreator.vrrwtreesandlandscape.client.instancing.render.tree.ChunkSpatialIndex.markAllImpostorsDirty();
        }, 0xFF6FE7FF));
        y += 30;
        
        // Preset buttons
        int presetW = 60;
        // Presets set only geometry distance, impostor distance and hysteresis, then rebuild so
        // the three sliders show the new values.
        addRenderableWidget(new VrrwButton(x, y, presetW, 20, Component.literal("Fast"), b -> {
            ClientConfig.set(ClientConfig.TREE_GEOMETRY_DISTANCE, 16);
            ClientConfig.set(ClientConfig.TREE_IMPOSTOR_DISTANCE, 96);
            ClientConfig.set(ClientConfig.LOD_HYSTERESIS_FACTOR, 0.08);
            buildAllWidgets();
        }, 0xFF6FE7FF));
        addRenderableWidget(new VrrwButton(x + presetW + 5, y, presetW, 20, Component.literal("Balanced"), b -> {
            ClientConfig.set(ClientConfig.TREE_GEOMETRY_DISTANCE, 32);
            ClientConfig.set(ClientConfig.TREE_IMPOSTOR_DISTANCE, 192);
            ClientConfig.set(ClientConfig.LOD_HYSTERESIS_FACTOR, 0.12);
            buildAllWidgets();
        }, 0xFF6FE7FF));
        addRenderableWidget(new VrrwButton(x + (presetW + 5) * 2, y, presetW, 20, Component.literal("Quality"), b -> {
            ClientConfig.set(ClientConfig.TREE_GEOMETRY_DISTANCE, 64);
            ClientConfig.set(ClientConfig.TREE_IMPOSTOR_DISTANCE, 384);
            ClientConfig.set(ClientConfig.LOD_HYSTERESIS_FACTOR, 0.15);
            buildAllWidgets();
        }, 0xFF6FE7FF));
        // The preset row is the last one; its bottom edge becomes the hint baseline and sets the
        // scroll range.
        hintBaselineY = Math.max(hintBaselineY, y + 20);
    }

    private static int normalizedImpostorResolution(int value) {
        // Thresholds halfway between the allowed sizes: 95 gives 64, 96 to 191 give 128, and 192
        // or more give 256.
        if (value < 96) return 64;
        if (value < 192) return 128;
        return 256;
    }

    private static String impostorResolutionLabel(int active, int configured) {
        String label = "Impostor PNG: " + active + "px";
        // For example, active 128 and configured 256 give "Impostor PNG: 128px -> 256px
        // (Restart!)".
        if (configured != active) label += " -> " + configured + "px (Restart!)";
        return label;
    }
    
    // ============ TAB: GRASS ============
    private void initGrassTab(int x, int y, int w) {
        int btnW = Math.min(200, w);
        
        // Enable toggle
        boolean grassOn = ClientConfig.safe(ClientConfig.ENABLE_PROCEDURAL_GRASS, true)
                && !net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles.DISABLE_GRASS;
        addRenderableWidget(new VrrwButton(x, y, btnW, 20,
            Component.literal("Render Grass: " + (grassOn ? "ON" : "OFF")),
            b -> {
                boolean currentlyOn = ClientConfig.safe(ClientConfig.ENABLE_PROCEDURAL_GRASS, true)
                        && !net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles.DISABLE_GRASS;
                // The new value is the opposite of the effective state. The runtime flag is always
                // cleared, so with the config on and the runtime switch set, a click turns grass
                // ON instead of writing OFF to the config.
                boolean newVal = !currentlyOn;
                net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles.DISABLE_GRASS = false;
                ClientConfig.set(ClientConfig.ENABLE_PROCEDURAL_GRASS, newVal);
                b.setMessage(Component.literal("Render Grass: " + (newVal ? "ON" : "OFF")));
                // Only switching off clears the grass renderer's cache.
                if (!newVal) {
                    net.mcreator.vrrwtreesandlandscape.client.instancing.render
                            .ProceduralGrassRenderer.clearCache();
                }
            }, 0xFF6FE7FF));

        boolean profilesStacked;
        int profileX;
        int profileY;
        int profileW;
        // Side by side needs room for the toggle, a 12-pixel gap and a 170-pixel profile column;
        // otherwise the profile buttons move to their own row below the toggle.
        if (w >= btnW + 170 + 12) {
            profilesStacked = false;
            profileX = x + btnW + 12;
            profileY = y;
            // The profile column takes the rest of the width, capped at 280.
            profileW = Math.min(280, w - btnW - 12);
        } else {
            profilesStacked = true;
            y += 25;
            profileX = x;
            profileY = y;
            profileW = btnW;
        }
        addRenderableWidget(new VrrwButton(profileX, profileY, profileW, 20,
            Component.literal("Biome Grass & Textures\u2026"),
            b -> minecraft.setScreen(new GrassBiomeTextureScreen(this)),
            0xFFFFD86A));
        // A disabled button showing GrassBiomeTextureScreen.compactStatus() under the profile
        // button.
        var biomeStatus = addRenderableWidget(new VrrwButton(profileX, profileY + 23,
            profileW, 18, Component.literal(GrassBiomeTextureScreen.compactStatus()),
            button -> {}, 0xFF6FE7FF));
        biomeStatus.active = false;
        // GrassBiomeProfileUiModel decides how far to move down, based on whether the profile
        // buttons were stacked.
        y += GrassBiomeProfileUiModel.grassTabPostProfileAdvance(profilesStacked);
        
        // Blade size
        addSlider(x, y, btnW, "Card Half-Width", ClientConfig.GRASS_WIDTH, 0.1, 1.6);
        addSlider(x, y + 25, btnW, "Reference Height", ClientConfig.GRASS_HEIGHT, 0.1, 1.6);
        y += 60;
        
        // Part 1: Blade Distribution
        String[] densityNames = {"Sparse", "Normal", "Dense"};
        // The stored index is used for the label directly, while the click handler below keeps it
        // within 0 to 2 by cycling modulo 3.
        int currentDensity = ClientConfig.safeInt(ClientConfig.GRASS_DENSITY, 1);
        addRenderableWidget(new VrrwButton(x, y, btnW, 20,
            Component.literal("Density: " + densityNames[currentDensity]),
            b -> {
                int next = (ClientConfig.safeInt(ClientConfig.GRASS_DENSITY, 1) + 1) % 3;
                ClientConfig.set(ClientConfig.GRASS_DENSITY, next);
                b.setMessage(Component.literal("Density: " + densityNames[next]));
            }, 0xFF6FE7FF));
        y += 25;
        
        addSlider(x, y, btnW, "Grass Amount x", ClientConfig.GRASS_AMOUNT_MULTIPLIER, 0.25, 5.0);
        y += 25;
        
        // Blades per block (blade count per block)
        addRenderableWidget(new AbstractSliderButton(x, y, btnW, 20,
            Component.literal("Blades/Block: " + ClientConfig.safeInt(ClientConfig.GRASS_BLADES_PER_BLOCK, 1)),
            (ClientConfig.safeInt(ClientConfig.GRASS_BLADES_PER_BLOCK, 1) - 1) / 2.0) {
            @Override
            protected void updateMessage() {
                // Rounds to 1, 2 or 3; positions below 0.25 give 1 and those from 0.75 up give 3.
                int val = 1 + (int) Math.round(value * 2.0);
                setMessage(Component.literal("Blades/Block: " + val));
            }
            @Override
            protected void applyValue() {
                int val = 1 + (int) Math.round(value * 2.0);
                ClientConfig.set(ClientConfig.GRASS_BLADES_PER_BLOCK, val);
            }
        });
        y += 25;
        
        // Part 2: Natural Clumping
        addSlider(x, y, btnW, "Natural Clumping", ClientConfig.GRASS_CLUMPING, 0.0, 1.0);
        y += 25;
        addSlider(x, y, btnW, "Patch Size", ClientConfig.GRASS_CLUMP_SIZE, 2, 64);
        y += 35;
        
        // Part 3: Wind Animation
        addSlider(x, y, btnW, "Wind Strength", ClientConfig.GRASS_WIND_STRENGTH, 0.0, 2.0);
        addSlider(x, y + 25, btnW, "Wind Speed", ClientConfig.GRASS_WIND_SPEED, 0.1, 3.0);
        y += 60;
        
        // Part 4: Color Variation
        addToggle(x, y, btnW, "Color Variation", ClientConfig.GRASS_COLOR_VARIATION);
        addSlider(x, y + 25, btnW, "Color Spread", ClientConfig.GRASS_COLOR_SPREAD, 0.0, 1.0);
        addSlider(x, y + 50, btnW, "Color Warmth", ClientConfig.GRASS_COLOR_WARMTH, 0.0, 1.0);
        addSlider(x, y + 75, btnW, "Tip Warmth", ClientConfig.GRASS_TIP_WARMTH, 0.0, 1.0);
        // The fourth colour slider sits at y + 75, so moving 75 and then 35 leaves a 15-pixel gap
        // below it.
        y += 75;
        y += 35;

        // Part 5: LOD (distances)
        addSquaredDistanceSlider(x, y, btnW, "View Dist", ClientConfig.GRASS_VIEW_DISTANCE, 10, 512);
        y += 25;
        addSquaredDistanceSlider(x, y, btnW, "Wave Dist", ClientConfig.GRASS_WAVING_DISTANCE, 10, 512);
        y += 25;
        addSquaredDistanceSlider(x, y, btnW, "LOD Dist", ClientConfig.GRASS_LOD_DISTANCE, 10, 512);
        y += 40;
        
        // Preset buttons
        int presetW = 60;
        // Off clears the runtime kill switch, so only the config flag keeps grass disabled, and
        // then empties the renderer cache.
        addRenderableWidget(new VrrwButton(x, y, presetW, 20, Component.literal("Off"), b -> {
            net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles
                    .DISABLE_GRASS = false;
            ClientConfig.set(ClientConfig.ENABLE_PROCEDURAL_GRASS, false);
            ProceduralGrassRenderer.clearCache();
            buildAllWidgets();
        }, 0xFF6FE7FF));
        addRenderableWidget(new VrrwButton(x + presetW + 5, y, presetW, 20, Component.literal("Low"), b -> {
            net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles
                    .DISABLE_GRASS = false;
            ClientConfig.set(ClientConfig.ENABLE_PROCEDURAL_GRASS, true);
            ClientConfig.set(ClientConfig.GRASS_WIDTH, 0.8);
            ClientConfig.set(ClientConfig.GRASS_HEIGHT, 0.6);
            ClientConfig.set(ClientConfig.GRASS_DENSITY, 0);
            ClientConfig.set(ClientConfig.GRASS_BLADES_PER_BLOCK, 1);
            // Squared distances: 5000 is about 71 blocks, 500 about 22 and 2500 exactly 50, which
            // is what the distance sliders show after the rebuild.
            ClientConfig.set(ClientConfig.GRASS_VIEW_DISTANCE, 5000);
            ClientConfig.set(ClientConfig.GRASS_WAVING_DISTANCE, 500);
            ClientConfig.set(ClientConfig.GRASS_LOD_DISTANCE, 2500);
            ClientConfig.set(ClientConfig.GRASS_AMOUNT_MULTIPLIER, 1.0);
            ClientConfig.set(ClientConfig.GRASS_CLUMPING, 0.0);
            ClientConfig.set(ClientConfig.GRASS_CLUMP_SIZE, 12);
            ClientConfig.set(ClientConfig.GRASS_WIND_STRENGTH, 0.75);
            ClientConfig.set(ClientConfig.GRASS_WIND_SPEED, 1.0);
            ClientConfig.set(ClientConfig.GRASS_COLOR_VARIATION, true);
            buildAllWidgets();
        }, 0xFF6FE7FF));
        addRenderableWidget(new VrrwButton(x + (presetW + 5) * 2, y, presetW, 20, Component.literal("High"), b -> {
            net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles
                    .DISABLE_GRASS = false;
            ClientConfig.set(ClientConfig.ENABLE_PROCEDURAL_GRASS, true);
            ClientConfig.set(ClientConfig.GRASS_WIDTH, 0.8);
            ClientConfig.set(ClientConfig.GRASS_HEIGHT, 0.6);
            ClientConfig.set(ClientConfig.GRASS_DENSITY, 2);
            ClientConfig.set(ClientConfig.GRASS_BLADES_PER_BLOCK, 3);
            // Squared distances again: 20000 is about 141 blocks, 8000 about 89 and 10000 exactly
            // 100.
            ClientConfig.set(ClientConfig.GRASS_VIEW_DISTANCE, 20000);
            ClientConfig.set(ClientConfig.GRASS_WAVING_DISTANCE, 8000);
            ClientConfig.set(ClientConfig.GRASS_LOD_DISTANCE, 10000);
            ClientConfig.set(ClientConfig.GRASS_AMOUNT_MULTIPLIER, 1.0);
            ClientConfig.set(ClientConfig.GRASS_CLUMPING, 0.0);
            ClientConfig.set(ClientConfig.GRASS_CLUMP_SIZE, 12);
            ClientConfig.set(ClientConfig.GRASS_WIND_STRENGTH, 1.0);
            ClientConfig.set(ClientConfig.GRASS_WIND_SPEED, 1.0);
            ClientConfig.set(ClientConfig.GRASS_COLOR_VARIATION, true);
            buildAllWidgets();
        }, 0xFF6FE7FF));
        hintBaselineY = Math.max(hintBaselineY, y + 20);
    }
    
    // ============ TAB: PBR METALLIC ============
    private void initPbrMetallicTab(int x, int y, int w) {
        // A fixed 180-pixel left column for the toggle and selected list. The search column starts
        // 20 pixels to its right and is at most 220 wide; a 400-pixel panel gives min(220, 400 -
        // 210) = 190.
        int leftW = 180;
        int rightX = x + leftW + 20;
        int rightW = Math.min(220, w - leftW - 30);
        
        // Enable toggle
        boolean pbrEnabled = ClientConfig.safe(ClientConfig.ENABLE_PBR_METALLIC, false);
        // The label is fixed at build time, so the fallback suffix reflects the renderer state
        // when the tab was built.
        String pbrLabel = "Enable Solid PBR"
                + (RendererCompat.canUseVanillaTerrainPipeline() ? "" : " (renderer fallback)");
        addRenderableWidget(new VrrwButton(x, y, leftW, 20,
            Component.literal(pbrLabel + ": " + (pbrEnabled ? "ON" : "OFF")),
            b -> {
                boolean newValue = !ClientConfig.safe(ClientConfig.ENABLE_PBR_METALLIC, false);
                ClientConfig.set(ClientConfig.ENABLE_PBR_METALLIC, newValue);
                b.setMessage(Component.literal(pbrLabel + ": " + (newValue ? "ON" : "OFF")));
                // Only switching on requests a marker-section rebuild; switching off writes the
                // flag alone.
                if (newValue) {
                    rebuildPbrChunks();
                }
            }, 0xFF6FE7FF));
        y += 30;
        
        // Clear PBR Effects button
        addRenderableWidget(new VrrwButton(x, y, leftW, 20, Component.literal("Clear PBR Effects"), b -> {
            // The marker revision is sampled before the change, so sections are rebuilt only if
            // clearing actually altered the markers.
            long previousMarkers = PbrMetallicManager.getMarkerRevision();
            PbrMetallicManager.clearPbrEffects();
            // The editor is closed, because the block being edited may just have been cleared.
            pbrEditingBlock = null;
            pbrEditingSettings = null;
            rebuildPbrChunksIfChanged(previousMarkers);
            buildAllWidgets();
        }, 0xFF6FE7FF));
        y += 25;
        
        // Selected blocks list (compact)
        List<String> selected = new ArrayList<>(PbrMetallicManager.getPbrSelectedBlocks());
        Collections.sort(selected);
        
        if (!selected.isEmpty()) {
            // Six rows of 20 pixels, starting at pbrSelectedScroll; the loop stops early at the
            // end of the list.
            int selMaxVisible = 6;
            String[] colorNames = {"G", "S", "C", "B", "I", "R", "E", "A"};
            for (int i = 0; i < selMaxVisible && (i + pbrSelectedScroll) < selected.size(); i++) {
                String blockId = selected.get(i + pbrSelectedScroll);
                PbrMetallicManager.BlockPbrSettings settings = PbrMetallicManager.getSettings(blockId);
                // Text after the first colon is shown; names longer than 14 characters become 11
                // characters plus "...".
                String shortName = blockId.contains(":") ? blockId.substring(blockId.indexOf(':') + 1) : blockId;
                if (shortName.length() > 14) shortName = shortName.substring(0, 11) + "...";
                // Colour index 0 to 7 selects one of the eight letters; missing settings or any
                // other index show "?".
                String colorLabel = (settings != null && settings.color >= 0 && settings.color < 8) 
                    ? colorNames[settings.color] : "?";
                boolean isEditing = blockId.equals(pbrEditingBlock);
                int btnY = y + i * 20;
                // Shorter block widget
                addRenderableWidget(new VrrwButton(x, btnY, leftW - 25, 18,
                    Component.literal((isEditing ? "> " : "") + shortName + " [" + colorLabel + "]"),
                    b -> {
                        // Clicking the block already being edited closes the editor; clicking any
                        // other block opens it with the object returned by copy(), or with new
                        // default settings when none exist.
                        if (pbrEditingBlock != null && pbrEditingBlock.equals(blockId)) {
                            pbrEditingBlock = null;
                            pbrEditingSettings = null;
                        } else {
                            pbrEditingBlock = blockId;
                            PbrMetallicManager.BlockPbrSettings s = PbrMetallicManager.getSettings(blockId);
                            pbrEditingSettings = s != null ? s.copy() : new PbrMetallicManager.BlockPbrSettings();
                        }
                        buildAllWidgets();
                    }, 0xFF6FE7FF));
                // X button to delete
                addRenderableWidget(new VrrwButton(x + leftW - 22, btnY, 22, 18,
                    Component.literal("X"),
                    b -> {
                        // Same revision check as Clear PBR Effects, limited to one block; the
                        // editor is closed only if it was showing that block.
                        long previousMarkers = PbrMetallicManager.getMarkerRevision();
                        PbrMetallicManager.removePbrEffects(blockId);
                        if (blockId.equals(pbrEditingBlock)) {
                            pbrEditingBlock = null;
                            pbrEditingSettings = null;
                        }
                        rebuildPbrChunksIfChanged(previousMarkers);
                        buildAllWidgets();
                    }, 0xFF6FE7FF));
            }
            
            // Scroll for selected
            int selScrollY = y + selMaxVisible * 20 + 5;
            if (pbrSelectedScroll > 0) {
                addRenderableWidget(new VrrwButton(x, selScrollY, 30, 16, Component.literal("^"),
                    b -> { pbrSelectedScroll = Math.max(0, pbrSelectedScroll - 4); buildAllWidgets(); }, 0xFF6FE7FF));
            }
            if (pbrSelectedScroll + selMaxVisible < selected.size()) {
                addRenderableWidget(new VrrwButton(x + 35, selScrollY, 30, 16, Component.literal("v"),
                    b -> { pbrSelectedScroll += 4; buildAllWidgets(); }, 0xFF6FE7FF));
            }
        }
        
        // Right side: Search box
        int searchY = 50;
        pbrSearchBox = new EditBox(font, rightX, searchY, rightW, 18, Component.literal("Search..."));
        pbrSearchBox.setHint(Component.literal("Search blocks..."));
        // setValue runs before setResponder is attached, so restoring the saved text does not
        // trigger the responder and another rebuild.
        pbrSearchBox.setValue(pbrSearchQuery);
        // Every keystroke stores the query, searches again, returns to the first result and
        // rebuilds the tab. The rebuild replaces pbrSearchBox with a new EditBox, so focus is
        // handed to that new box for typing to continue.
        pbrSearchBox.setResponder(query -> {
            pbrSearchQuery = query;
            pbrSearchResults = PbrMetallicManager.searchBlocks(query);
            pbrSearchScroll = 0;
            buildAllWidgets();
            setFocused(pbrSearchBox);
        });
        addRenderableWidget(pbrSearchBox);
        
        // Search results (compact list) - always from search results
        if (pbrSearchResults.isEmpty()) {
            // An empty result list is filled with the empty-query search, so the list is never
            // left blank just because nothing was typed.
            pbrSearchResults = PbrMetallicManager.searchBlocks("");
        }
        
        int listY = searchY + 25;
        int maxVisible = 5;
        // Five rows 18 pixels apart starting at pbrSearchScroll; names over 20 characters are cut
        // to 17 plus "...".
        for (int i = 0; i < maxVisible && (i + pbrSearchScroll) < pbrSearchResults.size(); i++) {
            String blockId = pbrSearchResults.get(i + pbrSearchScroll);
            String shortName = blockId.contains(":") ? blockId.substring(blockId.indexOf(':') + 1) : blockId;
            if (shortName.length() > 20) shortName = shortName.substring(0, 17) + "...";
            // "[+]" marks blocks that already carry PBR effects.
            boolean isSelected = PbrMetallicManager.hasPbrEffects(blockId);
            addRenderableWidget(new VrrwButton(rightX, listY + i * 18, rightW, 16,
                Component.literal((isSelected ? "[+] " : "") + shortName),
                b -> {
                    // Add block if not already selected
                    if (!PbrMetallicManager.isSelected(blockId)) {
                        long previousMarkers = PbrMetallicManager.getMarkerRevision();
                        PbrMetallicManager.addBlock(blockId);
                        rebuildPbrChunksIfChanged(previousMarkers);
                    }
                    // ALWAYS start editing
                    pbrEditingBlock = blockId;
                    PbrMetallicManager.BlockPbrSettings s = PbrMetallicManager.getSettings(blockId);
                    pbrEditingSettings = s != null ? s.copy() : new PbrMetallicManager.BlockPbrSettings();
                    buildAllWidgets();
                }, 0xFF6FE7FF));
        }
        
        // Scroll buttons
        int scrollBtnY = listY + maxVisible * 18 + 5;
        if (pbrSearchScroll > 0) {
            addRenderableWidget(new VrrwButton(rightX, scrollBtnY, 30, 16, Component.literal("^"),
                b -> { pbrSearchScroll = Math.max(0, pbrSearchScroll - maxVisible); buildAllWidgets(); }, 0xFF6FE7FF));
        }
        if (pbrSearchScroll + maxVisible < pbrSearchResults.size()) {
            addRenderableWidget(new VrrwButton(rightX + 35, scrollBtnY, 30, 16, Component.literal("v"),
                b -> { pbrSearchScroll += maxVisible; buildAllWidgets(); }, 0xFF6FE7FF));
        }
        
        // Editing panel (if a block is being edited)
        if (pbrEditingBlock != null && pbrEditingSettings != null) {
            // The editor starts 30 pixels below the search arrows.
            int editorY = scrollBtnY + 30;
            String editName = pbrEditingBlock.contains(":") 
                ? pbrEditingBlock.substring(pbrEditingBlock.indexOf(':') + 1) : pbrEditingBlock;
            if (editName.length() > 18) editName = editName.substring(0, 15) + "...";
            
            PbrMetallicManager.BlockPbrSettings es = pbrEditingSettings;
            // The stored indices are clamped only for the initial labels. The click handlers cycle
            // the raw stored value modulo the array length.
            int safeEffectMode = Math.max(0, Math.min(es.effectMode, PbrMetallicManager.EFFECT_NAMES.length - 1));
            int safeGlitterMode = Math.max(0, Math.min(es.glitterMode, PbrMetallicManager.GLITTER_NAMES.length - 1));
            int safeColor = Math.max(0, Math.min(es.color, PbrMetallicManager.COLOR_NAMES.length - 1));
            int safeGlitterColor = Math.max(0, Math.min(es.glitterColor, PbrMetallicManager.COLOR_NAMES.length - 1));
            
            // Effect and glitter mode
            addRenderableWidget(new VrrwButton(rightX, editorY, rightW, 18,
                Component.literal("Effect: " + PbrMetallicManager.EFFECT_NAMES[safeEffectMode]),
                b -> { es.effectMode = (es.effectMode + 1) % PbrMetallicManager.EFFECT_NAMES.length;
                       b.setMessage(Component.literal("Effect: " + PbrMetallicManager.EFFECT_NAMES[es.effectMode])); }, 0xFF6FE7FF));
            editorY += 20;
            addRenderableWidget(new VrrwButton(rightX, editorY, rightW, 18,
                Component.literal("Glitter: " + PbrMetallicManager.GLITTER_NAMES[safeGlitterMode]),
                b -> { es.glitterMode = (es.glitterMode + 1) % PbrMetallicManager.GLITTER_NAMES.length;
                       b.setMessage(Component.literal("Glitter: " + PbrMetallicManager.GLITTER_NAMES[es.glitterMode])); }, 0xFF6FE7FF));
            editorY += 20;
            
            // Colors on one line (half width each)
            int colorBtnW = (rightW / 2) - 2;
            addRenderableWidget(new VrrwButton(rightX, editorY, colorBtnW, 18,
                Component.literal("Effect: " + PbrMetallicManager.COLOR_NAMES[safeColor]),
                b -> { es.color = (es.color + 1) % PbrMetallicManager.COLOR_NAMES.length;
                       b.setMessage(Component.literal("Effect: " + PbrMetallicManager.COLOR_NAMES[es.color])); }, 0xFF6FE7FF));
            addRenderableWidget(new VrrwButton(rightX + colorBtnW + 4, editorY, colorBtnW, 18,
                Component.literal("Glitter: " + PbrMetallicManager.COLOR_NAMES[safeGlitterColor]),
                b -> { es.glitterColor = (es.glitterColor + 1) % PbrMetallicManager.COLOR_NAMES.length;
                       b.setMessage(Component.literal("Glitter: " + PbrMetallicManager.COLOR_NAMES[es.glitterColor])); }, 0xFF6FE7FF));
            editorY += 20;

            int safeHeightColor = Math.max(0, Math.min(es.heightmapColor, PbrMetallicManager.COLOR_NAMES.length - 1));
            addRenderableWidget(new VrrwButton(rightX, editorY, rightW, 18,
                Component.literal("Height: " + PbrMetallicManager.COLOR_NAMES[safeHeightColor]),
                b -> { es.heightmapColor = (es.heightmapColor + 1) % PbrMetallicManager.COLOR_NAMES.length;
                       b.setMessage(Component.literal("Height: " + PbrMetallicManager.COLOR_NAMES[es.heightmapColor])); }, 0xFF6FE7FF));
            editorY += 22;
            
            // Effect sliders (2 columns)
            int sliderW = (rightW / 2) - 5;
            addPbrSlider(rightX, editorY, sliderW, "Intensity", es, 0, 0f, 2f);
            addPbrSlider(rightX + sliderW + 10, editorY, sliderW, "Scale", es, 2, 0.1f, 2f);
            editorY += 20;
            addPbrSlider(rightX, editorY, sliderW, "Speed", es, 1, 0f, 3f);
            editorY += 22;
            
            // Glitter Sliders
            addPbrSlider(rightX, editorY, sliderW, "Glit Int", es, 3, 0f, 2f);
            addPbrSlider(rightX + sliderW + 10, editorY, sliderW, "Glit Scale", es, 5, 0.1f, 3f);
            editorY += 20;
            addPbrSlider(rightX, editorY, sliderW, "Glit Speed", es, 4, 0f, 3f);
            editorY += 25;
            
            // Save/Cancel buttons
            final String editBlockId = pbrEditingBlock;
            addRenderableWidget(new VrrwButton(rightX, editorY, rightW/2-2, 20,
                Component.literal("Save"), b -> {
                    long previousMarkers = PbrMetallicManager.getMarkerRevision();
                    // Changes from the editor buttons and sliders are held in es and passed to
                    // updateBlock only here. Markers are rebuilt if the revision moved, and the
                    // rebuild keeps the editor open with the same settings object.
                    PbrMetallicManager.updateBlock(editBlockId, es);
                    rebuildPbrChunksIfChanged(previousMarkers);
                    buildAllWidgets();
                }, 0xFF6FE7FF));
            addRenderableWidget(new VrrwButton(rightX + rightW/2+2, editorY, rightW/2-2, 20,
                Component.literal("Cancel"), b -> {
                    // Cancel discards the working settings without calling updateBlock.
                    pbrEditingBlock = null;
                    pbrEditingSettings = null;
                    buildAllWidgets();
                }, 0xFF6FE7FF));
        }
    }

    private void addPbrSlider(int x, int y, int w, String label,
                              net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.BlockPbrSettings settings,
                              int field, float min, float max) {
        // Field codes: 0 intensity, 1 speed, 2 scale, 3 glitter intensity, 4 glitter speed, 5
        // glitter scale. Any other code reads 1.0 and writes nothing.
        float current;
        switch (field) {
            case 0 -> current = settings.intensity;
            case 1 -> current = settings.speed;
            case 2 -> current = settings.scale;
            case 3 -> current = settings.glitterIntensity;
            case 4 -> current = settings.glitterSpeed;
            case 5 -> current = settings.glitterScale;
            default -> current = 1.0f;
        }
        // Normalised against the slider's range and clamped to 0 to 1. For example, intensity 0.5
        // in 0 to 2 gives 0.25, and a stored 3.0 in the same range starts at the right end.
        double norm = (current - min) / (max - min);
        addRenderableWidget(new net.minecraft.client.gui.components.AbstractSliderButton(x, y, w, 18,
                Component.literal(label + ": " + String.format("%.2f", current)), Math.max(0, Math.min(1, norm))) {
            @Override
            protected void updateMessage() {
                // Maps position linearly back into min to max; label and applied value use the
                // same formula.
                float val = min + (float) value * (max - min);
                this.setMessage(Component.literal(label + ": " + String.format("%.2f", val)));
            }

            @Override
            protected void applyValue() {
                float val = min + (float) value * (max - min);
                switch (field) {
                    // Writes go into the passed settings object and reach the manager only through
                    // the editor's Save button.
                    case 0 -> settings.intensity = val;
                    case 1 -> settings.speed = val;
                    case 2 -> settings.scale = val;
                    case 3 -> settings.glitterIntensity = val;
                    case 4 -> settings.glitterSpeed = val;
                    case 5 -> settings.glitterScale = val;
                }
            }
        });
    }

    // ============ TAB: DEPTH LITE ============
    private void initDepthLiteTab(int x, int y, int w) {
        int btnW = Math.min(240, w);
        // Marked compatible only when the vanilla terrain pipeline can be used and PbrSolidShader
        // reports itself available; otherwise the toggle gets a fallback suffix but stays
        // clickable.
        boolean compatible = RendererCompat.canUseVanillaTerrainPipeline()
                && net.mcreator.vrrwtreesandlandscape.client.shader.PbrSolidShader.isAvailable();
        boolean enabled = ClientConfig.safe(ClientConfig.ENABLE_DEPTH_LITE, false);

        String label = "Global Depth fallbacks" + (compatible ? "" : " (renderer fallback)");
        addRenderableWidget(new VrrwButton(x, y, btnW, 20,
            Component.literal(label + ": " + (enabled ? "ON" : "OFF")),
            b -> {
                boolean newValue = !ClientConfig.safe(ClientConfig.ENABLE_DEPTH_LITE, false);
                // Both the flag and the possible follow-up writes happen in one batch.
                ClientConfig.runBatched(() -> {
                    ClientConfig.set(ClientConfig.ENABLE_DEPTH_LITE, newValue);
                    // When switching on with neither ordinary blocks nor SurfaceNet active,
                    // use the albedo height on ordinary blocks.
                    if (newValue && !ClientConfig.safe(ClientConfig.DEPTH_LITE_APPLY_UNLISTED, false)
                            && !ClientConfig.safe(ClientConfig.DEPTH_LITE_SURFACENET, false)) {
                        ClientConfig.set(ClientConfig.DEPTH_LITE_USE_ALBEDO, true);
                        ClientConfig.set(ClientConfig.DEPTH_LITE_APPLY_UNLISTED, true);
                    }
                });
                b.setMessage(Component.literal(label + ": " + (newValue ? "ON" : "OFF")));
                // A rebuild refreshes the "Global ordinary blocks" label below, which depends on
                // the master flag.
                buildAllWidgets();
            }, 0xFF6FE7FF));
        y += 35;

        // Strength is capped at 0.12.
        addSlider(x, y, btnW, "Strength", ClientConfig.DEPTH_LITE_STRENGTH, 0.0, 0.12);
        y += 25;
        addSlider(x, y, btnW, "Height Contrast", ClientConfig.DEPTH_LITE_CONTRAST, 0.25, 4.0);
        y += 25;
        addSlider(x, y, btnW, "Relief Fade Start (Blocks)", ClientConfig.DEPTH_LITE_FADE_START, 0.0, 32.0);
        y += 25;
        addSlider(x, y, btnW, "Relief Fade End (Blocks)", ClientConfig.DEPTH_LITE_FADE_END, 1.0, 64.0);
        y += 25;
        addSlider(x, y, btnW, "Keep Detail At Range", ClientConfig.RELIEF_MIP_COMPENSATION, 0.0, 1.0);
        y += 25;
        addSlider(x, y, btnW, "Grazing Angle Limit", ClientConfig.GRAZING_ANGLE_MIN, 0.005, 0.2);
        y += 25;
        addToggle(x, y, btnW, "Invert Height", ClientConfig.DEPTH_LITE_INVERT);
        y += 25;
        addToggle(x, y, btnW, "Use Global Albedo Height", ClientConfig.DEPTH_LITE_USE_ALBEDO);
        y += 25;

        addToggle(x, y, btnW, "SurfaceNet Global Fallback", ClientConfig.DEPTH_LITE_SURFACENET);
        y += 25;
        addSlider(x, y, btnW, "SurfaceNet Strength", ClientConfig.DEPTH_LITE_SN_STRENGTH, 0.0, 8.0);
        y += 25;
        addSlider(x, y, btnW, "SurfaceNet Contrast", ClientConfig.DEPTH_LITE_SN_CONTRAST, 0.25, 4.0);
        y += 25;
        // Explicit toggle for applying global Depth to ordinary (non-special) terrain.
        boolean applyUnlisted = ClientConfig.safe(ClientConfig.DEPTH_LITE_APPLY_UNLISTED, false);
        // This read defaults to true while the master toggle's follow-up writes it explicitly; the
        // same default is used again in the click handler.
        boolean globalAlbedo = ClientConfig.safe(ClientConfig.DEPTH_LITE_USE_ALBEDO, true);
        // Four label states: ON needs master, ordinary-block application and albedo height. READY
        // with the master OFF means only application is on. READY with albedo OFF means master and
        // application are on without albedo. OFF means application is off.
        boolean globalOrdinaryActive = enabled && applyUnlisted && globalAlbedo;
        addRenderableWidget(new VrrwButton(x, y, btnW, 20,
            Component.literal("Global ordinary blocks: "
                    + (globalOrdinaryActive ? "ON (near-camera cost)"
                    : applyUnlisted && !enabled ? "READY (fallback master OFF)"
                    : applyUnlisted ? "READY (global albedo OFF)"
                    : "OFF (assigned only / RD32)")),
            b -> {
                // The new value is the negated stored flag; master and albedo are read again after
                // the write so the label matches the current state.
                boolean cur = !ClientConfig.safe(ClientConfig.DEPTH_LITE_APPLY_UNLISTED, false);
                ClientConfig.set(ClientConfig.DEPTH_LITE_APPLY_UNLISTED, cur);
                boolean masterNow = ClientConfig.safe(ClientConfig.ENABLE_DEPTH_LITE, false);
                boolean albedoNow = ClientConfig.safe(ClientConfig.DEPTH_LITE_USE_ALBEDO, true);
                b.setMessage(Component.literal("Global ordinary blocks: "
                        + (cur && masterNow && albedoNow ? "ON (near-camera cost)"
                        : cur && !masterNow ? "READY (fallback master OFF)"
                        : cur ? "READY (global albedo OFF)"
                        : "OFF (assigned only / RD32)")));
            }, 0xFF6FE7FF));
        y += 25;
        addRenderableWidget(new VrrwButton(x, y, btnW, 20,
            Component.literal("Per-block / JSON / OBJ settings..."),
            b -> minecraft.setScreen(new DepthMaterialScreen(this)), 0xFF6FE7FF));
        List<String> depthBlocks = new ArrayList<>();
        int enabledDepthBlocks = 0;
        // Collects the selected blocks whose settings carry a depth override and counts how many
        // of those have depth enabled; the rest are counted as vetoes.
        for (String id : PbrMetallicManager.getSelectedBlocks()) {
            var settings = PbrMetallicManager.getSettings(id);
            if (settings != null && settings.depthOverride) {
                depthBlocks.add(id);
                if (settings.depthEnabled) enabledDepthBlocks++;
            }
        }
        Collections.sort(depthBlocks);
        int disabledDepthBlocks = depthBlocks.size() - enabledDepthBlocks;
        y += 25;
        addRenderableWidget(new VrrwButton(x, y, btnW, 20,
            Component.literal(depthBlocks.isEmpty()
                    ? "\u00A77Independent block overrides: none"
                    : "\u00A77Independent block overrides: " + enabledDepthBlocks
                    + " ON / " + disabledDepthBlocks + " OFF veto"),
            b -> {}, 0xFF6FE7FF));
        // At most eight overrides are listed, in sorted order.
        int shown = Math.min(depthBlocks.size(), 8);
        for (int i = 0; i < shown; i++) {
            String id = depthBlocks.get(i);
            var settings = PbrMetallicManager.getSettings(id);
            // The "minecraft:" prefix is 10 characters long, so substring(10) keeps only the block
            // path.
            String blockLabel = id.startsWith("minecraft:") ? id.substring(10) : id;
            // Enabled overrides show their strength to three decimals with Locale.ROOT, so the
            // decimal separator does not depend on the user's locale.
            String profileState = settings == null ? "?"
                    : settings.depthEnabled
                    ? "Strength " + String.format(java.util.Locale.ROOT, "%.3f",
                            settings.depthStrength)
                    : "OFF - blocks global fallback";
            y += 22;
            addRenderableWidget(new VrrwButton(x, y, btnW, 20,
                Component.literal("  " + blockLabel + "  \u00A78" + profileState),
                b -> minecraft.setScreen(new DepthMaterialScreen(this, id)), 0xFF6FE7FF));
        }
        // Any overrides past the first eight are summarised in one button that opens the full
        // editor.
        if (depthBlocks.size() > shown) {
            y += 22;
            addRenderableWidget(new VrrwButton(x, y, btnW, 20,
                Component.literal("\u00A77... " + (depthBlocks.size() - shown)
                        + " more - open the editor above"),
                b -> minecraft.setScreen(new DepthMaterialScreen(this)), 0xFF6FE7FF));
        }
        y += 35;

        int presetW = 72;
        // The Off preset clears only the master flag and leaves every tuning value as it was.
        addRenderableWidget(new VrrwButton(x, y, presetW, 20, Component.literal("Off"), b -> {
            ClientConfig.set(ClientConfig.ENABLE_DEPTH_LITE, false);
            buildAllWidgets();
        }, 0xFF6FE7FF));
        addRenderableWidget(new VrrwButton(x + presetW + 5, y, presetW, 20, Component.literal("Balanced"), b -> {
            ClientConfig.runBatched(() -> {
                ClientConfig.set(ClientConfig.ENABLE_DEPTH_LITE, true);
                ClientConfig.set(ClientConfig.DEPTH_LITE_STRENGTH, 0.030);
                ClientConfig.set(ClientConfig.DEPTH_LITE_CONTRAST, 1.35);
                ClientConfig.set(ClientConfig.DEPTH_LITE_FADE_START, 5.0);
                ClientConfig.set(ClientConfig.DEPTH_LITE_FADE_END, 14.0);
                ClientConfig.set(ClientConfig.DEPTH_LITE_INVERT, false);
                ClientConfig.set(ClientConfig.DEPTH_LITE_USE_ALBEDO, true);
                ClientConfig.set(ClientConfig.DEPTH_LITE_APPLY_UNLISTED, true);
                ClientConfig.set(ClientConfig.DEPTH_LITE_SURFACENET, false);
            });
            buildAllWidgets();
        }, 0xFF6FE7FF));
        addRenderableWidget(new VrrwButton(x + (presetW + 5) * 2, y, presetW, 20, Component.literal("High"), b -> {
            ClientConfig.runBatched(() -> {
                ClientConfig.set(ClientConfig.ENABLE_DEPTH_LITE, true);
                ClientConfig.set(ClientConfig.DEPTH_LITE_STRENGTH, 0.050);
                ClientConfig.set(ClientConfig.DEPTH_LITE_CONTRAST, 1.65);
                ClientConfig.set(ClientConfig.DEPTH_LITE_FADE_START, 7.0);
                ClientConfig.set(ClientConfig.DEPTH_LITE_FADE_END, 20.0);
                ClientConfig.set(ClientConfig.DEPTH_LITE_INVERT, false);
                ClientConfig.set(ClientConfig.DEPTH_LITE_USE_ALBEDO, true);
                ClientConfig.set(ClientConfig.DEPTH_LITE_APPLY_UNLISTED, true);
                ClientConfig.set(ClientConfig.DEPTH_LITE_SURFACENET, false);
            });
            buildAllWidgets();
        }, 0xFF6FE7FF));
        // Set to the preset row's top edge rather than raised through Math.max; render puts the
        // Depth hint lines at least 10 pixels below it.
        hintBaselineY = y;
    }
    
    // ============ TAB: CROSSHAIR ============
    private void initCrosshairTab(int x, int y, int w) {
        int btnW = Math.min(200, w);
        
        // Enable toggle
        addToggle(x, y, btnW, "Custom Crosshair", ClientConfig.ENABLE_CUSTOM_CROSSHAIR);
        y += 30;
        
        // Style (combo button)
        String[] typeNames = {"Cross (+)", "X", "Dot", "Circle", "Circle + X"};
        // The stored type indexes the five names directly, while clicks cycle it modulo 5.
        int currentType = ClientConfig.safeInt(ClientConfig.CROSSHAIR_TYPE, 0);
        addRenderableWidget(new VrrwButton(x, y, btnW, 20,
            Component.literal("Style: " + typeNames[currentType]),
            b -> {
                int next = (ClientConfig.safeInt(ClientConfig.CROSSHAIR_TYPE, 0) + 1) % 5;
                ClientConfig.set(ClientConfig.CROSSHAIR_TYPE, next);
                b.setMessage(Component.literal("Style: " + typeNames[next]));
            }, 0xFF6FE7FF));
        y += 25;
        
        // Size, thickness, and gap
        addSlider(x, y, btnW, "Size", ClientConfig.CROSSHAIR_SIZE, 4.0, 32.0);
        y += 25;
        addSlider(x, y, btnW, "Thickness", ClientConfig.CROSSHAIR_THICKNESS, 1.0, 4.0);
        y += 25;
        addSlider(x, y, btnW, "Gap", ClientConfig.CROSSHAIR_GAP, 0.0, 8.0);
        y += 30;
        
        // Color
        String[] colorNames = {"White", "Green", "Red", "Cyan", "Yellow", "Magenta"};
        // Six colours, used the same way as the style names.
        int currentColor = ClientConfig.safeInt(ClientConfig.CROSSHAIR_COLOR, 0);
        addRenderableWidget(new VrrwButton(x, y, btnW, 20,
            Component.literal("Color: " + colorNames[currentColor]),
            b -> {
                int next = (ClientConfig.safeInt(ClientConfig.CROSSHAIR_COLOR, 0) + 1) % 6;
                ClientConfig.set(ClientConfig.CROSSHAIR_COLOR, next);
                b.setMessage(Component.literal("Color: " + colorNames[next]));
            }, 0xFF6FE7FF));
        y += 25;
        
        // Outline
        addToggle(x, y, btnW, "Outline", ClientConfig.CROSSHAIR_OUTLINE);
        y += 30;
        
        // Presets
        int presetW = 60;
        // Presets set size, thickness and gap together and rebuild so the three sliders move.
        addRenderableWidget(new VrrwButton(x, y, presetW, 20, Component.literal("Small"), b -> {
            ClientConfig.set(ClientConfig.CROSSHAIR_SIZE, 6.0);
            ClientConfig.set(ClientConfig.CROSSHAIR_THICKNESS, 1.0);
            ClientConfig.set(ClientConfig.CROSSHAIR_GAP, 1.0);
            buildAllWidgets();
        }, 0xFF6FE7FF));
        addRenderableWidget(new VrrwButton(x + presetW + 5, y, presetW, 20, Component.literal("Medium"), b -> {
            ClientConfig.set(ClientConfig.CROSSHAIR_SIZE, 10.0);
            ClientConfig.set(ClientConfig.CROSSHAIR_THICKNESS, 2.0);
            ClientConfig.set(ClientConfig.CROSSHAIR_GAP, 2.0);
            buildAllWidgets();
        }, 0xFF6FE7FF));
        addRenderableWidget(new VrrwButton(x + (presetW + 5) * 2, y, presetW, 20, Component.literal("Large"), b -> {
            ClientConfig.set(ClientConfig.CROSSHAIR_SIZE, 16.0);
            ClientConfig.set(ClientConfig.CROSSHAIR_THICKNESS, 3.0);
            ClientConfig.set(ClientConfig.CROSSHAIR_GAP, 4.0);
            buildAllWidgets();
        }, 0xFF6FE7FF));
        hintBaselineY = Math.max(hintBaselineY, y + 20);
    }

    private void initAnimationsTab(int x, int y, int w) {
        // A single wide column up to 460 pixels.
        int btnW = Math.min(460, w);
        // Every button below depends on ObjanimScreenBridge.isAvailable(), combined with the
        // bridge's check for that particular screen.
        boolean available = ObjanimScreenBridge.isAvailable();
        boolean terrainAvailable = available && ObjanimScreenBridge.hasTerrainGraphics();
        // A disabled button carrying the bridge's status text.
        Button status = addRenderableWidget(new VrrwButton(x, y, btnW, 20,
            Component.literal(ObjanimScreenBridge.statusText()), b -> {}, 0xFF6FE7FF));
        status.active = false;
        y += 30;

        Button terrain = addRenderableWidget(new VrrwButton(x, y, btnW, 20,
            Component.literal("OBJANIM Terrain / LOD oeffnen"), b -> {
                // The bridge builds the child screen with this screen as its parent. If it returns
                // null, or no Minecraft instance is set, the tab is rebuilt so availability and
                // labels are read again.
                Screen child = ObjanimScreenBridge.createTerrainGraphics(this);
                if (child != null && minecraft != null) {
                    minecraft.setScreen(child);
                } else {
                    buildAllWidgets();
                }
            }, 0xFF6FE7FF));
        terrain.active = terrainAvailable;
        y += 25;

        boolean collisionAvailable = available && ObjanimScreenBridge.hasCollisionSettings();
        Button collision = addRenderableWidget(new VrrwButton(x, y, btnW, 20,
                Component.literal(collisionAvailable
                        ? "OBJANIM Kollision oeffnen"
                        : "OBJANIM Kollision (Update noetig)"), b -> {
                    Screen child = ObjanimScreenBridge.createCollisionSettings(this);
                    if (child != null && minecraft != null) {
                        minecraft.setScreen(child);
                    } else {
                        buildAllWidgets();
                    }
                }, 0xFF6FE7FF));
        collision.active = collisionAvailable;
        y += 25;

        // A loaded world means a local player exists; the blob and editor screens stay inactive
        // without one, and their labels say so.
        boolean worldLoaded = minecraft != null && minecraft.player != null;
        boolean blobAvailable = available && ObjanimScreenBridge.hasBlobSettings();
        Button blobs = addRenderableWidget(new VrrwButton(x, y, btnW, 20,
                Component.literal(blobAvailable && !worldLoaded
                        ? "SurfaceNet Blob Sizes (world required)"
                        : "SurfaceNet Blob Sizes / Variants"), b -> {
                    Screen child = ObjanimScreenBridge.createBlobSettings(this);
                    if (child != null && minecraft != null) {
                        minecraft.setScreen(child);
                    } else {
                        buildAllWidgets();
                    }
                }, 0xFF6FE7FF));
        blobs.active = blobAvailable && worldLoaded;
        y += 25;

        boolean editorAvailable = available && ObjanimScreenBridge.hasEditor();
        String editorLabel = editorAvailable && !worldLoaded
                ? "OBJ-Modell-Editor (Welt erforderlich)"
                : "OBJ-Modell-Editor oeffnen";
        Button editor = addRenderableWidget(new VrrwButton(x, y, btnW, 20,
                Component.literal(editorLabel), b -> {
                    Screen child = ObjanimScreenBridge.createEditor(this);
                    if (child != null && minecraft != null) {
                        minecraft.setScreen(child);
                    } else {
                        buildAllWidgets();
                    }
                }, 0xFF6FE7FF));
        editor.active = editorAvailable && worldLoaded;
    }

    // ============ TAB: CLOUDS ============
    private void initCloudsTab(int x, int y, int w) {
        int btnW = Math.min(200, w);
        
        // Runtime cloud switch (not stored in the config)
        addRuntimeToggle(x, y, btnW, "Render Clouds",
                () -> !net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles.DISABLE_CLOUDS,
                v -> net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles.DISABLE_CLOUDS = !v);
        y += 30;

        // Enable toggle
        addToggle(x, y, btnW, "Enable Clouds", ClientConfig.ENABLE_CLOUDS);
        y += 30;

        // Quality row
        String[] qualityNames = {"Low", "Medium", "High", "Ultra"};
        // Clamped to 0 to 3 for the label only.
        int currentQuality = Math.max(0, Math.min(3, ClientConfig.safeInt(ClientConfig.CLOUD_QUALITY, 1)));
        addRenderableWidget(new VrrwButton(x, y, btnW, 20,
            Component.literal("Quality: " + qualityNames[currentQuality]),
            b -> {
                // Cycles the stored quality modulo 4, then invalidates the cloud cache and
                // rebuilds so the label updates.
                int q = (ClientConfig.safeInt(ClientConfig.CLOUD_QUALITY, 1) + 1) % 4;
                ClientConfig.set(ClientConfig.CLOUD_QUALITY, q);
                CloudRenderer.invalidateCache();
                buildAllWidgets();
            }, 0xFF6FE7FF));
        y += 30;

        // Normal cloud settings
        addSlider(x, y, btnW, "Amount", ClientConfig.CLOUD_AMOUNT, 20, 200);
        y += 25;
        addSlider(x, y, btnW, "Speed", ClientConfig.CLOUD_SPEED, 0.1, 5.0);
        y += 25;
        addSlider(x, y, btnW, "Height", ClientConfig.CLOUD_HEIGHT, 100.0, 300.0);
        y += 25;
        addSlider(x, y, btnW, "Scale", ClientConfig.CLOUD_SCALE, 0.5, 3.0);
        y += 25;
        addSlider(x, y, btnW, "Opacity", ClientConfig.CLOUD_OPACITY, 0.2, 1.0);
        y += 35;

        // Weather options
        addToggle(x, y, btnW, "Weather Aware", ClientConfig.CLOUD_WEATHER_AWARE);
        y += 25;
        addSlider(x, y, btnW, "Storm Speed", ClientConfig.CLOUD_STORM_SPEED_MULT, 1.0, 10.0);
        y += 25;
        addSlider(x, y, btnW, "Storm Darkness", ClientConfig.CLOUD_STORM_DARKNESS, 0.0, 1.0);
        y += 35;

        // Presets
        int presetW = 60;
        // Each cloud preset clears the runtime kill switch, enables clouds, writes ten values,
        // invalidates the cloud cache so new geometry is built, and rebuilds the tab.
        addRenderableWidget(new VrrwButton(x, y, presetW, 20, Component.literal("Sparse"), b -> {
            net.mcreator.vrrwtreesandlandscape.client.instancing
                    .debug.RuntimeToggles.DISABLE_CLOUDS = false;
            ClientConfig.set(ClientConfig.ENABLE_CLOUDS, true);
            ClientConfig.set(ClientConfig.CLOUD_AMOUNT, 40);
            ClientConfig.set(ClientConfig.CLOUD_SCALE, 1.5);
            ClientConfig.set(ClientConfig.CLOUD_SPEED, 0.5);
            ClientConfig.set(ClientConfig.CLOUD_HEIGHT, 210.0);
            ClientConfig.set(ClientConfig.CLOUD_OPACITY, 0.58);
            ClientConfig.set(ClientConfig.CLOUD_QUALITY, 0);
            ClientConfig.set(ClientConfig.CLOUD_WEATHER_AWARE, true);
            ClientConfig.set(ClientConfig.CLOUD_STORM_SPEED_MULT, 3.0);
            ClientConfig.set(ClientConfig.CLOUD_STORM_DARKNESS, 0.42);
            CloudRenderer.invalidateCache();
            buildAllWidgets();
        }, 0xFF6FE7FF));
        addRenderableWidget(new VrrwButton(x + presetW + 5, y, presetW, 20, Component.literal("Normal"), b -> {
            net.mcreator.vrrwtreesandlandscape.client.instancing
                    .debug.RuntimeToggles.DISABLE_CLOUDS = false;
            ClientConfig.set(ClientConfig.ENABLE_CLOUDS, true);
            ClientConfig.set(ClientConfig.CLOUD_AMOUNT, 80);
            ClientConfig.set(ClientConfig.CLOUD_SCALE, 1.0);
            ClientConfig.set(ClientConfig.CLOUD_SPEED, 1.0);
            ClientConfig.set(ClientConfig.CLOUD_HEIGHT, 192.0);
            ClientConfig.set(ClientConfig.CLOUD_OPACITY, 0.72);
            ClientConfig.set(ClientConfig.CLOUD_QUALITY, 1);
            ClientConfig.set(ClientConfig.CLOUD_WEATHER_AWARE, true);
            ClientConfig.set(ClientConfig.CLOUD_STORM_SPEED_MULT, 3.0);
            ClientConfig.set(ClientConfig.CLOUD_STORM_DARKNESS, 0.48);
            CloudRenderer.invalidateCache();
            buildAllWidgets();
        }, 0xFF6FE7FF));
        addRenderableWidget(new VrrwButton(x + (presetW + 5) * 2, y, presetW, 20, Component.literal("Dense"), b -> {
            net.mcreator.vrrwtreesandlandscape.client.instancing
                    .debug.RuntimeToggles.DISABLE_CLOUDS = false;
            ClientConfig.set(ClientConfig.ENABLE_CLOUDS, true);
            ClientConfig.set(ClientConfig.CLOUD_AMOUNT, 150);
            ClientConfig.set(ClientConfig.CLOUD_SCALE, 0.8);
            ClientConfig.set(ClientConfig.CLOUD_SPEED, 1.5);
            ClientConfig.set(ClientConfig.CLOUD_HEIGHT, 185.0);
            ClientConfig.set(ClientConfig.CLOUD_OPACITY, 0.86);
            ClientConfig.set(ClientConfig.CLOUD_QUALITY, 2);
            ClientConfig.set(ClientConfig.CLOUD_WEATHER_AWARE, true);
            ClientConfig.set(ClientConfig.CLOUD_STORM_SPEED_MULT, 3.6);
            ClientConfig.set(ClientConfig.CLOUD_STORM_DARKNESS, 0.56);
            CloudRenderer.invalidateCache();
            buildAllWidgets();
        }, 0xFF6FE7FF));
        hintBaselineY = Math.max(hintBaselineY, y + 20);
    }
    
    // ============ TAB: FIRE ============
    private void initFireTab(int x, int y, int w) {
        // The gap shrinks on very narrow panels so two columns still fit; a 100-pixel panel gives
        // an 8-pixel gap and columns (100 - 8) / 2 = 46 wide.
        int columnGap = Math.min(8, Math.max(0, w - 2));
        int btnW = Math.min(200, Math.max(1, (w - columnGap) / 2));
        int col2X = x + btnW + columnGap;

        addRuntimeToggle(x, y, btnW, "Render Volumetric Fire",
                () -> !net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles.DISABLE_FIRE,
                v -> {
                    net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles.DISABLE_FIRE = !v;
                    net.mcreator.vrrwtreesandlandscape.client.instancing.render.VolumetricFireRenderer.invalidateTopology();
                    rebuildChunks();
                });

        boolean fireOn = ClientConfig.safe(ClientConfig.ENABLE_VOLUMETRIC_FIRE, true);
        addRenderableWidget(new VrrwButton(col2X, y, btnW, 20,
            Component.literal("Volumetric Fire: " + (fireOn ? "ON" : "OFF")),
            b -> {
                // Same follow-up as the runtime switch: topology invalidation and a full chunk
                // reload.
                boolean newVal = !ClientConfig.safe(ClientConfig.ENABLE_VOLUMETRIC_FIRE, true);
                ClientConfig.set(ClientConfig.ENABLE_VOLUMETRIC_FIRE, newVal);
                b.setMessage(Component.literal("Volumetric Fire: " + (newVal ? "ON" : "OFF")));
                net.mcreator.vrrwtreesandlandscape.client.instancing.render.VolumetricFireRenderer.invalidateTopology();
                rebuildChunks();
            }, 0xFF6FE7FF));
        y += 24;

        // Integer sliders round to whole steps: quality 0 to 5 and bridging 0 to 2.
        addSlider(x, y, btnW, "Fire Quality (0-5)", ClientConfig.FIRE_QUALITY, 0, 5);
        addSlider(col2X, y, btnW, "Cluster Bridging", ClientConfig.FIRE_CLUSTER_BRIDGING, 0, 2);
        y += 24;

        addSlider(x, y, btnW, "Fire Intensity", ClientConfig.FIRE_INTENSITY, 0.3, 2.0);
        addSlider(col2X, y, btnW, "Fire Height", ClientConfig.FIRE_HEIGHT, 0.5, 2.0);
        y += 24;

        addSlider(x, y, btnW, "Fire Thickness", ClientConfig.FIRE_THICKNESS, 0.3, 2.0);
        addSlider(col2X, y, btnW, "Fire Emission", ClientConfig.FIRE_EMISSION, 0.5, 2.0);
        y += 24;

        addSlider(x, y, btnW, "Flicker Speed", ClientConfig.FIRE_FLICKER_SPEED, 0.3, 3.0);
        addSlider(col2X, y, btnW, "Ember Count", ClientConfig.FIRE_EMBER_COUNT, 0, 16);
        y += 24;

        addSlider(x, y, btnW, "Anim Distance", ClientConfig.FIRE_ANIM_DISTANCE, 8, 64);
        addToggle(col2X, y, btnW, "Realistic Alpha (VR)", ClientConfig.FIRE_DITHER_ALPHA);
    }
    
    // ============ TAB: EFFECTS ============
    private void initEffectsTab(int x, int y, int w) {
        // Same two-column sizing as the Fire tab.
        int columnGap = Math.min(8, Math.max(0, w - 2));
        int btnW = Math.min(200, Math.max(1, (w - columnGap) / 2));
        int col2X = x + btnW + columnGap;

        // Smoke
        addRuntimeToggle(x, y, btnW, "Render Volumetric Smoke",
                () -> !net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles.DISABLE_SMOKE,
                v -> net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles.DISABLE_SMOKE = !v);
        boolean smokeOn = ClientConfig.safe(ClientConfig.ENABLE_VOLUMETRIC_SMOKE, true);
        addRenderableWidget(new VrrwButton(col2X, y, btnW, 20,
            Component.literal("Volumetric Smoke: " + (smokeOn ? "ON" : "OFF")),
            b -> {
                // Writes the config flag and relabels the button without any cache reset.
                boolean newVal = !ClientConfig.safe(ClientConfig.ENABLE_VOLUMETRIC_SMOKE, true);
                ClientConfig.set(ClientConfig.ENABLE_VOLUMETRIC_SMOKE, newVal);
                b.setMessage(Component.literal("Volumetric Smoke: " + (newVal ? "ON" : "OFF")));
            }, 0xFF6FE7FF));
        y += 24;

        addSlider(x, y, btnW, "Smoke Intensity", ClientConfig.SMOKE_INTENSITY, 0.2, 1.0);
        addSlider(col2X, y, btnW, "Rise Speed", ClientConfig.SMOKE_RISE_SPEED, 0.3, 3.0);
        y += 24;

        addSlider(x, y, btnW, "Smoke Spread", ClientConfig.SMOKE_SPREAD, 0.5, 2.0);
        addSlider(col2X, y, btnW, "Smoke Height", ClientConfig.SMOKE_MAX_HEIGHT, 0, 100);
        y += 24;

        // Explosions
        addToggle(x, y, btnW, "Volumetric Explosions", ClientConfig.ENABLE_VOLUMETRIC_EXPLOSIONS);
        addSlider(col2X, y, btnW, "Explosion Intensity", ClientConfig.EXPLOSION_INTENSITY, 0.5, 2.0);
        y += 24;

        addSlider(x, y, btnW, "Explosion Size", ClientConfig.EXPLOSION_SIZE, 0.5, 3.0);
        addSlider(col2X, y, btnW, "Max Distance", ClientConfig.EFFECTS_MAX_DISTANCE, 16, 128);
    }
    
    // ============ TAB: COBWEB ============
    private void initWebTab(int x, int y, int w) {
        // Cobweb replacement switch; turning it on also clears the runtime cobweb kill switch.
        int btnW = Math.min(200, w);
        boolean webOn = ClientConfig.safe(ClientConfig.ENABLE_CLUSTER_WEBS, true);
        addRenderableWidget(new VrrwButton(x, y, btnW, 20,
            Component.literal("Cobweb Replacement: " + (webOn ? "ON" : "OFF")),
            b -> {
                // Switching replacement on also clears the runtime cobweb kill switch; switching
                // off leaves that flag untouched.
                boolean newVal = !ClientConfig.safe(ClientConfig.ENABLE_CLUSTER_WEBS, true);
                if (newVal) {
                    net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RuntimeToggles
                            .DISABLE_COBWEBS = false;
                }
                ClientConfig.set(ClientConfig.ENABLE_CLUSTER_WEBS, newVal);
                b.setMessage(Component.literal("Cobweb Replacement: " + (newVal ? "ON" : "OFF")));
                // The cluster renderer's resources are released and chunks reloaded after either
                // change.
                net.mcreator.vrrwtreesandlandscape.client.instancing.render.CobwebClusterRenderer.cleanup();
                rebuildChunks();
            }, 0xFF6FE7FF));
        y += 25;

        // Quality, strand thickness and pattern variety
        addSlider(x, y, btnW, "Web Quality", ClientConfig.WEB_QUALITY, 0, 2);
        // Strand thickness runs from 0.016 to 0.10.
        addSlider(x, y + 25, btnW, "Strand Thickness", ClientConfig.WEB_STRAND_THICKNESS, 0.016, 0.10);
        addSlider(x, y + 50, btnW, "Pattern Variety", ClientConfig.WEB_VARIETY, 0.0, 1.0);
        y += 90;

        // Depth detail and sway
        addSlider(x, y, btnW, "Capture/Depth Detail", ClientConfig.WEB_VOLUMETRIC_LAYERS, 1, 2);
        addSlider(x, y + 25, btnW, "Sway/Wobble", ClientConfig.WEB_SWAY, 0, 2);
        y += 65;

        // Radial detail and spiral density
        addWebRadialDetailSlider(x, y, btnW);
        addSlider(x, y + 25, btnW, "Spiral Density", ClientConfig.WEB_SPIRAL_DENSITY, 0.3, 1.5);
        y += 65;

        // Distance fade range; the start is kept below the end.
        normalizeWebFadeRange();
        addWebFadeStartSlider(x, y, btnW);
        addWebFadeEndSlider(x, y + 25, btnW);
        y += 65;
        addToggle(x, y, btnW, "Dithered Alpha (VR)", ClientConfig.WEB_DITHERED_ALPHA);
        hintBaselineY = Math.max(hintBaselineY, y + 20);
    }
    
    private void addToggle(int x, int y, int w, String label, net.neoforged.neoforge.common.ModConfigSpec.BooleanValue cfg) {
        // Missing values read as false. The button's accent is chosen from this build-time state.
        boolean current = ClientConfig.safe(cfg, false);
        addRenderableWidget(new VrrwButton(x, y, w, 20,
            Component.literal(label + ": " + (current ? "ON" : "OFF")),
            b -> {
                boolean newVal = !ClientConfig.safe(cfg, false);
                ClientConfig.set(cfg, newVal);
                b.setMessage(Component.literal(label + ": " + (newVal ? "ON" : "OFF")));
                // The rebuild replaces this button as well, so the setMessage above is superseded
                // by a fresh button whose accent matches the new state, and dependent widgets such
                // as the Pattern fade slider are re-evaluated.
                buildAllWidgets(); // Update dependent states
            }, current ? 0xFF8EDB9A : 0xFF7F92A8));
    }

    private void addRuntimeToggle(int x, int y, int w, String label,
            java.util.concurrent.atomic.AtomicReference<Boolean> flagRef) {
        // Boolean.TRUE.equals treats a null reference value as OFF.
        boolean current = Boolean.TRUE.equals(flagRef.get());
        addRenderableWidget(new VrrwButton(x, y, w, 20,
            Component.literal(label + ": " + (current ? "ON" : "OFF")),
            b -> {
                // A click stores the negated current value and relabels the button; nothing is
                // rebuilt.
                boolean newVal = !Boolean.TRUE.equals(flagRef.get());
                flagRef.set(newVal);
                b.setMessage(Component.literal(label + ": " + (newVal ? "ON" : "OFF")));
            }, 0xFF6FE7FF));
    }

    private void addRuntimeToggle(int x, int y, int w, String label,
            java.util.function.Supplier<Boolean> getter,
            java.util.function.Consumer<Boolean> setter) {
        // Same null-as-OFF rule as the reference overload. The getter and setter let callers
        // expose inverted flags as positive switches.
        boolean current = Boolean.TRUE.equals(getter.get());
        addRenderableWidget(new VrrwButton(x, y, w, 20,
            Component.literal(label + ": " + (current ? "ON" : "OFF")),
            b -> {
                boolean newVal = !Boolean.TRUE.equals(getter.get());
                setter.accept(newVal);
                b.setMessage(Component.literal(label + ": " + (newVal ? "ON" : "OFF")));
            }, 0xFF6FE7FF));
    }
    
    /**
     * VrrwSlider receives the range and the stored value, with min used when nothing is stored.
     * The slider is returned so callers can change it afterwards, as the Pattern tab does with
     * active.
     */
    private VrrwSlider addSlider(int x, int y, int w, String label, net.neoforged.neoforge.common.ModConfigSpec.DoubleValue cfg, double min, double max) {
        return addRenderableWidget(new VrrwSlider(x, y, w, 20, label, min, max,
                ClientConfig.safeDouble(cfg, min), false, v -> ClientConfig.set(cfg, v), 0xFF6FE7FF));
    }
    
    private void addSlider(int x, int y, int w, String label, net.neoforged.neoforge.common.ModConfigSpec.IntValue cfg, int min, int max) {
        // Missing values read as min.
        int current = ClientConfig.safeInt(cfg, min);
        // Example with Max Shafts (4 to 32): stored 16 gives 12 / 28, about 0.43.
        double norm = (double)(current - min) / (max - min);
        
        addRenderableWidget(new net.minecraft.client.gui.components.AbstractSliderButton(x, y, w, 20,
            Component.literal(label + ": " + current), norm) {
            @Override
            protected void updateMessage() {
                // Rounding back to integers: position 0.5 in 4 to 32 gives 4 + 14 = 18; label and
                // stored value use the same formula.
                int val = min + (int)Math.round(value * (max - min));
                setMessage(Component.literal(label + ": " + val));
            }
            
            @Override
            protected void applyValue() {
                int val = min + (int)Math.round(value * (max - min));
                ClientConfig.set(cfg, val);
            }
        });
    }

    /** Radial detail slider; the label shows the approximate number of visible spokes. */
    private void addWebRadialDetailSlider(int x, int y, int w) {
        int min = 8, max = 24;
        // The stored count is clamped to 8 to 24 before positioning, so an out-of-range value
        // starts at an end of the track.
        int current = clampInt(ClientConfig.safeInt(ClientConfig.WEB_RADIAL_COUNT, 12), min, max);
        // The divisor 16 is max - min; stored 12 gives 0.25.
        double norm = (current - min) / 16.0;
        addRenderableWidget(new net.minecraft.client.gui.components.AbstractSliderButton(x, y, w, 20,
                webRadialMessage(current), norm) {
            @Override
            protected void updateMessage() {
                int detail = min + (int) Math.round(value * (max - min));
                setMessage(webRadialMessage(detail));
            }

            @Override
            protected void applyValue() {
                int detail = min + (int) Math.round(value * (max - min));
                ClientConfig.set(ClientConfig.WEB_RADIAL_COUNT, detail);
            }
        });
    }

    private static Component webRadialMessage(int detail) {
        // About half the detail value is shown as spokes, clamped to 6 to 12. For example, 12
        // gives 6, 17 gives round(8.5) = 9, and 24 gives 12.
        int visibleSpokes = clampInt(Math.round(detail * 0.5f), 6, 12);
        return Component.literal("Spokes: ~" + visibleSpokes + " (detail " + detail + ")");
    }

    private void normalizeWebFadeRange() {
        // Start is clamped to 8 to 64 and end to 16 to 128.
        int start = clampInt(ClientConfig.safeInt(ClientConfig.WEB_FADE_START, 64), 8, 64);
        int end = clampInt(ClientConfig.safeInt(ClientConfig.WEB_FADE_END, 128), 16, 128);
        // A start at or above the end is pulled to end - 1. For example, start 64 with end 16
        // becomes 15, which still lies within the start range because the end is never below 16.
        if (start >= end) start = end - 1;
        // Each value is written back only when it differs from what is stored, so an already valid
        // range causes no config write.
        if (ClientConfig.safeInt(ClientConfig.WEB_FADE_START, 64) != start) {
            ClientConfig.set(ClientConfig.WEB_FADE_START, start);
        }
        if (ClientConfig.safeInt(ClientConfig.WEB_FADE_END, 128) != end) {
            ClientConfig.set(ClientConfig.WEB_FADE_END, end);
        }
    }

    /** Web fade-start slider in blocks, capped below fade-end. */
    private void addWebFadeStartSlider(int x, int y, int w) {
        int min = 8, max = 64;
        // Positioned from the clamped stored start; the default 64 puts the handle at the right
        // end.
        int current = clampInt(ClientConfig.safeInt(ClientConfig.WEB_FADE_START, 64), min, max);
        double norm = (current - min) / (double) (max - min);
        addRenderableWidget(new net.minecraft.client.gui.components.AbstractSliderButton(x, y, w, 20,
                Component.literal("Fade Start: " + current + " blocks"), norm) {
            private int constrainedValue() {
                // The requested value is capped at end - 1 using the end read from the config at
                // that moment, so moving the end slider changes this cap immediately.
                int requested = min + (int) Math.round(value * (max - min));
                int end = clampInt(ClientConfig.safeInt(ClientConfig.WEB_FADE_END, 128), 16, 128);
                return Math.min(requested, end - 1);
            }

            @Override
            protected void updateMessage() {
                setMessage(Component.literal("Fade Start: " + constrainedValue() + " blocks"));
            }

            @Override
            protected void applyValue() {
                // The local variable named value shadows the slider field, hence this.value. The
                // field is snapped back to the capped position so the handle cannot rest past the
                // limit. For example, with end 40, dragging to 64 gives 39 and a position of (39 -
                // 8) / 56, about 0.55.
                int value = constrainedValue();
                this.value = (value - min) / (double) (max - min);
                setMessage(Component.literal("Fade Start: " + value + " blocks"));
                // Only actual changes reach the config, which avoids repeated identical writes
                // while dragging against the cap.
                if (ClientConfig.safeInt(ClientConfig.WEB_FADE_START, 64) != value) {
                    ClientConfig.set(ClientConfig.WEB_FADE_START, value);
                }
            }
        });
    }

    /** Web fade-end slider in blocks, kept above fade-start. */
    private void addWebFadeEndSlider(int x, int y, int w) {
        int min = 16, max = 128;
        int current = clampInt(ClientConfig.safeInt(ClientConfig.WEB_FADE_END, 128), min, max);
        double norm = (current - min) / (double) (max - min);
        addRenderableWidget(new net.minecraft.client.gui.components.AbstractSliderButton(x, y, w, 20,
                Component.literal("Fade End: " + current + " blocks"), norm) {
            private int constrainedValue() {
                // The requested value is raised to at least start + 1, mirroring the cap on the
                // start slider.
                int requested = min + (int) Math.round(value * (max - min));
                int start = clampInt(ClientConfig.safeInt(ClientConfig.WEB_FADE_START, 64), 8, 64);
                return Math.max(requested, start + 1);
            }

            @Override
            protected void updateMessage() {
                setMessage(Component.literal("Fade End: " + constrainedValue() + " blocks"));
            }

            @Override
            protected void applyValue() {
                // Same snap-back as the start slider. For example, with start 30, dragging the end
                // to 16 gives 31 and a position of (31 - 16) / 112, about 0.13.
                int value = constrainedValue();
                this.value = (value - min) / (double) (max - min);
                setMessage(Component.literal("Fade End: " + value + " blocks"));
                if (ClientConfig.safeInt(ClientConfig.WEB_FADE_END, 128) != value) {
                    ClientConfig.set(ClientConfig.WEB_FADE_END, value);
                }
            }
        });
    }

    private static int clampInt(int value, int min, int max) {
        // Returns min when value is below it, max when above, and value otherwise; the result is
        // undefined for callers only if min > max, which no caller here passes.
        return Math.max(min, Math.min(max, value));
    }
    
    private void addSquaredDistanceSlider(int x, int y, int w, String label, net.neoforged.neoforge.common.ModConfigSpec.IntValue cfg, int minBlocks, int maxBlocks) {
        // The config stores squared distances; the slider shows and edits blocks.
        int currentSq = Math.max(minBlocks * minBlocks, ClientConfig.safeInt(cfg, minBlocks * minBlocks));
        double currentBlocks = Math.sqrt(currentSq);
        // Example: a stored 2500 is 50 blocks, so with 10 to 512 the handle sits at (50 - 10) /
        // 502, about 0.08.
        double norm = (currentBlocks - minBlocks) / (maxBlocks - minBlocks);
        norm = Math.max(0, Math.min(1, norm));
        
        addRenderableWidget(new net.minecraft.client.gui.components.AbstractSliderButton(x, y, w, 20,
            Component.literal(label + ": " + Math.round(currentBlocks) + " blocks"), norm) {
            @Override
            protected void updateMessage() {
                // Whole blocks between minBlocks and maxBlocks; the label shows blocks, not the
                // stored square.
                int blocks = minBlocks + (int)Math.round(value * (maxBlocks - minBlocks));
                setMessage(Component.literal(label + ": " + blocks + " blocks"));
            }
            
            @Override
            protected void applyValue() {
                int blocks = minBlocks + (int)Math.round(value * (maxBlocks - minBlocks));
                // For example, 50 blocks are stored as 2500.
                ClientConfig.set(cfg, blocks * blocks); // Save as squared distance
            }
        });
    }
    
    // ============ TAB: PATTERN ============
    
    private void initPatternTab(int x, int y, int w) {
        // Labels for the four blend modes that the layer rows cycle through.
        String[] blendModes = {"Mul", "Ovr", "Add", "Scr"};
        List<String> patterns;
        try {
            // If the atlas is ready, it is reloaded from the config and its pattern list is used.
            // Otherwise the tab is built with an empty list while initialisation is queued.
            if (PatternAtlasRuntime.isInitialized()) {
                PatternAtlasRuntime.loadFromConfig();
                patterns = PatternAtlasRuntime.getAvailablePatterns();
            } else {
                patterns = new ArrayList<>();
                
                // Initialize on the client thread, then rebuild the tab
                if (minecraft != null) {
                    final VRRWGraphicsScreen screen = this;
                    // Initialisation is queued on the client thread through minecraft.tell, then
                    // the tab is rebuilt so the list and texture names appear. Failures are logged
                    // with their message only.
                    minecraft.tell(() -> {
                        try {
                            PatternAtlasRuntime.initialize();
                            screen.buildAllWidgets();
                        } catch (Exception e) {
                            org.slf4j.LoggerFactory.getLogger("VRRWGraphicsScreen").warn("Pattern init error: {}", e.getMessage());
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any failure while reading patterns leaves an empty list, so the tab is still built.
            patterns = new ArrayList<>();
            org.slf4j.LoggerFactory.getLogger("VRRWGraphicsScreen").warn("Pattern tab error: {}", e.getMessage());
        }
        
        int btnW = Math.min(350, w);
        boolean enabled = ClientConfig.safe(ClientConfig.ENABLE_PATTERN_EFFECTS, false);
        addRenderableWidget(new VrrwButton(x, y, btnW, 20,
            Component.literal("Pattern Effects: " + (enabled ? "ON" : "OFF")),
            b -> {
                boolean next = !ClientConfig.safe(ClientConfig.ENABLE_PATTERN_EFFECTS, false);
                ClientConfig.set(ClientConfig.ENABLE_PATTERN_EFFECTS, next);
                b.setMessage(Component.literal("Pattern Effects: " + (next ? "ON" : "OFF")));
            }, 0xFF6FE7FF));
        y += 25;
        
        // ── Global section ──────────────────────────────
        y += 14;
        // The section frame starts 14 pixels above the first control row to leave room for its
        // title.
        int secGlobalTop = y - 14;
        // Global multipliers for every target's fade distance and repeat scale.
        boolean fadeOn = ClientConfig.safe(ClientConfig.PATTERN_FADE_ENABLED, true);
        // The two global multipliers sit side by side in 170- and 175-pixel slots with a 5-pixel
        // gap, 350 pixels in all.
        VrrwSlider fadeRange = addSlider(x, y, 170, "All Fade Dist. x",
                ClientConfig.PATTERN_GLOBAL_RANGE, 0.05, 4.0);
        // The fade-range slider is inactive while distance fade is off; the Distance Fade toggle
        // rebuilds the tab, so this state follows it.
        fadeRange.active = fadeOn;
        addSlider(x + 175, y, 175, "All Repeats/Block x", ClientConfig.PATTERN_GLOBAL_SCALE, 0.02, 2.0);
        y += 22;
        // Distance fade toggle on its own row.
        addToggle(x, y, 170, "Distance Fade", ClientConfig.PATTERN_FADE_ENABLED);

        // The frame starts 6 pixels left of the controls and is 362 wide, so it overhangs the
        // 350-pixel rows by 6 pixels on each side; its bottom edge lies 24 pixels below the toggle
        // row.
        pushSection(x - 6, secGlobalTop, 362, y + 24, "GLOBAL", 0xFFFFD86A);
        y += 40;
        // The SurfaceNet frame begins 15 pixels above its first row, leaving room for its title.
        int secSnTop = y - 15;
        // SurfaceNet section: slot, amount, repeats and contrast.
        addSlider(x, y, 170, "SurfaceNet Slot",
                ClientConfig.PATTERN_SN_SLOT, 0, 16);
        addSlider(x + 175, y, 175, "SN Amount", ClientConfig.PATTERN_SN_AMOUNT, 0.0, 1.0);
        y += 22;
        addSlider(x, y, 170, "SN Repeats/Block", ClientConfig.PATTERN_SN_SCALE, 0.1, 2.0);
        addSlider(x + 175, y, 175, "SN Contrast", ClientConfig.PATTERN_SN_CONTRAST, 0.25, 4.0);
        y += 22;
        addToggle(x, y, 260, "Global also on assigned blocks",
                ClientConfig.PATTERN_SN_FALLBACK_ALL);
        pushSection(x - 6, secSnTop, 362, y + 24, "SURFACE NET", 0xFF6FE7FF);
        y += 25;
        
        // Assignment screen + Reload Patterns buttons
        addRenderableWidget(new VrrwButton(x, y, 180, 20, Component.literal("Assign Blocks / JSON / OBJ..."),
                b -> minecraft.setScreen(new PatternMaterialScreen(this)), 0xFF6FE7FF));
        
        // The label shows how many patterns were found when the tab was built. A click resets and
        // reinitialises the atlas immediately, then rebuilds so the count and texture names
        // update.
        addRenderableWidget(new VrrwButton(x + 185, y, 165, 20, Component.literal("Reload Patterns (" + patterns.size() + ")"), b -> {
            PatternAtlasRuntime.reset();
            PatternAtlasRuntime.initialize();
            buildAllWidgets();
        }, 0xFF6FE7FF));
        y += 30;
        
        // Layer rows (compact layout)
        addPatternLayerRow(x, y, 1,
            ClientConfig.PATTERN_L1_ENABLED, ClientConfig.PATTERN_L1_INTENSITY,
            ClientConfig.PATTERN_L1_SCALE, ClientConfig.PATTERN_L1_BLEND, blendModes);
        y += 25;
        addPatternLayerRow(x, y, 2,
            ClientConfig.PATTERN_L2_ENABLED, ClientConfig.PATTERN_L2_INTENSITY,
            ClientConfig.PATTERN_L2_SCALE, ClientConfig.PATTERN_L2_BLEND, blendModes);
        y += 25;
        addPatternLayerRow(x, y, 3,
            ClientConfig.PATTERN_L3_ENABLED, ClientConfig.PATTERN_L3_INTENSITY,
            ClientConfig.PATTERN_L3_SCALE, ClientConfig.PATTERN_L3_BLEND, blendModes);
        y += 25;
        addPatternLayerRow(x, y, 4,
            ClientConfig.PATTERN_L4_ENABLED, ClientConfig.PATTERN_L4_INTENSITY,
            ClientConfig.PATTERN_L4_SCALE, ClientConfig.PATTERN_L4_BLEND, blendModes);
        y += 25;
        addPatternLayerRow(x, y, 5,
            ClientConfig.PATTERN_L5_ENABLED, ClientConfig.PATTERN_L5_INTENSITY,
            ClientConfig.PATTERN_L5_SCALE, ClientConfig.PATTERN_L5_BLEND, blendModes);
        y += 30;

        addRenderableWidget(new VrrwButton(x, y, 105, 20, Component.literal("All Slots Off"), b -> {
            // The five layer flags are cleared in one batch, and the rebuild updates the row
            // toggles.
            ClientConfig.runBatched(() -> {
                ClientConfig.set(ClientConfig.PATTERN_L1_ENABLED, false);
                ClientConfig.set(ClientConfig.PATTERN_L2_ENABLED, false);
                ClientConfig.set(ClientConfig.PATTERN_L3_ENABLED, false);
                ClientConfig.set(ClientConfig.PATTERN_L4_ENABLED, false);
                ClientConfig.set(ClientConfig.PATTERN_L5_ENABLED, false);
            });
            buildAllWidgets();
        }, 0xFF6FE7FF));
        // Disabled hint button next to "All Slots Off".
        Button assignmentHint = addRenderableWidget(new VrrwButton(x + 110, y, 240, 20,
                Component.literal("Pattern runs only on assigned targets"),
                button -> {}, 0xFF6FE7FF));
        assignmentHint.active = false;
        // The baseline lies 24 pixels below the last row; render starts the Pattern hint lines at
        // least 10 pixels below it, and never above y 285.
        hintBaselineY = y + 24;
    }
    
    private void addPatternLayerRow(int x, int y, int layerNum,
                                    net.neoforged.neoforge.common.ModConfigSpec.BooleanValue enabledCfg,
                                    net.neoforged.neoforge.common.ModConfigSpec.DoubleValue intensityCfg,
                                    net.neoforged.neoforge.common.ModConfigSpec.DoubleValue scaleCfg,
                                    net.neoforged.neoforge.common.ModConfigSpec.IntValue blendCfg,
                                    String[] blendModes) {
        // Toggle ON/OFF
        addToggle(x, y, 55, "L" + layerNum, enabledCfg);
        
        // Texture name button (opens the pattern selection)
        String texName = PatternAtlasRuntime.getLayerTextureName(layerNum - 1);
        // Names longer than 10 characters are cut to 10 and followed by "..".
        String displayName = texName.length() > 10 ? texName.substring(0, 10) + ".." : texName;
        addRenderableWidget(new VrrwButton(x + 60, y, 85, 20, Component.literal(displayName),
                b -> minecraft.setScreen(new PatternSelectScreen(this, layerNum)), 0xFF6FE7FF));
        
        // Intensity slider (small)
        addSlider(x + 150, y, 60, "Int", intensityCfg, 0.0, 1.0);
        
        // Scale slider (small)
        addSlider(x + 215, y, 60, "Scl", scaleCfg, 0.1, 4.0);
        
        // Blend mode button
        addBlendButton(x + 280, y, 45, blendCfg, blendModes);
    }
    
    private void addBlendButton(int x, int y, int w, net.neoforged.neoforge.common.ModConfigSpec.IntValue cfg, String[] blendModes) {
        // The stored mode is reduced modulo 4 for the label, and clicks cycle it modulo 4.
        int current = ClientConfig.safeInt(cfg, 0);
        addRenderableWidget(new VrrwButton(x, y, w, 20, Component.literal(blendModes[current % 4]), b -> {
            int newMode = (ClientConfig.safeInt(cfg, 0) + 1) % 4;
            ClientConfig.set(cfg, newMode);
            b.setMessage(Component.literal(blendModes[newMode]));
        }, 0xFF6FE7FF));
    }
    
// ============ HELPERS ============

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        // Mouse wheel over the content panel scrolls the tab content.
        if (mouseX > 200 && scrollMax > 0) {
            // One wheel step scrolls 18 pixels; wheeling up (positive dy) lowers scrollY. The
            // result is clamped to 0 to scrollMax. For example, scrollY 10 with dy 1 gives max(0,
            // -8) = 0.
            int next = Math.max(0, Math.min(scrollMax, scrollY - (int) (dy * 18)));
            // Widgets are rebuilt only when the offset actually moves, because scrolling works by
            // rebuilding everything at a shifted y.
            if (next != scrollY) {
                scrollY = next;
                buildAllWidgets();
            }
            // Wheel input over the content panel is consumed even at a scroll limit, so it is not
            // passed on to the base screen.
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, dx, dy);
    }
    

    @Override
    public void renderBackground(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawn from render through the base screen before the widgets, so the panels and section
        // frames stay behind them.
        VrrwUiKit.drawBackdrop(graphics, width, height);
        // Content panel to the right of the sidebar.
        int panelX = 210;
        int panelY = 28;
        VrrwUiKit.drawPanel(graphics, panelX, panelY,
                Math.max(0, width - panelX - 10), Math.max(0, height - panelY - 10));
        // Sidebar panel
        VrrwUiKit.drawPanel(graphics, 4, 40, 192, height - 80);
        // Scroll range of the tab content (hintBaselineY is set while building widgets)
        int viewBottom = height - 40; // above the Done button row
        // hintBaselineY is in scrolled coordinates, so adding scrollY restores the content's
        // unscrolled bottom; 40 pixels of margin are added. For example, height 300 gives
        // viewBottom 260, and a baseline of 300 at scrollY 0 gives overflow 80.
        int overflow = (hintBaselineY + scrollY + 40) - viewBottom;
        // scrollMax is recomputed on every frame and never goes below zero.
        scrollMax = Math.max(0, overflow);
        if (scrollMax > 0) {
            int trackX = width - 16;
            int trackY = panelY + 8;
            int trackH = Math.max(20, viewBottom - trackY);
            graphics.fill(trackX, trackY, trackX + 5, trackY + trackH, 0x66000000); // scroll track
            // Thumb length is proportional to the visible part, with a 20-pixel minimum. For
            // example, trackH 224 and scrollMax 80 give 224 * 224 / 304, about 165.
            int thumbH = Math.max(20, (int) (trackH * ((float) trackH / (trackH + scrollMax))));
            // The thumb moves along the free part of the track in proportion to scrollY /
            // scrollMax; this is reached only when scrollMax > 0, so the division is never by
            // zero.
            int thumbY = trackY + (int) ((trackH - thumbH) * ((float) scrollY / scrollMax));
            VrrwUiKit.drawPill(graphics, trackX, thumbY, 5, thumbH, 0xFF6FE7FF,
                    VrrwUiKit.lerpColor(0xFF6FE7FF, 0xFF000000, 0.55f), false, 0xFF6FE7FF);
        }
        // Section frames behind the tab widgets.
        for (UiSection s : sections) {
            // Frames use the coordinates stored while building, which already include the scroll
            // offset.
            VrrwUiKit.section(graphics, font, s.x(), s.y(), s.w(), s.h(),
                    s.title(), s.accent());
        }
    }
    
    @Override
    public void render(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Waterfall status is polled only on the Water tab and only while the status row exists,
        // at most once every 250 ms.
        if (selectedTab == 1 && waterfallStatusButton != null) {
            long now = System.nanoTime();
            if (now >= nextWaterfallStatusRefreshNanos) {
                nextWaterfallStatusRefreshNanos = now + 250_000_000L;
                String current = effectiveWaterfallStatus(
                        ClientConfig.safe(ClientConfig.ENABLE_AAA_WATERFALLS, false));
                // The button text is replaced only when the status string changes.
                if (!current.equals(waterfallStatusLabel)) {
                    waterfallStatusLabel = current;
                    waterfallStatusButton.setMessage(Component.literal(
                            "Waterfall Status: " + current));
                }
            }
        }
        super.render(graphics, mouseX, mouseY, partialTick);
        
        // Title
        graphics.drawCenteredString(font, this.title, width / 2, 15, 0xFFFFD86A);
        
        // Tab name
        String tabName = selectedTab < TABS.length ? TABS[selectedTab] : "";
        graphics.drawString(font, tabName, 220, 35, 0xFF6FE7FF);
        
        // PBR info
        if (selectedTab == 7) {
            int rightX = 400;
            // PBR tab footer: the selected-block count and the snapshot's type count shown against
            // 24 shared slots, drawn 55 pixels above the bottom.
            int count = PbrMetallicManager.getPbrSelectedCount();
            int activeSlots = PbrMetallicManager.snapshot().typeCount();
            graphics.drawString(font, "PBR blocks: " + count + " | Shared slots: " + activeSlots + "/24",
                rightX, height - 55, 0x55FF55);
        } else if (selectedTab == 8) {
            int textX = 220;
            // The hint block never starts above y 285 and otherwise sits 10 pixels below the tab's
            // baseline, which moves with scrolling.
            int depthHintY = Math.max(285, hintBaselineY + 10);
            graphics.drawString(font,
                    "Single-step Depth; no POM/raymarch loop.",
                    textX, depthHintY, 0xFF7F92A8);
            graphics.drawString(font,
                    "Per-target profiles keep unassigned content on the fast path.",
                    textX, depthHintY + 13, 0xFF7F92A8);
            graphics.drawString(font,
                    "Global ON makes the normal sliders affect all nearby ordinary blocks.",
                    textX, depthHintY + 26, 0xFF7F92A8);
        } else if (selectedTab == 15) {
            int textX = 220;
            int hintY = Math.max(285, hintBaselineY + 10);
            graphics.drawString(font, "Pattern style and target assignment are independent from PBR.",
                textX, hintY, 0xFF7F92A8);
            graphics.drawString(font, "No assigned block/JSON/OBJ = no Pattern sample.",
                textX, hintY + 13, 0xFF7F92A8);
            graphics.drawString(font, "x1.00 = unchanged. The two x sliders multiply every target's Fade and Scale.",
                textX, hintY + 26, 0xFF7F92A8);
            graphics.drawString(font, "Repeats/Block is how often the pattern tiles inside one block.",
                textX, hintY + 39, 0xFF7F92A8);
            graphics.drawString(font, "High values mip away to grey a few metres out - lower it to see the effect at range.",
                textX, hintY + 52, 0xFF7F92A8);
        }
    }
    
    private static String effectiveWaterfallStatus(boolean enabled) {
        // When waterfalls are enabled but the world pass cannot be used, this fixed text replaces
        // the bridge's status; when they are disabled, the bridge's text is shown unchanged.
        if (enabled && !RendererCompat.canUseWaterfallWorldPass()) return "Renderer unavailable";
        return SurfaceWaterfallBridge.statusText();
    }

    private void rebuildChunks() {
        if (minecraft != null && minecraft.levelRenderer != null) {
            // allChanged makes the level renderer rebuild every loaded chunk section. The null
            // checks skip it when no renderer exists.
            minecraft.levelRenderer.allChanged();
        }
    }

    private void rebuildPbrChunks() {
        // A narrower rebuild than rebuildChunks: only PbrSolidShader's marker sections are
        // requested.
        net.mcreator.vrrwtreesandlandscape.client.shader.PbrSolidShader.requestMarkerSectionRebuild();
    }

    private void rebuildPbrChunksIfChanged(long previousMarkerRevision) {
        // Compares against a revision taken before the change, so edits that leave the markers
        // untouched cause no rebuild.
        if (PbrMetallicManager.getMarkerRevision() != previousMarkerRevision) rebuildPbrChunks();
    }
    
    @Override
    public void onClose() {
        // Escape returns to the parent directly; the save batch is closed in removed(), which
        // setScreen triggers.
        minecraft.setScreen(parent);
    }

    @Override
    public void removed() {
        // The flag is cleared before endSaveBatch, so a later init opens a fresh batch and a
        // second removed() cannot end the same batch twice.
        if (configSaveBatchOpen) {
            configSaveBatchOpen = false;
            ClientConfig.endSaveBatch();
        }
        super.removed();
    }
}
