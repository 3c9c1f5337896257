// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.crafting;

import java.util.UUID;

import appeng.api.config.Actionable;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.stacks.AEKey;
import net.minecraft.nbt.CompoundTag;

/**
 * Ties a running job to whoever asked for it. A standalone link has no requester: its outputs stay
 * with the CPU, which stores them in the network.
 */
public class CraftingLink implements ICraftingLink {
    private final UUID craftId;
    private final ICraftingCPU cpu;
    private final ICraftingRequester requester;
    private boolean canceled;
    private boolean done;

    public CraftingLink(UUID craftId, ICraftingCPU cpu, ICraftingRequester requester) {
        this.craftId = craftId;
        this.cpu = cpu;
        this.requester = requester;
    }

    public CraftingLink(CompoundTag tag, ICraftingCPU cpu) {
        this(tag.m_128403_("craftID") ? tag.m_128342_("craftID") : UUID.randomUUID(), cpu, null);
        this.canceled = tag.m_128471_("canceled");
        this.done = tag.m_128471_("done");
    }

    @Override
    public boolean isStandalone() {
        return requester == null;
    }

    /** Hands crafted output to the requester; returns what it took (0 for a standalone link). */
    public long insert(AEKey what, long amount, Actionable mode) {
        if (requester == null || canceled) return 0;
        return requester.insertCraftedItems(this, what, amount, mode);
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public void cancel() {
        if (done) return;
        canceled = true;
        if (requester != null) requester.jobStateChange(this);
    }

    public void markDone() {
        if (canceled) return;
        done = true;
        if (requester != null) requester.jobStateChange(this);
    }

    public void writeToNBT(CompoundTag tag) {
        tag.m_128362_("craftID", craftId);
        tag.m_128379_("canceled", canceled);
        tag.m_128379_("done", done);
        tag.m_128379_("standalone", requester == null);
    }
}
