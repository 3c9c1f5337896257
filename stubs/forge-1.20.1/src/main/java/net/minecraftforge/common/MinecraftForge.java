// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    /** The game-wide bus: world, server, tick, command and capability events. */
    public static final IEventBus EVENT_BUS = new EventBus();

    private MinecraftForge() {}
}
