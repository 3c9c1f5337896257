// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.me.cache;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import appeng.api.AEApi;
import appeng.api.config.SecurityPermissions;
import appeng.api.networking.security.ISecurityGrid;

import net.minecraft.entity.player.EntityPlayer;

/**
 * Who may do what on the grid. With no player entered (a grid without a security terminal) everyone may do
 * everything; once entries exist, a player has exactly the permissions entered for them.
 */
public final class SecurityCache implements ISecurityGrid {
    private final Map<Integer, EnumSet<SecurityPermissions>> permissions = new LinkedHashMap<>();

    /** Enters a player's permissions (as a security terminal would). */
    public void setPermissions(int playerID, EnumSet<SecurityPermissions> allowed) {
        permissions.put(playerID, EnumSet.copyOf(allowed));
    }

    @Override public boolean hasPermission(EntityPlayer player, SecurityPermissions permission) {
        return player != null && hasPermission(AEApi.instance().registries().players().getID(player), permission);
    }

    @Override public boolean hasPermission(int playerID, SecurityPermissions permission) {
        if (permissions.isEmpty()) return true;
        EnumSet<SecurityPermissions> allowed = permissions.get(playerID);
        return allowed != null && allowed.contains(permission);
    }
}
