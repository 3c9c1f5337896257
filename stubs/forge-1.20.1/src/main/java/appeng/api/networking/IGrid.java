// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.networking;

import java.util.Set;

import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.storage.IStorageService;

/** Connected nodes and the services they share. */
public interface IGrid {
    Iterable<IGridNode> getNodes();

    /** The classes of the nodes' owners. */
    Set<Class<?>> getMachineClasses();

    /** The nodes whose owner is exactly of the given class. */
    Iterable<IGridNode> getMachineNodes(Class<?> machineClass);

    /** The owners of the given class whose nodes are active. */
    <T> Set<T> getActiveMachines(Class<T> machineClass);

    IStorageService getStorageService();

    IEnergyService getEnergyService();

    ICraftingService getCraftingService();

    boolean isEmpty();
}
