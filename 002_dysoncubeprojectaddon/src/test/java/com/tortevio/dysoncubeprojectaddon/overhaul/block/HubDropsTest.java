/*
 * Breaks the mod's machines through TestWorld.harvest and checks the loot tables and tool rule
 * loaded from the mod's data. A dyson hub broken with an iron pickaxe drops exactly one of its own
 * item. A cosmic mining hub broken with bare hands drops nothing. In both cases the position is
 * air afterwards.
 */
package com.tortevio.dysoncubeprojectaddon.overhaul.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.tortevio.dysoncubeprojectaddon.TestWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

/** Breaking the mod's machines: the loot tables and the pickaxe tag the host loads from the mod's data. */
class HubDropsTest {
    @Test
    void aHubBrokenWithAPickaxeDropsItself() {
        ServerPlayer player = TestWorld.player("drops_miner");
        // The pickaxe goes into the selected hotbar slot, so harvest breaks the block with it as
        // the tool.
        player.m_150109_().m_6836_(player.m_150109_().f_35977_, new ItemStack(Items.IRON_PICKAXE));
        BlockPos pos = new BlockPos(17000, 64, 0);
        Block hub = TestWorld.block("dyson_hub");
        TestWorld.place(pos, hub);

        List<ItemStack> drops = TestWorld.harvest(player, pos);

        assertEquals(1, drops.size(), drops.toString());
        assertEquals(hub.m_5456_(), drops.get(0).m_41720_());
        assertEquals(1, drops.get(0).m_41613_());
        assertTrue(TestWorld.world().m_8055_(pos).m_60795_());
    }

    @Test
    void machinesNeedAPickaxeForTheirDrops() {
        ServerPlayer player = TestWorld.player("bare_hands");
        BlockPos pos = new BlockPos(17002, 64, 0);
        TestWorld.place(pos, TestWorld.block("cosmic_mining_hub"));

        // Without a pickaxe the loot gives nothing, yet the block is still removed.
        assertEquals(List.of(), TestWorld.harvest(player, pos));
        assertTrue(TestWorld.world().m_8055_(pos).m_60795_());
    }
}
