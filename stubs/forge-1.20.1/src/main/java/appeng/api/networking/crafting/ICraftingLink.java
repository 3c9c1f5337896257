// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.networking.crafting;

/** Ties a running job to whoever asked for it. */
public interface ICraftingLink {
    boolean isCanceled();

    boolean isDone();

    void cancel();

    boolean isStandalone();
}
