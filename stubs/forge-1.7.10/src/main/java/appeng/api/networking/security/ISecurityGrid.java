// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.networking.security;

import appeng.api.config.SecurityPermissions;
import appeng.api.networking.IGridCache;

import net.minecraft.entity.player.EntityPlayer;

public interface ISecurityGrid extends IGridCache {
    boolean hasPermission(EntityPlayer player, SecurityPermissions permission);

    /** By AE player id (AEApi.instance().registries().players()). */
    boolean hasPermission(int playerID, SecurityPermissions permission);
}
