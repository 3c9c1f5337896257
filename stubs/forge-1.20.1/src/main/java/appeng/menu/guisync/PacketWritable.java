// Stand-in for Applied Energistics 2 (1.20.1): only the members this mod calls.
package appeng.menu.guisync;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A synced value that writes itself to a packet; its class reads it back through a constructor
 * taking the buffer.
 */
public interface PacketWritable {
    void writeToPacket(FriendlyByteBuf data);
}
