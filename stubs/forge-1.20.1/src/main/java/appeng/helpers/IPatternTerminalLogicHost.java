// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.helpers;

import appeng.parts.encoding.PatternEncodingLogic;
import net.minecraft.world.level.Level;

/** What owns a pattern encoding logic. */
public interface IPatternTerminalLogicHost {
    PatternEncodingLogic getLogic();

    Level getLevel();

    void markForSave();
}
