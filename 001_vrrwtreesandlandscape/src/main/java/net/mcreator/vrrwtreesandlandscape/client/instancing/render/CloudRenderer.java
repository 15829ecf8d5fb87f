/*
 * Decides whether clouds may be drawn this frame and, if so, hands drawing to
 * InstancedCloudRenderer. A frame is drawable only when the clouds config flag is on, no Iris
 * shader pack is active, a level and player exist, the dimension has a normal sky, the camera can
 * see the sky, and the cloud height is finite. The sky-visibility result is cached per render
 * frame in two static fields, and destroy clears that cache before releasing the instanced
 * renderer.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.mcreator.vrrwtreesandlandscape.client.compat.RendererCompat;
import net.mcreator.vrrwtreesandlandscape.client.instancing.config.ClientConfig;
import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.RenderProfiler;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class CloudRenderer {

    /**
     * Frame id that visibleSkyThisFrame was computed for; Long.MIN_VALUE marks nothing cached, so
     * the first query computes unless the profiler reports that very id.
     */
    private static long visibleSkyFrame = Long.MIN_VALUE;
    private static boolean visibleSkyThisFrame;

    private CloudRenderer() {}

    public static boolean isReady() {
        Minecraft mc = Minecraft.getInstance();
        return canRender(mc) && InstancedCloudRenderer.isReady();
    }

    public static void render(PoseStack poseStack, Matrix4f projectionMatrix, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (!canRender(mc)) return;
        InstancedCloudRenderer.render(projectionMatrix, partialTick);
    }

    private static boolean canRender(Minecraft mc) {
        // Cheap config and compat checks run before any world or camera query.
        if (!ClientConfig.safe(ClientConfig.ENABLE_CLOUDS, true)) return false;
        if (RendererCompat.isIrisShaderPackInUse()) return false;
        if (mc.level == null || mc.player == null) return false;
        if (!hasNormalSky(mc)) return false;
        if (!isSkyVisibleToCamera(mc)) return false;
        // A NaN or infinite cloud height means there is no cloud layer to place geometry at.
        return Float.isFinite(mc.level.effects().getCloudHeight());
    }

    public static boolean hasNormalSky(Minecraft mc) {
        return mc.level != null && mc.level.effects().skyType() == DimensionSpecialEffects.SkyType.NORMAL;
    }

    /**
     * Whether the sky can be seen from the camera: not submerged, no dimension or
     * boss fog, and no blindness or darkness effect. Cached per render frame.
     */
    public static boolean isSkyVisibleToCamera(Minecraft mc) {
        long frame = RenderProfiler.getRenderFrameId();
        // Repeated calls in the same frame reuse the result and skip the camera and effect
        // queries.
        if (visibleSkyFrame == frame) return visibleSkyThisFrame;

        boolean visible = mc.level != null && mc.gameRenderer != null;
        if (visible) {
            Camera camera = mc.gameRenderer.getMainCamera();
            Vec3 cameraPos = camera.getPosition();
            // A fluid around the camera, dimension fog at the floored camera coordinates, or
            // boss-bar world fog each hide the sky.
            visible = camera.getFluidInCamera() == FogType.NONE
                && !mc.level.effects().isFoggyAt(Mth.floor(cameraPos.x), Mth.floor(cameraPos.y))
                && !mc.gui.getBossOverlay().shouldCreateWorldFog();
            // Only living entities carry effects; a non-living camera entity skips this check and
            // keeps the earlier result.
            if (visible && camera.getEntity() instanceof LivingEntity entity) {
                visible = !entity.hasEffect(MobEffects.BLINDNESS)
                    && !entity.hasEffect(MobEffects.DARKNESS);
            }
        }
        // The result is cached whether true or false, and the frame id is stored last.
        visibleSkyThisFrame = visible;
        visibleSkyFrame = frame;
        return visible;
    }

    public static void invalidateCache() {
    }

    public static void destroy() {
        // Resetting the frame id forces the next isSkyVisibleToCamera call to recompute.
        visibleSkyFrame = Long.MIN_VALUE;
        InstancedCloudRenderer.cleanup();
    }
}
