// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.parts;

import net.minecraft.world.level.ItemLike;

/** An item that places a part of the given class on a cable bus. */
public interface IPartItem<P> extends ItemLike {
    /** A new part of this item. */
    P createPart();
}
