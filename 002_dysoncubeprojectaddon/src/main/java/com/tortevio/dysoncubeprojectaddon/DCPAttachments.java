/*
 * Stores this addon's values on item stacks under namespaced keys and reads them back with
 * defaults. Each AttachmentKey pairs a key name with a default value and an optional fallback
 * function: get turns to them when the key is absent, and set writes a typed value. The same class
 * shrinks Dyson AE cell contents for network sync. requiresCellNetworkSummary measures the
 * serialized size against a byte budget, networkCellContents replaces oversized contents with a
 * small flagged summary, and cellShareTag applies that to a whole tag. blocksCreativeCellUpdate
 * refuses updates that would carry such a summary onto a stack, or that would replace oversized
 * stored contents.
 */
package com.tortevio.dysoncubeprojectaddon;

import java.math.BigInteger;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.mob.dysoncubeproject.item.custom.DysonComponentItem;

public final class DCPAttachments {
    private static final String ROOT = "dysoncubeproject_addon";
    private static final String SOLAR_SAIL_KEY = ROOT + ":solar_sail";
    private static final String BEAM_KEY = ROOT + ":beam";
    private static final String COMPRESSION_LEVEL_KEY = ROOT + ":compression_level";
    private static final String AE2_COMPRESSION_TARGET_KEY = ROOT + ":ae2_compression_target";
    private static final String DYSON_AE_CELL_CONTENTS_KEY = ROOT + ":dyson_ae_cell_contents";
    /**
     * Serialized size budget, 32768 bytes, for cell contents sent as they are; anything larger is
     * summarized.
     */
    private static final int MAX_CELL_NETWORK_BYTES = 32 * 1024;
    /**
     * Upper length for totalDisplay in a summary; longer strings are replaced with "?".
     */
    private static final int MAX_CELL_SUMMARY_DISPLAY_CHARS = 256;

    /**
     * The default 0 is never returned, because get prefers the non-null fallback; an absent key
     * reads the count from a DysonComponentItem, or 0 for any other item.
     */
    public static final AttachmentKey<Integer> SOLAR_SAIL =
            new AttachmentKey<>(SOLAR_SAIL_KEY, 0, DCPAttachments::officialSolarSails);
    public static final AttachmentKey<Integer> BEAM =
            new AttachmentKey<>(BEAM_KEY, 0, DCPAttachments::officialBeams);
    /**
     * Levels are stored as decimal strings. The fallback yields 1 for a missing, non-string,
     * unparsable, zero or negative value, so "-3" reads as 1 and "12" reads as 12.
     */
    public static final AttachmentKey<BigInteger> COMPRESSION_LEVEL =
            new AttachmentKey<>(COMPRESSION_LEVEL_KEY, BigInteger.ONE, stack -> {
                var tag = stack.m_41783_();
                if (tag == null || !tag.m_128425_(COMPRESSION_LEVEL_KEY, Tag.TAG_STRING)) return BigInteger.ONE;
                try {
                    var level = new BigInteger(tag.m_128461_(COMPRESSION_LEVEL_KEY));
                    return level.signum() < 1 ? BigInteger.ONE : level;
                } catch (NumberFormatException ignored) {
                    return BigInteger.ONE;
                }
            });
    /**
     * With a null default, get always goes through this fallback, even when the key is present. An
     * absent or non-compound entry reads as ItemStack.f_41583_.
     */
    public static final AttachmentKey<ItemStack> AE2_COMPRESSION_TARGET =
            new AttachmentKey<>(AE2_COMPRESSION_TARGET_KEY, null, stack -> {
                var tag = stack.m_41783_();
                return tag == null || !tag.m_128425_(AE2_COMPRESSION_TARGET_KEY, Tag.TAG_COMPOUND) ? ItemStack.f_41583_
                        : ItemStack.m_41712_(tag.m_128469_(AE2_COMPRESSION_TARGET_KEY));
            });
    public static final AttachmentKey<CompoundTag> DYSON_AE_CELL_CONTENTS =
            new AttachmentKey<>(DYSON_AE_CELL_CONTENTS_KEY, new CompoundTag(), stack -> {
                var tag = stack.m_41783_();
                return tag == null || !tag.m_128425_(DYSON_AE_CELL_CONTENTS_KEY, Tag.TAG_COMPOUND)
                        ? new CompoundTag()
                        : tag.m_128469_(DYSON_AE_CELL_CONTENTS_KEY).m_6426_();
            });

    private DCPAttachments() {
    }

    private static int officialSolarSails(ItemStack stack) {
        return stack.m_41720_() instanceof DysonComponentItem component ? component.getSolarSail() : 0;
    }

    private static int officialBeams(ItemStack stack) {
        return stack.m_41720_() instanceof DysonComponentItem component ? component.getBeam() : 0;
    }

    public static CompoundTag networkCellContents(CompoundTag contents) {
        // Contents within budget that are not already a summary are passed through whole;
        // summaries and oversized contents are rebuilt as a summary.
        if (!requiresCellNetworkSummary(contents)) return contents.m_6426_();
        var summary = new CompoundTag();
        // A stored int typeCount wins; otherwise the size of the "entries" compound list is used,
        // so 500 entries with no typeCount give 500.
        int typeCount = contents.m_128441_("typeCount")
                ? contents.m_128451_("typeCount")
                : contents.m_128437_("entries", Tag.TAG_COMPOUND).size();
        var totalDisplay = contents.m_128461_("totalDisplay");
        // An empty display becomes "0" when there are no types and "?" otherwise.
        if (totalDisplay.isEmpty()) totalDisplay = typeCount == 0 ? "0" : "?";
        // A client must never trust an oversized amount string after dropping the detailed table.
        if (totalDisplay.length() > MAX_CELL_SUMMARY_DISPLAY_CHARS) totalDisplay = "?";
        summary.m_128405_("typeCount", typeCount);
        summary.m_128359_("totalDisplay", totalDisplay);
        summary.m_128379_("networkSummary", true);
        return summary;
    }

    /**
     * Returns the same tag object when it is null or has no cell-contents compound. Otherwise
     * every key is copied into a new tag, with only the cell contents swapped for their network
     * form.
     */
    public static CompoundTag cellShareTag(CompoundTag tag) {
        if (tag == null || !tag.m_128425_(DYSON_AE_CELL_CONTENTS_KEY, Tag.TAG_COMPOUND)) return tag;
        var shared = new CompoundTag();
        for (var key : tag.m_128431_()) {
            if (key.equals(DYSON_AE_CELL_CONTENTS_KEY)) {
                shared.m_128365_(key, networkCellContents(tag.m_128469_(key)));
            } else {
                shared.m_128365_(key, tag.m_128423_(key).m_6426_());
            }
        }
        return shared;
    }

    public static boolean blocksCreativeCellUpdate(ItemStack current, ItemStack incoming) {
        var receivedTag = incoming.m_41783_();
        // A stack arriving with a summary flag is rejected so the dropped detail table cannot
        // overwrite real contents.
        if (receivedTag != null && receivedTag.m_128469_(DYSON_AE_CELL_CONTENTS_KEY).m_128471_("networkSummary")) return true;
        var existingTag = current.m_41783_();
        // Also blocks when the current contents are large enough that any synced version of them
        // would have been a summary.
        return existingTag != null
                && existingTag.m_128425_(DYSON_AE_CELL_CONTENTS_KEY, Tag.TAG_COMPOUND)
                && requiresCellNetworkSummary(existingTag.m_128469_(DYSON_AE_CELL_CONTENTS_KEY));
    }

    static boolean requiresCellNetworkSummary(CompoundTag contents) {
        // Flagged summaries answer true without serializing.
        if (contents.m_128471_("networkSummary")) return true;
        // Serialize into a byte-counting sink that fails once the budget is exceeded.
        try {
            NbtIo.m_128950_(contents, new java.io.DataOutputStream(new java.io.OutputStream() {
                // Counts down from the budget; each write reserves its byte length before anything
                // is subtracted.
                private int remaining = MAX_CELL_NETWORK_BYTES;

                @Override
                public void write(int value) throws java.io.IOException {
                    reserve(1);
                }

                @Override
                public void write(byte[] values, int offset, int length) throws java.io.IOException {
                    reserve(length);
                }

                private void reserve(int length) throws java.io.IOException {
                    // The check runs before the subtraction, so remaining never goes negative. A
                    // write exactly equal to remaining is allowed, so exactly 32768 bytes still
                    // passes.
                    if (length > remaining) throw new java.io.IOException("Dyson cell exceeds its share-tag budget");
                    remaining -= length;
                }
            }));
            return false;
        } catch (java.io.IOException exception) {
            // The budget failure surfaces from NbtIo as an IOException and is read as "needs a
            // summary"; other IOExceptions are read the same way.
            return true;
        }
    }

    /**
     * The name must be non-null; the default and fallback may each be null.
     */
    public static final class AttachmentKey<T> {
        private final String name;
        private final T defaultValue;
        private final Function<ItemStack, T> fallback;

        private AttachmentKey(String name, T defaultValue, Function<ItemStack, T> fallback) {
            this.name = Objects.requireNonNull(name);
            this.defaultValue = defaultValue;
            this.fallback = fallback;
        }

        @SuppressWarnings("unchecked")
        public T get(ItemStack stack) {
            var tag = stack.m_41783_();
            // Absent key: the fallback if there is one, else the default.
            if (tag == null || !tag.m_128441_(name)) return fallback == null ? defaultValue : fallback.apply(stack);
            if (defaultValue == null && fallback != null) return fallback.apply(stack);
            // The runtime class of the default picks the decoding, so a key whose default is
            // Integer reads an int tag.
            if (defaultValue instanceof Integer) return (T) Integer.valueOf(tag.m_128451_(name));
            if (defaultValue instanceof BigInteger) {
                try {
                    // An unparsable string falls back to defaultValue here; zero and negative
                    // stored levels read as 1.
                    var level = new BigInteger(tag.m_128461_(name));
                    return (T) (level.signum() < 1 ? BigInteger.ONE : level);
                } catch (NumberFormatException ignored) {
                    return defaultValue;
                }
            }
            if (defaultValue instanceof ItemStack) return (T) ItemStack.m_41712_(tag.m_128469_(name));
            if (defaultValue instanceof CompoundTag) return (T) tag.m_128469_(name).m_6426_();
            // A default of any other type is returned unchanged, even when a value is stored.
            return defaultValue;
        }

        /**
         * Dispatches on the value's runtime class; a null value matches no branch and throws
         * IllegalArgumentException.
         */
        public void set(ItemStack stack, T value) {
            var tag = stack.m_41784_();
            if (value instanceof Integer intValue) {
                tag.m_128405_(name, intValue);
            } else if (value instanceof BigInteger levelValue) {
                // Rejecting levels below 1 means every level written here parses back unchanged.
                if (levelValue.signum() < 1) throw new IllegalArgumentException("Compression level must be at least 1");
                tag.m_128359_(name, levelValue.toString());
            } else if (value instanceof ItemStack itemStack) {
                // An ItemStack is saved as a compound, which is the form the ItemStack branch of
                // get decodes.
                tag.m_128365_(name, itemStack.m_41739_(new CompoundTag()));
            } else if (value instanceof CompoundTag compound) {
                tag.m_128365_(name, compound.m_6426_());
            } else {
                throw new IllegalArgumentException("Unsupported attachment value: " + value);
            }
        }
    }
}
