// Stand-in for Minecraft's class net.minecraft.client.renderer.GameRenderer: renders each frame: with a level, the level
// through the level renderer, seen from the main camera. It also hands out the game's core shaders, which are loaded
// from the game's own resources; this host ships none, so each is null (as in the game before its shaders load).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    /**
     * The game also draws the GUI and open screen here; this stub only draws the level.
     */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        if (renderLevel && minecraft.level != null) renderLevel(deltaTracker);
    }

    /** Sees the level along the camera's look and up vectors, with the default 70 degree field of view. */
    public void renderLevel(DeltaTracker deltaTracker) {
        Vector3f look = mainCamera.getLookVector();
        Vector3f up = mainCamera.getUpVector();
        Matrix4f frustumMatrix = new Matrix4f().lookAlong(look.x, look.y, look.z, up.x, up.y, up.z);
        Window window = minecraft.getWindow();
        float aspect = (float) window.getWidth() / Math.max(1, window.getHeight());
        float depthFar = minecraft.options.renderDistance().get() * 16 * 4;
        Matrix4f projectionMatrix = new Matrix4f().perspective((float) Math.toRadians(70.0), aspect, 0.05F, depthFar);
        minecraft.levelRenderer.renderLevel(deltaTracker, mainCamera, frustumMatrix, projectionMatrix);
    }

    public static ShaderInstance getPositionColorShader() {
        return null;
    }

    public static ShaderInstance getRendertypeSolidShader() {
        return null;
    }

    public static ShaderInstance getRendertypeCutoutMippedShader() {
        return null;
    }

    public static ShaderInstance getRendertypeCutoutShader() {
        return null;
    }

    public static ShaderInstance getRendertypeTranslucentShader() {
        return null;
    }
}
