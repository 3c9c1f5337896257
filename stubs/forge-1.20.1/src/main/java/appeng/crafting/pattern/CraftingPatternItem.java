// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.crafting.pattern;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import net.minecraft.world.level.Level;

/** The encoded crafting pattern item; decodes to an AECraftingPattern. */
public class CraftingPatternItem extends EncodedPatternItem {
    public CraftingPatternItem(Properties properties) {
        super(properties);
    }

    @Override
    public IPatternDetails decode(AEItemKey what, Level level) {
        if (what == null || level == null || what.getItem() != this) return null;
        try {
            return new AECraftingPattern(what, level);
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            return null;
        }
    }
}
