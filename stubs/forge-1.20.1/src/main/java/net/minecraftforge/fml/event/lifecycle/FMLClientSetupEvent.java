// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.fml.ModContainer;

/** Posted on the mod bus after common setup, on the client only. */
public class FMLClientSetupEvent extends ModLifecycleEvent {
    public FMLClientSetupEvent(ModContainer container) {
        super(container);
    }
}
