// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking.crafting;

/** Ties a running crafting job to its CPU and requester. */
public interface ICraftingLink {
    boolean isCanceled();

    boolean isDone();

    void cancel();

    String getCraftingID();
}
