/*
 * Draws a ClubProjectile entity with a baked ClubProjectileModel and one fixed texture. Each frame
 * it turns the model to the entity's interpolated yaw and pitch about a point 0.4 above the
 * origin, then lets the base renderer do its own drawing.
 */
package net.mcreator.vrrwtreesandlandscape.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.mcreator.vrrwtreesandlandscape.entity.ClubProjectile;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class ClubProjectileRenderer extends EntityRenderer<ClubProjectile> {
    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "textures/entity/club_projectile.png");
    private final ClubProjectileModel model;

    public ClubProjectileRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // The model is baked once from its layer when the renderer is built and reused for every
        // club drawn.
        this.model = new ClubProjectileModel(ctx.bakeLayer(ClubProjectileModel.LAYER));
    }

    @Override
    public void render(ClubProjectile entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.pushPose();
        // Spin about the middle of the 0.8 hitbox with the yaw and pitch the club turns by each tick
        poseStack.translate(0.0, 0.4, 0.0);
        // Yaw is blended between last tick and this one by partialTick: yRotO 10, yRot 30 and
        // partialTick 0.25 give 15 degrees. Yaw is applied before pitch, so pitch tilts about the
        // already turned axes.
        poseStack.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, entity.yRotO, entity.getYRot())));
        poseStack.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partialTick, entity.xRotO, entity.getXRot())));
        // Model space has Y down: flip so the head sits above the handle
        poseStack.scale(-1.0f, -1.0f, 1.0f);
        // Colour 0xFFFFFFFF draws the texture untinted and fully opaque, and NO_OVERLAY leaves out
        // the red hurt tint.
        model.renderToBuffer(poseStack, buffer.getBuffer(model.renderType(TEX)), packedLight, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        // Popping the pose before super.render keeps the base renderer's drawing, such as a name
        // tag, from being spun or flipped.
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override public ResourceLocation getTextureLocation(ClubProjectile entity) { return TEX; }
}
