// Stand-in for FML 1.7.10: only the members this mod calls.
package cpw.mods.fml.common;

import cpw.mods.fml.common.eventhandler.EventBus;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.INetHandler;

/**
 * The FML event bus and the client's connection. In this JVM the client plays as {@link #clientPlayer} (a server
 * player, set by a launcher or test): its connection is the client play handler, and the channels send the
 * client's messages to the server from it.
 */
public class FMLCommonHandler {
    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();
    private final EventBus bus = new EventBus();
    public EntityPlayerMP clientPlayer;

    public static FMLCommonHandler instance() { return INSTANCE; }

    public EventBus bus() { return bus; }

    /** The client's connection, or null when no client plays. */
    public INetHandler getClientPlayHandler() { return clientPlayer == null ? null : clientPlayer.field_71135_a; }
}
