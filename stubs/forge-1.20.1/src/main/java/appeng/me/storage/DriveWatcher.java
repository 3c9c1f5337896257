// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.me.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.api.storage.cells.StorageCell;

import net.minecraft.network.chat.Component;

/**
 * How a drive mounts a cell: every call goes to the cell, and a change made by a MODULATE call is reported to
 * the drive's callback (which saves the cell and updates its look).
 */
public class DriveWatcher implements MEStorage {
    private final StorageCell cell;
    private final Runnable onChange;

    public DriveWatcher(StorageCell cell, Runnable onChange) {
        this.cell = cell;
        this.onChange = onChange;
    }

    public StorageCell getCell() {
        return cell;
    }

    @Override
    public boolean isPreferredStorageFor(AEKey what, IActionSource source) {
        return cell.isPreferredStorageFor(what, source);
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        long inserted = cell.insert(what, amount, mode, source);
        if (inserted > 0 && mode == Actionable.MODULATE && onChange != null) onChange.run();
        return inserted;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        long extracted = cell.extract(what, amount, mode, source);
        if (extracted > 0 && mode == Actionable.MODULATE && onChange != null) onChange.run();
        return extracted;
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        cell.getAvailableStacks(out);
    }

    @Override
    public Component getDescription() {
        return cell.getDescription();
    }
}
