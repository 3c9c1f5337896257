// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.config;

import java.util.EnumSet;

/** A machine setting and the values it may take. */
public enum Settings {
    REDSTONE_CONTROLLED(EnumSet.allOf(RedstoneMode.class)),
    OPERATION_MODE(EnumSet.allOf(OperationMode.class)),
    FULLNESS_MODE(EnumSet.allOf(FullnessMode.class)),
    BLOCK(EnumSet.allOf(YesNo.class)),
    INTERFACE_TERMINAL(EnumSet.allOf(YesNo.class)),
    LOCK_CRAFTING_MODE(EnumSet.allOf(LockCraftingMode.class)),
    VIEW_MODE(EnumSet.allOf(ViewItems.class));

    private final EnumSet<? extends Enum<?>> values;

    Settings(EnumSet<? extends Enum<?>> values) {
        this.values = values;
    }

    public EnumSet<? extends Enum<?>> getPossibleValues() {
        return values;
    }
}
