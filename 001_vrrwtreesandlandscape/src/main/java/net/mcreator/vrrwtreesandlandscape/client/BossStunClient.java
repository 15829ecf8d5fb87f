/*
 * Drives the client side of a stun quick-time event. onStart and onEnd, fed by server payloads,
 * set and reset shared static state; clientTick advances that state once per tick, and
 * renderOverlay draws from it. During the first WAKE_UP_TICKS ticks, a black screen fades out
 * while circling stars and the required key fade in. After that, canPressKey opens the input
 * window and a countdown is shown. isActive, matchesKey and sendPressed let input code test a GLFW
 * key against the required id and report the press to the server.
 */
package net.mcreator.vrrwtreesandlandscape.client;

import net.mcreator.vrrwtreesandlandscape.network.BossStunEndPayload;
import net.mcreator.vrrwtreesandlandscape.network.BossStunKeyPressPayload;
import net.mcreator.vrrwtreesandlandscape.network.BossStunStartPayload;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BossStunClient {
    private BossStunClient() {}

    private static final int WAKE_UP_TICKS = 50;   // 2.5s Wake-up Phase
    /**
     * Length of the input window after wake-up: 120 / 20 = 6 s at 20 ticks per second, which is
     * also the upper clamp for the seconds shown in renderOverlay.
     */
    private static final int QTE_TICKS = 120;       // 6s für Tasteneingabe

    /**
     * All state is static, so only one stun is shown at a time; a new onStart restarts it from
     * zero.
     */
    private static boolean active = false;
    private static int requiredKey = 0;
    private static int totalTicks = 0;
    private static int elapsed = 0;
    private static float starAngle = 0f;
    private static boolean canPressKey = false;

    public static void onStart(BossStunStartPayload p) {
        active = true;
        requiredKey = p.requiredKey();
        totalTicks = p.ticks();
        elapsed = 0;
        starAngle = 0f;
        canPressKey = false;
    }

    public static void onEnd(BossStunEndPayload p) {
        active = false;
        requiredKey = 0;
        totalTicks = 0;
        elapsed = 0;
        starAngle = 0f;
        canPressKey = false;
    }

    /**
     * Stays false during wake-up even while a stun is active, so input counts only once
     * canPressKey is set.
     */
    public static boolean isActive() {
        return active && canPressKey;
    }

    /**
     * Nothing here ends the stun; it stays active until onEnd, even after the countdown reaches
     * zero.
     */
    public static void clientTick() {
        if (!active) return;
        elapsed++;
        starAngle += 8f;

        // Nach Wake-up Phase kann die Taste gedrückt werden
        if (elapsed >= WAKE_UP_TICKS) {
            canPressKey = true;
        }

        // Spieler-Blickrichtung nach oben (gegen die Decke)
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player != null) {
            // Re-applied every tick, so the pitch stays locked at -70 degrees, looking upward, for
            // as long as the stun lasts.
            mc.player.setXRot(-70f);
        }
    }

    public static void renderOverlay(GuiGraphics g, int screenW, int screenH) {
        if (!active) return;

        var font = net.minecraft.client.Minecraft.getInstance().font;
        int cx = screenW / 2;
        int cy = screenH / 2;

        // === WAKE-UP PHASE: Schwarzer Bildschirm wird transparent + Sterne ===
        float wakeProgress = net.minecraft.util.Mth.clamp((float) elapsed / WAKE_UP_TICKS, 0f, 1f);
        // Schwarzer Overlay wird langsam durchsichtig (von 1.0 Deckkraft auf 0.15)
        float blackAlpha = 1.0f - wakeProgress * 0.85f;
        // blackAlpha runs from 1.0 at elapsed 0 down to 0.15 at elapsed 50; for example, elapsed
        // 25 gives 1 - 0.5 * 0.85 = 0.575, an alpha byte of 146.
        if (blackAlpha > 0.01f) {
            int a = (int)(blackAlpha * 255f) << 24;
            g.fill(0, 0, screenW, screenH, a);
        }

        // Sterne die sich um deinen Kopf drehen (Wake-up Animation)
        float starAlpha = net.minecraft.util.Mth.clamp(wakeProgress / 0.5f, 0f, 1f);
        // starAlpha reaches full strength at elapsed 25 and stays there, so the stars and the key
        // label remain visible during the countdown.
        if (starAlpha > 0.01f) {
            int starColor = ((int)(starAlpha * 255f)) << 24 | 0xFFFF00;
            float baseRadius = 100f + net.minecraft.util.Mth.sin(starAngle * 0.05f) * 20f;
            for (int i = 0; i < 7; i++) {
                // Seven stars, spaced 2π/7 apart, orbit on an ellipse flattened to 0.6 of its
                // width, with a radius that wobbles between 55 and 145.
                float angle = starAngle * 0.04f + i * ((float)Math.PI * 2f / 7f);
                float radius = baseRadius + net.minecraft.util.Mth.sin(starAngle * 0.08f + i * 1.3f) * 25f;
                int sx = cx + (int)(net.minecraft.util.Mth.cos(angle) * radius);
                int sy = cy + (int)(net.minecraft.util.Mth.sin(angle) * radius * 0.6f);
                g.pose().pushPose();
                g.pose().translate(sx, sy, 0);
                g.pose().scale(3f, 3f, 1f);
                g.drawCenteredString(font, "\u2605", 0, -4, starColor);
                g.pose().popPose();
            }

            // Große rote Taste (pulsierend)
            String keyStr = "[" + keyName(requiredKey) + "]";
            float pulse = (net.minecraft.util.Mth.sin(elapsed * 0.2f) + 1f) * 0.5f;
            int keyAlpha = (int)(starAlpha * 255f);
            // The pulse adds 0 to 200 to the green channel, so the label shifts between pure red
            // and orange.
            int keyColor = (keyAlpha << 24) | 0xFF0000 | ((int)(pulse * 200f) << 8);
            g.pose().pushPose();
            g.pose().translate(cx, cy, 0);
            g.pose().scale(4f, 4f, 1f);
            g.drawCenteredString(font, keyStr, 0, -4, keyColor);
            g.pose().popPose();
        }

        // === QTE PHASE: Drücke die Taste! ===
        if (canPressKey) {
            int qteElapsed = elapsed - WAKE_UP_TICKS;
            int qteRemaining = QTE_TICKS - qteElapsed;
            // Example: at elapsed 131, 120 - 81 = 39 ticks remain, ceil(1.95) gives 2 s, and the
            // red timer colour is chosen; after elapsed 170 the remainder goes negative and the
            // clamp shows 0.
            int sec = (int) Math.ceil(qteRemaining / 20.0);
            sec = net.minecraft.util.Mth.clamp(sec, 0, 6);

            int y0 = screenH - 60;

            // Befehl
            g.drawCenteredString(font, "DU BIST AM BODEN!", cx, y0 - 20, 0xFFFFFF);

            // Timer als Blöcke
            int timerColor = sec <= 2 ? 0xFF3333 : 0xFFFF66;
            String timerBar = "";
            // Three bars for each remaining second.
            for (int i = 0; i < sec; i++) timerBar += "|||";
            g.drawCenteredString(font, timerBar + " " + sec + "s", cx, y0, timerColor);
        } else {
            // Noch in Wake-up, kleiner Hinweis
            float fadeIn = net.minecraft.util.Mth.clamp(wakeProgress, 0f, 1f);
            int textColor = ((int)(fadeIn * 200f)) << 24 | 0xAAAAAA;
            g.drawCenteredString(font, "...", cx, cy + 80, textColor);
        }
    }

    public static String keyName(int id) {
        // Ids 1 to 8 must stay in step with matchesKey; any other id is shown as ?.
        return switch (id) {
            case 1 -> "W";
            case 2 -> "A";
            case 3 -> "S";
            case 4 -> "D";
            case 5 -> "LEERTASTE";
            case 6 -> "SHIFT";
            case 7 -> "E";
            case 8 -> "R";
            default -> "?";
        };
    }

    public static boolean matchesKey(int glfwKey, int keyId) {
        return switch (keyId) {
            case 1 -> glfwKey == org.lwjgl.glfw.GLFW.GLFW_KEY_W;
            case 2 -> glfwKey == org.lwjgl.glfw.GLFW.GLFW_KEY_A;
            case 3 -> glfwKey == org.lwjgl.glfw.GLFW.GLFW_KEY_S;
            case 4 -> glfwKey == org.lwjgl.glfw.GLFW.GLFW_KEY_D;
            case 5 -> glfwKey == org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE;
            // Either shift key counts for id 6.
            case 6 -> glfwKey == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT
                    || glfwKey == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_SHIFT;
            case 7 -> glfwKey == org.lwjgl.glfw.GLFW.GLFW_KEY_E;
            case 8 -> glfwKey == org.lwjgl.glfw.GLFW.GLFW_KEY_R;
            default -> false;
        };
    }

    public static void sendPressed(int keyId) {
        // Sends the key id, not the GLFW code, to the server.
        PacketDistributor.sendToServer(new BossStunKeyPressPayload(keyId));
    }

    public static int getRequiredKey() {
        return requiredKey;
    }
}
