// Stand-in for Minecraft's class net.minecraft.client.multiplayer.ClientPacketListener: the client's end of its
// connection to the server, which handles what the server sends. Of that, only an explosion is handled here: the
// game plays its sound, shows its particles and pushes the player back, and this host plays, shows and pushes nothing.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;

public class ClientPacketListener implements ClientGamePacketListener {
    public void handleExplosion(ClientboundExplodePacket packet) {
    }
}
