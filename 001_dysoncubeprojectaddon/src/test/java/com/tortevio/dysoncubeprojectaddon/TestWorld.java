package com.tortevio.dysoncubeprojectaddon;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import cpw.mods.fml.common.FMLCommonHandler;
import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.world.WorldServer;
import org.lwjgl.input.Mouse;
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

    /** Places the block of an item stack (with the stack's damage and tag) as the player would. */
    public static void place(EntityPlayerMP player, int x, int y, int z, ItemStack stack) {
        Block block = Block.func_149634_a(stack.func_77973_b());
        world().func_147465_d(x, y, z, block, stack.func_77960_j(), 3);
        block.func_149689_a(world(), x, y, z, player, stack);
    }

    /** Breaks the block as a player in survival does, and returns the stacks it dropped. */
    public static List<ItemStack> harvest(EntityPlayerMP player, int x, int y, int z) {
        WorldServer world = world();
        Block block = world.func_147439_a(x, y, z);
        int meta = world.func_72805_g(x, y, z);
        int seen = world.field_72996_f.size();
        if (block.removedByPlayer(world, player, x, y, z, true)) block.func_149636_a(world, player, x, y, z, meta);
        List<ItemStack> drops = new ArrayList<>();
        for (Object entity : world.field_72996_f.subList(seen, world.field_72996_f.size())) {
            if (entity instanceof EntityItem item) drops.add(item.func_92059_d());
        }
        return drops;
    }

    /** Right-clicks the block at a position from its top face. */
    public static boolean use(EntityPlayerMP player, int x, int y, int z) {
        WorldServer world = world();
        return world.func_147439_a(x, y, z).func_149727_a(world, x, y, z, player, 1, 0.5F, 1.0F, 0.5F);
    }

    /**
     * Plays as the player on this JVM's client: its screens' button presses (player controller) and channel
     * messages reach the server as this player, and the client's own player (thePlayer) has its name and UUID.
     */
    public static void playAsClient(EntityPlayerMP player) {
        Minecraft.func_71410_x().field_71442_b.serverPlayer = player;
        FMLCommonHandler.instance().clientPlayer = player;
        Minecraft.func_71410_x().field_71439_g =
                new EntityClientPlayerMP(player.field_70170_p, player.func_70005_c_(), player.func_110124_au());
    }

    /** The shown screen's button with this id. */
    public static GuiButton button(int id) {
        try {
            Field list = GuiScreen.class.getDeclaredField("field_146292_n");
            list.setAccessible(true);
            for (Object button : (List<?>) list.get(Minecraft.func_71410_x().field_71462_r)) {
                if (((GuiButton) button).field_146127_k == id) return (GuiButton) button;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no button " + id);
    }

    /** Left-clicks the middle of the shown screen's button with this id, then runs the client tick that reads it. */
    public static void click(int id) {
        GuiButton button = button(id);
        Minecraft mc = Minecraft.func_71410_x();
        GuiScreen screen = mc.field_71462_r;
        int scale = mc.field_71443_c / screen.field_146294_l;
        int x = (button.field_146128_h + button.field_146120_f / 2) * scale;
        int y = (screen.field_146295_m - 1 - button.field_146129_i - button.field_146121_g / 2) * scale;
        Mouse.queueEvent(x, y, 0, true, 0);
        Mouse.queueEvent(x, y, 0, false, 0);
        mc.func_71407_l();
    }

    /** Shows the client screen of the GUI the player opened last, as the client does, and returns it. */
    public static GuiScreen showScreen(EntityPlayerMP player) {
        GuiScreen screen = (GuiScreen) player.clientGui;
        Minecraft.func_71410_x().func_147108_a(screen);
        return screen;
    }

    /** Logs the player in (the server's player list, which chat broadcasts reach) with an op level; undo with offline. */
    public static void online(EntityPlayerMP player, int opLevel) {
        host().server.func_71203_ab().field_72404_b.add(player);
        host().server.func_71203_ab().ops.put(player.func_110124_au(), opLevel);
    }

    public static void offline(EntityPlayerMP player) {
        host().server.func_71203_ab().field_72404_b.remove(player);
    }

    /** Runs server ticks. */
    public static void tick(int count) {
        for (int i = 0; i < count; i++) StartedMod.get().server.func_71217_p();
    }
}
