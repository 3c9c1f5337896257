// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.crafting.execution;

import net.minecraft.nbt.CompoundTag;

/** How long a crafting job has run and how many of its items are still to come. */
public class ElapsedTimeTracker {
    private long elapsedNanos;
    private long lastTick = System.nanoTime();
    private long startItemCount;
    private long remainingItemCount;

    public ElapsedTimeTracker() {
    }

    public ElapsedTimeTracker(CompoundTag tag) {
        elapsedNanos = tag.m_128454_("elapsedTime");
        startItemCount = tag.m_128454_("startItemCount");
        remainingItemCount = tag.m_128454_("remainingItemCount");
    }

    public CompoundTag writeToNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("elapsedTime", getElapsedTime());
        tag.m_128356_("startItemCount", startItemCount);
        tag.m_128356_("remainingItemCount", remainingItemCount);
        return tag;
    }

    private void updateTime() {
        long now = System.nanoTime();
        elapsedNanos += now - lastTick;
        lastTick = now;
    }

    public void addMaxItems(long amount) {
        updateTime();
        startItemCount += amount;
        remainingItemCount += amount;
    }

    public void decrementItems(long amount) {
        updateTime();
        remainingItemCount = Math.max(0, remainingItemCount - amount);
    }

    public long getElapsedTime() {
        updateTime();
        return elapsedNanos;
    }
}
