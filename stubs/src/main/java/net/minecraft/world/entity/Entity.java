// Stand-in for Minecraft's class net.minecraft.world.entity.Entity: something in a level with a position.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Entity {
    public boolean noPhysics;
    private final Level level;
    private boolean removed;

    protected Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }

    /** Whether this side moves the entity itself: the server moves all but players; a client only its own. */
    public boolean isControlledByLocalInstance() {
        return !level.isClientSide;
    }
}
