package com.tortevio.dysoncubeprojectaddon.mining;

import java.math.BigDecimal;
import java.math.BigInteger;

import sonar.fluxnetworks.api.energy.BigNumber;

/**
 * The laser power a player types into the mining hub, a whole number of up to 96 digits. Each
 * power of ten costs one percent of efficiency, so bigger numbers still mine more, but less than
 * in proportion: the units mined per roll are the power times the efficiency.
 */
public final class LaserPowerSystem {
    static final int MAX_DIGITS = 96;
    private static final String DEFAULT = "1";

    private BigInteger power = BigInteger.ONE;

    /** The power as saved and shown in the text field, without leading zeros. */
    public String inputText() {
        return power.toString();
    }

    /** Takes digits only, at least 1; anything else throws and leaves the power as it was. */
    public void setInput(String text) {
        power = parse(text);
    }

    /** Loads the saved text, or else the fallback (null when there is none), or else 1. */
    public void restore(String fallback, String saved) {
        for (String text : new String[] {saved, fallback, DEFAULT}) {
            try {
                power = parse(text);
                return;
            } catch (IllegalArgumentException invalid) {
                // Try the next source.
            }
        }
    }

    /** Digits after the leading one: 1 gives 0, 2500 gives 3. */
    public String zeroCount() {
        return Integer.toString(zeros());
    }

    /** 100 minus one per zero, so 96 digits still run at 5%. */
    public String efficiencyPercent() {
        return Integer.toString(efficiency());
    }

    /** Units mined per roll; a fraction below one unit mines nothing. */
    public BigNumber effectiveOutput() {
        return BigNumber.fromBigDecimal(new BigDecimal(power)
                .multiply(BigDecimal.valueOf(efficiency())).movePointLeft(2).stripTrailingZeros());
    }

    private int zeros() {
        return power.toString().length() - 1;
    }

    private int efficiency() {
        return 100 - zeros();
    }

    private static BigInteger parse(String text) {
        String digits = text == null ? "" : text.trim();
        if (digits.isEmpty() || digits.length() > MAX_DIGITS || !digits.chars().allMatch(c -> c >= '0' && c <= '9')) {
            throw new IllegalArgumentException("Laser power must be 1 to 96 digits");
        }
        BigInteger value = new BigInteger(digits);
        if (value.signum() <= 0) throw new IllegalArgumentException("Laser power must be at least 1");
        return value;
    }
}
