/*
 * An options screen for parallax settings, backed directly by ClientConfig. Every control writes
 * its value to the config the moment it changes. The preset and debug buttons then rebuild the
 * widget set, so the slider position and the bracketed labels reflect the new local fields.
 * Rendering adds static info lines, a note for debug modes 1 and 2, and the instancing counts,
 * which are skipped if fetching them throws.
 */
package net.mcreator.vrrwtreesandlandscape.client.gui;

import net.mcreator.vrrwtreesandlandscape.client.instancing.InstancedRegistry;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Simple options screen for parallax mapping settings.
 */
public class ParallaxOptionsScreen extends Screen {

    private final Screen parent;
    
    /**
     * The slider covers 0 to 1.5. DEFAULT_SCALE is the "1x" unit, so each preset equals N × 0.03
     * (for example, 0.75 is 25x), and the 1.5 maximum is 50x.
     */
    private static final double MIN_SCALE = 0.0;
    private static final double MAX_SCALE = 1.5;
    private static final double DEFAULT_SCALE = 0.03;
    
    /**
     * Local copies of the config, read in the constructor and rewritten by every handler; rebuilt
     * widgets take their initial state from them.
     */
    private double currentScale;
    private boolean parallaxEnabled;
    private int debugMode;

    public ParallaxOptionsScreen(Screen parent) {
        super(Component.translatable("vrrw.options.parallax.title"));
        this.parent = parent;
        // The safe* getters take a fallback, used here as true, 0.03 and 0.
        this.parallaxEnabled = ClientConfig.safe(ClientConfig.ENABLE_PARALLAX, true);
        this.currentScale = ClientConfig.safeDouble(ClientConfig.PARALLAX_SCALE, DEFAULT_SCALE);
        this.debugMode = ClientConfig.safeInt(ClientConfig.PARALLAX_DEBUG, 0);
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        int startY = this.height / 4;
        
        // Enable/Disable toggle
        this.addRenderableWidget(CycleButton.onOffBuilder(parallaxEnabled)
            .create(centerX - 155, startY, 150, 20, 
                Component.translatable("vrrw.options.parallax.enable"),
                (button, value) -> {
                    // The cycle button displays its own new state, so this handler does not
                    // rebuild the widgets.
                    this.parallaxEnabled = value;
                    ClientConfig.set(ClientConfig.ENABLE_PARALLAX, value);
                }));
        
        // Scale slider from 0 (off) to 1.5 (50x original)
        this.addRenderableWidget(new ParallaxSlider(centerX + 5, startY, 150, 20, currentScale));
        
        // Scale preset buttons
        int presetY = startY + 30;
        // Preset buttons go through setScale, which rebuilds the widgets so the slider is
        // recreated at the new scale.
        this.addRenderableWidget(Button.builder(Component.literal("Off"), btn -> setScale(0.0))
            .bounds(centerX - 155, presetY, 50, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("1x"), btn -> setScale(0.03))
            .bounds(centerX - 100, presetY, 50, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("10x"), btn -> setScale(0.30))
            .bounds(centerX - 45, presetY, 50, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("25x"), btn -> setScale(0.75))
            .bounds(centerX + 10, presetY, 50, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("50x"), btn -> setScale(1.50))
            .bounds(centerX + 65, presetY, 50, 20).build());
        
        // Debug mode toggle
        int debugY = presetY + 30;
        // Brackets mark the active mode. Labels are fixed when built, so setDebugMode rebuilds the
        // widgets to move them. A stored value above 2, such as one set by the F8 cycle, brackets
        // no button.
        this.addRenderableWidget(Button.builder(
            Component.literal(debugMode == 0 ? "[Normal]" : "Normal"), btn -> setDebugMode(0))
            .bounds(centerX - 155, debugY, 100, 20).build());
        this.addRenderableWidget(Button.builder(
            Component.literal(debugMode == 1 ? "[Show Colors]" : "Show Colors"), btn -> setDebugMode(1))
            .bounds(centerX - 50, debugY, 100, 20).build());
        this.addRenderableWidget(Button.builder(
            Component.literal(debugMode == 2 ? "[Test Pattern]" : "Test Pattern"), btn -> setDebugMode(2))
            .bounds(centerX + 55, debugY, 100, 20).build());
        
        // Reload chunks button
        int chunkY = debugY + 30;
        // allChanged on the level renderer marks the loaded world for rebuilding, the same effect
        // as F3+A; the null checks cover being opened without a world.
        this.addRenderableWidget(Button.builder(Component.literal("Reload All Chunks (F3+A)"), btn -> {
            if (minecraft != null && minecraft.levelRenderer != null) {
                minecraft.levelRenderer.allChanged();
            }
        }).bounds(centerX - 100, chunkY, 200, 20).build());
        
        // Info
        int infoY = startY + 150;
        
        // Done button at bottom
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, btn -> onClose())
            .bounds(centerX - 100, this.height - 27, 200, 20).build());
    }
    
    /**
     * Writes the config before rebuildWidgets, so init builds the slider from the new
     * currentScale.
     */
    private void setScale(double scale) {
        this.currentScale = scale;
        ClientConfig.set(ClientConfig.PARALLAX_SCALE, scale);
        rebuildWidgets();
    }
    
    private void setDebugMode(int mode) {
        this.debugMode = mode;
        ClientConfig.set(ClientConfig.PARALLAX_DEBUG, mode);
        rebuildWidgets();
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Replaces the default background with a flat fill of 0x101010 at alpha 0xC0, roughly 75%
        // opaque.
        guiGraphics.fill(0, 0, this.width, this.height, 0xC0101010);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        
        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, 20, 0xFFFFFF);
        
        // startY + 125 places the info text below the reload button, which spans startY + 90 to
        // startY + 110.
        int infoY = this.height / 4 + 125;
        guiGraphics.drawCenteredString(this.font, Component.translatable("vrrw.options.parallax.info1"), 
            this.width / 2, infoY, 0xAAAAAA);
        guiGraphics.drawCenteredString(this.font, Component.translatable("vrrw.options.parallax.info2"), 
            this.width / 2, infoY + 12, 0xAAAAAA);
        guiGraphics.drawCenteredString(this.font, Component.translatable("vrrw.options.parallax.info3"), 
            this.width / 2, infoY + 24, 0x888888);
        
        // Show debug mode info
        if (debugMode == 1) {
            // Only modes 1 and 2 get an explanatory line; mode 0 and any higher value get none.
            guiGraphics.drawCenteredString(this.font, 
                Component.literal("Debug: Magenta = no heightmap, Blue-Red = depth"), 
                this.width / 2, infoY + 40, 0xFF00FF);
        } else if (debugMode == 2) {
            guiGraphics.drawCenteredString(this.font, 
                Component.literal("Test Pattern: Brick depth pattern active"), 
                this.width / 2, infoY + 40, 0x00FF00);
        }
        
        // Show instance stats
        try {
            // Throwable is caught below, so any failure while fetching stats just hides these
            // lines.
            InstancedRegistry.Stats stats = InstancedRegistry.stats();
            String statsText = String.format("Instanced: %d blocks in %d sections", 
                stats.totalInstances, stats.totalSections);
            // Green when at least one block is instanced, red when there are none, in which case a
            // reload hint follows.
            int statsColor = stats.totalInstances > 0 ? 0x00FF00 : 0xFF5555;
            guiGraphics.drawCenteredString(this.font, Component.literal(statsText), 
                this.width / 2, infoY + 56, statsColor);
            
            // If no instances, show instruction
            if (stats.totalInstances == 0) {
                guiGraphics.drawCenteredString(this.font, 
                    Component.literal("Press F3+A to reload chunks!"), 
                    this.width / 2, infoY + 68, 0xFFAA00);
            }
        } catch (Throwable t) {
            // Ignore if instancing not initialized
        }
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(parent);
    }

    private class ParallaxSlider extends AbstractSliderButton {
        public ParallaxSlider(int x, int y, int width, int height, double currentValue) {
            // The constructor maps the scale into 0–1 before super stores it, then sets the label
            // at once, since the base class does not.
            super(x, y, width, height, Component.empty(), valueToSlider(currentValue));
            updateMessage();
        }
        
        @Override
        protected void updateMessage() {
            // For example, slider 0.5 gives scale 0.75 and multiplier 25, shown as "25x". Slider
            // 0.01 gives 0.015, and round(0.5) = 1, so it is shown as "50%". Scales up to about
            // 0.001 show "Off".
            double scale = sliderToValue(this.value);
            int multiplier = (int) Math.round(scale / DEFAULT_SCALE);
            if (scale <= 0.001) {
                this.setMessage(Component.literal("Parallax: Off"));
            } else if (multiplier <= 1) {
                this.setMessage(Component.literal(String.format("Parallax: %.0f%%", scale * 100.0 / DEFAULT_SCALE)));
            } else {
                this.setMessage(Component.literal(String.format("Parallax: %dx", multiplier)));
            }
        }
        
        @Override
        protected void applyValue() {
            // Called as the slider moves. It writes straight to the config without rebuilding, so
            // dragging is not interrupted.
            currentScale = sliderToValue(this.value);
            ClientConfig.set(ClientConfig.PARALLAX_SCALE, currentScale);
        }
        
        // Convert scale value to slider value (0-1)
        private static double valueToSlider(double value) {
            // The clamp pins the handle to an end when the stored value lies outside 0 to 1.5; a
            // value of 3.0 shows at the far right.
            return Mth.clamp((value - MIN_SCALE) / (MAX_SCALE - MIN_SCALE), 0.0, 1.0);
        }
        
        // Convert slider value (0-1) to scale value
        private static double sliderToValue(double slider) {
            // The linear inverse of valueToSlider: for example, slider 0.02 maps to 0.03, the 1x
            // default.
            return MIN_SCALE + slider * (MAX_SCALE - MIN_SCALE);
        }
    }
}
