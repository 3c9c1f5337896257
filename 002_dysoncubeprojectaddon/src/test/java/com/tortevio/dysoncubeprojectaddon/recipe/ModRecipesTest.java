package com.tortevio.dysoncubeprojectaddon.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import com.tortevio.dysoncubeprojectaddon.DCPAttachments;
import com.tortevio.dysoncubeprojectaddon.TestWorld;
import com.tortevio.dysoncubeprojectaddon.item.CompressedItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod's recipes as the host loads them from its data, crafted in a 3x3 grid as a crafting table does. */
class ModRecipesTest {
    @BeforeAll
    static void start() {
        TestWorld.world();
    }

    @Test
    void partsMachinesAndHubsCraftFromTheirRecipes() {
        ItemStack beam = stack("dysoncubeproject_addon:beam");
        ItemStack sail = stack("dysoncubeproject_addon:solar_sail");
        ItemStack made = craft("NINBIBNIN", 'N', stack("minecraft:iron_nugget"), 'I', stack("minecraft:iron_block"),
                'B', stack("minecraft:iron_bars"));
        assertCrafts("dysoncubeproject_addon:beam", made);
        assertEquals(2, made.m_41613_());
        assertCrafts("dysoncubeproject_addon:solar_sail", craft("GCGGCGLCL", 'G', stack("minecraft:glass_pane"),
                'C', stack("minecraft:copper_ingot"), 'L', stack("minecraft:lapis_lazuli")));
        assertCrafts("dysoncubeproject_addon:beam_package", TestWorld.craft(null, beam, null, beam,
                stack("minecraft:copper_block"), beam, null, beam, null));
        assertCrafts("dysoncubeproject_addon:solar_sail_package", craft("GGGGIGGGG", 'G', sail,
                'I', stack("minecraft:iron_block")));
        ItemStack ejector = craft("DRBRCBSSS", 'D', stack("minecraft:diamond"), 'R', stack("minecraft:redstone"),
                'B', beam, 'C', stack("minecraft:copper_block"), 'S', stack("minecraft:smooth_stone"));
        assertCrafts("dysoncubeproject_addon:em_railejector_controller", ejector);
        ItemStack receiver = craft("SSSNBNIII", 'S', sail, 'N', stack("minecraft:smooth_stone"), 'B', beam,
                'I', stack("minecraft:iron_block"));
        assertCrafts("dysoncubeproject_addon:ray_receiver_controller", receiver);
        assertCrafts("dysoncubeproject_addon:dyson_hub", craft("BRBENEBRB", 'B', stack("dysoncubeproject_addon:beam_package"),
                'R', receiver, 'E', ejector, 'N', stack("minecraft:nether_star")));
    }

    private static ItemStack stack(String id) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
        assertEquals(id, BuiltInRegistries.f_257033_.m_7981_(item).toString());
        return new ItemStack(item);
    }

    private static void assertCrafts(String id, ItemStack result) {
        assertEquals(id, BuiltInRegistries.f_257033_.m_7981_(result.m_41720_()).toString());
    }

    /** The 3x3 grid spelled by nine characters, each mapped to its stack, crafted. */
    private static ItemStack craft(String grid, Object... keys) {
        Map<Character, ItemStack> stacks = new HashMap<>();
        for (int i = 0; i < keys.length; i += 2) stacks.put((Character) keys[i], (ItemStack) keys[i + 1]);
        ItemStack[] nine = new ItemStack[9];
        for (int i = 0; i < 9; i++) nine[i] = stacks.get(grid.charAt(i));
        return TestWorld.craft(nine);
    }
}
