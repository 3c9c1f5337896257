// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.storage;

/** Something a player opens an ME terminal menu on (a terminal part, say). */
public interface ITerminalHost {
}
