// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.networking.crafting;

import net.minecraft.network.chat.Component;

/** A crafting CPU of a grid. */
public interface ICraftingCPU {
    boolean isBusy();

    Component getName();

    long getAvailableStorage();

    int getCoProcessors();
}
