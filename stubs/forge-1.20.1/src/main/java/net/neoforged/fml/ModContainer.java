// Stand-in for NeoForge (1.21) names: only the members this mod calls.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;

/** One loaded mod and its mod bus. */
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }
}
