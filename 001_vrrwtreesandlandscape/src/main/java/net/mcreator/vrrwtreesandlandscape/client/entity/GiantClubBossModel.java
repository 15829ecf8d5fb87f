/*
 * Defines and animates the giant club boss model. createBodyLayer builds a part tree on a 128 by
 * 128 texture: a box head and body, octagonal-tube arms and legs nested as upper segment, lower
 * segment and hand or foot, and a club hung from the right hand. The constructor looks up those
 * parts by name. setupAnim, run each frame, resets every part and then poses them from four synced
 * entity values: attack id, attack tick, swing reach and whether the club is held. Attack id 0
 * plays a walk cycle, and ids 1 to 4 each blend timed windup, strike and recovery phases.
 */
package net.mcreator.vrrwtreesandlandscape.client.entity;

import net.mcreator.vrrwtreesandlandscape.entity.GiantClubBoss;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class GiantClubBossModel extends HierarchicalModel<GiantClubBoss> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "giant_club_boss"), "main");

    private final ModelPart root, head, body;
    private final ModelPart armL_upper, armL_lower, handL;
    private final ModelPart armR_upper, armR_lower, handR;
    private final ModelPart legL_upper, legL_lower, footL;
    private final ModelPart legR_upper, legR_lower, footR;
    private final ModelPart club;

    /**
     * Child names must match those created in createBodyLayer; lower limbs and hands are looked up
     * under their parents because they are nested there, so they inherit the upper segment's
     * rotation.
     */
    public GiantClubBossModel(ModelPart root) {
        this.root = root;
        this.head = root.getChild("head");
        this.body = root.getChild("body");
        this.armL_upper = root.getChild("armL_upper");
        this.armL_lower = armL_upper.getChild("armL_lower");
        this.handL = armL_lower.getChild("handL");
        this.armR_upper = root.getChild("armR_upper");
        this.armR_lower = armR_upper.getChild("armR_lower");
        this.handR = armR_lower.getChild("handR");
        this.legL_upper = root.getChild("legL_upper");
        this.legL_lower = legL_upper.getChild("legL_lower");
        this.footL = legL_lower.getChild("footL");
        this.legR_upper = root.getChild("legR_upper");
        this.legR_lower = legR_upper.getChild("legR_lower");
        this.footR = legR_lower.getChild("footR");
        // The club is a child of the right hand, so every right-arm rotation also carries the
        // club.
        this.club = handR.getChild("club");
    }

    @Override
    public ModelPart root() { return root; }

    /**
     * Same octagonal-tube builder as the projectile model: eight slabs of width 2·radius·tan(π/8),
     * offset by radius and rotated 45 degrees apart around Y.
     */
    private static void addOctPrism(PartDefinition parent, String namePrefix, float radius, float height, float thickness, int u, int v) {
        final int sides = 8;
        float faceWidth = (float)(2.0 * radius * Math.tan(Math.PI / sides));
        for (int i = 0; i < sides; i++) {
            float ang = (float)(i * (2.0 * Math.PI / sides));
            float px = (float)(Math.sin(ang) * radius);
            float pz = (float)(Math.cos(ang) * radius);
            parent.addOrReplaceChild(namePrefix + "_s" + i,
                    CubeListBuilder.create()
                            .texOffs(u, v)
                            .addBox(-faceWidth / 2f, -height / 2f, -thickness / 2f,
                                    faceWidth, height, thickness),
                    PartPose.offsetAndRotation(px, 0f, pz, 0f, ang, 0f)
            );
        }
    }


    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0)
                .addBox(-8.0F, -16.0F, -8.0F, 16.0F, 16.0F, 16.0F)
                .texOffs(64, 0)
                .addBox(-6.0F, -18.0F, -6.0F, 12.0F, 2.0F, 12.0F)
                .texOffs(64, 14)
                .addBox(-6.0F, -14.0F, -10.0F, 12.0F, 10.0F, 2.0F),
                PartPose.offset(0, -24, 0));

        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 32)
                .addBox(-14.0F, 0.0F, -8.0F, 28.0F, 32.0F, 16.0F)
                .texOffs(0, 80)
                .addBox(-12.0F, 8.0F, -10.0F, 24.0F, 18.0F, 20.0F),
                PartPose.offset(0, -24, 0));

        // Arm pivots sit 18 units either side of centre; the lower segment hangs 18 below the
        // upper pivot and the hand 10 below that, and both arms reuse the same texture regions.
        PartDefinition armLU = root.addOrReplaceChild("armL_upper", CubeListBuilder.create(), PartPose.offset(18, -20, 0));
        addOctPrism(armLU, "armL_up_oct", 5f, 20f, 1.5f, 88, 32);
        PartDefinition armLL = armLU.addOrReplaceChild("armL_lower", CubeListBuilder.create(), PartPose.offset(0, 18, 0));
        addOctPrism(armLL, "armL_low_oct", 4.5f, 20f, 1.5f, 88, 52);
        armLL.addOrReplaceChild("handL", CubeListBuilder.create().texOffs(48, 118)
                .addBox(-4.0F, 0.0F, -4.0F, 8.0F, 10.0F, 8.0F), PartPose.offset(0, 10, 0));

        PartDefinition armRU = root.addOrReplaceChild("armR_upper", CubeListBuilder.create(), PartPose.offset(-18, -20, 0));
        addOctPrism(armRU, "armR_up_oct", 5f, 20f, 1.5f, 88, 32);
        PartDefinition armRL = armRU.addOrReplaceChild("armR_lower", CubeListBuilder.create(), PartPose.offset(0, 18, 0));
        addOctPrism(armRL, "armR_low_oct", 4.5f, 20f, 1.5f, 88, 52);
        PartDefinition handR = armRL.addOrReplaceChild("handR", CubeListBuilder.create().texOffs(48, 118)
                .addBox(-4.0F, 0.0F, -4.0F, 8.0F, 10.0F, 8.0F), PartPose.offset(0, 10, 0));

        // The handle pivot is 8 below the hand and the head tube sits 14 further along, so the
        // 32-long handle (spanning -16 to 16) runs into the 16-tall head spanning 6 to 22.
        PartDefinition club = handR.addOrReplaceChild("club", CubeListBuilder.create(), PartPose.offset(0, 8, 0));
        addOctPrism(club, "club_handle", 3f, 32f, 1.2f, 88, 72);
        PartDefinition clubH = club.addOrReplaceChild("club_head", CubeListBuilder.create(), PartPose.offset(0, 14, 0));
        addOctPrism(clubH, "club_head_oct", 7f, 16f, 2.0f, 88, 104);

        // Leg pivots sit 7 units either side of centre; the lower leg is 20 below the upper pivot
        // and the foot 11 below the lower one.
        PartDefinition legLU = root.addOrReplaceChild("legL_upper", CubeListBuilder.create(), PartPose.offset(7, 8, 0));
        addOctPrism(legLU, "legL_up_oct", 5.5f, 22f, 1.8f, 0, 118);
        PartDefinition legLL = legLU.addOrReplaceChild("legL_lower", CubeListBuilder.create(), PartPose.offset(0, 20, 0));
        addOctPrism(legLL, "legL_low_oct", 5f, 22f, 1.8f, 24, 118);
        legLL.addOrReplaceChild("footL", CubeListBuilder.create().texOffs(80, 118)
                .addBox(-5.0F, 0.0F, -8.0F, 10.0F, 4.0F, 12.0F), PartPose.offset(0, 11, 0));

        PartDefinition legRU = root.addOrReplaceChild("legR_upper", CubeListBuilder.create(), PartPose.offset(-7, 8, 0));
        addOctPrism(legRU, "legR_up_oct", 5.5f, 22f, 1.8f, 0, 118);
        PartDefinition legRL = legRU.addOrReplaceChild("legR_lower", CubeListBuilder.create(), PartPose.offset(0, 20, 0));
        addOctPrism(legRL, "legR_low_oct", 5f, 22f, 1.8f, 24, 118);
        legRL.addOrReplaceChild("footR", CubeListBuilder.create().texOffs(80, 118)
                .addBox(-5.0F, 0.0F, -8.0F, 10.0F, 4.0F, 12.0F), PartPose.offset(0, 11, 0));

        return LayerDefinition.create(mesh, 128, 128);
    }


    @Override
    public void setupAnim(GiantClubBoss boss, float limbSwing, float limbSwingAmount, float age, float yaw, float pitch) {
        // Resetting to the layer pose first matters because later steps add to positions (body.y
        // += y in the leap attack); without it the offsets would pile up frame after frame.
        root().getAllParts().forEach(ModelPart::resetPose);

        int atk = boss.getEntityData().get(GiantClubBoss.ATTACK_ID);
        int t = boss.getEntityData().get(GiantClubBoss.ATTACK_TICK);
        int reach = boss.getEntityData().get(GiantClubBoss.SWING_REACH);
        boolean hasClub = boss.getEntityData().get(GiantClubBoss.HAS_CLUB);
        // Hides the whole club subtree, handle and head, when the boss holds no club.
        club.visible = hasClub;

        // The head follows half of the look yaw and pitch, converted from degrees; attack branches
        // below that set head rotations replace these values.
        head.yRot = yaw * Mth.DEG_TO_RAD * 0.5f;
        head.xRot = pitch * Mth.DEG_TO_RAD * 0.5f;

        float tt = t;

        // Legs swing in opposite phase (offset by π), lower legs bend only on the positive half of
        // the sine, and each arm swings with the opposite leg at 0.4 of the amplitude; the early
        // return keeps attack poses out.
        if (atk == 0) {
            float walk = limbSwingAmount * 0.5f;
            legL_upper.xRot = Mth.cos(limbSwing * 0.4f) * walk;
            legR_upper.xRot = Mth.cos(limbSwing * 0.4f + Mth.PI) * walk;
            legL_lower.xRot = Math.max(0.0F, Mth.sin(limbSwing * 0.4f)) * walk * 0.6f;
            legR_lower.xRot = Math.max(0.0F, Mth.sin(limbSwing * 0.4f + Mth.PI)) * walk * 0.6f;
            armL_upper.xRot = Mth.cos(limbSwing * 0.4f + Mth.PI) * walk * 0.4f;
            armR_upper.xRot = Mth.cos(limbSwing * 0.4f) * walk * 0.4f;

            // Slow sway of at most 0.03 radians, driven by entity age.
            float idle = Mth.sin(age * 0.05f) * 0.03f;
            body.xRot = idle;

            return;
        }

        // Attack ids outside 0 to 4 match no branch, leaving only the reset pose, head look and
        // club visibility.
        if (atk == 1) {
            // Reach 1 gives factor 0 and arm pitch 0.3; reach 3 gives factor 1 and pitch 0.55, so
            // longer swings start with the arm raised higher.
            float reachFactor = (reach - 1) / 2f;
            // Windup runs over ticks 0–10, strike 10–15 and recover 15–18, each clamped to 0..1 so
            // earlier phases hold at 1. Example: tick 12 with reach 1 gives windup 1, strike 0.4
            // and recover 0, so armR_upper.xRot = -0.5 - 0.3 - 1 + 0.88 = -0.92.
            float windup = Mth.clamp(tt / 10.0F, 0.0F, 1.0F);
            float strike = Mth.clamp((tt - 10.0F) / 5.0F, 0.0F, 1.0F);
            float recover = Mth.clamp((tt - 15.0F) / 3.0F, 0.0F, 1.0F);

            // longer reach raises the arm further
            float armPitch = 0.3f + 0.25f * reachFactor;
            armR_upper.xRot = -0.5f - armPitch - 1f * windup + 2.2f * strike;
            armR_upper.zRot = -0.2f * windup + 0.3f * strike;
            armR_lower.xRot = -0.8f * windup - 0.5f * strike + 0.4f * recover;

            body.yRot = 0.15f * windup - 0.25f * strike;
            body.xRot = 0.05f * strike;
            armL_upper.xRot = 0.2f * windup - 0.4f * strike;
            head.xRot = 0.1f * strike;
            head.yRot = -0.1f * windup + 0.15f * strike;
        }

        if (atk == 2) {
            // Kneel runs over ticks 0–14, leap 14–18 and the arm roll 18–26, each clamped to 0..1.
            float kneel = Mth.clamp(t / 14f, 0f, 1f);
            float leap = Mth.clamp((t - 14f) / 4f, 0f, 1f);
            float roll = Mth.clamp((t - 18f) / 8f, 0f, 1f);

            legL_upper.xRot = 1.0f * kneel - 0.5f * leap;
            legR_upper.xRot = 1.0f * kneel - 0.5f * leap;
            legL_lower.xRot = -1.2f * kneel + 0.8f * leap;
            legR_lower.xRot = -1.2f * kneel + 0.8f * leap;

            // The upper body shifts 8 units at full kneel and settles to 4 after the leap; only
            // head, body and upper arms are moved, so the leg pivots stay put while their
            // rotations show the crouch.
            float y = 8f * kneel - 4f * leap;
            body.y += y;
            head.y += y;
            armL_upper.y += y;
            armR_upper.y += y;

            armR_upper.xRot = -1.8f * roll;
            armR_lower.xRot = -0.9f * roll;
            armL_upper.xRot = -1.6f * roll;
            armL_lower.xRot = -0.8f * roll;
            armR_upper.yRot = -0.2f * roll;
            armL_upper.yRot = 0.2f * roll;

            // head.yRot is not set in this attack, so the head keeps turning with the look yaw.
            head.xRot = -0.25f * roll;
        }

        if (atk == 3) {
            // Short swing: windup over ticks 0–6 pulls the right arm back 1.2 radians and twists
            // the body, then the strike over ticks 6–10 swings it 1.8 forward to end at 0.6.
            float windup = Mth.clamp(tt / 6.0F, 0.0F, 1.0F);
            float strike = Mth.clamp((tt - 6.0F) / 4.0F, 0.0F, 1.0F);
            armR_upper.xRot = -1.2f * windup + 1.8f * strike;
            armR_upper.yRot = -0.3f * windup;
            armR_lower.xRot = -0.6f * windup;
            body.yRot = 0.2f * windup - 0.15f * strike;
            armL_upper.xRot = -0.2f * windup;
            head.yRot = 0.1f * windup - 0.05f * strike;
        }

        if (atk == 4) {
            // Overhead blow: windup over ticks 0–8 lifts the right arm 2.0 radians back, then the
            // strike over ticks 8–12 brings it 2.8 forward to end at 0.8, with body and head
            // bending into it.
            float windup = Mth.clamp(tt / 8.0F, 0.0F, 1.0F);
            float strike = Mth.clamp((tt - 8.0F) / 4.0F, 0.0F, 1.0F);
            armR_upper.xRot = -2.0f * windup + 2.8f * strike;
            armR_upper.zRot = -0.15f * windup;
            armR_lower.xRot = -0.8f * windup;
            armL_upper.xRot = -0.4f * windup;
            body.xRot = -0.1f * windup + 0.15f * strike;
            head.xRot = -0.15f * windup + 0.4f * strike;
        }
    }
}
