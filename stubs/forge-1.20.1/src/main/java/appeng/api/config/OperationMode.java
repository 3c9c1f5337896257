// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.config;

/** What an IO port does with its cells: FILL moves network contents into them, EMPTY moves theirs out. */
public enum OperationMode {
    FILL,
    EMPTY
}
