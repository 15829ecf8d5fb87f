package net.mcreator.vrrwtreesandlandscape.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.mcreator.vrrwtreesandlandscape.combat.BranchHangHandler;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/**
 * Client-side renderer that modifies the player model during Branch Hang.
 *
 * Uses a pose-stack transform so the model swings with a smooth
 * sine-based angle computed from game time.
 */
@EventBusSubscriber(modid = "vrrw_trees_and_landscape", value = Dist.CLIENT)
public final class BranchHangRenderer {

    private BranchHangRenderer() {}

    // Arm raise ~165° (nearly vertical)
    private static final float ARM_RAISE = -2.8902652F;
    private static final float LEG_HANG = 0.12F;

    /** Height of the pivot point the swing rotates around. */
    private static final float PIVOT_HEIGHT = 1.9F;

    @SubscribeEvent
    public static void onRenderPre(RenderPlayerEvent.Pre event) {
        AbstractClientPlayer player = (AbstractClientPlayer) event.getEntity();
        if (!BranchHangHandler.isHanging(player)) return;

        float partialTick = event.getPartialTick();
        float angle = swingAngleFor(player, partialTick);

        // Rotate around Z axis using pose stack (model-local space)
        PoseStack poseStack = event.getPoseStack();
        poseStack.translate(0.0F, PIVOT_HEIGHT, 0.0F);
        poseStack.mulPose(Axis.ZP.rotation(angle));
        poseStack.translate(0.0F, -PIVOT_HEIGHT, 0.0F);
    }

    /**
     * Arms raised above the head, legs follow the swing. The renderer sets up the model's animation after
     * RenderPlayerEvent.Pre, which would undo this pose, so the model's own animation setup calls it last
     * (HumanoidModelBranchHangMixin).
     */
    public static void poseLimbs(HumanoidModel<?> model, float angle) {
        model.rightArm.xRot = ARM_RAISE;
        model.leftArm.xRot = ARM_RAISE;
        model.rightArm.zRot = 0.08F;
        model.leftArm.zRot = -0.08F;

        model.rightLeg.xRot = LEG_HANG - angle * 0.5F;
        model.leftLeg.xRot = -LEG_HANG - angle * 0.5F;
        model.rightLeg.zRot = 0.05F;
        model.leftLeg.zRot = -0.05F;
    }

    @SubscribeEvent
    public static void onRenderPost(RenderPlayerEvent.Post event) {
        if (!BranchHangHandler.isHanging(event.getEntity())) return;

        PoseStack poseStack = event.getPoseStack();
        float angle = swingAngleFor(event.getEntity(), event.getPartialTick());
        poseStack.translate(0.0F, PIVOT_HEIGHT, 0.0F);
        poseStack.mulPose(Axis.ZP.rotation(-angle));
        poseStack.translate(0.0F, -PIVOT_HEIGHT, 0.0F);
    }

    /** Compute swing angle from player's tickCount (game-time, update-rate-independent). */
    private static float swingAngleFor(Player player, float partialTick) {
        float seconds = (player.tickCount + partialTick) / 20.0F;
        return BranchHangHandler.swingAngle(seconds);
    }
}
