/*
 * Energy is kept in one mutable BigNumber that receiveEnergy adds to and draw takes from, and it
 * is saved under the NBT key "Energy". Outside callers cannot pull energy out, because
 * extractEnergy returns zero and canExtract is false, so the package-private draw is the only
 * outlet.
 */
package com.tortevio.dysoncubeprojectaddon.mining;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;

import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;

/** Accepts Flux BigNumber energy and holds it until the hub draws it. */
public final class LaserEnergyInputPort extends TileEntity implements IBigNumberEnergyStorage {

    /**
     * Changed in place by add and extract; getEnergyStored hands out deepCopy rather than this
     * field.
     */
    private BigNumber energy = BigNumber.valueOf(0L);

    @Override
    public BigNumber receiveEnergy(BigNumber maximum, boolean simulate) {
        // Offers are taken whole or not at all, with no capacity limit. An offer is refused when
        // it is null or non-positive, when canReceive is false, or when the port already holds
        // energy and isWithinPrecision rejects the pair.
        if (maximum == null || maximum.signum() <= 0 || !canReceive()
                || !energy.isZero() && !BigNumber.isWithinPrecision(energy, maximum)) {
            return BigNumber.valueOf(0L);
        }
        if (!simulate) {
            energy.add(maximum);
            func_70296_d();
        }
        return maximum.deepCopy();
    }

    public BigNumber extractEnergy(BigNumber maximum, boolean simulate) {
        return BigNumber.valueOf(0L);
    }

    public BigNumber getEnergyStored() {
        return energy.deepCopy();
    }

    public boolean canExtract() {
        return false;
    }

    @Override
    public boolean canReceive() {
        // Receiving is allowed only while func_145837_r is false and either there is no world or
        // the world's field_72995_K flag is false.
        return !func_145837_r() && (field_145850_b == null || !field_145850_b.field_72995_K);
    }

    BigNumber draw(BigNumber limit, boolean simulate) {
        // In simulate mode extract runs on a copy, so the stored energy stays untouched while the
        // returned amount is still computed the same way.
        BigNumber target = simulate ? energy.deepCopy() : energy;
        BigNumber taken = target.extract(limit);
        if (!simulate && taken.signum() > 0) {
            func_70296_d();
        }
        return taken;
    }

    @Override
    public void func_145841_b(NBTTagCompound nbt) {
        super.func_145841_b(nbt);
        nbt.func_74782_a("Energy", energy.toTag());
    }

    @Override
    public void func_145839_a(NBTTagCompound nbt) {
        super.func_145839_a(nbt);
        energy = BigNumber.fromTag(nbt.func_74775_l("Energy"));
    }
}
