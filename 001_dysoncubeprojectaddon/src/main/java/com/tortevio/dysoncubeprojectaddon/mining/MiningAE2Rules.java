/*
 * Holds export rules for three channels (mined items, processed products and fluids), keyed by id,
 * and saves and loads them through NBT. Each rule has an enabled flag, an optional whole-number
 * limit, a running sent total and a target string. configure creates or replaces a rule and
 * carries over sent and target; bind and reset change those two fields; Rule.transfer runs a
 * reserve, insert and refund exchange and adds what was accepted to sent. A channel holds at most
 * MAX_ROWS rules, and LinkedHashMap keeps insertion order for saving and listing. load rebuilds
 * the rules through configure, so saved data passes the same checks.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

public final class MiningAE2Rules {

    static final int MAX_ROWS = 1024;
    /**
     * Channel kinds are the keys 0 to 2; the constructor creates a map only for these three.
     */
    public static final int MINED = 0, PROCESSED = 1, FLUID = 2;
    private static final BigInteger ZERO = BigInteger.ZERO;
    private final Map<Integer, Map<String, Rule>> rules = new LinkedHashMap<>();

    MiningAE2Rules() {
        for (int kind = 0; kind < 3; kind++) rules.put(kind, new LinkedHashMap<>());
    }

    public Map<String, Rule> rules(int kind) { return Collections.unmodifiableMap(rules.get(kind)); }
    Rule rule(int kind, String id) { return rules.get(kind).get(id); }

    /**
     * Returns false and changes nothing when the limit is invalid, or when the id is new and the
     * channel already has MAX_ROWS rules. Replacing an existing id is always allowed. An empty
     * limit means unlimited.
     */
    boolean configure(int kind, String id, boolean enabled, String limit) {
        if (!validLimit(limit)) return false;
        Map<String, Rule> channel = rules.get(kind);
        Rule previous = channel.get(id);
        if (previous == null && channel.size() >= MAX_ROWS) return false;
        BigInteger parsed = limit.isEmpty() ? null : parseLimit(limit);
        channel.put(id, new Rule(enabled, limit, parsed,
                previous == null ? ZERO : previous.sent,
                previous == null ? "" : previous.target));
        return true;
    }

    boolean bind(int kind, String id, String target) {
        Rule row = rule(kind, id);
        // A missing row is first created as disabled and unlimited; this fails only when the
        // channel is full.
        if (row == null && configure(kind, id, false, "")) row = rule(kind, id);
        if (row == null) return false;
        row.target = target;
        return true;
    }

    boolean reset(int kind, String id) {
        Rule row = rule(kind, id);
        if (row == null) return false;
        row.sent = ZERO;
        return true;
    }

    static boolean validLimit(String limit) {
        return limit != null && limit.length() <= 256 && (limit.isEmpty() || parseLimit(limit) != null);
    }

    private static BigInteger parseLimit(String limit) {
        // Accepts unsigned decimal text with an optional exponent and no sign. For example,
        // "1.5e3" strips to 15 with scale -2 and gives 1500, while "1.5" keeps scale 1 and is
        // rejected. The integer part may have at most 16,384 digits.
        if (!limit.matches("[0-9]+(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")) return null;
        try {
            BigDecimal value = new BigDecimal(limit).stripTrailingZeros();
            if (value.signum() == 0) return ZERO;
            if (value.scale() > 0 || (long) value.precision() - value.scale() > 16_384) return null;
            return value.toBigIntegerExact();
        } catch (ArithmeticException | NumberFormatException invalid) {
            return null;
        }
    }

    /**
     * Writes one list per kind under "rules0", "rules1" and "rules2". sent is stored as
     * BigInteger.toByteArray bytes, and target is left out when it is empty.
     */
    NBTTagCompound save() {
        NBTTagCompound out = new NBTTagCompound();
        rules.forEach((kind, list) -> {
            NBTTagList tags = new NBTTagList();
            list.forEach((id, rule) -> {
                NBTTagCompound tag = new NBTTagCompound();
                tag.func_74778_a("id", id); tag.func_74757_a("enabled", rule.enabled);
                tag.func_74778_a("limit", rule.limitText);
                tag.func_74773_a("sent", rule.sent.toByteArray());
                if (!rule.target.isEmpty()) tag.func_74778_a("target", rule.target);
                tags.func_74742_a(tag);
            });
            out.func_74782_a("rules" + kind, tags);
        });
        return out;
    }

    void load(NBTTagCompound in) {
        rules.forEach((kind, list) -> {
            list.clear();
            NBTTagList tags = in.func_150295_c("rules" + kind, 10);
            // Reads at most MAX_ROWS compound entries per kind. It skips rows with an empty or
            // over-long id, an over-long target, empty or oversized sent bytes, a negative sent
            // value, or a limit that configure rejects. For a duplicate id the later row wins.
            for (int i = 0; i < Math.min(MAX_ROWS, tags.func_74745_c()); i++) {
                NBTTagCompound tag = tags.func_150305_b(i);
                String id = tag.func_74779_i("id");
                String target = tag.func_74779_i("target");
                byte[] sentBytes = tag.func_74770_j("sent");
                if (id.isEmpty() || id.length() > 256 || target.length() > 256
                        || sentBytes.length == 0 || sentBytes.length > 46_000) continue;
                BigInteger sent = new BigInteger(sentBytes);
                if (sent.signum() < 0 || !configure(
                        kind, id, tag.func_74767_n("enabled"), tag.func_74779_i("limit"))) continue;
                Rule row = rule(kind, id);
                row.sent = sent;
                row.target = target;
            }
        });
    }

    /**
     * Only sent and target change after construction; changing the enabled flag or the limit
     * replaces the whole Rule through configure.
     */
    public static final class Rule {
        public final boolean enabled;
        public final String limitText;
        private final BigInteger limit;
        private BigInteger sent;
        private String target;

        private Rule(boolean enabled, String text, BigInteger limit, BigInteger sent, String target) {
            this.enabled = enabled; limitText = text; this.limit = limit; this.sent = sent; this.target = target;
        }
        public String target() { return target; }
        /**
         * Returns zero when the rule is disabled, the full available amount when there is no
         * limit, and otherwise min(available, max(limit - sent, 0)). For example, limit 100 with
         * sent 70 and available 50 gives 30; once sent is 120 it gives 0.
         */
        public BigInteger remaining(BigInteger available) {
            if (!enabled) return ZERO;
            return limit == null ? available : available.min(limit.subtract(sent).max(ZERO));
        }

        public BigInteger transfer(BigInteger available, Function<BigInteger, BigInteger> reserve,
                Function<BigInteger, BigInteger> insert, Consumer<BigInteger> refund) {
            BigInteger wanted = remaining(available);
            if (wanted.signum() <= 0) return ZERO;
            BigInteger reserved = reserve.apply(wanted);
            if (reserved.signum() <= 0) return ZERO;
            BigInteger accepted;
            try {
                accepted = insert.apply(reserved);
                // An insert result outside 0..reserved is treated as a failure, so the catch below
                // refunds the whole reservation and rethrows.
                if (accepted.signum() < 0 || accepted.compareTo(reserved) > 0) {
                    throw new IllegalStateException("Invalid ME export result");
                }
            } catch (RuntimeException | Error rolledBack) {
                refund.accept(reserved);
                throw rolledBack;
            }
            // A partial insert refunds the rest. For example, 30 reserved with 20 accepted refunds
            // 10, and sent grows by 20.
            if (accepted.compareTo(reserved) < 0) refund.accept(reserved.subtract(accepted));
            sent = sent.add(accepted);
            return accepted;
        }

        /**
         * Numbers of up to 256 digits are shown in full. Longer ones show their first seven digits
         * as a mantissa, so a 300-digit value starting 1234567 becomes "1.234567e299".
         */
        String displaySent() {
            String plain = sent.toString();
            if (plain.length() <= 256) return plain;
            return plain.substring(0, 1) + "." + plain.substring(1, 7) + "e" + (plain.length() - 1);
        }
    }
}
