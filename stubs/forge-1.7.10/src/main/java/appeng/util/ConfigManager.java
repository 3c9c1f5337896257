// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import appeng.api.config.Settings;
import appeng.api.util.IConfigManager;

import net.minecraft.nbt.NBTTagCompound;

/** A machine's settings, saved by setting name; a listener (if given) hears each change. */
public final class ConfigManager implements IConfigManager {
    private final Map<Settings, Enum<?>> settings = new LinkedHashMap<>();
    private final BiConsumer<Settings, Enum<?>> listener;

    public ConfigManager() {
        this(null);
    }

    public ConfigManager(BiConsumer<Settings, Enum<?>> listener) {
        this.listener = listener;
    }

    @Override public void registerSetting(Settings setting, Enum<?> defaultValue) {
        settings.put(setting, defaultValue);
    }

    /** The value, or null for a setting this machine does not have. */
    @Override public Enum<?> getSetting(Settings setting) {
        return settings.get(setting);
    }

    @Override public Enum<?> putSetting(Settings setting, Enum<?> newValue) {
        if (!settings.containsKey(setting)) throw new IllegalStateException("Setting " + setting + " is not registered");
        if (!setting.getPossibleValues().contains(newValue)) {
            throw new IllegalArgumentException(newValue + " is not a value of " + setting);
        }
        Enum<?> old = settings.put(setting, newValue);
        if (listener != null) listener.accept(setting, newValue);
        return old;
    }

    @Override public void writeToNBT(NBTTagCompound tag) {
        for (Map.Entry<Settings, Enum<?>> entry : settings.entrySet()) {
            tag.func_74778_a(entry.getKey().name(), entry.getValue().name());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public void readFromNBT(NBTTagCompound tag) {
        for (Map.Entry<Settings, Enum<?>> entry : settings.entrySet()) {
            if (!tag.func_150297_b(entry.getKey().name(), 8)) continue;
            try {
                entry.setValue(Enum.valueOf((Class) entry.getValue().getDeclaringClass(),
                        tag.func_74779_i(entry.getKey().name())));
            } catch (IllegalArgumentException unknown) {
                // an unknown saved value keeps the current one
            }
        }
    }
}
