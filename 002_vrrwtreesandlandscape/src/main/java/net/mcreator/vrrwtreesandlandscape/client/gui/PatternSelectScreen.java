/*
 * Lets the player pick a texture pattern for one numbered layer from the list the pattern atlas
 * reports, ten entries per page. The constructor fixes which config entry the layer writes to.
 * init prepares the atlas, and rebuildWidgets then rebuilds every button from the current pattern
 * list, the config value and scrollOffset. Choosing an entry or None writes the config, reloads
 * the layer textures and returns to the parent screen. The paging and Reload Patterns buttons
 * rebuild the widgets in place.
 */
package net.mcreator.vrrwtreesandlandscape.client.gui;

import java.util.List;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.parallax.PatternAtlasRuntime;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;

public class PatternSelectScreen extends Screen {
    private final Screen parent;
    private final int layerIndex;
    /**
     * Config entry that every selection on this screen writes; it is fixed once in the
     * constructor.
     */
    private final ModConfigSpec.ConfigValue<String> textureConfig;
    /**
     * Index of the first pattern shown; it moves in steps of ITEMS_PER_PAGE and lives only as long
     * as this screen instance.
     */
    private int scrollOffset = 0;
    private static final int ITEMS_PER_PAGE = 10;

    public PatternSelectScreen(Screen parent, int layerIndex) {
        super(Component.literal("Select Pattern for Layer " + layerIndex));
        this.parent = parent;
        this.layerIndex = layerIndex;
        this.textureConfig = getTextureConfig(layerIndex);
    }

    /**
     * Layers 1 to 5 map to their own texture entries; any other number falls back to the layer 1
     * entry, while the title still shows the number given.
     */
    private static ModConfigSpec.ConfigValue<String> getTextureConfig(int layer) {
        return switch (layer) {
            case 1 -> ClientConfig.PATTERN_L1_TEXTURE;
            case 2 -> ClientConfig.PATTERN_L2_TEXTURE;
            case 3 -> ClientConfig.PATTERN_L3_TEXTURE;
            case 4 -> ClientConfig.PATTERN_L4_TEXTURE;
            case 5 -> ClientConfig.PATTERN_L5_TEXTURE;
            default -> ClientConfig.PATTERN_L1_TEXTURE;
        };
    }

    @Override
    protected void init() {
        // Инициализируем Atlas
        PatternAtlasRuntime.initialize();
        rebuildWidgets();
    }

    @Override
    protected void rebuildWidgets() {
        // Clearing first lets paging and reload call this repeatedly without stacking duplicate
        // buttons.
        this.clearWidgets();

        int centerX = this.width / 2;
        int startY = 50;
        int btnWidth = 200;

        List<String> patterns = PatternAtlasRuntime.getAvailablePatterns();
        // Read once per rebuild with "none" passed as the default; it decides which button gets
        // the "> " marker.
        String currentTexture = ClientConfig.safeString(textureConfig, "none");
        
        boolean isNoneSelected = "none".equals(currentTexture);
        this.addRenderableWidget(Button.builder(
                Component.literal((isNoneSelected ? "> " : "  ") + "None (disabled)"),
                btn -> {
                    ClientConfig.set(textureConfig, "none");
                    // The reload comes after the write, so the new value is already stored when
                    // textures are reloaded.
                    PatternAtlasRuntime.reloadLayerTextures();
                    minecraft.setScreen(parent);
                })
                .bounds(centerX - btnWidth / 2, startY, btnWidth, 20)
                .build());

        startY += 25;

        // Example: 23 patterns at offset 20 gives min(10, 3) = 3 buttons; if the list is shorter
        // than the offset the count is negative and no pattern buttons are added.
        int visibleCount = Math.min(ITEMS_PER_PAGE, patterns.size() - scrollOffset);
        
        for (int i = 0; i < visibleCount; i++) {
            int patternIdx = i + scrollOffset;
            if (patternIdx >= patterns.size()) break;
            
            String patternName = patterns.get(patternIdx);
            boolean isSelected = patternName.equals(currentTexture);
            
            final String patternPath = patternName;
            
            // Rows are 22 pixels apart and start 25 below the None button, so with startY 50 the
            // first pattern sits at 75.
            int btnY = startY + i * 22;
            this.addRenderableWidget(Button.builder(
                    Component.literal((isSelected ? "> " : "  ") + patternName),
                    btn -> {
                        ClientConfig.set(textureConfig, patternPath);
                        PatternAtlasRuntime.reloadLayerTextures();
                        minecraft.setScreen(parent);
                    })
                    .bounds(centerX - btnWidth / 2, btnY, btnWidth, 20)
                    .build());
        }

        // The paging row sits below a full page however many rows are shown: 75 + 10 * 22 + 10 =
        // 305.
        int scrollY = startY + (ITEMS_PER_PAGE * 22) + 10;
        if (scrollOffset > 0) {
            this.addRenderableWidget(Button.builder(
                    Component.literal("< Previous"),
                    btn -> {
                        // Clamped at 0 so Previous can never produce a negative offset.
                        scrollOffset = Math.max(0, scrollOffset - ITEMS_PER_PAGE);
                        rebuildWidgets();
                    })
                    .bounds(centerX - btnWidth / 2, scrollY, btnWidth / 2 - 5, 20)
                    .build());
        }
        // Next appears only when another page exists; with 23 patterns it shows at offsets 0 and
        // 10 but not at 20.
        if (scrollOffset + ITEMS_PER_PAGE < patterns.size()) {
            this.addRenderableWidget(Button.builder(
                    Component.literal("Next >"),
                    btn -> {
                        scrollOffset += ITEMS_PER_PAGE;
                        rebuildWidgets();
                    })
                    .bounds(centerX + 5, scrollY, btnWidth / 2 - 5, 20)
                    .build());
        }

        this.addRenderableWidget(Button.builder(
                Component.literal("Back"),
                btn -> minecraft.setScreen(parent))
                .bounds(centerX - 50, this.height - 30, 100, 20)
                .build());

        this.addRenderableWidget(Button.builder(
                Component.literal("Reload Patterns"),
                btn -> {
                    // Reset before initialize rebuilds the pattern list from scratch; scrollOffset
                    // is kept, so the rebuilt page may start beyond the end of a shorter list.
                    PatternAtlasRuntime.reset();
                    PatternAtlasRuntime.initialize();
                    rebuildWidgets();
                })
                .bounds(centerX - btnWidth / 2, this.height - 55, btnWidth, 20)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        graphics.drawCenteredString(
                this.font,
                this.title,
                this.width / 2,
                20,
                0xFFFFFF);

        // Config and pattern count are read again every frame, so these labels follow changes made
        // outside this screen, unlike the buttons, which only change on a rebuild.
        String currentTexture = ClientConfig.safeString(textureConfig, "none");
        graphics.drawCenteredString(
                this.font,
                Component.literal("Current: " + currentTexture),
                this.width / 2,
                35,
                0xAAAAFF);

        List<String> patterns = PatternAtlasRuntime.getAvailablePatterns();
        graphics.drawCenteredString(
                this.font,
                Component.literal("Available: " + patterns.size() + " patterns"),
                this.width / 2,
                this.height - 70,
                0x888888);
    }

    @Override
    public void onClose() {
        // Escape returns to the parent without writing the config.
        minecraft.setScreen(parent);
    }
}
