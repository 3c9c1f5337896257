// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.util;

import appeng.api.config.Setting;

/** The settings of a machine. */
public interface IConfigManager {
    <T extends Enum<T>> T getSetting(Setting<T> setting);

    <T extends Enum<T>> void putSetting(Setting<T> setting, T value);
}
