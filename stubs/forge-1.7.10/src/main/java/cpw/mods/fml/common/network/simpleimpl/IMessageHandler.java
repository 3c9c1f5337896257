// Stand-in for FML 1.7.10: only the members this mod calls.
package cpw.mods.fml.common.network.simpleimpl;

public interface IMessageHandler<REQ extends IMessage, REPLY extends IMessage> {
    /** The reply, if not null, goes back to the sender. */
    REPLY onMessage(REQ message, MessageContext ctx);
}
