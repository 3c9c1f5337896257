// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.items.misc;

import java.util.List;

import appeng.api.implementations.ICraftingPatternItem;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.storage.data.IAEItemStack;
import appeng.helpers.PatternHelper;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/** AE2's encoded pattern item; its stacks decode through PatternHelper. */
public class ItemEncodedPattern extends Item implements ICraftingPatternItem {
    /** The decoded pattern, or null when the stack holds none that decodes. */
    @Override public ICraftingPatternDetails getPatternForItem(ItemStack is, World w) {
        try {
            return new PatternHelper(is, w);
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            return null;
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override public void func_77624_a(ItemStack stack, EntityPlayer player, List lines, boolean advanced) {
        addCheckedInformation(stack, player, lines, advanced);
    }

    /** "Creates: n name" per output and "With: n name" per input; "Invalid Pattern" when it does not decode. */
    public void addCheckedInformation(ItemStack stack, EntityPlayer player, List<String> lines, boolean displayMoreInfo) {
        ICraftingPatternDetails details = getPatternForItem(stack, player == null ? null : player.field_70170_p);
        if (details == null) {
            lines.add("Invalid Pattern");
            return;
        }
        for (IAEItemStack out : details.getCondensedOutputs()) {
            lines.add("Creates: " + out.getStackSize() + " " + out.getItemStack().func_82833_r());
        }
        for (IAEItemStack in : details.getCondensedInputs()) {
            lines.add("With: " + in.getStackSize() + " " + in.getItemStack().func_82833_r());
        }
    }
}
