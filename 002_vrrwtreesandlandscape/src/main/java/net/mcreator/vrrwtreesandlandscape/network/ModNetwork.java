/*
 * Registers the three boss-stun packets and routes each one to its handler. Start and end notices
 * go from server to client into BossStunClient, and a key id goes from client to server into
 * BossStunManager. Every handler defers its work with enqueueWork, so it runs on the main game
 * thread instead of the network thread.
 */
package net.mcreator.vrrwtreesandlandscape.network;

import net.mcreator.vrrwtreesandlandscape.client.BossStunClient;
import net.mcreator.vrrwtreesandlandscape.combat.BossStunManager;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModNetwork {
    /**
     * Static-only holder; never instantiated.
     */
    private ModNetwork() {}

    /**
     * Each call binds a payload type and codec to a handler for one direction.
     */
    public static void register(PayloadRegistrar registrar) {
        // Server -> Client: boss stun start
        registrar.playToClient(
                BossStunStartPayload.TYPE,
                BossStunStartPayload.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> BossStunClient.onStart(payload))
        );

        // Server -> Client: boss stun end
        registrar.playToClient(
                BossStunEndPayload.TYPE,
                BossStunEndPayload.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> BossStunClient.onEnd(payload))
        );

        // Client -> Server: key press input
        registrar.playToServer(
                BossStunKeyPressPayload.TYPE,
                BossStunKeyPressPayload.CODEC,
                ModNetwork::handleKeyPress
        );
    }

    private static void handleKeyPress(BossStunKeyPressPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // ctx.player() is the sending player; the pattern check passes only for a
            // ServerPlayer, so other player types are ignored.
            Player player = ctx.player();
            if (player instanceof ServerPlayer sp) {
                BossStunManager.onClientPressedKey(sp, payload.keyId());
            }
        });
    }

    // Helper method for sending
    public static void sendToPlayer(ServerPlayer p, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(p, payload);
    }
}
