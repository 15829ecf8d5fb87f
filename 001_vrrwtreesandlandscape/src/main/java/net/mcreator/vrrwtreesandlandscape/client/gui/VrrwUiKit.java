package net.mcreator.vrrwtreesandlandscape.client.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Shared VRRW GUI look & feel.
 *
 * Surface stack (back to front):
 *   1. {@code drawBackdrop} — the shared {@link VrrwCosmos} backdrop.
 *   2. {@code drawPanel}     — translucent content panel with a drop shadow, a 1px frame and a
 *                              3px gold-to-cyan stripe along the top edge.
 *   3. {@code drawCard}      — translucent card with accent stripe + hover/selection glow.
 *   4. {@code VrrwButton}    — buttons with an accent colour.
 *
 * All visuals are built from {@link GuiGraphics#fill} calls only.
 */
public final class VrrwUiKit {

    private VrrwUiKit() {}

    // ---------------------------------------------------------------------------------------
    //  Palette
    // ---------------------------------------------------------------------------------------

    public static final int PANEL_BG_TOP = 0x8A0F1828;
    public static final int PANEL_BG_BOTTOM = 0xA8050810;
    public static final int CARD_BG = 0xB4111A28;
    public static final int CARD_BG_HOVER = 0xDA18253A;
    public static final int CARD_BG_SELECT = 0xEA1F2F49;
    public static final int CARD_BORDER = 0xFF26354D;
    public static final int CARD_BORDER_HI = 0xFF3F587F;

    /** Primary accent — gold. */
    public static final int ACCENT_GOLD = 0xFFFFD86A;
    /** Secondary accent — cyan, the default button accent. */
    public static final int ACCENT_CYAN = 0xFF6FE7FF;
    public static final int ACCENT_GREEN = 0xFF8EDB9A;
    public static final int ACCENT_RED = 0xFFFF8A8A;

    public static final int TEXT_PRIMARY = 0xFFFFFFFF;
    public static final int TEXT_SECONDARY = 0xFFB8C8D8;
    public static final int TEXT_MUTED = 0xFF7F92A8;

    /** Number of flat bands used for panel/card gradients. */
    private static final int DEFAULT_BANDS = 16;
    /** Number of flat bands used for the screen-filling flat backdrop. */
    private static final int BACKDROP_BANDS = 48;
    private static final int BORDER_LIGHT = 0xFF2C4060; // top / left edge
    private static final int BORDER_DARK = 0xCC000000; // bottom / right edge

    // ---------------------------------------------------------------------------------------
    //  Colour helpers
    // ---------------------------------------------------------------------------------------

    /** Linear interpolation between two ARGB colours (t=0→{@code a}, t=1→{@code b}). */
    public static int lerpColor(int a, int b, float t) {
        // t is clamped so each channel stays within 0..255 and cannot spill into its neighbour;
        // for example, 0xFF000000 to 0xFFFFFFFF at t=0.5 gives channels of round(127.5)=128, which
        // is 0xFF808080.
        t = Mth.clamp(t, 0f, 1f);
        // The unsigned shift plus mask keeps the alpha byte positive even when its top bit is set.
        int aa = (a >>> 24) & 0xFF, ar = (a >>> 16) & 0xFF, ag = (a >>> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF, br = (b >>> 16) & 0xFF, bg = (b >>> 8) & 0xFF, bb = b & 0xFF;
        int oa = Math.round(aa + (ba - aa) * t);
        int or = Math.round(ar + (br - ar) * t);
        int og = Math.round(ag + (bg - ag) * t);
        int ob = Math.round(ab + (bb - ab) * t);
        return (oa << 24) | (or << 16) | (og << 8) | ob;
    }

    // ---------------------------------------------------------------------------------------
    //  Low-level fillers — gradients built from stacked flat fills
    // ---------------------------------------------------------------------------------------

    /** Banded vertical gradient with the default band count. */
    public static void drawVerticalGradient(GuiGraphics g, int x, int y, int w, int h, int top, int bottom) {
        if (h <= 0 || w <= 0) return;
        drawVerticalGradient(g, x, y, w, h, top, bottom, DEFAULT_BANDS);
    }

    /**
     * Banded vertical gradient: the span is sliced into {@code bands} flat fills, each coloured
     * by the gradient value at its centre.
     */
    public static void drawVerticalGradient(GuiGraphics g, int x, int y, int w, int h,
                                            int top, int bottom, int bands) {
        if (h <= 0 || w <= 0) return;
        // Integer division can yield more slices than requested: h=100 with 16 bands gives step 6
        // and 17 slices, the last only 4px tall. When h is smaller than bands, step is 1 and every
        // row is its own slice.
        int step = Math.max(1, h / Math.max(1, bands));
        for (int i = 0; i < h; i += step) {
            // The colour is sampled at the slice centre, so the exact end colours never appear:
            // h=100, step 6 gives t=0.03 for the first slice.
            float t = (i + step * 0.5f) / h;
            // Math.min stops the last slice from drawing past y+h.
            g.fill(x, y + i, x + w, y + Math.min(h, i + step), lerpColor(top, bottom, t));
        }
    }

    /** Horizontal gradient (left→right), banded into 16 flat fills. */
    public static void drawHorizontalGradient(GuiGraphics g, int x, int y, int w, int h, int left, int right) {
        if (w <= 0 || h <= 0) return;
        int step = Math.max(1, w / 16);
        for (int i = 0; i < w; i += step) {
            float t = (i + step * 0.5f) / w;
            g.fill(x + i, y, x + Math.min(w, i + step), y + h, lerpColor(left, right, t));
        }
    }

    /**
     * A soft 3-ring outer glow (alpha ~60 → ~20), drawn as an even 4-sided rect outline.
     */
    public static void drawGlowRect(GuiGraphics g, int x, int y, int w, int h, int color, float intensity) {
        intensity = Mth.clamp(intensity, 0f, 1f);
        // The caller's alpha is discarded; only the ring alpha computed below is used.
        int rgb = color & 0x00FFFFFF;
        for (int i = 1; i <= 3; i++) {
            // Alpha fades outward: at intensity 1 the rings get 60, 40 and 20. The clamp above
            // caps alpha at 60, so the shift cannot touch the sign bit.
            int a = Math.round(60f * intensity * (4 - i) / 3f);
            int c = (a << 24) | rgb;
            // Top / bottom / left / right
            g.fill(x - i, y - i, x + w + i, y - i + 1, c);
            g.fill(x - i, y + h + i - 1, x + w + i, y + h + i, c);
            g.fill(x - i, y - i, x - i + 1, y + h + i, c);
            g.fill(x + w + i - 1, y - i, x + w + i, y + h + i, c);
        }
    }

    // ---------------------------------------------------------------------------------------
    //  Multi-layer surfaces
    // ---------------------------------------------------------------------------------------

    /**
     * Card with an accent stripe and depth cues:
     * <ol>
     *   <li>soft drop shadow;</li>
     *   <li>body, brighter at the top;</li>
     *   <li>subtle top inner-highlight;</li>
     *   <li>1px border — brighter when selected/hovered;</li>
     *   <li>3px accent stripe down the left edge (4px when selected), plus a glow when
     *       selected or hovered.</li>
     * </ol>
     */
    public static void drawCard(GuiGraphics g, int x, int y, int w, int h, int accent,
                                boolean hovered, boolean selected) {
        // 1) drop shadow
        g.fill(x + 2, y + 3, x + w + 2, y + h + 3, 0x55000000);

        // 2) body — banded vertical tint
        int bodyTop = selected ? CARD_BG_SELECT : (hovered ? CARD_BG_HOVER : CARD_BG);
        // The bottom colour is 55% of the way to opaque black, so alpha rises too: CARD_BG alpha
        // 180 becomes round(180 + 75 * 0.55) = 221.
        drawVerticalGradient(g, x, y, w, h, bodyTop, lerpColor(bodyTop, 0xFF000000, 0.55f));

        // 3) 1px top highlight inside the body
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0x33FFFFFF);

        // 4) frame
        int border = (selected || hovered) ? CARD_BORDER_HI : CARD_BORDER;
        // The frame is drawn after the body so it sits on top. Bottom and right edges use the
        // border colour darkened 40%.
        g.fill(x, y, x + w, y + 1, border);
        g.fill(x, y + h - 1, x + w, y + h, lerpColor(border, 0xFF000000, 0.4f));
        g.fill(x, y, x + 1, y + h, border);
        g.fill(x + w - 1, y, x + w, y + h, lerpColor(border, 0xFF000000, 0.4f));

        // 5) accent stripe + soft glow
        int stripeW = selected ? 4 : 3;
        // The stripe comes after the frame, so it covers the left border. Its top pixel is
        // lightened 40% toward white.
        g.fill(x, y, x + stripeW, y + h, accent);
        g.fill(x, y, x + stripeW, y + 1, lerpColor(accent, 0xFFFFFFFF, 0.4f));
        // Selection wins over hover and gets the stronger glow.
        if (selected) {
            drawGlowRect(g, x, y, w, h, accent, 0.55f);
        } else if (hovered) {
            drawGlowRect(g, x, y, w, h, accent, 0.25f);
        }
    }

    /**
     * Capsule-ish button background: drop shadow, gradient body, top gloss line, dark side
     * edges and a bottom shade, with an optional accent glow.
     */
    public static void drawPill(GuiGraphics g, int x, int y, int w, int h, int bgTop, int bgBottom,
                                boolean highlighted, int accent) {
        // drop shadow
        g.fill(x + 1, y + 2, x + w + 1, y + h + 2, 0x66000000);
        // body
        drawVerticalGradient(g, x, y, w, h, bgTop, bgBottom);
        // top inner lift
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0x55FFFFFF);
        // side edges
        int border = 0x44000000;
        g.fill(x, y, x + 1, y + h, border);
        g.fill(x + w - 1, y, x + w, y + h, border);
        // The shade sits one row above the bottom edge, not on it.
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0x55000000); // bottom shade
        if (highlighted) {
            drawGlowRect(g, x, y, w, h, accent, 0.6f);
        }
    }

    /** Full-screen backdrop — the shared {@link VrrwCosmos} scene. */
    public static void drawBackdrop(GuiGraphics g, int width, int height) {
        VrrwCosmos.draw(g, width, height);
    }

    /** Flat gradient backdrop with a top glow and a bottom vignette. */
    public static void drawFlatBackdrop(GuiGraphics g, int width, int height) {
        drawVerticalGradient(g, 0, 0, width, height, 0xFF0E1828, 0xFF03060B, BACKDROP_BANDS);
        // The top glow covers the upper third and fades to fully transparent. Math.max keeps it at
        // least 1px tall when height is under 3.
        drawVerticalGradient(g, 0, 0, width, Math.max(1, height / 3), 0x111C7AE0, 0x00000000, BACKDROP_BANDS);
        // This darkening layer starts at three quarters of the height and deepens toward 60%
        // black.
        drawVerticalGradient(g, 0, height * 3 / 4, width, Math.max(1, height / 4), 0x00000000, 0x99000000, BACKDROP_BANDS);
    }

    // ---------------------------------------------------------------------------------------
    //  Widget helpers
    // ---------------------------------------------------------------------------------------

    /** Plain cyan-accent button. */
    public static VrrwButton button(int x, int y, int w, String label, Button.OnPress onPress) {
        return button(x, y, w, 20, label, onPress, ACCENT_CYAN);
    }

    public static VrrwButton button(int x, int y, int w, String label, Button.OnPress onPress, int accent) {
        return button(x, y, w, 20, label, onPress, accent);
    }

    public static VrrwButton button(int x, int y, int w, int h, String label,
                                    Button.OnPress onPress, int accent) {
        return new VrrwButton(x, y, w, h, Component.literal(label), onPress, accent);
    }

    // ---------------------------------------------------------------------------------------
    //  Layout composites
    // ---------------------------------------------------------------------------------------

    /** Section header plate: one card plus an accent title. */
    public static void section(GuiGraphics g, Font font, int x, int y, int w, int h,
                               String title, int accent) {
        drawCard(g, x, y, w, h, accent, false, false);
        if (title != null && !title.isEmpty()) {
            // The title is inset 8px to clear the 3 or 4px accent stripe, and is drawn without a
            // text shadow.
            g.drawString(font, title, x + 8, y + 5, accent, false);
        }
    }

    /**
     * Main content panel: drop shadow, banded translucent body, 1px frame (light top/left,
     * dark bottom/right) and a 3px gold-to-cyan stripe along the top edge.
     */
    public static void drawPanel(GuiGraphics g, int x, int y, int w, int h) {
        // This guard also stops the offset drop shadow from being drawn for an empty panel.
        if (w <= 0 || h <= 0) return;
        // drop shadow
        g.fill(x + 4, y + 4, x + w + 4, y + h + 4, 0x99000000);

        // body
        drawVerticalGradient(g, x, y, w, h, PANEL_BG_TOP, PANEL_BG_BOTTOM);

        // frame
        g.fill(x, y, x + w, y + 1, BORDER_LIGHT);
        // Dark edges follow the light ones, so the top-right corner pixel ends up dark. The later
        // left edge makes the bottom-left corner light.
        g.fill(x, y + h - 1, x + w, y + h, BORDER_DARK);
        g.fill(x, y, x + 1, y + h, BORDER_LIGHT);
        g.fill(x + w - 1, y, x + w, y + h, BORDER_DARK);

        // header stripe
        drawHorizontalGradient(g, x, y, w, 3, ACCENT_GOLD, ACCENT_CYAN);
    }
}
