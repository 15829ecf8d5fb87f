/*
 * Wraps the key id the client reports to the server during a stun, serialized as one int.
 */
package net.mcreator.vrrwtreesandlandscape.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Sent C→S when the client player presses a key during a stun. */
public record BossStunKeyPressPayload(int keyId) implements CustomPacketPayload {
    /**
     * The namespaced id must match on both sides for the payload to be routed to the right
     * handler.
     */
    public static final Type<BossStunKeyPressPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "boss_stun_key"));

    /**
     * The int is passed on as sent; ModNetwork forwards keyId unchanged to
     * BossStunManager.onClientPressedKey with the sending player.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BossStunKeyPressPayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> buf.writeInt(p.keyId()),
                    buf -> new BossStunKeyPressPayload(buf.readInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
