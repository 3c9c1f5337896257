// Stand-in for FML 1.7.10: only the members this mod calls.
package cpw.mods.fml.common.network.simpleimpl;

import cpw.mods.fml.relauncher.Side;
import net.minecraft.network.INetHandler;
import net.minecraft.network.NetHandlerPlayServer;

/** A message's connection: the sending (server side) or receiving player's. */
public class MessageContext {
    public final INetHandler netHandler;

    public MessageContext(INetHandler netHandler, Side side) {
        this.netHandler = netHandler;
    }

    public NetHandlerPlayServer getServerHandler() { return (NetHandlerPlayServer) netHandler; }
}
