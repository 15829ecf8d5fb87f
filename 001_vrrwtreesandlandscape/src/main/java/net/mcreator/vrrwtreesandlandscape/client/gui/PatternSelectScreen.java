/*
 * Lists the pattern names reported by PatternAtlasRuntime as a paged column of buttons, with a
 * "None" entry at the top, and writes the chosen name into the texture config of one of five
 * pattern slots. init makes sure the atlas is initialized and then builds the widgets through the
 * overridden rebuildWidgets. That method re-reads the pattern list and the current config each
 * time, so paging and the reload button just call it again. Picking an entry stores the name, asks
 * the runtime to reload layer textures and returns to the parent screen. scrollOffset is the only
 * state kept between rebuilds.
 */
package net.mcreator.vrrwtreesandlandscape.client.gui;

import java.util.List;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.parallax.PatternAtlasRuntime;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Screen for selecting pattern texture from available atlas entries.
 */
public class PatternSelectScreen extends Screen {
    private final Screen parent;
    private final int layerIndex;
    private final ModConfigSpec.ConfigValue<String> textureConfig;

    private int scrollOffset = 0;
    private static final int ITEMS_PER_PAGE = 10;

    public PatternSelectScreen(Screen parent, int layerIndex) {
        // The slot number is clamped to 1..5 inline because the super call must come first, before
        // the field below can hold the clamped value; for example 7 shows "Slot 5" and 0 shows
        // "Slot 1".
        super(Component.literal("Select Pattern for Slot " + Math.max(1, Math.min(5, layerIndex))));
        this.parent = parent;
        this.layerIndex = Math.max(1, Math.min(5, layerIndex));
        this.textureConfig = getTextureConfig(this.layerIndex);
    }

    /**
     * Maps slot 1..5 to its texture config entry. The constructor passes an already clamped index,
     * so the default branch is not reached from there.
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
        // Ensure atlas is built
        PatternAtlasRuntime.initialize();
        // The layout lives in rebuildWidgets, which paging and reload call as well, so the first
        // build goes through the same code path.
        rebuildWidgets();
    }

    @Override
    protected void rebuildWidgets() {
        // Clearing first keeps repeated rebuilds from stacking a second set of buttons on top of
        // the old ones.
        clearWidgets();

        int centerX = this.width / 2;
        int startY = 50;
        int btnWidth = 200;

        // Get available patterns
        List<String> patterns = PatternAtlasRuntime.getAvailablePatterns();
        // "none" is both the fallback when the config can't be read and the value the None button
        // writes, so a missing value shows None as selected.
        String currentTexture = ClientConfig.safeString(textureConfig, "none");

        // "None" option to disable the slot
        boolean isNoneSelected = "none".equals(currentTexture);
        addRenderableWidget(new VrrwButton(centerX - btnWidth / 2, startY, btnWidth, 20,
                Component.literal((isNoneSelected ? "> " : "  ") + "None (disabled)"),
                btn -> {
                    // Choosing None writes only the texture name; the slot's enabled flag is left
                    // unchanged.
                    ClientConfig.set(textureConfig, "none");
                    PatternAtlasRuntime.reloadLayerTextures();
                    minecraft.setScreen(parent);
                }, 0xFF6FE7FF));

        startY += 25;

        // Pagination
        int visibleCount = Math.min(ITEMS_PER_PAGE, patterns.size() - scrollOffset);

        for (int i = 0; i < visibleCount; i++) {
            int patternIdx = i + scrollOffset;
            if (patternIdx >= patterns.size()) break;

            String patternName = patterns.get(patternIdx);
            boolean isSelected = patternName.equals(currentTexture);

            // Rows are 22 pixels apart for 20-pixel buttons, which leaves a 2-pixel gap.
            int btnY = startY + i * 22;
            addRenderableWidget(new VrrwButton(centerX - btnWidth / 2, btnY, btnWidth, 20,
                    Component.literal((isSelected ? "> " : "  ") + patternName),
                    btn -> {
                        // The texture name and the slot's enabled flag are both set inside one
                        // runBatched call, and the texture reload runs only after that call
                        // returns.
                        ClientConfig.runBatched(() -> {
                            ClientConfig.set(textureConfig, patternName);
                            enableSelectedSlot();
                        });
                        PatternAtlasRuntime.reloadLayerTextures();
                        minecraft.setScreen(parent);
                    }, 0xFF6FE7FF));
        }

        // Navigation buttons
        int scrollY = startY + ITEMS_PER_PAGE * 22 + 10;

        if (scrollOffset > 0) {
            addRenderableWidget(new VrrwButton(centerX - btnWidth / 2, scrollY, btnWidth / 2 - 5, 20,
                    Component.literal("< Previous"),
                    btn -> {
                        // Previous steps back one page and clamps at 0, so an offset of 10 becomes
                        // 0.
                        scrollOffset = Math.max(0, scrollOffset - ITEMS_PER_PAGE);
                        rebuildWidgets();
                    }, 0xFF6FE7FF));
        }

        // Next appears only when another page exists: with 20 patterns at an offset of 10, 20 < 20
        // is false, so no Next button is added.
        if (scrollOffset + ITEMS_PER_PAGE < patterns.size()) {
            addRenderableWidget(new VrrwButton(centerX + 5, scrollY, btnWidth / 2 - 5, 20,
                    Component.literal("Next >"),
                    btn -> {
                        scrollOffset += ITEMS_PER_PAGE;
                        rebuildWidgets();
                    }, 0xFF6FE7FF));
        }

        // Back button
        addRenderableWidget(new VrrwButton(centerX - 50, this.height - 30, 100, 20,
                Component.literal("Back"),
                btn -> minecraft.setScreen(parent), 0xFF6FE7FF));

        // Reload atlas button
        addRenderableWidget(new VrrwButton(centerX - btnWidth / 2, this.height - 55, btnWidth, 20,
                Component.literal("Reload Patterns"),
                btn -> {
                    // Reset followed by initialize rebuilds the atlas from scratch. scrollOffset
                    // is kept, so the same page is shown against the new list.
                    PatternAtlasRuntime.reset();
                    PatternAtlasRuntime.initialize();
                    rebuildWidgets();
                }, 0xFF6FE7FF));
    }

    /**
     * Called only after a pattern is picked. The constructor clamps layerIndex to 1..5, so exactly
     * one enabled flag is set to true.
     */
    private void enableSelectedSlot() {
        switch (layerIndex) {
            case 1 -> ClientConfig.set(ClientConfig.PATTERN_L1_ENABLED, true);
            case 2 -> ClientConfig.set(ClientConfig.PATTERN_L2_ENABLED, true);
            case 3 -> ClientConfig.set(ClientConfig.PATTERN_L3_ENABLED, true);
            case 4 -> ClientConfig.set(ClientConfig.PATTERN_L4_ENABLED, true);
            case 5 -> ClientConfig.set(ClientConfig.PATTERN_L5_ENABLED, true);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 20, 0xFFFFFF);

        // Show current texture name
        String currentTexture = ClientConfig.safeString(textureConfig, "none");
        graphics.drawCenteredString(this.font,
                Component.literal("Current: " + currentTexture),
                this.width / 2, 35, 0xAAAAFF);

        // Show pattern count
        List<String> patterns = PatternAtlasRuntime.getAvailablePatterns();
        graphics.drawCenteredString(this.font,
                Component.literal("Available: " + patterns.size() + " patterns"),
                this.width / 2, this.height - 70, 0x888888);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        VrrwUiKit.drawBackdrop(graphics, this.width, this.height);
        // The panel is inset 8 pixels at each side and runs from y=36 to 36 pixels above the
        // bottom; Math.max keeps the size non-negative in very small windows.
        VrrwUiKit.drawPanel(graphics, 8, 36, Math.max(0, this.width - 16), Math.max(0, this.height - 72));
    }
}
