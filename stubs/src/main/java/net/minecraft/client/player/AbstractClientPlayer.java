// Stand-in for Minecraft's class net.minecraft.client.player.AbstractClientPlayer: a player as the client sees it,
// named by an offline profile.
package net.minecraft.client.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    /** The id is the offline profile's, the one the server's player of that name has. */
    protected AbstractClientPlayer(ClientLevel level, String name) {
        super(level, name);
        this.clientLevel = level;
        // The game uses its GameProfile's id instead.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
