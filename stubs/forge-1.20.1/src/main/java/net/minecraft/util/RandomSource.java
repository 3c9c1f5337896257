// Stand-in for Minecraft 1.20.1 (SRG names): only the members this mod calls.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers. */
public interface RandomSource {
    static RandomSource m_216335_(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public int m_188503_(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public double m_188500_() {
                return random.nextDouble();
            }
        };
    }

    static RandomSource create(long seed) {
        return m_216335_(seed);
    }

    int m_188503_(int bound);

    default int nextInt(int bound) {
        return m_188503_(bound);
    }

    double m_188500_();

    default double nextDouble() {
        return m_188500_();
    }
}
