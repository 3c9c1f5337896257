// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEKey;

/** Moves keys into storages while paying AE power for them. */
public final class StorageHelper {
    private StorageHelper() {
    }

    public static long poweredInsert(IEnergyService energy, MEStorage inv, AEKey what, long amount, IActionSource src) {
        return poweredInsert(energy, inv, what, amount, src, Actionable.MODULATE);
    }

    /**
     * Inserts as much as both the storage takes and the stored power pays for. One AE unit pays for one
     * operation: one item, or one bucket (1000 mB) of fluid.
     */
    public static long poweredInsert(IEnergyService energy, MEStorage inv, AEKey what, long amount, IActionSource src,
            Actionable mode) {
        if (what == null || amount <= 0) return 0;
        long fits = inv.insert(what, amount, Actionable.SIMULATE, src);
        if (fits <= 0) return 0;
        double perUnit = 1.0 / unitsPerOperation(what);
        double affordable = energy.extractAEPower(fits * perUnit, Actionable.SIMULATE, PowerMultiplier.CONFIG);
        long payable = Math.min(fits, (long) Math.floor(affordable / perUnit + 1e-9));
        if (payable <= 0 || mode == Actionable.SIMULATE) return Math.max(0, payable);
        long inserted = inv.insert(what, payable, Actionable.MODULATE, src);
        if (inserted > 0) energy.extractAEPower(inserted * perUnit, Actionable.MODULATE, PowerMultiplier.CONFIG);
        return inserted;
    }

    public static long poweredExtraction(IEnergyService energy, MEStorage inv, AEKey what, long amount, IActionSource src) {
        return poweredExtraction(energy, inv, what, amount, src, Actionable.MODULATE);
    }

    /** Extracts as much as both the storage gives and the stored power pays for, at the same rate as inserts. */
    public static long poweredExtraction(IEnergyService energy, MEStorage inv, AEKey what, long amount, IActionSource src,
            Actionable mode) {
        if (what == null || amount <= 0) return 0;
        long available = inv.extract(what, amount, Actionable.SIMULATE, src);
        if (available <= 0) return 0;
        double perUnit = 1.0 / unitsPerOperation(what);
        double affordable = energy.extractAEPower(available * perUnit, Actionable.SIMULATE, PowerMultiplier.CONFIG);
        long payable = Math.min(available, (long) Math.floor(affordable / perUnit + 1e-9));
        if (payable <= 0 || mode == Actionable.SIMULATE) return Math.max(0, payable);
        long extracted = inv.extract(what, payable, Actionable.MODULATE, src);
        if (extracted > 0) energy.extractAEPower(extracted * perUnit, Actionable.MODULATE, PowerMultiplier.CONFIG);
        return extracted;
    }

    private static long unitsPerOperation(AEKey what) {
        return what instanceof AEFluidKey ? 1000 : 1;
    }
}
