package net.mcreator.vrrwtreesandlandscape.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * Drag slider: a pill track with an accent fill that scales with the
 * value, and a knob that a click or drag can move anywhere on the row.
 * Optionally quantised to whole numbers.
 */
public class VrrwSlider extends AbstractWidget {
	/** Receives the mapped slider value in [min, max]. */
	public interface Apply {
		void accept(double value);
	}

	private final String label;
	private final double min;
	private final double max;
	private final boolean integral;
	private final Apply apply;
	private final int accent;
	/** The range-position in [0,1]. */
	private double value;

	public VrrwSlider(int x, int y, int w, int h, String label, double min, double max, double current,
			boolean integral, Apply apply, int accent) {
		super(x, y, w, h, Component.empty());
		this.label = label;
		this.min = min;
		this.max = max;
		this.integral = integral;
		this.apply = apply;
		this.accent = accent;
		// If max ≤ min, the position is pinned at 0 and mapped() returns min.
		this.value = max > min ? Mth.clamp((current - min) / (max - min), 0.0, 1.0) : 0.0;
		updateMessage();
	}

	private double mapped() {
		double v = min + value * (max - min);
		// Only the mapped value is rounded. The position stays continuous, so dragging between
		// notches can call apply repeatedly with the same whole number.
		return integral ? Math.round(v) : v;
	}

	private void updateMessage() {
		double v = mapped();
		setMessage(Component.literal(label + ": "
				+ (integral ? String.valueOf((long) v) : String.format("%.2f", v))));
	}

	private void setFromMouse(double mouseX) {
		// The usable track is inset 4 px per side. With width 100, x + 4 maps to 0 and x + 96 maps
		// to 1.
		int track = getX() + 4;
		double w = Math.max(1, this.width - 8);
		setValue((mouseX - track) / w);
	}

	private void setValue(double normalised) {
		double next = Mth.clamp(normalised, 0.0, 1.0);
		// Only a real change updates the label and calls apply. Clicking at the current spot or
		// past an end does neither.
		if (next != value) {
			value = next;
			updateMessage();
			apply.accept(mapped());
		}
	}

	@Override
	public void onClick(double mouseX, double mouseY) {
		setFromMouse(mouseX);
	}

	@Override
	protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
		// Keep following the cursor while the mouse button is held.
		setFromMouse(mouseX);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// Focused-slider keys: left/right step the value by one notch
		// (one whole unit, or 1/100 of the range).
		boolean left = keyCode == GLFW.GLFW_KEY_LEFT;
		if (!left && keyCode != GLFW.GLFW_KEY_RIGHT) {
			return false;
		}
		// Range 0..20 gives 0.05 per key, one unit. If max ≤ min the step is 0, so the key is
		// consumed with no effect.
		double step = integral ? (max > min ? 1.0 / (max - min) : 0) : 0.01;
		setValue(value + (left ? -step : step));
		return true;
	}

	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		boolean hot = this.active && (this.isHovered() || this.isFocused());
		int body = hot ? 0xDA18253A : 0xB4111A28;
		VrrwUiKit.drawPill(graphics, getX(), getY(), this.width, this.height, body,
				VrrwUiKit.lerpColor(body, 0xFF000000, 0.5f), false, accent);

		// Value fill: a soft wipe from the track's left edge.
		int fill = (int) Math.round((this.width - 4) * value);
		if (fill > 0) {
			int wipe = VrrwUiKit.lerpColor(accent, 0xFF000000, 0.6f);
			VrrwUiKit.drawHorizontalGradient(graphics, getX() + 2, getY() + 2, fill, this.height - 4,
					wipe, VrrwUiKit.lerpColor(accent, 0xFF000000, 0.3f));
		}
		// Knob: a bright pill wherever the value is, all the way from
		// the track's left inset to its right inset.
		int track = this.width - 8;
		// The 6 px knob's left edge runs from x + 1 to x + width − 7, so at 1.0 it ends 1 px
		// inside the right edge.
		int knobX = getX() + 1 + (int) Math.round(track * value);
		VrrwUiKit.drawPill(graphics, knobX, getY() + 1, 6, this.height - 2,
				hot ? 0xFFFFFFFF : 0xFFB8C8D8,
				VrrwUiKit.lerpColor(accent, 0xFF000000, 0.3f), false, accent);

		renderScrollingString(graphics, Minecraft.getInstance().font, getMessage(),
				getX() + 6, getY(), getX() + this.width - 6, getY() + this.height,
				this.active ? 0xFFFFFFFF : 0xFF7F92A8);
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
		output.add(NarratedElementType.TITLE, getMessage());
	}
}
