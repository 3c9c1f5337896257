/*
 * Reads the unlock threshold from the addon's celestial config file. During settlement, it awards
 * primordial qi for completions that are past both the previous baseline and that threshold.
 */
package com.tortevio.dysoncubeprojectaddon.celestial;

import java.io.File;
import java.math.BigInteger;
import java.util.Random;

import net.minecraftforge.common.config.Configuration;

/**
 * 结算时对达到解锁阈值之后新增的完成数按大整数区间采样原初之气，
 * 每 ATTEMPTS_PER_HIT 次尝试期望得到 1 个；仅在提供了拥有者随机源时进行。
 */
public final class PrimordialQiSettlement {

  private static final int DEFAULT_UNLOCK_THRESHOLD = 500_000;
  private static final long ATTEMPTS_PER_HIT = 200_000_000L;
  private static int unlockThreshold = DEFAULT_UNLOCK_THRESHOLD;

  private PrimordialQiSettlement() {
  }

  /**
   * Until this runs, the default threshold of 500,000 is used; the file is saved only when loading
   * changed it.
   */
  public static void configure(File configDir) {
    Configuration config = new Configuration(
        new File(configDir, "dysoncubeproject_addon-celestial.cfg"));
    config.load();
    unlockThreshold = config.getInt("primordialQiUnlockThreshold", "celestial",
        DEFAULT_UNLOCK_THRESHOLD, 1, Integer.MAX_VALUE,
        "Completed stars needed to start earning Primordial Qi.");
    if (config.hasChanged()) {
      config.save();
    }
  }

  static void apply(CelestialProgress sphere, BigInteger baseline, Random ownerRandom) {
    if (ownerRandom == null) {
      return;
    }
    // Attempts cover max(baseline + 1, threshold) through the total, inclusive. For example,
    // baseline 499,990, threshold 500,000 and total 500,009 give 10 attempts; a non-positive count
    // awards nothing.
    BigInteger firstQualifying = baseline.add(BigInteger.ONE)
        .max(BigInteger.valueOf(unlockThreshold));
    BigInteger attempts = sphere.getTotalWrapped().subtract(firstQualifying)
        .add(BigInteger.ONE);
    if (attempts.signum() > 0) {
      sphere.recordPrimordialQi(CosmicHeart.sampleExpected(
          attempts, 1L, ATTEMPTS_PER_HIT, ownerRandom));
    }
  }
}
