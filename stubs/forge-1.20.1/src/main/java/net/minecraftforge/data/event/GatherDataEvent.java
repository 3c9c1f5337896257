// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.data.event;

import net.minecraft.data.DataGenerator;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus in a data run: mods add their data providers to the generator, which then runs them. */
public class GatherDataEvent extends Event {
    private final DataGenerator generator;
    private final boolean server;
    private final boolean client;

    public GatherDataEvent(DataGenerator generator, boolean server, boolean client) {
        this.generator = generator;
        this.server = server;
        this.client = client;
    }

    public DataGenerator getGenerator() {
        return generator;
    }

    /** Whether the run makes server data (recipes, loot tables, tags). */
    public boolean includeServer() {
        return server;
    }

    /** Whether the run makes client assets (lang files, models). */
    public boolean includeClient() {
        return client;
    }
}
