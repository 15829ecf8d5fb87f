// Stand-in for Minecraft's class net.minecraft.world.entity.ai.goal.Goal: one behaviour of a mob, which its
// goal selector starts when it can be used, ticks while it runs and stops when it can no longer continue.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
    private EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() {
        return canUse();
    }

    public void start() {
    }

    public void stop() {
    }

    public void tick() {
    }

    public void setFlags(EnumSet<Flag> flags) {
        this.flags = EnumSet.copyOf(flags);
    }

    public EnumSet<Flag> getFlags() {
        return flags;
    }

    /** What a goal takes over while it runs: two running goals never share one. */
    public enum Flag {
        MOVE, LOOK, JUMP, TARGET
    }
}
