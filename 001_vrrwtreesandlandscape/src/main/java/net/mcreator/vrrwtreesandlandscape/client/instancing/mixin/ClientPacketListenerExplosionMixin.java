/*
 * Hooks the end of the client's explosion packet handler and passes the packet's centre and power
 * to the volumetric renderer, so the vanilla handling runs first and is neither skipped nor
 * replaced.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.mixin;

import net.mcreator.vrrwtreesandlandscape.client.instancing.render.VolumetricExplosionRenderer;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Hands every explosion the server reports to the client to the volumetric explosion renderer.
@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerExplosionMixin {

    /**
     * TAIL places the call at the method's final return, so it only runs when the handler gets all
     * the way through its body.
     */
    @Inject(method = "handleExplosion", at = @At("TAIL"))
    private void vrrw$spawnVolumetricExplosion(ClientboundExplodePacket packet, CallbackInfo ci) {
        // Only the centre coordinates and the power are read; the packet's other fields play no
        // part here.
        VolumetricExplosionRenderer.spawnExplosion(packet.getX(), packet.getY(), packet.getZ(), packet.getPower());
    }
}
