// Stand-in for Minecraft's class net.minecraft.client.model.EntityModel: a model posed from an entity's state each frame.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
    private final java.util.function.Function<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.RenderType> renderType;

    protected EntityModel() {
        this(net.minecraft.client.renderer.RenderType::entityCutoutNoCull);
    }

    protected EntityModel(java.util.function.Function<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.RenderType> renderType) {
        this.renderType = renderType;
    }

    /** The render type this model is drawn with for the texture. */
    public final net.minecraft.client.renderer.RenderType renderType(net.minecraft.resources.ResourceLocation texture) {
        return renderType.apply(texture);
    }

    public abstract void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch);

    public abstract void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
            int color);
}
