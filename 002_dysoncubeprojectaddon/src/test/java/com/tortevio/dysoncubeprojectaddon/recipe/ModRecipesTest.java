/*
 * Checks, in one test, that 3x3 crafting grids of vanilla items and of the addon's own crafted
 * parts give the expected addon items. Each grid is spelled as a nine-character string read row by
 * row. craft turns it into nine stacks and hands them to TestWorld.craft, and assertCrafts
 * compares the id of the result's item. The steps run in order because later recipes take earlier
 * results: the beam and sail feed the packages and machines, and the beam package, ejector,
 * receiver and item port feed the hubs.
 */
package com.tortevio.dysoncubeprojectaddon.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import com.tortevio.dysoncubeprojectaddon.TestWorld;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Dyson parts, machines and hubs crafted through the recipes the host loads from the mod's data: the generated
 * ones (parts, ejector, receiver) and 001's (hubs and ports), as a crafting table matches them.
 */
class ModRecipesTest {
    /**
     * Runs once for the whole class, before the test, so every registry lookup and craft below
     * happens after TestWorld.world().
     */
    @BeforeAll
    static void start() {
        TestWorld.world();
    }

    @Test
    void partsMachinesAndHubsCraftFromTheirRecipes() {
        // NINBIBNIN reads as the rows NIN / BIB / NIN: nuggets in the corners, iron blocks down
        // the middle column, and bars at the two sides of the centre.
        ItemStack made = craft("NINBIBNIN", 'N', stack("minecraft:iron_nugget"), 'I', stack("minecraft:iron_block"),
                'B', stack("minecraft:iron_bars"));
        assertCrafts("beam", made);
        assertEquals(2, made.m_41613_());
        // A fresh beam from the registry, not the crafted stack, is reused as an ingredient below.
        ItemStack beam = stack("dysoncubeproject_addon:beam");
        ItemStack sail = craft("GCGGCGLCL", 'G', stack("minecraft:glass_pane"), 'C', stack("minecraft:copper_ingot"),
                'L', stack("minecraft:lapis_lazuli"));
        assertCrafts("solar_sail", sail);
        // The grid is spelled out directly: beams at the four edge centres around a copper block,
        // with nulls in the corners. The result is kept as the beam package for the dyson hub.
        ItemStack beams = TestWorld.craft(null, beam, null, beam, stack("minecraft:copper_block"), beam, null, beam, null);
        assertCrafts("beam_package", beams);
        assertCrafts("solar_sail_package", craft("GGGGIGGGG", 'G', sail, 'I', stack("minecraft:iron_block")));
        ItemStack ejector = craft("DRBRCBSSS", 'D', stack("minecraft:diamond"), 'R', stack("minecraft:redstone"),
                'B', beam, 'C', stack("minecraft:copper_block"), 'S', stack("minecraft:smooth_stone"));
        assertCrafts("em_railejector_controller", ejector);
        ItemStack receiver = craft("SSSNBNIII", 'S', sail, 'N', stack("minecraft:smooth_stone"), 'B', beam,
                'I', stack("minecraft:iron_block"));
        assertCrafts("ray_receiver_controller", receiver);

        ItemStack star = stack("minecraft:nether_star");
        ItemStack diamonds = stack("minecraft:diamond_block");
        ItemStack redstone = stack("minecraft:redstone_block");
        // This hub takes crafted results rather than registry stacks: the beam package in the
        // corners, the receiver above and below the nether star, and the ejector at its sides.
        assertCrafts("dyson_hub", craft("BRBENEBRB", 'B', beams, 'R', receiver, 'E', ejector, 'N', star));
        assertCrafts("cosmic_mining_hub", craft("BNBGSGBDB", 'B', diamonds, 'N', star, 'G', stack("minecraft:ender_eye"),
                'S', stack("minecraft:gold_block"), 'D', redstone));
        ItemStack itemPort = craft("IHICNCIRI", 'I', stack("minecraft:iron_ingot"), 'H', stack("minecraft:hopper"),
                'C', stack("minecraft:comparator"), 'N', stack("minecraft:netherite_ingot"), 'R', redstone);
        assertCrafts("mining_item_output_port", itemPort);
        assertCrafts("ore_processing_hub", craft("DBDWPWDRD", 'D', diamonds, 'B', stack("minecraft:blast_furnace"),
                'W', stack("minecraft:water_bucket"), 'P', itemPort, 'R', redstone));
        assertCrafts("biological_catch_hub", craft("IPIEDEIRI", 'I', stack("minecraft:iron_block"),
                'P', stack("minecraft:ender_eye"), 'E', stack("minecraft:emerald"), 'D', diamonds, 'R', redstone));
        assertCrafts("biological_processing_hub", craft("IHIFDFIRI", 'I', stack("minecraft:iron_block"),
                'H', stack("minecraft:hopper"), 'F', stack("minecraft:furnace"), 'D', diamonds, 'R', redstone));
    }

    private static ItemStack stack(String id) {
        return new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id)));
    }

    private static void assertCrafts(String name, ItemStack result) {
        // The result's item is mapped back to its id through the same registry, so "beam" must
        // come back as dysoncubeproject_addon:beam.
        assertEquals("dysoncubeproject_addon:" + name, BuiltInRegistries.f_257033_.m_7981_(result.m_41720_()).toString());
    }

    /** The 3x3 grid spelled by nine characters, each mapped to its stack, crafted. */
    private static ItemStack craft(String grid, Object... keys) {
        Map<Character, ItemStack> stacks = new HashMap<>();
        // keys alternate a Character and its ItemStack. An odd count or another type throws, and a
        // repeated character keeps its last stack.
        for (int i = 0; i < keys.length; i += 2) stacks.put((Character) keys[i], (ItemStack) keys[i + 1]);
        ItemStack[] nine = new ItemStack[9];
        // A grid character with no key gives null from the map, so that slot is passed on as null.
        // A grid shorter than nine characters throws here.
        for (int i = 0; i < 9; i++) nine[i] = stacks.get(grid.charAt(i));
        return TestWorld.craft(nine);
    }
}
