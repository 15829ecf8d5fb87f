// Stand-in for Minecraft's class net.minecraft.client.renderer.entity.EntityRenderer: what draws one kind of entity;
// here it only knows the entity's texture and its shadow size.
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    /** Draws the entity; the base draws nothing of its own (no name tag or shadow here). */
    public void render(T entity, float entityYaw, float partialTick, com.mojang.blaze3d.vertex.PoseStack poseStack,
            net.minecraft.client.renderer.MultiBufferSource buffer, int packedLight) {
    }
}
