// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.container.sync.handlers;

import appeng.tile.inventory.IAEStackInventory;

/** Keeps an AE stack inventory in step on the client: marked dirty when changed, cleared when sent. */
public final class AEStackInventorySyncHandler {
    private boolean dirty;

    public AEStackInventorySyncHandler(IAEStackInventory inventory) {}

    public void markDirty() { dirty = true; }

    /** Called when the contents went out; returns whether they had to. */
    public boolean send() {
        boolean was = dirty;
        dirty = false;
        return was;
    }
}
