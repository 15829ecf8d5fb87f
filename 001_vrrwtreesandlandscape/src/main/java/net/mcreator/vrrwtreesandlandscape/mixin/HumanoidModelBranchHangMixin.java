/*
 * Hooks the end of HumanoidModel.setupAnim. When the model is drawing a player that
 * BranchHangHandler reports as hanging, BranchHangRenderer re-poses its limbs with a swing angle
 * taken from the entity's age, so the hang pose replaces the walk pose for that frame.
 */
package net.mcreator.vrrwtreesandlandscape.mixin;

import net.mcreator.vrrwtreesandlandscape.client.BranchHangRenderer;
import net.mcreator.vrrwtreesandlandscape.combat.BranchHangHandler;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Poses a player hanging from a branch after the model's own animation setup,
 * which resets the limbs each frame.
 */
@Mixin(HumanoidModel.class)
public class HumanoidModelBranchHangMixin {

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void vrrw$poseBranchHang(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                     float netHeadYaw, float headPitch, CallbackInfo ci) {
        // ageInTicks / 20 gives seconds at 20 ticks a second, so 40 ticks give 2.0. Other
        // entities, and players not hanging, keep the pose setupAnim gave them.
        if (entity instanceof Player player && BranchHangHandler.isHanging(player))
            BranchHangRenderer.poseLimbs((HumanoidModel<?>) (Object) this, BranchHangHandler.swingAngle(ageInTicks / 20.0F));
    }
}
