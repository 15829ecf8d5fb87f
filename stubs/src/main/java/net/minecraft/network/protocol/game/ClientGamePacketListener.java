// Stand-in for Minecraft's interface net.minecraft.network.protocol.game.ClientGamePacketListener: the client's
// handler of game packets.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
