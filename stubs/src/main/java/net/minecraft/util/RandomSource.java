// Stand-in for Minecraft's interface net.minecraft.util.RandomSource: a source of random numbers. This host
// seeds the randoms it makes without a seed from one sequence started at 0, so a session replays the same.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /**
     * Minecraft's RandomSource interface has no such field.
     */
    Random SEEDS = new Random(0L);

    static RandomSource create() {
        synchronized (SEEDS) {
            return create(SEEDS.nextLong());
        }
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public void setSeed(long seed) {
                random.setSeed(seed);
            }

            @Override
            public int nextInt() {
                return random.nextInt();
            }

            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public long nextLong() {
                return random.nextLong();
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public double nextDouble() {
                return random.nextDouble();
            }

            @Override
            public double nextGaussian() {
                return random.nextGaussian();
            }

            @Override
            public boolean nextBoolean() {
                return random.nextBoolean();
            }
        };
    }

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    boolean nextBoolean();
}
