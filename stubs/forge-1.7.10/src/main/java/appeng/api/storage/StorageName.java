// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.storage;

/** Names of a machine's AE stack inventories. */
public enum StorageName {
    NONE, CRAFTING_INPUT, CRAFTING_OUTPUT
}
