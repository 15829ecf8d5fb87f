/*
 * Draws the giant club boss with a model baked from its layer and a fixed texture, passing 1.2 as
 * the shadow radius to the mob renderer.
 */
package net.mcreator.vrrwtreesandlandscape.client.entity;

import net.mcreator.vrrwtreesandlandscape.entity.GiantClubBoss;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class GiantClubBossRenderer extends MobRenderer<GiantClubBoss, GiantClubBossModel> {
    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "textures/entity/giant_club_boss.png");

    public GiantClubBossRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new GiantClubBossModel(ctx.bakeLayer(GiantClubBossModel.LAYER)), 1.2f);
    }

    /**
     * The same texture is returned for every boss, whatever its state.
     */
    @Override public ResourceLocation getTextureLocation(GiantClubBoss entity) { return TEX; }
}
