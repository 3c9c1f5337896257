// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.parts;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A block entity that holds parts on its sides (a cable bus). */
public interface IPartHost {
    /** The part on the side, or null. */
    Object getPart(Direction side);

    BlockEntity getBlockEntity();

    void markForSave();
}
