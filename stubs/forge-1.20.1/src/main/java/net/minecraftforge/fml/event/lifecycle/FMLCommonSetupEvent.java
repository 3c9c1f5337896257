// Stand-in for Forge 1.20.1: only the members this mod calls.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.fml.ModContainer;

/** Posted on the mod bus after registries are filled, on both sides. */
public class FMLCommonSetupEvent extends ModLifecycleEvent {
    public FMLCommonSetupEvent(ModContainer container) {
        super(container);
    }
}
