// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.forgespi.language.IModInfo;

/** One loaded mod: its id, version, mod event bus and configs. */
public class ModContainer {
    private final String modId;
    private final IModInfo modInfo;
    private final IEventBus eventBus = new EventBus();
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, String version) {
        this.modId = modId;
        this.modInfo = new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public Object getVersion() {
                return version;
            }
        };
    }

    public String getModId() {
        return modId;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    /** The mod bus: lifecycle, registry and config events for this mod. */
    public IEventBus getEventBus() {
        return eventBus;
    }

    public void addConfig(ModConfig config) {
        configs.add(config);
    }

    /** Hands an event to this mod's bus. */
    public void dispatchEvent(net.minecraftforge.eventbus.api.Event event) {
        eventBus.post(event);
    }
}
