// Stand-in for Minecraft 1.7.10 (SRG names): only the members this mod calls.
package net.minecraft.server.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.IChatComponent;

/** The online players and the op levels. */
public class ServerConfigurationManager {
    /** playerEntityList */
    public final List field_72404_b = new ArrayList<EntityPlayerMP>();
    /** Op level by player id (absent: 0). */
    public final Map<UUID, Integer> ops = new HashMap<>();

    /** sendChatMsg: to every online player */
    public void func_148539_a(IChatComponent message) {
        for (Object player : field_72404_b) ((EntityPlayerMP) player).func_145747_a(message);
    }

    public int opLevel(UUID id) { return ops.getOrDefault(id, 0); }
}
