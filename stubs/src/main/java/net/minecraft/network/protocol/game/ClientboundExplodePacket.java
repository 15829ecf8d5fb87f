// Stand-in for Minecraft's class net.minecraft.network.protocol.game.ClientboundExplodePacket: what the server
// tells the players near an explosion: where it is and its power. (The blown blocks, knockback, particles and
// sound the game's packet also carries are left out: nothing of the mod reads them.)
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundExplodePacket implements Packet<ClientGamePacketListener> {
    private final double x;
    private final double y;
    private final double z;
    private final float power;

    public ClientboundExplodePacket(double x, double y, double z, float power) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.power = power;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getPower() {
        return power;
    }
}
