// Stand-in for Minecraft's class net.minecraft.server.level.ServerLevel: the server's level, which the server
// ticks.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    public ServerLevel() {
        super(false);
    }

    /** One server tick of this level: its clock advances. */
    public void tick() {
        advanceGameTime();
    }
}
