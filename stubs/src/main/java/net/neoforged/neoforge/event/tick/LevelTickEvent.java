// Stand-in for NeoForge's event net.neoforged.neoforge.event.tick.LevelTickEvent: posted before (Pre) and after
// (Post) a level's tick. Its level is typed as the LevelAccessor it is (NeoForge types it Level), so that the
// mod's `getLevel() instanceof Level level` compiles with Java 17.
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;

public abstract class LevelTickEvent extends Event {
    private final Level level;

    protected LevelTickEvent(Level level) {
        this.level = level;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public static class Pre extends LevelTickEvent {
        public Pre(Level level) {
            super(level);
        }
    }

    public static class Post extends LevelTickEvent {
        public Post(Level level) {
            super(level);
        }
    }
}
