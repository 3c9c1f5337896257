/*
 * Crafts each AE2-related machine, part and pattern of the mod through the registered recipes. AE2
 * ingredients come from the AE2 API's item definitions, and the mod's own ingredients are
 * compressed items at fixed levels. The shaped helper turns a nine-character layout and key pairs
 * into a 3x3 grid. AE2Net.craft returns the result of the first matching registered recipe, and
 * assertCrafts compares only the item of that result, not its count or NBT. The compression
 * pattern is given as a fixed grid with the blank pattern top-left and a compressed sail in the
 * centre.
 */
package com.tortevio.dysoncubeprojectaddon.integration.ae2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import com.buuz135.dysoncubeproject.DysonCubeProject;

import appeng.api.AEApi;
import appeng.api.definitions.IItemDefinition;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The AE2 machines, parts and patterns of the mod, each crafted through the registered recipes. */
class AE2RecipesTest {

    @Test
    void eachAe2RecipeCraftsItsMachineOrPart() {
        // Gold is used as a compressed gold block at level 20, and the compressed sail in the
        // pattern recipe is at level 4.
        ItemStack gold = AE2Net.compressed("compressed_gold_block", 20);
        ItemStack eng = ae(AEApi.instance().definitions().materials().engProcessor());
        ItemStack calc = ae(AEApi.instance().definitions().materials().calcProcessor());
        ItemStack diamond = new ItemStack(Items.field_151045_i);
        ItemStack sail = new ItemStack(DysonCubeProject.SOLAR_SAIL);
        var blocks = AEApi.instance().definitions().blocks();
        var parts = AEApi.instance().definitions().parts();

        assertCrafts("dyson_io_port", shaped("GPGPIPGPG", 'G', gold, 'P', eng, 'I', ae(blocks.iOPort())));
        assertCrafts("dyson_pattern_encoding_terminal",
                shaped("DCDSTSDCD", 'D', diamond, 'C', eng, 'S', sail, 'T', ae(parts.patternTerminal())));
        assertCrafts("dyson_crafting_unit",
                shaped("GCGGUPGCG", 'G', gold, 'C', calc, 'U', ae(blocks.craftingUnit()), 'P', eng));
        assertCrafts("dyson_parallel_unit", shaped("BCBBAPBCB", 'B', AE2Net.stack("compressed_beam"), 'C', calc,
                'A', ae(blocks.craftingAccelerator()), 'P', eng));
        assertCrafts("dyson_ae_terminal", shaped("DCDITFDCD", 'D', diamond, 'C', calc,
                'I', AE2Net.stack("mining_item_output_port"), 'T', ae(parts.terminal()),
                'F', AE2Net.stack("mining_fluid_output_port")));
        assertCrafts("dyson_pattern_provider",
                shaped("CDCSPSCDC", 'C', calc, 'D', diamond, 'S', sail, 'P', ae(blocks.iface())));
        assertCrafts("ae2_compression_pattern", AE2Net.craft(
                ae(AEApi.instance().definitions().materials().blankPattern()), null, null,
                null, AE2Net.compressed("compressed_sail", 4), null, null, null, null));
    }

    private static void assertCrafts(String name, ItemStack result) {
        // Only the Item is compared, so count and NBT of the result are ignored. A null result is
        // compared against the expected item, fails, and reports the recipe's name.
        assertEquals(AE2Net.stack(name).func_77973_b(), result == null ? null : result.func_77973_b(), name);
    }

    private static ItemStack ae(IItemDefinition definition) {
        // Fails if the definition gives no stack, so a disabled AE2 item stops the test here.
        return definition.maybeStack(1).get();
    }

    /** The 3x3 grid spelled by nine characters, each mapped to its stack. */
    private static ItemStack shaped(String grid, Object... keys) {
        Map<Character, ItemStack> stacks = new HashMap<>();
        // Keys alternate between a character and its stack, read two at a time.
        for (int i = 0; i < keys.length; i += 2) stacks.put((Character) keys[i], (ItemStack) keys[i + 1]);
        ItemStack[] nine = new ItemStack[9];
        for (int i = 0; i < 9; i++) nine[i] = stacks.get(grid.charAt(i)).func_77946_l();
        return AE2Net.craft(nine);
    }
}
