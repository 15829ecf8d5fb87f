/*
 * Registers, on the mod event bus and only on the client, the model layer definitions and the
 * entity renderers for the giant club boss and its club projectile.
 */
package net.mcreator.vrrwtreesandlandscape.client;

import net.mcreator.vrrwtreesandlandscape.client.entity.ClubProjectileModel;
import net.mcreator.vrrwtreesandlandscape.client.entity.ClubProjectileRenderer;
import net.mcreator.vrrwtreesandlandscape.client.entity.GiantClubBossModel;
import net.mcreator.vrrwtreesandlandscape.client.entity.GiantClubBossRenderer;
import net.mcreator.vrrwtreesandlandscape.entity.ModEntities;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "vrrw_trees_and_landscape", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientEvents {
    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions e) {
        // Pairs each model's LAYER key with its createBodyLayer factory.
        e.registerLayerDefinition(GiantClubBossModel.LAYER, GiantClubBossModel::createBodyLayer);
        e.registerLayerDefinition(ClubProjectileModel.LAYER, ClubProjectileModel::createBodyLayer);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers e) {
        // Renderer constructors are passed as factories, and the entity types are resolved with
        // get() when the event fires.
        e.registerEntityRenderer(ModEntities.GIANT_CLUB_BOSS.get(), GiantClubBossRenderer::new);
        e.registerEntityRenderer(ModEntities.CLUB_PROJECTILE.get(), ClubProjectileRenderer::new);
    }
}
