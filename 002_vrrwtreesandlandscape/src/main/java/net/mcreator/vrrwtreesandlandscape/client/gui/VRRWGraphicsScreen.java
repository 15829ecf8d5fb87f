/*
 * Builds a settings screen whose left sidebar picks one of fifteen tabs and whose right side holds
 * buttons and sliders that write straight into ClientConfig values as the user clicks or drags.
 * Every layout comes from buildAllWidgets, which clears all widgets and rebuilds the sidebar plus
 * the selected tab's controls. Tab switches, presets and PBR edits all call it again, so labels
 * and slider positions re-read the current config. The PBR Metallic tab keeps its search text,
 * scroll offsets and a working copy of one block's settings in fields, so that state survives
 * these rebuilds, and only Save hands the copy to PbrMetallicManager. Changes that alter block
 * appearance end with rebuildChunks, and Done or Escape returns to the parent screen.
 */
package net.mcreator.vrrwtreesandlandscape.client.gui;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Main Graphics Settings Screen with tabbed navigation.
 */
public class VRRWGraphicsScreen extends Screen {
    /**
     * Screen restored by the Done button and by onClose; the presets and pattern screens instead
     * receive this screen as their parent.
     */
    private final Screen parent;

    private Screen currentSubScreen;

    /**
     * Index into TABS. buildAllWidgets switches on it and render uses it for the heading, so the
     * switch cases must follow the array order. A new instance always opens on index 0 (Shading).
     */
    private int selectedTab = 0;
    // PBR Metallic editor state
    private EditBox pbrSearchBox;
    /**
     * Text last typed into the search box; it is written back into the freshly built EditBox so
     * that a rebuild does not clear the query.
     */
    private String pbrSearchQuery = "";
    /**
     * Cached result of searchBlocks for the current query; it is refilled with the empty query
     * whenever it is empty at build time.
     */
    private java.util.List<String> pbrSearchResults = new java.util.ArrayList<>();
    /**
     * Index of the first search result shown; it pages in steps of five and resets to 0 on each
     * new query.
     */
    private int pbrSearchScroll = 0;
    /**
     * Index of the first selected block shown; it pages in steps of four while six rows are
     * visible, so consecutive pages overlap by two rows.
     */
    private int pbrSelectedScroll = 0;
    /**
     * Block id whose settings are open in the editor panel, or null when the panel is hidden; it
     * is always set or cleared together with pbrEditingSettings.
     */
    private String pbrEditingBlock = null;
    /**
     * Working copy of the open block's settings. Sliders and cycle buttons change this object
     * only, and Save passes it to updateBlock. Because it lives in a field, unsaved edits survive
     * rebuilds such as scrolling or selecting the search box.
     */
    private net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.BlockPbrSettings pbrEditingSettings = null;

    // Pattern selection scroll
    private int patternScroll = 0;

    /**
     * Sidebar labels; position i selects case i in buildAllWidgets, render checks index 6 for the
     * PBR count, and the Pattern Layers button jumps to index 14.
     */
    private static final String[] TABS = {
            "Shading", "Water", "Lava", "Lighting", "Shadows",
            "Trees", "PBR Metallic", "Parallax", "Crosshair", "Animations",
            "Clouds", "Fire", "Effects", "Web", "Pattern"
    };
    /**
     * Width of the shaded sidebar strip; tab buttons are 10 pixels narrower than it, and tab
     * content starts 20 pixels to its right.
     */
    private static final int SIDEBAR_WIDTH = 100;

    public VRRWGraphicsScreen(Screen parent) {
        super(Component.literal("VRRW Graphics"));
        this.parent = parent;
    }

    /**
     * The game calls this when the screen opens and again after a window resize, so each layout
     * uses the current width and height.
     */
    @Override
    protected void init() {
        buildAllWidgets();
    }

    /**
     * Rebuilds the whole widget set from current state. clearWidgets drops the old buttons first;
     * without it each rebuild would stack a second set of widgets on top of the previous one.
     */
    private void buildAllWidgets() {
        clearWidgets();
        int sideX = 10;
        int startY = 50;

        // Sidebar tabs
        for (int i = 0; i < TABS.length; i++) {
            // Copied into a final local so each lambda captures its own tab index rather than the
            // changing loop variable.
            final int tabIdx = i;
            // Tab i sits at y = 50 + 25i, so with 15 tabs the last one starts at 400 and the
            // Presets button below it at 50 + 375 + 10 = 435.
            addRenderableWidget(Button.builder(Component.literal(TABS[i]), btn -> selectTab(tabIdx))
                    .bounds(sideX, startY + i * 25, SIDEBAR_WIDTH - 10, 20).build());
        }

        // Presets button at bottom
        addRenderableWidget(Button.builder(Component.literal("Presets"), btn -> {
            // The presets screen gets this screen as its parent, so leaving it comes back here
            // with the same tab selected.
            minecraft.setScreen(new VRRWPresetsScreen(this));
        }).bounds(sideX, startY + TABS.length * 25 + 10, SIDEBAR_WIDTH - 10, 20).build());

        // Done button at bottom center
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), btn -> {
            minecraft.setScreen(parent);
        }).bounds(width / 2 - 100, height - 30, 200, 20).build());

        // Content area
        int contentX = SIDEBAR_WIDTH + 20;
        int contentY = 50;
        // Width left for tab content after the sidebar and a 20-pixel right margin; a 480-wide
        // window gives 480 - 120 - 20 = 340.
        int contentWidth = width - contentX - 20;

        // Only the selected tab's controls are created; an index outside 0..14 leaves the content
        // area empty.
        switch (selectedTab) {
            case 0 -> initShadingTab(contentX, contentY, contentWidth);
            case 1 -> initWaterTab(contentX, contentY, contentWidth);
            case 2 -> initLavaTab(contentX, contentY, contentWidth);
            case 3 -> initLightingTab(contentX, contentY, contentWidth);
            case 4 -> initShadowsTab(contentX, contentY, contentWidth);
            case 5 -> initTreesTab(contentX, contentY, contentWidth);
            case 6 -> initPbrMetallicTab(contentX, contentY, contentWidth);
            case 7 -> initParallaxTab(contentX, contentY, contentWidth);
            case 8 -> initCrosshairTab(contentX, contentY, contentWidth);
            case 9 -> initAnimationsTab(contentX, contentY, contentWidth);
            case 10 -> initCloudsTab(contentX, contentY, contentWidth);
            case 11 -> initFireTab(contentX, contentY, contentWidth);
            case 12 -> initEffectsTab(contentX, contentY, contentWidth);
            case 13 -> initWebTab(contentX, contentY, contentWidth);
            case 14 -> initPatternTab(contentX, contentY, contentWidth);
        }
    }

    /**
     * Switching tabs rebuilds the sidebar too, because clearWidgets removes every widget at once.
     */
    private void selectTab(int tab) {
        selectedTab = tab;
        buildAllWidgets(); // Rebuild everything (sidebar + content)
    }

    private void initShadingTab(int x, int y, int w) {
        // Controls are at most 200 pixels wide and shrink on narrow windows. The parallax group
        // here writes the same three config values as the Parallax tab, so a change on one tab
        // shows on the other after a rebuild.
        int btnW = Math.min(200, w);

        // Parallax
        addToggle(x, y, btnW, "Parallax Mapping", ClientConfig.ENABLE_PARALLAX);
        addSlider(x, y + 25, btnW, "Parallax Depth", ClientConfig.PARALLAX_SCALE, 0.0, 5.0);
        addSlider(x, y + 50, btnW, "Parallax Radius", ClientConfig.PARALLAX_RADIUS, 0.0, 64.0);
        // Each group is a toggle with sliders 25 pixels apart below it; y then skips the group's
        // height plus about 10 pixels, here 3 rows of 25 plus 10.
        y += 85;

        // Procedural Sun
        addToggle(x, y, btnW, "Procedural Sun", ClientConfig.ENABLE_PROCEDURAL_SUN);
        addSlider(x, y + 25, btnW, "Sun Size", ClientConfig.SUN_SIZE, 10.0, 100.0);
        addSlider(x, y + 50, btnW, "Sun Intensity", ClientConfig.SUN_INTENSITY, 0.5, 2.0);
        y += 85;

        // Specular
        addToggle(x, y, btnW, "Specular Highlights", ClientConfig.ENABLE_SPECULAR);
        y += 35;

        // Sharpening
        addToggle(x, y, btnW, "Tex Sharpening", ClientConfig.ENABLE_TAA);
        // This group's toggle and slider write ENABLE_TAA and TAA_SHARPNESS.
        addSlider(x, y + 25, btnW, "Sharpness", ClientConfig.TAA_SHARPNESS, 0.0, 1.0);
    }

    private void initLavaTab(int x, int y, int w) {
        int btnW = Math.min(200, w);

        // Lava settings
        addSlider(x, y, btnW, "Flow Speed", ClientConfig.LAVA_FLOW_SPEED, 0.1, 3.0);
        addSlider(x, y + 25, btnW, "Glow Intensity", ClientConfig.LAVA_GLOW_INTENSITY, 0.0, 2.0);
        addSlider(x, y + 50, btnW, "Crust Amount", ClientConfig.LAVA_CRUST_AMOUNT, 0.0, 1.0);
        addSlider(x, y + 75, btnW, "Crack Width", ClientConfig.LAVA_CRACK_WIDTH, 0.1, 1.0);
        // Four sliders at 25-pixel steps fill 100 pixels, so y moves by 110 to leave a 10-pixel
        // gap before the embers group.
        y += 110;

        // Embers
        addToggle(x, y, btnW, "Enable Embers", ClientConfig.LAVA_EMBERS_ENABLED);
        addSlider(x, y + 25, btnW, "Ember Intensity", ClientConfig.LAVA_EMBERS_INTENSITY, 0.0, 1.0);
        y += 60;

        // Sparks
        addToggle(x, y, btnW, "Enable Sparks", ClientConfig.LAVA_SPARKS_ENABLED);
        addSlider(x, y + 25, btnW, "Spark Intensity", ClientConfig.LAVA_SPARKS_INTENSITY, 0.0, 1.0);
    }

    private void initLightingTab(int x, int y, int w) {
        int btnW = Math.min(200, w);

        // Lambert
        addToggle(x, y, btnW, "Lambert Shading", ClientConfig.ENABLE_LAMBERT);
        y += 35;

        // Sun Rays
        addToggle(x, y, btnW, "Sun Rays", ClientConfig.ENABLE_SUN_RAYS);
        // The three sun ray sliders sit under their toggle at 25, 50 and 75 pixels, and the group
        // then advances y by 110.
        addSlider(x, y + 25, btnW, "Sun Rays Size", ClientConfig.SUN_RAYS_SIZE, 0.1, 2.0);
        addSlider(x, y + 50, btnW, "Sun Rays Density", ClientConfig.SUN_RAYS_DENSITY, 0.1, 1.0);
        addSlider(x, y + 75, btnW, "Sun Rays Intensity", ClientConfig.SUN_RAYS_INTENSITY, 0.0, 1.0);
        y += 110;

        // Biome awareness
        addToggle(x, y, btnW, "Biome-Aware Rays", ClientConfig.SUN_RAYS_BIOME_AWARE);
        addSlider(x, y + 25, btnW, "Desert Boost", ClientConfig.SUN_RAYS_DESERT_BOOST, 0.0, 1.0);
        addToggle(x, y + 50, btnW, "Weather-Aware Rays", ClientConfig.SUN_RAYS_WEATHER_AWARE);
        y += 85;

        // Sun Glare
        addSlider(x, y, btnW, "Sun Glare Intensity", ClientConfig.SUN_GLARE_INTENSITY, 0.0, 1.0);
        addSlider(x, y + 25, btnW, "Sun Glare Size", ClientConfig.SUN_GLARE_SIZE, 0.1, 2.0);
        y += 60;

        // Light Shafts
        addToggle(x, y, btnW, "Light Shafts", ClientConfig.ENABLE_LIGHT_SHAFTS);
        addSlider(x, y + 25, btnW, "Light Shaft Intensity", ClientConfig.LIGHT_SHAFTS_INTENSITY, 0.0, 1.0);
        addSlider(x, y + 50, btnW, "Light Shaft Density", ClientConfig.LIGHT_SHAFTS_DENSITY, 0.1, 1.0);
    }

    private void initWaterTab(int x, int y, int w) {
        // Two columns: each control is at most 180 wide and never wider than half the content
        // minus 15, e.g. w = 340 gives min(180, 155) = 155 and col2X = x + 175.
        int btnW = Math.min(180, (w / 2) - 15);
        int col2X = x + btnW + 20;
        int col3X = col2X + btnW + 20;
        int startY = y;

        // === COLUMN 1: Basic Water ===
        String[] colorModes = {"Vanilla Blue", "Clear", "Ocean", "Natural"};
        // Cycle buttons read the stored mode when built and again when clicked, so both the label
        // and the next value follow the config rather than a captured copy.
        int colorMode = ClientConfig.safeInt(ClientConfig.WATER_COLOR_MODE, 0);
        // The mode wraps through the four names, so 3 + 1 becomes 0 (Vanilla Blue); the label
        // changes in place and no rebuild is needed.
        addRenderableWidget(Button.builder(Component.literal("Color: " + colorModes[colorMode % 4]), btn -> {
            int newMode = (ClientConfig.safeInt(ClientConfig.WATER_COLOR_MODE, 0) + 1) % 4;
            ClientConfig.set(ClientConfig.WATER_COLOR_MODE, newMode);
            btn.setMessage(Component.literal("Color: " + colorModes[newMode]));
        }).bounds(x, y, btnW, 20).build());
        addSlider(col2X, y, btnW, "Clarity", ClientConfig.WATER_CLARITY, 0.0, 1.0);
        y += 30;

        // Rows pair a column 1 control with its partner in column 2 at col2X; y steps by 25 within
        // a section and by 30 to 35 between sections.
        addToggle(x, y, btnW, "Water Waves", ClientConfig.ENABLE_WATER_WAVES);
        addSlider(col2X, y, btnW, "Wave Speed", ClientConfig.WATER_WAVE_SPEED, 0.0, 3.0);
        addSlider(x, y + 25, btnW, "Wave Height", ClientConfig.WATER_WAVE_HEIGHT, 0.0, 2.0);
        addToggle(col2X, y + 25, btnW, "Reflections", ClientConfig.ENABLE_WATER_REFLECTIONS);
        y += 60;

        // === FOAM SETTINGS ===
        addToggle(x, y, btnW, "Foam", ClientConfig.ENABLE_WATER_FOAM);
        String[] foamTypes = {"Blobs", "Waves"};
        int foamType = ClientConfig.safeInt(ClientConfig.WATER_FOAM_TYPE, 0);
        // Foam type alternates between the two names with % 2 and updates its label in place.
        addRenderableWidget(Button.builder(Component.literal("Type: " + foamTypes[foamType % 2]), btn -> {
            int newType = (ClientConfig.safeInt(ClientConfig.WATER_FOAM_TYPE, 0) + 1) % 2;
            ClientConfig.set(ClientConfig.WATER_FOAM_TYPE, newType);
            btn.setMessage(Component.literal("Type: " + foamTypes[newType]));
        }).bounds(col2X, y, btnW, 20).build());
        y += 25;

        addSlider(x, y, btnW, "Intensity", ClientConfig.WATER_FOAM_INTENSITY, 0.0, 1.0);
        addSlider(col2X, y, btnW, "Scale", ClientConfig.WATER_FOAM_SCALE, 0.2, 4.0);
        y += 25;

        addSlider(x, y, btnW, "Frequency", ClientConfig.WATER_FOAM_FREQUENCY, 0.1, 3.0);
        addSlider(col2X, y, btnW, "Density", ClientConfig.WATER_FOAM_DENSITY, 0.0, 1.0);
        y += 25;

        // The bounds here are whole numbers; Java picks the addSlider overload from the config
        // value's type, and for the double overload the ints widen to 1.0 and 4.0.
        addSlider(x, y, btnW, "Layers", ClientConfig.WATER_FOAM_LAYERS, 1, 4);
        addSlider(col2X, y, btnW, "Speed", ClientConfig.WATER_FOAM_SPEED, 0.0, 3.0);
        y += 25;

        addSlider(x, y, btnW, "Edge Sharpness", ClientConfig.WATER_FOAM_EDGE_SHARPNESS, 0.0, 1.0);
        y += 35;

        // === LAYER-SPECIFIC SETTINGS ===
        int layerBtnW = Math.min(90, (w - 30) / 4);
        // Four narrow sliders per row, each min(90, (w - 30) / 4) wide with 5-pixel gaps; w = 340
        // gives 77, so the fourth starts at x + 246. A disabled button serves as the section
        // heading.
        Button layerLabel = Button.builder(Component.literal("Layer Settings"), b -> {})
                .bounds(x, y, btnW * 2 + 20, 20).build();
        // With active false the heading is drawn greyed and ignores clicks.
        layerLabel.active = false;
        addRenderableWidget(layerLabel);
        y += 25;

        // Layer intensities
        addSlider(x, y, layerBtnW, "L1 Int", ClientConfig.WATER_FOAM_LAYER1_INTENSITY, 0.0, 1.0);
        addSlider(x + layerBtnW + 5, y, layerBtnW, "L2 Int", ClientConfig.WATER_FOAM_LAYER2_INTENSITY, 0.0, 1.0);
        addSlider(x + (layerBtnW + 5) * 2, y, layerBtnW, "L3 Int", ClientConfig.WATER_FOAM_LAYER3_INTENSITY, 0.0, 1.0);
        addSlider(x + (layerBtnW + 5) * 3, y, layerBtnW, "L4 Int", ClientConfig.WATER_FOAM_LAYER4_INTENSITY, 0.0, 1.0);
        y += 25;

        // Layer async
        addSlider(x, y, layerBtnW, "L1 Async", ClientConfig.WATER_FOAM_LAYER1_ASYNC, 0.0, 1.0);
        addSlider(x + layerBtnW + 5, y, layerBtnW, "L2 Async", ClientConfig.WATER_FOAM_LAYER2_ASYNC, 0.0, 1.0);
        addSlider(x + (layerBtnW + 5) * 2, y, layerBtnW, "L3 Async", ClientConfig.WATER_FOAM_LAYER3_ASYNC, 0.0, 1.0);
        addSlider(x + (layerBtnW + 5) * 3, y, layerBtnW, "L4 Async", ClientConfig.WATER_FOAM_LAYER4_ASYNC, 0.0, 1.0);
    }

    private void initShadowsTab(int x, int y, int w) {
        int btnW = Math.min(200, w);

        // Main shadow toggle
        addToggle(x, y, btnW, "Blob Shadows", ClientConfig.ENABLE_BLOB_SHADOWS);
        y += 30;

        // Detailed shadows
        addToggle(x, y, btnW, "Tree Shadows", ClientConfig.ENABLE_TREE_SHADOWS);
        addToggle(x, y + 25, btnW, "Block Shadows", ClientConfig.ENABLE_BLOCK_SHADOWS);
        y += 60;

        // Shadow settings
        addSlider(x, y, btnW, "Shadow Intensity", ClientConfig.SHADOW_INTENSITY, 0.0, 1.0);
        y += 30;

        // Sizes
        addSlider(x, y, btnW, "Tree Shadow Size", ClientConfig.TREE_SHADOW_SIZE, 0.5, 3.0);
        addSlider(x, y + 25, btnW, "Block Shadow Size", ClientConfig.BLOCK_SHADOW_SIZE, 0.5, 3.0);
        y += 60;

        // Sun movement
        addToggle(x, y, btnW, "Sun Movement", ClientConfig.ENABLE_SHADOW_SUN_MOVEMENT);
        addSlider(x, y + 25, btnW, "Offset Scale", ClientConfig.SHADOW_OFFSET_SCALE, 0.0, 3.0);
        y += 60;

        // Object darkening
        addToggle(x, y, btnW, "Object Darkening", ClientConfig.ENABLE_OBJECT_DARKENING);
        addSlider(x, y + 25, btnW, "Darkening Strength", ClientConfig.OBJECT_DARKENING_STRENGTH, 0.0, 1.0);
        y += 60;

        // Max Distance Slider (Integer)
        int currentDist = ClientConfig.safeInt(ClientConfig.SHADOW_MAX_DISTANCE, 64);
        // Integer slider built inline: position 0..1 maps to 16 + (int)(value * 240), i.e. 16 to
        // 256. A stored 64 starts at (64 - 16) / 240 = 0.2, and 0.2 maps back to 64.
        addRenderableWidget(new net.minecraft.client.gui.components.AbstractSliderButton(
                x, y, btnW, 20,
                Component.literal("Max Distance: " + currentDist),
                (currentDist - 16) / 240.0
        ) {
            @Override
            protected void updateMessage() {
                // The cast truncates, so position 0.5 gives 16 + 120 = 136 and 0.999 gives 16 +
                // 239 = 255; only the far right end reaches 256.
                int val = 16 + (int) (this.value * 240.0);
                this.setMessage(Component.literal("Max Distance: " + val));
            }

            @Override
            protected void applyValue() {
                // Same formula as updateMessage, so the stored distance always matches the label.
                int val = 16 + (int) (this.value * 240.0);
                ClientConfig.set(ClientConfig.SHADOW_MAX_DISTANCE, val);
            }
        });
        y += 35;

        // Quick presets
        int presetW = 60;
        // Off clears only the blob shadow flag; the other shadow settings keep their values. Every
        // preset rebuilds the tab so toggles and sliders show the new values.
        addRenderableWidget(Button.builder(Component.literal("Off"), btn -> {
            ClientConfig.set(ClientConfig.ENABLE_BLOB_SHADOWS, false);
            buildAllWidgets();
        }).bounds(x, y, presetW, 20).build());
        // Low and High set the three flags, the intensity and the max distance together (Low: 0.25
        // and 32, High: 0.40 and 64).
        addRenderableWidget(Button.builder(Component.literal("Low"), btn -> {
            ClientConfig.set(ClientConfig.ENABLE_BLOB_SHADOWS, true);
            ClientConfig.set(ClientConfig.ENABLE_TREE_SHADOWS, true);
            ClientConfig.set(ClientConfig.ENABLE_BLOCK_SHADOWS, false);
            ClientConfig.set(ClientConfig.SHADOW_INTENSITY, 0.25);
            ClientConfig.set(ClientConfig.SHADOW_MAX_DISTANCE, 32);
            buildAllWidgets();
        }).bounds(x + presetW + 5, y, presetW, 20).build());
        addRenderableWidget(Button.builder(Component.literal("High"), btn -> {
            ClientConfig.set(ClientConfig.ENABLE_BLOB_SHADOWS, true);
            ClientConfig.set(ClientConfig.ENABLE_TREE_SHADOWS, true);
            ClientConfig.set(ClientConfig.ENABLE_BLOCK_SHADOWS, true);
            ClientConfig.set(ClientConfig.SHADOW_INTENSITY, 0.40);
            ClientConfig.set(ClientConfig.SHADOW_MAX_DISTANCE, 64);
            buildAllWidgets();
        }).bounds(x + (presetW + 5) * 2, y, presetW, 20).build());
    }

    private void initTreesTab(int x, int y, int w) {
        int btnW = Math.min(200, w);

        // Tree impostors toggle
        addToggle(x, y, btnW, "Tree Impostors", ClientConfig.ENABLE_TREE_IMPOSTORS);
        y += 30;

        // Impostor distance slider (Integer)
        int currentDist = ClientConfig.safeInt(ClientConfig.IMPOSTOR_START_DISTANCE, 16);
        // Impostor distance maps position 0..1 to 8 + (int)(value * 120), i.e. 8 to 128; a stored
        // 16 starts at 8 / 120, about 0.067.
        addRenderableWidget(new net.minecraft.client.gui.components.AbstractSliderButton(
                x, y, btnW, 20,
                Component.literal("Impostor Distance: " + currentDist),
                (currentDist - 8) / 120.0
        ) {
            @Override
            protected void updateMessage() {
                int val = 8 + (int) (this.value * 120.0);
                this.setMessage(Component.literal("Impostor Distance: " + val));
            }

            @Override
            protected void applyValue() {
                int val = 8 + (int) (this.value * 120.0);
                ClientConfig.set(ClientConfig.IMPOSTOR_START_DISTANCE, val);
            }
        });
        y += 30;

        // Impostor scale slider
        addSlider(x, y, btnW, "Impostor Scale", ClientConfig.IMPOSTOR_SCALE, 0.5, 2.0);
        y += 30;

        // Atlas Size cycler (256/512/1024)
        int currentAtlas = ClientConfig.safeInt(ClientConfig.IMPOSTOR_ATLAS_SIZE, 512);
        // Stored size to slider stop: 256 gives index 0, 512 gives 1 and any other value gives 2,
        // so the slider starts at 0, 0.5 or 1.0.
        int atlasIdx = currentAtlas == 256 ? 0 : currentAtlas == 512 ? 1 : 2;
        addRenderableWidget(new net.minecraft.client.gui.components.AbstractSliderButton(
                x, y, btnW, 20,
                Component.literal("Atlas Size: " + currentAtlas),
                atlasIdx / 2.0
        ) {
            @Override
            protected void updateMessage() {
                int[] sizes = {256, 512, 1024};
                // Snaps the continuous position to the nearest of three stops: 0.3 gives
                // (int)(1.1) = 1 (512), 0.8 gives (int)(2.1) = 2 (1024); the clamp keeps idx
                // within 0..2.
                int idx = (int) (this.value * 2.0 + 0.5);
                idx = Math.max(0, Math.min(2, idx));
                this.setMessage(Component.literal("Atlas Size: " + sizes[idx]));
            }

            @Override
            protected void applyValue() {
                int[] sizes = {256, 512, 1024};
                // Same snapping as updateMessage, so only 256, 512 or 1024 is ever written.
                int idx = (int) (this.value * 2.0 + 0.5);
                idx = Math.max(0, Math.min(2, idx));
                ClientConfig.set(ClientConfig.IMPOSTOR_ATLAS_SIZE, sizes[idx]);
            }
        });
        y += 30;

        // View Count cycler (4/8/16)
        int currentViews = ClientConfig.safeInt(ClientConfig.IMPOSTOR_VIEW_COUNT, 8);
        // View count uses the same three-stop scheme: 4 maps to 0, 8 to 1 and anything else to 2,
        // for 4, 8 or 16 views.
        int viewIdx = currentViews == 4 ? 0 : currentViews == 8 ? 1 : 2;
        addRenderableWidget(new net.minecraft.client.gui.components.AbstractSliderButton(
                x, y, btnW, 20,
                Component.literal("View Count: " + currentViews),
                viewIdx / 2.0
        ) {
            @Override
            protected void updateMessage() {
                int[] views = {4, 8, 16};
                int idx = (int) (this.value * 2.0 + 0.5);
                idx = Math.max(0, Math.min(2, idx));
                this.setMessage(Component.literal("View Count: " + views[idx]));
            }

            @Override
            protected void applyValue() {
                int[] views = {4, 8, 16};
                int idx = (int) (this.value * 2.0 + 0.5);
                idx = Math.max(0, Math.min(2, idx));
                ClientConfig.set(ClientConfig.IMPOSTOR_VIEW_COUNT, views[idx]);
            }
        });
        y += 40;

        // Regenerate button
        addRenderableWidget(Button.builder(Component.literal("Regenerate Atlas"), btn -> {
            net.mcreator.vrrwtreesandlandscape.client.instancing.render.TreeImpostorAtlas.reload();
        }).bounds(x, y, btnW, 20).build());
        y += 35;

        // Quick presets
        int presetW = 60;
        // Near and Far turn impostors on and set only the start distance (16 or 32); Off turns
        // them off and leaves the distance as it was.
        addRenderableWidget(Button.builder(Component.literal("Off"), btn -> {
            ClientConfig.set(ClientConfig.ENABLE_TREE_IMPOSTORS, false);
            buildAllWidgets();
        }).bounds(x, y, presetW, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Near"), btn -> {
            ClientConfig.set(ClientConfig.ENABLE_TREE_IMPOSTORS, true);
            ClientConfig.set(ClientConfig.IMPOSTOR_START_DISTANCE, 16);
            buildAllWidgets();
        }).bounds(x + presetW + 5, y, presetW, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Far"), btn -> {
            ClientConfig.set(ClientConfig.ENABLE_TREE_IMPOSTORS, true);
            ClientConfig.set(ClientConfig.IMPOSTOR_START_DISTANCE, 32);
            buildAllWidgets();
        }).bounds(x + (presetW + 5) * 2, y, presetW, 20).build());
    }

    /**
     * PBR Metallic tab - per-block settings editor.
     */
    private void initPbrMetallicTab(int x, int y, int w) {
        // Reloads the PBR selections from config on every rebuild of this tab, before the list
        // below reads them.
        net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.loadFromConfig();

        // The left column is a fixed 180 wide; the right column starts 20 pixels after it and is
        // at most 220 wide, e.g. w = 340 gives min(220, 130) = 130.
        int leftW = 180;
        int rightX = x + leftW + 20;
        int rightW = Math.min(220, w - leftW - 30);

        // === LEFT COLUMN: Selected Blocks + Controls ===

        // Enable toggle
        addToggle(x, y, leftW, "Enable Effect", ClientConfig.ENABLE_PBR_METALLIC);
        y += 30;

        // Clear all button
        addRenderableWidget(Button.builder(Component.literal("Clear All Blocks"), btn -> {
            // Clearing also closes the editor and rebuilds chunks so the effect disappears from
            // the world, then rebuilds the screen with an empty list.
            net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.clearAll();
            pbrEditingBlock = null;
            pbrEditingSettings = null;
            rebuildChunks();
            buildAllWidgets();
        }).bounds(x, y, leftW, 20).build());
        y += 25;

        // Selected blocks list (scrollable)
        java.util.List<String> selected = new java.util.ArrayList<>(
                net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.getSelectedBlocks());
        // The list is a new ArrayList sorted by id, so row order is the same on every rebuild and
        // sorting leaves the manager's collection as it is.
        java.util.Collections.sort(selected);

        // With no selected blocks neither the rows nor their scroll buttons are made.
        if (!selected.isEmpty()) {
            int selMaxVisible = 6;
            // One-letter labels for colour indices 0..7, shown in brackets after each block name.
            String[] colorNames = {"G", "S", "C", "B", "I", "R", "E", "A"};

            // Draws up to six rows starting at pbrSelectedScroll; with 8 blocks and scroll 4 only
            // indices 4..7 exist, so the loop stops after four rows.
            for (int i = 0; i < selMaxVisible && (i + pbrSelectedScroll) < selected.size(); i++) {
                // Final per-row copy so the edit and remove lambdas refer to this row's block.
                final String blockId = selected.get(i + pbrSelectedScroll);
                var settings = net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.getSettings(blockId);

                // Get short block name
                String shortName = blockId.contains(":") ? blockId.substring(blockId.indexOf(':') + 1) : blockId;
                // The namespace before the colon is dropped ("minecraft:iron_block" becomes
                // "iron_block"), and names over 14 characters become their first 11 plus "...",
                // keeping the label at 14.
                if (shortName.length() > 14) shortName = shortName.substring(0, 11) + "...";

                // Shows "?" when the block has no settings or a colour outside 0..7.
                String colorLabel = (settings != null && settings.color >= 0 && settings.color < 8)
                        ? colorNames[settings.color] : "?";

                // The block open in the editor gets a "> " prefix on its button.
                boolean isEditing = blockId.equals(pbrEditingBlock);
                int btnY = y + i * 20;

                // Block name button (click to edit)
                addRenderableWidget(Button.builder(Component.literal((isEditing ? "> " : "") + shortName + " [" + colorLabel + "]"),
                        btn -> {
                            // Clicking the open block closes the editor. Clicking another opens it
                            // on a copy of its stored settings, or on a fresh BlockPbrSettings
                            // when none exist, so edits stay local until Save.
                            if (pbrEditingBlock != null && pbrEditingBlock.equals(blockId)) {
                                // Toggle off
                                pbrEditingBlock = null;
                                pbrEditingSettings = null;
                            } else {
                                pbrEditingBlock = blockId;
                                var s = net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.getSettings(blockId);
                                pbrEditingSettings = s != null ? s.copy()
                                        : new net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.BlockPbrSettings();
                            }
                            // Rebuild so the editor panel appears or disappears and the "> "
                            // prefix moves.
                            buildAllWidgets();
                        }).bounds(x, btnY, leftW - 25, 18).build());

                // Remove button
                addRenderableWidget(Button.builder(Component.literal("X"), btn -> {
                    // Removal takes effect at once, chunks are rebuilt, and the editor is closed
                    // if it showed this block.
                    net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.removeBlock(blockId);
                    if (blockId.equals(pbrEditingBlock)) {
                        pbrEditingBlock = null;
                        pbrEditingSettings = null;
                    }
                    rebuildChunks();
                    buildAllWidgets();
                }).bounds(x + leftW - 22, btnY, 22, 18).build());
            }

            // Scroll buttons for selected
            int selScrollY = y + selMaxVisible * 20 + 5;
            // Scroll buttons sit 5 pixels below the six row slots whether or not all six are
            // filled. Up appears only when scrolled and steps back four rows, stopping at 0.
            if (pbrSelectedScroll > 0) {
                addRenderableWidget(Button.builder(Component.literal("^"), btn -> {
                    pbrSelectedScroll = Math.max(0, pbrSelectedScroll - 4);
                    buildAllWidgets();
                }).bounds(x, selScrollY, 30, 16).build());
            }
            // Down appears while rows remain below the window: with 10 blocks, scroll 0 shows
            // 0..5, one press moves to 4 showing 4..9, and then 4 + 6 = 10 hides the button.
            if (pbrSelectedScroll + selMaxVisible < selected.size()) {
                addRenderableWidget(Button.builder(Component.literal("v"), btn -> {
                    pbrSelectedScroll += 4;
                    buildAllWidgets();
                }).bounds(x + 35, selScrollY, 30, 16).build());
            }
        }

        // === RIGHT COLUMN: Search + Editor ===
        int searchY = 50;

        // Search box
        pbrSearchBox = new EditBox(font, rightX, searchY, rightW, 18, Component.literal("Search..."));
        // The right column starts at the top of the content area, independent of how far the left
        // column's y has moved. A new EditBox is made on every rebuild, so the query and focus
        // must be restored by hand.
        pbrSearchBox.setHint(Component.literal("Search blocks..."));
        // The stored query is put back before setResponder is attached, so restoring it does not
        // itself start a search or a rebuild.
        pbrSearchBox.setValue(pbrSearchQuery);
        // Each edit stores the query, runs the search, resets paging and rebuilds. The rebuild
        // replaces pbrSearchBox with a new box, and setFocused reads the field afterwards, so
        // focus moves to the new box and typing continues.
        pbrSearchBox.setResponder(query -> {
            pbrSearchQuery = query;
            pbrSearchResults = net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.searchBlocks(query);
            pbrSearchScroll = 0;
            buildAllWidgets();
            setFocused(pbrSearchBox);
        });
        addRenderableWidget(pbrSearchBox);

        // Initialize search results
        if (pbrSearchResults.isEmpty()) {
            // An empty list triggers a search with the empty query; this also happens when a typed
            // query matched nothing.
            pbrSearchResults = net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.searchBlocks("");
        }

        // Search results list
        int listY = searchY + 25;
        // Five results per page, placed 18 pixels apart below the search box.
        int maxVisible = 5;

        for (int i = 0; i < maxVisible && (i + pbrSearchScroll) < pbrSearchResults.size(); i++) {
            final String blockId = pbrSearchResults.get(i + pbrSearchScroll);
            String shortName = blockId.contains(":") ? blockId.substring(blockId.indexOf(':') + 1) : blockId;
            // Result names over 20 characters keep their first 17 plus "...".
            if (shortName.length() > 20) shortName = shortName.substring(0, 17) + "...";

            // Already selected blocks get a "[+] " prefix.
            boolean isSelected = net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.isSelected(blockId);

            addRenderableWidget(Button.builder(Component.literal((isSelected ? "[+] " : "") + shortName), btn -> {
                // Clicking adds the block if it is not yet selected, rebuilding chunks only in
                // that case, and always opens it in the editor on a copy of its settings.
                if (!net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.isSelected(blockId)) {
                    net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.addBlock(blockId);
                    rebuildChunks();
                }
                // Edit this block
                pbrEditingBlock = blockId;
                var s = net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.getSettings(blockId);
                pbrEditingSettings = s != null ? s.copy()
                        : new net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.BlockPbrSettings();
                buildAllWidgets();
            }).bounds(rightX, listY + i * 18, rightW, 16).build());
        }

        // Scroll buttons for search
        int scrollBtnY = listY + maxVisible * 18 + 5;
        // Search scroll buttons sit 5 pixels below the five result slots, at listY + 95. Up goes
        // back one page of five and stops at 0.
        if (pbrSearchScroll > 0) {
            addRenderableWidget(Button.builder(Component.literal("^"), btn -> {
                pbrSearchScroll = Math.max(0, pbrSearchScroll - maxVisible);
                buildAllWidgets();
            }).bounds(rightX, scrollBtnY, 30, 16).build());
        }
        // Down appears while pbrSearchScroll + 5 is below the result count, e.g. 12 results allow
        // scrolls 0, 5 and 10.
        if (pbrSearchScroll + maxVisible < pbrSearchResults.size()) {
            addRenderableWidget(Button.builder(Component.literal("v"), btn -> {
                pbrSearchScroll += maxVisible;
                buildAllWidgets();
            }).bounds(rightX + 35, scrollBtnY, 30, 16).build());
        }

        // === EDITOR PANEL (when a block is being edited) ===
        if (pbrEditingBlock != null && pbrEditingSettings != null) {
            // The editor is built only when both the block id and its working copy are set; every
            // path in this file that clears one clears the other. It starts 30 pixels below the
            // search scroll buttons.
            int editorY = scrollBtnY + 30;

            // Editor header
            String editName = pbrEditingBlock.contains(":") ? pbrEditingBlock.substring(pbrEditingBlock.indexOf(':') + 1) : pbrEditingBlock;
            if (editName.length() > 18) editName = editName.substring(0, 15) + "...";

            // Effect mode
            final var es = pbrEditingSettings;
            // All editor widgets capture es and mutate it in place without rebuilding. Effect mode
            // indexes EFFECT_NAMES directly and wraps with its length, so after the last name it
            // returns to 0.
            addRenderableWidget(Button.builder(Component.literal("Effect: " + net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.EFFECT_NAMES[es.effectMode]), btn -> {
                es.effectMode = (es.effectMode + 1) % net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.EFFECT_NAMES.length;
                btn.setMessage(Component.literal("Effect: " + net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.EFFECT_NAMES[es.effectMode]));
            }).bounds(rightX, editorY, rightW, 18).build());
            editorY += 20;

            // Glitter mode
            addRenderableWidget(Button.builder(Component.literal("Glitter: " + net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.GLITTER_NAMES[es.glitterMode]), btn -> {
                // Glitter mode cycles the same way over GLITTER_NAMES.
                es.glitterMode = (es.glitterMode + 1) % net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.GLITTER_NAMES.length;
                btn.setMessage(Component.literal("Glitter: " + net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.GLITTER_NAMES[es.glitterMode]));
            }).bounds(rightX, editorY, rightW, 18).build());
            editorY += 20;

            // Colors (two buttons side by side)
            int colorBtnW = (rightW / 2) - 2;
            // Two half-width buttons with a 4-pixel gap; rightW 130 gives 63 each, the second at
            // rightX + 67. The colour index is reduced modulo the COLOR_NAMES length for the first
            // label, and each click advances and wraps it.
            addRenderableWidget(Button.builder(Component.literal("Effect: " + net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.COLOR_NAMES[es.color % net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.COLOR_NAMES.length]), btn -> {
                es.color = (es.color + 1) % net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.COLOR_NAMES.length;
                btn.setMessage(Component.literal("Effect: " + net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.COLOR_NAMES[es.color]));
            }).bounds(rightX, editorY, colorBtnW, 18).build());

            // The second button cycles glitterColor over the same colour names.
            addRenderableWidget(Button.builder(Component.literal("Glitter: " + net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.COLOR_NAMES[es.glitterColor % net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.COLOR_NAMES.length]), btn -> {
                es.glitterColor = (es.glitterColor + 1) % net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.COLOR_NAMES.length;
                btn.setMessage(Component.literal("Glitter: " + net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.COLOR_NAMES[es.glitterColor]));
            }).bounds(rightX + colorBtnW + 4, editorY, colorBtnW, 18).build());
            editorY += 22;

            // Sliders
            int sliderW = (rightW / 2) - 5;
            // Sliders fill two columns, each half the column minus 5. The number argument picks
            // the float each slider edits: 0 intensity, 1 speed, 2 scale, 3 glitter intensity, 4
            // glitter speed, 5 glitter scale.
            addPbrSlider(rightX, editorY, sliderW, "Intensity", es, 0, 0.0f, 2.0f);
            addPbrSlider(rightX + sliderW + 10, editorY, sliderW, "Scale", es, 2, 0.1f, 2.0f);
            editorY += 20;
            addPbrSlider(rightX, editorY, sliderW, "Speed", es, 1, 0.0f, 3.0f);
            editorY += 22;

            addPbrSlider(rightX, editorY, sliderW, "Glit Int", es, 3, 0.0f, 2.0f);
            addPbrSlider(rightX + sliderW + 10, editorY, sliderW, "Glit Scale", es, 5, 0.1f, 3.0f);
            editorY += 20;
            addPbrSlider(rightX, editorY, sliderW, "Glit Speed", es, 4, 0.0f, 3.0f);
            editorY += 25;

            // Save button
            final String editBlockId = pbrEditingBlock;
            // Save stores the working copy through updateBlock and rebuilds chunks. The editor
            // stays open on the same object, so further edits need another Save. The block id
            // captured above is the one open when this panel was built.
            addRenderableWidget(Button.builder(Component.literal("Save"), btn -> {
                net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.updateBlock(editBlockId, es);
                rebuildChunks();
                buildAllWidgets();
            }).bounds(rightX, editorY, rightW / 2 - 2, 20).build());

            // Cancel button
            addRenderableWidget(Button.builder(Component.literal("Cancel"), btn -> {
                // Cancel discards the working copy; stored settings are unchanged because edits
                // never reached the manager.
                pbrEditingBlock = null;
                pbrEditingSettings = null;
                buildAllWidgets();
            }).bounds(rightX + rightW / 2 + 2, editorY, rightW / 2 - 2, 20).build());
        }

        // === PATTERN BUTTON ===
        int patternBtnY = height - 45;
        // Anchored 45 pixels above the bottom edge rather than below the editor.
        int layerMask = net.mcreator.vrrwtreesandlandscape.client.parallax.PatternAtlasRuntime.getEnabledLayerMask();
        // Counts set bits in the enabled-layer mask, e.g. mask 0b10101 gives 3 active layers.
        int activeCount = Integer.bitCount(layerMask);

        // Opens the Pattern tab (index 14) through selectTab, which also rebuilds the sidebar.
        Button patternBtn = Button.builder(
                        Component.literal("Pattern Layers (" + activeCount + " active)"),
                        btn -> selectTab(14))
                .bounds(x, patternBtnY, 180, 20).build();
        addRenderableWidget(patternBtn);
    }

    private void initParallaxTab(int x, int y, int w) {
        int btnW = Math.min(200, w);

        // Writes the same three config values as the parallax group on the Shading tab.
        addToggle(x, y, btnW, "Enable Parallax", ClientConfig.ENABLE_PARALLAX);
        y += 25;
        addSlider(x, y, btnW, "Parallax Depth", ClientConfig.PARALLAX_SCALE, 0.0, 5.0);
        y += 25;
        addSlider(x, y, btnW, "Parallax Radius", ClientConfig.PARALLAX_RADIUS, 0.0, 64.0);
        y += 35;

        // Quick presets
        int presetW = 45;
        // Presets set only the depth; Off writes 0.0 and leaves the toggle as it is. Each rebuilds
        // so the depth slider moves.
        addRenderableWidget(Button.builder(Component.literal("Off"), btn -> {
            ClientConfig.set(ClientConfig.PARALLAX_SCALE, 0.0);
            buildAllWidgets();
        }).bounds(x, y, presetW, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Soft"), btn -> {
            ClientConfig.set(ClientConfig.PARALLAX_SCALE, 0.1);
            buildAllWidgets();
        }).bounds(x + presetW + 5, y, presetW, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Med"), btn -> {
            ClientConfig.set(ClientConfig.PARALLAX_SCALE, 0.5);
            buildAllWidgets();
        }).bounds(x + (presetW + 5) * 2, y, presetW, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Deep"), btn -> {
            ClientConfig.set(ClientConfig.PARALLAX_SCALE, 2.0);
            buildAllWidgets();
        }).bounds(x + (presetW + 5) * 3, y, presetW, 20).build());
        y += 35;

        // Debug mode cycling button
        String[] debugModes = {
                "Normal",
                "Height Gray",
                "Height Color",
                "Raw",
                "Normal RGB",
                "View Dir",
                "Sprite",
                "Radius"
        };
        // Labels come from the array for indices 0..7; any larger stored value shows as "Mode N".
        int debugIdx = ClientConfig.safeInt(ClientConfig.PARALLAX_DEBUG, 0);
        String debugLabel = debugIdx < debugModes.length ? debugModes[debugIdx] : "Mode " + debugIdx;
        addRenderableWidget(Button.builder(Component.literal("Debug: " + debugLabel), btn -> {
            // Advances and wraps over eight modes, so 7 becomes 0, then rebuilds to refresh the
            // label.
            int next = (ClientConfig.safeInt(ClientConfig.PARALLAX_DEBUG, 0) + 1) % 8;
            ClientConfig.set(ClientConfig.PARALLAX_DEBUG, next);
            buildAllWidgets();
        }).bounds(x, y, btnW, 20).build());
        y += 30;

        // Reload chunks button
        addRenderableWidget(Button.builder(Component.literal("Reload Chunks (F3+A)"), btn -> {
            // Same guard and renderer call as rebuildChunks.
            if (minecraft != null && minecraft.levelRenderer != null) {
                minecraft.levelRenderer.allChanged();
            }
        }).bounds(x, y, btnW, 20).build());
        y += 30;

        // Debug info
        try {
            // Any failure while reading the instancing stats, Errors included since Throwable is
            // caught, just leaves the stats line out.
            net.mcreator.vrrwtreesandlandscape.client.instancing.InstancedRegistry.Stats stats = net.mcreator.vrrwtreesandlandscape.client.instancing.InstancedRegistry.stats();
            // Shown in a disabled button so it reads as plain text.
            String statsText = String.format("Instanced: %d blocks in %d sections", stats.totalInstances, stats.totalSections);
            Button statsBtn = Button.builder(Component.literal(statsText), b -> {
            }).bounds(x, y, btnW, 20).build();
            statsBtn.active = false;
            addRenderableWidget(statsBtn);
        } catch (Throwable ignored) {
        }
    }

    private void initCrosshairTab(int x, int y, int w) {
        int btnW = Math.min(200, w);

        addToggle(x, y, btnW, "Custom Crosshair", ClientConfig.ENABLE_CUSTOM_CROSSHAIR);
        y += 30;

        // Type cycling button
        String[] typeNames = {"Cross (+)", "X", "Dot", "Circle", "Circle + X"};
        int currentType = ClientConfig.safeInt(ClientConfig.CROSSHAIR_TYPE, 0);
        // Style wraps over the five names with % 5, and the colour button below over six with % 6;
        // both update their label in place without a rebuild.
        addRenderableWidget(Button.builder(Component.literal("Style: " + typeNames[currentType]), btn -> {
            int next = (ClientConfig.safeInt(ClientConfig.CROSSHAIR_TYPE, 0) + 1) % 5;
            ClientConfig.set(ClientConfig.CROSSHAIR_TYPE, next);
            btn.setMessage(Component.literal("Style: " + typeNames[next]));
        }).bounds(x, y, btnW, 20).build());
        y += 25;

        addSlider(x, y, btnW, "Size", ClientConfig.CROSSHAIR_SIZE, 4.0, 32.0);
        y += 25;

        addSlider(x, y, btnW, "Thickness", ClientConfig.CROSSHAIR_THICKNESS, 1.0, 4.0);
        y += 25;

        addSlider(x, y, btnW, "Gap", ClientConfig.CROSSHAIR_GAP, 0.0, 8.0);
        y += 30;

        // Color cycling button
        String[] colorNames = {"White", "Green", "Red", "Cyan", "Yellow", "Magenta"};
        int currentColor = ClientConfig.safeInt(ClientConfig.CROSSHAIR_COLOR, 0);
        addRenderableWidget(Button.builder(Component.literal("Color: " + colorNames[currentColor]), btn -> {
            int next = (ClientConfig.safeInt(ClientConfig.CROSSHAIR_COLOR, 0) + 1) % 6;
            ClientConfig.set(ClientConfig.CROSSHAIR_COLOR, next);
            btn.setMessage(Component.literal("Color: " + colorNames[next]));
        }).bounds(x, y, btnW, 20).build());
        y += 25;

        addToggle(x, y, btnW, "Outline", ClientConfig.CROSSHAIR_OUTLINE);
        y += 30;

        // Presets
        int presetW = 60;
        // Each size preset writes size, thickness and gap together (Medium sets 10, 2 and 2), then
        // rebuilds so the three sliders move.
        addRenderableWidget(Button.builder(Component.literal("Small"), btn -> {
            ClientConfig.set(ClientConfig.CROSSHAIR_SIZE, 6.0);
            ClientConfig.set(ClientConfig.CROSSHAIR_THICKNESS, 1.0);
            ClientConfig.set(ClientConfig.CROSSHAIR_GAP, 1.0);
            buildAllWidgets();
        }).bounds(x, y, presetW, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Medium"), btn -> {
            ClientConfig.set(ClientConfig.CROSSHAIR_SIZE, 10.0);
            ClientConfig.set(ClientConfig.CROSSHAIR_THICKNESS, 2.0);
            ClientConfig.set(ClientConfig.CROSSHAIR_GAP, 2.0);
            buildAllWidgets();
        }).bounds(x + presetW + 5, y, presetW, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Large"), btn -> {
            ClientConfig.set(ClientConfig.CROSSHAIR_SIZE, 16.0);
            ClientConfig.set(ClientConfig.CROSSHAIR_THICKNESS, 3.0);
            ClientConfig.set(ClientConfig.CROSSHAIR_GAP, 4.0);
            buildAllWidgets();
        }).bounds(x + (presetW + 5) * 2, y, presetW, 20).build());
    }

    private void initAnimationsTab(int x, int y, int w) {
        // The Animations tab holds only this disabled placeholder.
        Button comingSoon = Button.builder(Component.literal("Coming soon..."), b -> {
        }).bounds(x, y, Math.min(200, w), 20).build();
        comingSoon.active = false;
        addRenderableWidget(comingSoon);
    }

    private void initCloudsTab(int x, int y, int w) {
        int btnW = Math.min(200, w);

        // Main cloud toggle
        addToggle(x, y, btnW, "Enable Clouds", ClientConfig.ENABLE_CLOUDS);
        y += 25;

        // Quality preset
        String[] qualityNames = {"Low", "Medium", "High", "Ultra"};
        // Clamped to 0..3 before indexing the names, so any stored integer yields a label.
        int currentQuality = Math.max(0, Math.min(3, ClientConfig.safeInt(ClientConfig.CLOUD_QUALITY, 1)));
        addRenderableWidget(Button.builder(Component.literal("Quality: " + qualityNames[currentQuality]), btn -> {
            // The click advances from the stored value, not the clamped one, and wraps with % 4.
            int q = (ClientConfig.safeInt(ClientConfig.CLOUD_QUALITY, 1) + 1) % 4;
            ClientConfig.set(ClientConfig.CLOUD_QUALITY, q);
            buildAllWidgets(); // Refresh to show new values
        }).bounds(x, y, btnW, 20).build());
        y += 30;

        // Amount
        addSlider(x, y, btnW, "Amount", ClientConfig.CLOUD_AMOUNT, 20, 200);
        y += 25;

        // Flow speed
        addSlider(x, y, btnW, "Speed", ClientConfig.CLOUD_SPEED, 0.1, 5.0);
        y += 25;

        // Cloud level (Y height)
        addSlider(x, y, btnW, "Height", ClientConfig.CLOUD_HEIGHT, 100.0, 300.0);
        y += 25;

        // Scale
        addSlider(x, y, btnW, "Scale", ClientConfig.CLOUD_SCALE, 0.5, 3.0);
        y += 25;

        // Opacity
        addSlider(x, y, btnW, "Opacity", ClientConfig.CLOUD_OPACITY, 0.2, 1.0);
        y += 35;

        // Weather awareness
        addToggle(x, y, btnW, "Weather Aware", ClientConfig.CLOUD_WEATHER_AWARE);
        y += 25;

        // Storm speed boost
        addSlider(x, y, btnW, "Storm Speed", ClientConfig.CLOUD_STORM_SPEED_MULT, 1.0, 10.0);
        y += 25;

        // Storm darkness
        addSlider(x, y, btnW, "Storm Darkness", ClientConfig.CLOUD_STORM_DARKNESS, 0.0, 1.0);
        y += 35;

        // Quick presets
        int presetW = 60;
        // Presets set amount, scale and speed together; Sparse is 40, 1.5 and 0.5, Normal 80, 1.0
        // and 1.0, Dense 150, 0.8 and 1.5.
        addRenderableWidget(Button.builder(Component.literal("Sparse"), btn -> {
            ClientConfig.set(ClientConfig.CLOUD_AMOUNT, 40);
            ClientConfig.set(ClientConfig.CLOUD_SCALE, 1.5);
            ClientConfig.set(ClientConfig.CLOUD_SPEED, 0.5);
            buildAllWidgets();
        }).bounds(x, y, presetW, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Normal"), btn -> {
            ClientConfig.set(ClientConfig.CLOUD_AMOUNT, 80);
            ClientConfig.set(ClientConfig.CLOUD_SCALE, 1.0);
            ClientConfig.set(ClientConfig.CLOUD_SPEED, 1.0);
            buildAllWidgets();
        }).bounds(x + presetW + 5, y, presetW, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Dense"), btn -> {
            ClientConfig.set(ClientConfig.CLOUD_AMOUNT, 150);
            ClientConfig.set(ClientConfig.CLOUD_SCALE, 0.8);
            ClientConfig.set(ClientConfig.CLOUD_SPEED, 1.5);
            buildAllWidgets();
        }).bounds(x + (presetW + 5) * 2, y, presetW, 20).build());
    }

    private void initFireTab(int x, int y, int w) {
        int btnW = Math.min(200, w);

        addToggle(x, y, btnW, "Volumetric Fire", ClientConfig.ENABLE_VOLUMETRIC_FIRE);
        y += 25;

        // Quality settings
        addSlider(x, y, btnW, "Fire Quality (0-5)", ClientConfig.FIRE_QUALITY, 0, 5);
        addSlider(x, y + 25, btnW, "Cluster Bridging", ClientConfig.FIRE_CLUSTER_BRIDGING, 0, 2);
        y += 65;

        // Shape settings
        addSlider(x, y, btnW, "Fire Intensity", ClientConfig.FIRE_INTENSITY, 0.3, 2.0);
        addSlider(x, y + 25, btnW, "Fire Height", ClientConfig.FIRE_HEIGHT, 0.5, 2.0);
        addSlider(x, y + 50, btnW, "Fire Thickness", ClientConfig.FIRE_THICKNESS, 0.3, 2.0);
        addSlider(x, y + 75, btnW, "Fire Emission", ClientConfig.FIRE_EMISSION, 0.5, 2.0);
        // Four 25-pixel rows fill 100 pixels, so y moves by 115 to leave a 15-pixel gap.
        y += 115;

        // Animation settings
        addSlider(x, y, btnW, "Flicker Speed", ClientConfig.FIRE_FLICKER_SPEED, 0.3, 3.0);
        addSlider(x, y + 25, btnW, "Ember Count", ClientConfig.FIRE_EMBER_COUNT, 0, 16);
        addSlider(x, y + 50, btnW, "Anim Distance", ClientConfig.FIRE_ANIM_DISTANCE, 8, 64);
        y += 90;

        // VR toggle
        addToggle(x, y, btnW, "Dither Alpha (VR)", ClientConfig.FIRE_DITHER_ALPHA);
    }

    private void initEffectsTab(int x, int y, int w) {
        int btnW = Math.min(200, w);

        // Smoke
        addToggle(x, y, btnW, "Volumetric Smoke", ClientConfig.ENABLE_VOLUMETRIC_SMOKE);
        y += 25;
        addSlider(x, y, btnW, "Smoke Intensity", ClientConfig.SMOKE_INTENSITY, 0.2, 1.0);
        addSlider(x, y + 25, btnW, "Rise Speed", ClientConfig.SMOKE_RISE_SPEED, 0.3, 3.0);
        addSlider(x, y + 50, btnW, "Smoke Spread", ClientConfig.SMOKE_SPREAD, 0.5, 2.0);
        addSlider(x, y + 75, btnW, "Smoke Height", ClientConfig.SMOKE_MAX_HEIGHT, 0.0, 100.0);
        y += 115;

        // Explosions
        addToggle(x, y, btnW, "Volumetric Explosions", ClientConfig.ENABLE_VOLUMETRIC_EXPLOSIONS);
        y += 25;
        addSlider(x, y, btnW, "Explosion Intensity", ClientConfig.EXPLOSION_INTENSITY, 0.5, 2.0);
        addSlider(x, y + 25, btnW, "Explosion Size", ClientConfig.EXPLOSION_SIZE, 0.5, 3.0);
        y += 65;

        // Distance
        addSlider(x, y, btnW, "Max Distance", ClientConfig.EFFECTS_MAX_DISTANCE, 16, 128);
    }

    private void initWebTab(int x, int y, int w) {
        int btnW = Math.min(200, w);

        // Main toggle
        addToggle(x, y, btnW, "Cluster Webs", ClientConfig.ENABLE_CLUSTER_WEBS);
        y += 25;

        // Quality
        addSlider(x, y, btnW, "Web Quality", ClientConfig.WEB_QUALITY, 0, 2);
        addSlider(x, y + 25, btnW, "Strand Thickness", ClientConfig.WEB_STRAND_THICKNESS, 0.005, 0.1);
        addSlider(x, y + 50, btnW, "Pattern Variety", ClientConfig.WEB_VARIETY, 0.0, 1.0);
        y += 90;

        // Advanced features
        addSlider(x, y, btnW, "Volumetric Layers", ClientConfig.WEB_VOLUMETRIC_LAYERS, 1, 3);
        addSlider(x, y + 25, btnW, "Sway/Wobble", ClientConfig.WEB_SWAY, 0, 2);
        y += 65;

        addSlider(x, y, btnW, "Radial Strands", ClientConfig.WEB_RADIAL_COUNT, 8, 24);
        addSlider(x, y + 25, btnW, "Spiral Density", ClientConfig.WEB_SPIRAL_DENSITY, 0.3, 2.0);
        y += 65;

        // Fade distance
        addSlider(x, y, btnW, "Fade Start", ClientConfig.WEB_FADE_START, 8, 64);
        // The two fade ranges overlap (8..64 and 16..128), and each slider writes its own value.
        addSlider(x, y + 25, btnW, "Fade End", ClientConfig.WEB_FADE_END, 16, 128);
        y += 65;

        // VR
        addToggle(x, y, btnW, "Dithered Alpha (VR)", ClientConfig.WEB_DITHERED_ALPHA);
    }

    private void initPatternTab(int x, int y, int w) {
        // The pattern runtime is initialised on each rebuild before the texture count and layer
        // names are read.
        net.mcreator.vrrwtreesandlandscape.client.parallax.PatternAtlasRuntime.initialize();

        // Short labels for the four blend modes, indexed by each layer's stored blend value.
        String[] blendModes = {"Ovr", "Mul", "Add", "Sub"};
        java.util.List<String> patterns = net.mcreator.vrrwtreesandlandscape.client.parallax.PatternAtlasRuntime.getAvailablePatterns();

        // Debug info at top
        Button debugBtn = Button.builder(
                Component.literal("5-Layer Pattern Overlay (" + patterns.size() + " textures)"), btn -> {
                }).bounds(x, y, 350, 20).build();
        debugBtn.active = false;
        addRenderableWidget(debugBtn);
        y += 25;

        // Reload patterns button
        addRenderableWidget(Button.builder(Component.literal("Reload Patterns"), btn -> {
            // Reset then initialise reloads the patterns; the rebuild then updates the texture
            // count and layer names.
            net.mcreator.vrrwtreesandlandscape.client.parallax.PatternAtlasRuntime.reset();
            net.mcreator.vrrwtreesandlandscape.client.parallax.PatternAtlasRuntime.initialize();
            buildAllWidgets();
        }).bounds(x, y, 120, 20).build());
        y += 30;

        // Layer 1
        addPatternLayerRow(x, y, 1,
                ClientConfig.PATTERN_L1_ENABLED,
                ClientConfig.PATTERN_L1_INTENSITY,
                ClientConfig.PATTERN_L1_SCALE,
                ClientConfig.PATTERN_L1_BLEND,
                blendModes);
        // Rows are 25 pixels apart, and layer numbers are passed one-based, 1 to 5.
        y += 25;

        // Layer 2
        addPatternLayerRow(x, y, 2,
                ClientConfig.PATTERN_L2_ENABLED,
                ClientConfig.PATTERN_L2_INTENSITY,
                ClientConfig.PATTERN_L2_SCALE,
                ClientConfig.PATTERN_L2_BLEND,
                blendModes);
        y += 25;

        // Layer 3
        addPatternLayerRow(x, y, 3,
                ClientConfig.PATTERN_L3_ENABLED,
                ClientConfig.PATTERN_L3_INTENSITY,
                ClientConfig.PATTERN_L3_SCALE,
                ClientConfig.PATTERN_L3_BLEND,
                blendModes);
        y += 25;

        // Layer 4
        addPatternLayerRow(x, y, 4,
                ClientConfig.PATTERN_L4_ENABLED,
                ClientConfig.PATTERN_L4_INTENSITY,
                ClientConfig.PATTERN_L4_SCALE,
                ClientConfig.PATTERN_L4_BLEND,
                blendModes);
        y += 25;

        // Layer 5
        addPatternLayerRow(x, y, 5,
                ClientConfig.PATTERN_L5_ENABLED,
                ClientConfig.PATTERN_L5_INTENSITY,
                ClientConfig.PATTERN_L5_SCALE,
                ClientConfig.PATTERN_L5_BLEND,
                blendModes);
        y += 35;

        // Quick presets
        int presetW = 65;
        // Presets switch only the enabled flags; intensity, scale and blend keep their values.
        addRenderableWidget(Button.builder(Component.literal("All Off"), btn -> {
            ClientConfig.set(ClientConfig.PATTERN_L1_ENABLED, false);
            ClientConfig.set(ClientConfig.PATTERN_L2_ENABLED, false);
            ClientConfig.set(ClientConfig.PATTERN_L3_ENABLED, false);
            ClientConfig.set(ClientConfig.PATTERN_L4_ENABLED, false);
            ClientConfig.set(ClientConfig.PATTERN_L5_ENABLED, false);
            buildAllWidgets();
        }).bounds(x, y, presetW, 20).build());

        addRenderableWidget(Button.builder(Component.literal("L1 Only"), btn -> {
            ClientConfig.set(ClientConfig.PATTERN_L1_ENABLED, true);
            ClientConfig.set(ClientConfig.PATTERN_L2_ENABLED, false);
            ClientConfig.set(ClientConfig.PATTERN_L3_ENABLED, false);
            ClientConfig.set(ClientConfig.PATTERN_L4_ENABLED, false);
            ClientConfig.set(ClientConfig.PATTERN_L5_ENABLED, false);
            buildAllWidgets();
        }).bounds(x + presetW + 5, y, presetW, 20).build());

        addRenderableWidget(Button.builder(Component.literal("L1+L2"), btn -> {
            ClientConfig.set(ClientConfig.PATTERN_L1_ENABLED, true);
            ClientConfig.set(ClientConfig.PATTERN_L2_ENABLED, true);
            ClientConfig.set(ClientConfig.PATTERN_L3_ENABLED, false);
            ClientConfig.set(ClientConfig.PATTERN_L4_ENABLED, false);
            ClientConfig.set(ClientConfig.PATTERN_L5_ENABLED, false);
            buildAllWidgets();
        }).bounds(x + (presetW + 5) * 2, y, presetW, 20).build());

        addRenderableWidget(Button.builder(Component.literal("All On"), btn -> {
            ClientConfig.set(ClientConfig.PATTERN_L1_ENABLED, true);
            ClientConfig.set(ClientConfig.PATTERN_L2_ENABLED, true);
            ClientConfig.set(ClientConfig.PATTERN_L3_ENABLED, true);
            ClientConfig.set(ClientConfig.PATTERN_L4_ENABLED, true);
            ClientConfig.set(ClientConfig.PATTERN_L5_ENABLED, true);
            buildAllWidgets();
        }).bounds(x + (presetW + 5) * 3, y, presetW, 20).build());
        y += 25;

        // Show active layer count
        int mask = net.mcreator.vrrwtreesandlandscape.client.parallax.PatternAtlasRuntime.getEnabledLayerMask();
        // The count comes from the runtime's layer mask, read after the rows are built.
        Button statusBtn = Button.builder(Component.literal("Active: " + Integer.bitCount(mask) + " layers"), btn -> {
        }).bounds(x, y, 120, 20).build();
        statusBtn.active = false;
        addRenderableWidget(statusBtn);
    }

    /**
     * Add the widgets for a single pattern layer control row.
     */
    private void addPatternLayerRow(int x, int y, int layerNum,
                                    net.neoforged.neoforge.common.ModConfigSpec.BooleanValue enabledCfg,
                                    net.neoforged.neoforge.common.ModConfigSpec.DoubleValue intensityCfg,
                                    net.neoforged.neoforge.common.ModConfigSpec.DoubleValue scaleCfg,
                                    net.neoforged.neoforge.common.ModConfigSpec.IntValue blendCfg,
                                    String[] blendModes) {
        // Toggle: "L1" / "L2" / etc
        addToggle(x, y, 55, "L" + layerNum, enabledCfg);

        // Pattern selector button
        String texName = net.mcreator.vrrwtreesandlandscape.client.parallax.PatternAtlasRuntime.getLayerTextureName(layerNum - 1);
        // getLayerTextureName takes a zero-based index, hence layerNum - 1. Names over 10
        // characters are cut to 10 plus "..".
        String displayName = texName.length() > 10 ? texName.substring(0, 10) + ".." : texName;
        // Row layout: toggle 55 wide, picker at +60 (85 wide), intensity and scale sliders at +150
        // and +215 (60 wide each), blend button at +280 (45 wide), ending at x + 325.
        addRenderableWidget(Button.builder(Component.literal(displayName), btn -> {
            // Opens the pattern picker for this one-based layer with this screen as its parent.
            minecraft.setScreen(new PatternSelectScreen(this, layerNum));
        }).bounds(x + 60, y, 85, 20).build());

        // Intensity slider
        addSlider(x + 150, y, 60, "Int", intensityCfg, 0.0, 1.0);

        // Scale slider
        addSlider(x + 215, y, 60, "Scl", scaleCfg, 0.1, 4.0);

        // Blend mode button
        addBlendButton(x + 280, y, 45, blendCfg, blendModes);
    }

    /**
     * Shows blendModes[current % 4] and advances the stored mode with % 4, so it relies on the
     * four-entry array it is given.
     */
    private void addBlendButton(int x, int y, int w, net.neoforged.neoforge.common.ModConfigSpec.IntValue cfg, String[] blendModes) {
        int current = ClientConfig.safeInt(cfg, 0);
        addRenderableWidget(Button.builder(Component.literal(blendModes[current % 4]), btn -> {
            int newMode = (ClientConfig.safeInt(cfg, 0) + 1) % 4;
            ClientConfig.set(cfg, newMode);
            btn.setMessage(Component.literal(blendModes[newMode]));
        }).bounds(x, y, w, 20).build());
    }

    /**
     * Toggle bound to a boolean config. The click re-reads the stored value rather than using the
     * one read at build time, so a value changed since the build is flipped correctly; the label
     * updates in place.
     */
    private void addToggle(int x, int y, int w, String label, net.neoforged.neoforge.common.ModConfigSpec.BooleanValue cfg) {
        boolean current = ClientConfig.safe(cfg, false);
        addRenderableWidget(Button.builder(Component.literal(label + ": " + (current ? "ON" : "OFF")), btn -> {
            boolean newVal = !ClientConfig.safe(cfg, false);
            ClientConfig.set(cfg, newVal);
            btn.setMessage(Component.literal(label + ": " + (newVal ? "ON" : "OFF")));
        }).bounds(x, y, w, 20).build());
    }

    /**
     * Maps between the config range and the slider's 0..1 position: 2.5 on 0..5 gives 0.5, and
     * position 0.5 gives back 2.5. Labels show two decimals, and min is passed as the fallback to
     * safeDouble.
     */
    private void addSlider(int x, int y, int w, String label, net.neoforged.neoforge.common.ModConfigSpec.DoubleValue cfg, double min, double max) {
        double current = ClientConfig.safeDouble(cfg, min);
        double norm = (current - min) / (max - min);
        addRenderableWidget(new net.minecraft.client.gui.components.AbstractSliderButton(x, y, w, 20,
                Component.literal(label + ": " + String.format("%.2f", current)), norm) {
            // updateMessage refreshes the label as the position changes, and applyValue writes the
            // config, so the stored value follows the slider without a rebuild.
            @Override
            protected void updateMessage() {
                double val = min + value * (max - min);
                this.setMessage(Component.literal(label + ": " + String.format("%.2f", val)));
            }

            @Override
            protected void applyValue() {
                double val = min + value * (max - min);
                ClientConfig.set(cfg, val);
            }
        });
    }

    /**
     * Integer variant: the position is scaled over max - min and rounded, so on 0..5 a position of
     * 0.55 gives round(2.75) = 3. Label and stored value use the same formula and always agree.
     */
    private void addSlider(int x, int y, int w, String label, net.neoforged.neoforge.common.ModConfigSpec.IntValue cfg, int min, int max) {
        int current = ClientConfig.safeInt(cfg, min);
        // Casting before dividing avoids integer division, which would make the start position 0
        // or 1.
        double norm = (double) (current - min) / (double) (max - min);
        addRenderableWidget(new net.minecraft.client.gui.components.AbstractSliderButton(x, y, w, 20,
                Component.literal(label + ": " + current), norm) {
            @Override
            protected void updateMessage() {
                int val = min + (int) Math.round(value * (double) (max - min));
                this.setMessage(Component.literal(label + ": " + val));
            }

            @Override
            protected void applyValue() {
                int val = min + (int) Math.round(value * (double) (max - min));
                ClientConfig.set(cfg, val);
            }
        });
    }

    /**
     * Add a PBR settings slider (float fields).
     */
    private void addPbrSlider(int x, int y, int w, String label,
                              net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.BlockPbrSettings settings,
                              int field, float min, float max) {
        // Reads the float chosen by field; any other field number starts at 1.0, and applyValue
        // then writes nothing.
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
        // The start position is clamped to 0..1, so a stored value outside min..max pins the
        // slider to an end; intensity 2.5 on 0..2 starts at 1.0.
        double norm = (current - min) / (max - min);
        addRenderableWidget(new net.minecraft.client.gui.components.AbstractSliderButton(x, y, w, 18,
                Component.literal(label + ": " + String.format("%.2f", current)), Math.max(0, Math.min(1, norm))) {
            @Override
            protected void updateMessage() {
                float val = min + (float) value * (max - min);
                this.setMessage(Component.literal(label + ": " + String.format("%.2f", val)));
            }

            @Override
            protected void applyValue() {
                // Writes only into the settings object it was given, here the editor's working
                // copy, so nothing reaches PbrMetallicManager until Save.
                float val = min + (float) value * (max - min);
                switch (field) {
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

    /**
     * Draws the default background, then a half-transparent black strip (ARGB alpha 0x80) behind
     * the sidebar from y 40 to 40 pixels above the bottom.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        // Draw sidebar background
        graphics.fill(0, 40, SIDEBAR_WIDTH, height - 40, 0x80000000);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The title and tab heading are drawn after super.render so they appear over what it
        // draws.
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 15, 0xFFFFFF);

        // Draw tab title
        String tabName = selectedTab < TABS.length ? TABS[selectedTab] : "";
        // The heading lookup is guarded, so an index outside TABS shows an empty heading.
        graphics.drawString(font, tabName, SIDEBAR_WIDTH + 20, 35, 0xAAAAAA);

        // For PBR tab, show count info
        if (selectedTab == 6) {
            // On the PBR tab, shows the selected block count at a fixed x of 300, 55 pixels above
            // the bottom.
            int rightX = 300;
            int count = net.mcreator.vrrwtreesandlandscape.client.instancing.config.PbrMetallicManager.getSelectedCount();
            graphics.drawString(font, "Selected: " + count, rightX, height - 55, 0x55FF55);
        }
    }

    /**
     * Rebuild chunk meshes.
     */
    private void rebuildChunks() {
        // Asks the level renderer to rebuild all chunk meshes so PBR changes show in the world;
        // skipped when the client or its renderer is null.
        if (minecraft != null && minecraft.levelRenderer != null) {
            minecraft.levelRenderer.allChanged();
        }
    }

    /**
     * Escape leads here and returns to the parent screen, the same as Done.
     */
    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
