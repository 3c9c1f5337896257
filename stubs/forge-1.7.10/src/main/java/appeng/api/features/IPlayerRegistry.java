// Stand-in for Applied Energistics 2 (GTNH, 1.7.10): only the members this mod calls.
package appeng.api.features;

import net.minecraft.entity.player.EntityPlayer;

/** Gives each player (by UUID) a stable AE player id, starting at 0. */
public interface IPlayerRegistry {
    int getID(EntityPlayer player);
}
