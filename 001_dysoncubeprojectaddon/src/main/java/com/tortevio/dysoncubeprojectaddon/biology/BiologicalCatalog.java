/*
 * Static lookup of the spawn-egg targets: a fixed list of egg metadata values paired with mob ids,
 * each wrapped in a BiologicalTarget and indexed both by metadata and by its id. Capture hubs use
 * fromEgg to pick a target from a held egg, find to restore one from a saved id, and targets to
 * cycle through them.
 */
package com.tortevio.dysoncubeprojectaddon.biology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

public final class BiologicalCatalog {

    private static final Map<Integer, BiologicalTarget> BY_EGG = new LinkedHashMap<Integer, BiologicalTarget>();
    private static final Map<String, BiologicalTarget> BY_ID = new LinkedHashMap<String, BiologicalTarget>();

    static {
        add(50, "creeper");
        add(51, "skeleton");
        add(52, "spider");
        add(54, "zombie");
        add(55, "slime");
        add(56, "ghast");
        add(57, "zombified_piglin");
        add(58, "enderman");
        add(59, "cave_spider");
        add(60, "silverfish");
        add(61, "blaze");
        add(62, "magma_cube");
        add(65, "bat");
        add(66, "witch");
        add(63, "ender_dragon");
        add(64, "wither");
        add(90, "pig");
        add(91, "sheep");
        add(92, "cow");
        add(93, "chicken");
        add(94, "squid");
        add(95, "wolf");
        add(96, "mooshroom");
        add(97, "snow_golem");
        add(98, "ocelot");
        add(99, "iron_golem");
        add(100, "horse");
        add(120, "villager");
    }

    private BiologicalCatalog() {
    }

    /**
     * A later add with the same metadata or id would replace the earlier entry in that map.
     */
    private static void add(int meta, String id) {
        BiologicalTarget target = new BiologicalTarget("minecraft:" + id, meta);
        BY_EGG.put(meta, target);
        BY_ID.put(target.id(), target);
    }

    public static BiologicalTarget fromEgg(ItemStack stack) {
        // A null stack, any other item, or an egg whose damage value is not in the table gives
        // null.
        return stack != null && stack.func_77973_b() == Items.field_151063_bx
                ? BY_EGG.get(Integer.valueOf(stack.func_77960_j())) : null;
    }

    public static BiologicalTarget find(String id) {
        return id == null ? null : BY_ID.get(id);
    }

    public static List<BiologicalTarget> targets() {
        List<BiologicalTarget> values = new ArrayList<BiologicalTarget>(BY_ID.values());
        // A new list is built and sorted on every call, so the cycling order follows the ids
        // rather than insertion order, and the caller gets a read-only view.
        Collections.sort(values, Comparator.comparing(BiologicalTarget::id));
        return Collections.unmodifiableList(values);
    }
}
