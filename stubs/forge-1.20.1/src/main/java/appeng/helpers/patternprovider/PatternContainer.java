// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.helpers.patternprovider;

import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGrid;

/** Something whose patterns a pattern access terminal can show. */
public interface PatternContainer {
    IGrid getGrid();

    InternalInventory getTerminalPatternInventory();

    default boolean isVisibleInTerminal() {
        return true;
    }
}
