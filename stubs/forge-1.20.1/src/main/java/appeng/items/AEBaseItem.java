// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.items;

import net.minecraft.world.item.Item;

/** Base of AE2's items. */
public abstract class AEBaseItem extends Item {
    public AEBaseItem(Item.Properties properties) {
        super(properties);
    }
}
