// Stand-in for NeoForge's class net.neoforged.neoforge.network.registration.NetworkRegistry: the registered
// payloads, and the one connection of this host: a player's client in the same process. A payload crosses it
// as on a real connection: encoded by its codec on one side, decoded on the other, handed to the handler there.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Registration(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler,
            boolean toClient) {
    }

    private static final Map<ResourceLocation, Registration> PAYLOADS = new HashMap<>();
    private static final List<String> TRAFFIC = new ArrayList<>();
    private static ServerPlayer clientPlayer;

    private NetworkRegistry() {
    }

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
            IPayloadHandler<?> handler, boolean toClient, String version) {
        if (PAYLOADS.putIfAbsent(type.id(), new Registration(codec, handler, toClient)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " registered twice");
        }
    }

    /** The player whose client is connected (the launcher's player). */
    public static void connect(ServerPlayer player) {
        clientPlayer = player;
    }

    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        // Players other than the connected one get nothing here, whereas NeoForge sends to each
        // player's own connection.
        if (player == clientPlayer) {
            deliver(payload, true, player);
        }
    }

    public static void sendToServer(CustomPacketPayload payload) {
        if (clientPlayer == null) {
            throw new IllegalStateException("Cannot send serverbound payloads on the server");
        }
        deliver(payload, false, clientPlayer);
    }

    /** The payloads that crossed the connection since the last call, one line each. */
    public static List<String> drainTraffic() {
        List<String> lines = List.copyOf(TRAFFIC);
        TRAFFIC.clear();
        return lines;
    }

    @SuppressWarnings("unchecked")
    private static void deliver(CustomPacketPayload payload, boolean toClient, Player player) {
        Registration registration = PAYLOADS.get(payload.type().id());
        if (registration == null || registration.toClient() != toClient) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go to the "
                    + (toClient ? "client" : "server"));
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registration.codec()).encode(buffer, payload);
        CustomPacketPayload received = ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registration.codec()).decode(buffer);
        TRAFFIC.add((toClient ? "to client of " : "to server from ") + player + ": " + received);
        // The handler runs at once, inside the send call, not later on arrival as it would over a
        // real connection.
        IPayloadContext context = () -> player;
        ((IPayloadHandler<CustomPacketPayload>) registration.handler()).handle(received, context);
    }
}
