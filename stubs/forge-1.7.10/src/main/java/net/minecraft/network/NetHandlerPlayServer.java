// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.S35PacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;

/**
 * A player's server connection. Packets sent are kept in {@link #sent}; a tile update packet is handed at once
 * to the tile at its position in the player's world (onDataPacket), as the client would on receipt.
 */
public class NetHandlerPlayServer implements INetHandler {
    /** netManager */
    public final NetworkManager field_147371_a;
    /** playerEntity */
    public EntityPlayerMP field_147369_b;
    public final List<Packet> sent = new ArrayList<>();

    public NetHandlerPlayServer(NetworkManager manager, EntityPlayerMP player) {
        field_147371_a = manager;
        field_147369_b = player;
        player.field_71135_a = this;
    }

    /** sendPacket */
    public void func_147359_a(Packet packet) {
        if (!field_147371_a.func_150724_d()) return;
        sent.add(packet);
        if (packet instanceof S35PacketUpdateTileEntity update && field_147369_b.field_70170_p != null) {
            TileEntity tile = field_147369_b.field_70170_p.func_147438_o(update.field_148863_a, update.field_148861_b, update.field_148862_c);
            if (tile != null) tile.onDataPacket(field_147371_a, update);
        }
    }
}
