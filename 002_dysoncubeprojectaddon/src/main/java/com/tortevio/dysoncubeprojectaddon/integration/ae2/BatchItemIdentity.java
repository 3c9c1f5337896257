package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Batch item identities; only untagged items and compressed items with their known tags qualify. */
public final class BatchItemIdentity {
    private static final String NAMESPACE = "dysoncubeproject_addon";
    private static final String PATH = "batch_item/";
    private static final String LEVEL = NAMESPACE + ":compression_level";
    private static final Set<String> COMPRESSION_TAGS = Set.of(
            LEVEL, NAMESPACE + ":solar_sail", NAMESPACE + ":beam");
    static final int MAX_TOKEN_LENGTH = 4096;
    /**
     * No leading zero, and 1 to 1024 digits.
     */
    private static final Pattern VALID_LEVEL = Pattern.compile("[1-9][0-9]{0,1023}");

    private BatchItemIdentity() {
    }

    public static boolean supported(AEItemKey key) {
        if (key == null) return false;
        ItemStack stack = key.getReadOnlyStack();
        // Damageable items and items with a crafting remainder are not batched.
        if (stack.m_41763_() || stack.hasCraftingRemainingItem()) return false;
        // Tagged items pass only as compressed items whose tags exactly match the expected set.
        return !key.hasTag() || isSupportedCompression(key);
    }

    /** An output a batch may make or store: an item key that {@link #supported} accepts. */
    public static boolean isSupportedOutput(AEKey key) {
        return key instanceof AEItemKey item && supported(item);
    }

    static boolean isSupportedCompression(AEItemKey key) {
        // Only this exact class qualifies, not a subclass, and only under that namespace.
        if (key.getItem().getClass() != CompressedItem.class
                || !key.getId().m_135827_().equals("dysoncubeproject")) {
            return false;
        }
        CompoundTag tag = key.getTag();
        if (tag == null || !tag.m_128425_(LEVEL, Tag.TAG_STRING)) return false;
        // Any key outside the three known names rejects the item, as does a known name with the
        // wrong type.
        for (String name : tag.m_128431_()) {
            if (!COMPRESSION_TAGS.contains(name)
                    || !tag.m_128425_(name, name.equals(LEVEL)
                            ? Tag.TAG_STRING : Tag.TAG_INT)) {
                return false;
            }
        }
        // The level must be a positive decimal number of bounded length.
        return VALID_LEVEL.matcher(tag.m_128461_(LEVEL)).matches();
    }

    public static boolean supportsCellKey(AEItemKey key) {
        // Same tag rule as supported, but without the damage and remainder checks.
        return !key.hasTag() || isSupportedCompression(key);
    }

    /** Returns a symbolic identity that is stable across processes and JVM map ordering. */
    public static ResourceLocation token(AEItemKey key) {
        if (!key.hasTag()) return key.getId();
        if (!isSupportedCompression(key)) throw new IllegalArgumentException("unsupported batch item tag");
        CompoundTag tag = key.toTag();
        // Lowercase hex keeps every byte a valid path character. Each byte costs two characters.
        String encoded = HexFormat.of().formatHex(
                canonical(tag).getBytes(StandardCharsets.UTF_8));
        ResourceLocation token = new ResourceLocation(
                NAMESPACE, PATH + encoded);
        // The 34-character prefix leaves 4062 hex characters, so the canonical tag may be at most
        // 2031 UTF-8 bytes.
        if (token.toString().length() > MAX_TOKEN_LENGTH) {
            throw new IllegalArgumentException("batch item tag too large");
        }
        return token;
    }

    /** Resolves a token from {@link #token}; plain item ids are looked up in the item registry. */
    public static AEItemKey resolve(ResourceLocation token) {
        // Oversized tokens are rejected before any hex or tag parsing.
        if (token == null || token.toString().length() > MAX_TOKEN_LENGTH) return null;
        if (token.m_135827_().equals(NAMESPACE) && token.m_135815_().startsWith(PATH)) {
            try {
                byte[] bytes = HexFormat.of().parseHex(token.m_135815_().substring(PATH.length()));
                AEItemKey key = AEItemKey.fromTag(
                        TagParser.m_129359_(new String(bytes, StandardCharsets.UTF_8)));
                // The canonical token must roundtrip before the key is returned.
                return key != null && isSupportedCompression(key)
                        && token(key).equals(token) ? key : null;
            } catch (Exception invalid) {
                // Odd-length hex, malformed tag text or an unknown item all resolve to null rather
                // than throwing.
                return null;
            }
        }
        // An id missing from the registry gives null.
        return BuiltInRegistries.f_257033_.m_6612_(token).map(AEItemKey::of).orElse(null);
    }

    private static String canonical(Tag tag) {
        if (tag instanceof CompoundTag compound) {
            // Sorted keys, with nested compounds recursed, make the text independent of map
            // iteration order.
            return compound.m_128431_().stream().sorted()
                    .map(name -> StringTag.m_129297_(name) + ":" + canonical(compound.m_128423_(name)))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        return tag.toString();
    }
}
