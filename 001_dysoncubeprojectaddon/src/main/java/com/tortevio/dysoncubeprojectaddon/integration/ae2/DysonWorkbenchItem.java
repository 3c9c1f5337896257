/*
 * Converts an AE2 item stack into a three-field string joined by '|' and back again. token refuses
 * stacks that DysonWorkbenchPatterns.key rejects. resolve rebuilds a stack from the fields, keys
 * it again, and accepts it only when token reproduces the input exactly, so each key has one
 * accepted string. Both directions enforce the same length limit.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import appeng.api.storage.data.IAEItemStack;

import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;

import java.math.BigInteger;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/** String identity of a batch item, resolvable back to its AE2 key. */
final class DysonWorkbenchItem {
    // Registry name, metadata, and hexadecimal compression level.
    private static final int MAX_TOKEN_LENGTH = 12 * 1024;

    private DysonWorkbenchItem() {
    }

    /**
     * Example: registry "mod:x", metadata 3 and level 255 give "mod:x|3|ff". An item that is not
     * compressed, or is untagged, gives "mod:x|3|" with an empty last field.
     */
    static String token(final IAEItemStack stack) {
        final ItemStack item = stack.getItemStack();
        if (DysonWorkbenchPatterns.key(item) == null) {
            throw new IllegalArgumentException("unsupported batch item");
        }
        final String registry = Item.field_150901_e.func_148750_c(item.func_77973_b());
        // A '|' inside the registry string would shift the fields that resolve splits, so such
        // names are refused.
        if (registry == null || registry.indexOf('|') >= 0) {
            throw new IllegalArgumentException("unregistered batch item");
        }
        final String level = item.func_77973_b() instanceof CompressedItem
                && item.func_77942_o()
                ? CompressedItem.level(item).toString(16) : "";
        final String token = registry + '|' + item.func_77960_j() + '|' + level;
        // The length is checked after the token is built because the hexadecimal level has no
        // fixed size.
        if (token.length() > MAX_TOKEN_LENGTH) {
            throw new IllegalArgumentException("batch item exceeds identity limit");
        }
        return token;
    }

    /**
     * Returns null instead of throwing for any malformed, unknown or non-canonical token.
     */
    static IAEItemStack resolve(final String token) {
        if (token == null || token.length() > MAX_TOKEN_LENGTH) {
            return null;
        }
        // The limit of -1 keeps the trailing empty field, so "mod:x|3|" splits into three parts
        // instead of two.
        final String[] parts = token.split("\\|", -1);
        if (parts.length != 3) {
            return null;
        }
        final Item item = (Item) Item.field_150901_e.func_82594_a(parts[0]);
        // The name must map back to the same string, so a name that resolves under a different
        // registry string is rejected.
        if (item == null || !parts[0].equals(Item.field_150901_e.func_148750_c(item))) {
            return null;
        }
        try {
            // NumberFormatException from parseInt or the hexadecimal BigInteger is an
            // IllegalArgumentException, so it falls into the catch below.
            ItemStack stack = new ItemStack(item, 1, Integer.parseInt(parts[1]));
            if (!parts[2].isEmpty()) {
                if (!(item instanceof CompressedItem)) {
                    return null;
                }
                stack = CompressedItem.withLevel(stack, new BigInteger(parts[2], 16));
            }
            final IAEItemStack key = DysonWorkbenchPatterns.key(stack);
            // The round trip rejects spellings that are not canonical. For example, "mod:x|03|"
            // parses as metadata 3 but encodes as "mod:x|3|", and "FF" encodes as lowercase "ff".
            return key != null && token.equals(token(key)) ? key : null;
        } catch (final IllegalArgumentException invalid) {
            return null;
        }
    }
}
