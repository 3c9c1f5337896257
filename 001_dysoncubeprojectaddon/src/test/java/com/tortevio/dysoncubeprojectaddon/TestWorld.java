package com.tortevio.dysoncubeprojectaddon;

import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.world.WorldServer;
import standin.Server;

/** Acting in the started mod's overworld as a player would. */
public final class TestWorld {
    private TestWorld() {
    }

    public static Server host() {
        return StartedMod.get();
    }

    public static WorldServer world() {
        return StartedMod.get().overworld;
    }

    /** A new player in the overworld, with its own name and UUID, holding nothing. */
    public static EntityPlayerMP player(String name) {
        Server host = StartedMod.get();
        EntityPlayerMP player = new EntityPlayerMP(host.server, host.overworld, name,
                UUID.nameUUIDFromBytes(name.getBytes()));
        host.overworld.field_73010_i.add(player);
        return player;
    }

    /** Places a block as the player would: sets it, then the block's placement hook runs. */
    public static void place(EntityPlayerMP player, int x, int y, int z, Block block) {
        WorldServer world = world();
        world.func_147465_d(x, y, z, block, 0, 3);
        block.func_149689_a(world, x, y, z, player, new ItemStack(block));
    }

    /** Right-clicks the block at a position from its top face. */
    public static boolean use(EntityPlayerMP player, int x, int y, int z) {
        WorldServer world = world();
        return world.func_147439_a(x, y, z).func_149727_a(world, x, y, z, player, 1, 0.5F, 1.0F, 0.5F);
    }

    /** Runs server ticks. */
    public static void tick(int count) {
        for (int i = 0; i < count; i++) StartedMod.get().server.func_71217_p();
    }
}
