/*
 * Drives a single looping ambient sound for waterfalls, advanced at most once per game tick by
 * update with an enabled flag and a proximity value. Each processed tick it computes a target
 * volume, moves the playing loop toward the source position that WaterfallInsideController
 * publishes whenever that section key or revision changes, and every 20 ticks checks that the
 * sound manager still has the loop active. A failed check or a missing sound event holds off any
 * new start for 40 ticks. The nested loop instance eases its own volume toward the target and
 * stops itself once faded out, while stopAll clears all shared static state.
 */
package net.mcreator.vrrwtreesandlandscape.client.instancing.render.waterfall;

import net.mcreator.vrrwtreesandlandscape.client.instancing.debug.ProfilerCounters;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public final class WaterfallAudioController {
    /**
     * At most one loop is ever held, and setActiveVoices reports this value while one is.
     */
    public static final int MAX_VOICES = 1;

    private static final long HEALTH_INTERVAL_TICKS = 20;
    private static final long RESTART_BACKOFF_TICKS = 40;

    /**
     * Non-null exactly while a loop is held; every path that clears it also sets activeVoices to
     * 0.
     */
    private static WaterfallLoop loop;
    private static long nextHealthTick = Long.MIN_VALUE;
    private static long nextStartTick = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE means no tick was processed yet, so the next update always runs.
     */
    private static long lastControllerTick = Long.MIN_VALUE;
    /**
     * Snapshot of the source key and revision last applied to the loop, compared each tick to
     * decide whether to move it.
     */
    private static long sourceSectionKey = Long.MIN_VALUE;
    private static long sourceRevision = Long.MIN_VALUE;
    private static int activeVoices;

    private WaterfallAudioController() {
    }

    public static void update(boolean enabled, float proximity) {
        Minecraft mc = Minecraft.getInstance();
        if (!enabled) {
            if (loop != null || activeVoices != 0) {
                stopAll();
            }
            return;
        }
        if (mc.level == null || mc.player == null) {
            if (loop != null || activeVoices != 0) stopAll();
            return;
        }
        long tick = mc.level.getGameTime();
        if (tick == lastControllerTick) {
            // Run at most once per game tick.
            return;
        }
        lastControllerTick = tick;
        // A loop that faded out or was stopped by the engine is dropped here, so a replacement can
        // start later in this same call.
        WaterfallLoop active = loop;
        if (active != null && active.finished()) {
            loop = null;
            sourceSectionKey = Long.MIN_VALUE;
            sourceRevision = Long.MIN_VALUE;
            setActiveVoices(0);
            active = null;
        }
        // Example: proximity 0.5 gives 0.055 + 0.285 * 0.5 = 0.1975, full proximity gives 0.34;
        // underwater the target is 0.
        float target = mc.player.isUnderWater()
                ? 0f
                : 0.055f + 0.285f * clamp01(proximity);
        // A zero target does not stop the loop directly; it lets the loop fade and mark itself
        // finished.
        if (proximity <= 0.001f
                || mc.options.getSoundSourceVolume(SoundSource.MASTER) <= 0f
                || mc.options.getSoundSourceVolume(SoundSource.AMBIENT) <= 0f) {
            target = 0f;
        }
        if (active != null) {
            long nearestSectionKey = WaterfallInsideController.audioSectionKey();
            long nearestRevision = WaterfallInsideController.audioSourceRevision();
            // Because the revision grows on every audio hit, the loop keeps moving even when the
            // nearest section stays the same.
            if (nearestSectionKey != Long.MIN_VALUE
                    && (nearestSectionKey != sourceSectionKey || nearestRevision != sourceRevision)) {
                active.setPosition(
                        WaterfallInsideController.audioSourceX(),
                        WaterfallInsideController.audioSourceY(),
                        WaterfallInsideController.audioSourceZ());
                sourceSectionKey = nearestSectionKey;
                sourceRevision = nearestRevision;
            }
            active.setTarget(target);
            if (tick >= nextHealthTick) {
                nextHealthTick = tick + HEALTH_INTERVAL_TICKS;
                // An inactive loop is stopped and forgotten, and the backoff keeps the next start
                // at least 40 ticks away.
                if (!mc.getSoundManager().isActive(active)) {
                    active.stopNow();
                    loop = null;
                    sourceSectionKey = Long.MIN_VALUE;
                    sourceRevision = Long.MIN_VALUE;
                    setActiveVoices(0);
                    nextStartTick = tick + RESTART_BACKOFF_TICKS;
                }
            }
            return;
        }

        long nearestSectionKey = WaterfallInsideController.audioSectionKey();
        // No loop is created for a silent target or when there is no audio source.
        if (target <= 0.001f || nearestSectionKey == Long.MIN_VALUE) return;
        if (nextStartTick != Long.MIN_VALUE && tick < nextStartTick) return;
        SoundManager soundManager = mc.getSoundManager();
        // If the sound event is not registered with the sound manager, retry only after the
        // backoff instead of creating a sound.
        if (soundManager.getSoundEvent(SoundEvents.AMBIENT_UNDERWATER_LOOP.getLocation()) == null) {
            nextStartTick = tick + RESTART_BACKOFF_TICKS;
            return;
        }
        WaterfallLoop created = new WaterfallLoop(
                target,
                WaterfallInsideController.audioSourceX(),
                WaterfallInsideController.audioSourceY(),
                WaterfallInsideController.audioSourceZ());
        loop = created;
        sourceSectionKey = nearestSectionKey;
        sourceRevision = WaterfallInsideController.audioSourceRevision();
        nextHealthTick = tick + HEALTH_INTERVAL_TICKS;
        // Setting the backoff at start means a loop that ends quickly cannot be recreated for 40
        // ticks.
        nextStartTick = tick + RESTART_BACKOFF_TICKS;
        soundManager.play(created);
        setActiveVoices(MAX_VOICES);
    }

    public static int activeVoices() {
        return activeVoices;
    }

    /**
     * Resetting lastControllerTick lets the next update run even within the same game tick.
     */
    public static void stopAll() {
        WaterfallLoop active = loop;
        loop = null;
        nextHealthTick = Long.MIN_VALUE;
        nextStartTick = Long.MIN_VALUE;
        lastControllerTick = Long.MIN_VALUE;
        sourceSectionKey = Long.MIN_VALUE;
        sourceRevision = Long.MIN_VALUE;
        if (active != null) {
            active.stopNow();
            Minecraft mc = Minecraft.getInstance();
            if (mc != null) mc.getSoundManager().stop(active);
        }
        setActiveVoices(0);
    }

    private static void setActiveVoices(int value) {
        // The profiler gauge is written only when the count changes.
        if (activeVoices == value) return;
        activeVoices = value;
        ProfilerCounters.set("gauge.waterfall.audioVoices", value);
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Sound instance whose volume starts at 0.001 and is eased toward target by the sound engine
     * calling tick.
     */
    private static final class WaterfallLoop extends AbstractTickableSoundInstance {
        private float target;
        private boolean finished;

        WaterfallLoop(float initialTarget, double x, double y, double z) {
            super(SoundEvents.AMBIENT_UNDERWATER_LOOP, SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            this.relative = false;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            this.x = x;
            this.y = y;
            this.z = z;
            this.volume = 0.001f;
            this.pitch = 1f;
            this.target = initialTarget;
        }

        @Override
        public boolean canStartSilent() {
            // The loop starts near silent and fades in.
            return true;
        }

        @Override
        public void tick() {
            // Rises by 18% and falls by 8% of the gap per tick; from 0.001 toward 0.34 the first
            // step gives 0.001 + 0.339 * 0.18 ≈ 0.062.
            float ramp = target > volume ? 0.18f : 0.08f;
            volume += (target - volume) * ramp;
            // Only a zero target lets the loop end, once the faded volume drops below 0.002.
            if (target <= 0f && volume < 0.002f) {
                finished = true;
                stop();
            }
        }

        void setTarget(float value) {
            target = clamp01(value);
        }

        void setPosition(double nearestX, double nearestY, double nearestZ) {
            // Moves 55% of the way per call, for example x from 10 toward 20 becomes 15.5.
            this.x += (nearestX - this.x) * 0.55;
            this.y += (nearestY - this.y) * 0.55;
            this.z += (nearestZ - this.z) * 0.55;
        }

        boolean finished() {
            // Also true when the engine stopped the sound without this class asking.
            return finished || isStopped();
        }

        /**
         * Zeroes volume and target so any later tick keeps it silent.
         */
        void stopNow() {
            target = 0f;
            volume = 0f;
            finished = true;
            stop();
        }
    }
}
