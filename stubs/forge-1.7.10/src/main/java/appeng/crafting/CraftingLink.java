// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.crafting;

import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingRequester;

import net.minecraft.nbt.NBTTagCompound;

/** A job's link, held by its CPU or its requester: id "CraftID", flags "canceled", "done", "standalone". */
public class CraftingLink implements ICraftingLink {
    private final String craftID;
    private final boolean standalone;
    private boolean canceled;
    private boolean done;

    public CraftingLink(NBTTagCompound data, ICraftingCPU cpu) {
        this(data);
    }

    public CraftingLink(NBTTagCompound data, ICraftingRequester requester) {
        this(data);
    }

    private CraftingLink(NBTTagCompound data) {
        this.craftID = data.func_74779_i("CraftID");
        if (craftID.isEmpty()) throw new IllegalArgumentException("Invalid crafting link data");
        this.standalone = data.func_74767_n("standalone");
        this.canceled = data.func_74767_n("canceled");
        this.done = data.func_74767_n("done");
    }

    @Override public boolean isCanceled() { return canceled; }

    @Override public boolean isDone() { return done; }

    @Override public void cancel() {
        if (!done) canceled = true;
    }

    /** The job delivered everything. */
    public void markDone() {
        if (!canceled) done = true;
    }

    @Override public boolean isStandalone() { return standalone; }

    @Override public void writeToNBT(NBTTagCompound tag) {
        tag.func_74778_a("CraftID", craftID);
        tag.func_74757_a("canceled", canceled);
        tag.func_74757_a("done", done);
        tag.func_74757_a("standalone", standalone);
    }

    @Override public String getCraftingID() { return craftID; }
}
