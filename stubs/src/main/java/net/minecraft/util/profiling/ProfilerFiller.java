// Stand-in for Minecraft's interface net.minecraft.util.profiling.ProfilerFiller: the profiler sections work is
// timed in; this host profiles nothing.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    /** A profiler that keeps nothing. */
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };

    default void push(String name) {
    }

    default void pop() {
    }
}
