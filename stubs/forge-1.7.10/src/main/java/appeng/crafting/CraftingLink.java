// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.crafting;

import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingLink;

import net.minecraft.nbt.NBTTagCompound;

/** A job's link, held by its CPU or its requester: id "CraftID", flags "canceled" and "done". */
public class CraftingLink implements ICraftingLink {
    private final String craftID;
    private boolean canceled;
    private boolean done;

    public CraftingLink(NBTTagCompound data, ICraftingCPU cpu) {
        this(data);
    }

    private CraftingLink(NBTTagCompound data) {
        this.craftID = data.func_74779_i("CraftID");
        if (craftID.isEmpty()) throw new IllegalArgumentException("Invalid crafting link data");
        this.canceled = data.func_74767_n("canceled");
        this.done = data.func_74767_n("done");
    }

    @Override public boolean isCanceled() { return canceled; }

    @Override public boolean isDone() { return done; }

    @Override public void cancel() {
        if (!done) canceled = true;
    }

    @Override public String getCraftingID() { return craftID; }
}
