/*
 * Keeps a ledger of item balances with no upper count other than a byte-size cap. Keys match on
 * item, damage and NBT but not stack size, and insertion order is kept. Amounts come in through
 * canAdd and add and leave through debit, withdraw and take. save and load store each balance as
 * raw BigInteger bytes, and load passes every row through canAdd.
 */
package com.tortevio.dysoncubeprojectaddon.processing;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

final class LinkedProcessingProducts {
    /**
     * Limit on the byte length of a balance's BigInteger encoding. It applies both to a balance
     * after an addition and to stored bytes read by load.
     */
    private static final int MAX_BALANCE_BYTES = 45678;
    private final Map<Key, BigInteger> amounts = new LinkedHashMap<>();

    List<Key> keys() {
        return new ArrayList<>(amounts.keySet());
    }

    BigInteger amount(Key key) {
        return amounts.getOrDefault(key, BigInteger.ZERO);
    }

    /**
     * Rejects zero or negative amounts, and any addition whose resulting balance would need more
     * than MAX_BALANCE_BYTES bytes. add itself checks neither.
     */
    boolean canAdd(Key key, BigInteger added) {
        return added.signum() > 0
                && amount(key).add(added).toByteArray().length <= MAX_BALANCE_BYTES;
    }

    void add(Key key, BigInteger added) {
        amounts.merge(key, added, BigInteger::add);
    }

    /**
     * Throws without changing anything if the balance would go negative. A balance of exactly zero
     * removes the entry. Example: 10 debited by 10 removes it, and by 11 throws.
     */
    void debit(Key key, BigInteger amount) {
        BigInteger balance = amount(key).subtract(amount);
        if (balance.signum() < 0) {
            throw new IllegalArgumentException("not enough warehouse product");
        }
        if (balance.signum() == 0) {
            amounts.remove(key);
        } else {
            amounts.put(key, balance);
        }
    }

    /**
     * Commits the withdrawal and returns a copy of the key's stack sized to the amount taken. The
     * amount is at most the int maximum, so toIntExact always fits. It returns null when nothing
     * was available.
     */
    ItemStack take(Key key, int maximum) {
        long taken = withdraw(key, maximum, true);
        if (taken == 0) {
            return null;
        }
        ItemStack stack = key.stack.func_77946_l();
        stack.field_77994_a = Math.toIntExact(taken);
        return stack;
    }

    /**
     * With commit false this only reports how much could be taken. Example: a balance of 1000 with
     * maximum 64 gives 64 and leaves 936, while maximum 5000 gives 1000 and removes the entry.
     */
    long withdraw(Key key, long maximum, boolean commit) {
        if (maximum <= 0) {
            return 0;
        }
        BigInteger available = amount(key);
        if (available.signum() <= 0) {
            return 0;
        }
        BigInteger taken = available.min(BigInteger.valueOf(maximum));
        if (commit) {
            if (taken.equals(available)) {
                amounts.remove(key);
            } else {
                amounts.put(key, available.subtract(taken));
            }
        }
        return taken.longValueExact();
    }

    NBTTagList save() {
        NBTTagList list = new NBTTagList();
        amounts.forEach((key, amount) -> {
            NBTTagCompound row = new NBTTagCompound();
            row.func_74782_a("Item", key.stack.func_77955_b(new NBTTagCompound()));
            row.func_74773_a("Amount", amount.toByteArray());
            list.func_74742_a(row);
        });
        return list;
    }

    /**
     * Replaces all balances. Rows with an unreadable item, empty or oversized amount bytes, or a
     * non-positive amount are skipped, and repeated items are summed.
     */
    void load(NBTTagList list) {
        amounts.clear();
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound row = list.func_150305_b(i);
            ItemStack stack = ItemStack.func_77949_a(row.func_74775_l("Item"));
            byte[] count = row.func_74770_j("Amount");
            if (stack == null || count.length == 0 || count.length > MAX_BALANCE_BYTES) {
                continue;
            }
            Key key = new Key(stack);
            BigInteger amount = new BigInteger(count);
            if (canAdd(key, amount)) {
                add(key, amount);
            }
        }
    }

    static final class Key {
        final ItemStack stack;

        /**
         * The key holds its own copy with size 1, so the size of the caller's stack has no effect
         * on equality or on the stored template.
         */
        Key(ItemStack stack) {
            this.stack = stack.func_77946_l();
            this.stack.field_77994_a = 1;
        }

        boolean matches(ItemStack other) {
            return stack.func_77969_a(other) && ItemStack.func_77970_a(stack, other);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key && matches(((Key) other).stack);
        }

        @Override
        public int hashCode() {
            // The hash uses only the item and its damage. Keys that are equal share both, so they
            // hash alike even though NBT also takes part in equals.
            return 31 * stack.func_77973_b().hashCode() + stack.func_77960_j();
        }
    }
}
