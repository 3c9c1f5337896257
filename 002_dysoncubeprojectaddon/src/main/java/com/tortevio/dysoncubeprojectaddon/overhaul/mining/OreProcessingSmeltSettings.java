/*
 * Keeps per-item smelting rules keyed by ResourceLocation: a mode, an optional whole-number limit
 * with its original text, and a counter of amounts already processed. configure creates or
 * replaces rules while keeping counters, quote tells a caller how much of an available amount a
 * rule allows, and recordProcessed advances the counter afterwards, so a LIMITED quota shrinks
 * until reset. save and load carry the rules through NBT, and load re-validates each entry through
 * configure.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class OreProcessingSmeltSettings {
    public enum Mode { OFF, ALL, LIMITED }
    public static final int MAX_AMOUNT_LENGTH = 256;
    private static final int MAX_RULES = 1024;
    /**
     * Limits and counters hold at most 16384 decimal digits, so MAX_COUNTER is 10^16384 − 1 and
     * COUNTER_BOUND is 10^16384.
     */
    private static final int MAX_COUNTER_DIGITS = 16384;
    private static final BigInteger MAX_COUNTER = BigInteger.TEN.pow(MAX_COUNTER_DIGITS).subtract(BigInteger.ONE);
    private static final BigNumber COUNTER_BOUND = BigNumber.scientific("1",
            Integer.toString(MAX_COUNTER_DIGITS));
    /**
     * Insertion order also sets the order rules are saved in.
     */
    private final Map<ResourceLocation, Rule> rules = new LinkedHashMap<>();

    /**
     * Changes nothing and returns false on empty ids, null mode or text, text over 256 characters,
     * an unparseable LIMITED limit, or more than 1024 rules in total, counting only ids not yet
     * present. OFF and ALL store empty text and no limit but still need non-null text; existing
     * counters carry over.
     */
    public boolean configure(Collection<ResourceLocation> ids, Mode mode, String rawLimit) {
        if (ids.isEmpty() || mode == null || rawLimit == null || rawLimit.length() > MAX_AMOUNT_LENGTH) return false;
        BigInteger limit = mode == Mode.LIMITED ? parseAmount(rawLimit) : null;
        if (mode == Mode.LIMITED && limit == null) return false;
        Set<ResourceLocation> uniqueIds = Set.copyOf(ids);
        long newRules = uniqueIds.stream().filter(id -> !rules.containsKey(id)).count();
        if (rules.size() + newRules > MAX_RULES) return false;
        for (ResourceLocation id : uniqueIds) {
            Rule old = rules.get(id);
            rules.put(id, new Rule(mode, limit, limit == null ? "" : rawLimit,
                    old == null ? BigInteger.ZERO : old.processed()));
        }
        return true;
    }

    /**
     * Only whole results of at most 16384 digits pass: "1.5e3" gives 1500, while "2.5" and
     * "1e16384" (16385 digits) give null.
     */
    private static BigInteger parseAmount(String raw) {
        if (!raw.matches("[0-9]+(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")) return null;
        try {
            BigDecimal value = new BigDecimal(raw).stripTrailingZeros();
            if (value.scale() > 0 || (long) value.precision() - value.scale() > MAX_COUNTER_DIGITS) {
                return null;
            }
            return value.toBigIntegerExact();
        } catch (ArithmeticException | NumberFormatException ignored) {
            return null;
        }
    }

    public Set<ResourceLocation> configuredItems() { return Set.copyOf(rules.keySet()); }

    /** Returns how much of the available amount may be smelted under this item's rule. */
    public BigNumber quote(ResourceLocation itemId, BigNumber available) {
        Rule rule = rules.get(itemId);
        if (rule == null || rule.mode() == Mode.OFF) return BigNumber.valueOf(0L);
        // ALL and LIMITED need a non-null available amount.
        if (rule.mode() == Mode.ALL) return available.deepCopy();
        BigInteger remaining = rule.limit().subtract(rule.processed());
        if (remaining.signum() <= 0) return BigNumber.valueOf(0L);
        BigNumber requested = BigNumber.valueOf(remaining);
        // If the converted limit overshoots the remaining amount, fall back to the
        // largest power of ten that does not exceed it.
        if (counterAmount(requested).compareTo(remaining) > 0) {
            // Remaining 12345 has 5 digits, so the fallback is 1e4.
            int remainingDigits = remaining.toString().length();
            requested = BigNumber.scientific("1", Integer.toString(remainingDigits - 1));
        }
        return available.quote(requested);
    }

    /** Adds the processed amount to the item's counter, capped at the counter maximum. */
    public void recordProcessed(ResourceLocation itemId, BigNumber executed) {
        Rule rule = rules.get(itemId);
        // Counts under every mode, not only LIMITED; a counter already at the maximum stays put.
        if (rule == null || executed.signum() <= 0 || rule.processed().equals(MAX_COUNTER)) return;
        BigInteger counterDelta = counterAmount(executed);
        BigInteger next = rule.processed().add(counterDelta).min(MAX_COUNTER);
        rules.put(itemId, new Rule(rule.mode(), rule.limit(), rule.limitText(), next));
    }

    public boolean reset(ResourceLocation itemId) {
        Rule rule = rules.get(itemId);
        if (rule == null) return false;
        rules.put(itemId, new Rule(rule.mode(), rule.limit(), rule.limitText(), BigInteger.ZERO));
        return true;
    }

    /**
     * Whole part, truncated: 2.9 counts as 2, anything under 1 as 0, anything at or above 10^16384
     * as the cap.
     */
    private static BigInteger counterAmount(BigNumber amount) {
        if (amount.compareTo(COUNTER_BOUND) >= 0) return MAX_COUNTER;
        if (amount.compareTo(BigNumber.valueOf(1L)) < 0) return BigInteger.ZERO;
        return amount.getCoefficient().scaleByPowerOfTen(amount.toBigIntegerExponent().intValueExact())
                .toBigInteger();
    }

    /**
     * Comma-joined mode, limit text and counter; counters over 32 digits shorten to first digit,
     * "e", length − 1, so a 33-digit value starting with 4 shows 4e32. Unknown ids read as OFF,,0.
     */
    public String describe(ResourceLocation itemId) {
        Rule rule = rules.get(itemId);
        if (rule == null) return Mode.OFF.name() + ",," + BigInteger.ZERO;
        String processed = rule.processed().toString();
        if (processed.length() > 32) processed = processed.substring(0, 1) + "e" + (processed.length() - 1);
        return rule.mode().name() + "," + rule.limitText() + "," + processed;
    }

    /**
     * Each rule is saved under "rules" as its id, mode name, limit text and counter, all as
     * strings.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        rules.forEach((id, rule) -> {
            CompoundTag item = new CompoundTag();
            item.m_128359_("id", id.toString());
            item.m_128359_("mode", rule.mode().name());
            item.m_128359_("limit", rule.limitText());
            item.m_128359_("processed", rule.processed().toString());
            list.add(item);
        });
        tag.m_128365_("rules", list);
        return tag;
    }

    /**
     * Clears all rules first and reads at most 1024 entries. Entries with a null id, or a counter
     * that is not 1 to 16384 plain digits, are skipped, and an unknown mode name throws
     * IllegalArgumentException and is skipped. configure re-checks the limit, then the saved
     * counter replaces the carried one.
     */
    public void load(CompoundTag tag) {
        rules.clear();
        ListTag list = tag.m_128437_("rules", Tag.TAG_COMPOUND);
        for (int i = 0; i < Math.min(list.size(), MAX_RULES); i++) {
            CompoundTag item = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(item.m_128461_("id"));
            String limit = item.m_128461_("limit");
            String processed = item.m_128461_("processed");
            if (id == null || processed.length() > MAX_COUNTER_DIGITS
                    || !processed.matches("[0-9]+")) continue;
            try {
                Mode mode = Mode.valueOf(item.m_128461_("mode"));
                if (configure(Set.of(id), mode, limit)) {
                    Rule rule = rules.get(id);
                    rules.put(id, new Rule(mode, rule.limit(), rule.limitText(), new BigInteger(processed)));
                }
            } catch (IllegalArgumentException ignored) {
                // Skip malformed saved rules.
            }
        }
    }

    /**
     * Immutable; every update puts a new Rule in the old one's place.
     */
    private record Rule(Mode mode, BigInteger limit, String limitText, BigInteger processed) {}
}
