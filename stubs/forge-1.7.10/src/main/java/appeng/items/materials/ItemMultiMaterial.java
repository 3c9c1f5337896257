// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.items.materials;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/** AE2's crafting materials, one item told apart by damage (see {@link MaterialType}). */
public class ItemMultiMaterial extends Item {
    /** The materials this mod's recipes name, by damage value. */
    public enum MaterialType {
        CALC_PROCESSOR(23), ENG_PROCESSOR(24), CELL_256K_PART(38), BLANK_PATTERN(52);

        public final int damage;

        MaterialType(int damage) {
            this.damage = damage;
        }
    }

    public ItemMultiMaterial() {
        func_77627_a(true);
        func_77655_b("appliedenergistics2.ItemMultiMaterial");
    }

    @Override public String func_77667_c(ItemStack stack) {
        for (MaterialType type : MaterialType.values()) {
            if (type.damage == stack.func_77960_j()) return func_77658_a() + "." + type.name();
        }
        return func_77658_a();
    }
}
