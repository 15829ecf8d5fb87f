// Stand-in for NeoForge's class net.neoforged.neoforge.network.PacketDistributor: sends payloads over the
// connection.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // This stub delivers the payload at once, so its handler has run before this call returns;
        // NeoForge sends it over the connection.
        NetworkRegistry.sendToClient(player, payload);
        for (CustomPacketPayload more : payloads) {
            NetworkRegistry.sendToClient(player, more);
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(payload);
        for (CustomPacketPayload more : payloads) {
            NetworkRegistry.sendToServer(more);
        }
    }
}
