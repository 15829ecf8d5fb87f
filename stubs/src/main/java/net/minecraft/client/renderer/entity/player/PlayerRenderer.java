// Stand-in for Minecraft's class net.minecraft.client.renderer.entity.player.PlayerRenderer: the renderer of players and
// their model (wide or slim arms).
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private final boolean slim;

    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(LayerDefinition.create(PlayerModel.createMesh(slim), 64, 64).bakeRoot(), slim), 0.5F);
        this.slim = slim;
    }

    /** No skins are fetched in this host, so every player wears the default skin of its arm width. */
    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer player) {
        return ResourceLocation.withDefaultNamespace("textures/entity/player/" + (slim ? "slim/alex" : "wide/steve") + ".png");
    }
}
