/*
 * Offers three preset buttons that call ClientConfig.applyPreset with 0, 1 or 2 (LOW, MEDIUM and
 * HIGH by their labels) and then return to the parent screen. render shows the stored
 * GRAPHICS_PRESET as text, followed by one line describing each preset. The screen has no state of
 * its own beyond the parent it returns to.
 */
package net.mcreator.vrrwtreesandlandscape.client.gui;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class VRRWPresetsScreen extends Screen {
    private final Screen parent;

    public VRRWPresetsScreen(Screen parent) {
        super(Component.literal("VRRW Graphics Presets"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        // The buttons start a quarter of the way down and are 30 pixels apart. The third one ends
        // at y+80, so the status text that render draws at height/4+100 sits just below it.
        int y = this.height / 4;

        addRenderableWidget(new VrrwButton(centerX - 100, y, 200, 20,
                Component.literal("LOW - Maximum FPS"),
                btn -> {
                    // Each preset button closes the screen right after applying, so the "Current"
                    // line is not seen updating here; it reflects the new value the next time this
                    // screen opens.
                    ClientConfig.applyPreset(0);
                    minecraft.setScreen(parent);
                }, 0xFF6FE7FF));

        addRenderableWidget(new VrrwButton(centerX - 100, y + 30, 200, 20,
                Component.literal("MEDIUM - Balanced"),
                btn -> {
                    ClientConfig.applyPreset(1);
                    minecraft.setScreen(parent);
                }, 0xFF6FE7FF));

        addRenderableWidget(new VrrwButton(centerX - 100, y + 60, 200, 20,
                Component.literal("HIGH - Best Quality"),
                btn -> {
                    ClientConfig.applyPreset(2);
                    minecraft.setScreen(parent);
                }, 0xFF6FE7FF));

        addRenderableWidget(new VrrwButton(centerX - 100, this.height - 30, 200, 20,
                Component.translatable("gui.done"),
                btn -> minecraft.setScreen(parent), 0xFF6FE7FF));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 20, 0xFFFFFF);

        int y = this.height / 4 + 100;
        // If the value can't be read, the fallback of 1 shows MEDIUM; any stored number other than
        // 0, 1 or 2 is shown as CUSTOM.
        int preset = ClientConfig.safeInt(ClientConfig.GRAPHICS_PRESET, 1);
        String current = switch (preset) {
            case 0 -> "Current: LOW";
            case 1 -> "Current: MEDIUM";
            case 2 -> "Current: HIGH";
            default -> "Current: CUSTOM";
        };
        graphics.drawCenteredString(this.font, current, this.width / 2, y, 0x55FF55);

        // The three description lines start 20 pixels below the status line and are 12 pixels
        // apart.
        y += 20;
        graphics.drawCenteredString(this.font, "LOW: Max FPS, compact clouds + water effects",
                this.width / 2, y, 0x888888);
        y += 12;
        graphics.drawCenteredString(this.font, "MEDIUM: Balanced, richer fire/web/water",
                this.width / 2, y, 0x888888);
        y += 12;
        graphics.drawCenteredString(this.font, "HIGH: All effects enabled, best quality",
                this.width / 2, y, 0x888888);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        VrrwUiKit.drawBackdrop(graphics, this.width, this.height);
        // Same backdrop and inset panel as the other VRRW screens.
        VrrwUiKit.drawPanel(graphics, 8, 36, Math.max(0, this.width - 16), Math.max(0, this.height - 72));
    }
}
