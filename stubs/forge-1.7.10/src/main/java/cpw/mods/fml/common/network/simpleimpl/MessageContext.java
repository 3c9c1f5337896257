// Stand-in for FML 1.7.10: only the members this mod calls.
package cpw.mods.fml.common.network.simpleimpl;

import cpw.mods.fml.relauncher.Side;
import net.minecraft.network.INetHandler;
import net.minecraft.network.NetHandlerPlayServer;

/** The side a message arrived on and its connection: the sending (server side) or receiving player's. */
public class MessageContext {
    public final INetHandler netHandler;
    public final Side side;

    public MessageContext(INetHandler netHandler, Side side) {
        this.netHandler = netHandler;
        this.side = side;
    }

    public NetHandlerPlayServer getServerHandler() { return (NetHandlerPlayServer) netHandler; }
}
