/*
 * Drives DysonSphereEnergyAccount through Flux transfers into a scripted buffer, through plain
 * extract calls, and through generate, save and reload. The buffer can call back into the account
 * during a transfer, to show that the balance being sent can't be drawn a second time. Each step's
 * balance follows from the one before it.
 */
package com.tortevio.dysoncubeprojectaddon.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.buuz135.dysoncubeproject.Config;
import com.buuz135.dysoncubeproject.world.DysonSphereStructure;

import net.minecraft.nbt.NBTTagCompound;
import org.junit.jupiter.api.Test;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;

/** The sphere account's rules for Flux transfers, base-mod draws and saving. */
class DysonSphereEnergyFluxTest {

    /** A Flux buffer that takes at most {@code limit} units per call and may draw on the account meanwhile. */
    private static final class Buffer implements IBigNumberEnergyStorage {
        final BigNumber stored = BigNumber.valueOf(0L);
        final long limit;
        final DysonSphereEnergyAccount drawBack;
        /**
         * -1 marks that no draw-back has run; after one runs, it holds what extract returned.
         */
        int drawnBack = -1;

        Buffer(long limit, DysonSphereEnergyAccount drawBack) {
            this.limit = limit;
            this.drawBack = drawBack;
        }

        @Override public BigNumber receiveEnergy(BigNumber maximum, boolean simulate) {
            // Runs before the buffer takes anything, so it sees the account while sendToFlux is
            // still in progress.
            if (drawBack != null) drawnBack = drawBack.extract(1000);
            BigNumber taken = maximum.deepCopy().quote(BigNumber.valueOf(limit));
            if (!simulate) stored.add(taken);
            return taken;
        }
        @Override public BigNumber extractEnergy(BigNumber maximum, boolean simulate) { return BigNumber.valueOf(0L); }
        @Override public BigNumber getEnergyStored() { return stored; }
        @Override public boolean canReceive() { return true; }
        @Override public boolean canExtract() { return false; }
    }

    private static DysonSphereEnergyAccount account(long storedRf) {
        NBTTagCompound saved = new NBTTagCompound();
        // The balance is written under "storedRf" as BigInteger's two's-complement bytes, with 0
        // as the second constructor argument.
        saved.func_74773_a("storedRf", java.math.BigInteger.valueOf(storedRf).toByteArray());
        return new DysonSphereEnergyAccount(saved, 0);
    }

    @Test
    void fluxGetsWholeUnitsAndIsDebitedOnlyWhatItTook() {
        DysonSphereEnergyAccount account = account(10);
        Buffer one = new Buffer(1, null);
        // 10 RF at 4 RF per unit allows floor(10 / 4) = 2 units, but the buffer takes only 1, so
        // only 4 RF leave: 6 stored, 4 consumed.
        account.sendToFlux(one, 4);
        assertEquals(BigNumber.valueOf(1L), one.stored);
        assertEquals(6, account.storedPower());
        assertEquals(4, account.consumedPower());

        // A destination that draws on the account during the transfer gets nothing.
        Buffer greedy = new Buffer(100, account);
        account.sendToFlux(greedy, 4);
        // The callback's extract(1000) returns 0, while the buffer still receives floor(6 / 4) = 1
        // unit for 4 RF, leaving 2.
        assertEquals(0, greedy.drawnBack);
        assertEquals(BigNumber.valueOf(1L), greedy.stored);
        assertEquals(2, account.storedPower());

        // With a factor of 0, the 2 RF stay stored.
        account.sendToFlux(new Buffer(100, null), 0);
        assertEquals(2, account.storedPower());
    }

    @Test
    void drawsSpendFiniteThenExactBalanceAndSurviveSaving() {
        NBTTagCompound saved = new NBTTagCompound();
        saved.func_74782_a("storedExact", BigNumber.valueOf(50L).toTag());
        DysonSphereEnergyAccount account = new DysonSphereEnergyAccount(saved, 30);
        assertEquals(80, account.storedPower());
        // The 80 is 30 from the constructor plus the exact 50. The first draw takes the 30 and 40
        // of the exact balance, the second takes the last 10, and the third finds nothing.
        assertEquals(70, account.extract(70));
        assertEquals(10, account.extract(70));
        assertEquals(0, account.extract(70));

        DysonSphereStructure sphere = new DysonSphereStructure();
        sphere.setStructureProjection(1, 8);
        // Without star state the sphere generates panels x powerPerSail, and the consumed total restarts.
        assertTrue(account.generate(sphere));
        // Reloading from save() must give back the generated 8 × powerPerSail, with consumption
        // back at 0.
        DysonSphereEnergyAccount reloaded = new DysonSphereEnergyAccount(account.save(), 999);
        assertEquals(8 * Config.powerPerSail, reloaded.storedPower());
        assertEquals(0, reloaded.consumedPower());
    }
}
