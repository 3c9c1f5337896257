package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import com.tortevio.dysoncubeprojectaddon.TestWorld;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.StorageCells;
import appeng.core.definitions.AEItems;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The Dyson cells, AE2 machines and parts crafted through the recipes the host loads from the mod's data. */
class AE2RecipesTest {
    @Test
    void theFourCellsCraftAroundLevelTwentyGoldAndExactCellsKeepTheContents() {
        ItemStack gold = AE2Net.compressed("compressed_gold_block", 20);
        ItemStack bulk = ring(gold, AEItems.CELL_COMPONENT_256K.stack());
        assertSame("dyson_storage_cell", bulk);
        assertEquals(5, StorageCells.getCellInventory(bulk, null)
                .insert(AEItemKey.of(Items.IRON_INGOT), 5, Actionable.MODULATE, IActionSource.empty()));

        ItemStack exact = ring(gold, bulk);
        assertSame("dyson_exact_storage_cell", exact);
        assertEquals(BigInteger.valueOf(5), DysonCellTest.amount(exact, AEItemKey.of(Items.IRON_INGOT)));

        ItemStack fluid = ring(gold, AEItems.FLUID_STORAGE_CELL_256K.stack());
        assertSame("dyson_fluid_storage_cell", fluid);
        assertSame("dyson_exact_fluid_storage_cell", ring(gold, fluid));
    }

    @Test
    void cellRecipesRefuseOtherGoldLevelsAGapAndAConfiguredFluidCell() {
        ItemStack gold = AE2Net.compressed("compressed_gold_block", 20);
        ItemStack component = AEItems.CELL_COMPONENT_256K.stack();
        assertTrue(ring(AE2Net.compressed("compressed_gold_block", 19), component).m_41619_());
        assertTrue(TestWorld.craft(gold, gold, gold, gold, component, gold, gold, gold, null).m_41619_());
        // Only an empty, unconfigured fluid cell (no tag) becomes a Dyson fluid cell.
        ItemStack configured = AEItems.FLUID_STORAGE_CELL_256K.stack();
        configured.m_41784_().m_128359_("config", "minecraft:water");
        assertTrue(ring(gold, configured).m_41619_());
    }

    @Test
    void ae2MachinesAndPartsCraftFromTheirRecipes() {
        ItemStack gold = AE2Net.compressed("compressed_gold_block", 3);
        ItemStack eng = AEItems.ENGINEERING_PROCESSOR.stack();
        ItemStack calc = AEItems.CALCULATION_PROCESSOR.stack();
        ItemStack diamond = vanilla("diamond");
        ItemStack sail = AE2Net.stack("solar_sail");
        assertSame("dyson_io_port", shaped("GPGPIPGPG", 'G', gold, 'P', eng, 'I', AEItems.IO_PORT.stack()));
        assertSame("dyson_pattern_encoding_terminal", shaped("DCDSTSDCD", 'D', diamond, 'C', eng, 'S', sail,
                'T', AEItems.PATTERN_ENCODING_TERMINAL.stack()));
        assertSame("dyson_crafting_unit", shaped("GCGGUPGCG", 'G', gold, 'C', calc,
                'U', AEItems.CRAFTING_UNIT.stack(), 'P', eng));
        assertSame("dyson_parallel_unit", shaped("BCBBAPBCB", 'B', AE2Net.compressed("compressed_beam", 1),
                'C', calc, 'A', AEItems.CRAFTING_ACCELERATOR.stack(), 'P', eng));
        assertSame("dyson_ae_terminal", shaped("DCDITFDCD", 'D', diamond, 'C', calc,
                'I', AE2Net.stack("mining_item_output_port"), 'T', AEItems.TERMINAL.stack(),
                'F', AE2Net.stack("mining_fluid_output_port")));
        assertSame("dyson_pattern_provider", shaped("CDCSPSCDC", 'C', calc, 'D', diamond, 'S', sail,
                'P', AEItems.INTERFACE.stack()));
    }

    private static void assertSame(String name, ItemStack result) {
        assertEquals(AE2Net.stack(name).m_41720_(), result.m_41720_(), name);
    }

    private static ItemStack vanilla(String name) {
        return new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("minecraft", name)));
    }

    private static ItemStack ring(ItemStack ring, ItemStack centre) {
        return TestWorld.craft(ring, ring, ring, ring, centre, ring, ring, ring, ring);
    }

    /** The 3x3 grid spelled by nine characters, each mapped to its stack, crafted. */
    private static ItemStack shaped(String grid, Object... keys) {
        Map<Character, ItemStack> stacks = new HashMap<>();
        for (int i = 0; i < keys.length; i += 2) stacks.put((Character) keys[i], (ItemStack) keys[i + 1]);
        ItemStack[] nine = new ItemStack[9];
        for (int i = 0; i < 9; i++) nine[i] = stacks.get(grid.charAt(i));
        return TestWorld.craft(nine);
    }
}
