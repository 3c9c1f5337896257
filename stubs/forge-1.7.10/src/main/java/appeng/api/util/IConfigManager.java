// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.util;

import appeng.api.config.Settings;

import net.minecraft.nbt.NBTTagCompound;

/** A machine's settings: each registered setting holds one value. */
public interface IConfigManager {
    void registerSetting(Settings setting, Enum<?> defaultValue);

    Enum<?> getSetting(Settings setting);

    /** Sets the value and returns the previous one. */
    Enum<?> putSetting(Settings setting, Enum<?> newValue);

    void writeToNBT(NBTTagCompound tag);

    void readFromNBT(NBTTagCompound tag);
}
