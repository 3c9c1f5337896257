// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking.crafting;

public interface ICraftingCPU {
    boolean isBusy();

    long getAvailableStorage();

    int getCoProcessors();

    String getName();
}
