// Stand-in for Minecraft's interface net.minecraft.client.DeltaTracker: how far the game is between two ticks.
package net.minecraft.client;

public interface DeltaTracker {
    /** The part of a tick passed since the last one, 0..1. */
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** The game's clock: counts whole ticks and keeps the rest as the partial tick. */
    class Timer implements DeltaTracker {
        private final float msPerTick;
        private long lastMs;
        private float partialTick;

        public Timer(float ticksPerSecond, long timeMillis) {
            // The tick length stays fixed here, where the game's can change while running.
            this.msPerTick = 1000.0F / ticksPerSecond;
            this.lastMs = timeMillis;
        }

        /** Moves the clock to the given time; returns how many whole ticks have passed. */
        public int advanceTime(long timeMillis) {
            partialTick += (timeMillis - lastMs) / msPerTick;
            lastMs = timeMillis;
            int ticks = (int) partialTick;
            partialTick -= ticks;
            return ticks;
        }

        /** This host never freezes game time, so the tick runs normally either way. */
        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return partialTick;
        }
    }
}
