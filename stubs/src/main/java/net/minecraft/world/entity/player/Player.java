// Stand-in for Minecraft's class net.minecraft.world.entity.player.Player: a player.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    protected Player(Level level) {
        super(level);
    }

    public boolean isSpectator() {
        return false;
    }
}
