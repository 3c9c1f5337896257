// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking.crafting;

import appeng.api.storage.data.IAEStack;

/** A planned crafting job. */
public interface ICraftingJob {
    boolean isSimulation();

    long getByteTotal();

    IAEStack<?> getOutput();
}
