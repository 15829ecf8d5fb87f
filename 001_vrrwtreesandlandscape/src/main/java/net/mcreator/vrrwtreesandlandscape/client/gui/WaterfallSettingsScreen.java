/*
 * A settings screen that edits the waterfall options in ClientConfig through toggle buttons and
 * sliders, each writing its new value to the config as soon as it changes. init() opens a config
 * save batch and removed() closes it, so every write made while the screen is open falls between
 * one begin call and one end call. The flag keeps a second run of init, as happens on resize, from
 * opening another batch. Layout is derived from the screen size in init, and renderBackground
 * draws the shared backdrop and panel beneath the widgets. Done and Escape both return to the
 * parent screen.
 */
package net.mcreator.vrrwtreesandlandscape.client.gui;

import java.util.Locale;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class WaterfallSettingsScreen extends Screen {

    private final Screen parent;
    private boolean configSaveBatchOpen;

    public WaterfallSettingsScreen(Screen parent) {
        super(Component.literal("AAA Waterfall Settings"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        if (!configSaveBatchOpen) {
            ClientConfig.beginSaveBatch();
            configSaveBatchOpen = true;
        }

        // Content width is capped at 460 with a 12px margin on each side; a 300-wide screen gives
        // width 276, half 134, left 12 and right 154.
        int width = Math.min(460, Math.max(1, this.width - 24));
        int gap = 8;
        int half = (width - gap) / 2;
        int left = (this.width - width) / 2;
        int right = left + half + gap;
        int y = this.height < 190 ? 40 : 52;
        int bottom = this.height - 36;
        // Room left for spacing after reserving 80 for the four rows; a height of 240 gives y 52,
        // bottom 204, available 72 and row 20 + min(5, 24) = 25, while negative room keeps rows at
        // 20.
        int available = bottom - y - 80;
        int row = 20 + Math.max(0, Math.min(5, available / 3));

        // The button only alternates between FAST (0) and AAA (1), so any other stored value is
        // clamped into that range for the first label.
        int quality = clamp(ClientConfig.safeInt(ClientConfig.WATERFALL_QUALITY, 1), 0, 1);
        addRenderableWidget(new VrrwButton(left, y, half, 20, qualityMessage(quality), button -> {
            // Reads the stored value on every press instead of capturing quality, so repeated
            // presses keep alternating, and any non-zero value switches to FAST.
            int next = ClientConfig.safeInt(ClientConfig.WATERFALL_QUALITY, 1) == 0 ? 1 : 0;
            ClientConfig.set(ClientConfig.WATERFALL_QUALITY, next);
            button.setMessage(qualityMessage(next));
        }, VrrwUiKit.ACCENT_CYAN));
        addDistanceSlider(right, y, half);
        y += row;

        addDoubleSlider(left, y, half, "Flow Speed", ClientConfig.WATERFALL_FLOW_SPEED, 0.10, 3.00);
        addDoubleSlider(right, y, half, "Foam Strength", ClientConfig.WATERFALL_FOAM_STRENGTH, 0.0, 1.0);
        y += row;
        addToggle(left, y, half, "Spray & Mist", ClientConfig.WATERFALL_MIST_ENABLED);
        addDoubleSlider(right, y, half, "Mist Strength", ClientConfig.WATERFALL_MIST_STRENGTH, 0.0, 1.0);
        y += row;
        addToggle(left, y, half, "Inside Effect", ClientConfig.WATERFALL_INSIDE_ENABLED);
        addToggle(right, y, half, "Waterfall Audio", ClientConfig.WATERFALL_AUDIO_ENABLED);

        int doneWidth = Math.min(200, Math.max(1, this.width - 24));
        addRenderableWidget(new VrrwButton(this.width / 2 - doneWidth / 2, this.height - 30,
                doneWidth, 20, Component.translatable("gui.done"),
                button -> minecraft.setScreen(parent), VrrwUiKit.ACCENT_CYAN));
    }

    private void addToggle(int x, int y, int width, String label, ModConfigSpec.BooleanValue option) {
        // Missing or unreadable toggles count as ON, and each press again reads the config rather
        // than a captured value.
        boolean current = ClientConfig.safe(option, true);
        addRenderableWidget(new VrrwButton(x, y, width, 20, toggleMessage(label, current), button -> {
            boolean next = !ClientConfig.safe(option, true);
            ClientConfig.set(option, next);
            button.setMessage(toggleMessage(label, next));
        }, VrrwUiKit.ACCENT_CYAN));
    }

    private void addDoubleSlider(int x, int y, int width, String label,
            ModConfigSpec.DoubleValue option, double minimum, double maximum) {
        // Normalises the stored value into the slider's 0..1 position; Flow Speed 1.55 in
        // 0.10..3.00 gives 1.45 / 2.90 = 0.5.
        double current = clamp(ClientConfig.safeDouble(option, minimum), minimum, maximum);
        double initial = (current - minimum) / (maximum - minimum);
        addRenderableWidget(new AbstractSliderButton(x, y, width, 20,
                decimalMessage(label, current), initial) {
            @Override
            protected void updateMessage() {
                // Maps the slider fraction back linearly into the option's range.
                double valueNow = minimum + value * (maximum - minimum);
                setMessage(decimalMessage(label, valueNow));
            }

            @Override
            protected void applyValue() {
                double valueNow = minimum + value * (maximum - minimum);
                // The value goes straight to the config; these writes fall inside the save batch
                // opened in init.
                ClientConfig.set(option, valueNow);
            }
        });
    }

    private void addDistanceSlider(int x, int y, int width) {
        // The label also shows the effective distance when the view distance is shorter.
        int minimum = 32;
        int maximum = 256;
        int current = clamp(ClientConfig.safeInt(ClientConfig.WATERFALL_MAX_DISTANCE, 192),
                minimum, maximum);
        double initial = (current - minimum) / (double) (maximum - minimum);
        addRenderableWidget(new AbstractSliderButton(x, y, width, 20,
                distanceMessage(current), initial) {
            private int valueBlocks() {
                // Rounds to whole blocks, so a fraction of 0.5 gives 32 + 112 = 144.
                return minimum + (int) Math.round(value * (maximum - minimum));
            }

            @Override
            protected void updateMessage() {
                setMessage(distanceMessage(valueBlocks()));
            }

            @Override
            protected void applyValue() {
                ClientConfig.set(ClientConfig.WATERFALL_MAX_DISTANCE, valueBlocks());
            }
        });
    }

    private Component distanceMessage(int configured) {
        // Shows the lower of the configured and view distances; a render distance of 8 chunks is
        // 128 blocks, so 192 reads "Max: 192 (view 128)".
        int effective = Math.min(configured, viewDistanceBlocks());
        return configured == effective
                ? Component.literal("Max Distance: " + configured)
                : Component.literal("Max: " + configured + " (view " + effective + ")");
    }

    private static int viewDistanceBlocks() {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            // Chunks times 16, never below 32; on any failure it returns the slider maximum, which
            // leaves the plain label for every setting.
            return Math.max(32, minecraft.options.renderDistance().get() * 16);
        } catch (Throwable ignored) {
            return 256;
        }
    }

    private static Component qualityMessage(int quality) {
        return Component.literal("Quality: " + (quality == 0 ? "FAST" : "AAA"));
    }

    private static Component toggleMessage(String label, boolean value) {
        return Component.literal(label + ": " + (value ? "ON" : "OFF"));
    }

    private static Component decimalMessage(String label, double value) {
        return Component.literal(label + ": "
                + String.format(Locale.ROOT, "%.2f", value));
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        // NaN or infinite config values fall to the minimum, because Math.max and Math.min would
        // pass NaN through.
        if (!Double.isFinite(value)) return minimum;
        return Math.max(minimum, Math.min(maximum, value));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 15, 0xFFFFFF);
        // Matches init, which starts the rows at 40 on screens shorter than 190, leaving no room
        // for this line.
        if (height >= 190) {
            graphics.drawCenteredString(font,
                    "Static SurfaceNet mesh; animation and accents stay on the GPU",
                    width / 2, 32, 0xAAAAAA);
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void removed() {
        // Closes the save batch opened in init().
        if (configSaveBatchOpen) {
            // Clearing the flag lets a later init of this same instance open a fresh batch.
            configSaveBatchOpen = false;
            ClientConfig.endSaveBatch();
        }
        super.removed();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        VrrwUiKit.drawBackdrop(graphics, width, height);
        // Panel behind the controls only; the title stays above it.
        VrrwUiKit.drawPanel(graphics, 8, 36, Math.max(0, width - 16), Math.max(0, height - 72));
    }
}
