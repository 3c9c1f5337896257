/*
 * Checks that a hub draw on an exact balance reports the requested amount but debits that amount
 * times the factor.
 */
package com.tortevio.dysoncubeprojectaddon.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.nbt.NBTTagCompound;
import org.junit.jupiter.api.Test;
import sonar.fluxnetworks.api.energy.BigNumber;

/** A sphere's RF account as the hubs draw on it. */
class DysonSphereEnergyAccountTest {

    @Test
    void hubExtractionFromTheExactBalanceReportsWhatItDebits() {
        NBTTagCompound saved = new NBTTagCompound();
        saved.func_74782_a("storedExact", BigNumber.valueOf(1000L).toTag());
        DysonSphereEnergyAccount account = new DysonSphereEnergyAccount(saved, 0);

        // Asked for 10 at factor 4, the account reports 10 and debits 40 RF, so 1000 − 40 leaves
        // 960 stored and 40 consumed.
        assertEquals(BigNumber.valueOf(10L), account.extractForHub(BigNumber.valueOf(10L), 4, false));
        assertEquals(BigNumber.valueOf(960L), account.totalStored());
        assertEquals(BigNumber.valueOf(40L), account.totalConsumed());
    }
}
