/*
 * Keeps per-item smelting rules, keyed by item id, and decides how much of each item may be
 * smelted. configure and configureAll create or replace rules. quote and allows check a requested
 * amount against a rule's mode, its optional limit and its running processed counter.
 * recordProcessed advances those counters and reset zeroes one. save and load store the rules as
 * NBT and apply the same id, count and length bounds on the way back in.
 */
package com.tortevio.dysoncubeprojectaddon.processing;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/**
 * Persistent smelting allowance rules. Counters saturate at MAX_COUNTER
 * rather than growing without bound.
 */
final class OreProcessingSmeltSettings {
    /**
     * Caps how many distinct ids may hold a rule: configure refuses new ids past it, and save and
     * load stop at it.
     */
    static final int MAX_RULES = 1024;
    static final int MAX_AMOUNT_DIGITS = 256;
    static final int MAX_ID_LENGTH = 256;
    static final int MAX_COUNTER_DIGITS = 16384;
    /**
     * The largest number with MAX_COUNTER_DIGITS decimal digits, that is 10^16384 - 1. Processed
     * counters are clamped to it, and parseAmount refuses limits that would need more digits.
     */
    static final BigInteger MAX_COUNTER =
            BigInteger.TEN.pow(MAX_COUNTER_DIGITS).subtract(BigInteger.ONE);
    /**
     * Accepts an unsigned decimal with an optional fraction and a signed exponent, such as 1.5e3;
     * a sign, spaces or a leading dot fail the match.
     */
    private static final Pattern AMOUNT = Pattern.compile(
            "^([0-9]+)(?:\\.([0-9]+))?(?:[eE]([+-]?[0-9]+))?$");
    /**
     * A namespace and a path joined by a colon, optionally followed by @ and a possibly negative
     * number.
     */
    private static final Pattern ITEM_ID = Pattern.compile(
            "[A-Za-z0-9_.-]+:[A-Za-z0-9/._-]+(?:@-?[0-9]+)?");

    enum Mode { OFF, ALL, LIMITED }

    /**
     * Immutable: every change builds a new Rule and puts it back in the map. limit is null when
     * none was given, and limitText is the form written to NBT.
     */
    static final class Rule {
        final Mode mode;
        final BigInteger limit;
        final String limitText;
        final BigInteger processed;

        Rule(Mode mode, BigInteger limit, String limitText, BigInteger processed) {
            this.mode = mode;
            this.limit = limit;
            this.limitText = limitText;
            this.processed = processed;
        }
    }

    /**
     * Replacing an existing key keeps its position, so configuredItems and save list ids in the
     * order they were first configured.
     */
    private final Map<String, Rule> rules = new LinkedHashMap<String, Rule>();

    Rule rule(String id) {
        return id == null ? null : rules.get(id);
    }

    Set<String> configuredItems() {
        return new LinkedHashSet<String>(rules.keySet());
    }

    /**
     * All-or-nothing: the rules are staged on a copy, so one rejected id leaves every existing
     * rule unchanged. LIMITED needs a non-blank limit.
     */
    boolean configureAll(Set<String> ids, Mode mode, String limit) {
        if (ids.isEmpty() || mode == null || limit == null
                || mode == Mode.LIMITED && limit.trim().isEmpty()) return false;
        OreProcessingSmeltSettings updated = new OreProcessingSmeltSettings();
        updated.rules.putAll(rules);
        for (String id : ids) {
            // Modes other than LIMITED pass an empty limit, so their rules carry a null limit.
            if (!updated.configure(id, mode, mode == Mode.LIMITED ? limit : "")) return false;
        }
        rules.clear();
        rules.putAll(updated.rules);
        return true;
    }

    boolean configure(String id, Mode mode, String requestedLimit) {
        if (!validId(id) || mode == null || requestedLimit == null
                || requestedLimit.length() > MAX_AMOUNT_DIGITS) return false;
        // The rule cap only blocks new ids; existing ids can still be reconfigured when the map is
        // full.
        if (!rules.containsKey(id) && rules.size() >= MAX_RULES) return false;
        String trimmed = requestedLimit.trim();
        BigInteger limit = trimmed.isEmpty() ? null : parseAmount(trimmed);
        if (!trimmed.isEmpty() && limit == null) return false;
        Rule previous = rules.get(id);
        // Reconfiguring keeps the processed counter; only reset clears it.
        BigInteger processed = previous == null ? BigInteger.ZERO : previous.processed;
        rules.put(id, new Rule(mode, limit, canonicalLimit(trimmed, limit), processed));
        return true;
    }

    /**
     * Example: a LIMITED rule with limit 100 and 70 processed, asked for 50, returns 30. Once
     * processed reaches the limit, it returns zero.
     */
    BigInteger quote(String id, BigInteger requested) {
        if (requested == null || requested.signum() <= 0) return BigInteger.ZERO;
        Rule rule = rule(id);
        if (rule == null || rule.mode == Mode.OFF) return BigInteger.ZERO;
        if (rule.mode == Mode.ALL) return requested;
        // A LIMITED rule saved without a limit admits nothing.
        if (rule.limit == null) return BigInteger.ZERO;
        BigInteger remaining = rule.limit.subtract(rule.processed);
        return remaining.signum() <= 0 ? BigInteger.ZERO : requested.min(remaining);
    }

    /**
     * Every entry must be admitted in full. A null or negative amount fails because quote returns
     * zero, while a zero amount passes.
     */
    boolean allows(Map<String, BigInteger> requested) {
        if (requested == null || requested.isEmpty()) return false;
        for (Map.Entry<String, BigInteger> entry : requested.entrySet()) {
            if (!quote(entry.getKey(), entry.getValue()).equals(entry.getValue())) return false;
        }
        return true;
    }

    /**
     * Unknown ids and non-positive amounts are skipped. Counters also grow under OFF and ALL
     * rules.
     */
    void recordProcessed(Map<String, BigInteger> amounts) {
        if (amounts == null) return;
        for (Map.Entry<String, BigInteger> entry : amounts.entrySet()) {
            Rule previous = rules.get(entry.getKey());
            if (previous == null || entry.getValue() == null || entry.getValue().signum() <= 0) continue;
            BigInteger total = previous.processed.add(entry.getValue()).min(MAX_COUNTER);
            rules.put(entry.getKey(), new Rule(previous.mode, previous.limit, previous.limitText, total));
        }
    }

    /**
     * Keeps the mode and limit, so a LIMITED rule starts its allowance again from zero.
     */
    boolean reset(String id) {
        Rule previous = rule(id);
        if (previous == null) return false;
        rules.put(id, new Rule(previous.mode, previous.limit, previous.limitText, BigInteger.ZERO));
        return true;
    }

    NBTTagCompound save() {
        NBTTagCompound result = new NBTTagCompound();
        NBTTagList list = new NBTTagList();
        int written = 0;
        for (Map.Entry<String, Rule> entry : rules.entrySet()) {
            if (written++ >= MAX_RULES) break;
            NBTTagCompound ruleTag = new NBTTagCompound();
            ruleTag.func_74778_a("id", entry.getKey());
            ruleTag.func_74778_a("mode", entry.getValue().mode.name());
            ruleTag.func_74778_a("limit", entry.getValue().limitText);
            // Stored as decimal text because the counter can exceed any primitive range.
            ruleTag.func_74778_a("processed", entry.getValue().processed.toString());
            list.func_74742_a(ruleTag);
        }
        result.func_74782_a("rules", list);
        return result;
    }

    /**
     * Malformed entries are dropped one by one instead of failing the whole load.
     */
    void load(NBTTagCompound source) {
        rules.clear();
        NBTTagList list = source.func_150295_c("rules", 10);
        int count = Math.min(list.func_74745_c(), MAX_RULES);
        for (int i = 0; i < count; i++) {
            NBTTagCompound tag = list.func_150305_b(i);
            String id = tag.func_74779_i("id");
            String modeText = tag.func_74779_i("mode");
            String limitText = tag.func_74779_i("limit");
            String processedText = tag.func_74779_i("processed");
            // When an id repeats, the first entry wins.
            if (!validId(id) || rules.containsKey(id)) continue;
            Mode mode;
            try {
                mode = Mode.valueOf(modeText);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            // Do not canonicalize or parse already-oversized NBT before
            // applying the persisted text bound.
            if (limitText.length() > MAX_AMOUNT_DIGITS) continue;
            BigInteger limit = limitText.isEmpty() ? null : parseAmount(limitText);
            BigInteger processed = parseCounter(processedText);
            if (!limitText.isEmpty() && limit == null || processed == null) continue;
            // The limit is canonicalized again, so stored exponent text such as 2e1 is reloaded as
            // 20.
            rules.put(id, new Rule(mode, limit, canonicalLimit(limitText, limit), processed));
        }
    }

    private static boolean validId(String id) {
        return id != null && id.length() <= MAX_ID_LENGTH && ITEM_ID.matcher(id).matches();
    }

    /**
     * Returns only whole numbers. Example: 1.5e3 gives digits 15 with point 4, so 15 is padded to
     * 1500. 1.25e1 gives point 2, leaving the nonzero tail 5, so it is rejected.
     */
    private static BigInteger parseAmount(String value) {
        Matcher match = AMOUNT.matcher(value);
        if (!match.matches()) return null;
        String whole = match.group(1);
        String fraction = match.group(2) == null ? "" : match.group(2);
        String digits = whole + fraction;
        BigInteger exponent = match.group(3) == null ? BigInteger.ZERO : new BigInteger(match.group(3));
        BigInteger point = exponent.add(BigInteger.valueOf(whole.length()));
        // A point at or before the first digit means a value below one, which is accepted only
        // when every digit is zero.
        if (point.signum() <= 0) return allZero(digits) ? BigInteger.ZERO : null;
        if (point.compareTo(BigInteger.valueOf(MAX_COUNTER_DIGITS)) > 0) return null;
        int count = point.intValueExact();
        // Digits past the point must all be zero. For example, 12.00 gives 12 while 12.30 gives
        // null.
        if (count < digits.length()) {
            if (!allZero(digits.substring(count))) return null;
            return new BigInteger(digits.substring(0, count));
        }
        return new BigInteger(digits).multiply(BigInteger.TEN.pow(count - digits.length()));
    }

    /**
     * Example: 1e300 parses to a 301-digit number, too long for MAX_AMOUNT_DIGITS, so the original
     * short text is kept instead.
     */
    private static String canonicalLimit(String original, BigInteger limit) {
        if (limit == null) return "";
        String decimal = limit.toString();
        return decimal.length() <= MAX_AMOUNT_DIGITS ? decimal : original;
    }

    private static boolean allZero(String value) {
        for (int i = 0; i < value.length(); i++) if (value.charAt(i) != '0') return false;
        return true;
    }

    /**
     * Plain digits only, with no sign or exponent, at most MAX_COUNTER_DIGITS long.
     */
    private static BigInteger parseCounter(String value) {
        if (value == null || value.isEmpty() || value.length() > MAX_COUNTER_DIGITS
                || !digits(value)) return null;
        try { return new BigInteger(value).min(MAX_COUNTER); }
        catch (NumberFormatException invalid) { return null; }
    }

    private static boolean digits(String value) {
        for (int i = 0; i < value.length(); i++)
            if (value.charAt(i) < '0' || value.charAt(i) > '9') return false;
        return true;
    }
}
