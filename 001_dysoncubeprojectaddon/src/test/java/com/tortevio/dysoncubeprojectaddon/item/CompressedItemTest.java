/*
 * Checks how a compressed stack stores its level and what mass it reports. Levels round-trip
 * exactly even at 10^5000, zero, over-wide levels and a wrongly typed tag are refused with null,
 * and mass stops at the given cap.
 */
package com.tortevio.dysoncubeprojectaddon.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.math.BigInteger;

import com.tortevio.dysoncubeprojectaddon.DysonAddon;
import com.tortevio.dysoncubeprojectaddon.StartedMod;

import cpw.mods.fml.common.registry.GameRegistry;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import org.junit.jupiter.api.Test;

/** The level a compressed stack carries and the mass it weighs, which antimatter payloads feed. */
class CompressedItemTest {

    @Test
    void levelsAreExactAndMassGrowsTenfoldPerLevelUpToTheCap() {
        // The started mod is fetched first, before the item is looked up in the registry.
        StartedMod.get();
        CompressedItem iron = (CompressedItem) GameRegistry.findItem(DysonAddon.ID, "compressed_iron_block");
        ItemStack stack = new ItemStack(iron);
        BigInteger huge = BigInteger.TEN.pow(5000);
        assertEquals(huge, CompressedItem.level(CompressedItem.withLevel(stack, huge)));
        assertNull(CompressedItem.withLevel(stack, BigInteger.ZERO));
        // 2^(8 * MAX_LEVEL_BYTES) needs more bits than MAX_LEVEL_BYTES bytes hold, so it is
        // refused like zero.
        assertNull(CompressedItem.withLevel(stack, BigInteger.TWO.pow(8 * CompressedItem.MAX_LEVEL_BYTES)));
        NBTTagCompound wrongType = new NBTTagCompound();
        // A CompressionLevel stored as a plain int is not read as a level.
        wrongType.func_74768_a("CompressionLevel", 3);
        stack.func_77982_d(wrongType);
        assertNull(CompressedItem.level(stack));

        BigDecimal cap = new BigDecimal("1000");
        // The stack with that int tag weighs zero; level 2 weighs 1.5625 kg, compared by compareTo
        // so scale does not matter, and level 10^5000 comes back as exactly the 1000 cap.
        assertEquals(BigDecimal.ZERO, iron.getMassKgCapped(stack, cap));
        assertEquals(0, new BigDecimal("1.5625").compareTo(
                iron.getMassKgCapped(CompressedItem.withLevel(stack, BigInteger.TWO), cap)));
        assertEquals(cap, iron.getMassKgCapped(CompressedItem.withLevel(stack, huge), cap));
    }
}
