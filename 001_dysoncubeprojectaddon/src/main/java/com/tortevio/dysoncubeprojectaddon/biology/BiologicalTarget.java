/*
 * Immutable record of one entity target: its id, its egg damage value and a translation key built
 * from the id.
 */
package com.tortevio.dysoncubeprojectaddon.biology;

import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

public final class BiologicalTarget {
    private final String id;
    private final int eggDamage;
    private final String displayKey;

    BiologicalTarget(String id, int eggDamage) {
        this.id = id;
        this.eggDamage = eggDamage;
        // An id of "mod:pig" gives "entity.mod.pig.name".
        displayKey = "entity." + id.replace(':', '.') + ".name";
    }

    public String id() {
        return id;
    }

    public int eggDamage() {
        return eggDamage;
    }

    public String displayKey() {
        return displayKey;
    }

    /**
     * Builds a new single egg whose damage is eggDamage.
     */
    public ItemStack egg() {
        return new ItemStack(Items.field_151063_bx, 1, eggDamage);
    }
}
