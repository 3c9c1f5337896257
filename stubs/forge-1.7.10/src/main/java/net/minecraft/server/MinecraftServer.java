// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.TickEvent;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.ServerCommandManager;
import net.minecraft.server.management.ServerConfigurationManager;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.MinecraftException;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

/**
 * The server: the last one made is the singleton. As a command sender it is the console (every op level); chat
 * sent to it is kept in {@link #receivedChat}. {@link #func_71217_p()} runs one tick.
 */
public class MinecraftServer implements ICommandSender {
    private static MinecraftServer instance;
    public final List<IChatComponent> receivedChat = new ArrayList<>();
    private final ServerCommandManager commands = new ServerCommandManager();
    private final ServerConfigurationManager players = new ServerConfigurationManager();
    private int tickCounter;

    public MinecraftServer() { instance = this; }

    /** getServer */
    public static MinecraftServer func_71276_C() { return instance; }

    /** worldServerForDimension */
    public WorldServer func_71218_a(int dimension) { return DimensionManager.getWorld(dimension); }
    /** getConfigurationManager */
    public ServerConfigurationManager func_71203_ab() { return players; }
    /** getCommandManager */
    public ServerCommandManager func_71187_D() { return commands; }
    /** getTickCounter */
    public int func_71259_af() { return tickCounter; }

    /**
     * tick: the server tick event (START), then for each world its time step and its tile entities, then the server
     * tick event (END).
     */
    public void func_71217_p() {
        FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        tickCounter++;
        for (WorldServer world : DimensionManager.getWorlds()) {
            FMLCommonHandler.instance().bus().post(new TickEvent.WorldTickEvent(cpw.mods.fml.relauncher.Side.SERVER, TickEvent.Phase.START, world));
            world.func_72835_b();
            world.func_72939_s();
            FMLCommonHandler.instance().bus().post(new TickEvent.WorldTickEvent(cpw.mods.fml.relauncher.Side.SERVER, TickEvent.Phase.END, world));
        }
        FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    /** saveAllWorlds: writes the saved data of every world */
    public void func_71267_a(boolean quiet) {
        for (WorldServer world : DimensionManager.getWorlds()) {
            try {
                world.func_73044_a(true, null);
            } catch (MinecraftException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override public String func_70005_c_() { return "Server"; }
    @Override public void func_145747_a(IChatComponent message) { receivedChat.add(message); }
    @Override public boolean func_70003_b(int level, String command) { return true; }
    @Override public World func_130014_f_() { return func_71218_a(0); }
}
