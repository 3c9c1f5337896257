package com.tortevio.dysoncubeprojectaddon.biology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * Fixed loot models for the mobs the catch hub can target. Processing an egg never rolls loot: it
 * yields only the drop the player selected, amount items per egg. An entity without a model, or
 * whose model lists no drops, fails with a status key, so its eggs stay where they are.
 */
final class BiologicalLootMatrix {

    /**
     * Hub status keys; the GUI shows them under gui.dysoncubeproject_addon.biology.
     */
    private static final String MISSING = "fixed_matrix_missing";
    private static final String EMPTY = "fixed_matrix_empty";

    /**
     * Entity id to its drops. Replaced as a whole by reload and never changed in place; null until
     * first built.
     */
    private static volatile Map<String, List<Drop>> matrices;

    private BiologicalLootMatrix() {
    }

    /**
     * Never null. Each call hands out copies of the drops, so a caller that changes a stack cannot
     * change the model.
     */
    static Matrix forEntity(String entityId) {
        Map<String, List<Drop>> current = matrices;
        if (current == null) {
            reload();
            current = matrices;
        }
        List<Drop> model = entityId == null ? null : current.get(entityId);
        if (model == null) {
            return new Matrix(MISSING, Collections.<Drop>emptyList());
        }
        if (model.isEmpty()) {
            return new Matrix(EMPTY, Collections.<Drop>emptyList());
        }
        List<Drop> drops = new ArrayList<Drop>(model.size());
        for (Drop drop : model) {
            drops.add(new Drop(drop.stack, drop.amount));
        }
        return new Matrix("", drops);
    }

    /**
     * Rebuilds the built-in models, keyed by the catalog's "minecraft:" ids. Each lists the items
     * the mob drops in 1.7.10, one of each per egg. Mobs that drop no items (bat, ender dragon,
     * ocelot, silverfish, villager, wolf) keep an empty model.
     */
    static void reload() {
        Map<String, List<Drop>> next = new LinkedHashMap<String, List<Drop>>();
        put(next, "bat");
        put(next, "blaze", drop(Items.field_151072_bj));
        put(next, "cave_spider", drop(Items.field_151070_bp), drop(Items.field_151007_F));
        put(next, "chicken", drop(Items.field_151076_bf), drop(Items.field_151008_G));
        put(next, "cow", drop(Items.field_151082_bd), drop(Items.field_151116_aA));
        put(next, "creeper", drop(Items.field_151016_H));
        put(next, "ender_dragon");
        put(next, "enderman", drop(Items.field_151079_bi));
        put(next, "ghast", drop(Items.field_151073_bk), drop(Items.field_151016_H));
        put(next, "horse", drop(Items.field_151116_aA));
        // Poppy is red_flower with damage 0.
        put(next, "iron_golem", drop(Items.field_151042_j), drop(Blocks.field_150328_O, 0));
        put(next, "magma_cube", drop(Items.field_151064_bs));
        put(next, "mooshroom", drop(Items.field_151082_bd), drop(Items.field_151116_aA));
        put(next, "ocelot");
        put(next, "pig", drop(Items.field_151147_al));
        put(next, "sheep", wool());
        put(next, "silverfish");
        put(next, "skeleton", drop(Items.field_151032_g), drop(Items.field_151103_aS));
        put(next, "slime", drop(Items.field_151123_aH));
        put(next, "snow_golem", drop(Items.field_151126_ay));
        put(next, "spider", drop(Items.field_151070_bp), drop(Items.field_151007_F));
        // The ink sac is dye with damage 0.
        put(next, "squid", drop(Items.field_151100_aR, 0));
        put(next, "villager");
        put(next, "witch", drop(Items.field_151069_bo), drop(Items.field_151114_aO), drop(Items.field_151016_H),
                drop(Items.field_151137_ax), drop(Items.field_151070_bp), drop(Items.field_151055_y),
                drop(Items.field_151102_aT));
        put(next, "wither", drop(Items.field_151156_bN));
        put(next, "wolf");
        put(next, "zombie", drop(Items.field_151172_bF), drop(Items.field_151042_j), drop(Items.field_151174_bG),
                drop(Items.field_151078_bh));
        put(next, "zombified_piglin", drop(Items.field_151043_k), drop(Items.field_151074_bl),
                drop(Items.field_151078_bh));
        matrices = Collections.unmodifiableMap(next);
    }

    private static void put(Map<String, List<Drop>> target, String name, Drop... drops) {
        List<Drop> model = new ArrayList<Drop>();
        for (Drop drop : drops) {
            // Equal stacks would be the same output twice, so only the first is kept.
            if (drop.stack.func_77973_b() != null && selected(model, drop.stack) == null) {
                model.add(drop);
            }
        }
        target.put("minecraft:" + name, Collections.unmodifiableList(model));
    }

    /**
     * The sixteen wool colours, in damage order.
     */
    private static Drop[] wool() {
        Drop[] drops = new Drop[16];
        for (int color = 0; color < drops.length; color++) {
            drops[color] = drop(Blocks.field_150325_L, color);
        }
        return drops;
    }

    private static Drop drop(Item item) {
        return drop(item, 0);
    }

    private static Drop drop(Item item, int damage) {
        return new Drop(new ItemStack(item, 1, damage), 1);
    }

    private static Drop drop(Block block, int damage) {
        return new Drop(new ItemStack(block, 1, damage), 1);
    }

    private static Drop selected(List<Drop> drops, ItemStack stack) {
        for (Drop drop : drops) {
            if (BiologicalLootCache.sameItem(drop.stack, stack)) {
                return drop;
            }
        }
        return null;
    }

    /**
     * One entity's model. failure is "" when the model can be used, otherwise the status key
     * saying why not; a failed matrix holds no drops.
     */
    static final class Matrix {
        final String failure;
        final List<Drop> drops;

        private Matrix(String failure, List<Drop> drops) {
            this.failure = failure;
            this.drops = Collections.unmodifiableList(drops);
        }

        /**
         * The drop of this matrix equal to the stack (item, damage and tag), or null for null or
         * an item this entity does not drop. It returns the list's own Drop, so indexOf finds it.
         */
        Drop selected(ItemStack stack) {
            return BiologicalLootMatrix.selected(drops, stack);
        }
    }

    /**
     * One possible output: stack is a size-1 stack naming the item, amount the items per egg.
     */
    static final class Drop {
        final ItemStack stack;
        final int amount;

        private Drop(ItemStack stack, int amount) {
            ItemStack copy = stack.func_77946_l();
            copy.field_77994_a = 1;
            this.stack = copy;
            this.amount = amount;
        }
    }
}
