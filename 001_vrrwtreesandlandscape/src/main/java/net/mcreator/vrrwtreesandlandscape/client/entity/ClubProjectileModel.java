/*
 * Builds and draws a fixed club mesh for the club projectile entity: a long thin octagonal shaft
 * with a wider, shorter octagonal tube above it. Both shapes come from the prism helper, which
 * builds each one from eight rotated slabs. createBodyLayer defines the mesh on a 64 by 64
 * texture, and the baked root part is passed to the constructor. Rendering only draws that root,
 * and setupAnim does nothing, so the club never moves relative to the entity.
 */
package net.mcreator.vrrwtreesandlandscape.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.vrrwtreesandlandscape.entity.ClubProjectile;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

public class ClubProjectileModel extends EntityModel<ClubProjectile> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "club_projectile"), "main");
    private final ModelPart root;

    public ClubProjectileModel(ModelPart root) { this.root = root; }

    /**
     * Each face becomes a separate child named prefix plus "_s" plus its index, so two calls with
     * the same prefix on one parent would replace each other's faces.
     */
    private static void addOctPrism(PartDefinition parent, String namePrefix,
                                    float radius, float height, float thickness,
                                    int u, int v) {
        final int sides = 8;
        // Side length of a regular octagon whose centre-to-face distance is radius, so
        // neighbouring slabs meet at their edges; radius 3 gives 2 x 3 x tan(22.5°) ≈ 2.49, radius
        // 7 about 5.80.
        float faceWidth = (float)(2.0 * radius * Math.tan(Math.PI / sides));
        for (int i = 0; i < sides; i++) {
            // Steps 45 degrees per face; the slab is pushed out by radius along that direction and
            // turned by the same angle around Y so its broad side faces outward.
            float ang = (float)(i * (2.0 * Math.PI / sides));
            float px = (float)(Math.sin(ang) * radius);
            float pz = (float)(Math.cos(ang) * radius);
            parent.addOrReplaceChild(namePrefix + "_s" + i,
                    CubeListBuilder.create()
                            .texOffs(u, v)
                            .addBox(-faceWidth / 2f, -height / 2f, -thickness / 2f, faceWidth, height, thickness),
                    PartPose.offsetAndRotation(px, 0f, pz, 0f, ang, 0f));
        }
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        PartDefinition handle = root.addOrReplaceChild("handle", CubeListBuilder.create(), PartPose.ZERO);
        addOctPrism(handle, "handle_oct", 3f, 24f, 1.2f, 0, 0);
        // The 14-tall head tube, centred 14 units up, spans -21 to -7 on Y, overlapping the top of
        // the 24-tall handle, which spans -12 to 12.
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.offset(0f, -14f, 0f));
        addOctPrism(head, "head_oct", 7f, 14f, 2.0f, 0, 24);

        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override public void setupAnim(ClubProjectile entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) { }
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, int color) {
        root.render(poseStack, buffer, light, overlay, color);
    }
}
