// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.helpers;

import appeng.api.storage.ITerminalHost;

/** A terminal host whose menu encodes patterns. */
public interface IPatternTerminalMenuHost extends ITerminalHost, IPatternTerminalLogicHost {
}
