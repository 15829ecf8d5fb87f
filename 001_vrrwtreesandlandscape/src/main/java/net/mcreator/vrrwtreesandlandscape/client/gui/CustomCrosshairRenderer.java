/*
 * Replaces the vanilla crosshair with one of five configurable shapes, drawn at the centre of the
 * GUI-scaled screen. onRenderGuiPre is the entry point: it filters to the crosshair layer, reads
 * size, thickness, gap, colours and style from ClientConfig, sets blending and the position-colour
 * shader, then hands off to one shape method. The cross and dot are built from GuiGraphics.fill
 * rectangles. The X and the ring are built as raw vertex meshes drawn with that shared shader.
 * Where outlines apply, the outline shape is drawn first, one pixel larger, and the main colour is
 * painted over it, leaving a one-pixel border.
 */
package net.mcreator.vrrwtreesandlandscape.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Matrix4f;

/**
 * Custom crosshair renderer with multiple styles.
 * Draws in place of the crosshair layer when enabled.
 */
public final class CustomCrosshairRenderer {

    // Color array for crosshair (index from config)
    private static final int[] COLORS = { 0xFFFFFFFF, 0xFF00FF00, 0xFFFF0000, 0xFF00FFFF, 0xFFFFFF00, 0xFFFF00FF };
    /**
     * Used in place of a table lookup only when the outline colour index is 0, so outline index 0
     * means black while main colour index 0 means white.
     */
    private static final int BLACK = 0xFF000000;

    private CustomCrosshairRenderer() {}

    public static void onRenderGuiPre(RenderGuiLayerEvent.Pre event) {
        // Only render in crosshair layer
        if (!event.getName().equals(VanillaGuiLayers.CROSSHAIR)) return;

        // When disabled, the method returns before cancelling, so the vanilla crosshair still
        // draws.
        if (!ClientConfig.safe(ClientConfig.ENABLE_CUSTOM_CROSSHAIR, true)) return;
        // The vanilla crosshair is not drawn (a cancelled layer gets no Post event, so this one draws here)
        event.setCanceled(true);

        Minecraft mc = Minecraft.getInstance();
        // These checks come after the cancel, so with the GUI hidden or no player, no crosshair of
        // either kind appears.
        if (mc.options.hideGui) return;
        if (mc.player == null) return;

        GuiGraphics graphics = event.getGuiGraphics();
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();
        int centerX = screenWidth / 2;
        int centerY = screenHeight / 2;

        // Load config
        int type = ClientConfig.safeInt(ClientConfig.CROSSHAIR_TYPE, 0);
        float size = (float) ClientConfig.safeDouble(ClientConfig.CROSSHAIR_SIZE, 8.0);
        float thickness = (float) ClientConfig.safeDouble(ClientConfig.CROSSHAIR_THICKNESS, 2.0);
        float gap = (float) ClientConfig.safeDouble(ClientConfig.CROSSHAIR_GAP, 2.0);
        int colorIdx = ClientConfig.safeInt(ClientConfig.CROSSHAIR_COLOR, 0);
        int outlineColorIdx = ClientConfig.safeInt(ClientConfig.CROSSHAIR_OUTLINE_COLOR, 0);
        boolean outline = ClientConfig.safe(ClientConfig.CROSSHAIR_OUTLINE, true);

        // Indices above the last entry clamp to it; for example, index 7 gives COLORS[5].
        int color = COLORS[Math.min(colorIdx, COLORS.length - 1)];
        int outlineColor = outlineColorIdx == 0 ? BLACK : COLORS[Math.min(outlineColorIdx, COLORS.length - 1)];

        // The mesh-based shapes draw with whatever shader and blend state is current, so this
        // setup must precede the switch.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // Any type outside 0 to 4 draws nothing, even though the vanilla crosshair was already
        // cancelled.
        switch (type) {
            case 0 -> renderCross(graphics, centerX, centerY, size, thickness, gap, color, outlineColor, outline);
            case 1 -> renderX(graphics, centerX, centerY, size, thickness, color, outlineColor, outline);
            case 2 -> renderDot(graphics, centerX, centerY, thickness, color, outlineColor, outline);
            case 3 -> renderCircle(graphics, centerX, centerY, size, thickness, color, outlineColor, outline);
            case 4 -> renderCircleWithX(graphics, centerX, centerY, size, thickness, color, outlineColor, outline);
        }

        // Restores the blend state enabled above so later GUI layers are unaffected.
        RenderSystem.disableBlend();
    }

    /**
     * Classic cross style (+)
     */
    private static void renderCross(GuiGraphics graphics, int cx, int cy, float size, float thickness, float gap, int color, int outlineColor, boolean outline) {
        // Thickness is halved and rounded up per side. Thickness 2 gives 1, so the bar is 2 px
        // thick; thickness 3 gives 2, so it is 4 px.
        int halfThick = (int) Math.ceil(thickness / 2f);
        int iSize = (int) size;
        int iGap = (int) gap;

        // Horizontal lines
        if (outline) {
            // Outline rectangles reach 1 px past each end and side, including 1 px into the gap,
            // and are covered by the main fills drawn after them.
            graphics.fill(cx - iSize - 1, cy - halfThick - 1, cx - iGap + 1, cy + halfThick + 1, outlineColor);
            graphics.fill(cx + iGap - 1, cy - halfThick - 1, cx + iSize + 1, cy + halfThick + 1, outlineColor);
        }
        // With size 8 and gap 2, the left arm spans cx-8 to cx-2, 6 px long, leaving a 4 px hole
        // across the centre.
        graphics.fill(cx - iSize, cy - halfThick, cx - iGap, cy + halfThick, color);
        graphics.fill(cx + iGap, cy - halfThick, cx + iSize, cy + halfThick, color);

        // Vertical lines
        if (outline) {
            graphics.fill(cx - halfThick - 1, cy - iSize - 1, cx + halfThick + 1, cy - iGap + 1, outlineColor);
            graphics.fill(cx - halfThick - 1, cy + iGap - 1, cx + halfThick + 1, cy + iSize + 1, outlineColor);
        }
        graphics.fill(cx - halfThick, cy - iSize, cx + halfThick, cy - iGap, color);
        graphics.fill(cx - halfThick, cy + iGap, cx + halfThick, cy + iSize, color);
    }

    /**
     * X-shaped crosshair
     */
    private static void renderX(GuiGraphics graphics, int cx, int cy, float size, float thickness, int color, int outlineColor, boolean outline) {
        Matrix4f matrix = graphics.pose().last().pose();
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        // The end offset (s, s) has length s·√2 ≈ size, so each diagonal arm reaches about size
        // pixels from the centre along the diagonal.
        float s = size * 0.707f; // 1/sqrt(2) to make it diagonal
        // Offsetting corners by (±t, ∓t) makes each bar about thickness·√2 wide, measured across
        // the diagonal.
        float t = thickness / 2f;

        // Colours are ARGB ints; the components are unpacked because vertices take separate
        // channels.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        int a = (color >> 24) & 0xFF;

        // Diagonal 1 (top-left to bottom-right)
        buffer.addVertex(matrix, cx - s - t, cy - s + t, 0).setColor(r, g, b, a);
        // In QUADS mode, each run of four vertices forms one quad, so the two diagonals are two
        // independent quads.
        buffer.addVertex(matrix, cx - s + t, cy - s - t, 0).setColor(r, g, b, a);
        buffer.addVertex(matrix, cx + s + t, cy + s - t, 0).setColor(r, g, b, a);
        buffer.addVertex(matrix, cx + s - t, cy + s + t, 0).setColor(r, g, b, a);

        // Diagonal 2 (top-right to bottom-left)
        buffer.addVertex(matrix, cx + s - t, cy - s - t, 0).setColor(r, g, b, a);
        buffer.addVertex(matrix, cx + s + t, cy - s + t, 0).setColor(r, g, b, a);
        buffer.addVertex(matrix, cx - s + t, cy + s + t, 0).setColor(r, g, b, a);
        buffer.addVertex(matrix, cx - s - t, cy + s - t, 0).setColor(r, g, b, a);

        // build can yield null for an empty mesh, so the draw only happens when a mesh exists.
        MeshData meshData = buffer.build();
        if (meshData != null) {
            BufferUploader.drawWithShader(meshData);
        }
    }

    /**
     * Simple dot
     */
    private static void renderDot(GuiGraphics graphics, int cx, int cy, float thickness, int color, int outlineColor, boolean outline) {
        // Unlike renderCross, thickness is not halved here. Thickness 2 gives a 4×4 square, or a
        // 6×6 square with its outline.
        int halfThick = (int) Math.ceil(thickness);

        if (outline) {
            graphics.fill(cx - halfThick - 1, cy - halfThick - 1, cx + halfThick + 1, cy + halfThick + 1, outlineColor);
        }
        graphics.fill(cx - halfThick, cy - halfThick, cx + halfThick, cy + halfThick, color);
    }

    /**
     * Circle ring using triangle strip
     */
    private static void renderCircle(GuiGraphics graphics, int cx, int cy, float radius, float thickness, int color, int outlineColor, boolean outline) {
        Matrix4f matrix = graphics.pose().last().pose();
        // The loop runs segments+1 times, so 33 inner/outer pairs are emitted, and the last pair
        // at angle 2π repeats the first to close the ring.
        int segments = 32;

        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        int a = (color >> 24) & 0xFF;

        // Outline (if enabled) - border around circle
        if (outline) {
            int or = (outlineColor >> 16) & 0xFF;
            int og = (outlineColor >> 8) & 0xFF;
            int ob = outlineColor & 0xFF;
            int oa = (outlineColor >> 24) & 0xFF;

            BufferBuilder outlineBuffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);
            // The outline ring is 1 px wider on each side than the main ring. With radius 8 and
            // thickness 2, it spans 6 to 10 while the main ring spans 7 to 9.
            float innerR = radius - thickness / 2f - 1f;
            float outerR = radius + thickness / 2f + 1f;

            for (int i = 0; i <= segments; i++) {
                float angle = (float) (i * 2 * Math.PI / segments);
                float cos = (float) Math.cos(angle);
                float sin = (float) Math.sin(angle);

                // In a triangle strip, alternating inner and outer points make each consecutive
                // pair of vertices add a quad of the ring.
                outlineBuffer.addVertex(matrix, cx + cos * innerR, cy + sin * innerR, 0).setColor(or, og, ob, oa);
                outlineBuffer.addVertex(matrix, cx + cos * outerR, cy + sin * outerR, 0).setColor(or, og, ob, oa);
            }

            MeshData outlineMesh = outlineBuffer.build();
            if (outlineMesh != null) {
                BufferUploader.drawWithShader(outlineMesh);
            }
        }

        // Main circle
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);
        // The ring is centred on radius, extending thickness/2 inward and outward.
        float innerRadius = radius - thickness / 2f;
        float outerRadius = radius + thickness / 2f;

        for (int i = 0; i <= segments; i++) {
            float angle = (float) (i * 2 * Math.PI / segments);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);

            // Inner vertex
            buffer.addVertex(matrix, cx + cos * innerRadius, cy + sin * innerRadius, 0).setColor(r, g, b, a);
            // Outer vertex
            buffer.addVertex(matrix, cx + cos * outerRadius, cy + sin * outerRadius, 0).setColor(r, g, b, a);
        }

        // Drawn after the outline mesh so the main colour sits on top.
        MeshData meshData = buffer.build();
        if (meshData != null) {
            BufferUploader.drawWithShader(meshData);
        }
    }

    /**
     * Circle with X inside
     */
    private static void renderCircleWithX(GuiGraphics graphics, int cx, int cy, float radius, float thickness, int color, int outlineColor, boolean outline) {
        // Draw outer circle
        renderCircle(graphics, cx, cy, radius, thickness, color, outlineColor, outline);

        // Draw inner X
        float xSize = radius * 0.5f;
        // With radius 8, the X arms reach about 4 px from the centre, well inside the ring's inner
        // edge at 7. The bars are thinned to 80% of the ring thickness.
        renderX(graphics, cx, cy, xSize, thickness * 0.8f, color, outlineColor, outline);
    }
}
