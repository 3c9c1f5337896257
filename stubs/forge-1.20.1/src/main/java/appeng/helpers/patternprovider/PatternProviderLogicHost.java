// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.helpers.patternprovider;

import java.util.EnumSet;

import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGrid;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

/** What owns a pattern provider logic: a block entity that pushes patterns to its neighbours. */
public interface PatternProviderLogicHost extends PatternContainer {
    PatternProviderLogic getLogic();

    BlockEntity getBlockEntity();

    void saveChanges();

    /** The sides patterns are pushed to. */
    EnumSet<Direction> getTargets();

    @Override
    default IGrid getGrid() {
        return getLogic().getGrid();
    }

    @Override
    default InternalInventory getTerminalPatternInventory() {
        return getLogic().getPatternInv();
    }
}
