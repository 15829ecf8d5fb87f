/*
 * A settings screen that turns client rendering features on or off and tunes distance thresholds,
 * writing each change to ClientConfig the moment the player acts. init lays out six toggle buttons
 * and four sliders, in one column or, on a short screen, two columns. Each helper reads the stored
 * value through ClientConfig's safe readers, builds the widget and writes back on click or drag.
 * Both Done and closing return to the screen that opened this one.
 */
package net.mcreator.vrrwtreesandlandscape.client.gui;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;

public class VRRWPerformanceScreen extends Screen {
    private final Screen parent;

    public VRRWPerformanceScreen(Screen parent) {
        super(Component.literal("VRRW Performance"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // On a screen too short for one column (its sliders would run under the Done button),
        // the sliders stand beside the toggles.
        boolean twoColumns = this.height < 375;
        // Each column is at most 220 wide, or half the width after a 30-pixel margin; a width of
        // 400 gives min(220, 185) = 185.
        int w = twoColumns ? Math.min(220, (this.width - 30) / 2) : 220;
        // Shifting left by half a column plus 5, and later right by w + 10, puts the two columns
        // at W/2 ± (w/2 + 5), leaving a 10-pixel gap centred on the screen.
        int centerX = twoColumns ? this.width / 2 - w / 2 - 5 : this.width / 2;
        int y = 50;

        // === TOGGLES ===
        addToggle(centerX - w/2, y, w, "Instancing System", ClientConfig.ENABLE_INSTANCING);
        y += 25;
        addToggle(centerX - w/2, y, w, "OBJ Instancing", ClientConfig.ENABLE_OBJ_INSTANCING);
        y += 25;
        addToggle(centerX - w/2, y, w, "Frustum Culling", ClientConfig.ENABLE_FRUSTUM_CULL);
        y += 25;
        addToggle(centerX - w/2, y, w, "Occlusion Culling", ClientConfig.ENABLE_OCCLUSION);
        y += 25;
        addToggle(centerX - w/2, y, w, "Mesh LOD", ClientConfig.ENABLE_MESH_LOD);
        y += 25;
        addToggle(centerX - w/2, y, w, "Density Culling", ClientConfig.ENABLE_DENSITY_CULL);

        // In one column this leaves a 10-pixel gap above the sliders; in two columns y is reset
        // below anyway.
        y += 35;
        if (twoColumns) {
            centerX += w + 10;
            y = 50;
        }
        // === SLIDERS ===
        addIntSlider(centerX - w/2, y, w, "Render Distance", ClientConfig.MAX_SECTION_DISTANCE_BLOCKS, 64, 512);
        y += 35;
        addSlider(centerX - w/2, y, w, "LOD Near", ClientConfig.LOD_T1, 16.0, 128.0);
        y += 25;
        addSlider(centerX - w/2, y, w, "LOD Mid", ClientConfig.LOD_T2, 32.0, 192.0);
        y += 25;
        addSlider(centerX - w/2, y, w, "LOD Far", ClientConfig.LOD_T3, 48.0, 256.0);

        // Done button
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), btn -> minecraft.setScreen(parent))
            .bounds(this.width / 2 - 100, this.height - 30, 200, 20).build());
    }

    private void addToggle(int x, int y, int w, String label, ModConfigSpec.BooleanValue cfg) {
        // The label reflects the value at build time, with false passed as the fallback.
        boolean current = ClientConfig.safe(cfg, false);
        addRenderableWidget(Button.builder(
            Component.literal(label + ": " + (current ? "ON" : "OFF")),
            btn -> {
                // Re-reading the config rather than flipping the captured value makes each click
                // invert whatever is stored now.
                boolean newVal = !ClientConfig.safe(cfg, false);
                ClientConfig.set(cfg, newVal);
                btn.setMessage(Component.literal(label + ": " + (newVal ? "ON" : "OFF")));
            }
        ).bounds(x, y, w, 20).build());
    }

    private void addSlider(int x, int y, int w, String label, ModConfigSpec.DoubleValue cfg, double min, double max) {
        double current = ClientConfig.safeDouble(cfg, min);
        // Maps the stored value into the slider's 0..1 range: LOD Near at 64 in 16..128 gives
        // 48/112 ≈ 0.43. Values outside the range pin the knob to an end, while the label still
        // shows the stored number.
        double norm = Math.max(0.0, Math.min(1.0, (current - min) / (max - min)));
        
        addRenderableWidget(new AbstractSliderButton(x, y, w, 20, Component.literal(label + ": " + String.format("%.0f", current)), norm) {
            @Override
            protected void updateMessage() {
                // Inverse of the mapping above: 0.5 gives 16 + 0.5 * 112 = 72. "%.0f" rounds only
                // the label.
                double val = min + this.value * (max - min);
                this.setMessage(Component.literal(label + ": " + String.format("%.0f", val)));
            }
            
            @Override
            protected void applyValue() {
                // The unrounded double is stored, so the config may hold fractions the label does
                // not show.
                double val = min + this.value * (max - min);
                ClientConfig.set(cfg, val);
            }
        });
    }

    private void addIntSlider(int x, int y, int w, String label, ModConfigSpec.IntValue cfg, int min, int max) {
        int current = ClientConfig.safeInt(cfg, min);
        // The cast avoids integer division, which would give 0 for every value below max.
        double norm = Math.max(0.0, Math.min(1.0, (double)(current - min) / (max - min)));
        
        addRenderableWidget(new AbstractSliderButton(x, y, w, 20, Component.literal(label + ": " + current), norm) {
            @Override
            protected void updateMessage() {
                // The cast truncates, so 0.5 gives 64 + 224 = 288, and 512 is reached only at the
                // far right end.
                int val = (int)(min + this.value * (max - min));
                this.setMessage(Component.literal(label + ": " + val));
            }
            
            @Override
            protected void applyValue() {
                int val = (int)(min + this.value * (max - min));
                ClientConfig.set(cfg, val);
            }
        });
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after super.render so the title and hint sit on top of the background.
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 20, 0xFFFFFF);
        graphics.drawCenteredString(this.font, "Changes apply immediately", this.width / 2, 35, 0x55FF55);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
