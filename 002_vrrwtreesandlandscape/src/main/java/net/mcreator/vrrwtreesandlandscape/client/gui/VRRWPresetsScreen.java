/*
 * Offers three graphics presets; each button passes its index to ClientConfig.applyPreset and
 * returns to the parent screen. render shows which preset the config currently holds, plus a fixed
 * one-line summary of each preset. The config is read every frame, so the label shows the stored
 * value rather than the last click on this screen.
 */
package net.mcreator.vrrwtreesandlandscape.client.gui;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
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
        // Buttons stack 30 pixels apart from a quarter of the screen height; render places its
        // text at this base plus 100, below the third button at y + 60.
        int y = this.height / 4;

        // LOW Preset Button
        addRenderableWidget(Button.builder(
            Component.literal("LOW - Maximum FPS"),
            btn -> {
                // Indices 0, 1 and 2 match the cases render maps back to LOW, MEDIUM and HIGH.
                ClientConfig.applyPreset(0);
                minecraft.setScreen(parent);
            }
        ).bounds(centerX - 100, y, 200, 20).build());

        // MEDIUM Preset Button
        addRenderableWidget(Button.builder(
            Component.literal("MEDIUM - Balanced"),
            btn -> {
                ClientConfig.applyPreset(1);
                minecraft.setScreen(parent);
            }
        ).bounds(centerX - 100, y + 30, 200, 20).build());

        // HIGH Preset Button
        addRenderableWidget(Button.builder(
            Component.literal("HIGH - Best Quality"),
            btn -> {
                ClientConfig.applyPreset(2);
                minecraft.setScreen(parent);
            }
        ).bounds(centerX - 100, y + 60, 200, 20).build());

        // Preset info texts
        int infoY = y + 100;
        String[] lowInfo = {
            "- Shadows: OFF",
            "- Parallax: OFF",
            "- Water effects: OFF",
            "- Max FPS, minimal VRAM"
        };
        
        String[] midInfo = {
            "- Shadows: ON (low)",
            "- Parallax: OFF",
            "- Water waves: ON",
            "- Balanced performance"
        };
        
        String[] highInfo = {
            "- Shadows: ON (full)",
            "- Parallax: ON",
            "- All water effects",
            "- Best visuals"
        };

        // Done only returns; nothing is written unless a preset button was pressed.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), btn -> minecraft.setScreen(parent))
            .bounds(centerX - 100, this.height - 30, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 20, 0xFFFFFF);
        
        int y = this.height / 4 + 100;
        // 1 is passed as the default, and any stored value other than 0 to 2 is labelled CUSTOM.
        int preset = ClientConfig.safeInt(ClientConfig.GRAPHICS_PRESET, 1);
        String current = switch(preset) {
            case 0 -> "Current: LOW";
            case 1 -> "Current: MEDIUM";
            case 2 -> "Current: HIGH";
            default -> "Current: CUSTOM";
        };
        graphics.drawCenteredString(this.font, current, this.width / 2, y, 0x55FF55);
        
        // Preset info
        y += 20;
        // These summaries are fixed strings and never read the config.
        graphics.drawCenteredString(this.font, "LOW: Max FPS, no shadows/parallax/water effects", this.width / 2, y, 0x888888);
        y += 12;
        graphics.drawCenteredString(this.font, "MEDIUM: Balanced, basic shadows and water", this.width / 2, y, 0x888888);
        y += 12;
        graphics.drawCenteredString(this.font, "HIGH: All effects enabled, best quality", this.width / 2, y, 0x888888);
        
    }

    @Override
    public void onClose() {
        // Escape leaves the preset unchanged and returns to the parent.
        minecraft.setScreen(parent);
    }
}
