// Stand-in for Minecraft's class net.minecraft.world.entity.ai.goal.GoalSelector: a mob's goals by priority;
// each tick it stops the running goals that cannot continue, starts those that can be used and whose flags are
// free, and ticks the running ones.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

public class GoalSelector {
    private final List<Wrapped> goals = new ArrayList<>();

    private static final class Wrapped {
        final int priority;
        final Goal goal;
        boolean running;

        Wrapped(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }

    public void addGoal(int priority, Goal goal) {
        goals.add(new Wrapped(priority, goal));
        goals.sort(Comparator.comparingInt(wrapped -> wrapped.priority));
    }

    public void tick() {
        for (Wrapped wrapped : goals) {
            if (wrapped.running && !wrapped.goal.canContinueToUse()) {
                wrapped.running = false;
                wrapped.goal.stop();
            }
        }
        EnumSet<Goal.Flag> taken = EnumSet.noneOf(Goal.Flag.class);
        goals.stream().filter(wrapped -> wrapped.running).forEach(wrapped -> taken.addAll(wrapped.goal.getFlags()));
        for (Wrapped wrapped : goals) {
            // Running goals keep their flags here; Minecraft lets a goal with a lower priority
            // number take them over.
            if (!wrapped.running && wrapped.goal.getFlags().stream().noneMatch(taken::contains) && wrapped.goal.canUse()) {
                wrapped.running = true;
                taken.addAll(wrapped.goal.getFlags());
                wrapped.goal.start();
            }
        }
        for (Wrapped wrapped : goals) {
            if (wrapped.running) {
                wrapped.goal.tick();
            }
        }
    }
}
