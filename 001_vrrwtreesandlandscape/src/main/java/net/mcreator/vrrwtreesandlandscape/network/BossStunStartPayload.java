/*
 * Tells the client a stun has begun: which boss, which key it requires and how many ticks it
 * lasts, all as ints.
 */
package net.mcreator.vrrwtreesandlandscape.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Sent S→C when a stun begins. */
public record BossStunStartPayload(int bossId, int requiredKey, int ticks) implements CustomPacketPayload {
    /**
     * Registered by ModNetwork for the server-to-client direction and handled by
     * BossStunClient.onStart.
     */
    public static final Type<BossStunStartPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("vrrw_trees_and_landscape", "boss_stun_start"));

    /**
     * Fields are written and read in the same order (bossId, requiredKey, ticks), so changing one
     * side without the other would swap values silently.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BossStunStartPayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> { buf.writeInt(p.bossId()); buf.writeInt(p.requiredKey()); buf.writeInt(p.ticks()); },
                    buf -> new BossStunStartPayload(buf.readInt(), buf.readInt(), buf.readInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
