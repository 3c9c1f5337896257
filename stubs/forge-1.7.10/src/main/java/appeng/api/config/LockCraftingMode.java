// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.config;

public enum LockCraftingMode {
    NONE, LOCK_UNTIL_PULSE, LOCK_WHILE_HIGH, LOCK_WHILE_LOW, LOCK_UNTIL_RESULT
}
