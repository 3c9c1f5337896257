/*
 * Keeps export rules for ore processing: one target block position in a dimension, and three rule
 * tables for mined items, processed items and fluids, each rule capping how much of one resource
 * may be exported. Callers ask quote how much may move, insert that much, then record the moved
 * amount; transfer runs those three steps together. Limits are whole numbers written in plain,
 * decimal or exponent form and stored as BigInteger; a rule may also hold a BigNumber counter
 * that, once set, replaces its BigInteger counter. State is written to and read from NBT and a
 * semicolon-joined text form, and legacy merging folds another instance's rules into the
 * processed-item and fluid tables.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.mining;

import com.tortevio.dysoncubeprojectaddon.integration.ae2.DysonStorageAmountCodec;
import com.tortevio.dysoncubeprojectaddon.util.NumberUtils;

import dev.tortevio.fluxnetworksultimateaddon.impl.api.energy.BigNumber;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.LongUnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class OreProcessingExportSettings {
    public static final int AUTO_TARGET = -2;
    /**
     * Longest amount text accepted from callers; longer stored values must first be shortened by
     * normalizeStoredAmount.
     */
    public static final int MAX_AMOUNT_DIGITS = 256;

    private static final int MAX_RULES = 1024;
    /**
     * Caps stored counter digits, exponent padding in parseIntegerAmount and transferred strings
     * read by loadRules.
     */
    static final int MAX_COUNTER_DIGITS = 16384;
    /**
     * The largest 16384-digit number, used as the counter ceiling for rules without a limit and
     * when merged sums grow too large.
     */
    private static final BigInteger MAX_COUNTER = BigInteger.TEN.pow(MAX_COUNTER_DIGITS).subtract(BigInteger.ONE);
    /**
     * Group 1 is the whole digits, group 2 the optional fraction and group 3 the optional signed
     * exponent; signs before the number are not matched, so negatives never parse.
     */
    private static final Pattern INTEGER_AMOUNT = Pattern.compile("^([0-9]+)(?:\\.([0-9]+))?(?:[eE]([+-]?[0-9]+))?$");

    /**
     * An empty string means no target, which hasTarget relies on.
     */
    private String targetDimension = "";
    /**
     * Holds x, y and z packed into one long by BlockPos; it is 0 when no target is set.
     */
    private long targetPosition;
    /**
     * Insertion-ordered maps keep save and encodeRules output in the order the rules were first
     * configured, and replacing a rule keeps its place.
     */
    private final Map<ResourceLocation, Rule> minedItemRules = new LinkedHashMap<>();
    private final Map<ResourceLocation, Rule> processedItemRules = new LinkedHashMap<>();
    private final Map<ResourceLocation, Rule> fluidRules = new LinkedHashMap<>();

    public String targetDimension() {
        return targetDimension;
    }

    public long targetPosition() {
        return targetPosition;
    }

    public boolean hasTarget() {
        return !targetDimension.isEmpty();
    }

    /**
     * Coordinates are bounded to ±30,000,000 horizontally and -2048 to 2047 vertically. On
     * rejection the previous target is left unchanged and false is returned.
     */
    public boolean setTarget(String dimension, int x, int y, int z) {
        // The dimension and all three coordinates are checked before any field is written, so a
        // rejected call changes nothing.
        var id = parseTargetDimension(dimension);
        if (id == null
                || x < -30_000_000 || x > 30_000_000
                || z < -30_000_000 || z > 30_000_000
                || y < -2048 || y > 2047) {
            return false;
        }
        this.targetDimension = id.toString();
        this.targetPosition = BlockPos.m_121882_(x, y, z);
        return true;
    }

    @Deprecated
    public boolean setTarget(String dimension, int x, int y, int z, int legacyMachineSlot) {
        return setTarget(dimension, x, y, z);
    }

    public void clearTarget() {
        targetDimension = "";
        targetPosition = 0L;
    }

    /**
     * Applies exactly the same checks and packing as the four-argument setTarget.
     */
    public boolean setNetworkTarget(String dimension, int x, int y, int z) {
        var id = parseTargetDimension(dimension);
        if (id == null
                || x < -30_000_000 || x > 30_000_000
                || z < -30_000_000 || z > 30_000_000
                || y < -2048 || y > 2047) {
            return false;
        }
        targetDimension = id.toString();
        targetPosition = BlockPos.m_121882_(x, y, z);
        return true;
    }

    /**
     * Returns null for null, blank or unparseable text, or for an id whose path is empty, so
     * callers can treat null as rejection.
     */
    private static ResourceLocation parseTargetDimension(String dimension) {
        if (dimension == null || dimension.isBlank()) return null;
        var id = ResourceLocation.m_135820_(dimension);
        return id == null || id.m_135815_().isEmpty() ? null : id;
    }

    public void clear() {
        clearTarget();
        minedItemRules.clear();
        processedItemRules.clear();
        fluidRules.clear();
    }

    /**
     * With no kind given, the mined-item table is returned.
     */
    public Map<ResourceLocation, Rule> rules() {
        return rules(Kind.MINED_ITEM);
    }

    public Map<ResourceLocation, Rule> rules(Kind kind) {
        // Callers get a read-only view, so every change must go through configure, reset or the
        // merge methods.
        return Collections.unmodifiableMap(rulesFor(kind));
    }

    public boolean hasEnabledRules() {
        return Stream.of(minedItemRules, processedItemRules, fluidRules)
                .anyMatch(rules -> rules.values().stream().anyMatch(Rule::enabled));
    }

    public boolean hasEnabledRules(Kind kind) {
        return rulesFor(kind).values().stream().anyMatch(Rule::enabled);
    }

    public boolean configure(ResourceLocation item, boolean enabled, String amount) {
        return configure(item, Kind.ITEM, enabled, amount);
    }

    public boolean configure(ResourceLocation id, Kind kind, boolean enabled, String amount) {
        // A null amount fails validAmount, so later steps can call amount.isEmpty() without a null
        // check.
        if (id == null || !validAmount(amount)) {
            return false;
        }
        var rules = rulesFor(kind);
        var previous = rules.get(id);
        // Updating an existing id is allowed at the cap; only a new id is refused once the table
        // holds 1024 rules.
        if (previous == null && rules.size() >= MAX_RULES) {
            return false;
        }
        // An empty amount means no limit (null), unlike parseIntegerAmount, which would return
        // zero for it.
        var limit = amount.isEmpty() ? null : parseIntegerAmount(amount);
        if (amount.length() > 0 && limit == null) return false;
        // The replacement rule keeps the old counters and cell target, so editing the limit or
        // enabled flag never resets progress.
        rules.put(id, new Rule(enabled, limit, canonicalAmount(amount, limit), previous == null ? BigInteger.ZERO : previous.transferred, previous == null ? null : previous.exactTransferred, previous == null ? null : previous.cellTarget));
        return true;
    }

    public boolean setCellTarget(ResourceLocation id, Kind kind, AE2StorageCellTarget target) {
        var rule = rulesFor(kind).get(id);
        if (rule == null) {
            // A missing rule is first created disabled and unlimited, so a cell target can be
            // attached before the resource is configured.
            if (!configure(id, kind, false, "")) return false;
            rule = rulesFor(kind).get(id);
        }
        rule.cellTarget = target;
        return true;
    }

    /**
     * Every entry is checked before any rule changes, so a null key, null id or capacity overflow
     * leaves all tables as they were.
     */
    public boolean configureAll(Map<Kind, ? extends Collection<ResourceLocation>> resourcesByKind, boolean enabled, String amount) {
        if (resourcesByKind == null || resourcesByKind.isEmpty() || !validAmount(amount)) return false;
        var resources = new EnumMap<Kind, Set<ResourceLocation>>(Kind.class);
        for (var entry : resourcesByKind.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) return false;
            // ITEM is folded into MINED_ITEM because both share one map, so ids given under both
            // keys collect into one set and are counted once.
            var kind = entry.getKey() == Kind.ITEM ? Kind.MINED_ITEM : entry.getKey();
            // Each set starts with the ids already in that table, so the 1024 check counts
            // existing plus new rules, and the update below rewrites every existing rule of that
            // kind with the same enabled flag and amount.
            var ids = resources.computeIfAbsent(kind, ignored -> new LinkedHashSet<>(rulesFor(kind).keySet()));
            ids.addAll(entry.getValue());
            if (ids.contains(null) || ids.size() > MAX_RULES) return false;
        }
        var limit = amount.isEmpty() ? null : parseIntegerAmount(amount);
        var normalized = canonicalAmount(amount, limit);
        resources.forEach((kind, ids) -> {
            var rules = rulesFor(kind);
            for (var id : ids) {
                var previous = rules.get(id);
                rules.put(id, new Rule(enabled, limit, normalized, previous == null ? BigInteger.ZERO : previous.transferred, previous == null ? null : previous.exactTransferred, previous == null ? null : previous.cellTarget));
            }
        });
        return true;
    }

    public AE2StorageCellTarget cellTarget(ResourceLocation id, Kind kind) {
        var rule = rulesFor(kind).get(id);
        return rule == null ? null : rule.cellTarget;
    }

    public boolean reset(ResourceLocation item) {
        return reset(item, Kind.ITEM);
    }

    public boolean reset(ResourceLocation id, Kind kind) {
        // Clears only the counters; the limit, enabled flag and cell target are kept.
        var rule = rulesFor(kind).get(id);
        if (rule == null) return false;
        rule.transferred = BigInteger.ZERO;
        rule.exactTransferred = null;
        return true;
    }

    public long quote(ResourceLocation item, long available) {
        return quote(item, Kind.ITEM, available);
    }

    public long quote(ResourceLocation id, Kind kind, long available) {
        var rule = rulesFor(kind).get(id);
        // Disabled or unknown rules and non-positive offers always quote 0.
        if (rule == null || !rule.enabled || available <= 0) return 0L;
        if (rule.limit == null) return available;
        // Once a rule has an exact counter, the decision is made in BigNumber by quoteExact and
        // then turned into a long by quoteChunk.
        if (rule.exactTransferred != null) return quoteExact(id, kind, BigNumber.valueOf(available)).quoteChunk(available);
        // For example, limit 100 with 70 already moved and 64 available gives remaining 30 and a
        // quote of 30; a counter past the limit clamps to 0.
        var remaining = rule.limit.subtract(rule.transferred).max(BigInteger.ZERO);
        // The result is at most available, which is a long, so longValueExact cannot overflow
        // here.
        return remaining.min(BigInteger.valueOf(available)).longValueExact();
    }

    public long transfer(ResourceLocation id, Kind kind, long available,
            LongUnaryOperator insert) {
        if (insert == null) return 0L;
        long quote = quote(id, kind, available);
        if (quote <= 0) return 0L;
        // The inserter's answer is clamped to 0..quote, so with a quote of 30 a reply of 45
        // records 30 and a reply of -1 records nothing.
        long inserted = Math.max(0L, Math.min(quote, insert.applyAsLong(quote)));
        recordTransferred(id, kind, inserted);
        return inserted;
    }

    public void recordTransferred(ResourceLocation item, long moved) {
        recordTransferred(item, Kind.ITEM, moved);
    }

    public void recordTransferred(ResourceLocation id, Kind kind, long moved) {
        var rule = rulesFor(kind).get(id);
        if (rule == null || moved <= 0) return;
        if (rule.exactTransferred != null) {
            recordTransferredExact(id, kind, BigNumber.valueOf(moved));
            return;
        }
        // The counter is capped at the limit, or at MAX_COUNTER when unlimited, so it never grows
        // past what quote can spend.
        rule.transferred = rule.transferred.add(BigInteger.valueOf(moved)).min(rule.limit == null ? MAX_COUNTER : rule.limit);
    }

    public BigNumber quoteExact(ResourceLocation id, Kind kind, BigNumber available) {
        var rule = rulesFor(kind).get(id);
        if (rule == null || !rule.enabled || available == null || available.signum() <= 0) return BigNumber.valueOf(0L);
        if (rule.limit == null) return available.deepCopy();
        // transferredAmount falls back to the BigInteger counter when no exact counter exists yet.
        var remaining = BigNumber.valueOf(rule.limit).subtract(rule.transferredAmount());
        if (remaining.signum() <= 0) return BigNumber.valueOf(0L);
        // An available value below remaining is deep-copied, so callers never share the rule's or
        // the argument's BigNumber.
        return remaining.compareTo(available) < 0 ? remaining : available.deepCopy();
    }

    public void recordTransferredExact(ResourceLocation id, Kind kind, BigNumber moved) {
        var rule = rulesFor(kind).get(id);
        if (rule == null || moved == null || moved.signum() <= 0) return;
        // The first exact record turns the BigInteger counter into the exact counter, after which
        // recordTransferred and quote follow the exact path for this rule.
        rule.exactTransferred = rule.transferredAmount().add(moved.deepCopy());
        if (rule.limit != null) {
            var limit = BigNumber.valueOf(rule.limit);
            // Like the long path, the exact counter never exceeds the limit.
            if (rule.exactTransferred.compareTo(limit) > 0) rule.exactTransferred = limit;
        }
    }

    public String encodeRules() {
        // With no kind given, only mined-item rules are encoded.
        return encodeRules(Kind.ITEM);
    }

    public String encodeRules(Kind kind) {
        var result = new StringBuilder();
        rulesFor(kind).forEach((item, rule) -> {
            if (!result.isEmpty()) result.append(';');
            // Each rule becomes id,enabled,limitText,transferred, with the cell target added as a
            // fifth field when set, and rules are separated by semicolons.
            result.append(item).append(',').append(rule.enabled).append(',').append(rule.limitText).append(',').append(rule.transferredText());
            if (rule.cellTarget != null) result.append(',').append(rule.cellTarget.encode());
        });
        return result.toString();
    }

    public CompoundTag save() {
        var tag = new CompoundTag();
        // save writes version 3; load does not read the version, relying on which keys exist.
        tag.m_128405_("schemaVersion", 3);
        tag.m_128359_("targetDimension", targetDimension);
        tag.m_128356_("targetPosition", targetPosition);
        tag.m_128365_("minedItemRules", saveRules(minedItemRules));
        tag.m_128365_("processedItemRules", saveRules(processedItemRules));
        tag.m_128365_("fluidRules", saveRules(fluidRules));
        return tag;
    }

    private static ListTag saveRules(Map<ResourceLocation, Rule> rules) {
        var result = new ListTag();
        rules.forEach((id, rule) -> {
            var entry = new CompoundTag();
            entry.m_128359_("id", id.toString());
            entry.m_128379_("enabled", rule.enabled);
            entry.m_128359_("limit", rule.limitText);
            // The BigInteger counter is always written as a digit string, which loadRules
            // requires, even when an exact counter is also saved.
            entry.m_128359_("transferred", rule.transferred.toString());
            if (rule.exactTransferred != null) entry.m_128365_("transferredExact", rule.exactTransferred.toTag());
            if (rule.cellTarget != null) entry.m_128359_("cellTarget", rule.cellTarget.encode());
            result.add(entry);
        });
        return result;
    }

    public void load(CompoundTag tag) {
        // Everything is reset first, so missing keys in the tag leave an empty, untargeted
        // instance instead of old state.
        targetDimension = "";
        targetPosition = 0L;
        minedItemRules.clear();
        processedItemRules.clear();
        fluidRules.clear();
        var dimension = parseTargetDimension(tag.m_128461_("targetDimension"));
        // A target is restored only when both a valid dimension and a long position are present.
        if (dimension != null && tag.m_128425_("targetPosition", Tag.TAG_LONG)) {
            targetDimension = dimension.toString();
            targetPosition = tag.m_128454_("targetPosition");
        }
        if (tag.m_128425_("minedItemRules", Tag.TAG_LIST)) {
            loadRules(tag.m_128437_("minedItemRules", Tag.TAG_COMPOUND), Kind.MINED_ITEM);
        } else {
            // Without a minedItemRules list, mined rules come from the older rules key.
            loadRules(tag.m_128437_("rules", Tag.TAG_COMPOUND), Kind.MINED_ITEM);
        }
        loadRules(tag.m_128437_("processedItemRules", Tag.TAG_COMPOUND), Kind.PROCESSED_ITEM);
        loadRules(tag.m_128437_("fluidRules", Tag.TAG_COMPOUND), Kind.FLUID);
    }

    public void loadLegacyProcessedRules(CompoundTag tag) {
        // The tag is loaded into a temporary instance, and its mined rules are then merged into
        // this instance's processed table with their enabled flags kept.
        var legacy = new OreProcessingExportSettings();
        legacy.load(tag);
        mergeRules(legacy, Kind.MINED_ITEM, Kind.PROCESSED_ITEM);
    }

    public boolean mergeLegacyProcessorSettings(OreProcessingExportSettings legacy, boolean enable) {
        if (legacy == null) return false;
        // Returns true when the legacy settings cannot be folded in (conflicting target,
        // overlapping ids or too many rules), and false after a successful merge or for a null
        // argument.
        if (hasTargetConflict(legacy) || hasRuleConflict(legacy) || exceedsRuleCapacity(legacy)) return true;
        return !combineLegacyProcessorSettings(legacy, enable);
    }

    public boolean combineLegacyProcessorSettings(OreProcessingExportSettings legacy, boolean enable) {
        if (legacy == null || exceedsRuleCapacity(legacy)) return false;
        // A legacy target is taken only when this instance has none; an existing target always
        // wins.
        if (!hasTarget() && legacy.hasTarget()) {
            targetDimension = legacy.targetDimension;
            targetPosition = legacy.targetPosition;
        }
        // Legacy mined and processed rules both go into the processed table, which is why conflict
        // and capacity checks count them together.
        mergeRules(legacy, Kind.MINED_ITEM, Kind.PROCESSED_ITEM, enable);
        mergeRules(legacy, Kind.PROCESSED_ITEM, Kind.PROCESSED_ITEM, enable);
        mergeRules(legacy, Kind.FLUID, Kind.FLUID, enable);
        return true;
    }

    private boolean hasTargetConflict(OreProcessingExportSettings legacy) {
        return hasTarget() && legacy.hasTarget() && (!targetDimension.equals(legacy.targetDimension)
                || targetPosition != legacy.targetPosition);
    }

    private boolean hasRuleConflict(OreProcessingExportSettings legacy) {
        var sharedProcessedIds = new HashSet<ResourceLocation>();
        for (var kind : new Kind[] {Kind.MINED_ITEM, Kind.PROCESSED_ITEM}) {
            for (var id : legacy.rulesFor(kind).keySet()) {
                // An id found in both legacy tables is a conflict too, because both would land on
                // the same processed id; add returns false on the second sighting.
                if (processedItemRules.containsKey(id) || !sharedProcessedIds.add(id)) return true;
            }
        }
        for (var id : legacy.fluidRules.keySet()) {
            if (fluidRules.containsKey(id)) return true;
        }
        return false;
    }

    private boolean exceedsRuleCapacity(OreProcessingExportSettings legacy) {
        // Counts distinct ids after the merge, so ids already present in both instances are not
        // counted twice.
        var processed = new HashSet<ResourceLocation>(processedItemRules.keySet());
        processed.addAll(legacy.rulesFor(Kind.MINED_ITEM).keySet());
        processed.addAll(legacy.rulesFor(Kind.PROCESSED_ITEM).keySet());
        var fluids = new HashSet<ResourceLocation>(fluidRules.keySet());
        fluids.addAll(legacy.fluidRules.keySet());
        return processed.size() > MAX_RULES || fluids.size() > MAX_RULES;
    }

    public void mergeRules(OreProcessingExportSettings source, Kind from, Kind to) {
        mergeRules(source, from, to, true);
    }

    public void mergeRules(OreProcessingExportSettings source, Kind from, Kind to, boolean enable) {
        if (source == null) return;
        var destination = rulesFor(to);
        source.rulesFor(from).forEach((id, sourceRule) -> {
            // A source rule stays enabled only when it was enabled and enable is true.
            var sourceCopy = sourceRule.copy(sourceRule.enabled && enable);
            var current = destination.get(id);
            if (current == null) {
                destination.put(id, sourceCopy);
                return;
            }
            // The merged limit is the sum when both rules have one, but unlimited if either is;
            // for example limits 100 and 50 with 20 and 10 moved give limit 150 and 30 moved.
            var mergedLimit = current.limit == null || sourceCopy.limit == null ? null
                    : current.limit.add(sourceCopy.limit).min(MAX_COUNTER);
            var merged = current.transferred.add(sourceCopy.transferred).min(MAX_COUNTER);
            destination.put(id, new Rule(
                    current.enabled || sourceCopy.enabled,
                    mergedLimit,
                    mergedLimit == null ? "" : canonicalAmount(mergedLimit.toString(), mergedLimit),
                    merged,
                    current.exactTransferred == null && sourceCopy.exactTransferred == null ? null
                            : current.transferredAmount().add(sourceCopy.transferredAmount()),
                    current.cellTarget == null ? sourceCopy.cellTarget : current.cellTarget));
        });
    }

    private void loadRules(ListTag list, Kind kind) {
        var destination = rulesFor(kind);
        // At most the first 1024 list entries are read.
        for (int index = 0; index < Math.min(list.size(), MAX_RULES); index++) {
            var entry = list.m_128728_(index);
            var id = ResourceLocation.m_135820_(entry.m_128461_("id"));
            var transferred = entry.m_128461_("transferred");
            // Entries whose transferred text is empty, not all digits or longer than 16384 digits
            // are skipped.
            if (transferred.isEmpty() || transferred.length() > MAX_COUNTER_DIGITS || !transferred.matches("[0-9]+")) continue;
            var limit = normalizeStoredAmount(entry.m_128461_("limit"));
            if (limit == null) continue;
            // configure rejects null ids and bad amounts; when the same id appears twice, the
            // later entry replaces the earlier rule but inherits its counters before they are
            // overwritten below.
            if (configure(id, kind, entry.m_128471_("enabled"), limit)) {
                destination.get(id).transferred = new BigInteger(transferred);
                destination.get(id).cellTarget = AE2StorageCellTarget.decode(entry.m_128461_("cellTarget"));
                // A cellTarget key of the wrong tag type, or non-empty text that decodes to null,
                // drops the whole rule.
                if ((entry.m_128441_("cellTarget") && !entry.m_128425_("cellTarget", Tag.TAG_STRING))
                        || (!entry.m_128461_("cellTarget").isEmpty() && destination.get(id).cellTarget == null)) {
                    destination.remove(id);
                } else if (entry.m_128441_("transferredExact")) {
                    try {
                        destination.get(id).exactTransferred =
                                DysonStorageAmountCodec.readLayered(entry.m_128469_("transferredExact"));
                    } catch (IllegalArgumentException invalid) {
                        // An exact counter the codec refuses also drops the rule instead of
                        // keeping a partial one.
                        destination.remove(id);
                    }
                }
            }
        }
    }

    // Long plain digit strings are shortened to mantissa + "e" + trailing-zero count.
    static String normalizeStoredAmount(String text) {
        if (text == null || text.isEmpty()) return "";
        if (text.length() <= MAX_AMOUNT_DIGITS) return text;
        if (text.length() > MAX_COUNTER_DIGITS || !text.matches("[0-9]+")) return null;
        int significant = text.length();
        while (significant > 1 && text.charAt(significant - 1) == '0') significant--;
        var mantissa = text.substring(0, significant);
        // A long number with no trailing zeros cannot be shortened, so it is rejected.
        if (mantissa.length() >= text.length()) return null;
        var normalized = mantissa + "e" + (text.length() - significant);
        return normalized.length() <= MAX_AMOUNT_DIGITS ? normalized : null;
    }

    /**
     * The plain decimal form is preferred, so "1.5e3" is stored as "1500", but when it would
     * exceed 256 characters the caller's shorter text is kept.
     */
    private static String canonicalAmount(String text, BigInteger value) {
        if (text == null || text.isEmpty() || value == null) return "";
        var canonical = value.toString();
        return canonical.length() <= MAX_AMOUNT_DIGITS ? canonical : text;
    }

    private static boolean validAmount(String text) {
        // Empty text is valid and means unlimited; other text must fit 256 characters and parse to
        // a whole number.
        return text != null && text.length() <= MAX_AMOUNT_DIGITS && (text.isEmpty() || parseIntegerAmount(text) != null);
    }

    public static BigInteger parseIntegerAmount(String text) {
        if (text == null || text.isEmpty()) return BigInteger.ZERO;
        Matcher matcher = INTEGER_AMOUNT.matcher(text);
        if (!matcher.matches()) return null;
        var whole = matcher.group(1);
        var fraction = matcher.group(2) == null ? "" : matcher.group(2);
        BigInteger exponent;
        try {
            exponent = matcher.group(3) == null ? BigInteger.ZERO : new BigInteger(matcher.group(3));
        } catch (NumberFormatException tooLarge) {
            return null;
        }
        // The digits are treated as one string with the decimal point after scale digits; for
        // "1.5e3" that is "15" with scale 4.
        var digits = whole + fraction;
        var scale = BigInteger.valueOf(whole.length()).add(exponent);
        var length = BigInteger.valueOf(digits.length());
        // A scale of zero or less puts every digit after the point, so only all-zero input is
        // accepted, for example "0e-5" gives 0 and "5e-1" gives null.
        if (scale.signum() <= 0) return digits.matches("0+") ? BigInteger.ZERO : null;
        if (scale.compareTo(length) < 0) {
            int split = scale.intValueExact();
            // Digits past the point must all be zero: "1.20e1" gives 12, while "1.25e1" leaves "5"
            // and returns null.
            if (!digits.substring(split).matches("0+")) return null;
            digits = digits.substring(0, split);
        } else {
            // Padding is limited to 16384 digits, so huge exponents cannot build enormous strings.
            if (scale.compareTo(BigInteger.valueOf(MAX_COUNTER_DIGITS)) > 0) return null;
            // For "1.5e3" the string "15" is padded to "1500".
            digits += "0".repeat(scale.intValueExact() - digits.length());
        }
        // Leading zeros are stripped, but the lookahead keeps a final zero so "000" becomes "0".
        digits = digits.replaceFirst("^0+(?!$)", "");
        return new BigInteger(digits);
    }

    private Map<ResourceLocation, Rule> rulesFor(Kind kind) {
        return switch (kind) {
            case FLUID -> fluidRules;
            case PROCESSED_ITEM -> processedItemRules;
            // ITEM and MINED_ITEM share the mined-item map.
            case ITEM, MINED_ITEM -> minedItemRules;
        };
    }

    public enum Kind { ITEM, MINED_ITEM, PROCESSED_ITEM, FLUID }

    /**
     * A null limit means unlimited. The counter is the BigInteger transferred until
     * exactTransferred is set; after that, the exact value is what quoting, display and encoding
     * use.
     */
    public static final class Rule {
        private final boolean enabled;
        private final BigInteger limit;
        private final String limitText;
        private BigInteger transferred;
        private BigNumber exactTransferred;
        private AE2StorageCellTarget cellTarget;

        private Rule(boolean enabled, BigInteger limit, String limitText, BigInteger transferred) { this(enabled, limit, limitText, transferred, null, null); }
        private Rule(boolean enabled, BigInteger limit, String limitText, BigInteger transferred, BigNumber exactTransferred, AE2StorageCellTarget cellTarget) {
            this.enabled = enabled; this.limit = limit; this.limitText = limitText; this.transferred = transferred;
            // The exact counter is deep-copied, so a rule never shares its BigNumber with the
            // caller.
            this.exactTransferred = exactTransferred == null ? null : exactTransferred.deepCopy(); this.cellTarget = cellTarget;
        }
        public boolean enabled() { return enabled; }
        public String limitText() { return limitText; }
        public AE2StorageCellTarget cellTarget() { return cellTarget; }
        public String displayTransferred() { return NumberUtils.getCompactBigNumber(transferredAmount()); }
        private BigNumber transferredAmount() { return exactTransferred == null ? BigNumber.valueOf(transferred) : exactTransferred.deepCopy(); }
        /**
         * The calculation string's trailing " FE" suffix is removed so the encoded counter is a
         * bare number.
         */
        private String transferredText() { return exactTransferred == null ? transferred.toString() : exactTransferred.toCalculationString().replaceFirst(" FE$", ""); }
        private Rule copy(boolean enabledValue) { return new Rule(enabledValue, limit, limitText, transferred, exactTransferred, cellTarget); }
    }
}
