/*
 * Carries one flag that tells the client whether a boss stun ended in failure, encoded as a single
 * boolean.
 */
package net.mcreator.vrrwtreesandlandscape.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * ModNetwork registers it for the server-to-client direction and passes it to BossStunClient.onEnd
 * on the client thread.
 */
public record BossStunEndPayload(boolean failed) implements CustomPacketPayload {
    public static final Type<BossStunEndPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "boss_stun_end"));

    /**
     * The encoder and decoder handle exactly one boolean, so both sides must use this same codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BossStunEndPayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> buf.writeBoolean(p.failed()),
                    buf -> new BossStunEndPayload(buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
