// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.crafting.pattern;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.items.AEBaseItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An item that carries an encoded pattern in its tag. */
public abstract class EncodedPatternItem extends AEBaseItem {
    public EncodedPatternItem(Properties properties) {
        super(properties);
    }

    /** Null when the stack holds no valid pattern. */
    public IPatternDetails decode(ItemStack stack, Level level, boolean tryRecovery) {
        AEItemKey key = AEItemKey.of(stack);
        return key == null || level == null ? null : decode(key, level);
    }

    /** Null when the key holds no valid pattern. */
    public abstract IPatternDetails decode(AEItemKey what, Level level);
}
